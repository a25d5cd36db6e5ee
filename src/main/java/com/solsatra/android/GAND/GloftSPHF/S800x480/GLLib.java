/*
 * Serves as the base game canvas and as a shared static toolkit. A loop in run, either on its own
 * thread or reposted to the scene manager on each pass, requests repaints and paces ticks. Each
 * paint latches key and pointer events into per-frame state, measures the frame time, points the
 * static graphics target at the screen or at an off-screen effect image, calls the subclass's
 * updateGame, and copies the effect image back to the screen when it was drawn to. The static
 * helpers cover fixed-point trigonometry, a pack reader that seeks entries across split files and
 * unpacks LZMA entries, a parser for serialized arrays, string tables, chunked record storage,
 * XXTEA encryption, pixel effects, and billing calls forwarded to IapManager or LegacyBilling.
 * Most state is static and shared: packStream and packStreamPos must change together, openPack
 * must come before entry reads, loadMathTables before sin and cos, initFx before effect calls, and
 * startGame before random values are drawn.
 */
package com.solsatra.android.GAND.GloftSPHF.S800x480;

import app.graphics.GameCanvas;
import app.graphics.Graphics;
import app.graphics.Image;
import app.graphics.MenuItem;
import app.graphics.SceneManager;
import app.lifecycle.Platform;
import app.recordstore.RecordStore;
import app.recordstore.RecordStoreException;
import com.solsatra.android.support.DeviceIdProvider;
import com.solsatra.iap.IapManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.Hashtable;
import java.util.Random;

/**
 * Almost all state is static, so the class acts as one shared engine: the constructor stores
 * itself in instance2 and overwrites the static platform and scene references for every instance.
 */
public abstract class GLLib extends GameCanvas implements Runnable {
    /**
     * Per-pack arrays of decoded strings, filled by cacheStringPack when GameConfig.cacheStrings
     * is set. getString reads a pack from here once its entry is non-null, and unloadStringPack
     * clears it.
     */
    private static String[][] cachedStringPacks;
    /**
     * In-memory pack image that openStream reads from when packSource is 3, starting at
     * packDataOffset; closePack drops it only for that source.
     */
    private static byte[] packData;
    private static int packDataOffset;
    private static int fxAreaX;
    private static int fxAreaY;
    private static int pointerX;
    private static int pointerY;
    private static int lastPointerX;
    private static int lastPointerY;
    static GLLib instance2;
    /**
     * Snapshot of pressedKeys taken at the start of each paint in bitmask mode. It lets the game
     * see presses that arrived since the last frame even though pressedKeys is then cleared; bit n
     * stands for the value n returned by mapKeyCode.
     */
    private static int framePressedKeys;
    private static int frameHeldKeys;
    /**
     * Live bitmask set by keyPressed and cleared by keyReleased; unlike pressedKeys, it keeps a
     * bit for as long as the key is down.
     */
    private static int heldKeys;
    private static int pressedKeys;
    private static int releasedKeys;
    private static int stringCount;
    /**
     * Single-pack string table: stringData holds every string's bytes back to back, and
     * stringOffsets has stringCount + 1 entries, so string i spans stringOffsets[i] up to
     * stringOffsets[i + 1].
     */
    private static byte[] stringData;
    private static int[] stringOffsets;
    /**
     * Decoded strings that getString uses instead of stringData once cacheAllStrings has run.
     */
    private static String[] stringCache;
    static boolean paused;
    /**
     * Loop state: -1 means stopped and makes run exit and destroy the app, 0 means running.
     * startGame only acts while it is negative.
     */
    private static int gameState;
    private static long currentTime;
    static boolean resumed;
    private static SceneManager sceneManager;
    /**
     * Re-entry guard for paint. It starts true, so paints are ignored until run clears it, and
     * paint holds it true while a frame is being updated.
     */
    private static boolean isPainting;
    static Platform platform;
    /**
     * Milliseconds between the last two painted frames, clamped to 0..1000 in paint; it is only
     * updated when GameConfig.vibrateEnabled is set.
     */
    static int frameDelta;
    private static long lastFrameTime;
    private static int totalTime;
    static int frameCount2;
    /**
     * Per-key frame counters used when GameConfig.keyRepeatEnabled is set. A positive count is the
     * number of frames the key has been down, a negative one marks a release not yet consumed, and
     * previousKeyCounts holds the values from before the current frame.
     */
    private static byte[] previousKeyCounts;
    private static byte[] keyCounts;
    private static int inputBlockTimer;
    /**
     * Scratch buffer for skipPackBytes, allocated once at GameConfig.skipChunkSize bytes.
     */
    private static byte[] skipBuffer;
    /**
     * Byte strings loaded once by loadRawStrings and decoded on demand by getRawString.
     */
    private static byte[][] rawStrings;
    /**
     * LZMA decoder state shared between readPackData and decodeBit: the compressed input and read
     * position, the 32-bit range and code values held in longs, the output buffer, and the
     * adaptive probability table. They are set up only for the length of one decode.
     */
    private static byte[] lzmaInput;
    private static int lzmaInputLength;
    private static long rangeSize;
    private static long rangeCode;
    private static byte[] lzmaOutput;
    private static int lzmaInputPos;
    private static short[] lzmaProbs;
    /**
     * Earliest currentTime at which vibrate may fire again.
     */
    private static long nextVibrateTime;
    /**
     * Multi-pack string tables. stringPackSlots maps a load slot to the pack number it holds (-1
     * when free), and the other three arrays are indexed by pack number.
     */
    private static int[] stringPackSlots;
    private static byte[][] packStringData;
    private static int[] packStringCounts;
    private static int[][] packStringOffsets;
    private static RecordStore recordStore;
    /**
     * Solid-color tile cache used by setFillColor and fillArea. fillSlot is the slot of the
     * current fill color, and each slot keeps its color, its tile pixels and, when
     * GameConfig.fillWithImages is set, an image made from them.
     */
    private static int fillSlot;
    private static int[] fillColors;
    private static int[][] fillPixels;
    private static Image[] fillImages;
    /**
     * Key translation tables: keyMap is checked first and gameKeyMap only when keyMap has no
     * entry. Both map a platform key code to a small game key number.
     */
    private static Hashtable keyMap;
    private static Hashtable gameKeyMap;
    private static Random random;
    /**
     * Outputs of bezier for the last point evaluated.
     */
    static int bezierX;
    static int bezierY;
    /**
     * Quarter-turn lookup table indexed from 0 to angle90 and loaded by loadMathTables; sin and
     * cos need it loaded first.
     */
    private static int[] sinTable;
    /**
     * Built lazily by atan2 on its first call when GameConfig.useAtanTable is set. Entry i is the
     * angle atanSearch gives for the vector (trigScale, i).
     */
    private static int[] atanTable;
    /**
     * Pack reader state: the base name and current stream, the total entry count, the first entry
     * index of each file of the pack, the offset table of the open file, which file is open, and
     * the format and compression flag of the entry last seeked.
     */
    private static String packName;
    private static InputStream packStream;
    /**
     * Where openStream gets bytes: 1 reads a resource, 3 reads packData, and 2 yields no stream.
     */
    private static int packSource;
    /**
     * Bytes consumed from packStream since it was opened. Every read and skip helper advances it,
     * so seekPackEntry can tell whether to skip forward or reopen.
     */
    private static int packStreamPos;
    private static short packEntryCount;
    private static int[] packOffsets;
    private static short packFileCount;
    private static short[] packFileStarts;
    private static int packFileIndex;
    static int packEntryFormat;
    private static boolean packEntryCompressed;
    private static boolean[] pointerPressedFlags;
    private static boolean[] pointerReleasedFlags;
    private static boolean[] pointerDraggedFlags;
    /**
     * Outputs of the last drawPixelsFx or applyBlend call: whether alpha applies, the pixel size
     * after transforms, the draw position and the scaled size.
     */
    static boolean fxProcessAlpha;
    static int fxWidth;
    static int fxHeight;
    static int fxX;
    static int fxY;
    static int fxScaledWidth;
    static int fxScaledHeight;
    private static int fxAreaWidth;
    private static int fxAreaHeight;
    private static int fxTime;
    /**
     * Primary pointer state as read by the isPointer methods: 0 idle, 1 pressed, 2 released, 3
     * dragged, 4 held.
     */
    private static int pointerState;
    /**
     * Event flags raised by the pointer callbacks; paint latches them into pointerState and then
     * clears them.
     */
    private static boolean pointerPressedFlag;
    private static boolean pointerReleasedFlag;
    private static boolean pointerDraggedFlag;
    /**
     * Index of the pointer that the next pointer callback applies to, set through
     * Pointer_SetCurrentPointer.
     */
    static int currentPointer;
    /**
     * Per-pointer positions when GameConfig.smsTimeoutSec is above 1. pointersX and pointersY are
     * written by the callbacks, the framePointers arrays hold the values latched this frame, and
     * the previousPointers arrays hold those from the frame before.
     */
    static int[] pointersX;
    static int[] pointersY;
    private static int[] previousPointersX;
    private static int[] previousPointersY;
    private static int[] pointerStates;
    private static int[] framePointersX;
    private static int[] framePointersY;
    /**
     * Current drawing target for the static drawing helpers; paint points it at the screen or at
     * the effect image.
     */
    public static Graphics graphics = null;
    private static Graphics currentGraphics = null;
    private static Graphics screenGraphics = null;
    private static int screenWidth = GameConfig.screenWidth;
    private static int screenHeight = GameConfig.screenHeight;
    /**
     * Target frame length in milliseconds, used by the pacing in run.
     */
    private static int frameDuration = 1000 / GameConfig.fontSize;
    /**
     * Fixed per-tick pause used by run when GameConfig.sfxOn is set and this value is not
     * negative; 0 yields instead of sleeping.
     */
    private static int sleepTime = -1;
    private static Image spareImage = null;
    private static Graphics spareGraphics = null;
    private static boolean drawEnabled = true;
    static boolean exitPending = false;
    private static String exitUrl = null;
    private static int lastErrorCode = -9999;
    /**
     * Size of the key counter arrays. The 25 slots cover game keys 0 to 24, the largest value the
     * key maps produce.
     */
    private static int keyCount = 25;
    private static int retryDelay = GameConfig.retryDelayMs;
    private static int maxRetries = GameConfig.maxSessionRetries;
    private static int portMask = GameConfig.portMask;
    private static int retryCount = 0;
    private static boolean retrying = false;
    private static boolean retryEnabled = true;
    private static int lastRetry = -1;
    /**
     * Fixed-point one: fixed-point values carry GameConfig.maxPlayers fraction bits, and fixedMul,
     * fixedDiv, toFixed and fromFixed all shift by that count.
     */
    static final int trigScale = 1 << GameConfig.maxPlayers;
    /**
     * Angle units in a full turn. sin masks angles with angle360 - 1, which works because this is
     * a power of two.
     */
    private static int angleScale = 1 << GameConfig.maxLevels;
    /**
     * Static initializers run in declaration order, so angleScale must stay above these lines;
     * otherwise degreesToAngle would still see 0 and every quarter-turn constant would be 0.
     */
    private static int angle90 = degreesToAngle(90);
    private static int angle180 = degreesToAngle(180);
    private static int angle270 = degreesToAngle(270);
    private static int angle360 = degreesToAngle(360);
    private static int hashConstant = 1686629713 >> 29 - GameConfig.maxPlayers;
    /**
     * Output of clipLine: clipPoints[0] and clipPoints[1] are the start and end points as {x, y}.
     */
    static int[][] clipPoints;
    private static int loadCounter;
    /**
     * Bytes counted by readFully and readStreamByte. loadPackObject resets it and adds it to
     * packStreamPos after parsing straight from packStream.
     */
    private static int bytesRead;
    private static char[] hexUpper;
    private static byte[] digestPadding;
    private static final char[] hexLower;
    private static String textEncoding;
    private static int defaultLanguage;
    private static boolean fxEnabled;
    static final boolean fxScalingAvailable;
    private static boolean fxInitialized;
    /**
     * Bit n is set while effect n is enabled. Changes to effects 0 to 4 are also tracked in
     * fxDirtyLayers.
     */
    private static int fxFlags;
    /**
     * Per-effect parameters indexed by effect number; initFx allocates only effects 0, 6 and 13,
     * each only when its GameConfig switch is set.
     */
    private static int[][] fxParams;
    private static Image fxImage;
    private static Graphics fxGraphics;
    private static Image fxBackImage;
    /**
     * Dirty bits for effects 0 to 4, plus a force flag below. While either is set, paint routes
     * drawing to fxImage and then copies it to the screen.
     */
    private static int fxDirtyLayers;
    private static int fxForceRedraw;
    /**
     * Start time of the current tick in run, used to size the pause that pads each tick out to
     * frameDuration.
     */
    private long lastTickTime;

    static {
        // Array.newInstance with dimensions {2, 2} builds an int[2][2], the same as new int[2][2].
        int[] dimensions = {2, 2};
        clipPoints = (int[][]) Array.newInstance(int.class, dimensions);
        loadCounter = 0;
        bytesRead = 0;
        hexUpper = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        digestPadding = new byte[]{-128, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        hexLower = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        textEncoding = "UTF-8";
        defaultLanguage = GameConfig.defaultLanguage;
        // The off-screen effect image exists only when online use is allowed and at least one of
        // reconnectOnLoss, localNotifications and ageGate is on. enableFx drops several effects
        // when neither this image nor GameConfig.retryBackoff is available.
        fxEnabled = GameConfig.onlineAllowed && (GameConfig.reconnectOnLoss || GameConfig.localNotifications || GameConfig.ageGate);
        fxScalingAvailable = GameConfig.ageGate || GameConfig.consentPrompt;
        fxInitialized = false;
        fxFlags = 0;
        fxParams = null;
        fxImage = null;
        fxGraphics = null;
        fxBackImage = null;
        fxDirtyLayers = 0;
        fxForceRedraw = 0;
    }

    /**
     * Each construction overwrites instance2 and the static platform and scene references, makes
     * this canvas the scene's current one, and builds the two key tables.
     */
    public GLLib(Object platform, Object sceneManager) {
        instance2 = this;
        gameState = -1;
        isPainting = true;
        GLLib.platform = (Platform) platform;
        GLLib.sceneManager = (SceneManager) sceneManager;
        bindToScene();
        gameKeyMap = new Hashtable<>();
        (keyMap = new Hashtable<>()).put(new Integer(48), new Integer(6));
        keyMap.put(new Integer(49), new Integer(7));
        keyMap.put(new Integer(50), new Integer(1));
        keyMap.put(new Integer(51), new Integer(9));
        keyMap.put(new Integer(52), new Integer(3));
        keyMap.put(new Integer(53), new Integer(5));
        keyMap.put(new Integer(54), new Integer(4));
        keyMap.put(new Integer(55), new Integer(13));
        keyMap.put(new Integer(56), new Integer(2));
        keyMap.put(new Integer(57), new Integer(15));
        keyMap.put(new Integer(35), new Integer(17));
        keyMap.put(new Integer(42), new Integer(16));
        // GameConfig.animateTransitions decides which of the two configured key codes becomes game
        // key 18 and which becomes 19.
        if (GameConfig.animateTransitions) {
            keyMap.put(new Integer(GameConfig.cacheBytes), new Integer(18));
            keyMap.put(new Integer(GameConfig.maxCacheBytes), new Integer(19));
        } else {
            keyMap.put(new Integer(GameConfig.cacheBytes), new Integer(19));
            keyMap.put(new Integer(GameConfig.maxCacheBytes), new Integer(18));
        }
        keyMap.put(new Integer(GameConfig.keyDelete), new Integer(24));
        gameKeyMap.put(new Integer(GameConfig.keyBack), new Integer(5));
        gameKeyMap.put(new Integer(GameConfig.keyNone), new Integer(1));
        gameKeyMap.put(new Integer(GameConfig.keyCancel), new Integer(2));
        gameKeyMap.put(new Integer(GameConfig.keyMenu), new Integer(3));
        gameKeyMap.put(new Integer(GameConfig.keyClear), new Integer(4));
        // Seeding both timers here makes the first frame delta and the first tick wait count from
        // construction rather than from zero.
        lastFrameTime = System.currentTimeMillis();
        lastTickTime = lastFrameTime;
    }

    /**
     * Returns a value from min up to but not including max. For example, min 2 and max 5 take the
     * magnitude of a random int modulo 3 and add 2, giving 2, 3 or 4. Equal bounds return max
     * without drawing a number. random is only set by startGame.
     */
    static int randomInRange(int min, int max) {
        if (max != min) {
            int value = random.nextInt();
            max = (value < 0 ? -value : value) % (max - min) + min;
        }
        return max;
    }

    /**
     * Returns the angle of the vector (x, y) in angle units: 0 along positive x and angle90 along
     * positive y. The table path folds the vector into the first octant, looks up the angle for
     * the ratio of the smaller to the larger component, and mirrors it back. With trigScale 256, x
     * 100 and y 50 give index 128, the entry for the vector (256, 128).
     */
    static int atan2(int x, int y) {
        int angle;
        if (GameConfig.useAtanTable) {
            if (atanTable == null) {
                // The table has trigScale + 1 entries, so a vector with equal components, whose
                // ratio index is exactly trigScale, still has an entry.
                atanTable = new int[trigScale + 1];
                for (int i = 0; i < trigScale + 1; i++) {
                    atanTable[i] = atanSearch(trigScale, i);
                }
            }
            if (x == 0) {
                angle = y > 0 ? GLLib.angle90 : y == 0 ? 0 : GLLib.angle270;
            } else if (x > 0) {
                if (y >= 0) {
                    if (x >= y) {
                        int index = trigScale * y / x;
                        angle = atanTable[index];
                    } else {
                        int index = trigScale * x / y;
                        angle = GLLib.angle90 - atanTable[index];
                    }
                } else {
                    int negY = -y;
                    if (x >= negY) {
                        int index = negY * trigScale / x;
                        angle = angle360 - atanTable[index];
                    } else {
                        int index = trigScale * x / negY;
                        angle = atanTable[index] + GLLib.angle270;
                    }
                }
            } else {
                int negX = -x;
                if (y >= 0) {
                    if (negX >= y) {
                        int index = trigScale * y / negX;
                        angle = GLLib.angle180 - atanTable[index];
                    } else {
                        int index = negX * trigScale / y;
                        angle = atanTable[index] + GLLib.angle90;
                    }
                } else {
                    int negY = -y;
                    if (negX >= negY) {
                        int index = negY * trigScale / negX;
                        angle = atanTable[index] + GLLib.angle180;
                    } else {
                        int index = negX * trigScale / negY;
                        angle = GLLib.angle270 - atanTable[index];
                    }
                }
            }
        } else {
            // Without the table, every call finds the angle by a binary search over cotangent
            // values.
            angle = atanSearch(x, y);
        }
        return angle;
    }

    /**
     * Multiplies two fixed-point values and rounds to nearest by adding half a unit before the
     * shift; the long product avoids overflow. With 8 fraction bits, 384 (1.5) times 640 (2.5)
     * gives 245760 + 128 >> 8 = 960 (3.75).
     */
    private static int fixedMul(int a, int b) {
        return (int) ((long) a * b + (1 << GameConfig.maxPlayers - 1) >> GameConfig.maxPlayers);
    }

    /**
     * Divides two fixed-point values. It computes the quotient with one extra bit, adds 1 and
     * halves it, which rounds to nearest. With 8 fraction bits, 960 (3.75) / 384 (1.5) goes 960 <<
     * 9 = 491520, / 384 = 1280, + 1 >> 1 = 640 (2.5). b must not be 0.
     */
    private static int fixedDiv(int a, int b) {
        return (int) (((long) a << GameConfig.maxPlayers << 1) / b + 1L) >> 1;
    }

    /**
     * Opens a pack from resources and reads its header: the entry count, the file count, the first
     * entry index of each file, then the offset table of file 0. Calling it again with the name
     * already open keeps the current stream and position, so seekPackEntry clears packName when it
     * needs a real reopen.
     */
    static final void openPack(String name) {
        // The source is reset to resources on every call, even when the pack is already open.
        packSource = 1;
        if (GLLib.packName == null || name == null || name.compareTo(GLLib.packName) != 0) {
            closePack();
            GLLib.packName = name;
            packData = null;
            packDataOffset = 0;
            packStream = openStream(GLLib.packName);
            packEntryCount = (short) readPackShort();
            // A pack can span several files: file 0 is the name itself and file n is the name
            // followed by ".n". packFileStarts holds the first entry index stored in each file.
            packFileStarts = new short[packFileCount = (short) readPackShort()];
            for (int i = 0; i < packFileCount; i++) {
                packFileStarts[i] = (short) readPackShort();
            }
            packFileIndex = 0;
            readPackOffsets();
        }
    }

    static final int max(int a, int b) {
        return Math.max(a, b);
    }

    /**
     * Opens the bytes for a pack according to packSource; for source 3 the name is ignored and the
     * stream starts at packDataOffset.
     */
    private static InputStream openStream(String name) {
        InputStream stream = null;
        if (packSource == 3) {
            stream = new ByteArrayInputStream(packData, packDataOffset, packData.length - packDataOffset);
        } else if (packSource != 2 && packSource == 1) {
            stream = openResource(name);
        }
        return stream;
    }

    static final int min(int a, int b) {
        return Math.min(a, b);
    }

    /**
     * Loads a table of short byte strings once: a count byte, then for each string a length byte
     * and its bytes, so there are at most 255 strings of at most 255 bytes each. The current pack
     * stream and position are saved and restored around the load, so an open pack is not
     * disturbed.
     */
    static void loadRawStrings(String name) {
        if (rawStrings == null) {
            InputStream previousStream = GLLib.packStream;
            int previousPos = GLLib.packStreamPos;
            GLLib.packStream = openStream(name);
            int count = readPackByte();
            rawStrings = new byte[count][];
            for (int i = 0; i < count; i++) {
                int length = readPackByte();
                rawStrings[i] = new byte[length];
                readPackBytes(rawStrings[i], 0, length);
            }
            try {
                GLLib.packStream.close();
            } catch (Exception ex) {}
            GLLib.packStream = previousStream;
            GLLib.packStreamPos = previousPos;
        }
    }

    /**
     * Decodes a symbol of the given bit width, most significant bit first; each bit uses the
     * probability at base plus the bits read so far behind a leading 1. For 3 bits decoded as 1,
     * 0, 1, the index goes 1, 3, 6, 13 and the result is 13 - 8 = 5.
     */
    private static int decodeBitTree(int base, int bits) {
        int symbol = 1;
        for (int i = bits; i > 0; i--) {
            symbol = decodeBit(symbol + base) + (symbol << 1);
        }
        return symbol - (1 << bits);
    }

    /**
     * Returns what the platform request returns, or false when it throws.
     */
    static final boolean openUrl(String url) {
        boolean result = false;
        try {
            result = platform.platformRequest(url);
        } catch (Exception ex) {}
        return result;
    }

    /**
     * Decodes an LZMA match length minus 2. A first choice bit selects the 3-bit low coder for
     * 0..7 (one table per position state); a second selects the 3-bit mid coder for 8..15;
     * otherwise the 8-bit high coder gives 16..271. The tables follow the two choice bits: low at
     * base + 2, mid at base + 130, high at base + 258.
     */
    private static int decodeLength(int base, int posState) {
        return decodeBit(base) == 0 ? decodeBitTree(base + 2 + (posState << 3), 3)
                : decodeBit(base + 1) == 0 ? decodeBitTree(base + 130 + (posState << 3), 3) + 8 : decodeBitTree(base + 258, 8) + 16;
    }

    /**
     * Decodes bits least significant first while walking the probability tree from its root, the
     * order LZMA uses for the low bits of a distance. Decoded bits 1, 1, 0 give 1 + 2 + 0 = 3.
     */
    private static int decodeReverseBitTree(int base, int bits) {
        int result = 0;
        int index = 1;
        for (int i = 0; i < bits; i++) {
            int bit = decodeBit(base + index);
            index = (index << 1) + bit;
            result |= bit << i;
        }
        return result;
    }

    static final void setTextEncoding(String encoding) {
        GLLib.textEncoding = encoding;
    }

    /**
     * Opens the named store into the shared recordStore field; each caller closes it again with
     * closeRecordStore.
     */
    private static void openRecordStore(String name) {
        recordStore = RecordStore.openRecordStore(name, true);
    }

    /**
     * Reads the data saved under name, joining chunks when GameConfig.recordChunkSize is positive;
     * returns null when nothing is stored.
     */
    static byte[] readRecord(String name) {
        return readRecordData(name, !"".equals("") && "" != null ? "".getBytes() : null);
    }

    /**
     * With several pointers, each pointer has its own state and pointer 0 also drives
     * pointerState; with one pointer, only pointerState changes. Nothing happens unless
     * GameConfig.smsEnabled is set.
     */
    private static void setPointerState(int index, int state) {
        if (GameConfig.smsEnabled) {
            if (GameConfig.smsTimeoutSec > 1) {
                pointerStates[index] = state;
                if (index != 0) {
                    return;
                }
            }
            GLLib.pointerState = state;
        }
    }

    /**
     * Each billing accessor forwards to IapManager when GameConfig.smsAutoConfirm is set;
     * otherwise it returns a default value or forwards to LegacyBilling.
     */
    static int getIapInt(String key) {
        return GameConfig.smsAutoConfirm ? IapManager.getInt(key) : 0;
    }

    /**
     * Returns the game key for a platform key code, trying keyMap and then gameKeyMap. Unknown
     * codes, and any code seen before the maps exist, give 0, so key 0 collects all unmapped
     * input.
     */
    private static byte mapKeyCode(int keyCode) {
        Integer key = new Integer(keyCode);
        byte gameKey;
        if (keyMap == null) {
            gameKey = 0;
        } else {
            Integer mapped = (Integer) keyMap.get(key);
            if (mapped != null) {
                gameKey = mapped.byteValue();
            } else {
                Integer gameMapped = (Integer) gameKeyMap.get(key);
                gameKey = gameMapped != null ? gameMapped.byteValue() : (byte) 0;
            }
        }
        return gameKey;
    }

    /**
     * Converts an integer to fixed point without an overflow check, so the value must fit in 31 -
     * GameConfig.maxPlayers bits.
     */
    static final int toFixed(int value) {
        return value << GameConfig.maxPlayers;
    }

    /**
     * Number of pointers tracked, as configured.
     */
    protected static int Pointer_GetNumPointers() {
        return GameConfig.smsTimeoutSec;
    }

    /**
     * Only takes effect when several pointers are tracked; otherwise the current pointer stays 0.
     */
    protected static void Pointer_SetCurrentPointer(int pointer) {
        if (GameConfig.smsEnabled && GameConfig.smsTimeoutSec > 1) {
            GLLib.currentPointer = pointer;
        }
    }

    /**
     * Converts fixed point to an integer, rounding halves up: with 8 fraction bits, 384 (1.5)
     * gives (128 + 384) >> 8 = 2, and 320 (1.25) gives 1.
     */
    static final int fromFixed(int value) {
        return (1 << GameConfig.maxPlayers - 1) + value >> GameConfig.maxPlayers;
    }

    /**
     * Scales degrees into angle units, truncating; with angleScale 1024, 90 gives 256 and 1 gives
     * 2.
     */
    static final int degreesToAngle(int degrees) {
        return angleScale * degrees / 360;
    }

    /**
     * Inverse of degreesToAngle. The arithmetic shift rounds toward negative infinity, so with
     * angleScale 1024, angle 256 gives 90 and -1 gives -1.
     */
    static final int angleToDegrees(int angle) {
        return angle * 360 >> GameConfig.maxLevels;
    }

    /**
     * Computed as sin of the complementary angle, so it uses the same quarter-table lookup as sin.
     */
    static final int cos(int angle) {
        return sin(angle90 - angle);
    }

    /**
     * Folds any angle onto the quarter table. The magnitude is masked to one turn. The first and
     * last quarters read the table at the distance from 0 or from angle360 and keep the sign; the
     * middle two read it at the distance from angle180 and negate it. With angleScale 1024, angle
     * 300 reads entry 212 negated, and angle -300 gives the same value.
     */
    static int sin(int angle) {
        int wrapped = (angle < 0 ? -angle : angle) & angle360 - 1;
        int value;
        if (wrapped <= angle90) {
            value = sinTable[wrapped];
        } else if (wrapped < angle180) {
            int index = angle180 - wrapped;
            value = -sinTable[index];
        } else if (wrapped <= angle270) {
            int index = wrapped - angle180;
            value = -sinTable[index];
        } else {
            int index = angle360 - wrapped;
            value = sinTable[index];
        }
        return value;
    }

    /**
     * cos shifted left by GameConfig.maxPlayers, divided by sin; findAngle searches on it.
     * Integer.MAX_VALUE is returned where sin is 0.
     */
    private static int cotangent(int angle) {
        int sine = sin(angle);
        return sine == 0 ? Integer.MAX_VALUE : (cos(angle) << GameConfig.maxPlayers) / sine;
    }

    static final int abs(int value) {
        return Math.abs(value);
    }

    // Reads a pack entry, decoding it with LZMA when the entry is compressed.
    private static byte[] readPackData(int index) {
        // seekPackEntry leaves the stream at the entry payload, past its format byte, and returns
        // the payload size.
        int size = seekPackEntry(index);
        byte[] data;
        if (GameConfig.lzmaEnabled && packEntryCompressed) {
            data = null;
            try {
                InputStream stream = GLLib.packStream;
                if (GameConfig.lzmaEnabled) {
                    // One byte longer than the payload. The extra byte is set to 0xFF below, so
                    // the range decoder can read one byte past the compressed data without running
                    // off the array.
                    byte[] input = new byte[size + 1];
                    readFully(stream, input, 0, size);
                    int outSize = 0;
                    // The unpacked size is the little-endian 32-bit value at bytes 5 to 8 of the
                    // 13-byte header; for example, 00 10 00 00 gives 4096.
                    for (int i = 0; i < 4; i++) {
                        outSize += (input[i + 5] & 0xff) << (i << 3);
                    }
                    // The properties byte packs (pb * 5 + lp) * 9 + lc; for example, 93 gives pb
                    // 2, lp 0 and lc 3.
                    int properties = input[0] & 0xff;
                    int pb = properties / 45;
                    int remainder = properties % 45;
                    int lp = remainder / 9;
                    int lc = remainder % 9;
                    // 1846 fixed probabilities plus 768 for each literal context; with lc 3 and lp
                    // 0 that is 1846 + 6144 = 7990.
                    int probCount = (768 << lc + lp) + 1846;
                    GLLib.lzmaOutput = new byte[outSize];
                    GLLib.lzmaProbs = new short[probCount];
                    int usedProbs = (768 << lc + lp) + 1846;
                    short[] probs = GLLib.lzmaProbs;
                    int posMask = (1 << pb) - 1;
                    int literalPosMask = (1 << lp) - 1;
                    if (probCount << 1 >= usedProbs << 1) {
                        for (int i = 0; i < usedProbs; i++) {
                            // Probabilities are 11-bit, so 1024 starts every bit at even odds.
                            probs[i] = 1024;
                        }
                        int inputLength = input.length;
                        lzmaInput = input;
                        lzmaInputLength = inputLength;
                        // Decoding starts after the 13-byte header, and the first 5 bytes after it
                        // prime the range code.
                        lzmaInputPos = 13;
                        GLLib.rangeCode = 0L;
                        GLLib.rangeSize = 4294967295L;
                        input[lzmaInputLength - 1] = -1;
                        for (int i = 0; i < 5; i++) {
                            GLLib.rangeCode = GLLib.rangeCode << 8 | lzmaInput[lzmaInputPos++] & 0xff;
                        }
                        int outPos = 0;
                        // The four most recent match distances, kept one above the decoded
                        // distance so they can be subtracted from outPos directly.
                        int rep3 = 1;
                        int rep2 = 1;
                        int rep1 = 1;
                        // LZMA state from 0 to 11. Values below 7 mean the last packet was a
                        // literal; the state picks the next state and how the next literal is
                        // decoded.
                        int state = 0;
                        int rep0 = 1;
                        int previousByte = 0;
                        int afterMatch = 0;
                        while (outPos < outSize) {
                            int posState = outPos & posMask;
                            // A 0 from the match flag at state * 16 + posState means a literal
                            // byte follows.
                            if (decodeBit((state << 4) + 0 + posState) == 0) {
                                // Literal coder choice: the top lc bits of the previous byte plus
                                // the low lp bits of the position select one of the 768-entry
                                // tables. With lc 3 and lp 0, a previous byte of 0xC8 picks table
                                // 6.
                                int literalBase = (((previousByte & 0xff) >> 8 - lc) + ((outPos & literalPosMask) << lc)) * 768 + 1846;
                                if (state < 4) {
                                    state = 0;
                                } else if (state < 10) {
                                    state -= 3;
                                } else {
                                    state -= 6;
                                }
                                // Right after a match, the literal is decoded against the byte at
                                // rep0. While its bits agree with that match byte, the probability
                                // set for the match bit's value is used; after the first
                                // disagreement, decoding falls back to the plain literal tree.
                                if (afterMatch != 0) {
                                    byte matchByte = GLLib.lzmaOutput[outPos - rep0];
                                    int symbol = 1;
                                    do {
                                        int matchBit = matchByte >> 7 & 1;
                                        matchByte <<= 1;
                                        int bit = decodeBit((matchBit + 1 << 8) + literalBase + symbol);
                                        symbol = symbol << 1 | bit;
                                        if (matchBit != bit) {
                                            for (; symbol < 256; symbol = decodeBit(symbol + literalBase) | symbol << 1) {}
                                            break;
                                        }
                                    } while (symbol < 256);
                                    previousByte = symbol & 0xff;
                                    afterMatch = 0;
                                } else {
                                    int symbol = 1;
                                    do {
                                        int shifted = symbol << 1;
                                        symbol = decodeBit(symbol + literalBase) | shifted;
                                    } while (symbol < 256);
                                    previousByte = symbol & 0xff;
                                }
                                GLLib.lzmaOutput[outPos] = (byte) previousByte;
                                outPos++;
                                continue;
                            }
                            int length;
                            // A set rep flag means the match reuses a recent distance. A clear
                            // rep0 flag followed by a clear long flag is a one-byte copy from
                            // rep0.
                            if (decodeBit(state + 192) == 1) {
                                if (decodeBit(state + 204) == 0) {
                                    if (decodeBit((state << 4) + 240 + posState) == 0) {
                                        state = state < 7 ? 9 : 11;
                                        previousByte = GLLib.lzmaOutput[outPos - rep0] & 0xff;
                                        GLLib.lzmaOutput[outPos] = (byte) previousByte;
                                        outPos++;
                                        afterMatch = 1;
                                        continue;
                                    }
                                } else {
                                    // Using rep1, rep2 or rep3 moves that distance to rep0 and
                                    // shifts the more recent ones down one place.
                                    if (decodeBit(state + 216) != 0) {
                                        if (decodeBit(state + 228) != 0) {
                                            int swap = rep2;
                                            rep2 = rep3;
                                            rep3 = swap;
                                        }
                                        int swap = rep1;
                                        rep1 = rep2;
                                        rep2 = swap;
                                    }
                                    int swap = rep0;
                                    rep0 = rep1;
                                    rep1 = swap;
                                }
                                // Rep matches use the length coder at 1332, and new matches use
                                // the one at 818.
                                length = decodeLength(1332, posState);
                                state = state < 7 ? 8 : 11;
                            } else {
                                state = state < 7 ? 7 : 10;
                                length = decodeLength(818, posState);
                                // The 6-bit distance slot comes from one of four slot tables
                                // chosen by length, with lengths 3 and above sharing the last one.
                                int distance = decodeBitTree(((length < 4 ? length : 3) << 6) + 432, 6);
                                if (distance >= 4) {
                                    // Slots 4 and up add directBits extra bits to base = (2 | low
                                    // slot bit) << directBits. For example, slot 9 has 3 extra
                                    // bits over base 24, covering 24..31. Slots below 14 decode
                                    // the extra bits with a reverse tree; larger slots take raw
                                    // bits from the range coder plus 4 aligned bits from the table
                                    // at 802.
                                    int directBits = (distance >> 1) - 1;
                                    int base = (distance & 1 | 2) << directBits;
                                    if (distance < 14) {
                                        distance = decodeReverseBitTree(base + 688 - distance - 1, directBits) + base;
                                    } else {
                                        long range = GLLib.rangeSize;
                                        long code = GLLib.rangeCode;
                                        int direct = 0;
                                        // Raw bits carry no probability: the range is halved for
                                        // each one and the bit is 1 when the code lies in the
                                        // upper half, with the same renormalization as decodeBit.
                                        for (int i = directBits - 4; i > 0; i--) {
                                            range >>= 1;
                                            direct <<= 1;
                                            if (code >= range) {
                                                code -= range;
                                                direct |= 1;
                                            }
                                            if (range < 16777216L) {
                                                range <<= 8;
                                                code = code << 8 | lzmaInput[lzmaInputPos++] & 0xff;
                                            }
                                        }
                                        GLLib.rangeSize = range;
                                        GLLib.rangeCode = code;
                                        distance = (direct << 4) + base + decodeReverseBitTree(802, 4);
                                    }
                                }
                                distance++;
                                rep3 = rep2;
                                rep2 = rep1;
                                rep1 = rep0;
                                rep0 = distance;
                            }
                            // Decoded lengths start at 2, the shortest LZMA match.
                            length += 2;
                            int nextPos;
                            // Copies one byte at a time, so a match that overlaps the bytes it is
                            // producing repeats them. The copy also stops at the expected output
                            // size.
                            while (true) {
                                previousByte = GLLib.lzmaOutput[outPos - rep0] & 0xff;
                                byte[] output = GLLib.lzmaOutput;
                                nextPos = outPos + 1;
                                output[outPos] = (byte) previousByte;
                                length--;
                                if (length <= 0 || nextPos >= outSize) {
                                    break;
                                }
                                outPos = nextPos;
                            }
                            outPos = nextPos;
                            afterMatch = 1;
                        }
                    }
                    // The tables are dropped after each decode; decodeBit reads them, so it only
                    // works inside readPackData.
                    GLLib.lzmaProbs = null;
                    lzmaInput = null;
                    collectGarbage();
                }
                // The payload was read with readFully, which does not touch packStreamPos, so the
                // position is advanced here.
                packStreamPos = size + packStreamPos;
                // If an exception escapes the decode before this assignment, data stays null and
                // callers get null.
                data = GLLib.lzmaOutput;
                GLLib.lzmaOutput = null;
            } catch (Exception ex) {}
        } else {
            // Stored entries are read as they are.
            data = new byte[size];
            readPackBytes(data, 0, data.length);
        }
        return data;
    }

    /**
     * Positions the pack stream at the start of entry index and returns its payload size. The file
     * holding the entry is the last one whose first index is not above index; for example, starts
     * {0, 40, 90} put entry 55 in file 1 as its entry 15. Offsets count from the start of that
     * file's stream, so a later entry is reached by skipping and an earlier one by reopening.
     */
    private static int seekPackEntry(int index) {
        int file;
        for (file = packFileCount - 1; file >= 0 && packFileStarts[file] > index; file--) {}
        if (packFileIndex != file) {
            packFileIndex = file;
            closePack();
            // File 0 is reopened through openPack, which rereads the header and offset table;
            // clearing packName first stops openPack from treating the pack as already open.
            if (packFileIndex == 0) {
                String name = GLLib.packName;
                GLLib.packName = null;
                openPack(name);
            } else {
                packStream = openStream(new StringBuffer().append(GLLib.packName).append(".").append(packFileIndex).toString());
                readPackOffsets();
            }
        } else if (packStream == null) {
            if (packFileIndex == 0) {
                String name = GLLib.packName;
                GLLib.packName = null;
                openPack(name);
            } else {
                packStream = openStream(new StringBuffer().append(GLLib.packName).append(".").append(packFileIndex).toString());
            }
        }
        int entry = index - packFileStarts[packFileIndex];
        int offset = packOffsets[entry];
        int size = packOffsets[entry + 1] - packOffsets[entry];
        // Forward seeks skip the gap from the current position; backward seeks reopen the file and
        // skip the full offset from its start.
        if (packStreamPos != offset) {
            if (packStreamPos > offset) {
                closePackStream();
                if (packFileIndex == 0) {
                    packStream = openStream(GLLib.packName);
                } else {
                    packStream = openStream(new StringBuffer().append(GLLib.packName).append(".").append(packFileIndex).toString());
                }
            } else {
                offset -= packStreamPos;
            }
            skipPackBytes(offset);
        }
        // An empty entry has no format byte, so it keeps the previous packEntryFormat and reads as
        // uncompressed.
        packEntryCompressed = false;
        if (size > 0) {
            setPackEntryFormat(readPackByte() & 0xff);
            size--;
        }
        return size;
    }

    static final void setFxParam(int effect, int index, int value) {
        fxParams[effect][index] = value;
    }

    /**
     * Starts effect 0's ramp. Slot 0 is set to 1, the target level to clamp(to, 0, 128) << 10, the
     * current level to clamp(from, 0, 128) << 10, and the phase to 0 (rising); updateFx then
     * raises the level by slot 4 per elapsed unit. For example, from 0 to 64 sets a target of
     * 65536, and at the default rate of 250 the ramp completes once elapsed time totals 263 units.
     */
    static final void startBlur(int from, int to, int speed) {
        int clampedFrom = 128;
        if (GameConfig.reconnectOnLoss) {
            fxParams[0][0] = 1;
            fxParams[0][1] = (to < 0 ? 0 : to > 128 ? 128 : to) << 10;
            int[] blur = fxParams[0];
            if (from < 0) {
                clampedFrom = 0;
            } else if (from <= 128) {
                clampedFrom = from;
            }
            blur[2] = clampedFrom << 10;
            fxParams[0][3] = 0;
        }
    }

    static void logMessage(String message) {}

    static final byte[] getPackData(int index) {
        return readPackData(index);
    }

    /**
     * Clips the infinite line through (x1, y1) and (x2, y2) against the rectangle whose right and
     * bottom edges are left + width and top + height, inclusive. It writes the entry and exit
     * points to clipPoints and returns 0 when the line misses, 2 when both points coincide, and 4
     * otherwise. Slopes are fixed point while coordinates stay plain integers.
     */
    static int clipLine(int x1, int y1, int x2, int y2, int left, int top, int width, int height) {
        int right = width + left;
        int bottom = height + top;
        int startX;
        // Vertical line: the result runs from the top edge to the bottom edge at that x.
        if (x1 - x2 == 0) {
            if (x2 < left || x2 > right) {
                return 0;
            }
            startX = x2;
            y2 = top;
        } else {
            int slope = fixedDiv(y1 - y2, x1 - x2);
            // A slope that rounds to 0 is treated as horizontal and spans the full width at y2.
            if (slope == 0) {
                if (y2 < top || y2 > bottom) {
                    return 0;
                }
                bottom = y2;
                x2 = right;
                startX = left;
            } else {
                // The line is y = slope * x + intercept. The entry point is on the left edge when
                // the line crosses it inside the rectangle, otherwise where it meets the top or
                // bottom edge.
                int intercept = -fixedMul(slope, x2) + y2;
                y2 = fixedMul(slope, left) + intercept;
                if (y2 >= top && y2 <= bottom) {
                    startX = left;
                } else {
                    if (y2 < top) {
                        y2 = top;
                    } else {
                        y2 = bottom;
                    }
                    startX = fixedDiv(intercept - y2, -slope);
                    if (startX < left || startX > right) {
                        return 0;
                    }
                }
                // The exit point is found the same way: on the right edge if the line hits it
                // inside the rectangle, otherwise on the edge it leaves through. For example, a
                // 0,0,100,100 box and the line through (0, 0) and (10, 10) give entry (0, 0), exit
                // (100, 100) and a result of 4.
                int endY = fixedMul(slope, right) + intercept;
                if (endY >= top && endY <= bottom) {
                    bottom = endY;
                    x2 = right;
                } else {
                    // An endY at or above top must be below bottom at this point, so the exit is
                    // on the bottom edge; otherwise it is on the top edge.
                    if (endY >= top) {
                        top = bottom;
                    }
                    x2 = fixedDiv(intercept - top, -slope);
                    if (x2 < left || x2 > right) {
                        return 0;
                    }
                    bottom = top;
                }
            }
        }
        clipPoints[0][0] = startX;
        clipPoints[0][1] = y2;
        clipPoints[1][0] = x2;
        clipPoints[1][1] = bottom;
        return startX == x2 && y2 == bottom ? 2 : 4;
    }

    /**
     * Reads until length bytes have arrived or the stream throws. The returned count and the
     * bytesRead total both use the requested length, not the bytes actually read.
     */
    private static int readFully(InputStream stream, byte[] buffer, int offset, int length) {
        int position = 0;
        int remaining = length;
        while (remaining > 0) {
            try {
                int read = stream.read(buffer, position, remaining);
                remaining -= read;
                position += read;
                continue;
            } catch (Exception ex) {}
            break;
        }
        bytesRead += length;
        return length;
    }

    /**
     * Returns the index after the written byte, so writes can be chained.
     */
    static int writeByte(byte[] buffer, int offset, byte value) {
        buffer[offset] = value;
        return offset + 1;
    }

    /**
     * Same read loop on packStream. packStreamPos grows by the requested length so it stays in
     * step with the offsets seekPackEntry compares against.
     */
    private static int readPackBytes(byte[] buffer, int offset, int length) {
        int position = 0;
        int remaining = length;
        while (remaining > 0) {
            try {
                int read = packStream.read(buffer, position, remaining);
                remaining -= read;
                position += read;
                continue;
            } catch (Exception ex) {}
            break;
        }
        packStreamPos += length;
        return length;
    }

    /**
     * Stores value little-endian in bytes 26 to 33 and returns 34, the index after them; readLong
     * reads the same bytes.
     */
    static int writeLong(byte[] buffer, int offset, long value) {
        buffer[26] = (byte) (int) (value & 0xffL);
        buffer[27] = (byte) (int) (value >>> 8 & 0xffL);
        buffer[28] = (byte) (int) (value >>> 16 & 0xffL);
        buffer[29] = (byte) (int) (value >>> 24 & 0xffL);
        buffer[30] = (byte) (int) (value >>> 32 & 0xffL);
        buffer[31] = (byte) (int) (value >>> 40 & 0xffL);
        buffer[32] = (byte) (int) (value >>> 48 & 0xffL);
        buffer[33] = (byte) (int) (value >>> 56 & 0xffL);
        return 34;
    }

    /**
     * Little-endian, low byte first; returns offset + 2.
     */
    static int writeShort(byte[] buffer, int offset, short value) {
        int next = offset + 1;
        buffer[offset] = (byte) value;
        buffer[next] = (byte) (value >>> 8);
        return next + 1;
    }

    /**
     * Reads a number from whichever billing backend GameConfig.smsAutoConfirm selects; only the
     * legacy backend receives defaultValue.
     */
    static long getIapLong(long defaultValue, int id, String key) {
        return GameConfig.smsAutoConfirm ? IapManager.getLong(id, key) : LegacyBilling.getLong(defaultValue, id);
    }

    static final Graphics getGraphics(Image image) {
        return image.getGraphics();
    }

    static final Image createRGBImage(int[] pixels, int width, int height, boolean processAlpha) {
        return Image.createRGBImage(pixels, width, height, processAlpha);
    }

    /**
     * Resource loading goes through DeviceIdProvider.getResourceAsStream by name.
     */
    public static final InputStream getResourceStream(Class cls, String name) {
        return DeviceIdProvider.getResourceAsStream(name);
    }

    private static void setRgbColor(Graphics g, int red, int green, int blue) {
        g.setColor(red << 16 | green << 8 | blue);
    }

    /**
     * When GameConfig.outlineTriangles is set, the three edges are stroked before the fill.
     */
    private static void fillTriangleChecked(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, boolean checked) {
        if (GameConfig.outlineTriangles) {
            drawLineIn(g, x1, y1, x2, y2);
            drawLineIn(g, x1, y1, x3, y3);
            drawLineIn(g, x3, y3, x2, y2);
        }
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /**
     * Draws an image at an anchor. With a software render target, the image is copied into the
     * shared pixel buffer in bands of as many whole rows as fit and drawn with drawPixels.
     * Otherwise the platform draws it and any exception is ignored.
     */
    static final void drawImageChunked(Graphics g, Image image, int x, int y, int anchor) {
        if (GameConfig.retryBackoff && SpriteSheetRenderer.renderTarget != null) {
            int width = image.getWidth();
            int height = image.getHeight();
            // Anchor flags 8 and 1 move the left edge by the full or half width, and flags 32 and
            // 2 move the top edge the same way; for example, width 100 at x 200 with flag 8 starts
            // at 100.
            int left = (anchor & 8) == 8 ? x - width : (anchor & 1) == 1 ? x - (width >> 1) : x;
            int top = (anchor & 0x20) == 32 ? y - height : (anchor & 2) == 2 ? y - (height >> 1) : y;
            int[] buffer = SpriteSheetRenderer.getPixelBuffer((int[]) null);
            int rows = buffer.length / width;
            int row = 0;
            // The last band shrinks to the rows left. A buffer narrower than one row gives 0 rows,
            // so nothing is drawn.
            while (rows != 0) {
                if (rows >= height - row) {
                    rows = height - row;
                }
                getRGB(image, buffer, 0, width, 0, row, width, rows);
                drawPixels(g, buffer, 0, width, left, top + row, width, rows, false);
                row += rows;
            }
        } else {
            try {
                g.drawImageAnchored(image, x, y, anchor);
            } catch (Exception ex) {}
        }
    }

    /**
     * Draws raw ARGB pixels with blending on and no transform.
     */
    static final void drawPixels(Graphics g, int[] pixels, int offset, int scanLength, int x, int y, int width, int height,
            boolean processAlpha) {
        drawPixelsWithFlags(g, pixels, offset, scanLength, x, y, width, height, processAlpha, true, 0);
    }

    /**
     * Draws raw pixels, possibly transformed. A software render target receives them through
     * blendRgbPixels, with mode 0 without alpha, 1 with alpha, or 2 with alpha and blending.
     * Otherwise SpriteSheetRenderer.transformPixels builds the transformed pixels and drawRGB
     * draws them; the height variable is reused to hold the draw width.
     */
    static final void drawPixelsEx(Graphics g, int[] pixels, int offset, int scanLength, int x, int y, int width, int height,
            boolean processAlpha, boolean blend, int transform, int alphaValue, boolean checked) {
        if (GameConfig.retryBackoff && SpriteSheetRenderer.renderTarget != null) {
            SpriteSheetRenderer.blendRgbPixels(SpriteSheetRenderer.renderTarget, SpriteSheetRenderer.targetWidth,
                    SpriteSheetRenderer.targetHeight, SpriteSheetRenderer.targetMode, x, y, pixels, width, height,
                    processAlpha ? blend ? 2 : 1 : 0, transform, -1);
        } else {
            int drawHeight;
            int drawScan;
            int[] source;
            // Transform flag 4 swaps the axes: the result is height pixels wide and width pixels
            // tall, and its scan length equals the new width.
            if (transform != 0) {
                if ((transform & 4) != 0) {
                    drawScan = height;
                    drawHeight = width;
                } else {
                    drawScan = scanLength;
                    drawHeight = 0;
                    scanLength = height;
                    height = width;
                }
                source = SpriteSheetRenderer.transformPixels(pixels, height, scanLength, transform);
                if ((transform & 4) == 0) {
                    drawHeight = scanLength;
                }
            } else {
                drawHeight = height;
                height = width;
                drawScan = scanLength;
                source = pixels;
            }
            // With GameConfig.resetTranslateForRgb, the translation is removed and added to the
            // position for drawRGB, then restored, so the pixels land on the same screen spot.
            if (GameConfig.resetTranslateForRgb) {
                int translateX = g.getTranslateX();
                int translateY = g.getTranslateY();
                g.translate(-translateX, -translateY);
                g.drawRGB(source, offset, drawScan, x + translateX, y + translateY, height, drawHeight, processAlpha);
                g.translate(translateX, translateY);
            } else {
                g.drawRGB(source, offset, drawScan, x, y, height, drawHeight, processAlpha);
            }
        }
    }

    static final void drawImage(Image image, int x, int y, int anchor) {
        drawImageChunked(graphics, image, x, 0, 0);
    }

    static final void getRGB(Image image, int[] pixels, int offset, int scanLength, int x, int y, int width, int height) {
        image.getRGB(pixels, offset, scanLength, x, y, width, height);
    }

    /**
     * Anchor flag 2 is replaced with 0x40 before drawing, so 3 becomes 0x41; other anchors pass
     * unchanged, and drawing exceptions are ignored.
     */
    static final void drawString(String text, int x, int y, int anchor) {
        int fixedAnchor = (anchor & 2) != 0 ? anchor & ~2 | 0x40 : anchor;
        try {
            graphics.drawString(text, x, y, fixedAnchor);
        } catch (Exception ex) {}
    }

    /**
     * Writes data into record 1 of the named store, replacing it if it exists and adding it
     * otherwise. The store is closed after the write, also when a RecordStoreException was
     * swallowed.
     */
    private static void writeRecord(String name, byte[] data, int offset, int length, byte[] key) {
        try {
            openRecordStore(name);
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, data, offset, length);
            } else {
                recordStore.addRecord(data, offset, length);
            }
        } catch (RecordStoreException ex) {}
        closeRecordStore();
    }

    /**
     * Copies screen pixels into the array from the software render target or, failing that, from
     * the effect image; with neither, the array is left as it was.
     */
    private static final void readScreenPixels(int[] pixels, int offset, int scanLength, int x, int y, int width, int height) {
        if (GameConfig.retryBackoff && SpriteSheetRenderer.renderTarget != null) {
            SpriteSheetRenderer.readPixels(SpriteSheetRenderer.renderTarget, SpriteSheetRenderer.targetWidth,
                    SpriteSheetRenderer.targetHeight, pixels, offset, scanLength, x, y, width, height);
        } else if (fxEnabled) {
            getRGB(fxImage, pixels, offset, scanLength, x, y, width, height);
        }
    }

    /**
     * Adds source and target channels with saturation and gives every result the alpha from
     * alpha's low byte. The source is walked from rowOffset + columnOffset by columnStep per pixel
     * and rowStep per row, which lets the caller flip or rotate it, while the target is filled in
     * order. For example, 0x804020 plus 0xA01010 gives red 0xFF, green 0x50 and blue 0x30.
     */
    private static final void blendAdditive(int[] source, int rowOffset, int columnOffset, int rowStep, int[] target, int row,
            int rowDelta, int rowEnd, int lastColumn, int columnStep, int alpha) {
        int alphaBits = (alpha & 0xff) << 24;
        int targetIndex = 0;
        while (row != rowEnd) {
            int sourceIndex = rowOffset + columnOffset;
            for (int column = lastColumn; column >= 0; column--) {
                int sourcePixel = source[sourceIndex];
                int targetPixel = target[targetIndex];
                int sourceGreen = 0xff00 & sourcePixel;
                int sourceBlue = sourcePixel & 0xff;
                int targetGreen = 0xff00 & targetPixel;
                int targetBlue = targetPixel & 0xff;
                int red = (0xff0000 & sourcePixel) + (0xff0000 & targetPixel);
                if (red > 16711680) {
                    red = 16711680;
                }
                int green = sourceGreen + targetGreen;
                if (green > 65280) {
                    green = 65280;
                }
                int blue = sourceBlue + targetBlue;
                if (blue > 255) {
                    blue = 255;
                }
                target[targetIndex] = blue | (alphaBits | red | green);
                sourceIndex += columnStep;
                targetIndex++;
            }
            row += rowDelta;
            rowOffset += rowStep;
        }
    }

    /**
     * Overlay per channel: where the blend channel is below 128 the result is base * blend >> 7,
     * otherwise 255 - ((255 - base) * (255 - blend) >> 7). Order 0 uses the target as base and the
     * source as blend; any other order swaps them. For example, base 100 with blend 64 gives 50,
     * and with blend 200 gives 189.
     */
    private static final void blendOverlay(int[] source, int rowOffset, int columnOffset, int rowStep, int[] target, int row,
            int rowDelta, int rowEnd, int lastColumn, int columnStep, int alpha, int order) {
        if (order == 0) {
            int targetIndex = 0;
            while (row != rowEnd) {
                int sourceIndex = rowOffset + columnOffset;
                for (int column = lastColumn; column >= 0; column--) {
                    int base = target[targetIndex];
                    int blend = source[sourceIndex];
                    int baseRed = base >> 16 & 0xff;
                    int baseGreen = base >> 8 & 0xff;
                    int baseBlue = base & 0xff;
                    int blendRed = blend >> 16 & 0xff;
                    int blendGreen = blend >> 8 & 0xff;
                    int blendBlue = blend & 0xff;
                    target[targetIndex] = (blendBlue < 128 ? baseBlue * blendBlue >> 7 : 255 - ((255 - baseBlue) * (255 - blendBlue) >> 7)) | (alpha << 24
                            | (blendRed < 128 ? baseRed * blendRed >> 7 : 255 - ((255 - baseRed) * (255 - blendRed) >> 7)) << 16
                            | (blendGreen < 128 ? baseGreen * blendGreen >> 7 : 255 - ((255 - baseGreen) * (255 - blendGreen) >> 7)) << 8);
                    sourceIndex += columnStep;
                    targetIndex++;
                }
                row += rowDelta;
                rowOffset += rowStep;
            }
        } else {
            int targetIndex = 0;
            while (row != rowEnd) {
                int sourceIndex = rowOffset + columnOffset;
                for (int column = lastColumn; column >= 0; column--) {
                    int base = source[sourceIndex];
                    int blend = target[targetIndex];
                    int baseRed = base >> 16 & 0xff;
                    int baseGreen = base >> 8 & 0xff;
                    int baseBlue = base & 0xff;
                    int blendRed = blend >> 16 & 0xff;
                    int blendGreen = blend >> 8 & 0xff;
                    int blendBlue = blend & 0xff;
                    target[targetIndex] = (blendBlue < 128 ? baseBlue * blendBlue >> 7 : 255 - ((255 - baseBlue) * (255 - blendBlue) >> 7)) | (alpha << 24
                            | (blendRed < 128 ? baseRed * blendRed >> 7 : 255 - ((255 - baseRed) * (255 - blendRed) >> 7)) << 16
                            | (blendGreen < 128 ? baseGreen * blendGreen >> 7 : 255 - ((255 - baseGreen) * (255 - blendGreen) >> 7)) << 8);
                    sourceIndex += columnStep;
                    targetIndex++;
                }
                row += rowDelta;
                rowOffset += rowStep;
            }
        }
    }

    /**
     * A three-way override: 1 forces false, 2 forces true, and any other value keeps value. The
     * default of -1 from resetFxParams keeps it.
     */
    private static final boolean resolveFlag(boolean value, int override) {
        return override == 1 ? false : override == 2 ? true : value;
    }

    /**
     * Returns record 1 of the store, or null when the store is empty or cannot be read.
     */
    private static byte[] readRecordChunk(String name, byte[] key) {
        byte[] data = null;
        try {
            openRecordStore(name);
            data = recordStore.getNumRecords() > 0 ? recordStore.getRecord(1) : null;
        } catch (RecordStoreException ex) {}
        closeRecordStore();
        return data;
    }

    // XXTEA block encryption of the data with the given key.
    static byte[] encrypt(byte[] data, String key) {
        byte[] keyBytes = !"".equals(key) && key != null ? key.getBytes() : null;
        if (data.length != 0) {
            // The data words get an extra word holding the byte length, so even a single byte
            // makes two words and the cipher always runs. The output has four bytes per word,
            // including that length word. An empty array is returned unchanged.
            int[] values = toInts(data, true, null);
            int[] keyWords = toInts(keyBytes, false, null);
            int last = values.length - 1;
            if (last >= 1) {
                // Keys shorter than 16 bytes are padded with zero words.
                if (keyWords.length < 4) {
                    int[] padded = new int[4];
                    System.arraycopy(keyWords, 0, padded, 0, keyWords.length);
                    keyWords = padded;
                }
                int z = values[last];
                int sum = 0;
                // The round count is 6 + 52 / word count; for example, 5 bytes make 3 words and 6
                // + 17 = 23 rounds.
                int rounds = 52 / (last + 1) + 6;
                while (true) {
                    int remaining = rounds - 1;
                    if (rounds <= 0) {
                        break;
                    }
                    // Subtracting 1640531527 adds the XXTEA delta 0x9E3779B9 modulo 2^32.
                    sum -= 1640531527;
                    int keyShift = sum >>> 2 & 3;
                    int p;
                    for (p = 0; p < last; p++) {
                        int y = values[p + 1];
                        int current = values[p];
                        // Each word is mixed with both neighbours, the round sum, and a key word
                        // chosen by its position and the sum; the last word wraps around to word
                        // 0.
                        z = ((z ^ keyWords[p & 3 ^ keyShift]) + (y ^ sum) ^ (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4)) + current;
                        values[p] = z;
                    }
                    int y = values[0];
                    int current = values[last];
                    z = values[last] = ((keyWords[keyShift ^ p & 3] ^ z) + (y ^ sum) ^ (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4))
                            + current;
                    rounds = remaining;
                }
            }
            data = toBytes(values, false, null);
        }
        return data;
    }

    /**
     * Unpacks ints little-endian. With withLength set, the final int gives the byte count, and a
     * count larger than the available bytes returns null.
     */
    private static byte[] toBytes(int[] values, boolean withLength, byte[] output) {
        int length = values.length << 2;
        if (withLength) {
            int storedLength = values[values.length - 1];
            if (storedLength > length) {
                return null;
            }
            length = storedLength;
        }
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (values[i >>> 2] >>> ((i & 3) << 3));
        }
        return bytes;
    }

    /**
     * Reads the whole image into the shared pixel buffer at width pixels per row and passes it to
     * drawPixelsFx.
     */
    static final int[] drawImageFx(Graphics g, Image image, int x, int y, int width, int height, int transform,
            boolean processAlpha, boolean useAlpha, boolean draw) {
        int[] pixels = SpriteSheetRenderer.getPixelBuffer((int[]) null);
        getRGB(image, pixels, 0, width, 0, 0, width, height);
        return drawPixelsFx(g, pixels, x, y, width, height, transform, processAlpha, useAlpha, draw);
    }

    /**
     * Draws pixels through the active effects. It records the geometry in the fx fields and
     * applies the transform first when any of effects 9, 10, 12 or 14 is on, then either scales
     * with effect 13 or blends with effect 6. Returns the last filled work buffer when draw is
     * false, or null when it draws or when no effect applied.
     */
    static final int[] drawPixelsFx(Graphics g, int[] pixels, int x, int y, int width, int height, int transform,
            boolean processAlpha, boolean useAlpha, boolean draw) {
        GLLib.fxProcessAlpha = processAlpha;
        GLLib.fxWidth = width;
        GLLib.fxHeight = height;
        fxScaledWidth = width;
        fxScaledHeight = height;
        GLLib.fxX = x;
        GLLib.fxY = y;
        int[] source;
        if ((fxFlags & 0x5600) != 0) {
            if ((transform & 4) != 0) {
                GLLib.fxWidth = height;
                GLLib.fxHeight = width;
                width = GLLib.fxWidth;
                height = GLLib.fxHeight;
            }
            source = SpriteSheetRenderer.transformPixels(pixels, width, height, transform);
        } else {
            source = pixels;
        }
        int[] target = SpriteSheetRenderer.getWorkBuffer(source, width, height);
        if ((fxFlags & 0x2000) != 0) {
            if (GameConfig.consentPrompt) {
                // fxParams[13] holds: 0 the alpha override, 1 a uniform scale percent, 2 the fade
                // alpha (-1 for none), 3 and 4 per-axis scale percents.
                boolean alphaOverride = resolveFlag(useAlpha, fxParams[13][0]);
                int scaleX = getFxScaleX();
                int scaleY = getFxScaleY();
                int fadeAlpha = fxParams[13][2];
                int transformWithoutFlip = transform & ~1;
                int flipTransform;
                // Without flag 4, the horizontal flip (flag 1) is kept aside and applied while
                // sampling, and only the rest of the transform is applied to the pixels. With flag
                // 4, the whole transform is applied and no sampling flip happens.
                if ((transform & 4) != 0) {
                    flipTransform = 0;
                } else {
                    flipTransform = transform;
                    transform = transformWithoutFlip;
                }
                if (transform != 0) {
                    if ((transform & 4) != 0) {
                        GLLib.fxWidth = height;
                        GLLib.fxHeight = width;
                        width = GLLib.fxWidth;
                        height = GLLib.fxHeight;
                    }
                    int[] transformed;
                    source = transformed = SpriteSheetRenderer.transformPixels(source, width, height, transform);
                    target = SpriteSheetRenderer.getWorkBuffer(transformed, width, height);
                }
                // Scaled sizes round up: width 33 at 150 percent is 49, plus 1 for the remainder,
                // giving 50.
                int scaledWidthBase = width * scaleX / 100;
                int scaledWidth = (scaleX * width % 100 != 0 ? 1 : 0) + scaledWidthBase;
                int scaledHeightBase = height * scaleY / 100;
                int scaledHeight = (scaleY * height % 100 != 0 ? 1 : 0) + scaledHeightBase;
                fxScaledWidth = scaledWidth;
                fxScaledHeight = scaledHeight;
                if (scaledWidth > 0 && scaledHeight > 0) {
                    // Source step per output pixel in fixed point; 33 pixels scaled to 50 step
                    // about 0.66 of a source pixel.
                    int stepX = (width << GameConfig.maxPlayers) / scaledWidth;
                    int stepY = (height << GameConfig.maxPlayers) / scaledHeight;
                    int clipX = getClipXFor(g, false);
                    int clipY = getClipYFor(g, false);
                    int clipWidth = getClipWidthFor(g, false);
                    int clipHeight = getClipHeightFor(g, false);
                    int startColumn;
                    int visibleWidth;
                    // The scaled rectangle is clipped to the current clip. startColumn and
                    // startRow count the output pixels cut off on the left and top, and a fully
                    // clipped draw returns null.
                    if (x < clipX) {
                        visibleWidth = scaledWidth - (clipX - x);
                        if (visibleWidth <= 0) {
                            return null;
                        }
                        startColumn = clipX - x;
                        x = clipX;
                    } else {
                        visibleWidth = scaledWidth;
                        startColumn = 0;
                    }
                    int startRow;
                    if (y < clipY) {
                        scaledHeight -= clipY - y;
                        if (scaledHeight <= 0) {
                            return null;
                        }
                        startRow = clipY - y;
                        y = clipY;
                    } else {
                        startRow = 0;
                    }
                    int endColumn;
                    if (x + visibleWidth > clipX + clipWidth) {
                        visibleWidth = clipX + clipWidth - x;
                        if (visibleWidth <= 0) {
                            return null;
                        }
                        endColumn = startColumn + visibleWidth;
                    } else {
                        endColumn = scaledWidth;
                    }
                    if (y + scaledHeight > clipY + clipHeight) {
                        scaledHeight = clipY + clipHeight - y;
                        if (scaledHeight <= 0) {
                            return null;
                        }
                    }
                    // The work buffer holds whole rows only, so drawing happens in chunks of
                    // rowsPerChunk rows.
                    int rowsPerChunk = target.length / visibleWidth;
                    if (rowsPerChunk <= 0) {
                        return null;
                    }
                    // Without a fade alpha, pixels are copied as they are.
                    if (fadeAlpha < 0) {
                        int chunkSize = rowsPerChunk * visibleWidth;
                        int sourceX;
                        if ((flipTransform & 1) != 0) {
                            sourceX = (scaledWidth - endColumn) * stepX;
                        } else {
                            sourceX = (endColumn - 1) * stepX;
                            stepX = -stepX;
                        }
                        // The first chunk filled is the bottom one and takes the remainder rows,
                        // so all the others are full; for example, 10 rows at 4 per chunk are
                        // filled as rows 8-9, then 4-7, then 0-3.
                        int rowsLeft = scaledHeight - scaledHeight / rowsPerChunk * rowsPerChunk;
                        if (rowsLeft == 0) {
                            rowsLeft = rowsPerChunk;
                        }
                        int targetIndex = rowsLeft * visibleWidth;
                        int drawY = y + scaledHeight - rowsLeft;
                        int sourceY = (startRow + scaledHeight) * stepY;
                        int chunkRows = rowsLeft;
                        // Fill the chunk bottom-up so that it can be drawn before the rows above it.
                        while (--scaledHeight >= 0) {
                            sourceY -= stepY;
                            // The row start is rebuilt in fixed point, so the column position can
                            // be added before the single shift.
                            int sourcePos = ((sourceY >> GameConfig.maxPlayers) * width << GameConfig.maxPlayers) + sourceX;
                            int column = endColumn;
                            // Columns are written right to left from the end of the chunk. Without
                            // a flip the source also runs right to left; with a flip it runs left
                            // to right, which mirrors the row.
                            while (true) {
                                column--;
                                if (column < startColumn) {
                                    break;
                                }
                                targetIndex--;
                                target[targetIndex] = source[sourcePos >> GameConfig.maxPlayers];
                                sourcePos += stepX;
                            }
                            if (--rowsLeft == 0) {
                                if (draw) {
                                    drawPixelsFromStart(g, target, 0, visibleWidth, x, drawY, visibleWidth, chunkRows, processAlpha);
                                }
                                drawY -= rowsPerChunk;
                                chunkRows = rowsPerChunk;
                                targetIndex = chunkSize;
                                rowsLeft = rowsPerChunk;
                            }
                        }
                    } else {
                        int sourceX;
                        if ((flipTransform & 1) != 0) {
                            sourceX = (scaledWidth - startColumn - 1) * stepX;
                            stepX = -stepX;
                        } else {
                            sourceX = startColumn * stepX;
                        }
                        int rowsLeft;
                        // Fade alpha cases: with neither the override nor processAlpha, every
                        // pixel's alpha is replaced with the fade value.
                        if (!alphaOverride && !processAlpha) {
                            int alphaBits = (fadeAlpha & 0xff) << 24;
                            int targetIndex = 0;
                            int sourceY = startRow * stepY;
                            rowsLeft = rowsPerChunk;
                            for (int row = 0; row < scaledHeight; row++) {
                                int rowBase = (sourceY >> GameConfig.maxPlayers) * width;
                                int column = 0;
                                int sourcePos = sourceX;
                                while (column < visibleWidth) {
                                    target[targetIndex] = source[(sourcePos >> GameConfig.maxPlayers) + rowBase] & 0xffffff | alphaBits;
                                    column++;
                                    sourcePos += stepX;
                                    targetIndex++;
                                }
                                if (--rowsLeft == 0) {
                                    if (draw) {
                                        drawPixelsFromStart(g, target, 0, visibleWidth, x, y, visibleWidth, rowsPerChunk, true);
                                    }
                                    y += rowsPerChunk;
                                    targetIndex = 0;
                                    rowsLeft = rowsPerChunk;
                                }
                                sourceY += stepY;
                            }
                        } else if (!alphaOverride && processAlpha) {
                            int alphaBits = (fadeAlpha & 0xff) << 24;
                            int targetIndex = 0;
                            int sourceY = startRow * stepY;
                            rowsLeft = rowsPerChunk;
                            for (int row = 0; row < scaledHeight; row++) {
                                int rowBase = (sourceY >> GameConfig.maxPlayers) * width;
                                int column = 0;
                                int sourcePos = sourceX;
                                while (column < visibleWidth) {
                                    int color = source[(sourcePos >> GameConfig.maxPlayers) + rowBase] & 0xffffff;
                                    if (color != 16711935 && color != 0) {
                                        target[targetIndex] = color | alphaBits;
                                        targetIndex++;
                                    } else {
                                        int next = targetIndex + 1;
                                        target[targetIndex] = 0;
                                        targetIndex = next;
                                    }
                                    column++;
                                    sourcePos += stepX;
                                }
                                if (--rowsLeft == 0) {
                                    if (draw) {
                                        drawPixelsFromStart(g, target, 0, visibleWidth, x, y, visibleWidth, rowsPerChunk, true);
                                    }
                                    y += rowsPerChunk;
                                    targetIndex = 0;
                                    rowsLeft = rowsPerChunk;
                                }
                                sourceY += stepY;
                            }
                        } else {
                            int sourceY = startRow * stepY;
                            int targetIndex = 0;
                            rowsLeft = rowsPerChunk;
                            for (int row = 0; row < scaledHeight; row++) {
                                int rowBase = (sourceY >> GameConfig.maxPlayers) * width;
                                int column = 0;
                                int sourcePos = sourceX;
                                while (column < visibleWidth) {
                                    int index = (sourcePos >> GameConfig.maxPlayers) + rowBase;
                                    // With the override on, existing alpha is scaled by fade /
                                    // 256; for example, 200 with fade 128 becomes 100.
                                    int alphaBits = ((source[index] >>> 24) * fadeAlpha >> 8 & 0xff & 0xff) << 24;
                                    target[targetIndex] = source[index] & 0xffffff | alphaBits;
                                    column++;
                                    sourcePos += stepX;
                                    targetIndex++;
                                }
                                if (--rowsLeft == 0) {
                                    if (draw) {
                                        drawPixelsFromStart(g, target, 0, visibleWidth, x, y, visibleWidth, rowsPerChunk, true);
                                    }
                                    y += rowsPerChunk;
                                    targetIndex = 0;
                                    rowsLeft = rowsPerChunk;
                                }
                                sourceY += stepY;
                            }
                        }
                        // Rows left over after the last full chunk are drawn here; y has already
                        // moved past the chunks drawn so far.
                        if (draw && rowsLeft != rowsPerChunk) {
                            drawPixelsFromStart(g, target, 0, visibleWidth, x, y, visibleWidth, rowsPerChunk - rowsLeft, true);
                        }
                    }
                    return draw ? null : target;
                }
                return null;
            }
        } else if ((fxFlags & 0x20000) == 0 && (fxFlags & 0x10000) == 0 && (fxFlags & 0x1000) == 0 && (fxFlags & 0x200) == 0
                && (fxFlags & 0x400) == 0 && (fxFlags & 0x20) == 0 && (fxFlags & 0x40) != 0 && GameConfig.ageGate) {
            return applyBlend(g, source, target, x, y, width, height, transform, fxFlags & 0x1e0, fxParams[6][0], 0, true);
        }
        return null;
    }

    /**
     * Blends source over the background held in target. It clips the destination rectangle,
     * optionally reads the screen under it into target, then applies each selected mode in turn:
     * 0x20 additive, 0x40 lighten, 0x80 overlay, 0x100 dodge. Returns target, or source unchanged
     * when nothing is visible.
     */
    static final int[] applyBlend(Graphics g, int[] source, int[] target, int x, int y, int width, int height, int transform,
            int blendModes, int alpha, int blendOrder, boolean readBackground) {
        int clipX = getClipXFor(g, true);
        int clipY = getClipYFor(g, true);
        int clipWidth = getClipWidthFor(g, true);
        int clipHeight = getClipHeightFor(g, true);
        int destWidth;
        int destHeight;
        if ((transform & 4) != 0) {
            destHeight = width;
            destWidth = height;
        } else {
            destHeight = height;
            destWidth = width;
        }
        int visibleHeight;
        if (y + destHeight > clipHeight + clipY) {
            visibleHeight = clipHeight + clipY - y;
        } else {
            visibleHeight = destHeight;
        }
        int visibleWidth;
        if (x + destWidth > clipWidth + clipX) {
            visibleWidth = clipWidth + clipX - x;
        } else {
            visibleWidth = destWidth;
        }
        int skipX;
        if (x < clipX) {
            skipX = clipX - x;
            visibleWidth -= skipX;
            x += skipX;
        } else {
            skipX = 0;
        }
        int skipY;
        if (y < clipY) {
            skipY = clipY - y;
            visibleHeight -= skipY;
            y += skipY;
        } else {
            skipY = 0;
        }
        int[] result;
        if (destWidth > 0 && visibleWidth > 0) {
            if (destHeight > 0 && visibleHeight > 0) {
                // The background is read compactly, at visibleWidth pixels per row.
                if (readBackground) {
                    readScreenPixels(target, 0, visibleWidth, x, y, visibleWidth, visibleHeight);
                }
                // Partly clipped areas are spread back out to destWidth per row at their skip
                // offset. Rows go from last to first because each moves to a higher index and
                // would otherwise overwrite rows not yet moved.
                if (visibleWidth != destWidth || visibleHeight != destHeight) {
                    for (int row = visibleHeight - 1; row >= 0; row--) {
                        System.arraycopy(target, row * visibleWidth, target, (row + skipY) * destWidth + skipX, visibleWidth);
                    }
                }
                // With transform flag 4, the source is walked down its columns, so each target row
                // comes from one source column. The walk starts from the last source row and steps
                // back by a row length, or starts from the first when flag 2 is set; flag 1
                // reverses the order of target rows.
                if ((transform & 4) != 0) {
                    int rowDelta;
                    int startRow;
                    int endRow;
                    if ((transform & 1) != 0) {
                        rowDelta = -1;
                        startRow = destHeight - 1;
                        endRow = -1;
                    } else {
                        rowDelta = 1;
                        startRow = 0;
                        endRow = destHeight;
                    }
                    int lastColumn = destWidth - 1;
                    int columnStep = -destHeight;
                    int columnOffset = (destWidth - 1) * destHeight;
                    if ((transform & 2) != 0) {
                        columnStep = destHeight;
                        columnOffset = 0;
                    }
                    if ((blendModes & 0x20) != 0) {
                        blendAdditive(source, startRow, columnOffset, rowDelta, target, startRow, rowDelta, endRow, lastColumn, columnStep, alpha);
                    }
                    if ((blendModes & 0x40) != 0) {
                        blendLighten(source, startRow, columnOffset, rowDelta, target, startRow, rowDelta, endRow, lastColumn, columnStep, alpha);
                    }
                    if ((blendModes & 0x80) != 0) {
                        blendOverlay(source, startRow, columnOffset, rowDelta, target, startRow, rowDelta, endRow, lastColumn, columnStep, alpha, blendOrder);
                    }
                    if ((blendModes & 0x100) != 0) {
                        blendDodge(source, startRow, columnOffset, rowDelta, target, startRow, rowDelta, endRow, lastColumn, columnStep, alpha);
                    }
                } else {
                    // Without rotation, flag 2 reverses the rows and flag 1 the columns.
                    int endRow;
                    int rowDelta;
                    int startRow;
                    if ((transform & 2) != 0) {
                        endRow = -1;
                        rowDelta = -1;
                        startRow = destHeight - 1;
                    } else {
                        endRow = destHeight;
                        rowDelta = 1;
                        startRow = 0;
                    }
                    int lastColumn = destWidth - 1;
                    int columnStep;
                    int columnOffset;
                    if ((transform & 1) != 0) {
                        columnStep = -1;
                        columnOffset = destWidth - 1;
                    } else {
                        columnStep = 1;
                        columnOffset = 0;
                    }
                    int rowStep = rowDelta * width;
                    int rowOffset = startRow * width;
                    if ((blendModes & 0x20) != 0) {
                        blendAdditive(source, rowOffset, columnOffset, rowStep, target, startRow, rowDelta, endRow, lastColumn, columnStep, alpha);
                    }
                    if ((blendModes & 0x40) != 0) {
                        blendLighten(source, rowOffset, columnOffset, rowStep, target, startRow, rowDelta, endRow, lastColumn, columnStep, alpha);
                    }
                    if ((blendModes & 0x80) != 0) {
                        blendOverlay(source, rowOffset, columnOffset, rowStep, target, startRow, rowDelta, endRow, lastColumn, columnStep, alpha, blendOrder);
                    }
                    if ((blendModes & 0x100) != 0) {
                        blendDodge(source, rowOffset, columnOffset, rowStep, target, startRow, rowDelta, endRow, lastColumn, columnStep, alpha);
                    }
                }
                GLLib.fxWidth = destWidth;
                fxHeight = destHeight;
                // Alpha below 255 marks the result as needing alpha processing.
                fxProcessAlpha = alpha < 255;
                result = target;
            } else {
                result = source;
            }
        } else {
            result = source;
        }
        return result;
    }

    /**
     * Packs bytes into ints little-endian, with the last partial int zero-padded; with
     * appendLength, an extra final int holds the byte count. For example, 5 bytes give 2 data ints
     * plus the count 5.
     */
    private static int[] toInts(byte[] bytes, boolean appendLength, int[] output) {
        int count;
        if ((bytes.length & 3) == 0) {
            count = bytes.length >>> 2;
        } else {
            count = (bytes.length >>> 2) + 1;
        }
        int[] values;
        if (appendLength) {
            values = new int[count + 1];
            values[count] = bytes.length;
        } else {
            values = new int[count];
        }
        int length = bytes.length;
        for (int i = 0; i < length; i++) {
            values[i >>> 2] |= (bytes[i] & 0xff) << ((i & 3) << 3);
        }
        return values;
    }

    /**
     * Resets packStreamPos to 0 even when no stream is open, matching a fresh stream.
     */
    private static final void closePackStream() {
        if (packStream != null) {
            try {
                packStream.close();
            } catch (Exception ex) {}
            packStream = null;
        }
        packStreamPos = 0;
    }

    /**
     * Returns the next byte, -1 at the end of the stream, or 0 when the read throws; the position
     * counts one byte in every case.
     */
    private static int readPackByte() {
        int value = 0;
        try {
            value = packStream.read();
        } catch (Exception ex) {}
        packStreamPos++;
        return value;
    }

    private static int readPackShort() {
        // Little-endian. Java evaluates the left operand first, so the low byte is read first.
        return readPackByte() & 0xff | (readPackByte() & 0xff) << 8;
    }

    static final int getScreenWidth() {
        return screenWidth;
    }

    static final int getScreenHeight() {
        return screenHeight;
    }

    static final int getViewWidth2() {
        return SpriteSheetRenderer.viewWidth;
    }

    static final int getViewHeight2() {
        return SpriteSheetRenderer.viewHeight;
    }

    static final void collectGarbage() {
        if (GameConfig.gcEnabled) {}
    }

    static final int getClipX() {
        return getClipXFor(graphics, true);
    }

    static final int getClipY() {
        return getClipYFor(graphics, true);
    }

    static final int getClipWidth() {
        return getClipWidthFor(graphics, true);
    }

    static final int getClipHeight() {
        return getClipHeightFor(graphics, true);
    }

    /**
     * Closes and forgets the store; close failures are ignored.
     */
    private static void closeRecordStore() {
        if (recordStore != null) {
            try {
                if (false) {
                    throw (RecordStoreException) null;
                }
                recordStore.closeRecordStore();
            } catch (RecordStoreException ex) {}
            recordStore = null;
        }
    }

    /**
     * Resets all effects, sets the effect area to the full screen, and allocates parameters for
     * effects 0, 6 and 13, each only when its switch is on. fxParams is null until this runs, so
     * parameter calls need it first. The off-screen image is created here at the area size when
     * fxEnabled is set.
     */
    static final void initFx() {
        fxFlags = 0;
        fxTime = 0;
        fxAreaX = 0;
        fxAreaY = 0;
        fxAreaWidth = screenWidth;
        fxAreaHeight = screenHeight;
        fxParams = new int[18][];
        if (GameConfig.reconnectOnLoss) {
            fxParams[0] = new int[5];
            resetFxParams(0);
        }
        if (GameConfig.consentPrompt) {
            fxParams[13] = new int[5];
            resetFxParams(13);
        }
        if (GameConfig.ageGate) {
            fxParams[6] = new int[1];
            resetFxParams(6);
        }
        if (fxEnabled) {
            fxGraphics = (fxImage = Image.createImage(fxAreaWidth, fxAreaHeight)).getGraphics();
        }
        fxDirtyLayers = 0;
        fxInitialized = true;
    }

    static final Image getFxImage() {
        return fxImage;
    }

    static final void forceFxRedraw() {
        fxForceRedraw = 1;
    }

    static final void clearFxDirty() {
        fxDirtyLayers = 0;
    }

    /**
     * True while any dirty layer or the force flag is set; paint uses it to pick the drawing
     * target.
     */
    static final boolean isFxDirty() {
        return fxForceRedraw != 0 || fxDirtyLayers != 0;
    }

    static final void clearFxFlags() {
        fxFlags = 0;
    }

    /**
     * Effect bits 5 to 10 and 12 to 17, leaving out the layer effects 0 to 4 and effect 11.
     */
    static final int getFxEffects() {
        return fxFlags & 0x3f7e0;
    }

    static final void clearFxEffects() {
        fxFlags &= ~0x3f7e0;
    }

    /**
     * Slot 1 is a uniform percent; when it is 100, the per-axis values in slots 3 and 4 apply
     * instead.
     */
    static final int getFxScaleX() {
        int scale = fxParams[13][1];
        return scale == 100 ? fxParams[13][3] : scale;
    }

    static final int getFxScaleY() {
        int scale = fxParams[13][1];
        return scale == 100 ? fxParams[13][4] : scale;
    }

    private static InputStream openResource(String name) {
        return getResourceStream("".getClass(), name);
    }

    /**
     * Advances the pack stream by count bytes. Resource streams with GameConfig.skipChunkSize set
     * are read through skipBuffer in chunks; for example, 10000 bytes with chunk size 4096 are
     * read as 4096, 4096 and 1808. Otherwise InputStream.skip is repeated, and a throw ends the
     * skip early with the position already counted.
     */
    private static void skipPackBytes(int count) {
        if (count != 0) {
            if (GameConfig.skipChunkSize == 0 || packSource == 3) {
                packStreamPos += count;
                while (count > 0) {
                    long remaining = count;
                    try {
                        count = (int) (remaining - packStream.skip(count));
                    } catch (Exception ex) {
                        return;
                    }
                }
                return;
            }
            if (skipBuffer == null) {
                skipBuffer = new byte[GameConfig.skipChunkSize];
            }
            for (; count > GameConfig.skipChunkSize; count -= GameConfig.skipChunkSize) {
                readPackBytes(skipBuffer, 0, GameConfig.skipChunkSize);
            }
            if (count > 0) {
                readPackBytes(skipBuffer, 0, count);
            }
        }
    }

    /**
     * Seeks an entry and parses it with readObject. A compressed entry is unpacked first, and
     * readPackData seeks it again. A stored entry is parsed straight from packStream, which
     * bypasses packStreamPos, so bytesRead is reset beforehand and added to the position
     * afterwards.
     */
    static final Object loadPackObject(int index) {
        seekPackEntry(index);
        bytesRead = 0;
        Object result;
        if (GameConfig.lzmaEnabled && packEntryCompressed) {
            byte[] data = readPackData(index);
            result = readObject(new ByteArrayInputStream(data));
        } else {
            result = readObject(packStream);
            packStreamPos += bytesRead;
        }
        return result;
    }

    /**
     * Needs loadRawStrings first; an index past the table or a failed decode gives an empty
     * string.
     */
    static String getRawString(int index) {
        String text;
        if (index >= rawStrings.length) {
            text = "";
        } else {
            text = "";
            try {
                text = new String(rawStrings[index], "UTF-8");
            } catch (Exception ex) {}
        }
        return text;
    }

    /**
     * Records the exit URL and ends the app either on a new ExitTask thread or directly, as
     * GameConfig.exitInThread selects; exitPending stays set until performExit runs.
     */
    static final void exitWithUrl(String url) {
        exitPending = true;
        exitUrl = url;
        if (GameConfig.exitInThread) {
            new Thread(new ExitTask()).start();
        } else {
            performExit();
        }
    }

    // Range decoder step: decodes one bit with the probability at the given index.
    private static int decodeBit(int index) {
        // bound splits the range by the 11-bit probability of a 0 bit. A 0 takes the lower part
        // and raises the probability by a 32nd of its distance to 2048; a 1 takes the upper part
        // and lowers it by a 32nd. With probability 1024 and range 0xFFFFFFFF, bound is
        // 2147482624, and a 0 bit moves the probability to 1056.
        long bound = (rangeSize >> 11) * lzmaProbs[index];
        int bit;
        if (rangeCode < bound) {
            rangeSize = bound;
            lzmaProbs[index] += 2048 - lzmaProbs[index] >> 5;
            // Once the range falls below 2^24, another input byte is shifted in so the range keeps
            // at least 24 bits of precision.
            if (rangeSize < 16777216L) {
                rangeCode = rangeCode << 8 | lzmaInput[lzmaInputPos++] & 0xff;
                rangeSize <<= 8;
            }
            bit = 0;
        } else {
            rangeSize -= bound;
            rangeCode -= bound;
            lzmaProbs[index] -= lzmaProbs[index] >> 5;
            if (rangeSize < 16777216L) {
                rangeCode = rangeCode << 8 | lzmaInput[lzmaInputPos++] & 0xff;
                rangeSize <<= 8;
            }
            bit = 1;
        }
        return bit;
    }

    /**
     * Opens a page through LegacyBilling; does nothing when IapManager is in use.
     */
    static void openIapPage(String page) {
        if (!GameConfig.smsAutoConfirm) {
            LegacyBilling.open(page);
        }
    }

    static final void setColor(int color) {
        graphics.setColor(color);
    }

    /**
     * Vibrates at most once per 200 ms of currentTime, which paint refreshes; failures are
     * ignored.
     */
    static void vibrate(int duration) {
        try {
            if (nextVibrateTime < currentTime) {
                sceneManager.vibrate(duration);
                nextVibrateTime = currentTime + 200L;
            }
        } catch (Exception ex) {}
    }

    /**
     * Two-letter code for language index 0 to 17; any other index gives null.
     */
    static String getLanguageCode(int language) {
        String code;
        switch (language) {
            case 0:
                code = "EN";
                break;
            case 1:
                code = "DE";
                break;
            case 2:
                code = "FR";
                break;
            case 3:
                code = "IT";
                break;
            case 4:
                code = "ES";
                break;
            case 5:
                code = "BR";
                break;
            case 6:
                code = "PT";
                break;
            case 7:
                code = "JP";
                break;
            case 8:
                code = "CN";
                break;
            case 9:
                code = "KR";
                break;
            case 10:
                code = "RU";
                break;
            case 11:
                code = "TR";
                break;
            case 12:
                code = "PL";
                break;
            case 13:
                code = "CZ";
                break;
            case 14:
                code = "NL";
                break;
            case 15:
                code = "TH";
                break;
            case 16:
                code = "VI";
                break;
            case 17:
                code = "AR";
                break;
            default:
                code = null;
                break;
        }
        return code;
    }

    /**
     * Returns string id, or null. With several packs, the high bits of id pick the pack and the
     * low GameConfig.stringIndexBits bits pick the string, so with 10 index bits, id 2053 is
     * string 5 of pack 2. A cached array is used when present; otherwise the byte slice is
     * decoded. A zero-length slice gives null, and so does any exception.
     */
    static String getString(int id) {
        String text;
        if (GameConfig.multiPackStrings) {
            int pack = id >> GameConfig.stringIndexBits;
            int index = (1 << GameConfig.stringIndexBits) - 1 & id;
            if (GameConfig.cacheStrings && cachedStringPacks != null && cachedStringPacks[pack] != null) {
                text = cachedStringPacks[pack][index];
            } else {
                text = null;
                try {
                    int length = packStringOffsets[pack][index + 1] - packStringOffsets[pack][index];
                    // With GameConfig.customUtf8 set and UTF-8 text, the bytes go through
                    // decodeUtf8; any other encoding uses the String constructor.
                    text = length == 0 ? null
                            : GameConfig.customUtf8
                            ? !textEncoding.equals("UTF-8") ? new String(packStringData[pack], packStringOffsets[pack][index], length, textEncoding)
                            : decodeUtf8(packStringData[pack], packStringOffsets[pack][index], length)
                            : new String(packStringData[pack], packStringOffsets[pack][index], length, textEncoding);
                } catch (Exception ex) {}
            }
        } else if (GameConfig.cacheStrings && stringCache != null) {
            text = stringCache[id];
        } else {
            text = null;
            try {
                int length = stringOffsets[id + 1] - stringOffsets[id];
                text = length == 0 ? null
                        : GameConfig.customUtf8 ? !textEncoding.equals("UTF-8") ? new String(stringData, stringOffsets[id], length, textEncoding)
                        : decodeUtf8(stringData, stringOffsets[id], length)
                        : new String(stringData, stringOffsets[id], length, textEncoding);
            } catch (Exception ex) {}
        }
        return text;
    }

    /**
     * Frees the pack held by slot and marks the slot free with -1; a slot that is already free is
     * left alone.
     */
    static void unloadStringPack(int slot) {
        if (GameConfig.multiPackStrings && stringPackSlots != null) {
            int pack = stringPackSlots[slot];
            if (pack != -1) {
                if (GameConfig.cacheStrings && cachedStringPacks[pack] != null) {
                    for (int i = 0; i < packStringCounts[pack]; i++) {
                        cachedStringPacks[pack][i] = null;
                    }
                    cachedStringPacks[pack] = null;
                }
                packStringOffsets[pack] = null;
                packStringData[pack] = null;
                packStringCounts[pack] = 0;
                stringPackSlots[slot] = -1;
            }
        }
    }

    /**
     * Makes color the current fill. The cache is searched first. A miss, or a hit whose tile was
     * never built, takes the slot after the last one used, round robin, and builds a solid tile
     * there. Every slot starts as color 0, so the tile check is what makes black build a tile.
     */
    static void setFillColor(int color) {
        if (fillColors == null) {
            fillColors = new int[GameConfig.fillCacheSize];
            fillPixels = new int[GameConfig.fillCacheSize][];
            if (GameConfig.fillWithImages) {
                fillImages = new Image[GameConfig.fillCacheSize];
            }
        }
        int slot = 0;
        while (true) {
            if (slot >= fillColors.length) {
                slot = -1;
                break;
            }
            if (fillColors[slot] == color) {
                break;
            }
            slot++;
        }
        if (slot == -1 || GameConfig.fillWithImages && fillImages[slot] == null || !GameConfig.fillWithImages && fillPixels[slot] == null) {
            // fillSlot holds the last chosen slot, so with 4 slots and last slot 3, the next slot
            // is 0.
            slot = ++fillSlot % GameConfig.fillCacheSize;
            fillColors[slot] = color;
            // When images are made and the tile fits in the shared buffer, the shared pixels serve
            // as scratch for building the image instead of a new array.
            if (GameConfig.fillWithImages && GameConfig.fillTileSize * GameConfig.fillTileSize < GameConfig.sharedBufferSize) {
                fillPixels[slot] = SpriteSheetRenderer.sharedPixels;
            }
            if (fillPixels[slot] == null) {
                fillPixels[slot] = new int[GameConfig.fillTileSize * GameConfig.fillTileSize];
            }
            int count = GameConfig.fillTileSize * GameConfig.fillTileSize;
            while (count > 0) {
                int[] pixels = fillPixels[slot];
                count--;
                pixels[count] = color;
            }
            if (GameConfig.fillWithImages) {
                fillImages[slot] = createRGBImage(fillPixels[slot], GameConfig.fillTileSize, GameConfig.fillTileSize, true);
            }
        }
        fillSlot = slot;
    }

    /**
     * Default parameters: effect 0 ramps by 250 per unit, effect 6 blends at 255, and effect 13
     * has 100 percent scales, no fade and no alpha override.
     */
    private static void resetFxParams(int effect) {
        switch (effect) {
            case 0:
                if (GameConfig.reconnectOnLoss) {
                    fxParams[0][4] = 250;
                }
                break;
            case 6:
                if (GameConfig.ageGate) {
                    fxParams[6][0] = 255;
                }
                break;
            case 13:
                if (GameConfig.consentPrompt) {
                    fxParams[13][1] = 100;
                    fxParams[13][2] = -1;
                    fxParams[13][0] = -1;
                    fxParams[13][3] = 100;
                    fxParams[13][4] = 100;
                }
                break;
            case 16:
                if (GameConfig.consentPrompt) {
                    fxParams[16][0] = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Layer bits are set by effect number; paint and updateFx route drawing to the effect image
     * while any bit is set.
     */
    static final void markFxDirty(int effect) {
        fxDirtyLayers |= 1 << effect;
    }

    /**
     * Sets effect bit n. Without the effect image and without GameConfig.retryBackoff, enabling
     * any effect in 0..8 or 11 clears all of those bits. Enabling 0..4 also marks that layer
     * dirty.
     */
    static final void enableFx(int effect) {
        fxFlags |= 1 << effect;
        if (!fxEnabled && !GameConfig.retryBackoff && (1 << effect & 0x9ff) != 0) {
            fxFlags &= ~0x9ff;
        }
        if ((1 << effect & 0x1f) != 0) {
            markFxDirty(effect);
        }
    }

    /**
     * Effect 0 does not stop at once: unless its ramp has already finished (phase 3), it moves to
     * phase 2 and fades out, and updateFx calls this again when the level reaches 0. Other effects
     * are cleared at once, along with their dirty bit.
     */
    static final void disableFx(int effect) {
        if (GameConfig.reconnectOnLoss && effect == 0 && fxParams[0][3] != 3) {
            if (fxParams[0][3] < 2) {
                fxParams[0][3] = 2;
            }
        } else {
            fxFlags &= ~(1 << effect);
            if ((1 << effect & 0x1f) != 0) {
                fxDirtyLayers &= ~(1 << effect);
            }
        }
    }

    static final boolean isFxEnabled(int effect) {
        return (fxFlags & 1 << effect) != 0;
    }

    /**
     * Advances effect timing by elapsed. In phase 0, effect 0's level rises to its target and then
     * switches to phase 1; in phase 2 it falls to 0, then enters phase 3 and disables itself. If
     * the effect image is dirty, drawing is routed to it.
     */
    static final void updateFx(int elapsed) {
        if (GameConfig.reconnectOnLoss && isFxEnabled(0)) {
            int level = fxParams[0][2];
            if (fxParams[0][3] == 0) {
                if (level < fxParams[0][1]) {
                    int next = level + fxParams[0][4] * elapsed;
                    if (next >= fxParams[0][1]) {
                        next = fxParams[0][1];
                        fxParams[0][3] = 1;
                    }
                    fxParams[0][2] = next;
                }
            } else if (fxParams[0][3] == 2 && level > 0) {
                int next = level - fxParams[0][4] * elapsed;
                if (next <= 0) {
                    fxParams[0][3] = 3;
                    disableFx(0);
                    next = 0;
                }
                fxParams[0][2] = next;
            }
        }
        if (isFxDirty() && fxEnabled) {
            graphics = currentGraphics = fxGraphics;
        }
        fxTime += elapsed;
    }

    /**
     * Sets one percent for both axes, through the uniform slot and both per-axis slots.
     */
    static final void setFxScale(int scale) {
        setFxParam(13, 1, scale);
        setFxParam(13, 3, scale);
        setFxParam(13, 4, scale);
    }

    /**
     * Pointer query helpers: each compares the stored state of one pointer, or pointerState when
     * there is a single pointer, with one state code. They return false when GameConfig.smsEnabled
     * is off.
     */
    static final boolean isPointerReleased(int pointer) {
        return GameConfig.smsEnabled ? GameConfig.smsTimeoutSec > 1 ? pointerStates[pointer] == 2 : pointerState == 2 : false;
    }

    static final boolean isPointerPressed(int pointer) {
        return GameConfig.smsEnabled ? GameConfig.smsTimeoutSec > 1 ? pointerStates[pointer] == 1 : pointerState == 1 : false;
    }

    /**
     * Makes this canvas the scene's current one unless it already is.
     */
    private void bindToScene() {
        setTitleFlag(true);
        if (sceneManager != null && sceneManager.getScene() != this) {
            sceneManager.setScene(this);
        }
    }

    static final boolean isPointerDragged(int pointer) {
        return GameConfig.smsEnabled ? GameConfig.smsTimeoutSec > 1 ? pointerStates[pointer] == 3 : pointerState == 3 : false;
    }

    /**
     * Marks the loop stopped; run ends the app on its next pass, and startGame may start the loop
     * again before that.
     */
    protected static final void resetGameState() {
        gameState = -1;
    }

    static final boolean isPointerHeld(int pointer) {
        return GameConfig.smsEnabled ? GameConfig.smsTimeoutSec > 1 ? pointerStates[pointer] == 4 : pointerState == 4 : false;
    }

    /**
     * Screen Graphics given to the current paint call; paint clears it afterwards, so it is null
     * outside a frame.
     */
    static final Graphics getScreenGraphics() {
        return screenGraphics;
    }

    /**
     * Clears all key state: the counters in repeat mode, the bitmasks otherwise. Pointer state is
     * kept.
     */
    public static void resetInput() {
        if (GameConfig.keyRepeatEnabled) {
            if (previousKeyCounts != null && keyCounts != null) {
                for (int i = 0; i < keyCount; i++) {
                    previousKeyCounts[i] = 0;
                    keyCounts[i] = 0;
                }
            }
        } else {
            framePressedKeys = 0;
            frameHeldKeys = 0;
            heldKeys = 0;
            pressedKeys = 0;
            releasedKeys = 0;
        }
    }

    /**
     * Reads count + 1 little-endian 32-bit offsets for the open file, so entry i spans offsets i
     * to i + 1. The count is the next file's first index minus this file's, or the total minus
     * this file's for the last file; for example, 100 entries with starts {0, 40} give file 1
     * sixty entries and 61 offsets.
     */
    private static void readPackOffsets() {
        int count;
        if (packFileIndex == packFileCount - 1) {
            count = packEntryCount - packFileStarts[packFileIndex];
        } else {
            count = packFileStarts[packFileIndex + 1] - packFileStarts[packFileIndex];
        }
        packOffsets = new int[count + 1];
        for (int i = 0; i < count + 1; i++) {
            packOffsets[i] = readPackByte() & 0xff | (readPackByte() & 0xff) << 8 | ((readPackByte() & 0xff) << 16 | (readPackByte() & 0xff) << 24);
        }
    }

    /**
     * Closes the stream but keeps packName, so openPack with the same name skips rereading the
     * header, while seekPackEntry reopens the file on demand.
     */
    static final void closePack() {
        closePackStream();
        if (packSource == 3) {
            packData = null;
        }
        collectGarbage();
    }

    static byte readByte(byte[] buffer, int offset) {
        return buffer[offset];
    }

    /**
     * Clip queries read the software render target's clip when it is active, otherwise the
     * Graphics clip.
     */
    private static int getClipXFor(Graphics g, boolean checked) {
        return GameConfig.retryBackoff && SpriteSheetRenderer.renderTarget != null ? SpriteSheetRenderer.clipX : g.getClipX();
    }

    /**
     * Little-endian; returns offset + 4.
     */
    static int writeInt(byte[] buffer, int offset, int value) {
        int second = offset + 1;
        buffer[offset] = (byte) value;
        int third = second + 1;
        buffer[second] = (byte) (value >>> 8);
        int fourth = third + 1;
        buffer[third] = (byte) (value >>> 16);
        buffer[fourth] = (byte) (value >>> 24);
        return fourth + 1;
    }

    // Reads a serialized array: a header byte with type and element size, a count, then the elements.
    private static Object readObject(InputStream stream) {
        Object result;
        try {
            // Header bits 4 and up give the element size, bit 3 selects a 16-bit count instead of
            // an 8-bit one, and bits 0 to 2 give the type. For example, 0x1A is an int array with
            // a 16-bit count whose elements are stored as signed 16-bit values.
            int header = readStreamByte(stream);
            int elementSize = header >> 4;
            int type = header & 7;
            int count;
            if ((header & 8) != 0) {
                count = readStreamShort(stream);
            } else {
                count = readStreamByte(stream);
            }
            switch (type) {
                case 0:
                    {
                        byte[] bytes = new byte[count];
                        result = bytes;
                        for (int i = 0; i < count; i++) {
                            bytes[i] = (byte) readStreamByte(stream);
                        }
                        break;
                    }
                case 1:
                    {
                        short[] shorts = new short[count];
                        result = shorts;
                        // Element size 0 stores each short as a signed byte.
                        if (elementSize == 0) {
                            for (int i = 0; i < count; i++) {
                                shorts[i] = (byte) readStreamByte(stream);
                            }
                            break;
                        }
                        for (int i = 0; i < count; i++) {
                            shorts[i] = (short) readStreamShort(stream);
                        }
                        break;
                    }
                case 2:
                    {
                        int[] ints = new int[count];
                        result = ints;
                        // Ints can be stored as signed bytes (size 0), signed 16-bit values (size
                        // 1) or full 32-bit values.
                        if (elementSize == 0) {
                            for (int i = 0; i < count; i++) {
                                ints[i] = (byte) readStreamByte(stream);
                            }
                            break;
                        }
                        if (elementSize == 1) {
                            for (int i = 0; i < count; i++) {
                                ints[i] = (short) readStreamShort(stream);
                            }
                            break;
                        }
                        for (int i = 0; i < count; i++) {
                            ints[i] = readStreamInt(stream);
                        }
                        break;
                    }
                // Types 3 to 7 are nested arrays whose base type is type & 3 (0 bytes, 1 shorts,
                // otherwise ints). Element size 2 means an array of 1D arrays; anything else means
                // an array of 2D arrays. Each element is read recursively with its own header.
                default:
                    {
                        Object[] array;
                        switch (type & 3) {
                            case 0:
                                if (elementSize == 2) {
                                    array = (Object[]) new byte[count][];
                                    result = array;
                                    break;
                                }
                                array = (Object[]) new byte[count][][];
                                result = array;
                                break;
                            case 1:
                                if (elementSize == 2) {
                                    array = (Object[]) new short[count][];
                                    result = array;
                                    break;
                                }
                                array = (Object[]) new short[count][][];
                                result = array;
                                break;
                            default:
                                if (elementSize == 2) {
                                    array = (Object[]) new int[count][];
                                    result = array;
                                    break;
                                }
                                array = (Object[]) new int[count][][];
                                result = array;
                                break;
                        }
                        for (int i = 0; i < count; i++) {
                            array[i] = readObject(stream);
                        }
                        break;
                    }
            }
        } catch (Exception ex) {
            // Any read error or malformed header yields null.
            result = null;
        }
        return result;
    }

    // Evaluates a quadratic Bezier curve at t (fixed point) into bezierX and bezierY.
    static void bezier(int x1, int y1, int x2, int y2, int x3, int y3, int t) {
        // t runs from 0 to trigScale, and the weights (1 - t)^2, 2t(1 - t) and t^2 add up to
        // trigScale squared. With trigScale 256 and t 128, they are 16384, 2 * 16384 and 16384, so
        // points 0, 100 and 200 give 100.
        int tSquared = t * t;
        int inverse = trigScale - t;
        int inverseSquared = inverse * inverse;
        int cross = inverse * t;
        bezierX = bezierComponent(x1, x2, x3, cross, inverseSquared, tSquared);
        bezierY = bezierComponent(y1, y2, y3, cross, inverseSquared, tSquared);
    }

    /**
     * Software render targets get the line in the Graphics color with full alpha.
     */
    private static void drawLineChecked(Graphics g, int x1, int y1, int x2, int y2, boolean checked) {
        if (GameConfig.retryBackoff && SpriteSheetRenderer.renderTarget != null) {
            SpriteSheetRenderer.drawLine(SpriteSheetRenderer.renderTarget, SpriteSheetRenderer.targetWidth,
                    SpriteSheetRenderer.targetHeight, SpriteSheetRenderer.targetMode, x1, y1, x2, y2, 0xff000000 | g.getColor());
        } else {
            g.drawLine(x1, y1, x2, y2);
        }
    }

    private static final void drawPixelsFromStart(Graphics g, int[] pixels, int offset, int scanLength, int x, int y, int width,
            int height, boolean processAlpha) {
        drawPixels(g, pixels, 0, scanLength, x, y, width, height, processAlpha);
    }

    static final void drawPixelsWithFlags(Graphics g, int[] pixels, int offset, int scanLength, int x, int y, int width,
            int height, boolean processAlpha, boolean blend, int transform) {
        drawPixelsEx(g, pixels, offset, scanLength, x, y, width, height, processAlpha, blend, transform, -1, true);
    }

    /**
     * Saves data under name. With GameConfig.recordChunkSize positive, the data is split into
     * stores name0, name1 and so on; for example, 2500 bytes at 1000 per chunk make name0, name1
     * and name2 with 1000, 1000 and 500 bytes. Otherwise one store holds it all.
     */
    static void saveRecord(String name, byte[] data) {
        int offset = 0;
        byte[] key = null;
        if (!"".equals("") && "" != null) {
            key = "".getBytes();
        }
        int length = data.length;
        if (GameConfig.recordChunkSize > 0) {
            int remaining = data.length;
            int chunk = 0;
            while (remaining > 0) {
                writeRecord(new StringBuffer().append(name).append(chunk).toString(), data, offset,
                        GameConfig.recordChunkSize < remaining ? GameConfig.recordChunkSize : remaining, key);
                offset += GameConfig.recordChunkSize;
                remaining -= GameConfig.recordChunkSize;
                chunk++;
            }
            // Chunks left by a longer earlier save would be read back after these, so they go.
            try {
                // Deletes name3, name4 and onward until deleteStore throws.
                while (true) {
                    RecordStore.deleteStore(new StringBuffer().append(name).append(chunk++).toString());
                }
            } catch (Exception ex) {}
        } else {
            writeRecord(name, data, 0, length, key);
        }
    }

    /**
     * Brightens each target channel by target * source >> 6 with saturation, so target 100 and
     * source 64 give 200; alpha comes from alpha's low byte.
     */
    private static final void blendLighten(int[] source, int rowOffset, int columnOffset, int rowStep, int[] target, int row,
            int rowDelta, int rowEnd, int lastColumn, int columnStep, int alpha) {
        int alphaBits = (alpha & 0xff) << 24;
        int targetIndex = 0;
        while (row != rowEnd) {
            int sourceIndex = rowOffset + columnOffset;
            for (int column = lastColumn; column >= 0; column--) {
                int sourcePixel = source[sourceIndex];
                int targetPixel = target[targetIndex];
                int sourceGreen = sourcePixel >> 8 & 0xff;
                int sourceBlue = sourcePixel & 0xff;
                int targetRed = targetPixel >> 16 & 0xff;
                int targetGreen = targetPixel >> 8 & 0xff;
                int targetBlue = targetPixel & 0xff;
                int red = ((sourcePixel >> 16 & 0xff) * targetRed >> 6) + targetRed;
                if (red > 255) {
                    red = 255;
                }
                int green = (sourceGreen * targetGreen >> 6) + targetGreen;
                if (green > 255) {
                    green = 255;
                }
                int blue = (sourceBlue * targetBlue >> 6) + targetBlue;
                if (blue > 255) {
                    blue = 255;
                }
                target[targetIndex] = blue | (red << 16 | alphaBits | green << 8);
                sourceIndex += columnStep;
                targetIndex++;
            }
            row += rowDelta;
            rowOffset += rowStep;
        }
    }

    static final int getFxParam(int effect, int index) {
        return fxParams[effect][index];
    }

    /**
     * Chooses the quarter turn from the signs of x and y, handles the axes and the origin
     * directly, and otherwise binary searches that quarter with findAngle for the ratio trigScale
     * * y / x.
     */
    private static int atanSearch(int x, int y) {
        return x > 0 ? y > 0 ? findAngle(0, angle90, trigScale * y / x) : y == 0 ? 0 : findAngle(angle270, angle360, trigScale * y / x)
                : x == 0 ? y > 0 ? angle90 : y == 0 ? 0 : angle270
                : y > 0 ? findAngle(angle90, angle180, trigScale * y / x) : y == 0 ? angle180 : findAngle(angle180, angle270, trigScale * y / x);
    }

    /**
     * Clears the pending flag, opens the exit URL if one was set and, with
     * GameConfig.exitOnRequest, stops the loop and asks the platform to destroy the app.
     */
    static final void performExit() {
        exitPending = false;
        if (exitUrl != null) {
            try {
                platform.platformRequest(exitUrl);
            } catch (Exception ex) {}
        }
        if (GameConfig.exitOnRequest) {
            gameState = -1;
            platform.notifyDestroyed();
        }
    }

    static final Image createImage(int width, int height) {
        return Image.createImage(width, height);
    }

    /**
     * Support URL from the URL-SUPPORT property, passed through the billing backend only when
     * GameConfig.customSupportUrl is set.
     */
    static String getSupportUrl() {
        return GameConfig.customSupportUrl
                ? GameConfig.smsAutoConfirm ? IapManager.buildSupportUrl(platform.getAppProperty("URL-SUPPORT")) : LegacyBilling.getSupportUrl()
                : platform.getAppProperty("URL-SUPPORT");
    }

    static String getIapOperator() {
        return GameConfig.smsAutoConfirm ? IapManager.getOperator() : null;
    }

    static String getPlatformName() {
        return GameConfig.smsAutoConfirm ? IapManager.getPlatformName() : null;
    }

    static int getIapState() {
        return GameConfig.smsAutoConfirm ? IapManager.getState() : LegacyBilling.getState();
    }

    static int getIapErrorCode() {
        return GameConfig.smsAutoConfirm ? IapManager.getErrorCode() : 0;
    }

    static final int clipXOf(Graphics g) {
        return getClipXFor(g, true);
    }

    private static int getClipYFor(Graphics g, boolean checked) {
        return GameConfig.retryBackoff && SpriteSheetRenderer.renderTarget != null ? SpriteSheetRenderer.clipY : g.getClipY();
    }

    /**
     * Counts only bytes actually read; -1 at the end of the stream is returned without being
     * counted.
     */
    private static int readStreamByte(InputStream stream) throws IOException {
        int value = stream.read();
        if (value >= 0) {
            bytesRead++;
        }
        return value;
    }

    /**
     * Decodes one-, two- and three-byte UTF-8 sequences into chars; for example, C3 A9 gives (0x03
     * << 6) | 0x29 = 0xE9. A sequence that fails the lead and continuation checks, or runs past
     * the end, makes the whole result empty.
     */
    private static String decodeUtf8(byte[] bytes, int offset, int length) {
        char[] chars = new char[length];
        int end = offset + length;
        int count = 0;
        String text;
        while (offset < end) {
            if ((bytes[offset] & 0x80) == 0) {
                chars[count] = (char) bytes[offset];
                offset++;
                count++;
                continue;
            }
            if ((bytes[offset] & 0xe0) == 224 && offset + 2 < end && (bytes[offset + 1] & 0xc0) == 128 && (bytes[offset + 2] & 0xc0) == 128) {
                chars[count] = (char) ((bytes[offset] & 0xf) << 12 | (bytes[offset + 1] & 0x3f) << 6 | bytes[offset + 2] & 0x3f);
                offset += 3;
                count++;
                continue;
            }
            if ((bytes[offset] & 0xc0) != 192 || offset + 1 >= end || (bytes[offset + 1] & 0xc0) != 128) {
                text = "";
                return text;
            }
            chars[count] = (char) ((bytes[offset] & 0x1f) << 6 | bytes[offset + 1] & 0x3f);
            offset += 2;
            count++;
        }
        text = new String(chars, 0, count);
        return text;
    }

    /**
     * Little-endian 16-bit read.
     */
    static short readShort(byte[] buffer, int offset) {
        int low = buffer[offset] & 0xff;
        return (short) ((buffer[offset + 1] & 0xff) << 8 | low);
    }

    /**
     * Draws on the current graphics target; drawGradientBand defines the direction codes.
     */
    static void fillGradient(int x, int y, int width, int height, int startColor, int endColor, int direction) {
        drawGradientBand(graphics, x, y, width, height, startColor, endColor, direction);
    }

    static final void setRgbMatrix(Graphics g, int color) {
        g.setColor(color);
    }

    /**
     * Draws a two-color gradient one line at a time, with 16.16 fixed-point channel steps.
     * Direction 4 steps through columns right to left, 8 columns left to right, 16 rows bottom to
     * top, and 32 rows top to bottom; any other value draws nothing. The step divides by the span,
     * one less than the size, so the last line gets endColor; the size along the gradient must be
     * at least 2.
     */
    static void drawGradientBand(Graphics g, int x, int y, int width, int height, int startColor, int endColor, int direction) {
        int startRed = startColor >> 16 & 0xff;
        int startGreen = startColor >> 8 & 0xff;
        int startBlue = startColor & 0xff;
        int deltaRed = (endColor >> 16 & 0xff) - startRed;
        int deltaGreen = (endColor >> 8 & 0xff) - startGreen;
        int deltaBlue = (endColor & 0xff) - startBlue;
        int right = width + x - 1;
        int bottom = height + y - 1;
        int red = startRed << 16;
        int green = startGreen << 16;
        int blue = startBlue << 16;
        if (direction == 4) {
            int span = right - x;
            // For width 11 and red 0 to 200, the span is 10 and the step is (200 << 16) / 10, so
            // the columns get red 0, 20, ..., 200.
            int stepRed = (deltaRed << 16) / span;
            int stepGreen = (deltaGreen << 16) / span;
            int stepBlue = (deltaBlue << 16) / span;
            for (; right >= x; right--) {
                setRgbColor(g, red >> 16, green >> 16, blue >> 16);
                drawLineIn(g, right, y, right, bottom);
                red += stepRed;
                green += stepGreen;
                blue += stepBlue;
            }
        } else if (direction == 8) {
            int span = right - x;
            int stepRed = (deltaRed << 16) / span;
            int stepGreen = (deltaGreen << 16) / span;
            int stepBlue = (deltaBlue << 16) / span;
            for (; x <= right; x++) {
                setRgbColor(g, red >> 16, green >> 16, blue >> 16);
                drawLineIn(g, x, y, x, bottom);
                red += stepRed;
                green += stepGreen;
                blue += stepBlue;
            }
        } else if (direction == 16) {
            int span = bottom - y;
            int stepRed = (deltaRed << 16) / span;
            int stepGreen = (deltaGreen << 16) / span;
            int stepBlue = (deltaBlue << 16) / span;
            for (; bottom >= y; bottom--) {
                setRgbColor(g, red >> 16, green >> 16, blue >> 16);
                drawLineIn(g, x, bottom, right, bottom);
                red += stepRed;
                green += stepGreen;
                blue += stepBlue;
            }
        } else if (direction == 32) {
            int span = bottom - y;
            int stepRed = (deltaRed << 16) / span;
            int stepGreen = (deltaGreen << 16) / span;
            int stepBlue = (deltaBlue << 16) / span;
            for (; y <= bottom; y++) {
                setRgbColor(g, red >> 16, green >> 16, blue >> 16);
                drawLineIn(g, x, y, right, y);
                red += stepRed;
                green += stepGreen;
                blue += stepBlue;
            }
        }
    }

    /**
     * Software render targets are filled in the Graphics color with full alpha.
     */
    private static void fillRectChecked(Graphics g, int x, int y, int width, int height, boolean checked) {
        if (GameConfig.retryBackoff && SpriteSheetRenderer.renderTarget != null) {
            SpriteSheetRenderer.fillRect(SpriteSheetRenderer.renderTarget, SpriteSheetRenderer.targetWidth,
                    SpriteSheetRenderer.targetHeight, SpriteSheetRenderer.targetMode, x, y, width, height, 0xff000000 | g.getColor());
        } else {
            g.fillRect(x, y, width, height);
        }
    }

    /**
     * Color dodge per channel: target * 256 / (255 - source), saturated at 255, and 255 when the
     * source channel is 255. For example, target 100 with source 127 gives 25600 / 128 = 200.
     */
    private static final void blendDodge(int[] source, int rowOffset, int columnOffset, int rowStep, int[] target, int row,
            int rowDelta, int rowEnd, int lastColumn, int columnStep, int alpha) {
        int targetIndex = 0;
        while (row != rowEnd) {
            int sourceIndex = rowOffset + columnOffset;
            for (int column = lastColumn; column >= 0; column--) {
                int targetPixel = target[targetIndex];
                int sourcePixel = source[sourceIndex];
                int targetRed = targetPixel >> 16 & 0xff;
                int targetGreen = targetPixel >> 8 & 0xff;
                int targetBlue = targetPixel & 0xff;
                int sourceRed = sourcePixel >> 16 & 0xff;
                int sourceGreen = sourcePixel >> 8 & 0xff;
                int sourceBlue = sourcePixel & 0xff;
                int red;
                if (sourceRed == 255) {
                    red = 255;
                } else {
                    red = (targetRed << 8) / (255 - sourceRed);
                    if (red > 255) {
                        red = 255;
                    }
                }
                int green;
                if (sourceGreen == 255) {
                    green = 255;
                } else {
                    green = (targetGreen << 8) / (255 - sourceGreen);
                    if (green > 255) {
                        green = 255;
                    }
                }
                int blue;
                if (sourceBlue == 255) {
                    blue = 255;
                } else {
                    blue = (targetBlue << 8) / (255 - sourceBlue);
                    if (blue > 255) {
                        blue = 255;
                    }
                }
                target[targetIndex] = blue | (alpha << 24 | red << 16 | green << 8);
                sourceIndex += columnStep;
                targetIndex++;
            }
            row += rowDelta;
            rowOffset += rowStep;
        }
    }

    /**
     * Chunked reads first count the chunks by opening name0, name1, ... until one has no record,
     * summing their sizes, then read each chunk into one array. Finding nothing gives null.
     */
    private static byte[] readRecordData(String name, byte[] key) {
        byte[] result;
        if (GameConfig.recordChunkSize > 0) {
            int total = 0;
            int chunks = 0;
            int done = 0;
            while (done == 0) {
                try {
                    openRecordStore(new StringBuffer().append(name).append(chunks).toString());
                    if (recordStore.getNumRecords() > 0) {
                        total += recordStore.getRecordSize(1);
                        chunks++;
                    } else {
                        done = 1;
                    }
                    closeRecordStore();
                    continue;
                } catch (Exception ex) {}
                break;
            }
            if (total > 0) {
                result = new byte[total];
                int offset = 0;
                for (int i = 0; i < chunks; i++) {
                    byte[] chunk = readRecordChunk(new StringBuffer().append(name).append(i).toString(), key);
                    System.arraycopy(chunk, 0, result, offset, chunk.length);
                    offset += chunk.length;
                }
                return result;
            }
            return null;
        }
        result = readRecordChunk(name, key);
        return result;
    }

    /**
     * Weighted sum divided by trigScale squared. It is computed in int, so a coordinate times
     * trigScale squared must fit in 31 bits.
     */
    private static final int bezierComponent(int start, int control, int end, int cross, int inverseSquared, int tSquared) {
        return (start * inverseSquared + control * 2 * cross + end * tSquared) / (1 << (GameConfig.maxPlayers << 1));
    }

    private static int getClipWidthFor(Graphics g, boolean checked) {
        return GameConfig.retryBackoff && SpriteSheetRenderer.renderTarget != null ? SpriteSheetRenderer.clipWidth : g.getClipWidth();
    }

    private static int readStreamShort(InputStream stream) throws IOException {
        return readStreamByte(stream) & 0xff | (readStreamByte(stream) & 0xff) << 8;
    }

    /**
     * Little-endian 32-bit read.
     */
    static int readInt(byte[] buffer, int offset) {
        int second = offset + 1;
        int low = buffer[offset] & 0xff;
        int third = second + 1;
        return (buffer[second] & 0xff) << 8 | low | (buffer[third] & 0xff) << 16 | (buffer[third + 1] & 0xff) << 24;
    }

    /**
     * Sets the clip on the current graphics target, or the software clip when that is active.
     */
    static final void setClip(int x, int y, int width, int height) {
        setClipRegion(graphics, x, y, width, height);
    }

    /**
     * Fills a rectangle with a gradient that interpolates alpha as well as color, in 16.16 steps.
     * One band is built in the shared pixel buffer and drawn repeatedly. Directions 4 and 8 vary
     * across the width and repeat bands of rows down the height; 16 and 32 vary down the height
     * and repeat bands of columns across the width. For 8 and 32 the two colors are swapped, which
     * reverses the gradient.
     */
    static void fillAlphaGradient(int x, int y, int width, int height, int targetColor, int color, int direction) {
        int steps;
        int length;
        if (direction != 16 && direction != 32) {
            length = height;
            steps = width;
        } else {
            length = width;
            steps = height;
        }
        if (direction != 4 && direction != 16) {
            int swap = color;
            color = targetColor;
            targetColor = swap;
        }
        int[] buffer = SpriteSheetRenderer.getPixelBuffer((int[]) null);
        int chunk;
        // The band is as long as fits in the buffer alongside the gradient steps. A 4096-pixel
        // buffer and width 100 allow 40 rows, so height 100 is drawn as 40, 40 and 20.
        if (length < buffer.length / steps) {
            chunk = length;
        } else {
            chunk = buffer.length / steps;
        }
        int startAlpha = color >>> 24;
        int startRed = color >> 16 & 0xff;
        int startGreen = color >> 8 & 0xff;
        int startBlue = color & 0xff;
        int targetRed = targetColor >> 16 & 0xff;
        int targetGreen = targetColor >> 8 & 0xff;
        int targetBlue = targetColor & 0xff;
        // Steps divide by one less than the count, so the last line reaches the end color; the
        // count must be at least 2.
        steps--;
        int stepAlpha = ((targetColor >>> 24) - startAlpha << 16) / steps;
        int stepRed = (targetRed - startRed << 16) / steps;
        int stepGreen = (targetGreen - startGreen << 16) / steps;
        int stepBlue = (targetBlue - startBlue << 16) / steps;
        int count = steps + 1;
        int alpha = startAlpha << 16;
        int red = startRed << 16;
        int green = startGreen << 16;
        int blue = startBlue << 16;
        int rowAdvance;
        int pixelStep;
        // Vertical variation writes each color as chunk pixels in a row. Horizontal variation
        // writes it down a column of chunk pixels, and rowAdvance jumps back to the top of the
        // next column.
        if (direction != 4 && direction != 8) {
            pixelStep = 1;
            rowAdvance = 0;
        } else {
            rowAdvance = -(width * chunk) + 1;
            pixelStep = width;
        }
        int index = 0;
        int step = 0;
        while (step < count) {
            int remaining = chunk;
            while (--remaining >= 0) {
                buffer[index] = color;
                index += pixelStep;
            }
            alpha += stepAlpha;
            red += stepRed;
            green += stepGreen;
            blue += stepBlue;
            step++;
            // Rebuilds ARGB from the 16.16 channels; each shift puts the integer part of a channel
            // into its byte.
            color = alpha << 8 & ~0xffffff | 0xff0000 & red | green >> 8 & 0xff00 | blue >> 16 & 0xff;
            index += rowAdvance;
        }
        if (direction != 4 && direction != 8) {
            if (direction == 16 || direction == 32) {
                while (length > 0) {
                    drawPixels(graphics, buffer, 0, chunk, x, y, chunk < length ? chunk : length, height, true);
                    length -= chunk;
                    x += chunk;
                }
            }
        } else {
            while (length > 0) {
                drawPixels(graphics, buffer, 0, width, x, y, width, chunk < length ? chunk : length, true);
                length -= chunk;
                y += chunk;
            }
        }
    }

    /**
     * Brightens the effect area in place when effect 4 is on. It reads bands of rows from the
     * screen, raises each channel by channel * light >> 6 with saturation, and draws them back
     * opaque; light red 32 on red 128 gives 192.
     */
    static final void applyLightFx(Graphics g, int color) {
        if (GameConfig.localNotifications && (fxFlags & 0x10) != 0) {
            int[] buffer = SpriteSheetRenderer.getPixelBuffer((int[]) null);
            if (GameConfig.localNotifications) {
                int areaX = fxAreaX;
                int areaY = fxAreaY;
                int areaWidth = GLLib.fxAreaWidth;
                int areaHeight = GLLib.fxAreaHeight;
                int maxRows = buffer.length / areaWidth;
                int row = 0;
                int done = 0;
                while (done == 0) {
                    int remainingRows;
                    int rows = remainingRows = areaHeight - row;
                    if (remainingRows > maxRows) {
                        // Bands that do not fit are one row short of the buffer's capacity.
                        rows = maxRows - 1;
                    } else {
                        done = 1;
                    }
                    readScreenPixels(buffer, 0, areaWidth, areaX, areaY + row, areaWidth, rows);
                    int count = areaWidth * rows;
                    int lightRed = color >> 16 & 0xff;
                    int lightGreen = color >> 8 & 0xff;
                    int lightBlue = color & 0xff;
                    while (--count >= 0) {
                        int pixel = buffer[count];
                        int red = pixel >> 16 & 0xff;
                        int green = pixel >> 8 & 0xff;
                        int blue = pixel & 0xff;
                        int newRed = red + (lightRed * red >> 6);
                        if (newRed > 255) {
                            newRed = 255;
                        }
                        int redBits = newRed << 16;
                        int newGreen = green + (lightGreen * green >> 6);
                        if (newGreen > 255) {
                            newGreen = 255;
                        }
                        int greenBits = newGreen << 8;
                        int newBlue = blue + (lightBlue * blue >> 6);
                        if (newBlue > 255) {
                            newBlue = 255;
                        }
                        buffer[count] = newBlue | (redBits | 0xff000000 | greenBits);
                    }
                    drawPixelsFromStart(g, buffer, 0, areaWidth, areaX, areaY + row, areaWidth, rows, false);
                    row += rows;
                }
            }
        }
    }

    /**
     * Intersects the clip with the rectangle. The software clip is turned into right and bottom
     * edges, narrowed, then turned back into width and height, which go negative when the two do
     * not overlap.
     */
    static final void clipRect(Graphics g, int x, int y, int width, int height) {
        if (GameConfig.retryBackoff && SpriteSheetRenderer.renderTarget != null) {
            SpriteSheetRenderer.clipWidth += SpriteSheetRenderer.clipX;
            SpriteSheetRenderer.clipHeight += SpriteSheetRenderer.clipY;
            int right = width + x;
            int bottom = height + y;
            SpriteSheetRenderer.clipX = SpriteSheetRenderer.clipX > x ? SpriteSheetRenderer.clipX : x;
            SpriteSheetRenderer.clipY = SpriteSheetRenderer.clipY > y ? SpriteSheetRenderer.clipY : y;
            SpriteSheetRenderer.clipWidth = SpriteSheetRenderer.clipWidth < right ? SpriteSheetRenderer.clipWidth : right;
            SpriteSheetRenderer.clipHeight = SpriteSheetRenderer.clipHeight < bottom ? SpriteSheetRenderer.clipHeight : bottom;
            SpriteSheetRenderer.clipWidth -= SpriteSheetRenderer.clipX;
            SpriteSheetRenderer.clipHeight -= SpriteSheetRenderer.clipY;
        } else {
            g.clipRect(x, y, width, height);
        }
    }

    static final void fillArc(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle) {
        g.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    private static void drawRectChecked(Graphics g, int x, int y, int width, int height, boolean checked) {
        if (GameConfig.retryBackoff && SpriteSheetRenderer.renderTarget != null) {
            SpriteSheetRenderer.drawRectOutline(SpriteSheetRenderer.renderTarget, SpriteSheetRenderer.targetWidth,
                    SpriteSheetRenderer.targetHeight, SpriteSheetRenderer.targetMode, x, y, width, height, 0xff000000 | g.getColor());
        } else {
            g.strokeRect(x, y, width, height);
        }
    }

    // Binary search for the angle whose cotangent matches the given value.
    private static int findAngle(int low, int high, int value) {
        // Keeps low and high as the bracket around the matching angle, halving it until the two
        // are adjacent, then returns high when value is at least cotangent(high) and low
        // otherwise.
        while (low + 1 < high) {
            int middle = low + high >> 1;
            if (value > cotangent(middle)) {
                low = middle;
                continue;
            }
            high = middle;
        }
        return value < cotangent(high) ? low : high;
    }

    static final int clipYOf(Graphics g) {
        return getClipYFor(g, true);
    }

    private static int getClipHeightFor(Graphics g, boolean checked) {
        return GameConfig.retryBackoff && SpriteSheetRenderer.renderTarget != null ? SpriteSheetRenderer.clipHeight : g.getClipHeight();
    }

    private static int readStreamInt(InputStream stream) throws IOException {
        return readStreamByte(stream) & 0xff | (readStreamByte(stream) & 0xff) << 8
                | ((readStreamByte(stream) & 0xff) << 16 | (readStreamByte(stream) & 0xff) << 24);
    }

    static long getIapItemLong(int id, String key) {
        return GameConfig.smsAutoConfirm ? IapManager.getItemLong(id, key) : 0L;
    }

    static final void drawLine(int x1, int y1, int x2, int y2) {
        drawLineChecked(graphics, x1, y1, x2, y2, true);
    }

    static final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        fillTriangleChecked(graphics, x1, y1, x2, y2, x3, y3, true);
    }

    static final void setClipRegion(Graphics g, int x, int y, int width, int height) {
        if (GameConfig.retryBackoff && SpriteSheetRenderer.renderTarget != null) {
            SpriteSheetRenderer.clipX = x;
            SpriteSheetRenderer.clipY = y;
            SpriteSheetRenderer.clipWidth = width;
            SpriteSheetRenderer.clipHeight = height;
        } else {
            g.setClip(x, y, width, height);
        }
    }

    static final void drawArc(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle) {
        g.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    /**
     * Loads pack entry 0 into sinTable, which sin and cos need, then reads entry 1 and closes the
     * pack.
     */
    static void loadMathTables(String name, int first, int last) {
        openPack(name);
        sinTable = (int[]) loadPackObject(0);
        loadPackObject(1);
        closePack();
    }

    /**
     * Parses a string table: with several packs, a pack number byte comes first; then the count
     * (capped at 1 << GameConfig.stringIndexBits), then count end offsets, then the string bytes.
     * Offset 0 is implied. Returns the pack number, or for a single pack its memory use in bytes;
     * for example, 3 strings ending at 5, 9 and 14 give 14 + 4 * 4 = 30.
     */
    private static int loadStringPack(InputStream stream) {
        int result;
        if (GameConfig.multiPackStrings) {
            result = 0;
            try {
                result = readStreamByte(stream);
                packStringCounts[result] = readStreamInt(stream);
                if (packStringCounts[result] > 1 << GameConfig.stringIndexBits) {
                    packStringCounts[result] = 1 << GameConfig.stringIndexBits;
                }
                packStringOffsets[result] = new int[packStringCounts[result] + 1];
                for (int i = 1; i < packStringCounts[result] + 1; i++) {
                    packStringOffsets[result][i] = readStreamInt(stream);
                }
                packStringData[result] = new byte[packStringOffsets[result][packStringCounts[result]]];
                readFully(stream, packStringData[result], 0, packStringData[result].length);
            } catch (Exception ex) {}
        } else {
            try {
                stringOffsets = new int[(stringCount = readStreamInt(stream)) + 1];
                for (int i = 1; i < stringCount + 1; i++) {
                    stringOffsets[i] = readStreamInt(stream);
                }
                stringData = new byte[stringOffsets[stringCount]];
                readFully(stream, stringData, 0, stringData.length);
            } catch (Exception ex) {}
            result = stringData.length + (stringCount + 1 << 2);
        }
        return result;
    }

    static final void fillRect(int x, int y, int width, int height) {
        fillRectChecked(graphics, x, y, width, height, true);
    }

    static final void drawLineIn(Graphics g, int x1, int y1, int x2, int y2) {
        drawLineChecked(g, x1, y1, x2, y2, true);
    }

    static final void fillTriangleIn(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        fillTriangleChecked(g, x1, y1, x2, y2, x3, y3, true);
    }

    static String[] getIapItemStrings(int id, String key) {
        return GameConfig.smsAutoConfirm ? IapManager.getItemStrings(id, key) : null;
    }

    /**
     * A configured font height wins; -1 asks the Graphics for it.
     */
    static final int getFontHeight(int style) {
        return GameConfig.defaultSlot != -1 ? GameConfig.defaultSlot : graphics.getFontHeight(style);
    }

    /**
     * Decodes every string of the pack into an array, then drops the raw bytes. The array is
     * stored only after the loop, because getString would otherwise read the half-filled cache
     * instead of decoding.
     */
    private static void cacheStringPack(int pack) {
        if (GameConfig.multiPackStrings && packStringCounts[pack] != 0) {
            String[] strings = new String[packStringCounts[pack]];
            for (int i = 0; i < packStringCounts[pack]; i++) {
                strings[i] = getString((pack << GameConfig.stringIndexBits) + i);
            }
            cachedStringPacks[pack] = strings;
            packStringOffsets[pack] = null;
            packStringData[pack] = null;
            collectGarbage();
        }
    }

    /**
     * With LZMA enabled, format bytes from 127 up mark a compressed entry, and the rest is the
     * format; for example, 130 means compressed format 3.
     */
    private static void setPackEntryFormat(int format) {
        GLLib.packEntryFormat = format;
        if (GameConfig.lzmaEnabled && GLLib.packEntryFormat >= 127) {
            GLLib.packEntryFormat -= 127;
            packEntryCompressed = true;
        }
    }

    static final int clipWidthOf(Graphics g) {
        return getClipWidthFor(g, true);
    }

    // Replaces each "%sN" placeholder in the template with the value at index N.
    static final String formatString(String template, String value) {
        int position = 0;
        String[] values = {value};
        String result = "";
        // 37 is '%' and 48 is '0'. The digit after %s indexes values, which holds only value, so
        // "Score: %s0 pts" with "42" gives "Score: 42 pts". A '%' not followed by 's' and a digit
        // is copied unchanged.
        if (template.indexOf(37) < 0) {
            result = template;
        } else {
            int copyStart = 0;
            do {
                position = template.indexOf(37, position);
                if (position >= 0 && position != template.length() - 1) {
                    if (template.charAt(position + 1) == 's') {
                        int argument;
                        if (position + 2 < template.length()) {
                            argument = template.charAt(position + 2) - 48;
                        } else {
                            argument = -1;
                        }
                        if (argument >= 0 && argument <= 9) {
                            String prefix = new StringBuffer().append(result).append(template.substring(copyStart, position)).toString();
                            result = new StringBuffer().append(prefix).append(values[argument]).toString();
                            copyStart = position + 3;
                            position = copyStart;
                        } else {
                            position++;
                        }
                    } else {
                        position++;
                    }
                } else {
                    result = new StringBuffer().append(result).append(template.substring(copyStart)).toString();
                    position = -1;
                }
            } while (position >= 0);
        }
        return result;
    }

    static final void drawRect(int x, int y, int width, int height) {
        drawRectChecked(graphics, x, y, width, height, true);
    }

    /**
     * Replaces the loaded strings with those in entry 0 of pack name. With several packs, only
     * slot 0 is replaced, and the slot tables are created on the first load. The pack is closed
     * before the optional caching.
     */
    static void loadStrings(String name, int index) {
        if (GameConfig.multiPackStrings) {
            unloadStringPack(0);
        } else {
            unloadAllStrings();
        }
        openPack(name);
        // The seek sets packEntryCompressed for entry 0. A compressed entry is unpacked into
        // memory; otherwise the table is parsed from the pack stream.
        seekPackEntry(0);
        if (GameConfig.multiPackStrings) {
            if (stringPackSlots == null) {
                stringPackSlots = new int[GameConfig.stringPackCount];
                for (int i = 0; i < GameConfig.stringPackCount; i++) {
                    stringPackSlots[i] = -1;
                }
                packStringData = new byte[GameConfig.stringPackCount][];
                packStringOffsets = new int[GameConfig.stringPackCount][];
                packStringCounts = new int[GameConfig.stringPackCount];
                if (GameConfig.cacheStrings) {
                    cachedStringPacks = new String[GameConfig.stringPackCount][];
                }
            }
            if (GameConfig.lzmaEnabled && packEntryCompressed) {
                byte[] data = readPackData(0);
                ByteArrayInputStream stream = new ByteArrayInputStream(data);
                stringPackSlots[0] = loadStringPack(stream);
            } else {
                stringPackSlots[0] = loadStringPack(packStream);
            }
            closePack();
            if (GameConfig.cacheStrings) {
                cacheStringPack(stringPackSlots[0]);
            }
        } else {
            if (GameConfig.lzmaEnabled && packEntryCompressed) {
                byte[] data = readPackData(0);
                loadStringPack(new ByteArrayInputStream(data));
            } else {
                loadStringPack(packStream);
            }
            closePack();
            if (GameConfig.cacheStrings) {
                cacheAllStrings();
            }
        }
    }

    /**
     * Reads bytes 26 to 33 little-endian, the bytes writeLong fills.
     */
    static long readLong(byte[] buffer, int offset) {
        return buffer[26] & 0xff | (long) (buffer[27] & 0xff) << 8 | (long) (buffer[28] & 0xff) << 16 | (long) (buffer[29] & 0xff) << 24
                | (long) (buffer[30] & 0xff) << 32 | (long) (buffer[31] & 0xff) << 40 | (long) (buffer[32] & 0xff) << 48
                | (long) (buffer[33] & 0xff) << 56;
    }

    /**
     * Two uppercase hex digits per byte, high nibble first; {0x1F, -1} gives "1FFF".
     */
    static String toHex(byte[] bytes) {
        StringBuffer buffer = new StringBuffer(bytes.length << 1);
        for (int i = 0; i < bytes.length; i++) {
            buffer.append(hexUpper[bytes[i] >> 4 & 0xf]);
            buffer.append(hexUpper[bytes[i] & 0xf]);
        }
        return buffer.toString();
    }

    static final void fillRectIn(Graphics g, int x, int y, int width, int height) {
        fillRectChecked(g, x, y, width, height, true);
    }

    static final int clipHeightOf(Graphics g) {
        return getClipHeightFor(g, true);
    }

    static final void strokeRectIn(Graphics g, int x, int y, int width, int height) {
        drawRectChecked(g, x, y, width, height, true);
    }

    /**
     * True when a software render target is active, otherwise when g is not null.
     */
    static final boolean hasRenderTarget(Graphics g) {
        return GameConfig.retryBackoff && SpriteSheetRenderer.renderTarget != null ? true : g != null;
    }

    // Fills the area with the current fill color, tiling the cached color block.
    static void fillArea(Graphics g, int x, int y, int width, int height) {
        // The area is cut to the clip, and the clip is narrowed to it so edge tiles are trimmed;
        // the original clip is restored afterwards. Nothing is drawn when no part is visible.
        // setFillColor must have run first.
        int clipX = getClipXFor(g, true);
        int clipY = getClipYFor(g, true);
        int clipWidth = getClipWidthFor(g, true);
        int clipHeight = getClipHeightFor(g, true);
        int left;
        if (x > clipX) {
            left = x;
        } else {
            left = clipX;
        }
        int top;
        if (y > clipY) {
            top = y;
        } else {
            top = clipY;
        }
        int visibleWidth = (x + width < clipX + clipWidth ? x + width : clipX + clipWidth) - left;
        int visibleHeight = (y + height < clipY + clipHeight ? y + height : clipY + clipHeight) - top;
        if (visibleWidth > 0 && visibleHeight > 0) {
            setClipRegion(g, left, top, visibleWidth, visibleHeight);
            // An area with fewer pixels than one tile is drawn in a single call straight from the
            // tile pixels, with the visible width as the scan length.
            if (!GameConfig.fillWithImages && visibleWidth * visibleHeight < GameConfig.fillTileSize * GameConfig.fillTileSize) {
                drawPixels(g, fillPixels[fillSlot], 0, visibleWidth, left, top, visibleWidth, visibleHeight, true);
            } else {
                int right = visibleWidth + left;
                int bottom = visibleHeight + top;
                // Otherwise tiles are laid on a grid starting from the visible top-left corner.
                for (; left < right; left = GameConfig.fillTileSize + left) {
                    for (int tileY = top; tileY < bottom; tileY = GameConfig.fillTileSize + tileY) {
                        if (GameConfig.fillWithImages) {
                            drawImageChunked(g, fillImages[fillSlot], left, tileY, 20);
                        } else {
                            drawPixels(g, fillPixels[fillSlot], 0, GameConfig.fillTileSize, left, tileY, GameConfig.fillTileSize, GameConfig.fillTileSize, true);
                        }
                    }
                }
            }
            setClipRegion(g, clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Caches every pack, or the single table, replacing the raw data with decoded strings.
     */
    private static void cacheAllStrings() {
        int i = 0;
        if (GameConfig.multiPackStrings) {
            for (int pack = 0; pack < GameConfig.stringPackCount; pack++) {
                cacheStringPack(pack);
            }
        } else {
            String[] strings = new String[stringCount];
            for (; i < stringCount; i++) {
                strings[i] = getString(i);
            }
            stringCache = strings;
            stringOffsets = null;
            stringData = null;
            collectGarbage();
        }
    }

    /**
     * Drops every loaded string table and cache.
     */
    private static void unloadAllStrings() {
        if (GameConfig.multiPackStrings) {
            for (int i = 0; i < GameConfig.stringPackCount; i++) {
                unloadStringPack(i);
            }
        } else {
            if (stringCache != null) {
                for (int i = 0; i < stringCount; i++) {
                    stringCache[i] = null;
                }
                stringCache = null;
            }
            stringOffsets = null;
            stringData = null;
            stringCount = 0;
        }
    }

    /**
     * random exists only after startGame.
     */
    static final int nextRandom() {
        return random.nextInt();
    }

    static String[] getLegacyItems() {
        return GameConfig.smsAutoConfirm ? null : LegacyBilling.getItems();
    }

    /**
     * Area read and redrawn by the blur and light effects; it is only set when
     * GameConfig.reconnectOnLoss is on.
     */
    static final void setFxArea(int x, int y, int width, int height) {
        if (GameConfig.reconnectOnLoss) {
            fxAreaX = x;
            fxAreaY = y;
            GLLib.fxAreaWidth = width;
            GLLib.fxAreaHeight = height;
        }
    }

    // Smears the captured area along the scan direction with the current blur strength.
    static void applyBlurFx(Graphics g) {
        if (GameConfig.reconnectOnLoss && (fxFlags & 1) != 0) {
            int[] buffer = SpriteSheetRenderer.getPixelBuffer((int[]) null);
            if (GameConfig.reconnectOnLoss && buffer != null) {
                int areaX = fxAreaX;
                int areaY = fxAreaY;
                int areaWidth = GLLib.fxAreaWidth;
                int areaHeight = GLLib.fxAreaHeight;
                // Slot 0 is the scan direction, 0 top-down or 1 bottom-up, and slot 2 is the
                // level, whose value >> 10 is a strength from 0 to 128.
                int direction = fxParams[0][0];
                int strength = fxParams[0][2] >> 10;
                int maxRows = buffer.length / areaWidth;
                if (direction == 0) {
                    int previous = 0;
                    int row = 0;
                    int rows = maxRows - 1;
                    int done = 0;
                    while (done == 0) {
                        // Bands are one row short of the buffer's capacity, except the last, which
                        // takes the rows left.
                        if (areaHeight - row < maxRows) {
                            done = 1;
                            rows = areaHeight - row;
                        }
                        readScreenPixels(buffer, 0, areaWidth, areaX, areaY + row, areaWidth, rows);
                        if (row == 0) {
                            previous = buffer[0];
                        }
                        int count = areaWidth * rows;
                        // Red and blue are blended together in one int through the 0xFF00FF mask,
                        // and green on its own. Each pixel moves toward the running color by
                        // strength / 128; strength 64 with running red 200 and pixel red 100 gives
                        // 150. The running color carries on across pixels and bands.
                        int redBlue = 0xff00ff & previous;
                        int green = previous & 0xff00;
                        for (int i = 0; i < count; i++) {
                            int pixel = buffer[i];
                            int pixelRedBlue = 0xff00ff & pixel;
                            int pixelGreen = pixel & 0xff00;
                            redBlue = ((redBlue - pixelRedBlue) * strength >> 7) + pixelRedBlue & 0xff00ff;
                            green = ((green - pixelGreen) * strength >> 7) + pixelGreen & 0xff00;
                            buffer[i] = 0xff000000 | redBlue | green;
                        }
                        drawPixelsFromStart(g, buffer, 0, areaWidth, areaX, areaY + row, areaWidth, rows, false);
                        previous = redBlue | green;
                        row += rows;
                    }
                } else if (direction == 1) {
                    // Bottom-up mode runs the same blend backwards, starting with the lowest band
                    // and its last pixel.
                    int previous = 0;
                    int rows = maxRows - 1;
                    int row = areaHeight - (maxRows - 1);
                    int done = 0;
                    while (done == 0) {
                        int startRow;
                        if (row < 0) {
                            done = 1;
                            startRow = 0;
                            rows = maxRows - 1 + row;
                        } else {
                            startRow = row;
                        }
                        readScreenPixels(buffer, 0, areaWidth, areaX, areaY + startRow, areaWidth, rows);
                        if (startRow == areaHeight - (maxRows - 1)) {
                            previous = buffer[areaWidth * rows - 1];
                        }
                        int redBlue = 0xff00ff & previous;
                        int green = previous & 0xff00;
                        for (int i = areaWidth * rows - 1; i >= 0; i--) {
                            int pixel = buffer[i];
                            int pixelRedBlue = 0xff00ff & pixel;
                            int pixelGreen = pixel & 0xff00;
                            redBlue = ((redBlue - pixelRedBlue) * strength >> 7) + pixelRedBlue & 0xff00ff;
                            green = ((green - pixelGreen) * strength >> 7) + pixelGreen & 0xff00;
                            buffer[i] = 0xff000000 | redBlue | green;
                        }
                        drawPixelsFromStart(g, buffer, 0, areaWidth, areaX, areaY + startRow, areaWidth, rows, false);
                        previous = redBlue | green;
                        row = startRow - rows;
                    }
                }
            }
        }
    }

    /**
     * Starts the loop if it is stopped. It restores the configured screen size, allocates the
     * input arrays, reseeds random from the clock, and sets gameState to 0 before the loop starts
     * so run does not exit at once. The loop then runs on a new thread or as a post to the scene
     * manager.
     */
    protected final void startGame() {
        if (gameState < 0) {
            screenWidth = GameConfig.screenWidth;
            screenHeight = GameConfig.screenHeight;
            if (GameConfig.keyRepeatEnabled) {
                previousKeyCounts = new byte[keyCount];
                keyCounts = new byte[keyCount];
            }
            if (GameConfig.smsEnabled && GameConfig.smsEnabled) {
                pointerState = 0;
                if (GameConfig.smsTimeoutSec > 1) {
                    if (pointerPressedFlags == null) {
                        pointersX = new int[GameConfig.smsTimeoutSec];
                        pointersY = new int[GameConfig.smsTimeoutSec];
                        previousPointersX = new int[GameConfig.smsTimeoutSec];
                        previousPointersY = new int[GameConfig.smsTimeoutSec];
                        framePointersX = new int[GameConfig.smsTimeoutSec];
                        framePointersY = new int[GameConfig.smsTimeoutSec];
                        pointerStates = new int[GameConfig.smsTimeoutSec];
                        pointerPressedFlags = new boolean[GameConfig.smsTimeoutSec];
                        pointerReleasedFlags = new boolean[GameConfig.smsTimeoutSec];
                        pointerDraggedFlags = new boolean[GameConfig.smsTimeoutSec];
                    }
                    for (int i = 0; i < GameConfig.smsTimeoutSec; i++) {
                        pointerStates[i] = 0;
                    }
                }
            }
            long now = System.currentTimeMillis();
            if (random == null) {
                random = new Random(now);
            } else {
                random.setSeed(now);
            }
            gameState = 0;
            if (GameConfig.postToSceneLoop) {
                if (sceneManager != null) {
                    sceneManager.postToScene(this);
                }
            } else {
                new Thread(this).start();
            }
        }
    }

    void sendIapEvent(String event) {
        if (GameConfig.smsAutoConfirm) {
            IapManager.sendEvent(event);
        }
    }

    /**
     * Repeat mode starts a key's counter at 1 unless it is already counting; a negative, released
     * count is cleared first. Bitmask mode sets the key's bit in both the pressed and held masks.
     */
    @Override
    protected void keyPressed(int keyCode) {
        if (GameConfig.keyRepeatEnabled) {
            byte key = mapKeyCode(keyCode);
            if (keyCounts != null && keyCounts[key] <= 0) {
                if (keyCounts[key] < 0) {
                    keyCounts[key] = 0;
                }
                if (keyCounts[key] < 126) {
                    keyCounts[key]++;
                }
            }
        } else {
            int mask = 1 << mapKeyCode(keyCode);
            pressedKeys |= mask;
            heldKeys = mask | heldKeys;
        }
    }

    /**
     * Pointer callbacks store the position and raise an event flag for the current pointer, and
     * paint turns the flags into states. Pointer 0 also updates the primary position and flags.
     */
    @Override
    protected void pointerReleased(int x, int y) {
        int pointer = GLLib.currentPointer;
        if (GameConfig.smsEnabled) {
            if (GameConfig.smsTimeoutSec > 1) {
                if (pointer == 0) {
                    pointerX = x;
                    pointerY = y;
                }
                pointersX[pointer] = x;
                pointersY[pointer] = y;
                pointerReleasedFlags[pointer] = true;
                if (pointer == 0) {
                    pointerReleasedFlag = true;
                }
            } else {
                pointerX = x;
                pointerY = y;
                pointerReleasedFlag = true;
            }
        }
    }

    /**
     * Repeat mode negates a positive counter to mark the release for the next paint; bitmask mode
     * records the release and clears the held bit.
     */
    @Override
    protected void keyReleased(int keyCode) {
        if (GameConfig.keyRepeatEnabled) {
            byte key = mapKeyCode(keyCode);
            if (GLLib.keyCounts != null && GLLib.keyCounts[key] > 0) {
                byte[] counts = GLLib.keyCounts;
                counts[key] = (byte) -counts[key];
            }
        } else {
            int mask = 1 << mapKeyCode(keyCode);
            releasedKeys |= mask;
            heldKeys = ~mask & heldKeys;
        }
    }

    @Override
    protected void pointerPressed(int x, int y) {
        int pointer = GLLib.currentPointer;
        if (GameConfig.smsEnabled) {
            if (GameConfig.smsTimeoutSec > 1) {
                if (pointer == 0) {
                    pointerX = x;
                    pointerY = y;
                }
                pointersX[pointer] = x;
                pointersY[pointer] = y;
                pointerPressedFlags[pointer] = true;
                if (pointer == 0) {
                    pointerPressedFlag = true;
                }
            } else {
                pointerX = x;
                pointerY = y;
                pointerPressedFlag = true;
            }
        }
    }

    @Override
    protected void pointerDragged(int x, int y) {
        int pointer = GLLib.currentPointer;
        if (GameConfig.smsEnabled) {
            if (GameConfig.smsTimeoutSec > 1) {
                if (pointer == 0) {
                    pointerX = x;
                    pointerY = y;
                }
                pointersX[pointer] = x;
                pointersY[pointer] = y;
                pointerDraggedFlags[pointer] = true;
                if (pointer == 0) {
                    pointerDraggedFlag = true;
                }
            } else {
                pointerX = x;
                pointerY = y;
                pointerDraggedFlag = true;
            }
        }
    }

    /**
     * Buys through IapManager or LegacyBilling, as GameConfig.smsAutoConfirm selects.
     */
    void buyItem(int id, String key) {
        if (GameConfig.smsAutoConfirm) {
            IapManager.buy(id, key);
        } else {
            LegacyBilling.buy(id, key);
        }
    }

    /**
     * With several pointers, a menu item labelled "GLSetPointer" selects the pointer for the next
     * callbacks from its command id and is not added.
     */
    @Override
    public void addMenuItem(MenuItem item) {
        if (GameConfig.smsEnabled && GameConfig.smsTimeoutSec > 1 && item.getLabel() == "GLSetPointer") {
            Pointer_SetCurrentPointer(item.getCommandId());
        } else {
            super.addMenuItem(item);
        }
    }

    /**
     * Runs one frame: latches input, advances the pointer states, measures the frame time, picks
     * the drawing target, calls updateGame and, when the effect image was drawn to, copies it to
     * the screen. Frames are skipped while paused or while a frame is in progress, and an
     * exception from the update stops the loop.
     */
    @Override
    public void paint(Graphics g) {
        GLLib.screenGraphics = g;
        if (!paused && !isPainting) {
            isPainting = true;
            if (GameConfig.keyRepeatEnabled) {
                // Counters below 126 rise by one for each frame the key stays down, and released
                // counts become 0. previousKeyCounts keeps the values from before this step, so a
                // release shows there as a negative count while keyCounts already reads 0.
                for (int i = 0; i < keyCount; i++) {
                    previousKeyCounts[i] = GLLib.keyCounts[i];
                    if (GLLib.keyCounts[i] != 0) {
                        if (GLLib.keyCounts[i] < 0) {
                            GLLib.keyCounts[i] = 0;
                        } else if (GLLib.keyCounts[i] < 126) {
                            GLLib.keyCounts[i]++;
                            // Keys 18 and up are negated right after their first increment, so
                            // they read as released in the same update that first sees them and
                            // never build a hold count.
                            if (i >= 18) {
                                byte[] counts = GLLib.keyCounts;
                                counts[i] = (byte) -counts[i];
                            }
                        }
                    }
                }
            } else {
                // Presses since the last frame become this frame's presses, and the event masks
                // are cleared for the next frame.
                framePressedKeys = pressedKeys;
                frameHeldKeys = heldKeys;
                pressedKeys = 0;
                releasedKeys = 0;
            }
            // While inputBlockTimer is positive, all key input is discarded each frame. It counts
            // down by frameDelta only with GameConfig.vibrateEnabled, and Integer.MAX_VALUE never
            // counts down.
            if (inputBlockTimer > 0) {
                if (GameConfig.vibrateEnabled && inputBlockTimer != Integer.MAX_VALUE) {
                    inputBlockTimer -= frameDelta;
                }
                resetInput();
            }
            if (GameConfig.smsEnabled) {
                if (GameConfig.smsEnabled) {
                    // States from the last frame move on first: pressed becomes held, and released
                    // becomes idle.
                    switch (pointerState) {
                        case 1:
                            setPointerState(0, 4);
                            break;
                        case 2:
                            setPointerState(0, 0);
                            break;
                        default:
                            break;
                    }
                    if (GameConfig.smsTimeoutSec > 1) {
                        for (int i = 0; i < GameConfig.smsTimeoutSec; i++) {
                            switch (pointerStates[i]) {
                                case 1:
                                    setPointerState(i, 4);
                                    break;
                                case 2:
                                    setPointerState(i, 0);
                                    break;
                                default:
                                    break;
                            }
                            previousPointersX[i] = framePointersX[i];
                            previousPointersY[i] = framePointersY[i];
                        }
                    }
                }
                if (GameConfig.smsEnabled) {
                    // New events then apply, with pressed winning over released and released over
                    // dragged; a release also drops a pending drag. A press and a release within
                    // one frame read as pressed this frame and released the next, because the
                    // release flag waits.
                    if (pointerPressedFlag) {
                        setPointerState(0, 1);
                        pointerPressedFlag = false;
                    } else if (pointerReleasedFlag) {
                        setPointerState(0, 2);
                        pointerReleasedFlag = false;
                        pointerDraggedFlag = false;
                    } else if (pointerDraggedFlag) {
                        setPointerState(0, 3);
                        pointerDraggedFlag = false;
                    }
                    lastPointerX = pointerX;
                    lastPointerY = pointerY;
                    if (GameConfig.smsTimeoutSec > 1) {
                        for (int i = 0; i < GameConfig.smsTimeoutSec; i++) {
                            if (pointerPressedFlags[i]) {
                                setPointerState(i, 1);
                                pointerPressedFlags[i] = false;
                            } else if (pointerReleasedFlags[i]) {
                                setPointerState(i, 2);
                                pointerReleasedFlags[i] = false;
                                pointerDraggedFlags[i] = false;
                            } else if (pointerDraggedFlags[i]) {
                                setPointerState(i, 3);
                                pointerDraggedFlags[i] = false;
                            }
                            framePointersX[i] = pointersX[i];
                            framePointersY[i] = pointersY[i];
                        }
                    }
                }
            }
            currentTime = System.currentTimeMillis();
            if (GameConfig.vibrateEnabled) {
                // The frame delta is clamped to 0..1000 ms so a clock going back or a long stall
                // cannot give a negative or huge step; a 1500 ms gap counts as 1000.
                if ((frameDelta = (int) (currentTime - lastFrameTime)) < 0) {
                    frameDelta = 0;
                }
                if (frameDelta > 1000) {
                    frameDelta = 1000;
                }
                lastFrameTime = currentTime;
                totalTime += frameDelta;
            }
            frameCount2++;
            try {
                // Drawing goes to the effect image while it is dirty, otherwise straight to the
                // screen.
                if (fxEnabled && isFxDirty()) {
                    graphics = currentGraphics = fxGraphics;
                } else {
                    currentGraphics = g;
                    graphics = g;
                }
                updateGame();
                // After the update, the effect image is copied to the screen at 0, 0 with anchor
                // 20 and the force flag is cleared; the dirty layers stay set.
                if (fxEnabled && fxInitialized && isFxDirty()) {
                    currentGraphics = g;
                    graphics = g;
                    drawImageChunked(g, fxImage, 0, 0, 20);
                    fxForceRedraw = 0;
                }
            } catch (Exception ex) {
                gameState = -1;
            }
            isPainting = false;
            GLLib.screenGraphics = null;
        }
        // The resume flag is cleared after every paint call, including skipped ones.
        resumed = false;
    }

    boolean isIapReady() {
        return GameConfig.smsAutoConfirm ? IapManager.isReady() : LegacyBilling.isReady();
    }

    abstract void updateGame();

    void onTick() {}

    /**
     * Pauses only once and stops all sounds.
     */
    protected void pauseGame() {
        if (!paused) {
            paused = true;
            TileMapRenderer.stopAllSoundsSafe();
        }
    }

    /**
     * Restarts all time baselines at the current time, so the first frame after a pause does not
     * count the pause. It also rebinds the canvas, requests a repaint when configured and no frame
     * is running, and drops input held across the pause.
     */
    protected final void resumeGame() {
        if (paused) {
            long now = System.currentTimeMillis();
            currentTime = now;
            lastFrameTime = now;
            lastTickTime = now;
            paused = false;
            bindToScene();
            resumed = true;
            if (GameConfig.repaintOnResume && !isPainting) {
                requestRepaint();
            }
            resetInput();
        }
    }

    @Override
    public void hideNotify() {
        pauseGame();
    }

    @Override
    public void showNotify() {
        resumeGame();
    }

    /**
     * Cash items use the fixed key "Cash".
     */
    void buyCash(int id) {
        buyItem(id, "Cash");
    }

    boolean isItemOwned(int id) {
        return GameConfig.smsAutoConfirm ? IapManager.isOwned(id) : LegacyBilling.isOwned(id);
    }

    String getCashPrice(int id) {
        return getItemPrice(id, "Cash");
    }

    String getCashDescription(int id) {
        return getItemDescription(id, "Cash");
    }

    String getItemName(int id, String key) {
        return GameConfig.smsAutoConfirm ? IapManager.getName(id, key) : LegacyBilling.getName(id, key);
    }

    void refreshIap() {
        if (GameConfig.smsAutoConfirm) {
            IapManager.refresh();
        } else {
            LegacyBilling.refresh();
        }
    }

    int getIapResult() {
        return GameConfig.smsAutoConfirm ? IapManager.getResult() : LegacyBilling.getResult();
    }

    boolean isIapBusy() {
        return GameConfig.smsAutoConfirm ? IapManager.isBusy() : LegacyBilling.isBusy();
    }

    void resetIap() {
        if (GameConfig.smsAutoConfirm) {
            IapManager.reset();
        } else {
            LegacyBilling.reset();
        }
    }

    void restoreIap() {
        if (GameConfig.smsAutoConfirm) {
            IapManager.restore();
        }
    }

    boolean hasIapPending() {
        return GameConfig.smsAutoConfirm ? IapManager.hasPending() : false;
    }

    String getItemPrice(int id, String key) {
        return GameConfig.smsAutoConfirm ? IapManager.getPrice(id, key) : LegacyBilling.getPrice(id, key);
    }

    String getItemDescription(int id, String key) {
        return GameConfig.smsAutoConfirm ? IapManager.getDescription(id, key) : LegacyBilling.getDescription(id, key);
    }

    /**
     * Game loop. Each pass requests a repaint, runs onTick, and pads the tick out to
     * frameDuration. With GameConfig.postToSceneLoop, only one pass runs and the canvas posts
     * itself to the scene manager to run again. A negative gameState or any exception ends the
     * loop: the input arrays and raw strings are dropped and the platform is told to destroy the
     * app.
     */
    @Override
    public void run() {
        stopped: {
            try {
                if (!GameConfig.postToSceneLoop) {
                    bindToScene();
                }
                // Clearing isPainting here lets paint start running frames.
                isPainting = false;
                do {
                    if (gameState < 0) {
                        break stopped;
                    }
                    if (!paused) {
                        requestRepaint();
                        if (GameConfig.pauseOnFocusLoss) {
                            serviceRepaints();
                        }
                        onTick();
                        long now = System.currentTimeMillis();
                        // Taking the minimum keeps lastTickTime from being ahead of the clock, so
                        // the elapsed time is never negative.
                        lastTickTime = Math.min(lastTickTime, now);
                        if (GameConfig.sfxOn && sleepTime >= 0) {
                            if (sleepTime == 0) {
                                Thread.yield();
                            } else {
                                Thread.sleep(sleepTime);
                            }
                        } else if (GameConfig.musicOn) {
                            // Sleeps for the rest of the frame, but at least 1 ms; with
                            // frameDuration 33 and a 20 ms tick it sleeps 13 ms.
                            Thread.sleep(Math.max(1L, frameDuration - (now - lastTickTime)));
                        } else {
                            // Otherwise it yields until frameDuration has passed since the tick
                            // started.
                            while (now - lastTickTime < frameDuration) {
                                Thread.yield();
                                now = System.currentTimeMillis();
                                lastTickTime = Math.min(lastTickTime, now);
                            }
                        }
                        lastTickTime = System.currentTimeMillis();
                    } else {
                        // Paused passes idle for GameConfig.frameDelayMs or just yield.
                        lastTickTime = Math.min(lastTickTime, System.currentTimeMillis());
                        if (GameConfig.musicOn) {
                            Thread.sleep(GameConfig.frameDelayMs);
                        } else {
                            Thread.yield();
                        }
                    }
                } while (!GameConfig.postToSceneLoop);
                sceneManager.postToScene(this);
                return;
            } catch (Exception ex) {
                gameState = -1;
            }
        }
        if (GameConfig.keyRepeatEnabled) {
            previousKeyCounts = null;
            keyCounts = null;
        }
        rawStrings = null;
        collectGarbage();
        platform.notifyDestroyed();
    }

    /**
     * The screen size follows layout changes; startGame resets it to the configured size.
     */
    @Override
    public void onLayout(int width, int height) {
        GLLib.screenWidth = width;
        GLLib.screenHeight = height;
    }
}
