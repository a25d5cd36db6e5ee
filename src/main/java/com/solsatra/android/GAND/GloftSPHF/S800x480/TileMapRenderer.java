/*
 * Keeps tile-map layers and draws them through one wrap-around off-screen buffer per layer. The
 * buffer is refilled only with the tile rows and columns that scrolling has brought into view, and
 * sprites can be stamped into it before it is copied to the screen. A second static part queues
 * sound commands per slot and runs them through app.sound players, either from the run loop or
 * from the flush and stop helpers. Each instance plays one sprite sequence, advancing frames by
 * elapsed time. initLayers must run before any layer call, initSound before any sound call, and
 * layer 0 must be set up before the other layers, which borrow its image.
 */
package com.solsatra.android.GAND.GloftSPHF.S800x480;

import app.graphics.Graphics;
import app.graphics.Image;
import app.sound.Controllable;
import app.sound.Player;
import app.sound.PlayerManager;
import app.ui.output.VolumeControl;
import com.solsatra.android.common.DeviceIdProvider;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Array;

/**
 * Instances hold only the animation state of one sprite sequence. Every static field is shared by
 * all instances and by the layer and sound routines.
 */
final class TileMapRenderer implements Runnable {
   /**
    * Passed unchanged to drawCellFlags when the instance draws.
    */
   int drawFlags;
   /**
    * Time gathered on the current frame. advanceFrame takes one frame duration off it per step,
    * and setFrame sets it back to 0.
    */
   int frameTicks;
   int posX;
   int posY;
   /**
    * A percent passed to GLLib.setLayerSize when drawing; -1 and 100 both skip that step. It is
    * written only when GameConfig.consentPrompt is set.
    */
   private int alphaLevel;
   /**
    * Multiplier for a cell's duration value, reloaded from frameDelayDefault on every sequence
    * change.
    */
   private int frameDelay;
   private int frameIndex;
   private boolean finished;
   /**
    * Passes still to play after the current one: 0 stops on the last frame, and a negative value
    * repeats without end because it is never decremented.
    */
   private int loopsLeft;
   private SpriteSheet spriteSet;
   /**
    * -1 means draw with the sheet's own layer; any other value is swapped in as the sheet layer
    * for one draw call.
    */
   private int overrideFrame;
   /**
    * -1 means no sequence: drawing, advancing and frame counting all do nothing or return -1.
    */
   private int sequenceIndex;
   /**
    * Base frame duration in ticks, for example 1000 / 25 = 40 when dpiBucket is 25.
    */
   private static int frameDelayDefault = 1000 / GameConfig.dpiBucket;
   private static final int soundSlotLimit = GameConfig.threadCount;
   /**
    * With queueHeads, gives each slot a ring buffer inside soundQueue: the head position and the
    * number of queued entries.
    */
   private static int[] queueSizes;
   private static int[] soundIds;
   private static int[] soundLoops;
   /**
    * Per-slot state as the code sets it: 1 after a player is realized and prefetched, 2 after
    * start, 3 after a command 5 stop. Fresh arrays start at 0.
    */
   private static int[] soundStates;
   private static int masterVolume;
   private static int soundSlotCount;
   /**
    * Encoded sound bytes indexed by sound id, with soundDataRates holding the value passed to
    * GLLib.readUtf8String when a player is built.
    */
   private static byte[][] soundData;
   private static int[] soundDataRates;
   private static boolean soundReady;
   private static int[] soundPans;
   /**
    * Scratch record filled by dequeueEntry: five command fields plus, at index 5, the queue size
    * seen before the removal.
    */
   private static int[] queueEntry;
   private static int[] queueHeads;
   private static int[] soundVolumes;
   private static boolean paused;
   private static Player[] soundPlayers;
   private static Thread playThread;
   /**
    * [0] and [1] hold the 800 by 480 screen size, and [2] and [5] the 36 pixel tile width and
    * height.
    */
   private static int[] screenSize;
   private static SpriteSheet[] spriteSets;
   /**
    * Flat command store: each slot owns GameConfig.logLevel entries of five ints (command, sound
    * id, priority, volume, loops).
    */
   private static int[] soundQueue;
   private static boolean layersReady;
   private static int layerCount;
   /**
    * Per layer, plane 0 holds tile indices and plane 1 holds per-tile flags, or null when the
    * layer has none.
    */
   private static byte[][][] layerTiles;
   /**
    * One buffer image per layer; layers other than 0 point at layer 0's image and Graphics after
    * initLayer.
    */
   private static Image[][] layerImages;
   private static Graphics[][] layerTextures;
   private static int previousSound;
   private static int excludedLayer;
   /**
    * Per-layer records: [0] and [1] must both be 1 to draw, [2] and [3] give map size in tiles,
    * [5] and [6] in pixels, [7] and [8] the buffer size, [9] to [12] the first column, first row,
    * last column and last row already in the buffer (-1 when unknown), [13] and [14] the scroll,
    * [15] flag bits, [16] and [17] extra scroll added when drawing, and [18] and [19] the view
    * size.
    */
   private static int[][] layerData;
   private static final int layerFieldCount;
   private static int frameCounter;
   private static final int dirtyLayerLimit;
   /**
    * Count of entries in dirtyRects, shared by all layers; drawLayerArea resets it and
    * drawLayerRect adds to it.
    */
   private static int dirtyCount;
   /**
    * Per layer, up to dirtyLayerLimit rectangles of x, y, width and height in buffer coordinates
    * that were redrawn this pass.
    */
   private static int[][][] dirtyRects;

   /**
    * Start of an entry in soundQueue. With logLevel 8, slot 2 and position 3 it is 8*2*5 + 3*5 =
    * 95.
    */
   private static final int queueOffset(int slot, int position) {
      return GameConfig.logLevel * slot * 5 + position * 5;
   }

   /**
    * True when any bit of mask is set, so 273 (256|16|1) matches a layer carrying any one of those
    * three bits.
    */
   private static boolean hasFlag(int layer, int mask) {
      return (layerData[layer][15] & mask) != 0;
   }

   /**
    * With flag 8, y is counted from the other end of the map: a 720 pixel map on the 480 pixel
    * screen turns y 0 into 240 and y 240 into 0.
    */
   private static final int flipY(int layer, int y) {
      return hasFlag(layer, 8) ? layerData[layer][6] - screenSize[1] - y : y;
   }

   /**
    * Tiles are stored row by row, so the index is the column count times row plus column.
    */
   private static int readTileIndex(int layer, int plane, int column, int row, boolean wide) {
      return getTileValue(layer, plane, layerData[layer][2] * row + column, wide);
   }

   /**
    * Loads the named stream through DeviceIdProvider.
    */
   public static final InputStream openResource(Class owner, String name) {
      return DeviceIdProvider.getResourceAsStream(name);
   }

   /**
    * Stamps a sprite frame (mode 0) or a rectangle drawn by one of three GLLib calls (modes 1 to
    * 3) into the layer's buffer at map position x, y. With GameConfig.adEnabled and force false it
    * runs only when dirty rectangles exist, and draws only inside them, so sprites are laid over
    * freshly redrawn tiles only.
    */
   private static void drawSpriteLayer(int reserved, int layer, SpriteSheet sprite, int mode, int frame, int x, int y, int width, int height, int flags, boolean force) {
      if(!GameConfig.adEnabled || dirtyCount != 0 || force) {
         int[] data = layerData[layer];
         int offsetX;
         int offsetY;
         int boundsWidth;
         int boundsHeight;
         // Mode 0 takes the frame's bounds from the sheet so overlap can be tested before drawing.
         if(mode == 0) {
            offsetX = sprite.getBoundsX(frame);
            offsetY = sprite.getBoundsY(frame);
            boundsWidth = sprite.getBoundsWidth(frame);
            boundsHeight = sprite.getBoundsHeight(frame);
            // The bounds are scaled as a percent: a value of 50 turns a 40 pixel width into 20.
            if(GameConfig.consentPrompt && GLLib.isRenderBitSet(13)) {
               int scale = GLLib.getLayerValue(13, 1);
               offsetX = offsetX * scale / 100;
               offsetY = offsetY * scale / 100;
               boundsWidth = boundsWidth * scale / 100;
               boundsHeight = boundsHeight * scale / 100;
            }
         } else if(mode != 1 && mode != 2 && mode != 3) {
            offsetX = 0;
            boundsHeight = 0;
            boundsWidth = 0;
            offsetY = 0;
         } else {
            offsetY = 0;
            offsetX = 0;
            boundsHeight = height;
            boundsWidth = width;
         }

         // Bit 1 mirrors the bounds around the anchor: offset 5 with width 20 becomes -25, so the
         // box spans -25 to -5.
         if((flags & 1) != 0) {
            offsetX = -offsetX - boundsWidth;
         }

         if((flags & 2) != 0) {
            offsetY = -offsetY - boundsHeight;
         }

         int finalOffsetY;
         int finalWidth;
         if((flags & 4) != 0) {
            // rotated: offsets and sizes swap axes
            finalOffsetY = offsetX;
            offsetX = -offsetY - boundsHeight;
            finalWidth = boundsHeight;
            boundsHeight = boundsWidth;
         } else {
            finalOffsetY = offsetY;
            finalWidth = boundsWidth;
         }

         // The map y is turned into buffer space the same way setScroll stores scroll y.
         y = flipY(layer, y);
         int scrollX = data[13];
         int scrollY = data[14];
         int tileWidth = screenSize[2];
         int tileHeight = screenSize[5];
         // Floors the scroll to a whole tile, matching the tile-aligned origin of the buffer: with
         // 36 pixel tiles, 50 becomes 36 and -10 becomes -36.
         int remainderX = scrollX % tileWidth;
         int remainderY = scrollY % tileHeight;
         scrollX -= remainderX < 0?tileWidth + remainderX:remainderX;
         scrollY -= remainderY < 0?tileHeight + remainderY:remainderY;
         int relativeX = x - scrollX;
         int relativeY = y - scrollY;
         // For wrapping layers a negative scroll is moved into buffer range, for example -36 with
         // an 864 pixel buffer becomes 828.
         if(hasFlag(layer, 273) && scrollX < 0) {
            scrollX = scrollX % data[7] + data[7];
         }

         if(hasFlag(layer, 290) && scrollY < 0) {
            scrollY = scrollY % data[8] + data[8];
         }

         // wrapX and wrapY are where the scroll origin sits inside the buffer, and splitX and
         // splitY the room left before its edges; with wrapX 100 in an 864 wide buffer, splitX is
         // 764.
         int wrapX = scrollX % data[7];
         int wrapY = scrollY % data[8];
         int splitX = data[7] - wrapX;
         int splitY = data[8] - wrapY;
         Graphics buffer = layerTextures[layer][0];
         int clipX = GLLib.clipXOf(buffer);
         int clipY = GLLib.clipYOf(buffer);
         int clipWidth = GLLib.clipWOf(buffer);
         int clipHeight = GLLib.clipHOf(buffer);
         // Without dirty tracking, or when forced, a single pass runs with no dirty rectangle.
         int rectCount = !GameConfig.adEnabled || force?1:dirtyCount;
         int bufferWidth = data[7];
         int bufferHeight = data[8];
         int viewWidth = GLLib.getViewWidth2();
         int viewHeight = GLLib.getViewHeight2();
         // The sheet is told the buffer is the screen while drawing into it; the view size is put
         // back at the end.
         SpriteSheet.setScreenSize(bufferWidth, bufferHeight);
         // left and top are the sprite box relative to the scroll origin. left - offsetX equals
         // relativeX, so each draw below passes the anchor and the offsets serve only the overlap
         // tests.
         int left = relativeX + offsetX;
         int top = relativeY + finalOffsetY;
         int right = finalWidth + left;
         int bottom = boundsHeight + top;

         for(int row = 0; row < 1; ++row) {
            for(int column = 0; column < 1; ++column) {
               // Skips sprites whose box lies wholly outside the buffer area.
               if(left <= bufferWidth && bottom >= 0 && right >= 0 && top <= bufferHeight) {
                  int rectIndex = rectCount;

                  while(true) {
                     --rectIndex;
                     if(rectIndex < 0) {
                        break;
                     }

                     int[] rect;
                     // Moves the dirty rectangle from buffer space into scroll-origin space: with
                     // wrapX 100 and a 864 wide buffer, a rectangle at x 50 becomes 814, then any
                     // rectangle the box misses is skipped.
                     if(GameConfig.adEnabled && !force) {
                        rect = dirtyRects[layer][rectIndex];
                        int rectX = rect[0] - wrapX;
                        if(rect[0] < wrapX) {
                           rectX += data[7];
                        }

                        if(left >= rect[2] + rectX || right < rectX) {
                           continue;
                        }

                        int rectY = rect[1] - wrapY;
                        if(rect[1] < wrapY) {
                           rectY += data[8];
                        }

                        if(top >= rect[3] + rectY || bottom < rectY) {
                           continue;
                        }
                     } else {
                        rect = null;
                     }

                     // the buffer wraps around, so the sprite is drawn in up to four pieces
                     if(left < splitX) {
                        // Top-left piece: the part of the sprite before both buffer edges, drawn
                        // from the origin at wrapX, wrapY.
                        if(top < splitY) {
                           // Each piece starts from the saved clip, then is limited to its
                           // quadrant and, when tracking, to the dirty rectangle.
                           GLLib.restoreClip(buffer, clipX, clipY, clipWidth, clipHeight);
                           GLLib.clipRect(buffer, wrapX, wrapY, splitX, splitY);
                           if(GameConfig.adEnabled && !force) {
                              GLLib.clipRect(buffer, rect[0], rect[1], rect[2], rect[3]);
                           }

                           if(mode == 0) {
                              sprite.drawFrames(buffer, frame, wrapX + left - offsetX, wrapY + top - finalOffsetY, flags, width, height);
                           } else if(mode == 1) {
                              GLLib.drawFlippedH(buffer, wrapX + left - offsetX, wrapY + top - finalOffsetY, width, height);
                           } else if(mode == 2) {
                              GLLib.drawFlippedV(buffer, wrapX + left - offsetX, wrapY + top - finalOffsetY, width, height);
                           } else if(mode == 3) {
                              GLLib.drawRotated180(buffer, wrapX + left - offsetX, wrapY + top - finalOffsetY, width, height);
                           }
                        }

                        // The part past the bottom edge continues at the top of the buffer, hence
                        // the -splitY shift; no wrap exists when wrapY is 0.
                        if(bottom >= splitY && wrapY != 0) {
                           GLLib.restoreClip(buffer, clipX, clipY, clipWidth, clipHeight);
                           GLLib.clipRect(buffer, wrapX, 0, splitX, wrapY);
                           if(GameConfig.adEnabled && !force) {
                              GLLib.clipRect(buffer, rect[0], rect[1], rect[2], rect[3]);
                           }

                           if(mode == 0) {
                              sprite.drawFrames(buffer, frame, wrapX + left - offsetX, top - finalOffsetY - splitY, flags, width, height);
                           } else if(mode == 1) {
                              GLLib.drawFlippedH(buffer, wrapX + left - offsetX, top - finalOffsetY - splitY, width, height);
                           } else if(mode == 2) {
                              GLLib.drawFlippedV(buffer, wrapX + left - offsetX, top - finalOffsetY - splitY, width, height);
                           } else if(mode == 3) {
                              GLLib.drawRotated180(buffer, wrapX + left - offsetX, top - finalOffsetY - splitY, width, height);
                           }
                        }
                     }

                     // The part past the right edge continues at buffer x 0, shifted left by
                     // splitX.
                     if(right >= splitX && wrapX != 0) {
                        if(top < splitY) {
                           GLLib.restoreClip(buffer, clipX, clipY, clipWidth, clipHeight);
                           GLLib.clipRect(buffer, 0, wrapY, wrapX, splitY);
                           if(GameConfig.adEnabled && !force) {
                              GLLib.clipRect(buffer, rect[0], rect[1], rect[2], rect[3]);
                           }

                           if(mode == 0) {
                              sprite.drawFrames(buffer, frame, left - offsetX - splitX, wrapY + top - finalOffsetY, flags, width, height);
                           } else if(mode == 1) {
                              GLLib.drawFlippedH(buffer, left - offsetX - splitX, wrapY + top - finalOffsetY, width, height);
                           } else if(mode == 2) {
                              GLLib.drawFlippedV(buffer, left - offsetX - splitX, wrapY + top - finalOffsetY, width, height);
                           } else if(mode == 3) {
                              GLLib.drawRotated180(buffer, left - offsetX - splitX, wrapY + top - finalOffsetY, width, height);
                           }
                        }

                        // Corner piece for sprites crossing both edges, drawn into the top-left
                        // corner of the buffer.
                        if(bottom >= splitY && wrapY != 0) {
                           GLLib.restoreClip(buffer, clipX, clipY, clipWidth, clipHeight);
                           GLLib.clipRect(buffer, 0, 0, wrapX, wrapY);
                           if(GameConfig.adEnabled && !force) {
                              GLLib.clipRect(buffer, rect[0], rect[1], rect[2], rect[3]);
                           }

                           if(mode == 0) {
                              sprite.drawFrames(buffer, frame, left - offsetX - splitX, top - finalOffsetY - splitY, flags, width, height);
                           } else if(mode == 1) {
                              GLLib.drawFlippedH(buffer, left - offsetX - splitX, top - finalOffsetY - splitY, width, height);
                           } else if(mode == 2) {
                              GLLib.drawFlippedV(buffer, left - offsetX - splitX, top - finalOffsetY - splitY, width, height);
                           } else if(mode == 3) {
                              GLLib.drawRotated180(buffer, left - offsetX - splitX, top - finalOffsetY - splitY, width, height);
                           }
                        }
                     }
                  }
               }
            }
         }

         // Leaves the buffer clip and the sheet's screen size as they were before the call.
         GLLib.restoreClip(buffer, clipX, clipY, clipWidth, clipHeight);
         SpriteSheet.setScreenSize(viewWidth, viewHeight);
      }

   }

   TileMapRenderer() {
      this.initState();
   }

   /**
    * Sets defaults, then places the instance and attaches the sheet, which clears any sequence.
    */
   TileMapRenderer(SpriteSheet spriteSet, int posX, int posY) {
      this.initState();
      this.posX = posX;
      this.posY = posY;
      this.setSpriteSet(spriteSet);
   }

   /**
    * Gives the layer a fresh zeroed record, fresh tile planes and no sheet; with allocateBuffers
    * it also drops its image and Graphics slots. It does nothing while layersReady is false, as it
    * is until initLayers runs.
    */
   private static void resetLayer(int layer, boolean allocateBuffers) {
      if(layersReady) {
         layerData[layer] = new int[layerFieldCount];
         if(allocateBuffers) {
            layerImages[layer] = new Image[1];
            layerTextures[layer] = new Graphics[1];
         }

         layerTiles[layer] = new byte[2][];
         spriteSets[layer] = null;
      }

   }

   /**
    * Loads one layer: header holds the map width and height in tiles as two shorts, tiles and
    * tileFlags the planes, sprite the tile sheet. The origin and area arguments are not read here.
    * The view is reset to the full screen size.
    */
   static void initLayer(int layer, byte[] header, byte[] tiles, byte[] tileFlags, SpriteSheet sprite, int originX, int originY, int areaWidth, int areaHeight) {
      if(layersReady) {
         resetLayer(layer, false);
         layerData[layer][18] = 0;
         layerData[layer][19] = 0;
         layerData[layer][18] = screenSize[0];
         layerData[layer][19] = screenSize[1];
         // Packs four 2-bit flags per byte with element i in bits (i & 3) * 2 of byte i >> 2, the
         // layout getTileValue reads. For 10 flags, elements 0 to 7 fill two bytes and elements 8
         // and 9 share a third at shifts 0 and 2.
         if(GameConfig.adCache && tileFlags != null) {
            // pack four 2-bit flags into each byte
            int packedCount = tileFlags.length >> 2;
            int remainder = tileFlags.length - (packedCount << 2);
            byte[] packed = new byte[packedCount + (remainder == 0?0:1)];
            int source = tileFlags.length - remainder - 1;

            for(int target = packedCount; target-- != 0; source -= 4) {
               packed[target] = (byte)((tileFlags[source] & 3) << 6 | (tileFlags[source - 1] & 3) << 4 | (tileFlags[source - 2] & 3) << 2 | tileFlags[source - 3] & 3);
            }

            source = tileFlags.length - 1;

            // The leftover 1 to 3 flags go into the last byte, walking back from the final
            // element.
            for(int left = remainder; left != 0; source += -1) {
               packed[packedCount] = (byte)(packed[packedCount] | (tileFlags[source] & 3) << (left - 1 << 1));
               --left;
            }

            tileFlags = packed;
         }

         layerTiles[layer][0] = tiles;
         layerTiles[layer][1] = tileFlags;
         layerData[layer][2] = GLLib.readShort(header, 0);
         layerData[layer][3] = GLLib.readShort(header, 2);
         // Pixel size of the map: a 50 column map with 36 pixel tiles is 1800 pixels wide.
         layerData[layer][5] = layerData[layer][2] * screenSize[2];
         layerData[layer][6] = layerData[layer][3] * screenSize[5];
         spriteSets[layer] = sprite;
         if(0 > -1) {
            int bufferWidth = screenSize[0];
            int bufferHeight = screenSize[1];
            if(layer >= 0) {
               bufferWidth = layerData[layer][18];
               bufferHeight = layerData[layer][19];
            }

            // The buffer covers the view rounded down to whole tiles plus one or two spare tiles:
            // 800 pixels gives 792 + 72 = 864, and 480 gives 468 + 72 = 540.
            int remainderX = bufferWidth % screenSize[2];
            layerData[layer][7] = bufferWidth - remainderX + screenSize[2] * ((remainderX != 0?1:0) + 1);
            int remainderY = bufferHeight % screenSize[5];
            layerData[layer][8] = bufferHeight - remainderY + screenSize[5] * ((remainderY != 0?1:0) + 1);
            // Only layer 0 creates a buffer, recreating it when its size changed; other layers
            // copy whatever layer 0 holds at that moment, so layer 0 has to be initialised first.
            if(0 == layer) {
               if(layerImages[layer][0] == null || layerImages[layer][0].getWidth() != layerData[layer][7] || layerImages[layer][0].getHeight() != layerData[layer][8]) {
                  createLayerImage(layer);
               }

               if(GameConfig.adEnabled) {
                  setLayerFlag(layer, 64, true);
               }
            } else {
               layerImages[layer][0] = layerImages[0][0];
               layerTextures[layer][0] = layerTextures[0][0];
            }

            // Bit 4 makes the layer buffered. Bit 128 turns on dirty tracking when bit 64 is set,
            // which only layer 0 gets here.
            setLayerFlag(layer, 4, true);
            if(GameConfig.adEnabled && (0 != 0 || hasFlag(layer, 64))) {
               setLayerFlag(layer, 128, true);
            }
         }

         // Forgets which tiles are in the buffer, so the next drawLayerArea refills all of it.
         layerData[layer][9] = -1;
         layerData[layer][10] = -1;
         layerData[layer][11] = -1;
         layerData[layer][12] = -1;
         layerData[layer][0] = 1;
         layerData[layer][1] = 1;
         layerData[layer][13] = 0;
         layerData[layer][14] = 0;
         layerData[layer][16] = 0;
         layerData[layer][17] = 0;
         // Leaves bits 1, 2 and 8 cleared and bits 16 and 32 set, which makes setScroll clamp both
         // axes and drawLayerRect skip its own edge clipping.
         setLayerFlag(layer, 1, 0 == 1);
         setLayerFlag(layer, 16, 0 == 0);
         setLayerFlag(layer, 2, 0 == 1);
         setLayerFlag(layer, 32, 0 == 0);
         setLayerFlag(layer, 8, 16 == 32);
      }

   }

   /**
    * Pops the slot's oldest command into entry and stores the size before the pop in entry[5]. An
    * empty queue leaves entry[0] to entry[4] untouched with entry[5] at 0, which stops the
    * caller's loop.
    */
   private static void dequeueEntry(int slot, int[] entry) {
      entry[5] = queueSizes[slot];
      if(queueSizes[slot] > 0) {
         int offset = queueOffset(slot, queueHeads[slot]);
         System.arraycopy(soundQueue, offset, entry, 0, 5);
         queueHeads[slot] = wrapIndex(queueHeads[slot] + 1);
         queueSizes[slot]--;
      }

   }

   /**
    * Mode 0 draw of a sheet frame into the layer buffer; width and height are 0 because the frame
    * supplies its bounds.
    */
   static final void drawMainLayer(int layer, SpriteSheet sprite, int frame, int x, int y, int flags, boolean force) {
      drawSpriteLayer(0, layer, sprite, 0, frame, x, y, 0, 0, flags, force);
   }

   private static void setLayerFlag(int layer, int mask, boolean enabled) {
      if(enabled) {
         layerData[layer][15] |= mask;
      } else {
         layerData[layer][15] &= ~mask;
      }

   }

   /**
    * Draws the layer, or every layer when layer is -1, with its top-left at the origin of g.
    */
   static final void drawLayerAt(Graphics g, int layer) {
      drawLayerArea(g, 0, 0, layer);
   }

   /**
    * Copies part of the layer buffer to g: (sourceX, sourceY) in the image lands at (x, y),
    * clipped to width by height. Pieces wholly outside the saved clip are skipped.
    */
   private static void drawClippedTile(Graphics g, int layer, int sourceX, int sourceY, int width, int height, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight) {
      if(x <= clipX + clipWidth && y <= clipY + clipHeight && x + width >= clipX && y + height >= clipY) {
         GLLib.clipRect(g, x, y, width, height);
         GLLib.drawImageAt(g, layerImages[layer][0], x - sourceX, y - sourceY, 20);
      }

   }

   /**
    * Stores a sound's bytes under index only when sound is on, initSound has run and data is not
    * empty.
    */
   static void setSoundData(byte[] data, int type, int index, boolean cached, int priority) {
      if(GameConfig.netEnabled && soundReady && data != null && data.length > 0) {
         soundData[index] = data;
         soundDataRates[index] = type;
      }

   }

   /**
    * Returns null when GameConfig.netEnabled is off, without touching the arrays.
    */
   static final Player getSoundPlayer(int slot) {
      return GameConfig.netEnabled?soundPlayers[slot]:null;
   }

   /**
    * Brings a queue position into 0 to logLevel - 1 by repeated steps: with logLevel 8, 9 becomes
    * 1 and -1 becomes 7.
    */
   private static final int wrapIndex(int index) {
      while(index >= GameConfig.logLevel) {
         index -= GameConfig.logLevel;
      }

      while(index < 0) {
         index += GameConfig.logLevel;
      }

      return index;
   }

   static final int getQueueCount(int slot) {
      return queueSizes[slot];
   }

   static {
      paused = false;
      layersReady = false;
      // layerCount sizes every per-layer array, and the 20 fields cover layerData indices 0 to 19.
      layerCount = GameConfig.sampleRate;
      previousSound = -1;
      excludedLayer = -1;
      frameCounter = 0;
      layerFieldCount = 20;
      dirtyLayerLimit = GameConfig.adCooldown;
   }

   /**
    * Allocates the per-slot arrays, marks every slot empty with id -1 and an empty queue, reserves
    * 61 sound-data entries, and sets the master volume to 100. With GameConfig.netEnabled off
    * nothing is allocated and soundReady stays false.
    */
   static void initSound(int options) {
      if(GameConfig.netEnabled) {
         soundPlayers = new Player[soundSlotLimit];
         soundIds = new int[soundSlotLimit];
         soundLoops = new int[soundSlotLimit];
         soundStates = new int[soundSlotLimit];
         soundVolumes = new int[soundSlotLimit];
         soundPans = new int[soundSlotLimit];
         soundQueue = new int[soundSlotLimit * GameConfig.logLevel * 5];
         queueHeads = new int[soundSlotLimit];
         queueSizes = new int[soundSlotLimit];
         queueEntry = new int[6];

         for(int slot = 0; slot < soundSlotLimit; ++slot) {
            soundIds[slot] = -1;
            queueHeads[slot] = 0;
            queueSizes[slot] = 0;
         }

         soundSlotCount = 61;
         soundData = new byte[61][];
         soundDataRates = new int[soundSlotCount];
         masterVolume = 100;
         soundReady = true;
      }

   }

   /**
    * Drops the bytes for one sound id, then calls GLLib.flushCaches; players already built from
    * them are left alone.
    */
   static void releaseSoundData(int index) {
      if(GameConfig.netEnabled && soundReady && index >= 0) {
         soundData[index] = null;
         GLLib.flushCaches();
      }

   }

   /**
    * Queues command 4 (stop) rather than stopping at once; the player stops when the queue is next
    * processed.
    */
   static final void stopSoundSlot(int slot) {
      if(GameConfig.netEnabled) {
         queueSound(slot, 4, -1, -1, -1, -1);
      }

   }

   /**
    * Compares the player's state with 400; a slot beyond the limit or with no player counts as not
    * playing.
    */
   protected static boolean isSoundPlaying(int slot) {
      boolean playing = false;
      if(GameConfig.netEnabled && soundReady && slot < soundSlotLimit && soundPlayers[slot] != null) {
         playing = soundPlayers[slot].getState() == 400;
      }

      return playing;
   }

   /**
    * Stops, deallocates and closes the slot's player, then clears its priority and id so loadSound
    * treats the slot as empty.
    */
   private static void releaseSoundSlot(int slot) {
      if(GameConfig.netEnabled && soundReady) {
         if(soundPlayers[slot] != null) {
            soundPlayers[slot].stop();
            soundPlayers[slot].deallocate();
            soundPlayers[slot].close();
            soundPlayers[slot] = null;
         }

         soundLoops[slot] = 0;
         soundIds[slot] = -1;
      }

   }

   /**
    * Gives -1 until sound is set up, so callers can ask before initSound.
    */
   static int getSoundId(int slot) {
      return !soundReady?-1:(soundIds != null?soundIds[slot]:-1);
   }

   /**
    * Resets a layer and also drops its buffer slots, unlike initLayer, which keeps them.
    */
   static void initLayerSlot(int layer) {
      resetLayer(layer, true);
   }

   /**
    * Forces a full buffer refill on the next draw by forgetting the filled tile range.
    */
   static void clearLayerMarks(int layer) {
      if(layersReady) {
         layerData[layer][9] = -1;
         layerData[layer][10] = -1;
         layerData[layer][11] = -1;
         layerData[layer][12] = -1;
      }

   }

   /**
    * Brings the buffer up to date with the scroll, then copies the visible part to g. Unbuffered
    * layers are drawn tile by tile straight into g instead. With g null a buffered layer is only
    * refilled.
    */
   private static void drawLayerArea(Graphics g, int x, int y, int layer) {
      if(layersReady) {
         // -1 means every layer in index order, skipping excludedLayer when
         // GameConfig.adInterstitial is set.
         if(layer == -1) {
            for(int index = 0; index < layerCount; ++index) {
               if(!GameConfig.adInterstitial || index != excludedLayer) {
                  drawLayerArea(g, x, y, index);
               }
            }
         } else {
            int viewWidth = layerData[layer][18];
            int viewHeight = layerData[layer][19];
            // A zero view size falls back to the screen size and is stored for later calls.
            if(viewWidth == 0) {
               layerData[layer][18] = screenSize[0];
               viewWidth = layerData[layer][18];
            }

            if(viewHeight == 0) {
               layerData[layer][19] = screenSize[1];
               viewHeight = layerData[layer][19];
            }

            int[] data = layerData[layer];
            if(data[0] == 1 && data[1] == 1) {
               int scrollX = data[13] + data[16];
               int scrollY = data[14] + data[17];
               if(hasFlag(layer, 4)) {
                  int clipX = 0;
                  int clipY = 0;
                  int clipWidth = 0;
                  int clipHeight = 0;
                  if(GLLib.hasClip(g)) {
                     clipX = GLLib.clipXOf(g);
                     clipY = GLLib.clipYOf(g);
                     clipWidth = GLLib.clipWOf(g);
                     clipHeight = GLLib.clipHOf(g);
                  }

                  // A fresh pass starts with no dirty rectangles; drawLayerRect adds those it
                  // refills below.
                  if(GameConfig.adEnabled && hasFlag(layer, 128)) {
                     dirtyCount = 0;
                  }

                  // Rounds the scroll down to a tile for negative values, which division toward
                  // zero would miss: -10 becomes -46 / 36 = -1 instead of 0.
                  int firstColumn = scrollX < 0?scrollX - screenSize[2]:scrollX;
                  int firstRow = scrollY < 0?scrollY - screenSize[5]:scrollY;
                  firstColumn /= screenSize[2];
                  firstRow /= screenSize[5];
                  // The buffer spans 864 / 36 = 24 columns and 540 / 36 = 15 rows, so the last
                  // indexes are the first plus 23 and plus 14.
                  int lastColumn = firstColumn + data[7] / screenSize[2] - 1;
                  int lastRow = firstRow + data[8] / screenSize[5] - 1;
                  // rows that came into view since the buffer was last filled
                  int rowEnd = 0;
                  int rowStart = 0;
                  // Works out the rows that came into view. Scrolling down by one from rows 0 to
                  // 14 gives rows 1 to 15, so only row 15 is new. A jump past the old range gives
                  // all rows. Scrolling up gives the rows above the old first row.
                  if(data[10] != firstRow || data[12] != lastRow) {
                     if(data[10] < firstRow || data[12] < lastRow) {
                        if(data[12] < firstRow) {
                           rowStart = firstRow;
                           rowEnd = lastRow;
                        } else {
                           rowStart = data[12] + 1;
                           rowEnd = lastRow;
                        }
                     } else if(data[10] > lastRow) {
                        rowEnd = lastRow;
                        rowStart = firstRow;
                     } else {
                        rowEnd = data[10] - 1;
                        rowStart = firstRow;
                     }
                  }

                  // Same for columns: moving from columns 0 to 23 to columns 1 to 24 refills only
                  // column 24.
                  if(data[9] != firstColumn || data[11] != lastColumn) {
                     int columnEnd;
                     int columnStart;
                     if(data[9] < firstColumn || data[11] < lastColumn) {
                        if(data[11] < firstColumn) {
                           columnStart = firstColumn;
                           columnEnd = lastColumn;
                        } else {
                           columnStart = data[11] + 1;
                           columnEnd = lastColumn;
                        }
                     } else if(data[9] > lastColumn) {
                        columnEnd = lastColumn;
                        columnStart = firstColumn;
                     } else {
                        columnEnd = data[9] - 1;
                        columnStart = firstColumn;
                     }

                     // The new columns are drawn only for rows the row pass below will not fill,
                     // so no tile is drawn twice. This uses the old row range and so must run
                     // before data[10] and data[12] are updated.
                     int rowCount = lastRow - firstRow;
                     int columnRow;
                     if(data[10] == firstRow && data[12] == lastRow) {
                        columnRow = firstRow;
                     } else if(data[10] >= firstRow && data[12] >= lastRow) {
                        columnRow = rowEnd - rowStart + 1 + firstRow;
                        rowCount -= rowEnd - rowStart + 1;
                     } else {
                        columnRow = firstRow;
                        rowCount -= rowEnd - rowStart + 1;
                     }

                     // Counts given to drawLayerRect are one less than the tiles drawn. Right
                     // after a reset the rows cover everything, the count falls to -1 and this
                     // pass is skipped.
                     if(rowCount >= 0) {
                        drawLayerRect(layerTextures[layer][0], layer, columnStart, columnRow, columnEnd - columnStart, rowCount, 0, 0);
                     }

                     data[9] = firstColumn;
                     data[11] = lastColumn;
                  }

                  // Fills the new rows across the whole column range, then records the range now
                  // held in the buffer.
                  if(data[10] != firstRow || data[12] != lastRow) {
                     drawLayerRect(layerTextures[layer][0], layer, firstColumn, rowStart, lastColumn - firstColumn, rowEnd - rowStart, 0, 0);
                     data[10] = firstRow;
                     data[12] = lastRow;
                  }

                  if(g != null) {
                     // Layers with no bit of 273 set clamp the scroll to the map and move the draw
                     // position by the amount clamped, so the map edge stays put on screen.
                     if(!hasFlag(layer, 273)) {
                        if(scrollX < 0) {
                           x -= scrollX;
                           scrollX = 0;
                        } else if(scrollX > data[5] - viewWidth) {
                           x -= scrollX - (data[5] - viewWidth);
                           scrollX = data[5] - viewWidth;
                        }
                     } else {
                        // Wrapping layers instead bring a negative scroll into range by whole
                        // buffer widths.
                        while(scrollX < 0) {
                           scrollX += data[7];
                        }
                     }

                     if(!hasFlag(layer, 290)) {
                        if(scrollY < 0) {
                           y -= scrollY;
                           scrollY = 0;
                        } else if(scrollY > data[6] - viewHeight) {
                           y -= scrollY - (data[6] - viewHeight);
                           scrollY = data[6] - viewHeight;
                        }
                     } else {
                        while(scrollY < 0) {
                           scrollY += data[8];
                        }
                     }

                     // The view may wrap past the buffer edge. With an 864 wide buffer, an 800
                     // wide view and scroll 100, wrapX is 100 and endX is 36, so 764 pixels come
                     // from x 100 and 36 pixels from x 0, placed at screen x + 764.
                     int wrapX = scrollX % data[7];
                     int wrapY = scrollY % data[8];
                     int endX = (scrollX + viewWidth) % data[7];
                     int endY = (scrollY + viewHeight) % data[8];
                     GLLib.restoreClip(g, clipX, clipY, clipWidth, clipHeight);
                     if(endX > wrapX) {
                        if(endY > wrapY) {
                           drawClippedTile(g, layer, wrapX, wrapY, viewWidth, viewHeight, x + 0, y + 0, clipX, clipY, clipWidth, clipHeight);
                        } else {
                           drawClippedTile(g, layer, wrapX, wrapY, viewWidth, viewHeight - endY, x + 0, y + 0, clipX, clipY, clipWidth, clipHeight);
                           GLLib.restoreClip(g, clipX, clipY, clipWidth, clipHeight);
                           drawClippedTile(g, layer, wrapX, 0, viewWidth, endY, x + 0, viewHeight - endY + y, clipX, clipY, clipWidth, clipHeight);
                        }
                     } else if(endY > wrapY) {
                        drawClippedTile(g, layer, wrapX, wrapY, viewWidth - endX, viewHeight, x + 0, y + 0, clipX, clipY, clipWidth, clipHeight);
                        GLLib.restoreClip(g, clipX, clipY, clipWidth, clipHeight);
                        drawClippedTile(g, layer, 0, wrapY, endX, viewHeight, viewWidth - endX + x, y + 0, clipX, clipY, clipWidth, clipHeight);
                     } else {
                        drawClippedTile(g, layer, wrapX, wrapY, viewWidth - endX, viewHeight - endY, x + 0, y + 0, clipX, clipY, clipWidth, clipHeight);
                        GLLib.restoreClip(g, clipX, clipY, clipWidth, clipHeight);
                        drawClippedTile(g, layer, wrapX, 0, viewWidth - endX, endY, x + 0, viewHeight - endY + y, clipX, clipY, clipWidth, clipHeight);
                        GLLib.restoreClip(g, clipX, clipY, clipWidth, clipHeight);
                        drawClippedTile(g, layer, 0, wrapY, endX, viewHeight - endY, viewWidth - endX + x, y + 0, clipX, clipY, clipWidth, clipHeight);
                        GLLib.restoreClip(g, clipX, clipY, clipWidth, clipHeight);
                        drawClippedTile(g, layer, 0, 0, endX, endY, viewWidth - endX + x, viewHeight - endY + y, clipX, clipY, clipWidth, clipHeight);
                     }

                     GLLib.restoreClip(g, clipX, clipY, clipWidth, clipHeight);
                  }
               } else if(g != null) {
                  // Unbuffered layers are drawn straight to g each call, starting at the tile
                  // under the scroll.
                  int firstColumn = scrollX < 0?scrollX - screenSize[2]:scrollX;
                  int firstRow = scrollY < 0?scrollY - screenSize[5]:scrollY;
                  firstColumn /= screenSize[2];
                  firstRow /= screenSize[5];
                  // Rounds the view up to whole tiles: 800 / 36 = 22, and 22 * 36 = 792 < 800
                  // gives 23; drawLayerRect then draws one more to cover the partial tile at each
                  // side.
                  int columnCount = viewWidth / screenSize[2];
                  if(screenSize[2] * columnCount < viewWidth) {
                     ++columnCount;
                  }

                  int rowCount = viewHeight / screenSize[5];
                  if(screenSize[5] * rowCount < viewHeight) {
                     ++rowCount;
                  }

                  // The start position is the first tile's offset from the scroll: scroll 50 gives
                  // column 1 drawn at x - 14.
                  drawLayerRect(g, layer, firstColumn, firstRow, columnCount, rowCount, screenSize[2] * firstColumn - scrollX + x, screenSize[5] * firstRow - scrollY + y);
               }
            }
         }
      }

   }

   /**
    * Draws the one tile at column, row at screen position x, y. Empty tiles are skipped.
    */
   static void drawTile(Graphics g, int layer, int column, int row, int x, int y) {
      int tile = readLayerTile(layer, 0, column, row);
      // 65535 marks an empty tile in 16-bit maps and 255 in byte maps.
      if(tile != (GameConfig.adBanner?'\uffff':255)) {
         SpriteSheet sprite = spriteSets[layer];
         int flippedRow = flipY(layer, row);
         // The flags plane is read at the row passed through flipY, while the tile plane uses the
         // row as given.
         int tileFlags = layerTiles[layer][1] == null?0:readLayerTile(layer, 1, column, flippedRow);
         if(sprite.getTileCount() == 0) {
            sprite.drawFrameAt(g, tile, x, y, tileFlags);
         } else {
            // With GameConfig.decalsEnabled, flag bits 1 and 2 shift the draw point by one tile
            // width or height.
            if(GameConfig.decalsEnabled) {
               if((tileFlags & 1) != 0) {
                  x = screenSize[2] + x;
               }

               y = (tileFlags & 2) != 0?screenSize[5] + y:y;
            }

            // With GameConfig.particlesEnabled and flag bit 4, x moves by one tile height, back
            // when bit 1 is set and forward otherwise.
            sprite.drawFrame(g, tile, GameConfig.particlesEnabled && (tileFlags & 4) != 0?((tileFlags & 1) != 0?x - screenSize[5]:x + screenSize[5]):x, y, tileFlags);
         }
      }

   }

   /**
    * Reads either a 16-bit value at byte offset index * 2, masked to 0 to 65535, a 2-bit packed
    * flag when GameConfig.adCache is set for plane 1, or an unsigned byte.
    */
   private static int getTileValue(int layer, int plane, int index, boolean wide) {
      return wide?GLLib.readShort(layerTiles[layer][plane], index << 1) & '\uffff':(GameConfig.adCache && plane == 1?layerTiles[layer][plane][index >> 2] >> ((index & 3) << 1) & 3:layerTiles[layer][plane][index] & 255);
   }

   /**
    * Builds and prefetches a player for soundId. It goes ahead only when the slot is not playing
    * or its stored priority is at least the new one, and when the id differs or the state is 0.
    * The slot is released first, so a missing sound leaves it empty.
    */
   private static void loadSound(int slot, int soundId, int priority) {
      if(GameConfig.netEnabled && (soundStates[slot] != 2 || soundLoops[slot] >= priority) && (soundIds[slot] != soundId || soundStates[slot] == 0)) {
         releaseSoundSlot(slot);
         if(soundPlayers[slot] == null) {
            if(soundData[soundId] == null) {
               return;
            }

            // The player is built from a stream over the stored bytes, with a type string read
            // through GLLib.readUtf8String from the stored type value.
            soundPlayers[slot] = PlayerManager.createPlayerForTempFile(new ByteArrayInputStream(soundData[soundId]), GLLib.readUtf8String(soundDataRates[soundId]));
         }

         if(soundPlayers[slot] != null) {
            soundPlayers[slot].realize();
            soundPlayers[slot].prefetch();
            soundStates[slot] = 1;
            soundIds[slot] = soundId;
         }
      }

   }

   /**
    * Only forwards to enqueueSound.
    */
   private static void queueSound(int slot, int command, int soundId, int priority, int volume, int loops) {
      enqueueSound(slot, command, soundId, priority, volume, loops);
   }

   /**
    * Pixel width and height come from layer 0 whatever layer is passed.
    */
   static final int getMapWidth(int layer) {
      return layerData[0][5];
   }

   static final int getMapHeight(int layer) {
      return layerData[0][6];
   }

   /**
    * Tile width and height come from layer 2 whatever layer is passed.
    */
   static final int getSecondMapWidth(int layer) {
      return layerData[2][2];
   }

   static final int getSecondMapHeight(int layer) {
      return layerData[2][3];
   }

   /**
    * Creates the buffer image at the size in layerData[7] and [8] and keeps its Graphics. Any
    * exception is swallowed, leaving the slots as they ended up.
    */
   private static void createLayerImage(int layer) {
      try {
         layerImages[layer][0] = Image.createImage(layerData[layer][7], layerData[layer][8]);
         layerTextures[layer][0] = layerImages[layer][0].getGraphics();
      } catch (Exception ignored) {
         ;
      }

   }

   static final int getLayerScrollX(int layer) {
      return layerData[0][13];
   }

   /**
    * Undoes the flipY applied by setScroll, so callers get back the y they set for layer 0.
    */
   static final int getLayerScrollY(int layer) {
      return hasFlag(0, 8)?layerData[0][6] - screenSize[1] - layerData[0][14]:layerData[0][14];
   }

   /**
    * Stores the scroll, flipping y when flag 8 is set. Bits 16 and 32 clamp it to the map: 1800
    * pixels on the 800 pixel screen allows x from 0 to 999.
    */
   static final void setScroll(int layer, int x, int y) {
      layerData[layer][13] = x;
      layerData[layer][14] = flipY(layer, y);
      if(hasFlag(layer, 16)) {
         if(layerData[layer][13] < 0) {
            layerData[layer][13] = 0;
         } else if(layerData[layer][13] + screenSize[0] >= layerData[layer][5]) {
            layerData[layer][13] = layerData[layer][5] - screenSize[0] - 1;
         }
      }

      if(hasFlag(layer, 32)) {
         if(layerData[layer][14] < 0) {
            layerData[layer][14] = 0;
         } else if(layerData[layer][14] + screenSize[1] >= layerData[layer][6]) {
            layerData[layer][14] = layerData[layer][6] - screenSize[1] - 1;
         }
      }

   }

   /**
    * Ignores negative ids and zero volume; anything else is queued as command 3 and plays when the
    * queue is processed.
    */
   static void playSoundWithVolume(int slot, int soundId, int loops, int volume, int priority) {
      if(GameConfig.netEnabled && soundId >= 0 && volume != 0) {
         queueSound(slot, 3, soundId, priority, volume, loops);
      }

   }

   /**
    * Appends a rectangle for the layer at dirtyCount and counts it.
    */
   private static final void addDirtyRect(int layer, int x, int y, int width, int height) {
      if(GameConfig.adEnabled) {
         int[] rect = dirtyRects[layer][dirtyCount];
         rect[0] = x;
         rect[1] = y;
         rect[2] = width;
         rect[3] = height;
         ++dirtyCount;
      }

   }

   /**
    * Appends a command at the slot's tail. It first blanks earlier queued commands of the same
    * kind to 0, which the processing switch ignores. Commands 1 and 3 are blanked only when their
    * queued priority is at least the new one.
    */
   private static void enqueueSound(int slot, int command, int soundId, int priority, int volume, int loops) {
      if(soundReady) {
         int tail = wrapIndex(queueHeads[slot] + queueSizes[slot]);

         // cancel older queued commands of the same kind
         for(int index = 0; index < queueSizes[slot]; ++index) {
            int offset = queueOffset(slot, wrapIndex(tail - index - 1));
            if(soundQueue[offset] == command && (command != 3 && command != 1 || soundQueue[offset + 2] >= priority)) {
               soundQueue[offset] = 0;
            }
         }

         tail = queueOffset(slot, tail);
         soundQueue[tail] = command;
         soundQueue[tail + 1] = soundId;
         soundQueue[tail + 2] = priority;
         soundQueue[tail + 3] = volume;
         soundQueue[tail + 4] = loops;
         queueSizes[slot]++;
      }

   }

   /**
    * Duration of the current frame, the cell's value times frameDelay: 3 units at a delay of 33
    * gives 99 ticks.
    */
   private int getCurrentFrameTicks() {
      return this.sequenceIndex >= 0?this.spriteSet.getCellProp(this.sequenceIndex, this.frameIndex) * this.frameDelay:0;
   }

   /**
    * For each slot, drains every queued command in order. A slot marked playing whose player has
    * stopped goes back to state 1 first, so loadSound's priority check no longer blocks it.
    * Exceptions from one command are discarded so the rest still run.
    */
   private static void processSoundCommands() {
      if(GameConfig.netEnabled && soundReady) {
         for(int slot = 0; slot < soundSlotLimit; ++slot) {
            dequeueEntry(slot, queueEntry);
            if(queueEntry[5] > 0) {
               if(soundStates[slot] == 2) {
                  boolean playing = false;

                  try {
                     playing = isSoundPlaying(slot);
                  } catch (Exception ignored) {
                     ;
                  }

                  if(!playing) {
                     soundStates[slot] = 1;
                  }
               }

               while(queueEntry[5] > 0) {
                  try {
                     switch(queueEntry[0]) {
                     case 1:
                        loadSound(slot, queueEntry[1], queueEntry[2]);
                        break;
                     case 2:
                        releaseSoundSlot(slot);
                        break;
                     case 3: {
                        int soundId = queueEntry[1];
                        int priority = queueEntry[2];
                        int loops = queueEntry[4];
                        int volume = queueEntry[3];
                        // Play loads or reuses the player, then starts it only while GLLib.paused
                        // is off and a prefetched player exists.
                        if(GameConfig.netEnabled && !GLLib.paused) {
                           loadSound(slot, soundId, priority);
                           if(!GLLib.paused && soundStates[slot] == 1 && soundPlayers[slot] != null) {
                              // A loops value of 0 is passed on as -1; other values go through
                              // unchanged.
                              if(loops == 0) {
                                 soundPlayers[slot].setLoopCount(-1);
                              } else {
                                 soundPlayers[slot].setLoopCount(loops);
                              }

                              // Level is master times volume scaled back to percent: master 100
                              // and volume 80 give 80.
                              if(GameConfig.sendDeviceInfo) {
                                 ((VolumeControl)((Controllable)soundPlayers[slot]).getControl("VolumeControl")).setLevel(masterVolume * volume * 100 / 10000);
                              }

                              if(GameConfig.checkUpdates) {
                                 soundPlayers[slot].setMediaTime(0L);
                              }

                              // After starting, the slot records volume, loops, and the priority
                              // in soundLoops, which loadSound compares with later requests.
                              soundPlayers[slot].start();
                              soundStates[slot] = 2;
                              soundVolumes[slot] = volume;
                              soundPans[slot] = loops;
                              soundLoops[slot] = priority;
                              soundIds[slot] = soundId;
                           }
                        }
                        break;
                     }
                     // Stop puts the slot back to state 1 and, with GameConfig.reportStats,
                     // releases its player as well.
                     case 4:
                        if(soundPlayers[slot] != null) {
                           soundPlayers[slot].stop();
                           soundStates[slot] = 1;
                           if(GameConfig.reportStats) {
                              releaseSoundSlot(slot);
                           }
                        }
                        break;
                     // Command 5 stops only a playing slot and marks it 3; command 6 restarts only
                     // a slot in state 3.
                     case 5:
                        if(soundStates[slot] == 2 && soundPlayers[slot] != null) {
                           soundPlayers[slot].stop();
                           soundStates[slot] = 3;
                        }
                        break;
                     case 6:
                        if(soundStates[slot] == 3 && soundPlayers[slot] != null) {
                           soundPlayers[slot].start();
                           soundStates[slot] = 2;
                        }
                        break;
                     default:
                        break;
                     }
                  } catch (Exception ignored) {
                     ;
                  }

                  dequeueEntry(slot, queueEntry);
               }
            }
         }
      }

   }

   /**
    * Allocates every per-layer array for layerCount layers, sets 36 pixel tiles and the 800 by 480
    * screen, then sets layersReady, which the other layer routines check.
    */
   static void initLayers(int requestedLayers, int requestedTileWidth, int requestedTileHeight, int options) {
      screenSize = new int[8];
      layerData = (int[][])Array.newInstance(Integer.TYPE, new int[]{layerCount, layerFieldCount});
      layerImages = (Image[][])Array.newInstance(Image.class, new int[]{layerCount, 1});
      layerTextures = (Graphics[][])Array.newInstance(Graphics.class, new int[]{layerCount, 1});
      layerTiles = (byte[][][])Array.newInstance(byte[].class, new int[]{layerCount, 2});
      spriteSets = new SpriteSheet[layerCount];
      screenSize[2] = 36;
      screenSize[4] = 0;
      screenSize[5] = 36;
      screenSize[7] = 0;
      if(GameConfig.adEnabled) {
         dirtyRects = (int[][][])Array.newInstance(Integer.TYPE, new int[]{layerCount, dirtyLayerLimit, 4});
      }

      screenSize[0] = 800;
      screenSize[1] = 480;
      layersReady = true;
   }

   /**
    * A packed flags plane is always read as 2-bit values; the other planes are 16-bit when
    * GameConfig.adBanner is set.
    */
   private static final int readLayerTile(int layer, int plane, int column, int row) {
      return GameConfig.adCache && plane == 1?readTileIndex(layer, plane, column, row, false):readTileIndex(layer, plane, column, row, GameConfig.adBanner);
   }

   final void setPosition(int posX, int posY) {
      this.posX = posX;
      this.posY = posY;
   }

   /**
    * Starts a sequence only when the current one is finished or different, so asking again for the
    * running one does nothing. loops 1 plays once, 3 plays three times, and -1 repeats forever.
    */
   final void setSequence(int sequence, int loops) {
      if(this.finished || sequence != this.sequenceIndex) {
         this.sequenceIndex = sequence;
         this.frameDelay = frameDelayDefault;
         this.setFrame(0);
         this.loopsLeft = loops - 1;
         this.finished = false;
      }
   }

   /**
    * A new sheet clears the sequence through setSequence(-1, -1), which takes effect because a
    * fresh instance is finished.
    */
   final void setSpriteSet(SpriteSheet spriteSet) {
      this.spriteSet = spriteSet;
      if(spriteSet != null) {
         this.setSequence(-1, -1);
      } else {
         this.sequenceIndex = -1;
      }

   }

   /**
    * Values above the frame count wrap by repeated subtraction (9 with 4 frames becomes 1).
    * Without a sequence it returns -1 and leaves the frame alone.
    */
   final int setFrame(int frame) {
      if(this.sequenceIndex < 0) {
         frame = -1;
      } else {
         int frameCount = this.getFrameCount();

         while(frame > frameCount) {
            frame -= frameCount;
         }

         this.frameIndex = frame;
         this.frameTicks = 0;
      }

      return frame;
   }

   final void setOverrideFrame(int overrideFrame) {
      this.overrideFrame = overrideFrame;
   }

   /**
    * Steps frames while the gathered time covers the current frame's duration, wrapping or
    * finishing at the last frame. The delta is added after the check, so time from this call takes
    * effect on the next one. With GameConfig.compressUploads, a zero-length frame holds the
    * animation.
    */
   final void advanceFrame(int delta) {
      if(!this.finished && this.sequenceIndex >= 0) {
         int ticks = this.getCurrentFrameTicks();
         if(!GameConfig.compressUploads || ticks != 0) {
            // Without vsync several frames can pass in one call; with it at most one frame moves
            // per call.
            if(!GameConfig.vsyncEnabled) {
               while(this.frameTicks >= ticks) {
                  this.frameTicks -= ticks;
                  if(this.frameIndex < this.spriteSet.getFrameType(this.sequenceIndex) - 1) {
                     ++this.frameIndex;
                  } else {
                     if(this.loopsLeft == 0) {
                        this.finished = true;
                        break;
                     }

                     if(this.loopsLeft > 0) {
                        --this.loopsLeft;
                     }

                     this.frameIndex = 0;
                  }

                  ticks = this.getCurrentFrameTicks();
                  if(GameConfig.compressUploads && ticks == 0) {
                     break;
                  }
               }
            } else if(this.frameTicks >= ticks) {
               // Same last-frame rules as above, applied once.
               this.frameTicks -= ticks;
               if(this.frameIndex < this.spriteSet.getFrameType(this.sequenceIndex) - 1) {
                  ++this.frameIndex;
               } else if(this.loopsLeft == 0) {
                  this.finished = true;
               } else {
                  if(this.loopsLeft > 0) {
                     --this.loopsLeft;
                  }

                  this.frameIndex = 0;
               }
            }

            this.frameTicks += delta;
         }
      }

   }

   /**
    * Stored only when GameConfig.consentPrompt is set, otherwise ignored.
    */
   final void setAlphaLevel(int alphaLevel) {
      if(GameConfig.consentPrompt) {
         this.alphaLevel = alphaLevel;
      }

   }

   final void startSequence(int sequence) {
      this.setSequence(sequence, -1);
   }

   final int getSequence() {
      return this.sequenceIndex;
   }

   final int getFrame() {
      return this.frameIndex;
   }

   final int getFrameId() {
      return this.spriteSet != null && this.sequenceIndex != -1?this.spriteSet.getCellPropertyInt(this.sequenceIndex, this.frameIndex):-1;
   }

   final int getLoopCount() {
      return this.loopsLeft;
   }

   /**
    * Frame count of the sequence from getFrameType, or -1 without a sequence.
    */
   final int getFrameCount() {
      if(this.sequenceIndex < 0) {
         return -1;
      } else {
         int count;
         if(1 != 0) {
            count = this.spriteSet.getFrameType(this.sequenceIndex);
         } else {
            count = 0;

            for(int index = 0; index < this.spriteSet.getFrameType(this.sequenceIndex); ++index) {
               count += this.spriteSet.getCellProp(this.sequenceIndex, index);
            }
         }

         return count;
      }
   }

   /**
    * No sequence counts as finished, and an endless sequence (negative loops) never does.
    */
   final boolean isFinished() {
      return this.sequenceIndex < 0?true:(this.loopsLeft < 0?false:this.finished);
   }

   /**
    * Draws the current frame at posX, posY into GLLib.graphics. Finished sequences are drawn only
    * with GameConfig.batchRequests. The render bit is cleared after drawing whenever consentPrompt
    * is set.
    */
   final void draw() {
      if(this.sequenceIndex >= 0 && (GameConfig.batchRequests || !this.finished)) {
         if(GameConfig.consentPrompt && GameConfig.consentPrompt && this.alphaLevel != -1 && this.alphaLevel != 100) {
            GLLib.setRenderBit(13);
            GLLib.setLayerSize(this.alphaLevel);
         }

         // The override layer is applied only for this draw and the sheet's own layer is put back.
         if(this.overrideFrame != -1) {
            int previousLayer = this.spriteSet.getLayer();
            this.spriteSet.setLayer(this.overrideFrame);
            this.spriteSet.drawCellFlags(GLLib.graphics, this.sequenceIndex, this.frameIndex, this.posX, this.posY, this.drawFlags, 0, 0);
            this.spriteSet.setLayer(previousLayer);
         } else {
            this.spriteSet.drawCellFlags(GLLib.graphics, this.sequenceIndex, this.frameIndex, this.posX, this.posY, this.drawFlags, 0, 0);
         }

         if(GameConfig.consentPrompt) {
            GLLib.clearRenderMask();
         }

      }
   }

   /**
    * With dpiBucket 1000 each call counts as one tick; otherwise GLLib.frameDelta is used.
    */
   final void update() {
      if(GameConfig.dpiBucket == 1000) {
         this.advanceFrame(1);
      } else {
         this.advanceFrame(GLLib.frameDelta);
      }

   }

   final int[] getFrameData(int[] target, int x, int y) {
      // Returns the sheet's cell array for the current sequence and frame.
      return this.spriteSet.getCellArray(this.sequenceIndex, this.frameIndex, null, 0, 0);
   }

   final SpriteSheet getSpriteSet() {
      return this.spriteSet;
   }

   /**
    * Sound loop: processes queued commands, then sleeps 1000 / GameConfig.fontSize ms (50 ms for
    * 20), for as long as the static playThread is set. Interrupts are ignored.
    */
   @Override
   public final void run() {
      while(playThread != null) {
         processSoundCommands();

         try {
            Thread.sleep((long)(1000 / GameConfig.fontSize));
         } catch (Exception ignored) {
            ;
         }
      }

   }

   /**
    * Runs queued sound commands at once on the calling thread.
    */
   static void flushSoundQueue() {
      processSoundCommands();
   }

   /**
    * Queues a stop for every slot and processes them at once, so all slots stop before it returns.
    */
   static void stopAllSoundSlots() {
      for(int slot = 0; slot < soundSlotLimit; ++slot) {
         stopSoundSlot(slot);
      }

      processSoundCommands();
   }

   /**
    * Only with GameConfig.trackSessions; any exception is discarded.
    */
   static void stopAllSoundsSafe() {
      if(GameConfig.trackSessions) {
         try {
            stopAllSoundSlots();
         } catch (Exception ignored) {
            ;
         }
      }

   }

   /**
    * Draws columns + 1 by rows + 1 tiles from column, row onward, into g at drawX, drawY, or into
    * the buffer when the layer is buffered. Buffered positions wrap at the buffer edges, and tiles
    * wrap at the map edge when bits 1 or 2 are set.
    */
   private static void drawLayerRect(Graphics g, int layer, int column, int row, int columns, int rows, int drawX, int drawY) {
      boolean buffered = hasFlag(layer, 4);
      boolean wrapColumns = hasFlag(layer, 1);
      boolean wrapRows = hasFlag(layer, 2);
      int mapColumns = layerData[layer][2];
      int mapRows = layerData[layer][3];
      int tileWidth = screenSize[2];
      int tileHeight = screenSize[5];
      int tileCount = mapColumns * mapRows;
      if(buffered) {
         // Buffered layers place a tile at its map position modulo the buffer size: column 25
         // lands at 900 % 864 = 36.
         drawX += screenSize[2] * column % layerData[layer][7];
         drawY += screenSize[5] * row % layerData[layer][8];
         if(drawX < 0) {
            drawX += layerData[layer][7];
         }

         if(drawY < 0) {
            drawY += layerData[layer][8];
         }
      }

      if(wrapColumns) {
         while(column < 0) {
            column += mapColumns;
         }

         while(column >= mapColumns) {
            column -= mapColumns;
         }
      } else if(!hasFlag(layer, 16)) {
         // Without bit 16, tiles before column 0 are cut off and the count shortened; the end is
         // cut so the last tile drawn is column mapColumns - 1. A range wholly outside the map
         // draws nothing.
         if(column < 0) {
            drawX -= column * tileWidth;
            columns = column + columns;
            if(buffered && drawX >= layerData[layer][7]) {
               column = 0;
               drawX = 0;
            } else {
               column = 0;
            }
         }

         if(column + columns >= mapColumns) {
            columns = mapColumns - column - 1;
         }

         if(columns < 0) {
            return;
         }
      }

      if(wrapRows) {
         while(row < 0) {
            row += mapRows;
         }

         while(row >= mapRows) {
            row -= mapRows;
         }
      } else if(!hasFlag(layer, 32)) {
         // The same trimming for rows when bit 32 is clear.
         if(row < 0) {
            drawY -= row * tileHeight;
            rows = row + rows;
            if(buffered && drawY >= layerData[layer][8]) {
               row = 0;
               drawY = 0;
            } else {
               row = 0;
            }
         }

         if(row + rows >= mapRows) {
            rows = mapRows - row - 1;
         }

         if(rows < 0) {
            return;
         }
      }

      int cellY = drawY;
      int cellX = drawX;

      // Post-decrement makes both loops run count + 1 times.
      while(rows-- >= 0) {
         int tileColumn = column;
         int remaining = columns;
         cellX = drawX;

         while(remaining-- >= 0) {
            int tileIndex = row * mapColumns + tileColumn;
            // Guards reads past the end of the tile plane when the range is not trimmed.
            if(tileIndex < tileCount) {
               int tile;
               boolean empty;
               if(GameConfig.adBanner) {
                  tile = getTileValue(layer, 0, tileIndex, true);
                  empty = tile == '\uffff';
               } else {
                  tile = getTileValue(layer, 0, tileIndex, false);
                  empty = tile == 255;
               }

               if(!empty) {
                  int tileFlags = layerTiles[layer][1] == null?0:getTileValue(layer, 1, tileIndex, false);
                  if(spriteSets[layer].getTileCount() == 0) {
                     spriteSets[layer].drawFrameScaled(g, tile, cellX, cellY, tileFlags, tileWidth, tileHeight);
                  } else {
                     int tileX;
                     int tileY;
                     if(GameConfig.decalsEnabled) {
                        tileX = (tileFlags & 1) != 0?cellX + tileWidth:cellX;
                        tileY = (tileFlags & 2) != 0?cellY + tileHeight:cellY;
                     } else {
                        tileY = cellY;
                        tileX = cellX;
                     }

                     tileX = GameConfig.particlesEnabled && (tileFlags & 4) != 0?((tileFlags & 1) != 0?tileX - tileHeight:tileX + tileHeight):tileX;
                     spriteSets[layer].drawFrame(g, tile, tileX, tileY, tileFlags);
                  }
               }
            }

            cellX += tileWidth;
            ++tileColumn;
            if(tileColumn >= mapColumns) {
               if(!wrapColumns) {
                  break;
               }

               tileColumn = 0;
            }

            // Positions in the buffer wrap to 0 at its edges, like the filled tiles themselves.
            if(buffered && cellX >= layerData[layer][7]) {
               cellX = 0;
            }
         }

         cellY += tileHeight;
         ++row;
         if(row >= mapRows) {
            if(!wrapRows) {
               break;
            }

            row = 0;
         }

         if(buffered && cellY >= layerData[layer][8]) {
            cellY = 0;
         }
      }

      // Records the refilled area as dirty rectangles. If the final x did not pass drawX, the run
      // wrapped: part 0 runs from drawX to the buffer edge and part 1 from 0 to the final x. With
      // an 864 buffer, drawX 828 and two columns, that gives 828 to 864 and 0 to 36.
      if(GameConfig.adEnabled && hasFlag(layer, 128)) {
         int endX;
         if(cellX > drawX) {
            endX = cellX;
            cellX = 0;
         } else {
            endX = layerData[layer][7];
         }

         int endY;
         if(cellY > drawY) {
            endY = cellY;
            cellY = 0;
         } else {
            endY = layerData[layer][8];
         }

         // mark the redrawn area, split into up to four parts where the buffer wrapped
         for(int part = 0; part < 4; ++part) {
            // Parts 1 and 3 need a wrap on x and parts 2 and 3 a wrap on y; otherwise they would
            // be empty.
            if((part != 1 && part != 3 || cellX != 0) && (part != 2 && part != 3 || cellY != 0)) {
               addDirtyRect(layer, part != 0 && part != 2?0:drawX, part != 0 && part != 1?0:drawY, part != 0 && part != 2?cellX:endX - drawX, part != 0 && part != 1?cellY:endY - drawY);
            }
         }
      }

   }

   static void ensureSoundEnabled(int flags, int mode) {
      if(!GameConfig.netEnabled) {
      }

   }

   /**
    * No sequence, finished, one loop, no layer override and no alpha, so nothing draws until a
    * sheet and sequence are set.
    */
   private void initState() {
      this.posX = 0;
      this.posY = 0;
      this.sequenceIndex = -1;
      this.frameIndex = 0;
      this.spriteSet = null;
      this.drawFlags = 0;
      this.frameTicks = 0;
      this.loopsLeft = 1;
      this.overrideFrame = -1;
      this.finished = true;
      if(GameConfig.consentPrompt) {
         this.alphaLevel = -1;
      }

   }
}
