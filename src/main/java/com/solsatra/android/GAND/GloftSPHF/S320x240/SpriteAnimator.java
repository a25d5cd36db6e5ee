/*
 * Runs three sets of shared and per-object state: a sound system, tile-map layers, and animated
 * sprites. For sound, commands are queued per channel and run in order by update(), which binds
 * each of 6 channels to players from 61 sound slots. For tiles, each layer redraws only the newly
 * exposed rows and columns into a wrapping off-screen buffer, then copies the visible window to
 * the screen in up to four pieces; drawLayerView then paints sprites into the areas just redrawn.
 * Each instance steps one sprite sequence through its frames by elapsed time and draws it.
 * initChannels must run before sound calls and initArrays before layer calls.
 */
package com.solsatra.android.GAND.GloftSPHF.S320x240;

import app.graphics.Graphics;
import app.graphics.Image;
import app.sound.Player;
import app.sound.PlayerManager;
import com.solsatra.android.platform.DeviceIdProvider;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Array;

/**
 * Instances are animated sprites; every static member is state shared by all of them.
 */
final class SpriteAnimator
  implements Runnable
{
  /**
   * Number of sound slots, 61 after initChannels; playSound uses it to bound the index of the
   * previous sound.
   */
  private static int slotCount;
  private static boolean initialized;
  /**
   * Encoded sound bytes per slot; loadSound clears each entry once its player is built, so
   * playSound's fallback finds bytes only while an entry is non-null.
   */
  private static byte[][] loadedPlayers;
  /**
   * Per-slot type code that GLLib.getSoundMimeType turns into the MIME type used to build a
   * player.
   */
  private static int[] bytePlayers;
  /**
   * Player bound to each channel; it may be the same object as a slot's entry in preloadedPlayers.
   */
  private static Player[] players;
  /**
   * Realized and prefetched player per sound slot, owned by the slot: resetChannel leaves it open,
   * releaseChannel closes it.
   */
  private static Player[] preloadedPlayers;
  /**
   * Sound slot bound to each channel, -1 when none.
   */
  private static int[] currentSound;
  /**
   * Priority of the sound last started on each channel by command 3, compared in playSound.
   */
  private static int[] priorities;
  /**
   * Channel state: 0 no player, 1 player bound but stopped, 2 playing, 3 paused.
   */
  private static int[] channelState;
  private static int[] volumes;
  private static int[] loopCounts;
  /**
   * Per channel, a ring of 7 commands of 5 ints each: code, sound slot, priority, volume, loop
   * count.
   */
  private static int[] queueData;
  private static int[] queueHead;
  private static int[] queueSize;
  /**
   * Scratch for popQueue: indices 0 to 4 take the popped command, index 5 the queue size before
   * the pop.
   */
  private static int[] commandBuffer;
  /**
   * Shared metrics: 0 and 1 are screen width and height, 2 and 5 tile width and height.
   */
  private static int[] layerMetrics;
  /**
   * Per-layer record of 20 ints: 0 and 1 must both be 1 to draw; 2 and 3 give map size in tiles; 5
   * and 6 give map size in pixels; 7 and 8 give buffer size in pixels; 9 to 12 hold first column,
   * first row, last column and last row now in the buffer (-1 for none); 13 and 14 hold the view
   * position; 15 holds the flag bits; 16 and 17 hold an extra view offset; 18 and 19 give view
   * size.
   */
  private static int[][] layerStates;
  /**
   * Per layer: [0] one tile byte per cell, row-major; [1] packed 2-bit cell flags, or null.
   */
  private static byte[][][] layerData;
  /**
   * Off-screen buffer per layer; loadLayer creates it only for layer 0, and the other layers share
   * it.
   */
  private static Image[][] layerImages;
  private static Graphics[][] layerGraphics;
  /**
   * Up to 6 rectangles (x, y, w, h) per layer, in buffer coordinates, that drawClipped redrew
   * since clipCount was last reset.
   */
  private static int[][][] clipRegions;
  /**
   * One counter for all layers; drawLayerView draws nothing when it is zero, unless forced.
   */
  private static int clipCount;
  private static SpriteSheet[] layerMaps;
  /**
   * Ticks per unit of a frame's duration, copied into frameTicks by startSequence.
   */
  private static int frameDelay = 62;
  private static final int channelCount = 6;
  private static boolean layersReady = false;
  private static int layerCount = 4;
  /**
   * Layer that drawLayerRegion skips when asked for all layers; -1 skips none.
   */
  private static int skipLayer = -1;
  private static final int layerAttrCount = 20;
  private static final int clipsPerLayer = 6;

  /**
   * Flip and rotation bits passed to drawElementFlipped.
   */
  int drawFlags;
  private SpriteSheet sequence;
  private int sequenceId;
  private int frameIndex;
  /**
   * Time spent on the current frame, in the units passed to advanceFrame.
   */
  int elapsed;
  private int frameTicks;
  /**
   * Remaining repeats after the current pass: 0 means this pass is the last; a negative value
   * repeats forever.
   */
  private int loopsLeft;
  private boolean finished;
  /**
   * Percentage used for effect 13 in draw; -1 and 100 mean none.
   */
  private int opacity;
  /**
   * Palette set only for the duration of draw; -1 keeps the sheet's palette.
   */
  private int paletteIndex;
  int posX;
  int posY;

  /**
   * Start of a command in queueData: 35 ints per channel and 5 per slot, so channel 2, slot 3
   * starts at 70 + 15 = 85.
   */
  private static final int queueIndex(int paramInt1, int paramInt2)
  {
    return paramInt1 * 7 * 5 + paramInt2 * 5;
  }

  /**
   * Bits of word 15 as the code uses them: 1 and 2 wrap columns and rows, 4 draws through the
   * buffer, 8 mirrors y in flipY, 16 and 32 clamp the view in setView, 64 marks the layer that
   * created the buffer, 128 records redrawn areas.
   */
  private static boolean hasFlag(int layer, int flag)
  {
    return (layerStates[layer][15] & flag) != 0;
  }

  /**
   * Always reads layer 2. The first argument picks tile bytes (0) or flags (1), the second is the
   * column and the third the row; with a 30-tile-wide map, column 4 of row 2 is cell 64.
   */
  private static int readValue(int paramInt1, int paramInt2, int paramInt3, boolean paramBoolean)
  {
    return readByte(2, paramInt1, layerStates[2][2] * paramInt3 + paramInt2);
  }

  /**
   * The class argument is not used; the lookup goes through DeviceIdProvider.
   */
  public static final InputStream openResource(Class paramClass, String paramString)
  {
    return DeviceIdProvider.getResourceAsStream(paramString);
  }

  /**
   * Clearing ANDs with the complement, so the other bits of word 15 are kept.
   */
  private static void setLayerFlag(int layer, int flag, boolean paramBoolean)
  {
    if (paramBoolean)
    {
      layerStates[layer][15] |= flag;
    }
    else
    {
      layerStates[layer][15] &= (flag ^ 0xFFFFFFFF);
    }
  }

  /**
   * Paints one frame of a sheet into layer 0's wrapping buffer at map position x, y. Unless forced
   * by the last argument, it paints only inside the areas recorded in clipRegions[0], so sprites
   * are painted only where the buffer's tiles were just redrawn. Because the buffer wraps, an
   * element can be split into up to four pieces, each clipped to its part of the buffer. The clip
   * and the sprite viewport are restored at the end.
   */
  static final void drawLayerView(int layer, SpriteSheet paramSpriteSheet, int element, int x, int y, int flip, boolean paramBoolean)
  {
    if ((clipCount != 0) || (paramBoolean))
    {
      int[] arrayOfInt = layerStates[0];
      int m = paramSpriteSheet.getFrameOffsetX(element);
      int n = paramSpriteSheet.getFrameOffsetY(element);
      int i2 = paramSpriteSheet.getFrameWidth(element);
      int i3 = paramSpriteSheet.getFrameHeight(element);
      // Effect 13's value scales offsets and size as a percentage: 50 turns a 32-pixel-wide frame
      // into 16.
      if (GLLib.isEffectEnabled(13))
      {
        int i4 = GLLib.getEffectValue();
        m = m * i4 / 100;
        n = n * i4 / 100;
        i2 = i2 * i4 / 100;
        i3 = i3 * i4 / 100;
      }
      // Bit 1 mirrors horizontally, so the left edge moves to -(offset + width); bit 2 does the
      // same vertically.
      if ((flip & 0x1) != 0)
      {
        m = -m - i2;
      }
      if ((flip & 0x2) != 0)
      {
        n = -n - i3;
      }
      // i5 is the vertical offset and i6 the width after rotation
      int i5;
      int i6;
      // Bit 4 rotates: height becomes the width and the offsets swap.
      if ((flip & 0x4) != 0)
      {
        i5 = m;
        m = -n - i3;
        i6 = i3;
        i3 = i2;
      }
      else
      {
        i5 = n;
        i6 = i2;
      }
      n = flipY(0, y);
      // The view position is rounded down to a tile boundary, also for negative values: x = -5
      // with 16-pixel tiles gives -5 - 11 = -16.
      int i7 = arrayOfInt[13];
      int i8 = arrayOfInt[14];
      int i9 = layerMetrics[2];
      int i10 = layerMetrics[5];
      int i11 = i7 % i9;
      int i12 = i8 % i10;
      i7 -= (i11 < 0 ? i9 + i11 : i11);
      i8 -= (i12 < 0 ? i10 + i12 : i12);
      // Element position relative to the buffer's tile-aligned origin.
      i11 = x - i7;
      i12 = n - i8;
      boolean bool1 = hasFlag(0, 16) || hasFlag(0, 256) || hasFlag(0, 1);
      boolean bool2 = hasFlag(0, 32) || hasFlag(0, 256) || hasFlag(0, 2);

      // With wrapping or unclamped scrolling, a negative origin is moved into the buffer's range
      // before the split point is taken.
      if (bool1)
      {
          if (i7 < 0){
              i7 %= arrayOfInt[7];
              i7 += arrayOfInt[7];
          }
      }

      if (bool2)
      {
        if (i8 < 0)
        {
            i8 %= arrayOfInt[8];
            i8 += arrayOfInt[8];
        }
      }
      // Where the origin falls in the buffer, and the distance from that point to the buffer's
      // right and bottom edges; these split the buffer into the four pieces.
      int i13 = i7 % arrayOfInt[7];
      int i14 = i8 % arrayOfInt[8];
      int i15 = arrayOfInt[7] - i13;
      int i16 = arrayOfInt[8] - i14;
      Graphics localGraphics = layerGraphics[0][0];
      int i17 = GLLib.getClipX(localGraphics);
      int i18 = GLLib.getClipY(localGraphics);
      int i19 = GLLib.getClipWidth(localGraphics);
      int i20 = GLLib.getClipHeight(localGraphics);
      int i21 = clipCount;
      // A forced draw ignores the recorded regions and makes a single pass.
      if (paramBoolean)
      {
          i21 = 1;
      }
      int i22 = arrayOfInt[7];
      int i23 = arrayOfInt[8];
      int i24 = GLLib.getViewportWidth();
      int i25 = GLLib.getViewportHeight();
      // Sprite painting uses the buffer size as its viewport; the screen viewport is put back at
      // the end.
      SpriteSheet.setViewport(i22, i23);
      int i26 = i11 + m;
      int i27 = i12 + i5;
      int i28 = i26 + i6;
      int i29 = i27 + i3;
      for (int i30 = 0; i30 < 1; i30++)
      {
        for (int i31 = 0; i31 < 1; i31++)
        {
          // Elements wholly outside the buffer are skipped.
          if ((i26 <= i22) && (i29 >= 0) && (i28 >= 0) && (i27 <= i23))
          {
            int i33 = i21;
            while (--i33 >= 0)
            {
              int[] region = null;
              if (!paramBoolean)
              {
                // skip clip regions the element does not overlap
                region = clipRegions[0][i33];
                // Turns the region's buffer x into relative space: a region left of the split
                // point lies past the wrap, so the buffer width is added.
                int i34 = region[0] - i13;
                if (region[0] < i13)
                {
                  i34 += arrayOfInt[7];
                }
                if ((i26 >= region[2] + i34) || (i28 < i34))
                {
                  continue;
                }
                int i35 = region[1] - i14;
                if (region[1] < i14)
                {
                  i35 += arrayOfInt[8];
                }
                if ((i27 >= region[3] + i35) || (i29 < i35))
                {
                  continue;
                }
              }
              // First piece: the part before the right and bottom edges, painted from the split
              // point. The next pieces wrap to the top, to the left edge, and to the top-left
              // corner, each offset by the distance to the edge.
              if (i26 < i15) {
                if (i27 < i16) {
                  GLLib.setClip(localGraphics, i17, i18, i19, i20);
                  GLLib.clipRect(localGraphics, i13, i14, i15, i16);
                  if (!paramBoolean) {
                    GLLib.clipRect(localGraphics, region[0], region[1], region[2], region[3]);
                  }
                  paramSpriteSheet.paintFrame(localGraphics, element, i13 + i26 - m, i14 + i27 - i5, flip, 0, 0);
                }
                if ((i29 >= i16) && (i14 != 0)) {
                  GLLib.setClip(localGraphics, i17, i18, i19, i20);
                  GLLib.clipRect(localGraphics, i13, 0, i15, i14);
                  if (!paramBoolean) {
                    GLLib.clipRect(localGraphics, region[0], region[1], region[2], region[3]);
                  }
                  paramSpriteSheet.paintFrame(localGraphics, element, i13 + i26 - m, i27 - i5 - i16, flip, 0, 0);
                }
              }
              if ((i28 >= i15) && (i13 != 0)) {
                if (i27 < i16) {
                  GLLib.setClip(localGraphics, i17, i18, i19, i20);
                  GLLib.clipRect(localGraphics, 0, i14, i13, i16);
                  if (!paramBoolean) {
                    GLLib.clipRect(localGraphics, region[0], region[1], region[2], region[3]);
                  }
                  paramSpriteSheet.paintFrame(localGraphics, element, i26 - m - i15, i14 + i27 - i5, flip, 0, 0);
                }
                if ((i29 >= i16) && (i14 != 0)) {
                  GLLib.setClip(localGraphics, i17, i18, i19, i20);
                  GLLib.clipRect(localGraphics, 0, 0, i13, i14);
                  if (!paramBoolean) {
                    GLLib.clipRect(localGraphics, region[0], region[1], region[2], region[3]);
                  }
                  paramSpriteSheet.paintFrame(localGraphics, element, i26 - m - i15, i27 - i5 - i16, flip, 0, 0);
                }
              }
            }
          }
        }
      }
      GLLib.setClip(localGraphics, i17, i18, i19, i20);
      SpriteSheet.setViewport(i24, i25);
    }
  }

  /**
   * Gives the layer a fresh zeroed record and tile holder, and drops its sheet. With true it also
   * drops the buffer image and Graphics references. Does nothing before initArrays.
   */
  private static void initLayer(int paramInt, boolean paramBoolean)
  {
    if (layersReady)
    {
      layerStates[paramInt] = new int[layerAttrCount];
      if (paramBoolean)
      {
        layerImages[paramInt] = new Image[1];
        layerGraphics[paramInt] = new Graphics[1];
      }
      layerData[paramInt] = new byte[2][];
      layerMaps[paramInt] = null;
    }
  }

  /**
   * Sets up a layer from map data. mapAlt holds map width and height in tiles as 16-bit values at
   * offsets 0 and 2; mapData holds one tile byte per cell; mapExt holds optional per-cell flags.
   * It needs initArrays first, and layer 0 must be loaded before the others, because they reuse
   * its buffer.
   */
  static void loadLayer(int layerIndex, byte[] mapAlt, byte[] mapData, byte[]
          mapExt, SpriteSheet charset, int dstWidth, int dstHeight, int tileWidth, int tileHeight)
  {
      if (layersReady) {
          initLayer(layerIndex, false);

          layerStates[layerIndex][18] = 0;
          layerStates[layerIndex][19] = 0;

          layerStates[layerIndex][18] = layerMetrics[0];
          layerStates[layerIndex][19] = layerMetrics[1];

          if (mapExt != null) {
              // pack the 2-bit tile flags four to a byte
              int i2 = mapExt.length >> 2;
              int i3 = mapExt.length - (i2 << 2);
              byte[] arr = new byte[(i3 == 0 ? 0 : 1) + i2];
              int i4 = mapExt.length - i3 - 1;
              int i5 = i2;
              while (i5-- != 0) {
                  arr[i5] = (byte) ((mapExt[i4--] & 3) << 6 | (mapExt[i4--]
                          & 3) << 4
                          | (mapExt[i4--] & 3) << 2 | mapExt[i4--] & 3);
              }

              // The remaining 1 to 3 cells go into the last byte: with 10 cells, cell 8 goes to
              // bits 0-1 and cell 9 to bits 2-3 of byte 2, as readByte expects.
              i4 = mapExt.length - 1;
              while (i3-- != 0) {
                  arr[i2] |= (mapExt[i4--] & 3) << (i3 << 1);
              }
              mapExt = arr;
          }
          layerData[layerIndex][0] = mapData;
          layerData[layerIndex][1] = mapExt;
          layerStates[layerIndex][2] = GLLib.readShort(mapAlt, 0);
          layerStates[layerIndex][3] = GLLib.readShort(mapAlt, 2);
          layerStates[layerIndex][5] = layerStates[layerIndex][2] * layerMetrics[2];
          layerStates[layerIndex][6] = layerStates[layerIndex][3] * layerMetrics[5];

          layerMaps[layerIndex] = charset;
          int i2 = 0;
          int i3 = layerMetrics[0];
          int i4 = layerMetrics[1];
          if (layerIndex >= 0) {
              i3 = layerStates[layerIndex][18];
              i4 = layerStates[layerIndex][19];
          }
          // Buffer size is the view size rounded down to whole tiles, plus one tile, or two if it
          // was not a multiple: 320 gives 336, 240 gives 256, and 100 with 16-pixel tiles gives
          // 128.
          i2 = i3 % layerMetrics[2];
          i2 = 1 + (i2 != 0 ? 1 : 0);
          layerStates[layerIndex][7] = i3 - i3 % layerMetrics[2] + i2 * layerMetrics[2];
          i2 = i4 % layerMetrics[5];
          i2 = 1 + (i2 != 0 ? 1 : 0);
          layerStates[layerIndex][8] = i4 - i4 % layerMetrics[5] + i2 * layerMetrics[5];
          // Layer 0 recreates the image only when the size changed; a failed allocation is ignored
          // and leaves the old image and Graphics.
          if (layerIndex == 0) {
              if (layerImages[layerIndex][0] == null || layerImages[layerIndex][0].getWidth() != layerStates[layerIndex][7] || layerImages[layerIndex][0].getHeight() != layerStates[layerIndex][8]) {
                  try {
                      layerImages[layerIndex][0] = Image.createEmpty(layerStates[layerIndex][7], layerStates[layerIndex][8]);
                      layerGraphics[layerIndex][0] = layerImages[layerIndex][0].getGraphics();

                  } catch (Exception exception) {
                  }
              }
              setLayerFlag(layerIndex, 64, true);
          } else {
              layerImages[layerIndex][0] = layerImages[0][0];
              layerGraphics[layerIndex][0] = layerGraphics[0][0];
          }
          // Only layer 0 gets flag 128 here: initLayer cleared the flag word, and only layer 0
          // sets 64.
          setLayerFlag(layerIndex, 4, true);
          if (hasFlag(layerIndex, 64)) {
              setLayerFlag(layerIndex, 128, true);
          }
          // Bounds of -1 make the next drawLayerRegion fill the whole buffer.
          layerStates[layerIndex][9] = -1;
          layerStates[layerIndex][10] = -1;
          layerStates[layerIndex][11] = -1;
          layerStates[layerIndex][12] = -1;
          layerStates[layerIndex][0] = 1;
          layerStates[layerIndex][1] = 1;
          layerStates[layerIndex][13] = 0;
          layerStates[layerIndex][14] = 0;
          layerStates[layerIndex][16] = 0;
          layerStates[layerIndex][17] = 0;
          // Defaults: no wrapping, view clamped on both axes, no vertical mirroring.
          setLayerFlag(layerIndex, 1, false);
          setLayerFlag(layerIndex, 16, true);
          setLayerFlag(layerIndex, 2, false);
          setLayerFlag(layerIndex, 32, true);
          setLayerFlag(layerIndex, 8, false);
      }
  }

  /**
   * Always writes the size before the pop into out[5]; only a non-empty queue gives a command,
   * which advances the head around the ring.
   */
  private static void popQueue(int paramInt, int[] paramArrayOfInt)
  {
    paramArrayOfInt[5] = queueSize[paramInt];
    if (queueSize[paramInt] > 0)
    {
      int i = queueIndex(paramInt, queueHead[paramInt]);
      System.arraycopy(queueData, i, paramArrayOfInt, 0, 5);
      queueHead[paramInt] = wrapSlot(queueHead[paramInt] + 1);
      queueSize[paramInt] -= 1;
    }
  }

  /**
   * Draws one layer at screen origin, or every layer except skipLayer when given -1.
   */
  static final void drawFrame(Graphics paramGraphics, int paramInt)
  {
    drawLayerRegion(paramGraphics, 0, 0, paramInt);
  }

  /**
   * Copies a width by height piece of the buffer, starting at srcX, srcY, to dstX, dstY, by
   * narrowing the clip and offsetting the whole image. clipRect only narrows, so callers reset the
   * clip before each call.
   */
  private static void drawTileRegion(Graphics paramGraphics, int layer, int srcX, int srcY, int width, int height, int dstX, int dstY, int clipX, int clipY, int clipWidth, int clipHeight)
  {
    // only when the target overlaps the clip
    if ((dstX <= clipX + clipWidth) && (dstY <= clipY + clipHeight) && (dstX + width >= clipX) && (dstY + height >= clipY))
    {
      GLLib.clipRect(paramGraphics, dstX, dstY, width, height);
      GLLib.drawImage(paramGraphics, layerImages[layer][0], dstX - srcX, dstY - srcY, 20);
    }
  }

  static final Player getPlayer(int paramInt)
  {
    return players[paramInt];
  }

  /**
   * Brings a ring position into 0..6: 9 becomes 2 and -1 becomes 6.
   */
  private static final int wrapSlot(int slot)
  {
    while (slot >= 7)
    	slot -= 7;
    while (slot < 0)
    	slot += 7;
    return slot;
  }

  static final int getQueueSize(int slot)
  {
    return queueSize[slot];
  }

  /**
   * Allocates all sound state for 6 channels and 61 slots and empties every queue. The sound
   * methods that check initialized do nothing until this has run.
   */
  static void initChannels(int paramInt)
  {
      players = new Player[channelCount];
      preloadedPlayers = new Player[61];
      currentSound = new int[channelCount];
      priorities = new int[channelCount];
      channelState = new int[channelCount];
      volumes = new int[channelCount];
      loopCounts = new int[channelCount];
      queueData = new int[channelCount * 7 * 5];
      queueHead = new int[channelCount];
      queueSize = new int[channelCount];
      commandBuffer = new int[6];
      int ch = 0;

      for (ch = 0; ch < channelCount; ++ch) {
          currentSound[ch] = -1;
          queueHead[ch] = 0;
          queueSize[ch] = 0;
      }

      slotCount = 61;
      loadedPlayers = new byte[61][];
      bytePlayers = new int[slotCount];
      initialized = true;
  }

  /**
   * Releases a sound slot, not a channel: it drops the slot's bytes, closes its preloaded player,
   * and unbinds it from every channel that has that sound, setting those channels to state 0.
   */
  static void releaseChannel(int paramInt)
  {
    if ((initialized) && (paramInt >= 0)) {
      loadedPlayers[paramInt] = null;
      if ((preloadedPlayers != null) && (preloadedPlayers[paramInt] != null))
      {
        preloadedPlayers[paramInt].close();
      }
      preloadedPlayers[paramInt] = null;
      for (int i = 0; i < channelCount; i++) {
        if (paramInt == getCurrentSound(i))
        {
          channelState[i] = 0;
          players[i] = null;
        }
      }
      GLLib.collectGarbage();
    }
  }

  /**
   * Only queues command 4; the player stops on the next update.
   */
  static final void stopChannel(int channel)
  {
      enqueueSound(channel, 4, -1, -1, -1, -1);
  }

  protected static boolean isPlaying(int channel)
  {
      if (!initialized) {
          return false;
      }
      if (channel >= channelCount || players[channel] == null) {
          return false;
      }

      // State 400 is what this code treats as playing.
      return players[channel].getState() == 400;
  }

  /**
   * The player is closed only when it is not its slot's preloaded player, so a shared player stays
   * usable for later plays.
   */
  private static void resetChannel(int paramInt1)
  {
      if (!initialized) {
          return;
      }
      if (players[paramInt1] != null) {
          players[paramInt1].stop();
          int i = currentSound[paramInt1];
          if (i < 0 || preloadedPlayers[i] == null) {
              players[paramInt1].close();
          }
          players[paramInt1] = null;
      }
      channelState[paramInt1] = 0;
      currentSound[paramInt1] = -1;
  }

  static int getCurrentSound(int paramInt)
  {
    return !initialized ? -1 : currentSound != null ? currentSound[paramInt] : -1;
  }

  /**
   * Also drops the layer's buffer references, unlike loadLayer's call.
   */
  static void clearLayerState(int paramInt)
  {
    initLayer(paramInt, true);
  }

  /**
   * Invalidates the buffer contents, so the next draw redraws every row.
   */
  static void resetLayerBounds(int paramInt)
  {
    if (layersReady)
    {
      layerStates[paramInt][9] = -1;
      layerStates[paramInt][10] = -1;
      layerStates[paramInt][11] = -1;
      layerStates[paramInt][12] = -1;
    }
  }

  /**
   * Draws layer paramInt3 with its view placed at paramInt1, paramInt2. Buffered layers first
   * bring the buffer up to date by redrawing only rows and columns that scrolled in, then copy the
   * visible window. Unbuffered layers draw tiles straight to the target.
   */
  private static void drawLayerRegion(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3)
  {
    if (layersReady)
    {
      if (paramInt3 == -1)
      {
        for (int k = 0; k < layerCount; k++) {
        	if (k != skipLayer)
              drawLayerRegion(paramGraphics, paramInt1, paramInt2, k);
        }
      }
      else
      {
        // A view size of 0 falls back to the screen size.
        int n = layerStates[paramInt3][18];
        int i1 = layerStates[paramInt3][19];
        if (n == 0)
        {
          layerStates[paramInt3][18] = layerMetrics[0];
          n = layerStates[paramInt3][18];
        }
        if (i1 == 0)
        {
          layerStates[paramInt3][19] = layerMetrics[1];
          n = layerStates[paramInt3][18];
        }
        int[] vector = layerStates[paramInt3];
        if ((vector[0] == 1) && (vector[1] == 1))
        {
          int i7 = vector[13] + vector[16];
          int i8 = vector[14] + vector[17];
          if (hasFlag(paramInt3, 4))
          {
            int i13;
            int i14;
            int i15;
            int i16;
            if (GLLib.hasClip(paramGraphics))
            {
              i13 = GLLib.getClipX(paramGraphics);
              i14 = GLLib.getClipY(paramGraphics);
              i15 = GLLib.getClipWidth(paramGraphics);
              i16 = GLLib.getClipHeight(paramGraphics);
            }
            else
            {
              i16 = 0;
              i15 = 0;
              i14 = 0;
              i13 = 0;
            }
            // Each buffered draw with recording starts a new list of redrawn areas.
            if (hasFlag(paramInt3, 128))
            {
              clipCount = 0;
            }

            // Index of the first visible column and row, and of the last column and row the buffer
            // covers: a 336-pixel buffer holds 21 columns, so i21 = i19 + 20.
            int i17 = i7 < 0 ? i7 - layerMetrics[2] : i7;
            int i18 = i8 < 0 ? i8 - layerMetrics[5] : i8;
            int i19 = i17 / layerMetrics[2];
            int i20 = i18 / layerMetrics[5];
            int i21 = vector[7] / layerMetrics[2] + i19 - 1;
            int i22 = vector[8] / layerMetrics[5] + i20 - 1;

            // rows of the buffer that have to be redrawn
            int rowEnd;
            int rowStart;
            // Picks the rows to redraw. Same range: none. Moving up: the new rows above the cached
            // range, or all rows if the ranges don't overlap. Moving down: rows past the old last
            // row, e.g. cached 0..15 and new 1..16 give row 16 only.
            if ((vector[10] == i20) && (vector[12] == i22))
            {
              rowEnd = 0;
              rowStart = 0;
            }
            else if ((vector[10] >= i20) && (vector[12] >= i22))
            {
              if (vector[10] > i22)
              {
                rowEnd = i22;
                rowStart = i20;
              }
              else
              {
                rowEnd = vector[10] - 1;
                rowStart = i20;
              }
            }
            else if (vector[12] < i20)
            {
              rowEnd = i22;
              rowStart = i20;
            }
            else
            {
              rowStart = vector[12] + 1;
              rowEnd = i22;
            }
            // The same choice for columns, run only when the column range changed.
            if ((vector[9] != i19) || (vector[11] != i21))
            {
              // columns of the buffer that have to be redrawn
              int colEnd;
              int colStart;
              if ((vector[9] >= i19) && (vector[11] >= i21))
              {
                if (vector[9] > i21)
                {
                  colEnd = i21;
                  colStart = i19;
                }
                else
                {
                  colEnd = vector[9] - 1;
                  colStart = i19;
                }
              }
              else if (vector[11] < i19)
              {
                colEnd = i21;
                colStart = i19;
              }
              else
              {
                colStart = vector[11] + 1;
                colEnd = i21;
              }
              // The column strip covers only rows that the row pass will not draw, so no tile is
              // drawn twice. Moving from rows 0..15 to 1..16 gives start row 1 and count 14, which
              // drawClipped draws as rows 1..15.
              int i27 = i22 - i20;
              int i28;
              if ((vector[10] == i20) && (vector[12] == i22))
              {
                i28 = i20;
              }
              else if ((vector[10] >= i20) && (vector[12] >= i22))
              {
                i28 = rowEnd - rowStart + 1 + i20;
                i27 -= rowEnd - rowStart + 1;
              }
              else
              {
                i28 = i20;
                i27 -= rowEnd - rowStart + 1;
              }
              if (i27 >= 0)
              {
                // Counts given to drawClipped are one less than the number of tiles drawn.
                drawClipped(layerGraphics[paramInt3][0], paramInt3, colStart, i28, colEnd - colStart, i27, 0, 0);
              }
              vector[9] = i19;
              vector[11] = i21;
            }
            if ((vector[10] != i20) || (vector[12] != i22))
            {
              drawClipped(layerGraphics[paramInt3][0], paramInt3, i19, rowStart, i21 - i19, rowEnd - rowStart, 0, 0);
              vector[10] = i20;
              vector[12] = i22;
            }
            // With none of flags 1, 16 and 256, the view is held inside the map, and any overshoot
            // moves the destination instead. Otherwise a negative position is wrapped by buffer
            // widths.
            if (paramGraphics != null)
            {
              if (!hasFlag(paramInt3, 273))
              {
                if (i7 < 0)
                {
                  paramInt1 -= i7;
                  i7 = 0;
                }
                else if (i7 > vector[5] - n)
                {
                  paramInt1 -= i7 - (vector[5] - n);
                  i7 = vector[5] - n;
                }
              }
              else
              {
                while (i7 < 0)
                {
                  i7 += vector[7];
                }
              }
              if (!hasFlag(paramInt3, 290))
              {
                if (i8 < 0)
                {
                  paramInt2 -= i8;
                  i8 = 0;
                }
                else if (i8 > vector[6] - i1)
                {
                  paramInt2 -= i8 - (vector[6] - i1);
                  i8 = vector[6] - i1;
                }
              }
              else
              {
                while (i8 < 0)
                {
                  i8 += vector[8];
                }
              }
              // Start and end of the window inside the wrapping buffer. With a 336-pixel buffer, x
              // 100 and width 320 give start 100 and end 84, so the copy splits into 236 pixels
              // from 100 and 84 pixels from 0.
              int offX = i7 % vector[7];
              int offY = i8 % vector[8];
              int endX = (i7 + n) % vector[7];
              int endY = (i8 + i1) % vector[8];
              GLLib.setClip(paramGraphics, i13, i14, i15, i16);
              // the buffer wraps around, so it is copied in up to four parts
              if (endX > offX)
              {
                if (endY > offY)
                {
                  drawTileRegion(paramGraphics, paramInt3, offX, offY, n, i1, paramInt1, paramInt2, i13, i14, i15, i16);
                }
                else
                {
                  drawTileRegion(paramGraphics, paramInt3, offX, offY, n, i1 - endY, paramInt1, paramInt2, i13, i14, i15, i16);
                  GLLib.setClip(paramGraphics, i13, i14, i15, i16);
                  drawTileRegion(paramGraphics, paramInt3, offX, 0, n, endY, paramInt1, paramInt2 + (i1 - endY), i13, i14, i15, i16);
                }
              }
              else if (endY > offY)
              {
                drawTileRegion(paramGraphics, paramInt3, offX, offY, n - endX, i1, paramInt1, paramInt2, i13, i14, i15, i16);
                GLLib.setClip(paramGraphics, i13, i14, i15, i16);
                drawTileRegion(paramGraphics, paramInt3, 0, offY, endX, i1, paramInt1 + (n - endX), paramInt2, i13, i14, i15, i16);
              }
              else
              {
                drawTileRegion(paramGraphics, paramInt3, offX, offY, n - endX, i1 - endY, paramInt1, paramInt2, i13, i14, i15, i16);
                GLLib.setClip(paramGraphics, i13, i14, i15, i16);
                drawTileRegion(paramGraphics, paramInt3, offX, 0, n - endX, endY, paramInt1, i1 - endY + paramInt2, i13, i14, i15, i16);
                GLLib.setClip(paramGraphics, i13, i14, i15, i16);
                drawTileRegion(paramGraphics, paramInt3, 0, offY, endX, i1 - endY, n - endX + paramInt1, paramInt2, i13, i14, i15, i16);
                GLLib.setClip(paramGraphics, i13, i14, i15, i16);
                drawTileRegion(paramGraphics, paramInt3, 0, 0, endX, endY, paramInt1 + (n - endX), paramInt2 + (i1 - endY), i13, i14, i15, i16);
              }
              GLLib.setClip(paramGraphics, i13, i14, i15, i16);
            }
          }
          else if (paramGraphics != null)
          {
            // Unbuffered: the column count is the view width over the tile width, rounded up, and
            // drawClipped draws one more. That covers the partly visible tile at each edge: a
            // 320-pixel view gives 20, so 21 columns.
            int i17 = i7 < 0 ? i7 - layerMetrics[2] : i7;
            int i18 = i8 < 0 ? i8 - layerMetrics[5] : i8;
            int i19 = i17 / layerMetrics[2];
            int i20 = i18 / layerMetrics[5];
            int i21 = n / layerMetrics[2];
            if (layerMetrics[2] * i21 < n)
            {
              i21++;
            }
            int i22 = i1 / layerMetrics[5];
            if (layerMetrics[5] * i22 < i1)
            {
              i22++;
            }
            drawClipped(paramGraphics, paramInt3, i19, i20, i21, i22, layerMetrics[2] * i19 - i7 + paramInt1, layerMetrics[5] * i20 - i8 + paramInt2);
          }
        }
      }
    }
  }

  /**
   * Paints one cell of layer 2 at x, y. The tile byte is read at the given column and row, and the
   * flags at the same column and the flipY-mirrored row; 255 is an empty cell. With modules, the
   * flags shift the position first: bit 1 by a tile width, bit 2 by a tile height, and bit 4 by a
   * tile height to the right, or to the left when bit 1 is set.
   */
  static void drawTile(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
  {
    int i = 0;
    int k = 0;
    i = readLayerValue(0, paramInt2, paramInt3);
    if (i != 255)
    {
      SpriteSheet localSpriteSheet = layerMaps[2];
      int j = flipY(2, paramInt3);
      if (layerData[2][1] != null)
      {
        k = readLayerValue(1, paramInt2, j);
      }
      if (localSpriteSheet.getModuleCount() == 0){
        localSpriteSheet.paintTile(paramGraphics, i, paramInt4, paramInt5, k);
      }
      else{
          if ((k & 0x1) != 0){
              paramInt4 += layerMetrics[2];
          }
          if ((k & 0x2) != 0){
              paramInt5 += layerMetrics[5];
          }
          if ((k & 0x4) != 0)
          {
              paramInt4 = (k & 0x1) != 0 ? paramInt4 - layerMetrics[5] : paramInt4 + layerMetrics[5];
          }
          localSpriteSheet.paintModule(paramGraphics, i, paramInt4, paramInt5, k);
      }
    }
  }

  static final int getViewX(){
      return layerStates[0][13];
  }

  /**
   * flipY is its own inverse, so this gives back the y that was passed to setView.
   */
  static final int getViewY(){
      return flipY(0, layerStates[0][14]);
  }

  static final int getMapWidth() {
      return layerStates[0][5];
  }

  static final int getMapHeight(){
      return layerStates[0][6];
  }

  /**
   * Layer 2's map size in tiles.
   */
  static final int getOverlayWidth(){
      return layerStates[2][2];
  }

  static final int getOverlayHeight(){
      return layerStates[2][3];
  }

  SpriteAnimator()
  {
    reset();
  }

  /**
   * Starts with the sheet set but no sequence selected; see setSequence.
   */
  SpriteAnimator(SpriteSheet paramSpriteSheet, int paramInt1, int paramInt2)
  {
    reset();
    posX = paramInt1;
    posY = paramInt2;
    setSequence(paramSpriteSheet);
  }

  /**
   * finished starts true, so the first startSequence always restarts.
   */
  private void reset()
  {
    posX = 0;
    posY = 0;
    sequenceId = -1;
    frameIndex = 0;
    sequence = null;
    drawFlags = 0;
    elapsed = 0;
    loopsLeft = 1;
    paletteIndex = -1;
    finished = true;
    opacity = -1;
  }

  /**
   * Drains each channel's queue once per call. The first pop also checks whether a playing channel
   * stopped by itself, moving it back to state 1; then every queued command runs in order. Codes:
   * 1 binds a sound, 2 resets, 3 binds and starts with a loop count, 4 stops, 5 pauses, 6 resumes.
   * Code 0, written by enqueueSound over replaced entries, matches no case. Exceptions are caught
   * per command, so one failure does not block the rest.
   */
  static void update()
  {
      if (initialized) {
          for (int i = 0; i < channelCount; ++i) {
              popQueue(i, commandBuffer);
              if (commandBuffer[5] > 0) {
                  if (channelState[i] == 2) {

                      boolean flag = false;
                      try {
                          flag = isPlaying(i);
                      } catch (Exception exception) {
                      }
                      if (!flag) {

                          channelState[i] = 1;
                      }
                  }
                  // commandBuffer[5] holds the size before each pop, so the loop ends when a pop
                  // finds the queue empty.
                  for (; commandBuffer[5] > 0; popQueue(i, commandBuffer)) {
                      try {
                          switch (commandBuffer[0]) {
                              case 1:
                                  playSound(i, commandBuffer[1], commandBuffer[2]);
                                  break;
                              case 2:
                                  resetChannel(i);
                                  break;
                              case 3:
                                  int j = commandBuffer[1];
                                  int j1 = commandBuffer[2];
                                  int k = commandBuffer[4];
                                  int l = commandBuffer[3];
                                  if (GLLib.soundDisabled) {
                                      break;
                                  }

                                  playSound(i, j, j1);
                                  // Starting is skipped unless playSound actually bound a player
                                  // and left the channel in state 1.
                                  if (GLLib.soundDisabled || channelState[i] != 1 || players[i] == null) {
                                      break;
                                  }

                                  // A loop count of 0 is passed as -1.
                                  if (k == 0) {
                                      players[i].setLoopCount(-1);
                                  } else {
                                      players[i].setLoopCount(k);
                                  }
                                  players[i].setMediaTime(0L);
                                  players[i].start();
                                  channelState[i] = 2;
                                  volumes[i] = l;
                                  loopCounts[i] = k;

                                  priorities[i] = j1;
                                  currentSound[i] = j;
                                  break;
                              case 4:
                                  if (players[i] == null) {
                                      break;
                                  }

                                  players[i].stop();
                                  channelState[i] = 1;
                                  break;
                              // Pausing works only from playing, and resuming only from paused.
                              case 5:
                                  if (channelState[i] != 2 || players[i] == null) {
                                      break;
                                  }

                                  players[i].stop();
                                  channelState[i] = 3;
                                  break;
                              case 6:
                                  if (channelState[i] != 3 || players[i] == null) {
                                      break;
                                  }

                                  players[i].start();
                                  channelState[i] = 2;
                                  break;
                          }
                      } catch (Exception exception1) {
                      }
                  }
              }
          }
      }
  }

  /**
   * Queues a stop on every channel and runs the queues at once. Commands queued earlier still run
   * first, but an earlier queued stop is cleared by enqueueSound.
   */
  static void updateAll()
  {
    for (int i = 0; i < channelCount; i++) {
      stopChannel(i);
    }
    update();
  }

  static void safeUpdate()
  {
    try
    {
      updateAll();
    }
    catch (Exception localException)
    {
    }
  }

  /**
   * Allocates state for 4 layers and sets a 320 by 240 screen with 16 by 16 tiles. loadLayer,
   * initLayer and drawLayerRegion do nothing until this has run.
   */
  static void initArrays()
  {
    layerMetrics = new int[8];
    layerStates = (int[][])Array.newInstance(Integer.TYPE, new int[] { layerCount, layerAttrCount });
    layerImages = (Image[][])Array.newInstance(Image.class, new int[] { layerCount, 1 } );
    layerGraphics = (Graphics[][])Array.newInstance(Graphics.class, new int[] { layerCount, 1 } );
    layerData = (byte[][][])Array.newInstance(byte[].class, new int[] { layerCount, 2 } );
    layerMaps = new SpriteSheet[layerCount];
    layerMetrics[2] = 16;
    layerMetrics[4] = 0;
    layerMetrics[5] = 16;
    layerMetrics[7] = 0;

    clipRegions = (int[][][])Array.newInstance( Integer.TYPE, new int[] { layerCount, clipsPerLayer, 4 } );
    layerMetrics[0] = 320;
    layerMetrics[1] = 240;
    layersReady = true;
  }

  /**
   * Draws map cells into g from the given column and row, for count+1 columns and count+1 rows,
   * starting at the given destination. With flag 4, the destination is the cell's wrapped place in
   * the buffer. Columns wrap over the map with flag 1; otherwise they are cut to the map unless
   * flag 16 is set. Rows do the same with flags 2 and 32. With flag 128, the redrawn buffer areas
   * are appended to clipRegions.
   */
  private static void drawClipped(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7)
  {
    boolean bool1 = hasFlag(paramInt1, 4);
    boolean bool2 = hasFlag(paramInt1, 1);
    boolean bool3 = hasFlag(paramInt1, 2);
    int i = layerStates[paramInt1][2];
    int j = layerStates[paramInt1][3];
    int k = layerMetrics[2];
    int m = layerMetrics[5];
    int n = i * j;
    if (bool1)
    {
      // Column 22 with 16-pixel tiles in a 336-pixel buffer lands at 352 % 336 = 16.
      paramInt6 += layerMetrics[2] * paramInt2 % layerStates[paramInt1][7];
      paramInt7 += layerMetrics[5] * paramInt3 % layerStates[paramInt1][8];
      if (paramInt6 < 0)
      {
          paramInt6 += layerStates[paramInt1][7];
      }
      if (paramInt7 < 0)
      {
          paramInt7 += layerStates[paramInt1][8];
      }
    }
    if (bool2)
    {
      while (paramInt2 < 0){
        paramInt2 += i;
      }
      while (paramInt2 >= i){
        paramInt2 -= i;
      }
    }
    else if (!hasFlag(paramInt1, 16))
    {
      // A start left of the map shifts the destination right by the skipped tiles and shortens the
      // count: column -2 with count 5 becomes column 0, count 3, 32 pixels further right.
      if (paramInt2 < 0)
      {
        paramInt6 -= paramInt2 * k;
        paramInt4 = paramInt2 + paramInt4;
        if ((bool1) && (paramInt6 >= layerStates[paramInt1][7]))
        {
          paramInt2 = 0;
          paramInt6 = 0;
        }
        else
        {
          paramInt2 = 0;
        }
      }
      // The count is cut so that the last column drawn is the map's last.
      if (paramInt2 + paramInt4 >= i)
      {
        paramInt4 = i - paramInt2 - 1;
      }
      if (paramInt4 < 0)
      {
        return;
      }
    }
    if (bool3)
    {
      while (paramInt3 < 0){
        paramInt3 += j;
      }
      while (paramInt3 >= j){
        paramInt3 -= j;
      }
    }
    else if (!hasFlag(paramInt1, 32))
    {
      if (paramInt3 < 0)
      {
        paramInt7 -= paramInt3 * m;
        paramInt5 = paramInt3 + paramInt5;
        if ((bool1) && (paramInt7 >= layerStates[paramInt1][8]))
        {
          paramInt3 = 0;
          paramInt7 = 0;
        }
        else
        {
          paramInt3 = 0;
        }
      }
      if (paramInt3 + paramInt5 >= j)
      {
        paramInt5 = j - paramInt3 - 1;
      }
      if (paramInt5 < 0)
      {
        return;
      }
    }
    int i2 = 0;
    int i7 = 0;
    int i8 = 0;
    int i9 = 0;
    int i10 = paramInt6;
    int i11 = paramInt7;
    // Counts are inclusive: count-- >= 0 runs count+1 times.
    while (paramInt5-- >= 0)
    {
      i2 = paramInt2;
      i9 = paramInt4;
      i10 = paramInt6;
      while (i9-- >= 0)
      {
        i8 = paramInt3 * i + i2;

        // Cells past the end of the map are skipped, and byte 255 marks an empty cell.
        if (i8 < n)
        {
          i7 = readByte(paramInt1, 0, i8);
          if (i7 != 255)
          {
            int i3 = 0;
            if (layerData[paramInt1][1] != null)
            {
              i3 = readByte(paramInt1, 1, i8);
            }
            if (layerMaps[paramInt1].getModuleCount() == 0)
            {
              layerMaps[paramInt1].paintTileScaled(paramGraphics, i7, i10, i11, i3, k, m);
            }
            else
            {
                int int1 = i10;
                int int2 = i11;

                // Flag offsets as in drawTile: bit 1 adds a tile width, bit 2 a tile height, and
                // bit 4 moves x by a tile height.
                if ((i3 & 0x1) != 0)
                {
                    int1 += k;
                }
                if ((i3 & 0x2) != 0)
                {
                    int2 += m;
                }
                if ((i3 & 0x4) != 0)
                {
                    int1 = (i3 & 0x1) != 0 ? int1 - m : int1 + m;
                }

                layerMaps[paramInt1].paintModule(paramGraphics, i7, int1, int2, i3);
            }
          }
        }
        i10 += k;
        i2++;
        // Past the map's last column, the row ends unless columns wrap.
        if (i2 >= i)
        {
          if (!bool2)
          {
            break;
          }
          i2 = 0;
        }
        // The destination wraps at the buffer edge, the same way the cells wrap in the buffer.
        if ((bool1) && (i10 >= layerStates[paramInt1][7]))
        {
          i10 = 0;
        }
      }
      i11 += m;
      paramInt3++;
      if (paramInt3 >= j)
      {
        if (!bool3)
        {
          break;
        }
        paramInt3 = 0;
      }
      if ((bool1) && (i11 >= layerStates[paramInt1][8]))
      {
        i11 = 0;
      }
    }
    // i10 and i11 end one tile past the last drawn cell. If that is not past the start, the area
    // wrapped, so it is stored as up to four rectangles. Starting at x 320 with 3 columns in a
    // 336-pixel buffer gives x 320 width 16, plus x 0 width 32.
    if (hasFlag(paramInt1, 128))
    {
      // remember the buffer parts that were redrawn
      int i4;
      int i5;
      if (i10 > paramInt6)
      {
        i4 = i10;
        i10 = 0;
      }
      else
      {
        i4 = layerStates[paramInt1][7];
      }
      if (i11 > paramInt7)
      {
        i5 = i11;
        i11 = 0;
      }
      else
      {
        i5 = layerStates[paramInt1][8];
      }
      for (int i6 = 0; i6 < 4; i6++)
      {
        if (((i6 == 1) || (i6 == 3)) && (i10 == 0))
        {
          continue;
        }
        if (((i6 == 2) || (i6 == 3)) && (i11 == 0))
        {
          continue;
        }
        int regionX = (i6 != 0) && (i6 != 2) ? 0 : paramInt6;
        int regionY = (i6 != 0) && (i6 != 1) ? 0 : paramInt7;
        int regionW = (i6 != 0) && (i6 != 2) ? i10 : i4 - paramInt6;
        int regionH = (i6 != 0) && (i6 != 1) ? i11 : i5 - paramInt7;
        int[] region = clipRegions[paramInt1][clipCount];
        region[0] = regionX;
        region[1] = regionY;
        region[2] = regionW;
        region[3] = regionH;
        clipCount += 1;
      }
    }
  }

  /**
   * Builds, realizes and prefetches a player for a slot from encoded bytes, using the type code to
   * pick the MIME type, then drops the byte array. Null or empty data, or a call before
   * initChannels, does nothing.
   */
  static void loadSound(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
  {
      if (initialized && paramArrayOfByte != null && paramArrayOfByte.length > 0) {
          loadedPlayers[paramInt2] = paramArrayOfByte;
          bytePlayers[paramInt2] = paramInt1;
          preloadedPlayers[paramInt2] = PlayerManager.createPlayerForTempFile(new ByteArrayInputStream(loadedPlayers[paramInt2]), GLLib.getSoundMimeType(bytePlayers[paramInt2]));
          preloadedPlayers[paramInt2].realize();
          preloadedPlayers[paramInt2].prefetch();
          loadedPlayers[paramInt2] = null;
      }
  }

  /**
   * Binds a sound slot to a channel without starting it. A playing channel gives way only if its
   * priority is greater than or equal to the new one: playing at 5, a request at 3 replaces it and
   * one at 7 does not. The same sound is rebound only on an idle channel.
   */
  private static void playSound(int paramInt1, int paramInt2, int paramInt3)
  {
    if ((channelState[paramInt1] != 2 || priorities[paramInt1] >= paramInt3) && (currentSound[paramInt1] != paramInt2 || channelState[paramInt1] == 0))
    {
      int i = currentSound[paramInt1];
      resetChannel(paramInt1);
      // The preloaded player is used as is. Otherwise a player is built from stored bytes; with
      // neither, the channel stays reset in state 0.
      players[paramInt1] = preloadedPlayers[paramInt2];
      if (players[paramInt1] == null)
      {
        if (loadedPlayers[paramInt2] == null) {
          return;
        }
        players[paramInt1] = PlayerManager.createPlayerForTempFile(new ByteArrayInputStream(loadedPlayers[paramInt2]), GLLib.getSoundMimeType(bytePlayers[paramInt2]));
      }
      if (players[paramInt1] != null)
      {
        channelState[paramInt1] = 1;
        currentSound[paramInt1] = paramInt2;
        // If the sound previously on this channel has a preloaded player still reporting state
        // 400, that player is stopped too.
        if ((i >= 0) && (i < slotCount) && ((!initialized ? -1
                : i >= 0 && i < slotCount && preloadedPlayers != null && preloadedPlayers[i] != null ? preloadedPlayers[i].getState() : -1) == 400))
        {
          preloadedPlayers[i].stop();
        }
      }
    }
  }

  /**
   * Appends a command at the tail. Queued entries with the same code are first blanked to 0; for
   * codes 1 and 3, only those whose priority is at least the new one are blanked.
   */
  private static void enqueueSound(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6)
  {
      if (!initialized) {
          return;
      }
      {
          int i = queueSize[paramInt1];
          int j = wrapSlot(queueHead[paramInt1] + i);
          // drop queued commands that the new one replaces
          for (int k = 0; k < i; k++) {
              int m = queueIndex(paramInt1, wrapSlot(j - k - 1));
              if ((queueData[m] == paramInt2) && (((paramInt2 != 3) && (paramInt2 != 1)) || (queueData[(m + 2)] >= paramInt4)))
              {
                  queueData[m] = 0;
              }
          }
          int m = queueIndex(paramInt1, j);
          queueData[m] = paramInt2;
          queueData[(m + 1)] = paramInt3;
          queueData[(m + 2)] = paramInt4;
          queueData[(m + 3)] = paramInt5;
          queueData[(m + 4)] = paramInt6;
          queueSize[paramInt1]++;
      }
  }

  /**
   * Stores x and the mirrored y, then clamps each axis whose clamp flag is set into 0..map size -
   * screen size - 1. A 640-pixel-wide map with x 400 gives 640 - 320 - 1 = 319.
   */
  static final void setView(int layer, int x, int y){
            layerStates[layer][13] = x;
            y = flipY(layer, y);
            layerStates[layer][14] = y;
            if( hasFlag(layer, 16) )    {
                if( layerStates[layer][13] < 0 ) layerStates[layer][13] = 0;
                else if( layerStates[layer][13] + layerMetrics[0] >= layerStates[layer][5] ) layerStates[layer][13] = layerStates[layer][5] - layerMetrics[0] - 1; //clip map
            }
            if( hasFlag(layer, 32) )    {
                if( layerStates[layer][14] < 0 ) layerStates[layer][14] = 0;
                else if( layerStates[layer][14] + layerMetrics[1] >= layerStates[layer][6] ) layerStates[layer][14] = layerStates[layer][6] - layerMetrics[1] - 1; // clip map
            }
  }

  /**
   * With flag 8, y is measured from the bottom: a 480-pixel map and a 240 screen turn 0 into 240.
   */
  private static final int flipY(int layer, int y){
      if( hasFlag(layer, 8) )
      {
        int vh = layerMetrics[1];
        y = layerStates[layer][6] - vh - y;
      }
      return y;
  }

  /**
   * For flags, cell 6 is in byte 1 at bits 4-5.
   */
  private static int readByte(int layer, int offset, int index)
  {
      if (offset == 1) // 2-bit flags, four per byte
        return layerData[layer][offset][index >> 2] >> ((index & 3) << 1) & 3;
      return layerData[layer][offset][index] & 0xFF;
  }

  /**
   * Queues command 3 with the slot, priority, a fixed volume of 100 and the loop count; negative
   * slots are ignored. The third argument is the loop count and the fourth the priority.
   */
  static void playSoundWithVolume(int channel, int paramInt2, int paramInt3, int paramInt4)
  {
      if (paramInt2 < 0) {
          return;
      }
      enqueueSound(channel, 3, paramInt2, paramInt4, 100, paramInt3);
  }

  /**
   * Both branches make the same call, so this always reads layer 2; the first argument picks tile
   * bytes or flags.
   */
  private static final int readLayerValue(int layer, int offset, int index){
      return layer == 1 ? readValue(layer, offset, index, false) : readValue(layer, offset, index, false);
  }

  final void setPosition(int paramInt1, int paramInt2)
  {
    posX = paramInt1;
    posY = paramInt2;
  }

  /**
   * Restarts only when finished or when the sequence changes. Loops 3 leave loopsLeft 2 for three
   * passes, loops 1 plays once, and -1 gives -2, which never reaches 0 and repeats forever.
   */
  final void startSequence(int paramInt1, int paramInt2)
  {
    if ((finished) || (paramInt1 != sequenceId)) {
      sequenceId = paramInt1;
      frameTicks = frameDelay;
      seekFrame(0);
      loopsLeft = (paramInt2 - 1);
      finished = false;
    }
  }

  /**
   * startSequence(-1, -1) leaves no sequence selected but clears finished; playSequence picks one
   * later.
   */
  final void setSequence(SpriteSheet paramSpriteSheet)
  {
    sequence = paramSpriteSheet;
    if (paramSpriteSheet != null)
    {
      startSequence(-1, -1);
    }
    else
    {
      sequenceId = -1;
    }
  }

  /**
   * Returns -1 without a sequence. Otherwise it subtracts the frame count while the index exceeds
   * it: with 4 frames, 9 becomes 1.
   */
  final int seekFrame(int paramInt)
  {
    if (sequenceId < 0)
    {
      paramInt = -1;
    }
    else
    {
      int i = getFrameCount();
      while (paramInt > i)
      {
        paramInt -= i;
      }
      frameIndex = paramInt;
      elapsed = 0;
    }

    return paramInt;
  }

  final void setPaletteIndex(int paramInt)
  {
    paletteIndex = paramInt;
  }

  /**
   * Frame duration is the element's data value times frameTicks; 0 holds the frame forever. The
   * check runs before the time is added, and at most one frame is advanced per call. With duration
   * 124 and steps of 50, the fourth call sees 150, advances, and leaves 26 + 50 = 76.
   */
  final void advanceFrame(int paramInt)
  {
    if ((finished) || (sequenceId < 0))
      return;

    int i = 0;
    if (sequenceId >= 0)
    {
      i = sequence.getElementData(sequenceId, frameIndex) * frameTicks;
    }
    if (i == 0)
    {
      return;
    }
    if (elapsed >= i)
    {
      elapsed -= i;
      if (frameIndex < sequence.getSequenceCount(sequenceId) - 1)
      {
        frameIndex += 1;
      }
      else
      {
        // At the last frame, a count of 0 finishes; otherwise playback goes back to frame 0,
        // counting down only positive values.
        if (loopsLeft == 0)
        {
          finished = true;
        }
        else
        {
          if (loopsLeft > 0)
          {
            loopsLeft -= 1;
          }
          frameIndex = 0;
        }
      }
    }
    elapsed += paramInt;
  }

  final void setOpacity(int paramInt)
  {
    opacity = paramInt;
  }

  final void playSequence(int paramInt)
  {
    startSequence(paramInt, -1);
  }

  final SpriteSheet getSequence()
  {
    return sequence;
  }

  final int getSequenceId()
  {
    return sequenceId;
  }

  final int getFrameIndex()
  {
    return frameIndex;
  }

  /**
   * Returns -1 when no sheet or no sequence is set.
   */
  final int getCurrentFrame()
  {
    return (sequence == null) || (sequenceId == -1) ? -1 : sequence.getElementTypeAt(sequenceId, frameIndex);
  }

  final int getLoopsLeft()
  {
    return loopsLeft;
  }

  final int getFrameCount()
  {
    return sequenceId < 0 ? -1 : sequence.getSequenceCount(sequenceId);
  }

  final int[] getFrameRegion()
  {
      int rdata[];
      rdata = sequence.getElementPoints(sequenceId, frameIndex, null, 0, 0);

    return rdata;
  }

  /**
   * No sequence counts as finished, and an endless loop never does.
   */
  final boolean isFinished()
  {
    return sequenceId < 0 ? true : loopsLeft < 0 ? false : finished;
  }

  /**
   * Draws the current frame at posX, posY on GLLib.currentGraphics. Opacity goes in as effect 13,
   * and effects are reset afterwards. The palette is swapped only for this call and then restored.
   */
  final void draw()
  {
    if (sequenceId >= 0)
    {
      int i2 = 13;

      if ((this.opacity != -1) && (this.opacity != 100))
      {
        GLLib.enableEffect(i2);
        GLLib.setEffectValue(this.opacity);
      }
      if (paletteIndex != -1)
      {
        int tmpMode = sequence.getCurrentPalette();
        sequence.setCurrentPalette(paletteIndex);
        sequence.drawElementFlipped(GLLib.currentGraphics, sequenceId, frameIndex, posX, posY, drawFlags, 0, 0);
        sequence.setCurrentPalette(tmpMode);
      }
      else
      {
        sequence.drawElementFlipped(GLLib.currentGraphics, sequenceId, frameIndex, posX, posY, drawFlags, 0, 0);
      }
      GLLib.resetEffects();
    }
  }

  /**
   * Advances by GLLib's frame time.
   */
  final void tick()
  {
    advanceFrame(GLLib.frameTime);
  }

  @Override
  public final void run(){}
}
