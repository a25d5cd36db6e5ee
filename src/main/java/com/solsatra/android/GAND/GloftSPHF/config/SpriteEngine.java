/*
 * Keeps three kinds of static and instance state side by side: a tile-map renderer, a queued sound
 * mixer with six channels, and per-instance sprite animation. For the map, initMap sizes the
 * arrays, loadLayer installs tile data and buffer geometry, setCamera moves the view, and
 * drawLayer keeps layer 0's wrapping offscreen buffer filled by redrawing only the tile rows and
 * columns the camera newly exposes before copying the visible part to the screen. For sound,
 * initSound must run first; playSound, stopChannel and queueCommand only append commands to a
 * per-channel ring, and nothing reaches a Player until updateSound drains the rings. Instances
 * hold a SpriteSheet animation whose frame advances in update by elapsed time and is painted by
 * draw at x and y.
 */
package com.solsatra.android.GAND.GloftSPHF.config;

import app.graphics.Graphics;
import app.graphics.Image;
import app.sound.Player;
import app.sound.PlayerManager;
import com.solsatra.android.util.ResourceLoader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Array;

final class SpriteEngine implements Runnable {
    /**
     * Tile sheet per layer, set by loadLayer and read by drawTiles; drawCell always reads entry 2.
     */
    private static SpriteSheet[] layerSprites;
    /**
     * Set to 61 by initSound; prepareChannel uses it as the upper bound of a valid previous sound
     * id.
     */
    private static int soundCount;
    /**
     * Gate for every sound call; before initSound the queue, play and release methods do nothing.
     */
    private static boolean soundInitialized;
    /**
     * Raw bytes per sound id; loadSound clears them once a player exists, and prepareChannel only
     * falls back to them when a sound has no cached player.
     */
    private static byte[][] soundData;
    /**
     * Media type code per sound id, converted by GLLib.getMediaType when a player is created.
     */
    private static int[] soundTypes;
    /**
     * Player bound to each channel, either the shared cached player of its sound or one built from
     * bytes that the channel owns alone.
     */
    private static Player[] channelPlayers;
    /**
     * Cached, prefetched player per sound id; releaseChannel leaves these open so they can be
     * reused, unloadSound closes them.
     */
    private static Player[] soundPlayers;
    /**
     * Sound id bound to each channel, -1 when none.
     */
    private static int[] channelSounds;
    /**
     * A playing channel is only taken over by a request whose priority value is equal to or
     * smaller than the stored one.
     */
    private static int[] channelPriorities;
    // 0 = empty, 1 = ready, 2 = playing, 3 = paused
    private static int[] channelStates;
    /**
     * Volume and, with channelLoops, the loop count of the last play command, stored when playback
     * starts.
     */
    private static int[] channelVolumes;
    private static int[] channelLoops;
    // Per channel a ring of 7 commands, 5 ints each: command, sound, priority, volume, loops
    private static int[] commandQueue;
    /**
     * Ring slot of the oldest queued command per channel.
     */
    private static int[] queueHeads;
    /**
     * Queued commands per channel, counting cancelled entries, which stay in the ring with command
     * 0 and are popped as no-ops.
     */
    private static int[] queueSizes;
    /**
     * Scratch buffer popCommand fills: five command ints plus the queue size before the pop in
     * slot 5.
     */
    private static int[] currentCommand;
    // [0]/[1] view size, [2]/[5] tile size
    private static int[] mapParams;
    /**
     * Twenty ints per layer: [0] and [1] must both be 1 to draw, [2]/[3] map size in tiles,
     * [5]/[6] map size in pixels, [7]/[8] buffer size, [9]-[12] first column, first row, last
     * column and last row already in the buffer, [13]/[14] camera, [15] flag bits, [16]/[17] extra
     * camera offset, [18]/[19] view size.
     */
    private static int[][] layerParams;
    /**
     * Per layer, [0] holds one tile byte per cell and [1] the packed 2-bit flags or null.
     */
    private static byte[][][] layerData;
    /**
     * Only layer 0 creates an image here; loadLayer points other layers at layer 0's image and
     * graphics.
     */
    private static Image[][] layerBuffers;
    private static Graphics[][] layerBufferGraphics;
    /**
     * Up to six buffer rectangles per layer as x, y, width, height; drawTiles writes them and
     * drawFrameOnMap reads layer 0's.
     */
    private static int[][][] dirtyRects;
    /**
     * One count shared by all layers: drawLayer sets it to zero for a layer with flag 128, and
     * each drawTiles call on such a layer adds up to four.
     */
    private static int dirtyRectCount;
    /**
     * Copied into timeScale by setAnimation; each frame's duration from the sheet is multiplied by
     * it.
     */
    private static int frameTimeScale = 62;
    private static final int CHANNEL_COUNT = 6;
    private static boolean mapInitialized = false;
    /**
     * Sizes every per-layer array in initMap and bounds the draw-all loop in drawLayer.
     */
    private static int layerCount = 4;
    /**
     * A layer index drawLayer(-1) skips; -1 skips none.
     */
    private static int skippedLayer = -1;
    private static final int LAYER_PARAM_COUNT = 20;
    private static final int MAX_DIRTY_RECTS = 6;
    private SpriteSheet sprite;
    /**
     * Transform bits passed straight to paintAnimFrame.
     */
    int flags;
    private int animation;
    private int frame;
    /**
     * Time spent on the current frame, reset by setFrame and compared with the frame duration in
     * update.
     */
    int frameTime;
    private int timeScale;
    /**
     * Restarts left after the current pass; 0 ends on the last frame, a negative value loops
     * forever.
     */
    private int loopsLeft;
    private boolean finished;
    /**
     * Percent scale for draw; -1 or 100 leaves scaling off.
     */
    private int scale;
    /**
     * Palette used only while drawing; -1 keeps the sheet's current one.
     */
    private int palette;
    int x;
    int y;

    /**
     * Starts empty: no sprite, animation -1, finished.
     */
    SpriteEngine() {
        reset();
    }

    /**
     * setSprite leaves animation at -1, so nothing draws until setAnimation picks one.
     */
    SpriteEngine(SpriteSheet sprite, int x, int y) {
        reset();
        this.x = x;
        this.y = y;
        setSprite(sprite);
    }

    /**
     * Flat offset of a 5-int slot in the 7-slot ring of a channel, e.g. channel 2 slot 3 gives
     * 2*35+15 = 85.
     */
    private static final int queueIndex(int channel, int slot) {
        return channel * 7 * 5 + slot * 5;
    }

    /**
     * True when any bit of the mask is set, so composite masks such as 273 (bits 1, 16 and 256)
     * match on any one of them.
     */
    private static boolean hasFlag(int layer, int flag) {
        return (layerParams[layer][15] & flag) != 0;
    }

    // Mirrors a y coordinate when the layer is flipped vertically.
    private static final int toLayerY(int layer, int y) {
        // Example: map 480 pixels high, view 240, y 100 gives 480-240-100 = 140; applying it twice
        // returns the original y.
        return hasFlag(layer, 8) ? layerParams[layer][6] - mapParams[1] - y : y;
    }

    /**
     * Always reads layer 2 whatever plane data is asked for, at row-major index row * columns +
     * column; plane 1 yields the 2-bit flags.
     */
    private static int readTileCell(int plane, int column, int row, boolean ignored) {
        return readCell(2, plane, layerParams[2][2] * row + column);
    }

    /**
     * The class argument is ignored; lookup goes by name only through ResourceLoader.
     */
    public static final InputStream getResourceAsStream(Class type, String name) {
        return ResourceLoader.getResourceAsStream(name);
    }

    /**
     * Sets or clears the given bits in the flag word [15] of a layer, leaving the others as they
     * are.
     */
    private static void setFlag(int layer, int flag, boolean enabled) {
        if (enabled) {
            layerParams[layer][15] |= flag;
        } else {
            layerParams[layer][15] &= ~flag;
        }
    }

    // Draws a sprite frame into the scrolling buffer of layer 0, limited to the dirty rectangles unless forced.
    static final void drawFrameOnMap(int layer, SpriteSheet sprite, int frame, int x, int y, int flags, boolean force) {
        if (dirtyRectCount != 0 || force) {
            int[] params = layerParams[0];
            // Frame bounding box relative to the sprite anchor; flags below are applied to the box
            // before culling.
            int frameX = sprite.getFrameX(frame);
            int frameY = sprite.getFrameY(frame);
            int frameWidth = sprite.getFrameWidth(frame);
            int frameHeight = sprite.getFrameHeight(frame);
            // While effect 13 is active the box is scaled by the effect's percent, which draw sets
            // from an instance scale, e.g. 50 turns a 32-wide frame into 16.
            if (GLLib.isEffectActive(13)) {
                int percent = GLLib.getEffectScale();
                frameX = frameX * percent / 100;
                frameY = frameY * percent / 100;
                frameWidth = frameWidth * percent / 100;
                frameHeight = frameHeight * percent / 100;
            }
            // Bit 1 mirrors the box horizontally around the anchor: x 4 and width 10 become x -14.
            if ((flags & 1) != 0) {
                frameX = -frameX - frameWidth;
            }
            if ((flags & 2) != 0) {
                frameY = -frameY - frameHeight;
            }
            int offsetY;
            int width;
            // Bit 4 turns the box a quarter turn, swapping width and height; offsetY then holds
            // the box top.
            if ((flags & 4) != 0) {
                offsetY = frameX;
                frameX = -frameY - frameHeight;
                width = frameHeight;
                frameHeight = frameWidth;
            } else {
                offsetY = frameY;
                width = frameWidth;
            }
            // The y is mirrored when layer 0 is flipped, the same way setCamera stores its camera.
            int mapY = toLayerY(0, y);
            int cameraX = params[13];
            int cameraY = params[14];
            int tileWidth = mapParams[2];
            int tileHeight = mapParams[5];
            // Rounds the camera down to a tile boundary also for negatives: tile 16, camera -5
            // gives remainder -5 and origin -16, not 0.
            int remainderX = cameraX % tileWidth;
            int remainderY = cameraY % tileHeight;
            int originX = cameraX - (remainderX < 0 ? tileWidth + remainderX : remainderX);
            int originY = cameraY - (remainderY < 0 ? tileHeight + remainderY : remainderY);
            // Box position relative to the tile-aligned origin, which is where drawLayer keeps
            // buffer coordinates anchored.
            int relativeX = x - originX;
            int relativeY = mapY - originY;
            // When wrapping bits are set a negative origin is brought into the buffer range before
            // the modulo below.
            if (hasFlag(0, 273) && originX < 0) {
                originX = originX % params[7] + params[7];
            }
            if (hasFlag(0, 290) && originY < 0) {
                originY = originY % params[8] + params[8];
            }
            // scrollX and scrollY are where the origin sits inside the wrapping buffer; splitX and
            // splitY are the distances from there to the buffer's right and bottom edges.
            int scrollX = originX % params[7];
            int scrollY = originY % params[8];
            int splitX = params[7] - scrollX;
            int splitY = params[8] - scrollY;
            // The current clip is saved so each quadrant can start from it and it can be restored
            // at the end.
            Graphics g = layerBufferGraphics[0][0];
            int clipX = GLLib.getClipX(g);
            int clipY = GLLib.getClipY(g);
            int clipWidth = GLLib.getClipWidth(g);
            int clipHeight = GLLib.getClipHeight(g);
            // Forced drawing runs the loop once with no dirty rectangle, so only the buffer
            // quadrants clip the frame.
            int rectCount = !force ? dirtyRectCount : 1;
            int bufferWidth = params[7];
            int bufferHeight = params[8];
            int canvasWidth = GLLib.getCanvasWidth();
            int canvasHeight = GLLib.getCanvasHeight();
            // The sheet's canvas size is the buffer size while painting into the buffer and is set
            // back to the screen size at the end.
            SpriteSheet.setCanvasSize(bufferWidth, bufferHeight);
            int left = relativeX + frameX;
            int top = relativeY + offsetY;
            int right = left + width;
            int bottom = top + frameHeight;
            // Both repeat loops run exactly once.
            for (int repeatX = 0; repeatX < 1; repeatX++) {
                for (int repeatY = 0; repeatY < 1; repeatY++) {
                    // Skips a box lying wholly outside the buffer span relative to the origin.
                    if (left <= bufferWidth && bottom >= 0 && right >= 0 && top <= bufferHeight) {
                        int rect = rectCount;
                        while (true) {
                            rect--;
                            if (rect < 0) {
                                break;
                            }
                            int[] dirty;
                            if (!force) {
                                dirty = dirtyRects[0][rect];
                                // Dirty rectangles are in buffer coordinates; subtracting scrollX,
                                // and adding the buffer width when the rectangle lies before it,
                                // converts them to origin-relative coordinates for the overlap
                                // test.
                                int dirtyX = dirty[0] - scrollX;
                                if (dirty[0] < scrollX) {
                                    dirtyX += params[7];
                                }
                                if (left >= dirty[2] + dirtyX || right < dirtyX) {
                                    continue;
                                }
                                int dirtyY = dirty[1] - scrollY;
                                if (dirty[1] < scrollY) {
                                    dirtyY += params[8];
                                }
                                if (top >= dirty[3] + dirtyY || bottom < dirtyY) {
                                    continue;
                                }
                            } else {
                                dirty = null;
                            }
                            // The buffer wraps, so a box can fall into four pieces: origin to the
                            // right and bottom edges, the wrapped strip at the top, the wrapped
                            // strip at the left, and the wrapped corner.
                            if (left < splitX) {
                                if (top < splitY) {
                                    // Each piece restarts from the saved clip because clipRect
                                    // only narrows it.
                                    GLLib.setClip(g, clipX, clipY, clipWidth, clipHeight);
                                    GLLib.clipRect(g, scrollX, scrollY, splitX, splitY);
                                    if (!force) {
                                        GLLib.clipRect(g, dirty[0], dirty[1], dirty[2], dirty[3]);
                                    }
                                    // The box corner converted back into the anchor position that
                                    // paintFrame receives, placed at the piece's offset inside the
                                    // buffer.
                                    sprite.paintFrame(g, frame, scrollX + left - frameX, scrollY + top - offsetY, flags, 0, 0);
                                }
                                if (bottom >= splitY && scrollY != 0) {
                                    GLLib.setClip(g, clipX, clipY, clipWidth, clipHeight);
                                    GLLib.clipRect(g, scrollX, 0, splitX, scrollY);
                                    if (!force) {
                                        GLLib.clipRect(g, dirty[0], dirty[1], dirty[2], dirty[3]);
                                    }
                                    // Piece that wrapped past the bottom edge, drawn splitY higher
                                    // at the buffer top.
                                    sprite.paintFrame(g, frame, scrollX + left - frameX, top - offsetY - splitY, flags, 0, 0);
                                }
                            }
                            if (right >= splitX && scrollX != 0) {
                                if (top < splitY) {
                                    GLLib.setClip(g, clipX, clipY, clipWidth, clipHeight);
                                    GLLib.clipRect(g, 0, scrollY, scrollX, splitY);
                                    if (!force) {
                                        GLLib.clipRect(g, dirty[0], dirty[1], dirty[2], dirty[3]);
                                    }
                                    // Piece that wrapped past the right edge, drawn splitX further
                                    // left at the buffer's left side.
                                    sprite.paintFrame(g, frame, left - frameX - splitX, scrollY + top - offsetY, flags, 0, 0);
                                }
                                if (bottom >= splitY && scrollY != 0) {
                                    GLLib.setClip(g, clipX, clipY, clipWidth, clipHeight);
                                    GLLib.clipRect(g, 0, 0, scrollX, scrollY);
                                    if (!force) {
                                        GLLib.clipRect(g, dirty[0], dirty[1], dirty[2], dirty[3]);
                                    }
                                    sprite.paintFrame(g, frame, left - frameX - splitX, top - offsetY - splitY, flags, 0, 0);
                                }
                            }
                        }
                    }
                }
            }
            GLLib.setClip(g, clipX, clipY, clipWidth, clipHeight);
            SpriteSheet.setCanvasSize(canvasWidth, canvasHeight);
        }
    }

    /**
     * Zeroes all twenty parameters, so flags are cleared and the view size becomes 0 until
     * drawLayer or loadLayer refills it; with allocateBuffers the layer gets its own empty buffer
     * slots instead of sharing layer 0's.
     */
    private static void resetLayer(int layer, boolean allocateBuffers) {
        if (mapInitialized) {
            layerParams[layer] = new int[LAYER_PARAM_COUNT];
            if (allocateBuffers) {
                layerBuffers[layer] = new Image[1];
                layerBufferGraphics[layer] = new Graphics[1];
            }
            layerData[layer] = new byte[2][];
            layerSprites[layer] = null;
        }
    }

    /**
     * Header bytes 0-1 and 2-3 are read as the map's columns and rows; the x, y, width and height
     * arguments are not read. Layer 0 must be loaded before other layers, since they copy its
     * buffer and graphics.
     */
    static void loadLayer(int layer, byte[] header, byte[] tiles, byte[] tileFlags, SpriteSheet sprite, int x, int y,
            int width, int height) {
        if (mapInitialized) {
            resetLayer(layer, false);
            layerParams[layer][18] = 0;
            layerParams[layer][19] = 0;
            // View size starts as the map's view size.
            layerParams[layer][18] = mapParams[0];
            layerParams[layer][19] = mapParams[1];
            if (tileFlags != null) {
                // Packs the 2-bit tile flags four to a byte.
                int fullBytes = tileFlags.length >> 2;
                int remainder = tileFlags.length - (fullBytes << 2);
                byte[] packed = new byte[(remainder == 0 ? 0 : 1) + fullBytes];
                int source = tileFlags.length - remainder - 1;
                int count = fullBytes;
                while (true) {
                    int target = count - 1;
                    if (count == 0) {
                        break;
                    }
                    packed[target] = (byte) ((tileFlags[source] & 3) << 6 | (tileFlags[source - 1] & 3) << 4
                            | (tileFlags[source - 2] & 3) << 2 | tileFlags[source - 3] & 3);
                    source -= 4;
                    count = target;
                }
                int index = tileFlags.length - 1;
                while (remainder != 0) {
                    packed[fullBytes] |= (tileFlags[index] & 3) << (remainder - 1 << 1);
                    remainder--;
                    index--;
                }
                tileFlags = packed;
            }
            layerData[layer][0] = tiles;
            layerData[layer][1] = tileFlags;
            layerParams[layer][2] = GLLib.readShort(header, 0);
            layerParams[layer][3] = GLLib.readShort(header, 2);
            // Map size in pixels, e.g. 50 columns of 16 pixels give 800.
            layerParams[layer][5] = layerParams[layer][2] * mapParams[2];
            layerParams[layer][6] = layerParams[layer][3] * mapParams[5];
            layerSprites[layer] = sprite;
            int viewWidth = mapParams[0];
            int viewHeight = mapParams[1];
            // Always true for a valid index, so the view size just stored is used.
            if (layer >= 0) {
                viewWidth = layerParams[layer][18];
                viewHeight = layerParams[layer][19];
            }
            // Buffer width is the view width rounded down to a tile multiple plus one tile, or two
            // when the view is not a tile multiple: view 400 with 16-pixel tiles gives 416, view
            // 410 gives 432; it is always larger than the view, which drawLayer's split logic
            // relies on.
            int remainderX = viewWidth % mapParams[2];
            int extraColumns;
            if (remainderX != 0) {
                extraColumns = 1;
            } else {
                extraColumns = 0;
            }
            extraColumns++;
            layerParams[layer][7] = viewWidth - remainderX + mapParams[2] * extraColumns;
            int remainderY = viewHeight % mapParams[5];
            int extraRows;
            if (remainderY != 0) {
                extraRows = 1;
            } else {
                extraRows = 0;
            }
            extraRows++;
            layerParams[layer][8] = viewHeight - remainderY + mapParams[5] * extraRows;
            if (layer == 0) {
                // A new image is made only when missing or of another size; a failed creation is
                // swallowed and the old buffer stays.
                if (layerBuffers[layer][0] == null || layerBuffers[layer][0].getWidth() != layerParams[layer][7]
                        || layerBuffers[layer][0].getHeight() != layerParams[layer][8]) {
                    try {
                        layerBuffers[layer][0] = Image.createImage(layerParams[layer][7], layerParams[layer][8]);
                        layerBufferGraphics[layer][0] = layerBuffers[layer][0].getGraphics();
                    } catch (Exception ignored) {}
                }
                // Bit 64 marks the layer that owns its buffer, and bit 128, which only such a
                // layer gets, makes drawTiles record dirty rectangles.
                setFlag(layer, 64, true);
            } else {
                layerBuffers[layer][0] = layerBuffers[0][0];
                layerBufferGraphics[layer][0] = layerBufferGraphics[0][0];
            }
            // Bit 4 makes drawLayer keep the layer in the buffer instead of drawing tiles straight
            // to the screen.
            setFlag(layer, 4, true);
            if (hasFlag(layer, 64)) {
                setFlag(layer, 128, true);
            }
            // Unknown buffered range so the next drawLayer repaints; [0] and [1] enable drawing.
            layerParams[layer][9] = -1;
            layerParams[layer][10] = -1;
            layerParams[layer][11] = -1;
            layerParams[layer][12] = -1;
            layerParams[layer][0] = 1;
            layerParams[layer][1] = 1;
            layerParams[layer][13] = 0;
            layerParams[layer][14] = 0;
            layerParams[layer][16] = 0;
            layerParams[layer][17] = 0;
            // Wrapping off on both axes (bits 1, 2), camera clamping on (bits 16, 32), vertical
            // flip off (bit 8).
            setFlag(layer, 1, false);
            setFlag(layer, 16, true);
            setFlag(layer, 2, false);
            setFlag(layer, 32, true);
            setFlag(layer, 8, false);
        }
    }

    // Copies the oldest queued command into command[0..4]; command[5] gets the queue size before removal.
    private static void popCommand(int channel, int[] command) {
        // Callers loop while command[5] is positive, so each queued command is handled once and an
        // empty pop leaves 0 there to stop the loop.
        command[5] = queueSizes[channel];
        if (queueSizes[channel] > 0) {
            int start = queueIndex(channel, queueHeads[channel]);
            System.arraycopy(commandQueue, start, command, 0, 5);
            queueHeads[channel] = wrapQueueSlot(queueHeads[channel] + 1);
            queueSizes[channel]--;
        }
    }

    /**
     * Draws at the screen origin; layer -1 draws every layer except the skipped one.
     */
    static final void drawMap(Graphics g, int layer) {
        drawLayer(g, 0, 0, layer);
    }

    /**
     * Skips a piece that misses the clip; otherwise narrows the clip to the target piece and draws
     * the whole buffer shifted so that source point sourceX, sourceY lands on targetX, targetY.
     * The caller must reset the clip before each call because clipRect only narrows.
     */
    private static void drawBufferPart(Graphics g, int layer, int sourceX, int sourceY, int width, int height, int targetX,
            int targetY, int clipX, int clipY, int clipWidth, int clipHeight) {
        if (targetX <= clipX + clipWidth && targetY <= clipY + clipHeight && targetX + width >= clipX
                && targetY + height >= clipY) {
            GLLib.clipRect(g, targetX, targetY, width, height);
            GLLib.drawImage(g, layerBuffers[layer][0], targetX - sourceX, targetY - sourceY, 20);
        }
    }

    static final Player getChannelPlayer(int channel) {
        return channelPlayers[channel];
    }

    /**
     * Brings a slot into 0-6, e.g. 9 becomes 2 and -1 becomes 6.
     */
    private static final int wrapQueueSlot(int slot) {
        for (; slot >= 7; slot -= 7) {}
        for (; slot < 0; slot += 7) {}
        return slot;
    }

    static final int getQueueSize(int channel) {
        return queueSizes[channel];
    }

    /**
     * The argument is ignored; all arrays are created anew for six channels and 61 sound ids, and
     * every channel starts with no sound.
     */
    static void initSound(int ignored) {
        channelPlayers = new Player[CHANNEL_COUNT];
        soundPlayers = new Player[61];
        channelSounds = new int[CHANNEL_COUNT];
        channelPriorities = new int[CHANNEL_COUNT];
        channelStates = new int[CHANNEL_COUNT];
        channelVolumes = new int[CHANNEL_COUNT];
        channelLoops = new int[CHANNEL_COUNT];
        commandQueue = new int[CHANNEL_COUNT * 7 * 5];
        queueHeads = new int[CHANNEL_COUNT];
        queueSizes = new int[CHANNEL_COUNT];
        currentCommand = new int[6];
        for (int channel = 0; channel < CHANNEL_COUNT; channel++) {
            channelSounds[channel] = -1;
            queueHeads[channel] = 0;
            queueSizes[channel] = 0;
        }
        soundCount = 61;
        soundData = new byte[61][];
        soundTypes = new int[soundCount];
        soundInitialized = true;
    }

    /**
     * Drops the bytes and closes the cached player of this id; channels bound to it go to state 0
     * with no player, but their sound id stays set.
     */
    static void unloadSound(int sound) {
        if (soundInitialized && sound >= 0) {
            soundData[sound] = null;
            if (soundPlayers != null && soundPlayers[sound] != null) {
                soundPlayers[sound].close();
            }
            soundPlayers[sound] = null;
            for (int channel = 0; channel < CHANNEL_COUNT; channel++) {
                if (sound == getChannelSound(channel)) {
                    channelStates[channel] = 0;
                    channelPlayers[channel] = null;
                }
            }
        }
    }

    static final void stopChannel(int channel) {
        // Takes effect at the next updateSound, and cancels any stop still queued on the channel.
        queueCommand(channel, 4, -1, -1, -1, -1);
    }

    /**
     * True only after initSound, for a channel below 6 whose player reports state 400.
     */
    protected static boolean isChannelPlaying(int channel) {
        boolean playing;
        if (!soundInitialized) {
            playing = false;
        } else if (channel < CHANNEL_COUNT && channelPlayers[channel] != null) {
            playing = true;
            if (channelPlayers[channel].getState() != 400) {
                playing = false;
            }
        } else {
            playing = false;
        }
        return playing;
    }

    /**
     * Stops the channel's player but closes it only when it is not a cached player of its sound,
     * since cached players are shared and reused.
     */
    private static void releaseChannel(int channel) {
        if (soundInitialized) {
            if (channelPlayers[channel] != null) {
                channelPlayers[channel].stop();
                int sound = channelSounds[channel];
                if (sound < 0 || soundPlayers[sound] == null) {
                    channelPlayers[channel].close();
                }
                channelPlayers[channel] = null;
            }
            channelStates[channel] = 0;
            channelSounds[channel] = -1;
        }
    }

    static int getChannelSound(int channel) {
        // -1 before initSound or when no sound is bound.
        return !soundInitialized ? -1 : channelSounds != null ? channelSounds[channel] : -1;
    }

    /**
     * Gives the layer fresh buffer slots, so it no longer shares layer 0's buffer until it is
     * loaded again.
     */
    static void clearLayer(int layer) {
        resetLayer(layer, true);
    }

    static void invalidateLayer(int layer) {
        // drawLayer compares its new tile range with these bounds to decide what to repaint, so -1
        // makes the buffered contents count as unknown.
        if (mapInitialized) {
            layerParams[layer][9] = -1;
            layerParams[layer][10] = -1;
            layerParams[layer][11] = -1;
            layerParams[layer][12] = -1;
        }
    }

    // Draws one layer, or every layer but the skipped one when layer is -1.
    private static void drawLayer(Graphics g, int x, int y, int layer) {
        if (mapInitialized) {
            if (layer == -1) {
                for (int index = 0; index < layerCount; index++) {
                    if (index != skippedLayer) {
                        drawLayer(g, x, y, index);
                    }
                }
            } else {
                int viewWidth = layerParams[layer][18];
                int viewHeight = layerParams[layer][19];
                // A view size of 0, as left by resetLayer, is replaced by the map's view size.
                if (viewWidth == 0) {
                    layerParams[layer][18] = mapParams[0];
                    viewWidth = layerParams[layer][18];
                }
                if (viewHeight == 0) {
                    layerParams[layer][19] = mapParams[1];
                    viewHeight = layerParams[layer][19];
                }
                int[] params = layerParams[layer];
                if (params[0] == 1 && params[1] == 1) {
                    // Camera plus the extra offset in [16]/[17]; the stored camera itself is not
                    // changed here.
                    int cameraX = params[13] + params[16];
                    int cameraY = params[14] + params[17];
                    if (hasFlag(layer, 4)) {
                        int clipHeight;
                        int clipWidth;
                        int clipY;
                        int clipX;
                        // Without a clip the saved clip is all zeros, which setClip later
                        // restores.
                        if (GLLib.hasClip(g)) {
                            clipX = GLLib.getClipX(g);
                            clipY = GLLib.getClipY(g);
                            clipWidth = GLLib.getClipWidth(g);
                            clipHeight = GLLib.getClipHeight(g);
                        } else {
                            clipHeight = 0;
                            clipWidth = 0;
                            clipY = 0;
                            clipX = 0;
                        }
                        // The shared dirty count starts again for a recording layer before
                        // drawTiles adds this frame's repainted areas, which drawFrameOnMap reads
                        // afterwards.
                        if (hasFlag(layer, 128)) {
                            dirtyRectCount = 0;
                        }
                        // Floors division for negative cameras: -5 with 16-pixel tiles becomes -21
                        // / 16 = -1.
                        int adjustedX = cameraX < 0 ? cameraX - mapParams[2] : cameraX;
                        int adjustedY = cameraY < 0 ? cameraY - mapParams[5] : cameraY;
                        int firstColumn = adjustedX / mapParams[2];
                        int firstRow = adjustedY / mapParams[5];
                        // Inclusive last tile that fits the buffer: a 416-pixel buffer holds 26
                        // columns, so first column 3 gives last column 28.
                        int lastColumn = params[7] / mapParams[2] + firstColumn - 1;
                        int lastRow = params[8] / mapParams[5] + firstRow - 1;
                        int rowEnd;
                        int rowStart;
                        // Compares the wanted rows with the buffered rows [10]..[12]: an unchanged
                        // range repaints nothing; when the view moved up only rows above the old
                        // first row are repainted, or all when there is no overlap; when it moved
                        // down only rows after the old last row are repainted.
                        if (params[10] == firstRow && params[12] == lastRow) {
                            rowEnd = 0;
                            rowStart = 0;
                        } else if (params[10] >= firstRow && params[12] >= lastRow) {
                            if (params[10] > lastRow) {
                                rowEnd = lastRow;
                                rowStart = firstRow;
                            } else {
                                rowEnd = params[10] - 1;
                                rowStart = firstRow;
                            }
                        } else if (params[12] < firstRow) {
                            rowEnd = lastRow;
                            rowStart = firstRow;
                        } else {
                            rowStart = params[12] + 1;
                            rowEnd = lastRow;
                        }
                        // Repaints newly exposed columns on the same rule, over the rows the row
                        // pass below will not repaint, so no tile is painted twice.
                        if (params[9] != firstColumn || params[11] != lastColumn) {
                            int columnEnd;
                            int columnStart;
                            if (params[9] >= firstColumn && params[11] >= lastColumn) {
                                if (params[9] > lastColumn) {
                                    columnEnd = lastColumn;
                                    columnStart = firstColumn;
                                } else {
                                    columnEnd = params[9] - 1;
                                    columnStart = firstColumn;
                                }
                            } else if (params[11] < firstColumn) {
                                columnEnd = lastColumn;
                                columnStart = firstColumn;
                            } else {
                                columnStart = params[11] + 1;
                                columnEnd = lastColumn;
                            }
                            // Rows and columns passed to drawTiles are counts minus one, since
                            // drawTiles draws from start through start plus count.
                            int rows = lastRow - firstRow;
                            int startRow;
                            if (params[10] == firstRow && params[12] == lastRow) {
                                startRow = firstRow;
                            } else if (params[10] >= firstRow && params[12] >= lastRow) {
                                // When the view moved up the new rows are repainted below, so the
                                // column pass starts just after them.
                                startRow = rowEnd - rowStart + 1 + firstRow;
                                rows -= rowEnd - rowStart + 1;
                            } else {
                                startRow = firstRow;
                                rows -= rowEnd - rowStart + 1;
                            }
                            if (rows >= 0) {
                                drawTiles(layerBufferGraphics[layer][0], layer, columnStart, startRow, columnEnd - columnStart,
                                        rows, 0, 0);
                            }
                            params[9] = firstColumn;
                            params[11] = lastColumn;
                        }
                        if (params[10] != firstRow || params[12] != lastRow) {
                            drawTiles(layerBufferGraphics[layer][0], layer, firstColumn, rowStart, lastColumn - firstColumn,
                                    rowEnd - rowStart, 0, 0);
                            params[10] = firstRow;
                            params[12] = lastRow;
                        }
                        // A null g only refreshes the buffer without drawing to the screen.
                        if (g != null) {
                            // Without any of bits 1, 16 and 256 the camera is clamped to the map
                            // and the overshoot moves the screen position instead: map 800, view
                            // 400, camera 450 gives camera 400 and x 50 smaller.
                            if (!hasFlag(layer, 273)) {
                                if (cameraX < 0) {
                                    x -= cameraX;
                                    cameraX = 0;
                                } else if (cameraX > params[5] - viewWidth) {
                                    x -= cameraX - (params[5] - viewWidth);
                                    cameraX = params[5] - viewWidth;
                                }
                            } else {
                                // With wrapping bits the camera is only raised by whole buffer
                                // widths until it is not negative.
                                for (; cameraX < 0; cameraX += params[7]) {}
                            }
                            if (!hasFlag(layer, 290)) {
                                if (cameraY < 0) {
                                    y -= cameraY;
                                    cameraY = 0;
                                } else if (cameraY > params[6] - viewHeight) {
                                    y -= cameraY - (params[6] - viewHeight);
                                    cameraY = params[6] - viewHeight;
                                }
                            } else {
                                for (; cameraY < 0; cameraY += params[8]) {}
                            }
                            // sourceX is where the view starts in the buffer and endX where it
                            // ends; endX above sourceX means no wrap. Example: buffer 416, camera
                            // 100, view 400 gives endX 84, so 316 pixels come from 100 onwards and
                            // 84 from the buffer's start.
                            int sourceX = cameraX % params[7];
                            int sourceY = cameraY % params[8];
                            int endX = (cameraX + viewWidth) % params[7];
                            int endY = (cameraY + viewHeight) % params[8];
                            GLLib.setClip(g, clipX, clipY, clipWidth, clipHeight);
                            // The buffer wraps around, so the view may need up to four pieces.
                            if (endX > sourceX) {
                                if (endY > sourceY) {
                                    drawBufferPart(g, layer, sourceX, sourceY, viewWidth, viewHeight, x, y, clipX, clipY,
                                            clipWidth, clipHeight);
                                } else {
                                    drawBufferPart(g, layer, sourceX, sourceY, viewWidth, viewHeight - endY, x, y, clipX,
                                            clipY, clipWidth, clipHeight);
                                    GLLib.setClip(g, clipX, clipY, clipWidth, clipHeight);
                                    drawBufferPart(g, layer, sourceX, 0, viewWidth, endY, x, y + (viewHeight - endY), clipX,
                                            clipY, clipWidth, clipHeight);
                                }
                            } else if (endY > sourceY) {
                                drawBufferPart(g, layer, sourceX, sourceY, viewWidth - endX, viewHeight, x, y, clipX, clipY,
                                        clipWidth, clipHeight);
                                GLLib.setClip(g, clipX, clipY, clipWidth, clipHeight);
                                drawBufferPart(g, layer, 0, sourceY, endX, viewHeight, x + (viewWidth - endX), y, clipX,
                                        clipY, clipWidth, clipHeight);
                            } else {
                                drawBufferPart(g, layer, sourceX, sourceY, viewWidth - endX, viewHeight - endY, x, y, clipX,
                                        clipY, clipWidth, clipHeight);
                                GLLib.setClip(g, clipX, clipY, clipWidth, clipHeight);
                                drawBufferPart(g, layer, sourceX, 0, viewWidth - endX, endY, x, viewHeight - endY + y, clipX,
                                        clipY, clipWidth, clipHeight);
                                GLLib.setClip(g, clipX, clipY, clipWidth, clipHeight);
                                drawBufferPart(g, layer, 0, sourceY, endX, viewHeight - endY, viewWidth - endX + x, y, clipX,
                                        clipY, clipWidth, clipHeight);
                                GLLib.setClip(g, clipX, clipY, clipWidth, clipHeight);
                                drawBufferPart(g, layer, 0, 0, endX, endY, x + (viewWidth - endX), y + (viewHeight - endY),
                                        clipX, clipY, clipWidth, clipHeight);
                            }
                            GLLib.setClip(g, clipX, clipY, clipWidth, clipHeight);
                        }
                    } else if (g != null) {
                        // Unbuffered layers draw tiles straight to g, starting at the tile under
                        // the camera, offset by the camera's position inside that tile.
                        int adjustedX = cameraX < 0 ? cameraX - mapParams[2] : cameraX;
                        int adjustedY = cameraY < 0 ? cameraY - mapParams[5] : cameraY;
                        int column = adjustedX / mapParams[2];
                        int row = adjustedY / mapParams[5];
                        // Count rounded up; drawTiles draws one more than it is given, so a
                        // 400-wide view with 16-pixel tiles gets 26 columns, covering a partly
                        // scrolled tile.
                        int columns = viewWidth / mapParams[2];
                        if (mapParams[2] * columns < viewWidth) {
                            columns++;
                        }
                        int rows = viewHeight / mapParams[5];
                        if (mapParams[5] * rows < viewHeight) {
                            rows++;
                        }
                        drawTiles(g, layer, column, row, columns, rows, mapParams[2] * column - cameraX + x,
                                mapParams[5] * row - cameraY + y);
                    }
                }
            }
        }
    }

    /**
     * The second argument is ignored and the cell always comes from layer 2; tile 255 means an
     * empty cell and draws nothing.
     */
    static void drawCell(Graphics g, int ignored, int column, int row, int x, int y) {
        int cellFlags = 0;
        int tile = getTileCell(0, column, row);
        if (tile != 255) {
            SpriteSheet sprite = layerSprites[2];
            // The flag lookup uses the row passed through layer 2's vertical mirror.
            int flagRow = toLayerY(2, row);
            if (layerData[2][1] != null) {
                cellFlags = getTileCell(1, column, flagRow);
            }
            if (sprite.getTileMode() == 0) {
                sprite.paintModule(g, tile, x, y, cellFlags);
            } else {
                // In frame mode the flags move the anchor: bit 1 by one tile width, bit 2 by one
                // tile height, bit 4 by one tile height further, leftwards when bit 1 is also set;
                // with 16-pixel tiles, flags 5 and x 32 give 48 then 32.
                if ((cellFlags & 1) != 0) {
                    x = mapParams[2] + x;
                }
                int drawY = (cellFlags & 2) != 0 ? mapParams[5] + y : y;
                sprite.paintTileFrame(g, tile, (cellFlags & 4) != 0 ? (cellFlags & 1) != 0 ? x - mapParams[5] : x + mapParams[5] : x,
                        drawY, cellFlags);
            }
        }
    }

    static final int getCameraX() {
        return layerParams[0][13];
    }

    static final int getCameraY() {
        // Undoes the mirror setCamera applies, so the caller gets back the y it set.
        return hasFlag(0, 8) ? layerParams[0][6] - mapParams[1] - layerParams[0][14] : layerParams[0][14];
    }

    static final int getMapPixelWidth() {
        return layerParams[0][5];
    }

    static final int getMapPixelHeight() {
        return layerParams[0][6];
    }

    /**
     * Map size in tiles is taken from layer 2, not layer 0.
     */
    static final int getTileColumns() {
        return layerParams[2][2];
    }

    static final int getTileRows() {
        return layerParams[2][3];
    }

    /**
     * finished is true so the next setAnimation always takes effect.
     */
    private void reset() {
        x = 0;
        y = 0;
        animation = -1;
        frame = 0;
        sprite = null;
        flags = 0;
        frameTime = 0;
        loopsLeft = 1;
        palette = -1;
        finished = true;
        scale = -1;
    }

    /**
     * Must be called regularly; queued commands touch players only here, one channel after another
     * and in queue order.
     */
    static void updateSound() {
        if (soundInitialized) {
            for (int channel = 0; channel < CHANNEL_COUNT; channel++) {
                popCommand(channel, currentCommand);
                if (currentCommand[5] > 0) {
                    // A channel marked playing whose player has stopped by itself is set back to
                    // ready, so the commands below see its real state.
                    if (channelStates[channel] == 2) {
                        boolean playing = false;
                        try {
                            playing = isChannelPlaying(channel);
                        } catch (Exception ignored) {}
                        if (!playing) {
                            channelStates[channel] = 1;
                        }
                    }
                    while (currentCommand[5] > 0) {
                        // Each command has its own try, so one failing command does not stop the
                        // rest of the queue.
                        try {
                            switch (currentCommand[0]) {
                                case 1:
                                    prepareChannel(channel, currentCommand[1], currentCommand[2]);
                                    break;
                                case 2:
                                    releaseChannel(channel);
                                    break;
                                // Play prepares the channel and starts only when the channel ends
                                // up ready: a higher-priority playing sound, or the same sound
                                // still playing, leaves it in state 2 and the request is dropped,
                                // while the same sound after it ended restarts from time 0.
                                case 3:
                                    {
                                        int sound = currentCommand[1];
                                        int priority = currentCommand[2];
                                        int loops = currentCommand[4];
                                        int volume = currentCommand[3];
                                        if (!GLLib.soundMuted) {
                                            prepareChannel(channel, sound, priority);
                                            if (!GLLib.soundMuted && channelStates[channel] == 1 && channelPlayers[channel] != null) {
                                                // A loop count of 0 is passed to the player as -1.
                                                if (loops == 0) {
                                                    channelPlayers[channel].setLoopCount(-1);
                                                } else {
                                                    channelPlayers[channel].setLoopCount(loops);
                                                }
                                                channelPlayers[channel].setMediaTime(0L);
                                                channelPlayers[channel].start();
                                                channelStates[channel] = 2;
                                                channelVolumes[channel] = volume;
                                                channelLoops[channel] = loops;
                                                channelPriorities[channel] = priority;
                                                channelSounds[channel] = sound;
                                            }
                                        }
                                        break;
                                    }
                                // Stop returns the channel to ready without releasing its player;
                                // 5 pauses a playing channel and 6 resumes a paused one. Cancelled
                                // entries (command 0) fall to the default and do nothing.
                                case 4:
                                    if (channelPlayers[channel] != null) {
                                        channelPlayers[channel].stop();
                                        channelStates[channel] = 1;
                                    }
                                    break;
                                case 5:
                                    if (channelStates[channel] == 2 && channelPlayers[channel] != null) {
                                        channelPlayers[channel].stop();
                                        channelStates[channel] = 3;
                                    }
                                    break;
                                case 6:
                                    if (channelStates[channel] == 3 && channelPlayers[channel] != null) {
                                        channelPlayers[channel].start();
                                        channelStates[channel] = 2;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception ignored) {}
                        popCommand(channel, currentCommand);
                    }
                }
            }
        }
    }

    /**
     * Queues a stop on every channel and flushes the queues at once instead of waiting for the
     * next update.
     */
    static void stopAllSounds() {
        for (int channel = 0; channel < CHANNEL_COUNT; channel++) {
            stopChannel(channel);
        }
        updateSound();
    }

    static void stopAllSoundsSafely() {
        try {
            stopAllSounds();
        } catch (Exception ignored) {}
    }

    /**
     * Must run before any other map call, since they all index these arrays; tiles are 16 by 16
     * pixels and the view 400 by 240.
     */
    static void initMap() {
        mapParams = new int[8];
        int[] paramDimensions = {layerCount, LAYER_PARAM_COUNT};
        // Array.newInstance builds rectangular arrays of the given dimensions.
        layerParams = (int[][]) Array.newInstance(int.class, paramDimensions);
        int[] bufferDimensions = {layerCount, 1};
        layerBuffers = (Image[][]) Array.newInstance(Image.class, bufferDimensions);
        int[] graphicsDimensions = {layerCount, 1};
        layerBufferGraphics = (Graphics[][]) Array.newInstance(Graphics.class, graphicsDimensions);
        int[] dataDimensions = {layerCount, 2};
        layerData = (byte[][][]) Array.newInstance(byte[].class, dataDimensions);
        layerSprites = new SpriteSheet[layerCount];
        mapParams[2] = 16;
        mapParams[4] = 0;
        mapParams[5] = 16;
        mapParams[7] = 0;
        int[] rectDimensions = {layerCount, MAX_DIRTY_RECTS, 4};
        dirtyRects = (int[][][]) Array.newInstance(int.class, rectDimensions);
        mapParams[0] = 400;
        mapParams[1] = 240;
        mapInitialized = true;
    }

    /**
     * Paints tiles from column and row through column + columns and row + rows; buffered layers
     * paint at the wrapped buffer position of that tile instead of at x and y alone.
     */
    private static void drawTiles(Graphics g, int layer, int column, int row, int columns, int rows, int x, int y) {
        boolean buffered = hasFlag(layer, 4);
        boolean wrapX = hasFlag(layer, 1);
        boolean wrapY = hasFlag(layer, 2);
        int mapColumns = layerParams[layer][2];
        int mapRows = layerParams[layer][3];
        int tileWidth = mapParams[2];
        int tileHeight = mapParams[5];
        int cellCount = mapColumns * mapRows;
        if (buffered) {
            // Example: buffer 416, 16-pixel tiles, column 30 gives 480 % 416 = 64, and column -1
            // gives -16, moved to 400.
            x += mapParams[2] * column % layerParams[layer][7];
            y += mapParams[5] * row % layerParams[layer][8];
            if (x < 0) {
                x += layerParams[layer][7];
            }
            if (y < 0) {
                y += layerParams[layer][8];
            }
        }
        // Wrapping layers bring the start column into the map; other layers without bit 16 cut the
        // range to the map, e.g. column -2 with count 27 moves x right by 32, starts at 0 and
        // keeps 25.
        if (wrapX) {
            for (; column < 0; column += mapColumns) {}
            for (; column >= mapColumns; column -= mapColumns) {}
        } else if (!hasFlag(layer, 16)) {
            if (column < 0) {
                x -= column * tileWidth;
                columns = column + columns;
                if (buffered && x >= layerParams[layer][7]) {
                    column = 0;
                    x = 0;
                } else {
                    column = 0;
                }
            }
            // The inclusive range ends at the last map column; a negative count means no tile lies
            // in the map and nothing is drawn.
            if (column + columns >= mapColumns) {
                columns = mapColumns - column - 1;
            }
            if (columns < 0) {
                return;
            }
        }
        if (wrapY) {
            for (; row < 0; row += mapRows) {}
            for (; row >= mapRows; row -= mapRows) {}
        } else if (!hasFlag(layer, 32)) {
            if (row < 0) {
                y -= row * tileHeight;
                rows = row + rows;
                if (buffered && y >= layerParams[layer][8]) {
                    row = 0;
                    y = 0;
                } else {
                    row = 0;
                }
            }
            if (row + rows >= mapRows) {
                rows = mapRows - row - 1;
            }
            if (rows < 0) {
                return;
            }
        }
        int drawY = y;
        int drawX = x;
        rowLoop: while (true) {
            int rowsLeft = rows - 1;
            if (rows >= 0) {
                int cellColumn = column;
                int columnsLeft = columns;
                drawX = x;
                while (true) {
                    int remaining = columnsLeft - 1;
                    columnBlock: {
                        if (columnsLeft >= 0) {
                            int cell = row * mapColumns + cellColumn;
                            // Cells past the end of the map are skipped but still take their
                            // place.
                            if (cell < cellCount) {
                                int tile = readCell(layer, 0, cell);
                                if (tile != 255) {
                                    int cellFlags;
                                    if (layerData[layer][1] == null) {
                                        cellFlags = 0;
                                    } else {
                                        cellFlags = readCell(layer, 1, cell);
                                    }
                                    // Tile mode 0 paints sized modules; otherwise the anchor is
                                    // moved by the flags as in drawCell.
                                    if (layerSprites[layer].getTileMode() == 0) {
                                        layerSprites[layer].paintModuleSized(g, tile, drawX, drawY, cellFlags, tileWidth,
                                                tileHeight);
                                    } else {
                                        int tileX;
                                        if ((cellFlags & 1) != 0) {
                                            tileX = drawX + tileWidth;
                                        } else {
                                            tileX = drawX;
                                        }
                                        int tileY = (cellFlags & 2) != 0 ? drawY + tileHeight : drawY;
                                        int rotatedX = (cellFlags & 4) != 0 ? (cellFlags & 1) != 0 ? tileX - tileHeight
                                                : tileX + tileHeight : tileX;
                                        layerSprites[layer].paintTileFrame(g, tile, rotatedX, tileY, cellFlags);
                                    }
                                }
                            }
                            drawX += tileWidth;
                            cellColumn++;
                            // Without wrapping, passing the last map column ends the row early.
                            if (cellColumn >= mapColumns) {
                                if (!wrapX) {
                                    break columnBlock;
                                }
                                cellColumn = 0;
                            }
                            // Painting continues at the buffer's left edge once the right edge is
                            // reached, which keeps the buffer wrapping.
                            if (buffered && drawX >= layerParams[layer][7]) {
                                drawX = 0;
                                columnsLeft = remaining;
                                continue;
                            }
                            columnsLeft = remaining;
                            continue;
                        }
                    }
                    drawY += tileHeight;
                    row++;
                    // Without wrapping, passing the last map row stops painting altogether.
                    if (row >= mapRows) {
                        if (!wrapY) {
                            break;
                        }
                        row = 0;
                    }
                    if (buffered && drawY >= layerParams[layer][8]) {
                        drawY = 0;
                        rows = rowsLeft;
                        continue rowLoop;
                    }
                    rows = rowsLeft;
                    continue rowLoop;
                }
            }
            // Records the redrawn buffer area, split where it wraps around.
            if (hasFlag(layer, 128)) {
                int rightEdge;
                if (drawX > x) {
                    rightEdge = drawX;
                    drawX = 0;
                } else {
                    rightEdge = layerParams[layer][7];
                }
                int bottomEdge;
                if (drawY > y) {
                    bottomEdge = drawY;
                    drawY = 0;
                } else {
                    bottomEdge = layerParams[layer][8];
                }
                for (int part = 0; part < 4; part++) {
                    if ((part != 1 && part != 3 || drawX != 0) && (part != 2 && part != 3 || drawY != 0)) {
                        int rectX = part != 0 && part != 2 ? 0 : x;
                        int rectY = part != 0 && part != 1 ? 0 : y;
                        int rectWidth = part != 0 && part != 2 ? drawX : rightEdge - x;
                        int rectHeight = part != 0 && part != 1 ? drawY : bottomEdge - y;
                        int[] rect = dirtyRects[layer][dirtyRectCount];
                        rect[0] = rectX;
                        rect[1] = rectY;
                        rect[2] = rectWidth;
                        rect[3] = rectHeight;
                        dirtyRectCount++;
                    }
                }
            }
            break;
        }
    }

    /**
     * Ignored before initSound or for empty data; the player is created, realized and prefetched
     * at once, and the bytes are dropped afterwards, so they remain only if one of these steps
     * throws.
     */
    static void loadSound(byte[] data, int type, int sound) {
        if (soundInitialized && data != null && data.length > 0) {
            soundData[sound] = data;
            soundTypes[sound] = type;
            soundPlayers[sound] = PlayerManager.createPlayerForTempFile(new ByteArrayInputStream(soundData[sound]),
                    GLLib.getMediaType(soundTypes[sound]));
            soundPlayers[sound].realize();
            soundPlayers[sound].prefetch();
            soundData[sound] = null;
        }
    }

    private static void prepareChannel(int channel, int sound, int priority) {
        // Proceeds when the channel is not playing or the new priority value is not greater, and
        // the channel is not already bound to this sound, unless it is in state 0.
        if ((channelStates[channel] != 2 || channelPriorities[channel] >= priority)
                && (channelSounds[channel] != sound || channelStates[channel] == 0)) {
            int previousSound = channelSounds[channel];
            releaseChannel(channel);
            channelPlayers[channel] = soundPlayers[sound];
            // With no cached player a private one is built from the stored bytes; with neither the
            // channel stays released in state 0.
            if (channelPlayers[channel] == null) {
                if (soundData[sound] == null) {
                    return;
                }
                channelPlayers[channel] = PlayerManager.createPlayerForTempFile(new ByteArrayInputStream(soundData[sound]),
                        GLLib.getMediaType(soundTypes[sound]));
            }
            if (channelPlayers[channel] != null) {
                channelStates[channel] = 1;
                channelSounds[channel] = sound;
                // If the previously bound sound's cached player still reports state 400 it is
                // stopped, which stops it on every channel sharing it.
                if (previousSound >= 0 && previousSound < soundCount && (!soundInitialized ? -1
                        : previousSound >= 0 && previousSound < soundCount && soundPlayers != null
                                && soundPlayers[previousSound] != null ? soundPlayers[previousSound].getState() : -1) == 400) {
                    soundPlayers[previousSound].stop();
                }
            }
        }
    }

    /**
     * Ignored before initSound; appends at tail = head + size, e.g. head 5 and size 3 give slot 1.
     */
    private static void queueCommand(int channel, int command, int sound, int priority, int volume, int loops) {
        if (soundInitialized) {
            int head = queueHeads[channel];
            int size = queueSizes[channel];
            int tail = wrapQueueSlot(head + size);
            // Cancels queued commands of the same kind that this one supersedes.
            for (int offset = 0; offset < size; offset++) {
                int queued = queueIndex(channel, wrapQueueSlot(tail - offset - 1));
                if (commandQueue[queued] == command && (command != 3 && command != 1 || commandQueue[queued + 2] >= priority)) {
                    commandQueue[queued] = 0;
                }
            }
            int index = queueIndex(channel, tail);
            commandQueue[index] = command;
            commandQueue[index + 1] = sound;
            commandQueue[index + 2] = priority;
            commandQueue[index + 3] = volume;
            commandQueue[index + 4] = loops;
            queueSizes[channel]++;
        }
    }

    static final void setCamera(int layer, int x, int y) {
        layerParams[layer][13] = x;
        // The y is stored mirrored when the layer is flipped.
        layerParams[layer][14] = toLayerY(layer, y);
        // With bit 16 the camera stays in 0 through map width minus view width minus 1: map 800,
        // view 400, x 450 gives 399.
        if (hasFlag(layer, 16)) {
            if (layerParams[layer][13] < 0) {
                layerParams[layer][13] = 0;
            } else if (layerParams[layer][13] + mapParams[0] >= layerParams[layer][5]) {
                layerParams[layer][13] = layerParams[layer][5] - mapParams[0] - 1;
            }
        }
        if (hasFlag(layer, 32)) {
            if (layerParams[layer][14] < 0) {
                layerParams[layer][14] = 0;
            } else if (layerParams[layer][14] + mapParams[1] >= layerParams[layer][6]) {
                layerParams[layer][14] = layerParams[layer][6] - mapParams[1] - 1;
            }
        }
    }

    // Plane 0 holds one tile byte per cell, plane 1 holds 2-bit flags packed four to a byte.
    private static int readCell(int layer, int plane, int index) {
        // Plane 1 reads flag index i from byte i >> 2 at shift (i & 3) * 2, e.g. index 9 from byte
        // 2, bits 2-3; plane 0 returns the byte as 0-255.
        return plane == 1 ? layerData[layer][plane][index >> 2] >> ((index & 3) << 1) & 3 : layerData[layer][plane][index] & 0xff;
    }

    static void playSound(int channel, int sound, int loops, int priority) {
        // Negative ids are ignored; volume is always 100, and loops 0 plays forever.
        if (sound >= 0) {
            queueCommand(channel, 3, sound, priority, 100, loops);
        }
    }

    private static final int getTileCell(int plane, int column, int row) {
        // Both branches make the same call, so tiles and flags both come from layer 2.
        return plane == 1 ? readTileCell(plane, column, row, false) : readTileCell(plane, column, row, false);
    }

    final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    final void setAnimation(int animation, int loops) {
        // Calling again with the running animation does nothing, so it can be called every frame;
        // a finished one restarts.
        if (finished || animation != this.animation) {
            this.animation = animation;
            timeScale = frameTimeScale;
            setFrame(0);
            // Loops 1 stores 0 and plays once; 0 or -1 store a negative value and repeat forever.
            loopsLeft = loops - 1;
            finished = false;
        }
    }

    final void setSprite(SpriteSheet sprite) {
        this.sprite = sprite;
        if (sprite != null) {
            setAnimation(-1, -1);
        } else {
            animation = -1;
        }
    }

    final int setFrame(int frame) {
        // With no animation nothing changes and -1 is returned.
        if (animation < 0) {
            frame = -1;
        } else {
            int count = getFrameCount();
            // Frames above the count are reduced by whole counts, e.g. 7 of 3 becomes 1.
            for (; frame > count; frame -= count) {}
            this.frame = frame;
            frameTime = 0;
        }
        return frame;
    }

    final void setPalette(int palette) {
        this.palette = palette;
    }

    final void update(int elapsed) {
        if (!finished && animation >= 0) {
            int duration;
            if (animation >= 0) {
                // Duration is the sheet's per-frame value times timeScale, e.g. 2 * 62 = 124; a
                // duration of 0 holds the frame.
                duration = sprite.cellLayerExtra(animation, frame) * timeScale;
            } else {
                duration = 0;
            }
            if (duration != 0) {
                // Elapsed time is added after the test, so at most one frame advances per call and
                // the change shows on the next call; leftover time is kept, e.g. 130 - 124 = 6.
                if (frameTime >= duration) {
                    frameTime -= duration;
                    // At the last frame the animation finishes when no loops are left; otherwise
                    // it restarts at frame 0, counting loops down only when positive.
                    if (frame < sprite.layerCellCount(animation) - 1) {
                        frame++;
                    } else if (loopsLeft == 0) {
                        finished = true;
                    } else {
                        if (loopsLeft > 0) {
                            loopsLeft--;
                        }
                        frame = 0;
                    }
                }
                frameTime += elapsed;
            }
        }
    }

    final void setScale(int scale) {
        this.scale = scale;
    }

    final void setAnimation(int animation) {
        setAnimation(animation, -1);
    }

    final int getAnimation() {
        return animation;
    }

    final int getFrame() {
        return frame;
    }

    final int getFrameId() {
        // -1 when no sprite or animation is set; otherwise the sheet maps animation and frame to a
        // frame index.
        return sprite != null && animation != -1 ? sprite.cellIndexOf(animation, frame) : -1;
    }

    final int getLoopsLeft() {
        return loopsLeft;
    }

    final int getFrameCount() {
        return animation >= 0 ? sprite.layerCellCount(animation) : -1;
    }

    final int[] getFrameRect() {
        return sprite.getCellPoints(animation, frame, null, 0, 0);
    }

    final boolean isFinished() {
        // With no animation this is true; a negative loopsLeft never finishes, so it is false.
        return animation < 0 ? true : loopsLeft < 0 ? false : finished;
    }

    final void draw() {
        if (animation >= 0) {
            // Scaling uses effect 13, which drawFrameOnMap also reads.
            if (scale != -1 && scale != 100) {
                GLLib.activateEffect(13);
                GLLib.setEffectScale(scale);
            }
            if (palette != -1) {
                // The palette is swapped only around this paint and the previous one restored.
                int previousPalette = sprite.getPalette();
                sprite.setPalette(palette);
                sprite.paintAnimFrame(GLLib.graphics, animation, frame, x, y, flags, 0, 0);
                sprite.setPalette(previousPalette);
            } else {
                sprite.paintAnimFrame(GLLib.graphics, animation, frame, x, y, flags, 0, 0);
            }
            // All effects are cleared after every draw, including ones enabled elsewhere.
            GLLib.clearEffects();
        }
    }

    final void update() {
        // Advances by GLLib's frame delta.
        update(GLLib.frameDelta);
    }

    final SpriteSheet getSprite() {
        return sprite;
    }

    @Override
    public final void run() {}
}
