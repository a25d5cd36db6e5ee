/*
 * Draws scrolling tile-map layers, plays frame animations from a BitmapFont, and drives sound
 * players through per-slot command queues. initTables must run first: it sizes the layer tables
 * and sets a 480x320 viewport with 28x28 tiles. initLayer then loads a layer, setScroll moves it,
 * and drawAll redraws only the tile rows and columns newly scrolled into a wrap-around buffer
 * image before copying that buffer to the target in up to four pieces. Each instance animates one
 * source: setSource or setSequence selects what plays, tick advances it by the frame time, and
 * draw renders it at x,y. After initSoundSystem, playSound and stopSlot only queue commands;
 * processSoundQueue applies them to the players.
 */
package com.solsatra.android.GAND.GloftSPHF.S480x320;

import app.graphics.Graphics;
import app.graphics.Image;
import app.sound.Controllable;
import app.sound.Player;
import app.sound.PlayerManager;
import app.ui.output.VolumeControl;
import java.io.ByteArrayInputStream;
import java.io.InputStream;

final class TileMapManager implements Runnable {
    
    /**
     * Layer data buffer: [layerIndex][fieldIndex]
     * Index 0/1: layer enabled (both must be 1 to draw)
     * Index 2/3: map size in tiles (columns/rows)
     * Index 5/6: map size in pixels
     * Index 7/8: buffer image width/height
     * Index 9/10/11/12: tile range held in the buffer (first col/row, last col/row)
     * Index 13/14: current scroll position
     * Index 15: layer flags
     * Index 16/17: extra scroll offset added when drawing
     * Index 18/19: viewport width/height
     */
    private static int[][] layerData;

    /**
     * Per layer, a one-element array holding the buffer image; after initLayer, layers other than
     * 0 point at layer 0's image.
     */
    private static Image[][] layerImages;

    /**
     * Graphics for the images in layerImages, shared between layers in the same way.
     */
    private static Graphics[][] layerGraphics;

    /**
     * Per layer: [0] holds one unsigned byte per tile index, and [1] holds flip values packed four
     * per byte, or null when the layer has none.
     */
    private static byte[][][] layerBytes;

    /**
     * Source that draws each layer's tiles: drawModuleSized or drawModule when getItemCount() is
     * 0, drawFrame otherwise.
     */
    private static BitmapFont[] layerSources;

    /**
     * Set to true only by initTables; until then every layer method that checks it returns without
     * doing anything.
     */
    private static boolean layersReady;
    
    /** Total number of layers */
    private static int layerCount;
    
    /** Single layer field count (20 values) */
    private static final int layerFieldCount;
    
    /** Sound slot count */
    private static final int maxSlots;

    /** Max redraw rects per layer */
    private static final int maxRects;

    /** Viewport size (0/1) and tile size (2/5) */
    private static int[] screenMetrics;
    
    private static int lastId = -1;

    private static boolean pendingRedraw = false;

    private static int counter = 0;

    /** Draw rect buffer for all layers */
    private static int rectCount;
    /**
     * Per layer, up to maxRects areas given as x, y, width, height in buffer pixels; drawTileRect
     * fills them through addRect and drawLayerTile reads them to limit its redraw.
     */
    private static int[][][] layerRects;
    /**
     * Layer left out when drawSprite draws every layer; -1 matches no layer index, so nothing is
     * skipped.
     */
    private static int skipLayer = -1;

    /**
     * Per sound id, the type that GLLib.getContentType turns into the player's content type.
     */
    private static int[] soundTypes;
    /**
     * Set by initSoundSystem; the sound methods that check it do nothing before then.
     */
    private static boolean soundReady;
    /**
     * Number of sound ids (61 after initSoundSystem); prepareSlot uses it as the bound for the
     * previous id.
     */
    static int soundSlotCount;
    /**
     * Player bound to each slot; it may be the same object as a preloadedPlayers entry, which is
     * why releaseSlot does not always close it.
     */
    private static Player[] slotPlayers;
    /**
     * Sound id bound to each slot, or -1 when the slot is empty.
     */
    private static int[] playingIds;
    /**
     * Volume of the last sound started in each slot.
     */
    private static int[] playingVolume;
    /**
     * Slot state: 0 empty, 1 player prepared, 2 started by command 3 or 6, 3 paused by command 5.
     */
    private static int[] slotState;
    /**
     * Loop value of the last sound started in each slot.
     */
    private static int[] playingLoops;
    /**
     * Per sound id, the player that loadSound created, realized and prefetched.
     */
    private static Player[] preloadedPlayers;
    /**
     * Raw sound bytes per id; loadSound clears its entry once the player exists, so prepareSlot
     * can only build a player from bytes still held here.
     */
    private static byte[][] soundData;
    /**
     * Number of queued commands per slot.
     */
    private static int[] rectSize;
    /**
     * Scratch buffer for readRect: [0..4] hold the taken command and [5] holds the queue size seen
     * before taking it.
     */
    private static int[] commandBuffer;
    /** Per-slot command queues, 7 entries of 5 values each */
    private static int[] rectData;
    /**
     * Ring index, 0 to 6, of the oldest queued command in each slot.
     */
    private static int[] rectHead;
    /**
     * Percentage applied on top of each play volume; initSoundSystem sets it to 100.
     */
    private static int masterVolume;
    /**
     * Priority of the last sound started in each slot; prepareSlot compares new requests against
     * it.
     */
    private static int[] playingPriority;
    

    
    /**
     * Source of this instance's sequences and frames.
     */
    private BitmapFont tileSet;
    
    /**
     * Current sequence, or -1 for none; draw, setFrame and advanceFrame do nothing while it is
     * negative.
     */
    private int sequenceIndex;
    /** Drawing position X */
    int x;
    /** Drawing position Y */
    int y;
    
    /**
     * Frame within the current sequence.
     */
    private int frameIndex;
    /** Time spent in the current frame */
    int frameTime;
    /**
     * Base delay copied from frameDelayBase (45) when a sequence starts; advanceFrame multiplies
     * it by each frame's getGlyphOpacity value.
     */
    private int frameDuration;
    /**
     * Passes still to play after the current one: 0 means stop at the end of this pass, and a
     * negative value never reaches 0, so playback never ends.
     */
    private int loopsLeft;
    /**
     * Set when the last pass ends; setSequence clears it.
     */
    private boolean finished;
    /** Effect value applied while drawing (-1 or 100 = none) */
    private int soundCode;
    /** Draw flags */
    int drawFlags;
    /** Palette used while drawing (-1 = current one) */
    private int paletteId;

    static {
        // Fixed sizes: 4 layers, 6 sound slots and 6 redraw areas per layer, with a base frame
        // delay of 45.
        layersReady = false;
        maxSlots = 6;
        layerCount = 4;
        layerFieldCount = 20;
        frameDelayBase = 45;
        maxRects = 6;
    }
    
    /**
     * Starts with no source and no sequence, at 0,0.
     */
    TileMapManager() {
        reset();
    }
    
    TileMapManager(BitmapFont source, int x, int y) {
        // setSource comes after reset, so the non-null source passes setSequence's running check
        // and leaves the instance with no sequence selected.
        reset();
        this.x = x;
        this.y = y;
        setSource(source);
    }
    
    /**
     * Sets up a layer from its header (column and row count), tile indices and 2-bit flip values.
     */
    static void initLayer(int layerId, byte[] header, byte[] tiles, byte[] flips, BitmapFont attributes, int unused0, int unused1, int unused2, int unused3) {
        // Returns until initTables has set the tables up.
        if (!layersReady)
            return;
        
        // Passing false keeps the existing image arrays, so layer 0 can reuse its buffer below
        // when the size still matches.
        resetLayer(layerId, false);
        layerData[layerId][18] = 0;
        layerData[layerId][19] = 0;
        // The layer's viewport starts out at the screen size, 480x320.
        layerData[layerId][18] = screenMetrics[0];
        layerData[layerId][19] = screenMetrics[1];

        if (flips != null) {
            // pack the 2-bit flip values four per byte
            int width = flips.length >> 2;
            // Number of flip values left over after the full groups of four. For 10 flips: 2 full
            // bytes, 2 left over, and 3 output bytes.
            int height = flips.length - (width << 2);
            byte[] y = new byte[(height == 0 ? 0 : 1) + width];
            int leftWidth = flips.length - height - 1;
            int rightWidth = width;

            // Fills the full bytes from the end, with the highest index in the top bits. For 10
            // flips, byte 1 gets flips 7,6,5,4 and byte 0 gets flips 3..0, so value i sits in byte
            // i>>2 at shift (i&3)*2, as readTileData expects.
            for (rightWidth--; rightWidth >= 0; leftWidth -= 4)
                y[rightWidth--] = (byte) ((flips[leftWidth] & 3) << 6 | (flips[leftWidth - 1] & 3) << 4 | (flips[leftWidth - 2] & 3) << 2 | flips[leftWidth - 3] & 3);

            leftWidth = flips.length - 1;
            // Leftover values go into the last byte at the same shifts: flips 9 and 8 land at
            // shifts 2 and 0 of byte 2.
            for (; height != 0; height--)
                y[width] = (byte) (y[width] | (flips[leftWidth--] & 3) << (height - 1 << 1));

            flips = y;
        }
        
        // Tile indices stay unpacked, one byte per tile.
        layerBytes[layerId][0] = tiles;
        layerBytes[layerId][1] = flips;

        // 레이어별 폭/높이
        layerData[layerId][2] = GLLib.readShortAt(header, 0);//tile col
        layerData[layerId][3] = GLLib.readShortAt(header, 2);//tile row
        // totalWidth = columns * tileWidth
        layerData[layerId][5] = layerData[layerId][2] * screenMetrics[2];
        // totalHeight = rows * tileHeight
        layerData[layerId][6] = layerData[layerId][3] * screenMetrics[5];

        // Attributes passed in become the layer's tile source, read by drawTileRect and
        // drawPixelsOrTile.
        layerSources[layerId] = attributes;
        if (0 > -1) {
            int viewportLayerW;
            int viewportLayerH;
            viewportLayerW = screenMetrics[0];
            viewportLayerH = screenMetrics[1];
            if (layerId >= 0) {
                viewportLayerW = layerData[layerId][18];
                viewportLayerH = layerData[layerId][19];
            }
            // buffer size = viewport rounded up to whole tiles, plus one more tile
            int rem = viewportLayerW % screenMetrics[2];
            int numMap;
            if (rem != 0) numMap = 1;
            else numMap = 0;
            // The viewport rounded up to whole tiles, plus one more tile. For width 480 and tile
            // 28: 480%28 = 4, so 476 + 56 = 532 pixels (19 tiles). For height 320: 320%28 = 12, so
            // 308 + 56 = 364 (13 tiles).
            layerData[layerId][7] = viewportLayerW - rem + screenMetrics[2] * (1 + numMap);
            rem = viewportLayerH % screenMetrics[5];
            if (rem != 0) numMap = 1;
            else numMap = 0;
            layerData[layerId][8] = viewportLayerH - rem + screenMetrics[5] * (1 + numMap);
            // layer 0 owns the buffer image; recreate it when missing or of another size
            if (0 == layerId) {
                // Layer 0 owns the buffer and rebuilds it when it is missing or its size no longer
                // matches fields 7 and 8.
                if (layerImages[layerId][0] == null || layerImages[layerId][0].getWidth() != layerData[layerId][7]
                        || layerImages[layerId][0].getHeight() != layerData[layerId][8]) {
                    // Criar imagem buffer
                    createLayerImage(layerId);
                }
                // Flag 64 marks the owner; the owner then gets flag 128 below, which makes
                // drawTileRect record the areas it draws.
                setFlag(layerId, 64, true);
            } else {
                // share buffer from layer 0
                layerImages[layerId][0] = layerImages[0][0];
                layerGraphics[layerId][0] = layerGraphics[0][0];
            }
            // draw this layer through the buffer
            setFlag(layerId, 4, true);
            if (0 != 0 || hasFlag(layerId, 64))
                setFlag(layerId, 128, true);
        }
        // nothing is in the buffer yet
        layerData[layerId][9] = -1;
        layerData[layerId][10] = -1;
        layerData[layerId][11] = -1;
        layerData[layerId][12] = -1;
        // enable the layer
        layerData[layerId][0] = 1;
        layerData[layerId][1] = 1;
        // initial scroll position = 0
        layerData[layerId][13] = 0;
        layerData[layerId][14] = 0;
        layerData[layerId][16] = 0;
        layerData[layerId][17] = 0;
        // Defaults: no wrapping on either axis (flags 1 and 2 cleared), clamping on both axes (16
        // and 32 set), and top-down Y (8 cleared).
        setFlag(layerId, 0x1, 0 == 1);
        setFlag(layerId, 0x10, 0 == 0);
        setFlag(layerId, 0x2, 0 == 1);
        setFlag(layerId, 0x20, 0 == 0);
        setFlag(layerId, 0x8, 16 == 32);
    }
    
    /**
     * Resets the animation state.
     */
    private void reset() {
        // Shared by both constructors. finished starts true so that the first setSequence call is
        // never skipped as already running.
        x = 0;
        y = 0;
        sequenceIndex = -1;
        frameIndex = 0;
        tileSet = null;
        drawFlags = 0;
        frameTime = 0;
        loopsLeft = 1;
        paletteId = -1;
        finished = true;
        soundCode = -1;
    }


    
    /**
     * Draws the current frame.
     */
    final void draw() {
        // Without a sequence there is nothing to draw.
        if (sequenceIndex < 0)
            return;

        // For any soundCode other than -1 and 100, render flag 13 is set and the value is passed
        // to GLLib.resetTimers; clearRenderFlagMask undoes the flag after drawing.
        if (soundCode != -1 && soundCode != 100) {
            GLLib.setRenderFlag(13);
            GLLib.resetTimers(soundCode);
        }

        // The source's layer is switched only for this call and then restored, so other users of
        // the same BitmapFont keep their setting.
        if (paletteId != -1) {
            int previousLayer = tileSet.getLayer();
            tileSet.setLayer(paletteId);
            tileSet.drawItemMirrored(GLLib.screenGraphics, sequenceIndex, frameIndex, x, y, drawFlags, 0, 0);
            tileSet.setLayer(previousLayer);
        } else {
            tileSet.drawItemMirrored(GLLib.screenGraphics, sequenceIndex, frameIndex, x, y, drawFlags, 0, 0);
        }

        GLLib.clearRenderFlagMask();
    }

    

    
    /**
     * Advances the animation by the last frame time.
     */
    final void tick() {
        // Advances by the frame time that GLLib.frameDeltaMs holds.
        advanceFrame(GLLib.frameDeltaMs);
    }

    

    /**
     * Sets the scroll position of a layer, clamped to the map where the layer asks for it.
     */
    static final void setScroll(int layerId, int scrollX, int scrollY) {
        layerData[layerId][13] = scrollX;
        // Y is stored through adjustY, so a layer with flag 8 keeps it counted from the bottom of
        // the map.
        layerData[layerId][14] = adjustY(layerId, scrollY);

        // Flag 16 clamps X to the map. With a 50-tile map (1400 px) and a 480 px viewport, a
        // scroll of 1000 becomes 1400 - 480 - 1 = 919; a negative scroll becomes 0.
        if (hasFlag(layerId, 16)) {
            if (layerData[layerId][13] < 0)
                layerData[layerId][13] = 0;
            else if (layerData[layerId][13] + screenMetrics[0] >= layerData[layerId][5])
                layerData[layerId][13] = layerData[layerId][5] - screenMetrics[0] - 1;
        }

        
        // Flag 32 clamps Y to the map height in the same way.
        if (hasFlag(layerId, 32)) {
            if (layerData[layerId][14] < 0)
                layerData[layerId][14] = 0;
            else if (layerData[layerId][14] + screenMetrics[1] >= layerData[layerId][6])
                layerData[layerId][14] = layerData[layerId][6] - screenMetrics[1] - 1;
        }
    }

    static void doNothing(int unused0, int unused1) {
    }
    
    final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }
    
    /**
     * Starts a sequence unless it is already running.
     * @param loop Sequence index
     * @param index Play count (0 = endless)
     */
    final void setSequence(int loop, int index) {
        // Asking again for the sequence that is already running keeps its current frame and time.
        if (!finished && sequenceIndex == loop)
            return;

        sequenceIndex = loop;
        frameDuration = frameDelayBase;
        setFrame(0);
        // The play count becomes the passes left after this one. A count of 3 gives 2, so three
        // passes play before finished is set. A count of 0 gives -1, and playSequence's -1 gives
        // -2; both play endlessly.
        loopsLeft = index - 1;
        finished = false;
    }

    final void setSource(BitmapFont source) {
        tileSet = source;

        // A non-null source clears the sequence through setSequence(-1, -1), which leaves
        // sequenceIndex at -1 but finished false.
        if (source != null)
            setSequence(-1, -1);
        else
            sequenceIndex = -1;
    }
    
    final int setFrame(int frame) {
        // Returns -1 and leaves the frame alone when no sequence is selected.
        if (sequenceIndex < 0)
            return -1;

        int frameCount = getFrameCount();

        // Larger frame numbers are brought back by whole counts: with 4 frames, 9 becomes 5 and
        // then 1.
        while (frame > frameCount) {
            frame -= frameCount;
        }

        frameIndex = frame;
        // A newly set frame starts with no time spent on it.
        frameTime = 0;
        return frameIndex;
    }
    
    final void setPaletteId(int paletteId) {
        this.paletteId = paletteId;
    }

    
    /**
     * Frame by frame.
     * @param deltaTime 
     */
    final void advanceFrame(int deltaTime) {
        // Stops advancing once the last pass has ended.
        if (finished)
            return;

        if (sequenceIndex < 0)
            return;

        int frameDuration;

        // The frame's length is its getGlyphOpacity value times the base delay: a value of 2 with
        // delay 45 lasts 90 ms.
        if (sequenceIndex >= 0)
            frameDuration = tileSet.getGlyphOpacity(sequenceIndex, frameIndex) * this.frameDuration;
        else
            frameDuration = 0;

        // A zero-length frame never accumulates time, so the animation stays on it.
        if (frameDuration != 0) {
            // Time is tested before the new delta is added and at most one frame is stepped per
            // call, with the remainder carried over. With a 90 ms frame, 80 ms spent and a 30 ms
            // delta, this call only reaches 110; the next call steps the frame and keeps 20.
            if (frameTime >= frameDuration) {
                frameTime -= frameDuration;

                // getGlyphAdvanceOf gives the sequence's frame count, the same value getFrameCount
                // returns.
                if (frameIndex < tileSet.getGlyphAdvanceOf(sequenceIndex) - 1) {
                    frameIndex++;
                } else if (loopsLeft == 0) {
                    finished = true;
                } else {
                    // Negative counts are left alone, which keeps endless playback endless.
                    if (loopsLeft > 0)
                        loopsLeft--;

                    frameIndex = 0;
                }
            }

            frameTime += deltaTime;
        }
    }

    final void setSoundCode(int cmd) {
        soundCode = cmd;
    }

    /**
     * Plays a sequence endlessly.
     */
    final void playSequence(int sequence) {
        setSequence(sequence, -1);
    }
    
    final int getSequence() {
        return sequenceIndex;
    }
    
    final int getFrame() {
        return frameIndex;
    }
    
    /**
     * Returns -1 without a source or a sequence; otherwise returns the source's getGlyphType for
     * the current frame.
     */
    final int getCurrentTile() {
        if (tileSet != null && sequenceIndex != -1)
            return tileSet.getGlyphType(sequenceIndex, frameIndex);
        else
            return -1;
    }

    final int getLoopsLeft() {
        return loopsLeft;
    }

    final int getFrameCount() {
        // Frame count from the source, or -1 when no sequence is selected.
        if (sequenceIndex >= 0) {
            if (1 != 0) {
                return tileSet.getGlyphAdvanceOf(sequenceIndex);
            } else {
                int duration = 0;

                for (int i = 0; i < tileSet.getGlyphAdvanceOf(sequenceIndex); i++) {
                    duration += tileSet.getGlyphOpacity(sequenceIndex, i);
                }

                return duration;
            }
        } else {
            return -1;
        }
    }

    final boolean isFinished() {
        // Reports finished when no sequence is selected.
        if (sequenceIndex < 0)
            return true;

        // An endless sequence is never reported finished.
        if (loopsLeft < 0)
            return false;

        return finished;
    }


    
    final int[] getFrameData(int[] unusedData, int offsetX, int offsetY) {
        // Pixels of the current frame, taken from the source's getItemPixels.
        return tileSet.getItemPixels(sequenceIndex, frameIndex, null, 0, 0);
    }

    final BitmapFont getSource() {
        return tileSet;
    }

    @Override
    public final void run() {

    }

    /**
     * Adds an area of the buffer to be redrawn.
     */
    private static final void addRect(int layerId, int x, int y, int right, int bottom) {
        // rectCount is shared by all layers, so this entry goes at the next free index even when
        // other layers recorded areas earlier in the same pass; drawSprite resets the count for
        // layers with flag 128.
        int[] rect = layerRects[layerId][rectCount];
        rect[0] = x;
        rect[1] = y;
        rect[2] = right;
        rect[3] = bottom;
        rectCount++;
    }

    /**
     * Folds any index into 0..6, the size of each sound ring: 9 becomes 2 and -1 becomes 6.
     */
    private static final int wrapIndex7(int index) {
        while (index >= 7)
            index -= 7;
        
        while (index < 0)
            index += 7;
        
        return index;
    }

    private static final int rectBase(int subIndex, int index) {
        // Start of an entry in rectData, at 35 ints per slot and 5 per entry: slot 2, entry 3
        // starts at 70 + 15 = 85.
        return subIndex * 7 * 5 + index * 5;
    }
    

    private static boolean hasFlag(int layerId, int flags) {
        // Flags read from field 15: 1 and 2 wrap X and Y, 4 draws through the buffer, 8 counts Y
        // from the bottom, 16 and 32 clamp scrolling, 64 marks the buffer owner, 128 records
        // redraw areas, and 256 is tested alongside the wrap flags.
        return (layerData[layerId][15] & flags) != 0;
    }

    private static void setFlag(int layerId, int flags, boolean add) {
        // true sets the given bits and false clears them.
        if (add) {
            layerData[layerId][15] |= flags;
        } else {
            layerData[layerId][15] &= ~flags;
        }
    }

    /**
     * Y coordinates conversion for layers drawn bottom-up.
     */
    private static final int adjustY(int layerId, int y) {
        // With flag 8, Y is measured up from the bottom. For a 560 px map and a 320 px viewport,
        // 100 becomes 140; applying it twice returns the original value.
        return hasFlag(layerId, 8) ? layerData[layerId][6] - screenMetrics[1] - y : y;
    }

    /**
     * Layer tile value at a tile position.
     * @param layerId Layer ID
     * @param tileType 0 = tile index, 1 = flip value
     * @param col X coordinates
     * @param row Y coordinates
     * @return Tile index or flip value
     */
    private static int tileAt(int layerId, int tileType, int col, int row, boolean is16Bit) {
        // Tiles are stored row by row: with 50 columns, column 7 of row 3 is entry 157.
        int index = layerData[layerId][2] * row + col;
        return readTileData(layerId, tileType, index, false);
    }

    public static final InputStream openResource(Class loader, String s) {
        // Resources are looked up by name through DeviceIdProvider.getResourceAsStream.
        return com.solsatra.android.startup.DeviceIdProvider.getResourceAsStream(s);
    }

    private static int readTileData(int layerId, int tileType, int index, boolean is16Bit) {
        // 0 = type(byte), 1 = flip(2bit packed)
        if (is16Bit) {
            // 16-bit entries take two bytes each, read at index*2 and masked to an unsigned value.
            return GLLib.readShortAt(layerBytes[layerId][tileType], index << 1) & 0xffff;
        } else if (tileType == 1) {
            int flipByteIndex = index >> 2; // index / 4
            int flipShift = (index & 3) << 1; // (index % 4) * 2
            return layerBytes[layerId][tileType][flipByteIndex] >> flipShift & 0x3;
        } else
            return layerBytes[layerId][tileType][index] & 0xff;
        
    }

    /**
     * Draws a sprite frame into the layer buffer, wrapping around its edges.
     */
    private static void drawLayerTile(int unusedA, int layerId, BitmapFont attr, int unusedB, int index, int destX, int destY, int width, int height, int flags, boolean full) {
        // When no areas were recorded and no full draw was asked for, nothing in the buffer needs
        // redrawing.
        if (rectCount == 0 && !full)
            return;

        int[] data = layerData[layerId];
        int srcX2;
        int srcY2;
        int flipWidth;
        int flipHeight;

        if (0 == 0) {
            // Frame offset and size come from the source's frame data.
            srcX2 = attr.getFrameX(index);
            srcY2 = attr.getFrameY(index);
            flipWidth = attr.getFrameWidth(index);
            flipHeight = attr.getFrameHeight(index);

            // While render flag 13 is set, offsets and size are scaled by the transform value as a
            // percentage: at 150, a width of 20 becomes 30.
            if (GLLib.testRenderFlag(13)) {
                int boost = GLLib.getTransformValue(13, 1);
                srcX2 = srcX2 * boost / 100;
                srcY2 = srcY2 * boost / 100;
                flipWidth = flipWidth * boost / 100;
                flipHeight = flipHeight * boost / 100;
            }
        } else if (0 != 1 && 0 != 2 && 0 != 3) {
            srcX2 = 0;
            flipHeight = 0;
            flipWidth = 0;
            srcY2 = 0;
        } else {
            srcY2 = 0;
            srcX2 = 0;
            flipHeight = height;
            flipWidth = width;
        }

        // Flip bit 1 mirrors the X offset around the frame: offset 5 with width 20 becomes -25.
        if ((flags & 1) != 0) {
            srcX2 = -srcX2 - flipWidth;
        }

        if ((flags & 2) != 0) {
            srcY2 = -srcY2 - flipHeight;
        }

        int offsetY;
        int drawWidth;

        // Bit 4 swaps the axes, so the drawn width and height trade places.
        if ((flags & 4) != 0) {
            offsetY = srcX2;
            srcX2 = -srcY2 - flipHeight;
            drawWidth = flipHeight;
            flipHeight = flipWidth;
        } else {
            offsetY = srcY2;
            drawWidth = flipWidth;
        }

        // The destination Y is converted for layers counted from the bottom, matching the stored
        // scroll.
        destY = adjustY(layerId, destY);
        int scrollX = data[13];
        int scrollY = data[14];
        int dimA = screenMetrics[2];
        int dimB = screenMetrics[5];
        int remainderA = scrollX % dimA;
        int remainderB = scrollY % dimB;
        // Rounds the scroll down to a tile edge, negatives included: scroll 60 with 28 px tiles
        // gives 56, and scroll -10 gives -28.
        int lowerBound = scrollX - (remainderA < 0 ? dimA + remainderA : remainderA);
        int leftBound = scrollY - (remainderB < 0 ? dimB + remainderB : remainderB);
        // Sprite position relative to that tile-aligned scroll origin.
        int rightBound = destX - lowerBound;
        int bottomBound = destY - leftBound;

        // For wrapping or clamped layers, a negative origin is moved into the buffer: -28 with a
        // 532 px buffer becomes 504.
        if (hasFlag(layerId, 16 | 256 | 1) && lowerBound < 0) {
            lowerBound = (lowerBound % data[7]) + data[7];
        }

        if (hasFlag(layerId, 32 | 256 | 2) && leftBound < 0) {
            leftBound = (leftBound % data[8]) + data[8];
        }

        // The origin is now where the tile at the scroll position sits inside the buffer image.
        lowerBound %= data[7];
        leftBound %= data[8];
        // right padding = bufferWidth - remainder
        int paddingRight = data[7] - lowerBound;
        // bottom padding = bufferHeight - remainder
        int paddingBottom = data[8] - leftBound;
        // The buffer's clip is saved so that each quadrant can start from it, and it is restored
        // at the end.
        Graphics buffer = layerGraphics[layerId][0];
        int clipX = GLLib.clipXOf(buffer);
        int clipY = GLLib.clipYOf(buffer);
        int clipWidth = GLLib.clipWidthOf(buffer);
        int clipHeight = GLLib.clipHeightOf(buffer);
        int n = full ? 1 : rectCount;
        int bufferWidth = data[7];
        int bufferHeight = data[8];
        // BitmapFont's screen size is set to the buffer size while drawing into it, then set back
        // to the saved display size.
        int savedWidth = GLLib.getDisplayWidth();
        int savedHeight = GLLib.getDisplayHeight();
        BitmapFont.setScreenSize(bufferWidth, bufferHeight);
        int x = rightBound + srcX2;
        int y = bottomBound + offsetY;
        int x2 = drawWidth + x;
        int y2 = flipHeight + y;

        for (int cull = 0; cull < 1; cull++) {
            for (int i = 0; i < 1; i++) {
                // Sprites that lie wholly outside the buffer are skipped.
                if (x <= bufferWidth && y2 >= 0 && x2 >= 0 && y <= bufferHeight) {
                    int k = n;

                    // A full draw makes one pass without area tests; otherwise the sprite is drawn
                    // once for each recorded area it overlaps.
                    while (--k >= 0) {
                        int[] rect = null;

                        if (!full) {                     
                            rect = layerRects[layerId][k];
                            // Recorded areas are in buffer pixels; subtracting the origin, and
                            // adding the buffer size when the area lies before the origin, puts
                            // them in the sprite's coordinates.
                            int rectX = rect[0] - lowerBound;

                            if (rect[0] < lowerBound)
                                rectX += data[7];

                            if (x >= rectX + rect[2] || x2 < rectX)
                                continue;

                            int rectY = rect[1] - leftBound;

                            if (rect[1] < leftBound)
                                rectY += data[8];

                            if (y >= rectY + rect[3] || y2 < rectY)
                                continue;
                        }

                        // The buffer wraps on both axes. The view starts at the origin, so the
                        // parts of the sprite left of paddingRight and above paddingBottom go to
                        // the top-left quadrant, and the rest wrap to x or y 0.
                        if (x < paddingRight) {
                            if (y < paddingBottom) {
                                // top-left corner
                                GLLib.setClipRect(buffer, clipX, clipY, clipWidth, clipHeight);
                                GLLib.clipRect(buffer, lowerBound, leftBound, paddingRight, paddingBottom);

                                if (!full)
                                    GLLib.clipRect(buffer, rect[0], rect[1], rect[2], rect[3]);
                                
                                if (0 == 0)
                                    attr.drawModuleSized(buffer, index, lowerBound + x - srcX2, leftBound + y - offsetY, flags, width, height);
                                else if (0 == 1)
                                    GLLib.fillRect(buffer, lowerBound + x - srcX2, leftBound + y - offsetY, width, height);
                                else if (0 == 2)
                                    GLLib.drawRect(buffer, lowerBound + x - srcX2, leftBound + y - offsetY, width, height);
                                else if (0 == 3)
                                    GLLib.clearRect(buffer, lowerBound + x - srcX2, leftBound + y - offsetY, width, height);
                            }

                            // Parts past the bottom edge wrap to the top of the buffer. With
                            // origin y 300 in a 364 px buffer, paddingBottom is 64, and a sprite
                            // spanning 50 to 80 is drawn again 64 px higher.
                            if (y2 >= paddingBottom && leftBound != 0) {
                                // bottom-left corner
                                GLLib.setClipRect(buffer, clipX, clipY, clipWidth, clipHeight);
                                GLLib.clipRect(buffer, lowerBound, 0, paddingRight, leftBound);

                                if (!full)
                                    GLLib.clipRect(buffer, rect[0], rect[1], rect[2], rect[3]);
                                
                                if (0 == 0)
                                    attr.drawModuleSized(buffer, index, lowerBound + x - srcX2, y - offsetY - paddingBottom, flags, width, height);
                                else if (0 == 1)
                                    GLLib.fillRect(buffer, lowerBound + x - srcX2, y - offsetY - paddingBottom, width, height);
                                else if (0 == 2)
                                    GLLib.drawRect(buffer, lowerBound + x - srcX2, y - offsetY - paddingBottom, width, height);
                                else if (0 == 3)
                                    GLLib.clearRect(buffer, lowerBound + x - srcX2, y - offsetY - paddingBottom, width, height);
                            }
                        }

                        // Parts past the right edge wrap to x 0, drawn shifted left by
                        // paddingRight; this quadrant is skipped when the origin is already 0.
                        if (x2 >= paddingRight && lowerBound != 0) {
                            if (y < paddingBottom) {
                                // top-right corner
                                GLLib.setClipRect(buffer, clipX, clipY, clipWidth, clipHeight);
                                GLLib.clipRect(buffer, 0, leftBound, lowerBound, paddingBottom);

                                if (!full)
                                    GLLib.clipRect(buffer, rect[0], rect[1], rect[2], rect[3]);
                                
                                if (0 == 0)
                                    attr.drawModuleSized(buffer, index, x - srcX2 - paddingRight, leftBound + y - offsetY, flags, width, height);
                                else if (0 == 1)
                                    GLLib.fillRect(buffer, x - srcX2 - paddingRight, leftBound + y - offsetY, width, height);
                                else if (0 == 2)
                                    GLLib.drawRect(buffer, x - srcX2 - paddingRight, leftBound + y - offsetY, width, height);
                                else if (0 == 3)
                                    GLLib.clearRect(buffer, x - srcX2 - paddingRight, leftBound + y - offsetY, width, height);
                            }

                            if (y2 >= paddingBottom && leftBound != 0) {
                                // bottom-right corner
                                GLLib.setClipRect(buffer, clipX, clipY, clipWidth, clipHeight);
                                GLLib.clipRect(buffer, 0, 0, lowerBound, leftBound);

                                if (!full)
                                    GLLib.clipRect(buffer, rect[0], rect[1], rect[2], rect[3]);
                                
                                if (0 == 0) 
                                    attr.drawModuleSized(buffer, index, x - srcX2 - paddingRight, y - offsetY - paddingBottom, flags, width, height);
                                else if (0 == 1)
                                    GLLib.fillRect(buffer, x - srcX2 - paddingRight, y - offsetY - paddingBottom, width, height);
                                else if (0 == 2)
                                    GLLib.drawRect(buffer, x - srcX2 - paddingRight, y - offsetY - paddingBottom, width, height);
                                else if (0 == 3)
                                    GLLib.clearRect(buffer, x - srcX2 - paddingRight, y - offsetY - paddingBottom, width, height);
                            }
                        }
                    }
                }
            }
        }

        // Restores the clip that was saved before the quadrants.
        GLLib.setClipRect(buffer, clipX, clipY, clipWidth, clipHeight);
        BitmapFont.setScreenSize(savedWidth, savedHeight);
    }

    /**
     * Draws a block of tiles; with the buffer flag the position wraps inside the buffer image.
     */
    private static void drawTileRect(Graphics g, int layerId, int startCol, int startRow, int width, int height, int originX, int originY) {
        // Flag 4 places tiles by their wrapped position in the buffer; flags 1 and 2 wrap tile
        // columns and rows around the map.
        boolean bounded = hasFlag(layerId, 4);
        boolean wrapX = hasFlag(layerId, 1);
        boolean wrapY = hasFlag(layerId, 2);
        int tileCols = layerData[layerId][2];
        int tileRows = layerData[layerId][3];
        int tileW = screenMetrics[2];
        int tileH = screenMetrics[5];
        int totalTiles = tileCols * tileRows;

        if (bounded) {
            // Multiplication binds before %, so column 20 with 28 px tiles lands at 560 % 532 =
            // 28; column -1 gives -28, which becomes 504 below.
            originX += screenMetrics[2] * startCol % layerData[layerId][7];
            originY += screenMetrics[5] * startRow % layerData[layerId][8];

            if (originX < 0)
                originX += layerData[layerId][7];

            if (originY < 0)
                originY += layerData[layerId][8];
        }

        if (wrapX) {
            // startCol은 데이터 전체 열 기준 좌표 → 항상 유효 범위로 wrap
            while (startCol < 0)
                startCol += tileCols;

            while (startCol >= tileCols)
                startCol -= tileCols;
        } else if (!hasFlag(layerId, 16)) {
            if (startCol < 0) {
                // A block starting left of the map is moved right by the missing tiles: start -2
                // with extent 5 becomes start 0, extent 3, shifted 56 px.
                originX -= startCol * tileW;
                width = startCol + width;
                startCol = 0;
                if (bounded && originX >= layerData[layerId][7]) {
                    originX = 0;
                    startCol = 0;
                }
            }

            // width is an extent one less than the column count. With 50 columns, start 45 and
            // extent 10, it becomes 4, which draws columns 45 to 49.
            if (startCol + width >= tileCols)
                width = tileCols - startCol - 1;

            if (width < 0) return;
        }

        if (wrapY) {
            while (startRow < 0)
                startRow += tileRows;

            while (startRow >= tileRows)
                startRow -= tileRows;
        } else if (!hasFlag(layerId, 32)) {
            if (startRow < 0) {
                originY -= startRow * tileH;
                height = startRow + height;
                startRow = 0;
                if (bounded && originY >= layerData[layerId][8]) {
                    originY = 0;
                    startRow = 0;
                }
            }

            if (startRow + height >= tileRows) {
                height = tileRows - startRow - 1;
            }

            if (height < 0)
                return;
        }

        int y = originY;
        int x = originX;

        // Both loops run extent+1 times, so callers pass the last index minus the first.
        for (int row = height; row >= 0; row--) {
            int col2 = startCol;
            x = originX;

            for (int col = width; col >= 0; col--) {
                int data_index = startRow * tileCols + col2;

                // Only the upper end of the index is checked here.
                if (data_index < totalTiles) {
                    int type = readTileData(layerId, 0, data_index, false);

                    // Empty tiles (0xFF) draw nothing, but the position still advances.
                    if (type != 0xFF) {
                        int divisor = layerData[layerId][2];
                        int tileIndex = data_index % divisor;
                        int rowFloor = data_index / divisor;

                        int flags = 0;

                        // Flip values are read only when the layer has them; otherwise tiles draw
                        // unflipped.
                        if (layerBytes[layerId][1] != null){
                            flags = readTileData(layerId, 1, data_index, false);
                        }

                        // A source with no items draws a module sized to the tile. Otherwise
                        // drawFrame is used with the anchor moved: bit 1 adds a tile width, bit 2
                        // a tile height, and bit 4 shifts by a tile height in the flipped
                        // direction. At x 56 with flags 1, the anchor is 84.
                        if (layerSources[layerId].getItemCount() == 0) {
                            layerSources[layerId].drawModuleSized(g, type, x, y, flags, tileW, tileH);
                        } else {
                            int drawX = x;
                            int drawY = y;
                            if ((flags & 1) != 0)
                                drawX = x + tileW;

                            if ((flags & 2) != 0)
                                drawY = y + tileH;

                            int renderX = drawX;
                            if ((flags & 4) != 0) {
                                if ((flags & 1) != 0)
                                    renderX = drawX - tileH;
                                else
                                    renderX = drawX + tileH;
                            }

                            layerSources[layerId].drawFrame(g, type, renderX, drawY, flags);
                        }
                    }
                }

                x += tileW;
                col2++;
                // At the map's last column a non-wrapping layer ends the row; a wrapping one
                // continues from column 0.
                if (col2 >= tileCols) {
                    if (!wrapX)
                        break;
                    col2 = 0;
                }
                // In the buffer, drawing continues from x 0 after reaching the right edge.
                if (bounded && x >= layerData[layerId][7])
                    x = 0;
            }

            y += tileH;
            startRow++;
            // Rows stop at the map's last row or wrap to row 0, the same way columns do.
            if (startRow >= tileRows) {
                if (!wrapY)
                    break;
                startRow = 0;
            }
            if (bounded && y >= layerData[layerId][8])
                y = 0;
        }

        // After the loops, x and y are the end positions. An end past the origin means no wrap on
        // that axis, giving one span from the origin. Otherwise the span runs from the origin to
        // the buffer edge and a second span runs from 0.
        if (hasFlag(layerId, 128)) {
            // mark the drawn area, split where it wrapped around the buffer
            int endX;
            if (x > originX) {
                endX = x;
                x = 0;
            } else {
                endX = layerData[layerId][7];
            }
            int endY;
            if (y > originY) {
                endY = y;
                y = 0;
            } else {
                endY = layerData[layerId][8];
            }

            // Up to four areas: 0 at the origin, 1 the part wrapped to x 0, 2 the part wrapped to
            // y 0, 3 the corner. With origin x 504 and an end of 28, area 0 is 504 wide 28 and
            // area 1 is 0 wide 28.
            for (int i = 0; i < 4; i++) {
                if ((i != 1 && i != 3 || x != 0) && (i != 2 && i != 3 || y != 0)) {
                    boolean useLeft = (i == 0 || i == 2);
                    boolean useTop = (i == 0 || i == 1);
                    int x2 = useLeft ? endX - originX : x;
                    int y2 = useTop ? endY - originY : y;
                    addRect(layerId, useLeft ? originX : 0, useTop ? originY : 0, x2, y2);
                }
            }
        }
    }

    static void drawPixelsOrTile(Graphics g, int layerId, int col, int row, int x, int y) {
        // Draws the single map tile at col,row straight to g at x,y, skipping empty 0xFF tiles.
        int type = tileAt(layerId, 0, col, row, false);

        if (type != 0xFF) {
            BitmapFont attr = layerSources[layerId];
            int flipRow = adjustY(layerId, row);
            int flags = 0;
            if (layerBytes[layerId][1] != null)
                flags = tileAt(layerId, 1, col, flipRow, false);

            // Same drawing choice and anchor shifts as drawTileRect, using the screen's tile width
            // and height.
            if (attr.getItemCount() == 0) {
                attr.drawModule(g, type, x, y, flags);
            } else {
                if ((flags & 1) != 0) {
                    x += screenMetrics[2];
                }

                if ((flags & 2) != 0) {
                    y += screenMetrics[5];
                }

                if ((flags & 4) != 0) {
                    if ((flags & 1) != 0) {
                        x -= screenMetrics[5];
                    } else {
                        x += screenMetrics[5];
                    }
                }
                attr.drawFrame(g, type, x, y, flags);
            }
        }
    }

    /**
     * Draws a layer at an offset, or all layers but skipLayer when layerId is -1.
     * Buffered layers first refresh the tiles that scrolled into the buffer.
     */
    private static void drawSprite(Graphics g, int offsetX, int offsetY, int layerId) {
        // Returns until initTables has run.
        if (!layersReady)
            return;

        if (layerId == -1) {
            // Layers draw in index order, so later layers land on top of earlier ones in g.
            for (int i = 0; i < layerCount; i++) {
                if (i == skipLayer)
                    continue;

                drawSprite(g, offsetX, offsetY, i);
            }
        } else {
            int viewport_w = layerData[layerId][18];
            int viewport_h = layerData[layerId][19];

            // A zero viewport falls back to the screen size and is stored for next time.
            if (viewport_w == 0) {
                layerData[layerId][18] = screenMetrics[0];
                viewport_w = layerData[layerId][18];
            }

            if (viewport_h == 0) {
                layerData[layerId][19] = screenMetrics[1];
                viewport_h = layerData[layerId][19];
            }

            int[] data = layerData[layerId];

            if (data[0] == 1 && data[1] == 1) {
                // Drawing position is the scroll plus the extra offset in fields 16 and 17.
                int newX = data[13] + data[16];
                int newY = data[14] + data[17];

                if (hasFlag(layerId, 4)) {
                    int clipX = 0;
                    int clipY = 0;
                    int clipWidth = 0;
                    int clipHeight = 0;

                    // The target's clip is saved so it can be restored around each piece copied
                    // from the buffer.
                    if (GLLib.isTargetValid(g)) {
                        clipX = GLLib.clipXOf(g);
                        clipY = GLLib.clipYOf(g);
                        clipWidth = GLLib.clipWidthOf(g);
                        clipHeight = GLLib.clipHeightOf(g);
                    }

                    // The area list restarts for this pass, so drawLayerTile sees only what this
                    // refresh drew.
                    if (hasFlag(layerId, 128))
                        rectCount = 0;

                    // Negative positions are pushed down a tile before division so they land on
                    // the tile to the left: -10 gives -38/28 = -1, while 60 gives tile 2.
                    int remainderX = newX < 0 ? newX - screenMetrics[2] : newX;
                    int remainderY = newY < 0 ? newY - screenMetrics[5] : newY;
                    int newLeftTop = remainderX / screenMetrics[2];
                    int newTopLeft = remainderY / screenMetrics[5];
                    // Last column held in the buffer: 532/28 = 19 tiles, so a first column of 2
                    // holds columns 2 to 20.
                    int newRightBottom = data[7] / screenMetrics[2] + newLeftTop - 1;
                    int newBottomRight = data[8] / screenMetrics[5] + newTopLeft - 1;
                    // rows that newly came into the buffer
                    int rowEnd;
                    int rowStart;

                    // Works out which rows are new. Unchanged: none. Moved up: from the new top to
                    // the row above the old top, or every row if the ranges no longer overlap.
                    // Otherwise: from the row after the old bottom to the new bottom. Old 0..12
                    // and new 1..13 gives row 13 alone.
                    if (data[10] == newTopLeft && data[12] == newBottomRight) {
                        rowEnd = 0;
                        rowStart = 0;
                    } else if (data[10] >= newTopLeft && data[12] >= newBottomRight) {
                        if (data[10] > newBottomRight) {
                            rowEnd = newBottomRight;
                            rowStart = newTopLeft;
                        } else {
                            rowEnd = data[10] - 1;
                            rowStart = newTopLeft;
                        }
                    } else if (data[12] < newTopLeft) {
                        rowEnd = newBottomRight;
                        rowStart = newTopLeft;
                    } else {
                        rowStart = data[12] + 1;
                        rowEnd = newBottomRight;
                    }

                    // New columns follow the same rules; old columns 2..20 and new 3..21 give
                    // column 21 alone.
                    if (data[9] != newLeftTop || data[11] != newRightBottom) {
                        // columns that newly came into the buffer
                        int colEnd;
                        int colStart;
                        if (data[9] >= newLeftTop && data[11] >= newRightBottom) {
                            if (data[9] > newRightBottom) {
                                colEnd = newRightBottom;
                                colStart = newLeftTop;
                            } else {
                                colEnd = data[9] - 1;
                                colStart = newLeftTop;
                            }
                        } else if (data[11] < newLeftTop) {
                            colEnd = newRightBottom;
                            colStart = newLeftTop;
                        } else {
                            colStart = data[11] + 1;
                            colEnd = newRightBottom;
                        }

                        // The column strip covers only rows that the row strip will not redraw.
                        // When the new rows are on top it starts below them; otherwise it drops
                        // them from the bottom. A complete row change leaves -1, which skips the
                        // strip.
                        int newBottomRight1 = newBottomRight - newTopLeft;
                        int startY;
                        if (data[10] == newTopLeft && data[12] == newBottomRight) {
                            startY = newTopLeft;
                        } else if (data[10] >= newTopLeft && data[12] >= newBottomRight) {
                            startY = rowEnd - rowStart + 1 + newTopLeft;
                            newBottomRight1 -= rowEnd - rowStart + 1;
                        } else {
                            startY = newTopLeft;
                            newBottomRight1 -= rowEnd - rowStart + 1;
                        }

                        if (newBottomRight1 >= 0) {
                            drawTileRect(layerGraphics[layerId][0], layerId, colStart, startY, colEnd - colStart, newBottomRight1,
                                    0, 0);
                        }

                        // The buffer now holds the new column range.
                        data[9] = newLeftTop;
                        data[11] = newRightBottom;
                    }

                    if (data[10] != newTopLeft || data[12] != newBottomRight) {
                        // New rows are drawn across every column in the buffer; origin 0,0 works
                        // because the buffer flag places each tile by its wrapped position.
                        drawTileRect(layerGraphics[layerId][0], layerId, newLeftTop, rowStart, newRightBottom - newLeftTop,
                                rowEnd - rowStart, 0, 0);
                        data[10] = newTopLeft;
                        data[12] = newBottomRight;
                    }

                    // A null target only refreshes the buffer.
                    if (g != null) {
                        // A layer that neither wraps nor clamps stops at the map edge, and the
                        // overshoot moves the draw offset: a position of -20 draws at 0 with the
                        // offset raised by 20. Other layers bring negative positions into the
                        // buffer instead.
                        if (!hasFlag(layerId, 1 | 16 | 256)) {
                            if (newX < 0) {
                                offsetX -= newX;
                                newX = 0;
                            } else if (newX > data[5] - viewport_w) {
                                offsetX -= newX - (data[5] - viewport_w);
                                newX = data[5] - viewport_w;
                            }
                        } else {
                            while (newX < 0)
                                newX += data[7];
                        }

                        if (!hasFlag(layerId, 2 | 32 | 256)) {
                            if (newY < 0) {
                                offsetY -= newY;
                                newY = 0;
                            } else if (newY > data[6] - viewport_h) {
                                offsetY -= newY - (data[6] - viewport_h);
                                newY = data[6] - viewport_h;
                            }
                        } else {
                            while (newY < 0)
                                newY += data[8];
                        }

                        // copy the buffer to the screen, in up to four parts where it wraps
                        int startX = newX % data[7];
                        int startY = newY % data[8];
                        int startWidth = (newX + viewport_w) % data[7];
                        int startHeight = (newY + viewport_h) % data[8];
                        GLLib.setClipRect(g, clipX, clipY, clipWidth, clipHeight);

                        // A view that does not wrap is copied in one piece. With newX 600, a 532
                        // px buffer and a 480 px view, the start is 68 and the end is 16, so 464
                        // px are copied from 68 and 16 px from 0, placed 464 px further right.
                        if (startWidth > startX) {
                            if (startHeight > startY) {
                                drawRegion(g, layerId, startX, startY, viewport_w, viewport_h, offsetX, offsetY,
                                        clipX, clipY, clipWidth, clipHeight);
                            } else {
                                drawRegion(g, layerId, startX, startY, viewport_w, viewport_h - startHeight, offsetX, offsetY,
                                        clipX, clipY, clipWidth, clipHeight);
                                GLLib.setClipRect(g, clipX, clipY, clipWidth, clipHeight);
                                drawRegion(g, layerId, startX, 0, viewport_w, startHeight, offsetX, viewport_h - startHeight + offsetY,
                                        clipX, clipY, clipWidth, clipHeight);
                            }
                        } else if (startHeight > startY) {
                            drawRegion(g, layerId, startX, startY, viewport_w - startWidth, viewport_h, offsetX, offsetY,
                                    clipX, clipY, clipWidth, clipHeight);
                            GLLib.setClipRect(g, clipX, clipY, clipWidth, clipHeight);
                            drawRegion(g, layerId, 0, startY, startWidth, viewport_h, viewport_w - startWidth + offsetX, offsetY,
                                    clipX, clipY, clipWidth, clipHeight);
                        } else {
                            drawRegion(g, layerId, startX, startY, viewport_w - startWidth, viewport_h - startHeight, offsetX, offsetY,
                                    clipX, clipY, clipWidth, clipHeight);
                            GLLib.setClipRect(g, clipX, clipY, clipWidth, clipHeight);
                            drawRegion(g, layerId, startX, 0, viewport_w - startWidth, startHeight, offsetX, viewport_h - startHeight + offsetY,
                                    clipX, clipY, clipWidth, clipHeight);
                            GLLib.setClipRect(g, clipX, clipY, clipWidth, clipHeight);
                            drawRegion(g, layerId, 0, startY, startWidth, viewport_h - startHeight, viewport_w - startWidth + offsetX, offsetY,
                                    clipX, clipY, clipWidth, clipHeight);
                            GLLib.setClipRect(g, clipX, clipY, clipWidth, clipHeight);
                            drawRegion(g, layerId, 0, 0, startWidth, startHeight, viewport_w - startWidth + offsetX, viewport_h - startHeight + offsetY,
                                    clipX, clipY, clipWidth, clipHeight);
                        }
                        // Leaves the target with the clip it had on entry.
                        GLLib.setClipRect(g, clipX, clipY, clipWidth, clipHeight);
                    }
                } else if (g != null) {
                    // draw the visible tiles straight to the target
                    int remainderX = newX < 0 ? newX - screenMetrics[2] : newX;
                    int remainderY = newY < 0 ? newY - screenMetrics[5] : newY;
                    int newLeftTop = remainderX / screenMetrics[2];
                    int newTopLeft = remainderY / screenMetrics[5];
                    // Columns needed to cover the viewport, rounded up: 480/28 = 17, and 476 < 480
                    // gives 18. As an extent this draws 19 columns, which covers a partly scrolled
                    // tile.
                    int newRightBottom = viewport_w / screenMetrics[2];

                    if (screenMetrics[2] * newRightBottom < viewport_w)
                        newRightBottom++;

                    int newBottomRight1 = viewport_h / screenMetrics[5];

                    if (screenMetrics[5] * newBottomRight1 < viewport_h)
                        newBottomRight1++;

                    // The origin is the first tile's edge minus the scroll: with scroll 60, tile 2
                    // starts at 56 - 60 = -4.
                    drawTileRect(g, layerId, newLeftTop, newTopLeft, newRightBottom, newBottomRight1,
                            screenMetrics[2] * newLeftTop - newX + offsetX, screenMetrics[5] * newTopLeft - newY + offsetY);
                }
            }
        }
    }

    /**
     * Copies part of the layer buffer to the target when it meets the clip area.
     */
    private static void drawRegion(Graphics g, int layerId, int srcX, int srcY, int width, int height,
            int destX, int destY, int clipX, int clipY, int clipWidth, int clipHeight) {
        // Copies only when the piece overlaps the saved clip; the image is offset so that buffer
        // point srcX,srcY lands on destX,destY. Callers restore the clip before each call.
        if (destX <= clipX + clipWidth && destY <= clipY + clipHeight && destX + width >= clipX && destY + height >= clipY) {
            GLLib.clipRect(g, destX, destY, width, height);
            GLLib.drawImageAligned(g, layerImages[layerId][0], destX - srcX, destY - srcY, 20);
        }
    }

    /**
     * Allocates the layer tables.
     */
    static void initTables(int cN, int gameWidth, int gameHeight, int remapCount) {
        // Must run before any other layer method, since only this sets layersReady.
        screenMetrics = new int[8];
        layerData = new int[layerCount][layerFieldCount];
        layerImages = new Image[layerCount][1];
        layerGraphics = new Graphics[layerCount][1];
        layerBytes = new byte[layerCount][2][];
        layerSources = new BitmapFont[layerCount];
        // Tile width and height both 28; screenMetrics[2] and [5] are read throughout as the tile
        // size.
        screenMetrics[2] = 28;
        screenMetrics[4] = 0;
        screenMetrics[5] = 28;
        screenMetrics[7] = 0;
        layerRects = new int[layerCount][maxRects][4];
        // Viewport 480x320, used as the default layer viewport and as the basis of the buffer
        // size.
        screenMetrics[0] = 480;
        screenMetrics[1] = 320;
        layersReady = true;
    }

    /**
     * Forces the whole layer buffer to be redrawn.
     */
    static void resetDirtyRect(int layerId) {
        if (!layersReady)
            return;

        // Clears the held tile range, so the next drawSprite treats the visible rows and columns
        // as new and redraws them.
        layerData[layerId][9] = -1;
        layerData[layerId][10] = -1;
        layerData[layerId][11] = -1;
        layerData[layerId][12] = -1;
    }

    static void allocateLayer(int layerId) {
        // Unlike initLayer's reset, this gives the layer new empty image arrays, dropping its
        // buffer or its share of layer 0's.
        resetLayer(layerId, true);
    }

    private static void resetLayer(int layerId, boolean newBuffers) {
        if (!layersReady)
            return;

        // A fresh field array clears the enable fields, flags, scroll and held range, so
        // drawSprite skips the layer until initLayer runs again.
        layerData[layerId] = new int[layerFieldCount];

        if (newBuffers) {
            layerImages[layerId] = new Image[1];
            layerGraphics[layerId] = new Graphics[1];
        }

        layerBytes[layerId] = new byte[2][];
        layerSources[layerId] = null;
    }

    private static void createLayerImage(int layerId) {
        try {
            // The image takes its size from buffer fields 7 and 8, so initLayer sets those first.
            layerImages[layerId][0] = Image.createEmpty(layerData[layerId][7], layerData[layerId][8]);
            layerGraphics[layerId][0] = layerImages[layerId][0].getGraphics();
        } catch (Exception ignore) {
        }
    }

    static final void drawLayer(int layerId, BitmapFont attr, int index, int x, int y, int flags, boolean check) {
        // Zero width and height are passed through; with check true the sprite is drawn in full,
        // otherwise only where areas were recorded.
        drawLayerTile(0, layerId, attr, 0, index, x, y, 0, 0, flags, check);
    }

    static final void drawAll(Graphics g, int layerId) {
        // Passing -1 draws every layer except skipLayer at no offset.
        drawSprite(g, 0, 0, layerId);
    }

    static final int getScrollX(int unused) {
        // Reads layer 0 whatever layer is asked for.
        return layerData[0][13];
    }

    static final int getScrollY(int unused) {
        // Undoes adjustY for layer 0, so callers get a top-down value.
        return hasFlag(0, 8) ? layerData[0][6] - screenMetrics[1] - layerData[0][14] : layerData[0][14];
    }

    static final int getMapWidth(int unused) {
        return layerData[0][5];
    }

    static final int getMapHeight(int unused) {
        return layerData[0][6];
    }

    static final int getLayer2Columns(int unused) {
        // Tile column and row counts of layer 2.
        return layerData[2][2];
    }

    static final int getLayer2Rows(int unused) {
        return layerData[2][3];
    }

    static final Image getBufferImage(int unused) {
        // Layer 0's buffer, which other initialized layers share.
        return layerImages[0][0];
    }

    static final Graphics getBufferGraphics(int unused) {
        return layerGraphics[0][0];
    }
    
    /** Base frame delay */
    private static int frameDelayBase;

    // ========== sound methods start here ==========

    static void initSoundSystem(int unused) {
        // Six slots and 61 sound ids; each slot's queue holds 7 entries of 5 ints, 210 ints in
        // all.
        slotPlayers = new Player[maxSlots];
        preloadedPlayers = new Player[61];
        playingIds = new int[maxSlots];
        playingPriority = new int[maxSlots];
        slotState = new int[maxSlots];
        playingVolume = new int[maxSlots];
        playingLoops = new int[maxSlots];
        rectData = new int[maxSlots * 7 * 5];
        rectHead = new int[maxSlots];
        rectSize = new int[maxSlots];
        commandBuffer = new int[6];

        for (int i = 0; i < maxSlots; i++) {
            // Slots start empty, with empty queues.
            playingIds[i] = -1;
            rectHead[i] = 0;
            rectSize[i] = 0;
        }

        soundSlotCount = 61;
        soundData = new byte[61][];
        soundTypes = new int[soundSlotCount];
        masterVolume = 100;
        soundReady = true;
    }

    static void loadSound(byte[] soundData, int type, int index, boolean unusedFlag, int unusedValue) {
        // Ignored before initSoundSystem or when there are no bytes.
        if (!soundReady)
            return;
        
        if (soundData == null || soundData.length <= 0)
            return;
        
        TileMapManager.soundData[index] = soundData;
        soundTypes[index] = type;
        // The player is realized and prefetched here, so starting it later skips that setup.
        preloadedPlayers[index] = PlayerManager.createPlayerForTempFile(new ByteArrayInputStream(TileMapManager.soundData[index]), GLLib.getContentType(soundTypes[index]));
        preloadedPlayers[index].realize();
        preloadedPlayers[index].prefetch();
        // The bytes are dropped once the player exists; releaseSound closes the player.
        TileMapManager.soundData[index] = null;
    }

    static final void stopSlot(int slot) {
        // Queues command 4; the slot stops at the next processSoundQueue.
        queueSound(slot, 4, -1, -1, -1, -1);
    }

    protected static boolean isPlaying(int slot) {
        if (!soundReady)
            return false;

        // Slots out of range or without a player report false; otherwise the result is true only
        // when getState() returns 400.
        if (slot >= TileMapManager.maxSlots || TileMapManager.slotPlayers[slot] == null)
            return false;

        return TileMapManager.slotPlayers[slot].getState() == 400;
    }
    
    static int getSlotId(int slot) {
        if (!soundReady)
            return -1;

        // -1 before setup or when the slot is empty.
        return playingIds != null ? playingIds[slot] : -1;
    }

    static final int getQueueSize(int slot) {
        return rectSize[slot];
    }

    static void releaseSound(int soundId) {
        if (!soundReady)
            return;

        // Negative ids are ignored.
        if (soundId < 0)
            return;

        soundData[soundId] = null;

        if (preloadedPlayers != null && preloadedPlayers[soundId] != null) {

            // Closing the preloaded player also ends any slot using it, so those slots are cleared
            // below without being stopped.
            preloadedPlayers[soundId].close();

        }

        TileMapManager.preloadedPlayers[soundId] = null;

        for (int slot = 0; slot < TileMapManager.maxSlots; slot++) {
            if (soundId == getSlotId(slot)) {
                slotState[slot] = 0;
                TileMapManager.slotPlayers[slot] = null;
            }
        }
    }

    static final Player getPlayer(int slot) {
        return slotPlayers[slot];
    }

    private static void queueSound(int slot, int command, int soundId, int priority, int volume, int loop) {
        pushCommand(slot, command, soundId, priority, volume, loop);
    }

    /**
     * Appends a command to the slot queue, dropping older entries of the same command
     * (for play commands only those of equal or higher priority).
     */
    private static void pushCommand(int slot, int command, int soundId, int priority, int volume, int loop) {
        if (!soundReady)
            return;

        // The tail follows the newest entry: head 5 with 3 entries gives tail 1.
        int head = rectHead[slot];
        int count = rectSize[slot];
        int tail = wrapIndex7(head + count);
        // Walks the queued entries from newest to oldest and cancels older entries of the same
        // command by setting them to 0, which processSoundQueue ignores. For commands 1 and 3,
        // only entries whose priority is at least the new one are cancelled.
        for (int i = 0; i < count; i++) {
            int oldBase = rectBase(slot, wrapIndex7(tail - i - 1));
            if (rectData[oldBase] == command)
                if (command == 3 || command == 1) {
                    if (rectData[oldBase + 2] >= priority)
                        rectData[oldBase] = 0;
                } else {
                    rectData[oldBase] = 0;
                }
        }
        // Entry layout: command, sound id, priority, volume, loop.
        int base = rectBase(slot, tail);
        rectData[base] = command;
        rectData[base + 1] = soundId;
        rectData[base + 2] = priority;
        rectData[base + 3] = volume;
        rectData[base + 4] = loop;
        rectSize[slot]++;
    }

    static void playSound(int slot, int soundId, int loop, int volume, int priority) {
        // Negative ids and zero volume queue nothing; the arguments are reordered into the entry
        // layout of priority, volume, loop.
        if (soundId >= 0 && volume != 0)
            queueSound(slot, 3, soundId, priority, volume, loop);
    }

    /**
     * Takes the next command of a slot queue; dest[5] receives the queue size before taking.
     */
    private static void readRect(int slot, int[] dest) {
        // A size of 0 leaves dest[0..4] as they were, so callers must test dest[5].
        dest[5] = rectSize[slot];
        if (dest[5] > 0) {
            int base = rectBase(slot, rectHead[slot]);
            System.arraycopy(rectData, base, dest, 0, 5);
            // The head moves to the next entry, wrapping after entry 6.
            rectHead[slot] = wrapIndex7(rectHead[slot] + 1);
            rectSize[slot]--;
        }
    }

    private static void releaseSlot(int slot) {
        if (!soundReady)
            return;

        if (slotPlayers[slot] != null) {
            // The player is always stopped but closed only when it is not a preloaded one, so
            // preloaded players stay usable.
            slotPlayers[slot].stop();
            int oldID = playingIds[slot];
            if (oldID < 0 || preloadedPlayers[oldID] == null) {
                slotPlayers[slot].close();
            }
            slotPlayers[slot] = null;
        }
        slotState[slot] = 0;
        playingIds[slot] = -1;
    }

    /**
     * Puts the player of a sound into a slot unless a higher priority sound plays there.
     */
    private static void prepareSlot(int slot, int soundId, int priority) {
        // A started sound with a lower priority value than the request is kept: playing at 1, a
        // request at 3 is refused and a request at 0 replaces it. Asking again for the sound
        // already bound also changes nothing.
        if (slotState[slot] == 2 && playingPriority[slot] < priority || playingIds[slot] == soundId
                && slotState[slot] != 0) {
            return;
        }

        int oldID = playingIds[slot];
        releaseSlot(slot);
        // The preloaded player is used first; a new player is built from raw bytes only when none
        // exists.
        TileMapManager.slotPlayers[slot] = TileMapManager.preloadedPlayers[soundId];

        if (TileMapManager.slotPlayers[slot] == null) {

            // Without bytes the slot stays empty, since releaseSlot has already cleared it.
            if (soundData[soundId] == null) {
                return;
            }

            TileMapManager.slotPlayers[slot] = PlayerManager.createPlayerForTempFile(new ByteArrayInputStream(TileMapManager.soundData[soundId]), GLLib.getContentType(soundTypes[soundId]));
        }

        if (TileMapManager.slotPlayers[slot] != null) {
            slotState[slot] = 1;
            playingIds[slot] = soundId;
            // The previous sound's preloaded player is stopped when its state still reads 400.
            if (oldID >= 0 && oldID < soundSlotCount && (!soundReady ? -1
                    : oldID >= 0 && oldID < soundSlotCount && preloadedPlayers != null && preloadedPlayers[oldID] != null
                            ? preloadedPlayers[oldID].getState() : -1) == 400) {
                TileMapManager.preloadedPlayers[oldID].stop();
            }
        }
    }

    static void processSoundQueue() {
        if (!soundReady)
            return;

        // Each slot takes its first command here; slots with empty queues are skipped.
        for (int slot = 0; slot < maxSlots; slot++) {
            readRect(slot, commandBuffer);
            if (commandBuffer[5] <= 0)
                continue;

            // A slot marked started whose player has stopped drops back to 1, so prepareSlot's
            // priority rule no longer protects it.
            if (slotState[slot] == 2) {
                boolean playing = false;
                try {
                    playing = isPlaying(slot);
                } catch (Exception e) {
                }
                if (!playing)
                    slotState[slot] = 1;
            }

            // Drains every command queued for the slot in one call. Commands are 1 prepare, 2
            // release, 3 play, 4 stop, 5 pause and 6 resume; cancelled entries (0) fall to
            // default.
            while (commandBuffer[5] > 0) {
              try
              {
                switch (commandBuffer[0]) {
                    case 1:
                        prepareSlot(slot, commandBuffer[1], commandBuffer[2]);
                        break;

                    case 2:
                        releaseSlot(slot);
                        break;

                    case 3: {
                        int soundId = commandBuffer[1];
                        int priority = commandBuffer[2];
                        int volume = commandBuffer[3];
                        int loop = commandBuffer[4];

                        // While muted, play commands are taken from the queue without sound.
                        if (!GLLib.soundMuted) {
                            prepareSlot(slot, soundId, priority);
                            if (!GLLib.soundMuted && slotState[slot] == 1 && TileMapManager.slotPlayers[slot] != null) {
                                // A loop value of 0 becomes -1 for setLoopCount; other values pass
                                // through.
                                if (loop == 0)
                                    TileMapManager.slotPlayers[slot].setLoopCount(-1);
                                else
                                    TileMapManager.slotPlayers[slot].setLoopCount(loop);

                                VolumeControl volumeControl = (VolumeControl) (((Controllable) TileMapManager.slotPlayers[slot]).getControl("VolumeControl"));
                                // Master and play volumes are percentages multiplied together: 100
                                // and 80 give 100*80*100/10000 = 80.
                                volumeControl.adjustLevel(masterVolume * volume * 100 / 10000);
                                // Play always restarts from the beginning.
                                TileMapManager.slotPlayers[slot].setMediaTime(0L);
                                TileMapManager.slotPlayers[slot].start();
                                slotState[slot] = 2;
                                playingVolume[slot] = volume;
                                playingLoops[slot] = loop;
                                playingPriority[slot] = priority;
                                playingIds[slot] = soundId;
                            }
                        }
                        break;
                    }

                    case 4:
                        // Stop only acts on a slot with a player, and ends with the slot empty
                        // through releaseSlot.
                        if (slotPlayers[slot] != null) {
                            slotPlayers[slot].stop();
                            slotState[slot] = 1;
                            releaseSlot(slot);
                        }
                        break;

                    case 5:
                        // Pause applies only to a started slot; resume below applies only to a
                        // paused one.
                        if (slotState[slot] == 2 && TileMapManager.slotPlayers[slot] != null) {
                            TileMapManager.slotPlayers[slot].stop();
                            slotState[slot] = 3;
                        }
                        break;

                    case 6:
                        if (slotState[slot] == 3 && TileMapManager.slotPlayers[slot] != null) {
                            TileMapManager.slotPlayers[slot].start();
                            slotState[slot] = 2;
                        }
                        break;

                    default:
                        break;
                }
              }
             catch (Exception ignore) 
                {
                }
                // Takes the next command; its size field ends the loop once the queue is empty.
                readRect(slot, commandBuffer);
            }

        }
    }

    /**
     * Stops the sounds of all slots.
     */
    static void restartSound() {
        // Queues a stop for every slot and processes the queues at once, so all sounds end before
        // this returns.
        for (int i = 0; i < maxSlots; i++)
            stopSlot(i);

        processSoundQueue();
    }

    static void safeRestartSound() {
        // Any exception from the stop pass is discarded.
        try {
            restartSound();
        } catch (Exception ignore) {
        }
    }
}
