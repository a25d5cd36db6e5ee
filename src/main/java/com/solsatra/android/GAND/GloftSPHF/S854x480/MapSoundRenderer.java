/*
 * Renders tiled map layers through a wrap-around off-screen buffer, runs a per-channel queue of
 * sound commands, and (per instance) plays one sprite animation over time. Layer code needs
 * initLayers first, then initLayer for layer 0 before other layers, because every layer draws into
 * the buffer layer 0 creates. drawLayerTiles repaints only the tiles that scrolled into the
 * buffer, then copies the visible part to the screen in up to four pieces. Sound calls only queue
 * five-int commands, and processQueue executes them later, from run or directly through
 * flushSounds and stopAllChannels; nothing is queued before initSound. Instances step frames by
 * elapsed time in tick and draw the current frame with draw.
 */
package com.solsatra.android.GAND.GloftSPHF.S854x480;

import com.solsatra.android.util.ResourceLoader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;

final class MapSoundRenderer implements Runnable {
  /**
   * Master volume in percent, set to 100 by initSound and multiplied with each sound's own volume
   * when command 3 starts it.
   */
  private static int volume;
  
  /**
   * run keeps draining the sound queue for as long as this is non-null.
   */
  private static Thread thread = null;
  
  /**
   * Sprite that supplies the tile frames of each layer, indexed like tileInfo; allocateLayer
   * clears it and initLayer sets it.
   */
  private static SpriteRenderer[] layers;
  
  /**
   * Number of sample slots; initSound fixes it at 61, so the slots storeSample and releaseSample
   * accept are 0 to 60.
   */
  private static int channelCount;
  
  /**
   * Set by initSound; sound entry points that test it do nothing until then, and getSoundId
   * reports -1.
   */
  private static boolean initialized;
  
  /**
   * Encoded sound bytes per sample slot; startSound wraps them in a new ByteArrayInputStream each
   * time it builds a player.
   */
  private static byte[][] sampleData;
  
  /**
   * Media type code per slot, turned into a type by GLLib.getMediaType when a player is created.
   */
  private static int[] sampleRates;
  
  /**
   * One player per channel, null when the channel holds nothing; releaseChannel closes and clears
   * it.
   */
  private static a.a.c.e[] players;
  
  /**
   * Sample slot last loaded on each channel, -1 once released; startSound uses it to avoid
   * reloading the same sound.
   */
  private static int[] currentSoundIds;
  
  /**
   * Priority given with the last command 3 that started a sound; startSound replaces a started
   * channel only if this value is at least the new priority.
   */
  private static int[] loopCounts;
  
  /**
   * Channel state as this code sets it: 0 released, 1 player built but stopped, 2 started, 3
   * paused by command 5.
   */
  private static int[] playerStates;
  
  /**
   * Per-sound volume recorded when command 3 starts a sound.
   */
  private static int[] fadeVolumes;
  
  /**
   * Loop argument recorded when command 3 starts a sound.
   */
  private static int[] channelVolumes;
  
  // Ring buffer per channel; each entry is a command type followed by four arguments
  private static int[] commandQueue;
  
  /**
   * Slot of the oldest pending command per channel, kept in 0..maxPlayers-1 by wrapIndex.
   */
  private static int[] queueHead;
  
  /**
   * Pending commands per channel; enqueueCommand raises it and dequeueCommand lowers it.
   */
  private static int[] queueCount;
  
  /**
   * Scratch record reused by processQueue: entries 0-4 hold one dequeued command and entry 5 the
   * pending count seen before that dequeue, so 0 there means nothing was taken.
   */
  private static int[] pendingCommand;
  
  /**
   * View and tile geometry: entries 0 and 1 are view width and height, 2 and 5 tile width and
   * height; initLayers fills them.
   */
  private static int[] screenSize;
  
  /**
   * Per-layer state of layerInfoSize ints: 0 and 1 must both be 1 to draw; 2-3 map size in tiles;
   * 5-6 map size in pixels; 7-8 buffer size; 9-12 first column, first row, last column, last row
   * already in the buffer (-1 means none); 13-14 scroll; 15 flag bits; 16-17 extra scroll added at
   * draw time; 18-19 view size.
   */
  private static int[][] tileInfo;
  
  /**
   * Per layer: plane 0 holds tile indices of one or two bytes each, plane 1 the optional per-tile
   * flags, which may be packed four to a byte.
   */
  private static byte[][][] tileData;
  
  /**
   * Off-screen wrap-around buffer image; only layer 0 creates one, and the other layers share it.
   */
  private static a.a.b.z[][] tileImages;
  
  /**
   * Graphics of the buffer image, the target of the buffered drawTiles and of drawTile.
   */
  private static a.a.b.y[][] tileSources;
  
  /**
   * Buffer rectangles x, y, w, h painted since the last reset, used to limit drawTile to freshly
   * painted areas; allocated only with vibration enabled.
   */
  private static int[][][] dirtyRects;
  
  /**
   * Number of valid dirtyRects entries, shared by all layers and reset to 0 when a layer with flag
   * 128 starts a buffered draw; it must stay below maxDirtyRects, the capacity of each list.
   */
  private static int dirtyCount;
  
  /**
   * Milliseconds per frame unit; a frame rate of 20 gives 50.
   */
  private static int frameDelay = 1000 / Config.frameRate;
  
  private static final int maxChannels = Config.maxLights;
  
  private static boolean ready = false;
  
  /**
   * Set by initLayers; layer methods that test it do nothing before then.
   */
  private static boolean layersReady = false;
  
  private static int layerCount = Config.threadCount;
  
  private static int spareIndex = -1;
  
  /**
   * Layer that drawLayerTiles leaves out when drawing all layers with music enabled.
   */
  private static int skippedLayer = -1;
  
  private static int spareCount = 0;
  
  private static final int layerInfoSize;
  
  private static final int maxDirtyRects;
  
  /**
   * Sprite whose animations this instance plays.
   */
  private SpriteRenderer map;
  
  int x;
  
  int y;
  
  /**
   * Animation being played, -1 when none.
   */
  private int currentIndex;
  
  private int frameIndex;
  
  /**
   * Duration unit that each frame's own value is multiplied by; setMapIndex resets it to
   * frameDelay.
   */
  private int frameTime;
  
  /**
   * Time accumulated toward the current frame.
   */
  int elapsedTime;
  
  /**
   * Repeats left: 0 ends at the end of the current pass, a positive count goes down once per pass,
   * and a negative one repeats forever.
   */
  private int loopsLeft;
  
  private boolean finished;
  
  /**
   * Sprite layer to switch to while drawing, -1 to keep the sprite's own.
   */
  private int palette;
  
  /**
   * Offset passed to drawFrameAt on each draw.
   */
  int offsetX;
  
  /**
   * Value set for effect 13 while drawing; -1 or 100 leaves the effect off.
   */
  private int pitch;
  
  MapSoundRenderer() {
    resetState();
  }
  
  MapSoundRenderer(SpriteRenderer sprite, int startX, int startY) {
    resetState();
    x = startX;
    y = startY;
    // setMapRef leaves currentIndex at -1, so nothing plays until setMapIndex or setCurrentIndex
    // picks an animation.
    setMapRef(sprite);
  }
  
  /**
   * Each channel owns maxPlayers records of five ints; with maxPlayers 4, channel 2 slot 3 starts
   * at 4*2*5 + 3*5 = 55.
   */
  private static final int commandBase(int channel, int slot) {
    return Config.maxPlayers * channel * 5 + slot * 5;
  }
  
  /**
   * True when any bit of flag is set in the layer's flag word, so a mask such as 273 (1|16|256)
   * matches on any one of its bits.
   */
  private static boolean hasFlag(int layer, int flag) {
    return ((tileInfo[layer][15] & flag) != 0);
  }
  
  /**
   * With flag 8 the vertical axis is mirrored: map height 1296, view height 480 and value 100 give
   * 716. Without it the value passes through.
   */
  private static final int adjustY(int layer, int value) {
    return hasFlag(layer, 8) ? (tileInfo[layer][6] - screenSize[1] - value) : value;
  }
  
  /**
   * Row-major lookup: on a 50-tile-wide map, column 3 of row 2 is entry 103.
   */
  private static int tileIndexAt(int layer, int plane, int col, int row, boolean wide) {
    return getTileValue(layer, plane, tileInfo[layer][2] * row + col, wide);
  }
  
  public static final InputStream getResourceAsStream(Class owner, String name) {
    // Looks the resource up by name alone through ResourceLoader.
    return ResourceLoader.getResourceAsStream(name);
  }
  
  /**
   * Paints a sprite frame into the layer's wrap-around buffer at map coordinates, so it stays in
   * the cached map until the tiles under it are repainted. With vibration enabled and no full
   * redraw it runs only when dirty rectangles exist, and paints only inside those that the frame
   * overlaps. The frame box is placed relative to the tile-aligned scroll, then drawn once per
   * buffer quadrant it crosses.
   */
  private static void drawTile(int drawMode, int layer, SpriteRenderer sprite, int originX, int frame, int drawX, int drawY, int width, int height, int flags, boolean fullRedraw) {
    if (!Config.enableVibration || dirtyCount != 0 || fullRedraw) {
      int[] info = tileInfo[layer];
      int partH;
      int partW;
      int partY;
      int partX;
      if (0 == 0) {
        partX = sprite.getPartLeft(frame);
        partY = sprite.getPartTop(frame);
        partW = sprite.getPartW(frame);
        partH = sprite.getPartH(frame);
        // Effect 13 scales the part box by a percentage, so a side of 10 with scale 50 becomes 5.
        if (Config.enableSafeMode && GLLib.isEffectActive(13)) {
          int scale = GLLib.getEffectParam(13, 1);
          partX = partX * scale / 100;
          partY = partY * scale / 100;
          partW = partW * scale / 100;
          partH = partH * scale / 100;
        } 
      } else if (0 != 1 && 0 != 2 && 0 != 3) {
        partX = 0;
        partH = 0;
        partW = 0;
        partY = 0;
      } else {
        partY = 0;
        partX = 0;
        partH = height;
        partW = width;
      } 
      // Bit 1 mirrors the box horizontally about the anchor: left 4 and width 10 become left -14.
      if ((flags & 0x1) != 0)
        partX = -partX - partW; 
      if ((flags & 0x2) != 0)
        partY = -partY - partH; 
      int shiftY;
      int boxW;
      // Bit 4 swaps the axes, so width and height trade places and the box's x is derived from its
      // old y.
      if ((flags & 0x4) != 0) {
        shiftY = partX;
        partX = -partY - partH;
        boxW = partH;
        partH = partW;
      } else {
        shiftY = partY;
        boxW = partW;
      } 
      int screenY = adjustY(layer, drawY);
      int scrollX = info[13];
      int scrollY = info[14];
      int tileW = screenSize[2];
      int tileH = screenSize[5];
      int remX = scrollX % tileW;
      int remY = scrollY % tileH;
      // Floors the scroll to the tile grid, also for negative values: scrollX -10 with 36-pixel
      // tiles has remainder -10, so alignedX = -10 - 26 = -36. The buffer's content starts at this
      // aligned point.
      int alignedX = scrollX - ((remX < 0) ? (tileW + remX) : remX);
      int alignedY = scrollY - ((remY < 0) ? (tileH + remY) : remY);
      int relX = drawX - alignedX;
      int relY = screenY - alignedY;
      // Wrapping layers move a negative origin into the buffer range before the modulo below: -36
      // with buffer width 900 becomes 864.
      if (hasFlag(layer, 273) && alignedX < 0)
        alignedX = alignedX % info[7] + info[7]; 
      if (hasFlag(layer, 290) && alignedY < 0)
        alignedY = alignedY % info[8] + info[8]; 
      // wrapX, wrapY is where the aligned origin sits inside the buffer; restW, restH is the
      // distance from there to the buffer's right and bottom edges.
      int wrapX = alignedX % info[7], wrapY = alignedY % info[8];
      int restW = info[7] - wrapX, restH = info[8] - wrapY;
      // The clip of the buffer graphics is saved here and restored before each sub-draw and at the
      // end.
      a.a.b.y graphics = tileSources[layer][0];
      int clipX = GLLib.getClipX(graphics), clipY = GLLib.getClipY(graphics), clipW = GLLib.getClipWidth(graphics), clipH = GLLib.getClipHeight(graphics);
      int rectCount = Config.enableVibration && !fullRedraw ? dirtyCount : 1;
      int bufferW = info[7], bufferH = info[8], savedTargetW = GLLib.getTargetWidth(), savedTargetH = GLLib.getTargetHeight();
      // Target size is set to the buffer for the draws and restored afterwards.
      SpriteRenderer.setTargetSize(bufferW, bufferH);
      int left = relX + partX, top = relY + shiftY;
      int right = boxW + left, bottom = partH + top;
      for (int pass = 0; pass < 1; pass++) {
        for (int subPass = 0; subPass < 1; subPass++) {
          // The frame is skipped entirely when its box lies outside the buffer area.
          if (left <= bufferW && bottom >= 0 && right >= 0 && top <= bufferH) {
            // Redraw the sprite once per dirty rectangle, split across the wrap-around edges of the buffer
            for (int rect = rectCount - 1; rect >= 0; rect--) {
              int[] dirty;
              if (Config.enableVibration && !fullRedraw) {
                dirty = dirtyRects[layer][rect];
                // Moves the dirty rectangle from buffer coordinates to view-relative ones by
                // undoing the wrap, so it can be compared with the box.
                int rectX = dirty[0] - wrapX;
                if (dirty[0] < wrapX)
                  rectX += info[7]; 
                if (left >= dirty[2] + rectX || right < rectX)
                  continue; 
                int rectY = dirty[1] - wrapY;
                if (dirty[1] < wrapY)
                  rectY += info[8]; 
                if (top >= dirty[3] + rectY || bottom < rectY)
                  continue; 
              } else {
                dirty = null;
              } 
              // Parts of the box before restW and restH map straight to wrapX + left; parts past
              // them wrap to the buffer's left or top edge, shifted back by restW or restH.
              if (left < restW) {
                if (top < restH) {
                  GLLib.setClip(graphics, clipX, clipY, clipW, clipH);
                  GLLib.clipRect(graphics, wrapX, wrapY, restW, restH);
                  if (Config.enableVibration && !fullRedraw)
                    GLLib.clipRect(graphics, dirty[0], dirty[1], dirty[2], dirty[3]); 
                  if (0 == 0) {
                    sprite.drawFrame(graphics, frame, wrapX + left - partX, wrapY + top - shiftY, flags, width, height);
                  } else if (0 == 1) {
                    GLLib.fillRect(graphics, wrapX + left - partX, wrapY + top - shiftY, width, height);
                  } else if (0 == 2) {
                    GLLib.drawRect(graphics, wrapX + left - partX, wrapY + top - shiftY, width, height);
                  } else if (0 == 3) {
                    GLLib.clearRect(graphics, wrapX + left - partX, wrapY + top - shiftY, width, height);
                  } 
                } 
                // Needed only when the box crosses restH and the buffer is split vertically, that
                // is when wrapY is not 0.
                if (bottom >= restH && wrapY != 0) {
                  GLLib.setClip(graphics, clipX, clipY, clipW, clipH);
                  GLLib.clipRect(graphics, wrapX, 0, restW, wrapY);
                  if (Config.enableVibration && !fullRedraw)
                    GLLib.clipRect(graphics, dirty[0], dirty[1], dirty[2], dirty[3]); 
                  if (0 == 0) {
                    sprite.drawFrame(graphics, frame, wrapX + left - partX, top - shiftY - restH, flags, width, height);
                  } else if (0 == 1) {
                    GLLib.fillRect(graphics, wrapX + left - partX, top - shiftY - restH, width, height);
                  } else if (0 == 2) {
                    GLLib.drawRect(graphics, wrapX + left - partX, top - shiftY - restH, width, height);
                  } else if (0 == 3) {
                    GLLib.clearRect(graphics, wrapX + left - partX, top - shiftY - restH, width, height);
                  } 
                } 
              } 
              if (right >= restW && wrapX != 0) {
                if (top < restH) {
                  GLLib.setClip(graphics, clipX, clipY, clipW, clipH);
                  GLLib.clipRect(graphics, 0, wrapY, wrapX, restH);
                  if (Config.enableVibration && !fullRedraw)
                    GLLib.clipRect(graphics, dirty[0], dirty[1], dirty[2], dirty[3]); 
                  if (0 == 0) {
                    sprite.drawFrame(graphics, frame, left - partX - restW, wrapY + top - shiftY, flags, width, height);
                  } else if (0 == 1) {
                    GLLib.fillRect(graphics, left - partX - restW, wrapY + top - shiftY, width, height);
                  } else if (0 == 2) {
                    GLLib.drawRect(graphics, left - partX - restW, wrapY + top - shiftY, width, height);
                  } else if (0 == 3) {
                    GLLib.clearRect(graphics, left - partX - restW, wrapY + top - shiftY, width, height);
                  } 
                } 
                if (bottom >= restH && wrapY != 0) {
                  GLLib.setClip(graphics, clipX, clipY, clipW, clipH);
                  GLLib.clipRect(graphics, 0, 0, wrapX, wrapY);
                  if (Config.enableVibration && !fullRedraw)
                    GLLib.clipRect(graphics, dirty[0], dirty[1], dirty[2], dirty[3]); 
                  if (0 == 0) {
                    sprite.drawFrame(graphics, frame, left - partX - restW, top - shiftY - restH, flags, width, height);
                    continue;
                  } 
                  if (0 == 1) {
                    GLLib.fillRect(graphics, left - partX - restW, top - shiftY - restH, width, height);
                    continue;
                  } 
                  if (0 == 2) {
                    GLLib.drawRect(graphics, left - partX - restW, top - shiftY - restH, width, height);
                    continue;
                  } 
                  if (0 == 3)
                    GLLib.clearRect(graphics, left - partX - restW, top - shiftY - restH, width, height); 
                } 
              } 
            } 
          } 
        } 
      } 
      GLLib.setClip(graphics, clipX, clipY, clipW, clipH);
      SpriteRenderer.setTargetSize(savedTargetW, savedTargetH);
    } 
  }
  
  /**
   * Clearing XORs the flag with all ones, which is its bitwise NOT.
   */
  private static void setFlag(int layer, int flag, boolean on) {
    if (on) {
      tileInfo[layer][15] = tileInfo[layer][15] | flag;
    } else {
      tileInfo[layer][15] = tileInfo[layer][15] & (flag ^ 0xFFFFFFFF);
    } 
  }
  
  static final void drawLayer(int layer, SpriteRenderer sprite, int frame, int drawX, int drawY, int flags, boolean fullRedraw) {
    // Draw mode 0 with zero width and height lets the frame's own part box decide the area.
    drawTile(0, layer, sprite, 0, frame, drawX, drawY, 0, 0, flags, fullRedraw);
  }
  
  /**
   * Gives the layer fresh info and tile-data arrays and drops its sprite; with withBuffer it also
   * gets new one-slot image arrays, which cuts its link to layer 0's shared buffer. Does nothing
   * before initLayers.
   */
  private static void allocateLayer(int layer, boolean withBuffer) {
    if (layersReady) {
      tileInfo[layer] = new int[layerInfoSize];
      if (withBuffer) {
        tileImages[layer] = new a.a.b.z[1];
        tileSources[layer] = new a.a.b.y[1];
      } 
      tileData[layer] = new byte[2][];
      layers[layer] = null;
    } 
  }
  
  /**
   * Sets up a layer from a header whose first two shorts give the map width and height in tiles, a
   * tile plane and an optional flag plane. Call initLayers first, and set up layer 0 before any
   * other layer, since they reuse its buffer.
   */
  static void initLayer(int layer, byte[] header, byte[] tiles, byte[] flagBytes, SpriteRenderer sprite, int hintX, int hintY, int hintWidth, int hintHeight) {
    if (layersReady) {
      allocateLayer(layer, false);
      tileInfo[layer][18] = 0;
      tileInfo[layer][19] = 0;
      tileInfo[layer][18] = screenSize[0];
      tileInfo[layer][19] = screenSize[1];
      if (Config.enableAutoSave && flagBytes != null) {
        // Pack four 2-bit tile flags into each byte
        int fullBytes = flagBytes.length >> 2, leftover = flagBytes.length - (fullBytes << 2);
        byte[] packed = new byte[fullBytes + ((leftover == 0) ? 0 : 1)];
        int source = flagBytes.length - leftover - 1;
        // Full bytes are filled from last to first, reading four flags backwards, so the highest
        // of the four goes to bits 6-7.
        for (int target = fullBytes; target-- != 0;) {
          packed[target] = (byte)(((flagBytes[source--] & 0x3) << 6) | ((flagBytes[source--] & 0x3) << 4) | ((flagBytes[source--] & 0x3) << 2) | flagBytes[source--] & 0x3);
        } 
        source = flagBytes.length - 1;
        for (; leftover != 0; leftover--, source--)
          packed[fullBytes] = (byte)(packed[fullBytes] | ((flagBytes[source] & 0x3) << (leftover - 1 << 1))); 
        flagBytes = packed;
      } 
      tileData[layer][0] = tiles;
      tileData[layer][1] = flagBytes;
      tileInfo[layer][2] = GLLib.readShort(header, 0);
      tileInfo[layer][3] = GLLib.readShort(header, 2);
      tileInfo[layer][5] = tileInfo[layer][2] * screenSize[2];
      tileInfo[layer][6] = tileInfo[layer][3] * screenSize[5];
      layers[layer] = sprite;
      if (0 > -1) {
        int extraCol, extraRow;
        int viewW = (layer >= 0) ? tileInfo[layer][18] : screenSize[0];
        int viewH = (layer >= 0) ? tileInfo[layer][19] : screenSize[1];
        if (viewW % screenSize[2] != 0) {
          extraCol = 1;
        } else {
          extraCol = 0;
        } 
        // Buffer width is the view rounded up to whole tiles plus one more tile when it does not
        // divide evenly: 854 with 36-pixel tiles gives 854 + 36 - 26 + 36 = 900, which is 25
        // tiles. An evenly dividing 864 also gives 900.
        tileInfo[layer][7] = viewW + screenSize[2] - viewW % screenSize[2] + screenSize[2] * extraCol;
        if (viewH % screenSize[5] != 0) {
          extraRow = 1;
        } else {
          extraRow = 0;
        } 
        // The same rule for height turns 480 into 480 + 36 - 12 + 36 = 540, which is 15 rows.
        tileInfo[layer][8] = viewH + screenSize[5] - viewH % screenSize[5] + screenSize[5] * extraRow;
        if (0 == layer) {
          // The buffer image is rebuilt only when missing or when its size no longer matches.
          if (tileImages[layer][0] == null || (tileImages[layer][0].getWidth() != tileInfo[layer][7] || tileImages[layer][0].getHeight() != tileInfo[layer][8]))
            createTileImage(layer); 
          if (Config.enableVibration)
            setFlag(layer, 64, true); 
        } else {
          // Other layers draw into layer 0's buffer image and graphics.
          tileImages[layer][0] = tileImages[0][0];
          tileSources[layer][0] = tileSources[0][0];
        } 
        // Flag 4 selects buffered drawing in drawLayerTiles and drawTiles.
        setFlag(layer, 4, true);
        // Flag 128 turns on dirty-rectangle recording in drawTiles.
        if (Config.enableVibration && (
          0 != 0 || hasFlag(layer, 64)))
          setFlag(layer, 128, true); 
      } 
      // -1 marks an empty cached tile range, so the next drawLayerTiles repaints the whole buffer.
      tileInfo[layer][9] = -1;
      tileInfo[layer][10] = -1;
      tileInfo[layer][11] = -1;
      tileInfo[layer][12] = -1;
      tileInfo[layer][0] = 1;
      tileInfo[layer][1] = 1;
      tileInfo[layer][13] = 0;
      tileInfo[layer][14] = 0;
      tileInfo[layer][16] = 0;
      tileInfo[layer][17] = 0;
      // Defaults: no wrapping (flags 1 and 2), scroll clamped to the map (flags 16 and 32), no
      // vertical mirroring (flag 8).
      setFlag(layer, 1, (0 == 1));
      setFlag(layer, 16, (0 == 0));
      setFlag(layer, 2, (0 == 1));
      setFlag(layer, 32, (0 == 0));
      setFlag(layer, 8, (16 == 32));
    } 
  }
  
  /**
   * Records the count before taking a command in entry 5, then copies the oldest five-int record
   * and advances the head; on an empty queue only entry 5 changes, to 0.
   */
  private static void dequeueCommand(int channel, int[] command) {
    command[5] = queueCount[channel];
    if (queueCount[channel] > 0) {
      int base = commandBase(channel, queueHead[channel]);
      System.arraycopy(commandQueue, base, command, 0, 5);
      queueHead[channel] = wrapIndex(queueHead[channel] + 1);
      queueCount[channel]--;
    } 
  }
  
  static final void drawAll(a.a.b.y graphics, int layer) {
    // Passing -1 as layer draws every layer in order.
    drawLayerTiles(graphics, 0, 0, layer);
  }
  
  /**
   * Keeps the bytes and type in the given slot for later players; ignored before initSound or for
   * null or empty data. The slot must be below 61.
   */
  static void storeSample(byte[] data, int type, int slot, boolean keep, int extra) {
    if (Config.enableAlpha && initialized && data != null && data.length > 0) {
      sampleData[slot] = data;
      sampleRates[slot] = type;
    } 
  }
  
  static final a.a.c.e getPlayer(int channel) {
    return Config.enableAlpha ? players[channel] : null;
  }
  
  /**
   * Folds index into 0..maxPlayers-1; with 4 players, 6 becomes 2 and -1 becomes 3.
   */
  private static final int wrapIndex(int index) {
    while (index >= Config.maxPlayers)
      index -= Config.maxPlayers; 
    while (index < 0)
      index += Config.maxPlayers; 
    return index;
  }
  
  static final int getQueueCount(int channel) {
    return queueCount[channel];
  }
  
  /**
   * Allocates per-channel state and a ring of maxPlayers commands for each channel, marks every
   * channel idle and sets the master volume; it must run before any command is queued, since
   * enqueueCommand ignores calls until then.
   */
  static void initSound(int channels) {
    if (Config.enableAlpha) {
      players = new a.a.c.e[maxChannels];
      currentSoundIds = new int[maxChannels];
      loopCounts = new int[maxChannels];
      playerStates = new int[maxChannels];
      fadeVolumes = new int[maxChannels];
      channelVolumes = new int[maxChannels];
      commandQueue = new int[maxChannels * Config.maxPlayers * 5];
      queueHead = new int[maxChannels];
      queueCount = new int[maxChannels];
      pendingCommand = new int[6];
      for (int i = 0; i < maxChannels; i++) {
        currentSoundIds[i] = -1;
        queueHead[i] = 0;
        queueCount[i] = 0;
      } 
      channelCount = 61;
      sampleData = new byte[channelCount][];
      sampleRates = new int[channelCount];
      volume = 100;
      initialized = true;
    } 
  }
  
  /**
   * Frees the slot's bytes and asks GLLib to free memory.
   */
  static void releaseSample(int slot) {
    if (Config.enableAlpha && initialized && slot >= 0) {
      sampleData[slot] = null;
      GLLib.freeMemory();
    } 
  }
  
  /**
   * Only queues command 4; the stop happens when processQueue next runs.
   */
  static final void stopChannel(int channel) {
    if (Config.enableAlpha)
      queueSound(channel, 4, -1, -1, -1, -1); 
  }
  
  /**
   * True only when the channel has a player whose getState returns 400.
   */
  protected static boolean isPlaying(int channel) {
    boolean bool = false;
    if (Config.enableAlpha && initialized) {
      bool = (channel < maxChannels && players[channel] != null);
      if (bool)
        bool = (players[channel].getState() == 400); 
    } 
    return bool;
  }
  
  /**
   * After stopping and closing the player, state 0 and id -1 make the next startSound build a
   * fresh player.
   */
  private static void releaseChannel(int channel) {
    if (Config.enableAlpha && initialized) {
      if (players[channel] != null) {
        players[channel].stop();
        players[channel].wI();
        players[channel].close();
        players[channel] = null;
      } 
      playerStates[channel] = 0;
      currentSoundIds[channel] = -1;
    } 
  }
  
  static int getSoundId(int channel) {
    return !initialized ? -1 : ((currentSoundIds != null) ? currentSoundIds[channel] : -1);
  }
  
  static void resetLayerAt(int layer) {
    allocateLayer(layer, true);
  }
  
  /**
   * Resets the cached tile range, so the next drawLayerTiles repaints this layer's whole buffer.
   */
  static void clearDirtyRects(int layer) {
    if (layersReady) {
      tileInfo[layer][9] = -1;
      tileInfo[layer][10] = -1;
      tileInfo[layer][11] = -1;
      tileInfo[layer][12] = -1;
    } 
  }
  
  /**
   * Draws one layer, or every layer for -1. Buffered layers first repaint into the buffer only the
   * tiles that entered the view, then copy the view out of the buffer; other layers draw their
   * tiles straight to graphics.
   */
  private static void drawLayerTiles(a.a.b.y graphics, int drawX, int drawY, int layer) {
    if (layersReady)
      if (layer == -1) {
        for (int index = 0; index < layerCount; index++) {
          if (!Config.enableMusic || index != skippedLayer)
            drawLayerTiles(graphics, drawX, drawY, index); 
        } 
      } else {
        int viewW = tileInfo[layer][18];
        int viewH = tileInfo[layer][19];
        // A zero view size falls back to the screen size and is stored.
        if (viewW == 0) {
          tileInfo[layer][18] = screenSize[0];
          viewW = tileInfo[layer][18];
        } 
        if (viewH == 0) {
          tileInfo[layer][19] = screenSize[1];
          viewW = tileInfo[layer][18];
        } 
        int[] info = tileInfo[layer];
        if (info[0] == 1 && info[1] == 1) {
          int scrollX = info[13] + info[16], scrollY = info[14] + info[17];
          if (hasFlag(layer, 4)) {
            int clipH, clipW, clipY, clipX;
            // Without a clip, zeros are saved and later restored as the clip.
            if (GLLib.hasClip(graphics)) {
              clipX = GLLib.getClipX(graphics);
              clipY = GLLib.getClipY(graphics);
              clipW = GLLib.getClipWidth(graphics);
              clipH = GLLib.getClipHeight(graphics);
            } else {
              clipH = 0;
              clipW = 0;
              clipY = 0;
              clipX = 0;
            } 
            // dirtyCount restarts here, so drawTile only sees rectangles painted during this draw.
            if (Config.enableVibration && hasFlag(layer, 128))
              dirtyCount = 0; 
            // Rounds a negative scroll down a tile: -10 with 36-pixel tiles gives -46, and -46/36
            // = -1, the correct column, where plain division of -10 would give 0.
            int baseX = (scrollX < 0) ? (scrollX - screenSize[2]) : scrollX, baseY = (scrollY < 0) ? (scrollY - screenSize[5]) : scrollY;
            int firstCol = baseX / screenSize[2], firstRow = baseY / screenSize[5];
            // The range spans as many tiles as fit in the buffer: 900/36 = 25 columns, firstCol to
            // firstCol+24 inclusive.
            int lastCol = info[7] / screenSize[2] + firstCol - 1, lastRow = info[8] / screenSize[5] + firstRow - 1;
            // Only the rows and columns that scrolled into the buffer since the last draw are redrawn
            int rowEnd, rowStart;
            // Unchanged range paints no rows; moving up paints firstRow to the old first row minus
            // one; moving down paints the old last row plus one to lastRow; a jump past the old
            // range paints all rows. With rows 0-14 cached and a move to 2-16, rows 15-16 are
            // painted.
            if (info[10] == firstRow && info[12] == lastRow) {
              rowEnd = 0;
              rowStart = 0;
            } else if (info[10] >= firstRow && info[12] >= lastRow) {
              if (info[10] > lastRow) {
                rowEnd = lastRow;
                rowStart = firstRow;
              } else {
                rowEnd = info[10] - 1;
                rowStart = firstRow;
              } 
            } else if (info[12] < firstRow) {
              rowEnd = lastRow;
              rowStart = firstRow;
            } else {
              rowStart = info[12] + 1;
              rowEnd = lastRow;
            } 
            // New columns are painted only over rows the row pass below will not repaint, so the
            // corner is not drawn twice.
            if (info[9] != firstCol || info[11] != lastCol) {
              int colEnd, colStart;
              if (info[9] >= firstCol && info[11] >= lastCol) {
                if (info[9] > lastCol) {
                  colEnd = lastCol;
                  colStart = firstCol;
                } else {
                  colEnd = info[9] - 1;
                  colStart = firstCol;
                } 
              } else if (info[11] < firstCol) {
                colEnd = lastCol;
                colStart = firstCol;
              } else {
                colStart = info[11] + 1;
                colEnd = lastCol;
              } 
              // Counts are inclusive differences, since drawTiles draws count+1 tiles per axis.
              int rowCount = lastRow - firstRow;
              int fromRow;
              if (info[10] == firstRow && info[12] == lastRow) {
                fromRow = firstRow;
              } else if (info[10] >= firstRow && info[12] >= lastRow) {
                fromRow = rowEnd - rowStart + 1 + firstRow;
                rowCount -= rowEnd - rowStart + 1;
              } else {
                fromRow = firstRow;
                rowCount -= rowEnd - rowStart + 1;
              } 
              if (rowCount >= 0)
                drawTiles(tileSources[layer][0], layer, colStart, fromRow, colEnd - colStart, rowCount, 0, 0); 
              // Records the column range now held in the buffer.
              info[9] = firstCol;
              info[11] = lastCol;
            } 
            if (info[10] != firstRow || info[12] != lastRow) {
              // New rows are painted across the full column range.
              drawTiles(tileSources[layer][0], layer, firstCol, rowStart, lastCol - firstCol, rowEnd - rowStart, 0, 0);
              info[10] = firstRow;
              info[12] = lastRow;
            } 
            if (graphics != null) {
              // Non-wrapping layers clamp scroll to the map and move the draw position instead, so
              // at a map edge the map shifts on screen: a scroll of -20 becomes 0 with drawX moved
              // 20 to the right.
              if (!hasFlag(layer, 273)) {
                if (scrollX < 0) {
                  drawX -= scrollX;
                  scrollX = 0;
                } else if (scrollX > info[5] - viewW) {
                  drawX -= scrollX - (info[5] - viewW);
                  scrollX = info[5] - viewW;
                } 
              } else {
                // Wrapping layers only bring scroll positive, so the modulo below is never
                // negative.
                while (scrollX < 0)
                  scrollX += info[7]; 
              } 
              if (!hasFlag(layer, 290)) {
                if (scrollY < 0) {
                  drawY -= scrollY;
                  scrollY = 0;
                } else if (scrollY > info[6] - viewH) {
                  drawY -= scrollY - (info[6] - viewH);
                  scrollY = info[6] - viewH;
                } 
              } else {
                while (scrollY < 0)
                  scrollY += info[8]; 
              } 
              // srcX is where the view starts in the buffer and endX where it ends after wrapping:
              // buffer 900, view 854 and scroll 100 give srcX 100 and endX 54, so the view wraps.
              int srcX = scrollX % info[7], srcY = scrollY % info[8], endX = (scrollX + viewW) % info[7], endY = (scrollY + viewH) % info[8];
              GLLib.setClip(graphics, clipX, clipY, clipW, clipH);
              // When endX > srcX the view is one horizontal span; otherwise it is split, e.g. 800
              // pixels from buffer x 100 and then 54 pixels from x 0 placed at drawX+800. The
              // vertical axis splits the same way, giving up to four copies.
              if (endX > srcX) {
                if (endY > srcY) {
                  drawClipped(graphics, layer, srcX, srcY, viewW, viewH, drawX + 0, drawY + 0, clipX, clipY, clipW, clipH);
                } else {
                  drawClipped(graphics, layer, srcX, srcY, viewW, viewH - endY, drawX + 0, drawY + 0, clipX, clipY, clipW, clipH);
                  GLLib.setClip(graphics, clipX, clipY, clipW, clipH);
                  drawClipped(graphics, layer, srcX, 0, viewW, endY, drawX + 0, viewH - endY + drawY, clipX, clipY, clipW, clipH);
                } 
              } else if (endY > srcY) {
                drawClipped(graphics, layer, srcX, srcY, viewW - endX, viewH, drawX + 0, drawY + 0, clipX, clipY, clipW, clipH);
                GLLib.setClip(graphics, clipX, clipY, clipW, clipH);
                drawClipped(graphics, layer, 0, srcY, endX, viewH, viewW - endX + drawX, drawY + 0, clipX, clipY, clipW, clipH);
              } else {
                drawClipped(graphics, layer, srcX, srcY, viewW - endX, viewH - endY, drawX + 0, drawY + 0, clipX, clipY, clipW, clipH);
                GLLib.setClip(graphics, clipX, clipY, clipW, clipH);
                drawClipped(graphics, layer, srcX, 0, viewW - endX, endY, drawX + 0, viewH - endY + drawY, clipX, clipY, clipW, clipH);
                GLLib.setClip(graphics, clipX, clipY, clipW, clipH);
                drawClipped(graphics, layer, 0, srcY, endX, viewH - endY, viewW - endX + drawX, drawY + 0, clipX, clipY, clipW, clipH);
                GLLib.setClip(graphics, clipX, clipY, clipW, clipH);
                drawClipped(graphics, layer, 0, 0, endX, endY, viewW - endX + drawX, viewH - endY + drawY, clipX, clipY, clipW, clipH);
              } 
              GLLib.setClip(graphics, clipX, clipY, clipW, clipH);
            } 
          } else if (graphics != null) {
            // Unbuffered layers draw straight to graphics from the tile under the scroll; cols is
            // the view width in tiles rounded up, so 854 pixels give 24, and drawTiles draws one
            // more for the partial tile.
            int baseX = (scrollX < 0) ? (scrollX - screenSize[2]) : scrollX, baseY = (scrollY < 0) ? (scrollY - screenSize[5]) : scrollY;
            int firstCol = baseX / screenSize[2], firstRow = baseY / screenSize[5];
            int cols = viewW / screenSize[2];
            if (screenSize[2] * cols < viewW)
              cols++; 
            int rows = viewH / screenSize[5];
            if (screenSize[5] * rows < viewH)
              rows++; 
            // Start offset is the tile's position minus scroll: scrollX 50 gives firstCol 1 and x
            // = 36 - 50 = -14.
            drawTiles(graphics, layer, firstCol, firstRow, cols, rows, screenSize[2] * firstCol - scrollX + drawX, screenSize[5] * firstRow - scrollY + drawY);
          } 
        } 
      }  
  }
  
  /**
   * Draws one tile straight to graphics; 65535 with two-byte tiles or 255 with one-byte tiles
   * marks an empty cell.
   */
  static void drawTileAt(a.a.b.y graphics, int layer, int col, int row, int drawX, int drawY) {
    int tile = getTileIndex(layer, 0, col, row);
    if (tile != (Config.enableSfx ? 65535 : 255)) {
      SpriteRenderer sprite = layers[layer];
      // The flag plane is read at the row returned by adjustY.
      int flagRow = adjustY(layer, row);
      int flags = (tileData[layer][1] == null) ? 0 : getTileIndex(layer, 1, col, flagRow);
      if (sprite.getFrameTotal() == 0) {
        sprite.drawFrameRaw(graphics, tile, drawX, drawY, flags);
      } else {
        // With reconnect enabled, a flipped tile is anchored at its far edge, one tile size
        // further on.
        if (Config.enableReconnect) {
          if ((flags & 0x1) != 0)
            drawX = screenSize[2] + drawX; 
          drawY = ((flags & 0x2) != 0) ? (screenSize[5] + drawY) : drawY;
        } 
        // With retry enabled and bit 4 set, x moves by one tile height, left when also mirrored
        // and right otherwise.
        sprite.drawSpriteFlags(graphics, tile, (Config.enableRetry && (flags & 0x4) != 0) ? (((flags & 0x1) != 0) ? (drawX - screenSize[5]) : (drawX + screenSize[5])) : drawX, drawY, flags);
      } 
    } 
  }
  
  final void setPosition(int posX, int posY) {
    x = posX;
    y = posY;
  }
  
  /**
   * Restarts only when the animation ended or another index is asked for, so calling it every
   * frame with the playing index keeps its place. loops 1 plays once; loops 0 gives loopsLeft -1
   * and repeats forever.
   */
  final void setMapIndex(int index, int loops) {
    if (finished || index != currentIndex) {
      currentIndex = index;
      frameTime = frameDelay;
      seekFrame(0);
      loopsLeft = loops - 1;
      finished = false;
    } 
  }
  
  final void setMapRef(SpriteRenderer sprite) {
    map = sprite;
    if (map != null) {
      setMapIndex(-1, -1);
    } else {
      currentIndex = -1;
    } 
  }
  
  /**
   * Returns -1 with no animation; otherwise folds the frame down by the frame count, so count 5
   * and frame 12 give 2, and restarts the frame's timing.
   */
  final int seekFrame(int frame) {
    if (currentIndex < 0) {
      frame = -1;
    } else {
      int count = getFrameCount();
      while (frame > count)
        frame -= count; 
      frameIndex = frame;
      elapsedTime = 0;
    } 
    return frame;
  }
  
  final void setPalette(int value) {
    palette = value;
  }
  
  /**
   * Moves through as many frames as the accumulated time covers, then adds delta, so new time is
   * spent on the next call: duration 100 and elapsed 250 advance two frames and leave 50.
   */
  final void advanceFrame(int delta) {
    if (!finished && currentIndex >= 0) {
      int duration = computeFrameTime();
      // With ad consent enabled, a zero-length frame halts advancing.
      if (!Config.enableAdConsent || duration != 0) {
        // With camera shake enabled, at most one frame advances per call.
        if (!Config.enableCameraShake) {
          do {
            if (elapsedTime < duration)
              break; 
            elapsedTime -= duration;
            // At the last frame the animation ends if no loops remain, otherwise it rewinds,
            // counting down only positive loop counts.
            if (frameIndex < map.getAnimFrameCount(currentIndex) - 1) {
              frameIndex++;
            } else {
              if (loopsLeft == 0) {
                finished = true;
                break;
              } 
              if (loopsLeft > 0)
                loopsLeft--; 
              frameIndex = 0;
            } 
            // Each frame has its own duration, so it is read again after every step.
            duration = computeFrameTime();
          } while (!Config.enableAdConsent || duration != 0);
        } else if (elapsedTime >= duration) {
          elapsedTime -= duration;
          if (frameIndex < map.getAnimFrameCount(currentIndex) - 1) {
            frameIndex++;
          } else if (loopsLeft == 0) {
            finished = true;
          } else {
            if (loopsLeft > 0)
              loopsLeft--; 
            frameIndex = 0;
          } 
        } 
        elapsedTime += delta;
      } 
    } 
  }
  
  final void setPitch(int value) {
    // Kept only in safe mode.
    if (Config.enableSafeMode)
      pitch = value; 
  }
  
  final void setCurrentIndex(int index) {
    setMapIndex(index, -1);
  }
  
  final int getCurrentIndex() {
    return currentIndex;
  }
  
  final int getFrameIndex() {
    return frameIndex;
  }
  
  final int getFrameId() {
    // Sprite frame id of the current animation frame, or -1 without sprite or animation.
    return (map != null && currentIndex != -1) ? map.getPartFrame(currentIndex, frameIndex) : -1;
  }
  
  final int getLoopsLeft() {
    return loopsLeft;
  }
  
  /**
   * Frame count of the current animation, -1 when none.
   */
  final int getFrameCount() {
    int count;
    if (currentIndex >= 0) {
      if (1 != 0) {
        count = map.getAnimFrameCount(currentIndex);
      } else {
        count = 0;
        for (int frame = 0; frame < map.getAnimFrameCount(currentIndex); frame++)
          count += map.getPartAlpha(currentIndex, frame); 
      } 
    } else {
      count = -1;
    } 
    return count;
  }
  
  /**
   * Frame duration is the sprite's per-frame value times frameTime: 2 times 50 gives 100.
   */
  private int computeFrameTime() {
    return (currentIndex >= 0) ? (map.getPartAlpha(currentIndex, frameIndex) * frameTime) : 0;
  }
  
  /**
   * No animation counts as finished; endless loops never finish.
   */
  final boolean isFinished() {
    return (currentIndex < 0) ? true : ((loopsLeft < 0) ? false : finished);
  }
  
  final void draw() {
    // With ad reporting enabled, the last frame keeps drawing after the animation ends.
    if (currentIndex >= 0 && (Config.enableAdReporting || !finished)) {
      if (Config.enableSafeMode && Config.enableSafeMode && pitch != -1 && pitch != 100) {
        GLLib.enableEffect(13);
        GLLib.setEffectValue(pitch);
      } 
      // The sprite layer is switched only for this draw and then restored.
      if (palette != -1) {
        int oldPalette = map.getLayer();
        map.setLayer(palette);
        map.drawFrameAt(GLLib.currentGraphics, currentIndex, frameIndex, x, y, offsetX, 0, 0);
        map.setLayer(oldPalette);
      } else {
        map.drawFrameAt(GLLib.currentGraphics, currentIndex, frameIndex, x, y, offsetX, 0, 0);
      } 
      if (Config.enableSafeMode)
        GLLib.resetEffects(); 
    } 
  }
  
  final void tick() {
    // A frame rate of 1000 advances one unit per tick; otherwise time moves by GLLib.deltaTime.
    if (Config.frameRate == 1000) {
      advanceFrame(1);
    } else {
      advanceFrame(GLLib.deltaTime);
    } 
  }
  
  final int[] getFrameData(int[] buffer, int offset, int count) {
    return map.renderFrame(currentIndex, frameIndex, null, 0, 0);
  }
  
  /**
   * finished starts true so the first setMapIndex always takes effect.
   */
  private void resetState() {
    x = y = 0;
    currentIndex = -1;
    frameIndex = 0;
    map = null;
    offsetX = 0;
    elapsedTime = 0;
    loopsLeft = 1;
    palette = -1;
    finished = true;
    if (Config.enableSafeMode)
      pitch = -1; 
  }
  
  @Override
  public final void run() {
    // Drains the sound queue about frameRateLimit times a second; 25 gives a 40 ms sleep.
    // Exceptions from sleep are ignored.
    for (; thread != null; ) {
      processQueue();
      try {
        Thread.sleep((1000 / Config.frameRateLimit));
      } catch (Exception exception) {}
    } 
  }
  
  /**
   * Pixel width of layer 0's map.
   */
  static final int getLayerWidth(int layer) {
    return tileInfo[0][5];
  }
  
  /**
   * Pixel height of layer 0's map.
   */
  static final int getLayerHeight(int layer) {
    return tileInfo[0][6];
  }
  
  /**
   * Width in tiles of layer 2's map.
   */
  static final int getSecondaryWidth(int layer) {
    return tileInfo[2][2];
  }
  
  /**
   * Height in tiles of layer 2's map.
   */
  static final int getSecondaryHeight(int layer) {
    return tileInfo[2][3];
  }
  
  /**
   * If creation throws, the exception is dropped and the earlier references stay in place.
   */
  private static void createTileImage(int layer) {
    try {
      tileImages[layer][0] = a.a.b.z.ci(tileInfo[layer][7], tileInfo[layer][8]);
      tileSources[layer][0] = tileImages[layer][0].wi();
    } catch (Exception exception) {}
  }
  
  static final int getScrollX(int layer) {
    return tileInfo[0][13];
  }
  
  /**
   * Undoes adjustY, giving layer 0's vertical scroll in caller coordinates.
   */
  static final int getScrollY(int layer) {
    return hasFlag(0, 8) ? (tileInfo[0][6] - screenSize[1] - tileInfo[0][14]) : tileInfo[0][14];
  }
  
  /**
   * Stores the scroll, mirroring y under flag 8, and under flags 16 and 32 clamps it to [0, map
   * size - view size - 1]: a 1800-pixel map with an 854-pixel view allows at most 945.
   */
  static final void setScroll(int layer, int scrollX, int scrollY) {
    tileInfo[layer][13] = scrollX;
    tileInfo[layer][14] = adjustY(layer, scrollY);
    if (hasFlag(layer, 16)) {
      if (tileInfo[layer][13] < 0) {
        tileInfo[layer][13] = 0;
      } else if (tileInfo[layer][13] + screenSize[0] >= tileInfo[layer][5]) {
        tileInfo[layer][13] = tileInfo[layer][5] - screenSize[0] - 1;
      } 
    } 
    if (hasFlag(layer, 32)) {
      if (tileInfo[layer][14] < 0) {
        tileInfo[layer][14] = 0;
      } else if (tileInfo[layer][14] + screenSize[1] >= tileInfo[layer][6]) {
        tileInfo[layer][14] = tileInfo[layer][6] - screenSize[1] - 1;
      } 
    } 
  }
  
  /**
   * Draws tiles col..col+cols by row..row+rows inclusive, into the buffer when the layer has flag
   * 4.
   */
  private static void drawTiles(a.a.b.y graphics, int layer, int col, int row, int cols, int rows, int destX, int destY) {
    boolean buffered = hasFlag(layer, 4);
    boolean wrapCols = hasFlag(layer, 1);
    boolean wrapRows = hasFlag(layer, 2);
    int mapW = tileInfo[layer][2], mapH = tileInfo[layer][3];
    int tileW = screenSize[2], tileH = screenSize[5];
    int tileTotal = mapW * mapH;
    if (buffered) {
      // Buffered layers place a tile at its map pixel position modulo the buffer size: column 30
      // gives 1080 % 900 = 180, and column -1 gives -36, moved to 864.
      destX += screenSize[2] * col % tileInfo[layer][7];
      destY += screenSize[5] * row % tileInfo[layer][8];
      if (destX < 0)
        destX += tileInfo[layer][7]; 
      if (destY < 0)
        destY += tileInfo[layer][8]; 
    } 
    // Wrapping layers fold the start into the map; others without flag 16 cut off the part before
    // the map and shift the destination to match.
    if (wrapCols) {
      while (col < 0)
        col += mapW; 
      while (col >= mapW)
        col -= mapW; 
    } else if (!hasFlag(layer, 16)) {
      if (col < 0) {
        destX -= col * tileW;
        cols = col + cols;
        if (buffered && destX >= tileInfo[layer][7]) {
          col = 0;
          destX = 0;
        } else {
          col = 0;
        } 
      } 
      // Keeps the last column inside the map: col 45 with count 10 on a 50-wide map becomes count
      // 4, drawing 45-49.
      if (col + cols >= mapW)
        cols = mapW - col - 1; 
      if (cols < 0)
        return; 
    } 
    if (wrapRows) {
      while (row < 0)
        row += mapH; 
      while (row >= mapH)
        row -= mapH; 
    } else if (!hasFlag(layer, 32)) {
      if (row < 0) {
        destY -= row * tileH;
        rows = row + rows;
        if (buffered && destY >= tileInfo[layer][8]) {
          row = 0;
          destY = 0;
        } else {
          row = 0;
        } 
      } 
      if (row + rows >= mapH)
        rows = mapH - row - 1; 
      if (rows < 0)
        return; 
    } 
    int tileY = destY, tileX = destX;
    // rows-- >= 0 runs rows+1 times.
    while (rows-- >= 0) {
      int column = col;
      int remaining = cols;
      tileX = destX;
      while (remaining-- >= 0) {
        int index = row * mapW + column;
        // Indices past the end of the map are skipped.
        if (index < tileTotal) {
          int tile;
          boolean empty;
          if (Config.enableSfx) {
            tile = getTileValue(layer, 0, index, true);
            empty = (tile == 65535);
          } else {
            tile = getTileValue(layer, 0, index, false);
            empty = (tile == 255);
          } 
          if (!empty) {
            int mapWidth = tileInfo[layer][2];
            int tileCol = index % mapWidth, tileRow = index / mapWidth;
            int tileFlags = (tileData[layer][1] == null) ? 0 : getTileValue(layer, 1, index, false);
            if (layers[layer].getFrameTotal() == 0) {
              layers[layer].drawFrameRaw(graphics, tile, tileX, tileY, tileFlags, tileW, tileH);
            } else {
              int flipX, flipY;
              if (Config.enableReconnect) {
                if ((tileFlags & 0x1) != 0) {
                  flipX = tileX + tileW;
                } else {
                  flipX = tileX;
                } 
                flipY = ((tileFlags & 0x2) != 0) ? (tileY + tileH) : tileY;
              } else {
                flipY = tileY;
                flipX = tileX;
              } 
              int rotatedX = (Config.enableRetry && (tileFlags & 0x4) != 0) ? (((tileFlags & 0x1) != 0) ? (flipX - tileH) : (flipX + tileH)) : flipX;
              layers[layer].drawSpriteFlags(graphics, tile, rotatedX, flipY, tileFlags);
            } 
          } 
        } 
        tileX += tileW;
        column++;
        // At the map edge a row ends unless columns wrap.
        if (column >= mapW) {
          if (!wrapCols)
            break; 
          column = 0;
        } 
        // Positions wrap to the buffer's start when they reach its edge.
        if (buffered && tileX >= tileInfo[layer][7])
          tileX = 0; 
      } 
      tileY += tileH;
      row++;
      if (row >= mapH) {
        if (!wrapRows)
          break; 
        row = 0;
      } 
      if (buffered && tileY >= tileInfo[layer][8])
        tileY = 0; 
    } 
    if (Config.enableVibration && hasFlag(layer, 128)) {
      // Record the redrawn area, split in up to four parts where it wraps around the buffer
      int endX;
      // If the end passed the start there was no wrap; otherwise the area runs to the buffer edge
      // and continues from 0 up to tileX. Setting tileX to 0 in the first case suppresses the
      // wrapped parts.
      if (tileX > destX) {
        endX = tileX;
        tileX = 0;
      } else {
        endX = tileInfo[layer][7];
      } 
      int endY;
      if (tileY > destY) {
        endY = tileY;
        tileY = 0;
      } else {
        endY = tileInfo[layer][8];
      } 
      // Part 0 is the main area, 1 its continuation from the left edge, 2 from the top edge, 3 the
      // corner; parts 1-3 are added only when the draw wrapped that way.
      for (int part = 0; part < 4; part++) {
        if (((part != 1 && part != 3) || tileX != 0) && ((part != 2 && part != 3) || tileY != 0))
          addDirtyRect(layer, (part != 0 && part != 2) ? 0 : destX, (part != 0 && part != 1) ? 0 : destY, (part != 0 && part != 2) ? tileX : (endX - destX), (part != 0 && part != 1) ? tileY : (endY - destY)); 
      } 
    } 
  }
  
  /**
   * Wide tiles are two bytes at index*2 masked to 0..65535; packed flags take byte index/4 at bit
   * (index%4)*2, so index 9 reads byte 2 bits 2-3; anything else is one unsigned byte.
   */
  private static int getTileValue(int layer, int plane, int index, boolean wide) {
    return wide ? (GLLib.readShort(tileData[layer][plane], index << 1) & 0xFFFF) : ((Config.enableAutoSave && plane == 1) ? (tileData[layer][plane][index >> 2] >> ((index & 0x3) << 1) & 0x3) : (tileData[layer][plane][index] & 0xFF));
  }
  
  /**
   * Copies a buffer region to the screen: skipped when it misses the clip, otherwise clipped to
   * the destination and offset so buffer point (srcX, srcY) lands at (destX, destY).
   */
  private static void drawClipped(a.a.b.y graphics, int layer, int srcX, int srcY, int width, int height, int destX, int destY, int clipX, int clipY, int clipW, int clipH) {
    if (destX > clipX + clipW || destY > clipY + clipH || destX + width < clipX || destY + height < clipY)
      return; 
    GLLib.clipRect(graphics, destX, destY, width, height);
    GLLib.drawImage(graphics, tileImages[layer][0], destX - srcX, destY - srcY, 20);
  }
  
  /**
   * Loads a sample onto a channel without starting it. A started channel is replaced only when its
   * stored priority is at least the new one, and the same sound is not reloaded unless the channel
   * was released. A missing sample leaves the channel released.
   */
  private static void startSound(int channel, int sound, int priority) {
    if (Config.enableAlpha && ((
      playerStates[channel] != 2 || loopCounts[channel] >= priority) && (currentSoundIds[channel] != sound || playerStates[channel] == 0))) {
      releaseChannel(channel);
      if (players[channel] == null) {
        if (sampleData[sound] == null)
          return; 
        players[channel] = a.a.c.c.b(new ByteArrayInputStream(sampleData[sound]), GLLib.getMediaType(sampleRates[sound]));
      } 
      if (players[channel] != null) {
        players[channel].wG();
        players[channel].wH();
        playerStates[channel] = 1;
        currentSoundIds[channel] = sound;
      } 
    } 
  }
  
  private static void queueSound(int channel, int command, int arg1, int arg2, int arg3, int arg4) {
    enqueueCommand(channel, command, arg1, arg2, arg3, arg4);
  }
  
  /**
   * Appends to the shared list at dirtyCount.
   */
  private static final void addDirtyRect(int layer, int rectX, int rectY, int rectW, int rectH) {
    if (Config.enableVibration) {
      int[] rect = dirtyRects[layer][dirtyCount];
      rect[0] = rectX;
      rect[1] = rectY;
      rect[2] = rectW;
      rect[3] = rectH;
      dirtyCount++;
    } 
  }
  
  /**
   * Queues command 3 with sound, priority, volume and loops in that order; a negative sound or
   * zero volume is ignored.
   */
  static void queueSoundTimed(int channel, int sound, int soundVolume, int loops, int priority) {
    if (Config.enableAlpha && sound >= 0 && soundVolume != 0)
      queueSound(channel, 3, sound, priority, soundVolume, loops); 
  }
  
  static {
    layerInfoSize = 20;
    maxDirtyRects = Config.gameLanguageCount;
  }
  
  private static void enqueueCommand(int channel, int command, int arg1, int arg2, int arg3, int arg4) {
    if (initialized) {
      int head = queueHead[channel], count = queueCount[channel];
      // New records go after the last pending one; when the count already equals maxPlayers, slot
      // equals head and the oldest record is overwritten.
      int slot = wrapIndex(head + count);
      // Drop queued commands of the same type that this one supersedes
      for (int i = 0; i < count; i++) {
        // Walks pending commands newest first; a voided record keeps type 0, which processQueue
        // ignores. Commands 1 and 3 void an earlier one only when its priority is at least the new
        // one; other types void every earlier one of the same type.
        int base = commandBase(channel, wrapIndex(slot - i - 1));
        if (commandQueue[base] == command && 
          ((command != 3 && command != 1) || commandQueue[base + 2] >= arg2))
          commandQueue[base] = 0; 
      } 
      int base = commandBase(channel, slot);
      commandQueue[base] = command;
      commandQueue[base + 1] = arg1;
      commandQueue[base + 2] = arg2;
      commandQueue[base + 3] = arg3;
      commandQueue[base + 4] = arg4;
      queueCount[channel] = queueCount[channel] + 1;
    } 
  }
  
  /**
   * For each channel, takes commands until its queue is empty.
   */
  private static void processQueue() {
    if (Config.enableAlpha && initialized)
      for (int channel = 0; channel < maxChannels; channel++) {
        dequeueCommand(channel, pendingCommand);
        if (pendingCommand[5] > 0) {
          // A channel marked started whose player no longer plays is set back to 1, so startSound
          // can replace it.
          if (playerStates[channel] == 2) {
            boolean bool = false;
            try {
              bool = isPlaying(channel);
            } catch (Exception exception1) {}
            if (!bool)
              playerStates[channel] = 1; 
          } 
          while (pendingCommand[5] > 0) {
            try {
              // Exceptions are caught per command, so the rest of the queue still runs.
              switch (pendingCommand[0]) {
                case 1:
                  startSound(channel, pendingCommand[1], pendingCommand[2]);
                  break;
                case 2:
                  releaseChannel(channel);
                  break;
                case 3:
                  {
                    int sound = pendingCommand[1];
                    int priority = pendingCommand[2];
                    int loops = pendingCommand[4];
                    int soundVolume = pendingCommand[3];
                    // While GLLib is paused the command is dropped, not deferred.
                    if (Config.enableAlpha && !GLLib.paused) {
                      startSound(channel, sound, priority);
                      if (!GLLib.paused && playerStates[channel] == 1 && players[channel] != null) {
                        // Loop count 0 means repeat forever and is passed as -1.
                        if (loops == 0) {
                          players[channel].hO(-1);
                        } else {
                          players[channel].hO(loops);
                        } 
                        if (Config.enableVolumeControl)
                          ((a.a.c.a.l)((a.a.c.b)players[channel]).eO("VolumeControl")).hP(volume * soundVolume * 100 / 10000); 
                        if (Config.enableVibrateOnHit)
                          players[channel].h(0L); 
                        players[channel].start();
                        playerStates[channel] = 2;
                        fadeVolumes[channel] = soundVolume;
                        channelVolumes[channel] = loops;
                        loopCounts[channel] = priority;
                        currentSoundIds[channel] = sound;
                      } 
                    } 
                    break;
                  }
                case 4:
                  if (players[channel] != null) {
                    players[channel].stop();
                    playerStates[channel] = 1;
                    // With HUD enabled, a stopped channel is also released.
                    if (Config.enableHud)
                      releaseChannel(channel); 
                  } 
                  break;
                case 5:
                  // Command 5 pauses only a started channel; command 6 resumes only a paused one.
                  if (playerStates[channel] == 2 && players[channel] != null) {
                    players[channel].stop();
                    playerStates[channel] = 3;
                  } 
                  break;
                case 6:
                  if (playerStates[channel] == 3 && players[channel] != null) {
                    players[channel].start();
                    playerStates[channel] = 2;
                  } 
                  break;
                default:
                  break;
              } 
            } catch (Exception exception1) {}
            dequeueCommand(channel, pendingCommand);
          } 
        } 
      }  
  }
  
  static void flushSounds() {
    processQueue();
  }
  
  /**
   * Allocates every layer array and fixes 36-pixel tiles and an 854x480 view; it must run before
   * any other layer method.
   */
  static void initLayers(int hintX, int hintY, int hintWidth, int hintHeight) {
    screenSize = new int[8];
    tileInfo = new int[layerCount][layerInfoSize];
    tileImages = new a.a.b.z[layerCount][1];
    tileSources = new a.a.b.y[layerCount][1];
    tileData = new byte[layerCount][2][];
    layers = new SpriteRenderer[layerCount];
    screenSize[2] = 36;
    screenSize[4] = 0;
    screenSize[5] = 36;
    screenSize[7] = 0;
    if (Config.enableVibration)
      dirtyRects = new int[layerCount][maxDirtyRects][4]; 
    screenSize[0] = 854;
    screenSize[1] = 480;
    layersReady = true;
  }
  
  /**
   * Queues a stop for each channel and drains the queue at once, so the stops take effect before
   * returning.
   */
  static void stopAllChannels() {
    for (int channel = 0; channel < maxChannels; channel++)
      stopChannel(channel); 
    processQueue();
  }
  
  static void safeStopAll() {
    // Runs only with the minimap enabled, and drops any exception.
    if (Config.enableMinimap)
      try {
        stopAllChannels();
      } catch (Exception exception1) {} 
  }
  
  static void noopSetup(int channel, int value) {
    if (!Config.enableAlpha) {}
  }
  
  /**
   * Under autoSave the flag plane is read as packed 2-bit values; tiles are two bytes wide when
   * enableSfx is set.
   */
  private static final int getTileIndex(int layer, int plane, int col, int row) {
    return Config.enableAutoSave && plane == 1 ? tileIndexAt(layer, plane, col, row, false) : tileIndexAt(layer, plane, col, row, Config.enableSfx);
  }
  
  final SpriteRenderer getMap() {
    return map;
  }
}
