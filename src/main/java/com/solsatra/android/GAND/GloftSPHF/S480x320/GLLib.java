package com.solsatra.android.GAND.GloftSPHF.S480x320;

import app.graphics.GameCanvas;
import app.graphics.Graphics;
import app.graphics.Image;
import app.graphics.MenuItem;
import app.graphics.SceneManager;
import app.lifecycle.Platform;
import app.recordstore.RecordStore;
import app.recordstore.RecordStoreException;
import com.solsatra.android.startup.DeviceIdProvider;
import com.solsatra.iap.IapManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

public abstract class GLLib extends GameCanvas implements Runnable
{
	/**
	 * Decoded strings per page, indexed [page][localIndex]; once cacheStringPage fills a row,
	 * getStringByIndex answers from it and no longer reads the raw bytes.
	 */
	private static String[][]			stringCache;
	/**
	 * The most recently constructed instance; the constructor sets it.
	 */
	static GLLib						instance3;
	/**
	 * In-memory pack source and its start offset; openResourceStream reads them only when
	 * resourceMode is 3.
	 */
	private static byte[]				resourceBytes;
	private static int					resourceOffset;
	private static int					viewportX;
	private static int					viewportY;
	private static int					pointerDownX;
	private static int					pointerDownY;
	private static int					prevPointerX;
	private static int					prevPointerY;
	/**
	 * Set by pauseGame and cleared by resumeGame; while it is set paint does no frame work and run
	 * sleeps 500 ms per pass.
	 */
	static boolean						paused;
	/**
	 * -1 before initialize and after a failure, 0 once initialized; run keeps reposting itself
	 * only while this is non-negative.
	 */
	private static int					loopState;
	/**
	 * Clock reading taken at the start of each frame in paint; vibrate throttles against it.
	 */
	private static long					currentTimeMs;
	static boolean						redrawPending;
	private static SceneManager			platformHost;
	/**
	 * Stops paint from running a frame; the constructor sets it so paints that arrive before the
	 * first run pass do nothing, and run clears it once per pass.
	 */
	private static boolean				renderBusy;
	static Platform						appHost;
	/**
	 * Milliseconds between the last two frames, clamped to 0..1000 in paint.
	 */
	static int							frameDeltaMs;
	private static long					lastFrameMs;
	private static int					elapsedMs;
	static int							frameCounter;
	/**
	 * Per-action counters as seen by the current frame: a positive value counts frames held, a
	 * negative value marks a release. prevKeyState collects events between frames and paint copies
	 * it here.
	 */
	static byte[]				keyState;
	static byte[]				prevKeyState;
	/**
	 * While positive, paint clears all key states every frame; Integer.MAX_VALUE is never counted
	 * down.
	 */
	private static int					repeatTimerMs;
	private static byte[]				skipBuffer;
	/**
	 * Byte blocks loaded by loadStringTable and decoded by getStringAt.
	 */
	private static byte[][]				stringChunks;
	/**
	 * Range decoder state (input bytes, position, range width and code, probabilities);
	 * readDecompressed sets these up for one entry and drops the large arrays again when done.
	 */
	private static byte[]				rangeBuffer;
	private static int					rangeLength;
	private static long					rangeWidth;
	private static long					rangeCode;
	private static byte[]				outputBuffer;
	private static int					rangeInPos;
	private static short[]				probabilities;
	/**
	 * Earliest frame time at which vibrate may start the motor again.
	 */
	private static long					nextVibrateTime;
	/**
	 * For each string slot, the page number loaded into it, or -1 when none; the 32-entry tables
	 * below are allocated together by loadStrings.
	 */
	private static int[]				stringIndexMap;
	private static byte[][]				stringData;
	private static int[]				stringCounts;
	/**
	 * Offsets of each page's strings inside stringData; a page of n strings has n+1 offsets, and
	 * string i spans offsets[i] to offsets[i+1].
	 */
	private static int[][]				stringOffsets;
	/**
	 * Open only inside writeResource and readStoredBytes, which close it again.
	 */
	private static RecordStore			fileStore;
	/**
	 * Three-slot ring of solid 48x48 images keyed by color; cacheIndex is both the slot last
	 * chosen by cacheImage and the ring position the next new color advances from.
	 */
	private static int					cacheIndex;
	private static int[]				cacheKeys;
	private static int[][]				cacheBuffers;
	private static Image[]				cacheImages;
	private static Hashtable			keyActionMap;
	private static Hashtable			softKeyMap;
	private static Random				random;
	static int							bezierX;
	static int							bezierY;
	/**
	 * Loaded by loadSineTable; cos reads entries 0..angleQuarter, so sin, cos and atan2 need it
	 * loaded first.
	 */
	private static int[]				sineTable;
	/**
	 * Built on the first atan2 call: entry i is the angle in 0..angleQuarter whose tangent times
	 * 256 is just below or equal to i.
	 */
	private static int[]				arcTable;
	private static String				resourceName;
	private static InputStream			resourceStream;
	/**
	 * 1 opens packs as class resources, 3 reads them from resourceBytes; openResource always sets
	 * 1.
	 */
	private static int					resourceMode;
	/**
	 * Byte position in resourceStream, advanced by hand because the readers count what they
	 * consume; selectChunk compares it with entry offsets to seek.
	 */
	private static int					streamPos;
	/**
	 * Entry count read from the pack header.
	 */
	private static short				fileSize;
	/**
	 * Byte offsets of the current chunk's entries, one more than its entry count, so an entry's
	 * size is the next offset minus its own.
	 */
	private static int[]				chunkOffsets;
	private static short				chunkCount;
	/**
	 * Index of the first entry held by each chunk, in ascending order.
	 */
	private static short[]				chunkStarts;
	private static int					currentChunk;
	/**
	 * Flag byte of the last entry selected, less 127 when that entry is compressed.
	 */
	static int							headerFlag;
	private static boolean				compressed;
	/**
	 * Set by the pointer callbacks for the slot named by currentPointer and turned into slotStates
	 * by the next paint.
	 */
	private static boolean[]			pressFlags;
	private static boolean[]			releaseFlags;
	private static boolean[]			heldFlags;
	/**
	 * Results of the last drawRgbScaled or applyBlendEffects call: whether the block has
	 * transparency, its source and scaled sizes and its drawn position.
	 */
	static boolean						colorKeyed;
	static int							srcWidth;
	static int							srcHeight;
	static int							offsetX;
	static int							offsetY;
	static int							scaledWidth;
	static int							scaledHeight;
	private static int					viewportWidth;
	private static int					viewportHeight;
	private static int					elapsedSteps;
	/**
	 * Copy of slot 0's state and its pending event flags, kept in step by setPointerState and the
	 * pointer callbacks.
	 */
	private static int					slot0State;
	private static boolean				slot0PressFlag;
	private static boolean				slot0ReleaseFlag;
	private static boolean				slot0HeldFlag;
	/**
	 * Slot the next pointer callback writes into; set through Pointer_SetCurrentPointer or a menu
	 * item labelled "GLSetPointer".
	 */
	static int							currentPointer;
	static int[]						pointerX;
	static int[]						pointerY;
	private static int[]				lastPointerX;
	private static int[]				lastPointerY;
	/**
	 * Per-slot pointer state: 1 pressed this frame, 2 released, 3 dragged, 4 held after a press, 0
	 * idle; paint moves 1 to 4 and 2 to 0 at the start of each frame.
	 */
	private static int[]				slotStates;
	/**
	 * Pointer positions latched at the start of each frame; lastPointerX and lastPointerY keep the
	 * previous frame's.
	 */
	private static int[]				framePointerX;
	private static int[]				framePointerY;

	/**
	 * Graphics of the frame being run; the helpers without a Graphics argument draw here.
	 */
	public static Graphics				screenGraphics	= null;
	private static Graphics				lastGraphics	= null;
	private static Graphics				currentGraphics	= null;

	/**
	 * Screen size, reset to 480x320 by initialize and replaced by sizeChanged.
	 */
	private static int					screenWidth4	= 480;
	private static int					screenHeight4	= 320;
	/**
	 * Target frame time, 1000 / 22 = 45 ms by integer division.
	 */
	private static int					frameIntervalMs	= 1000 / 22;
	/**
	 * Negative paces frames to frameIntervalMs, 0 yields, a positive value is a fixed sleep in
	 * run.
	 */
	private static int					sleepMillis		= -1;

	private static Image				defaultImage	= null;
	private static Graphics				defaultGraphics	= null;

	private static boolean				active			= true;
	static boolean						exitRequested	= false;

	private static String				pendingUrl		= null;
	private static int					sentinelValue	= -9999;
	/**
	 * Length of the key arrays; the highest action in the key maps is 24, which fits.
	 */
	private static int					keyCount		= 25;
	private static int					timeoutMillis	= 500;
	private static int					maxRetries		= 5;
	private static int					highlightColor	= 0x00FF00;
	private static int					fillColor		= 0x000000;

	private static boolean				loaded			= false;
	private static boolean				autoRepaint		= true;
	private static int					lastKeyAction	= -1;

	/**
	 * Scale of the Bezier parameter t, and the size of arcTable less one.
	 */
	static final int					bezierScale	= 256;
	private static final int			TAN_SHIFT		= 8;
	/**
	 * A full circle is 256 units, so the four values below are 64, 128, 192 and 256; angleUnits is
	 * declared first so it is already set when these initializers call degreesToUnits.
	 */
	private static int					angleUnits		= 256;
	private static int					angleQuarter	= degreesToUnits(90);
	private static int					angleHalf		= degreesToUnits(180);
	private static int					angleThreeQuarter= degreesToUnits(270);
	private static int					angleFull		= degreesToUnits(360);
	private static int					reservedValue	= 804;
	/**
	 * Output of clipLineToRect: the start and end point of the clipped line.
	 */
	static int[][]						clipPoints	= new int[2][2];
	private static int					reservedCounter	= 0;
	/**
	 * Bytes counted by readUnsignedByte and readFully; readObject resets it and adds it to
	 * streamPos.
	 */
	private static int					bytesRead		= 0;

	private static char[]	hexUpper			= { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	private static byte[]	prefixBytes			= { -128, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	private static final char[]	hexLower		= { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	/**
	 * getStringByIndex decodes with its own UTF-8 reader when this is "UTF-8" and through the
	 * String constructor otherwise.
	 */
	private static String	encoding			= "UTF-8";

	private static int		sampleCount			= 200;

	private static boolean				useFastPath		= false;
	static final boolean				LOW_MEM			= true;
	static boolean				effectsEnabled		= false;
	static boolean				soundMuted;
	private static int					argbColor;

	/**
	 * Bit set of render effects; setRenderFlag and clearRenderFlag change it and drawRgbScaled
	 * reads it to pick the scaling and blend paths.
	 */
	private static int					renderFlags		= 0;
	/**
	 * Per-effect parameters; initRenderState creates slots 0 (fade), 6 (blend alpha) and 13 (scale
	 * and alpha), the others stay null.
	 */
	private static int[][]				transformData	= null;
	private static Image				cachedImage		= null;
	private static Graphics				cacheGraphics	= null;
	private static Image				backBuffer2		= null;
	private static int					modeFlags		= 0;
	private static int					modeFlagTwo		= 0;

	/**
	 * Time the last run pass finished sleeping, used to pace the next frame.
	 */
	private long						lastTick;

	/**
	 * Stores the platform and scene host, attaches this canvas as the scene and builds the key
	 * maps; loopState -1 makes initialize do its setup on its first call.
	 */
	public GLLib(Object platform, Object display)
	{
		instance3 = this;
		loopState = -1;
		renderBusy = true;
		appHost = (Platform) platform;
		platformHost = (SceneManager) display;
		attachCanvas();
		softKeyMap = new Hashtable();
		keyActionMap = new Hashtable();
		// Codes 48-57 are the characters '0'-'9', 35 is '#' and 42 is '*'. Each code maps to an
		// action index into keyState; the digits 2, 4, 5, 6 and 8 share actions 1, 3, 5, 4 and 2
		// with the codes -1, -3, -5, -4 and -2 in softKeyMap, and actions 18 and up get the
		// one-frame pulse in paint.
		keyActionMap.put(new Integer(48), new Integer(6));
		keyActionMap.put(new Integer(49), new Integer(7));
		keyActionMap.put(new Integer(50), new Integer(1));
		keyActionMap.put(new Integer(51), new Integer(9));
		keyActionMap.put(new Integer(52), new Integer(3));
		keyActionMap.put(new Integer(53), new Integer(5));
		keyActionMap.put(new Integer(54), new Integer(4));
		keyActionMap.put(new Integer(55), new Integer(13));
		keyActionMap.put(new Integer(56), new Integer(2));
		keyActionMap.put(new Integer(57), new Integer(15));
		keyActionMap.put(new Integer(35), new Integer(17));
		keyActionMap.put(new Integer(42), new Integer(16));
		keyActionMap.put(new Integer(4), new Integer(18));
		keyActionMap.put(new Integer(82), new Integer(19));
		keyActionMap.put(new Integer(-8), new Integer(24));
		softKeyMap.put(new Integer(-5), new Integer(5));
		softKeyMap.put(new Integer(-1), new Integer(1));
		softKeyMap.put(new Integer(-2), new Integer(2));
		softKeyMap.put(new Integer(-3), new Integer(3));
		softKeyMap.put(new Integer(-4), new Integer(4));
		// The left and right softkeys (the touch layer's -6 and -7) are two keys of their own.
		softKeyMap.put(new Integer(-6), new Integer(20));
		softKeyMap.put(new Integer(-7), new Integer(21));
		// Both time bases start here so the first frame's delta and the first sleep count from
		// construction.
		lastFrameMs = System.currentTimeMillis();
		lastTick = lastFrameMs;
	}

	/**
	 * Returns min plus the random value's magnitude modulo (max - min), so for max > min the
	 * result is in min..max-1: randomRange(3, 7) gives 3 to 6. Equal bounds return that bound
	 * without drawing a number. Needs initialize to have created random.
	 */
	static int randomRange(int min, int max)
	{
		if (max != min)
		{
			int value = random.nextInt();
			max = (value < 0 ? -value : value) % (max - min) + min;
		}
		return max;
	}

	/**
	 * Returns the angle of the vector (mask1, mask2) in units of 0..255, with mask1 as the x part:
	 * atan2(100, 100) takes index 256 and gives arcTable[256], about 32 units (45 degrees);
	 * atan2(-50, 0) gives angleHalf, 128. A zero x gives 64, 0 or 192 by the sign of y.
	 */
	static int atan2(int mask1, int mask2)
	{
		if (arcTable == null)
		{
			arcTable = new int[bezierScale + 1];
			for (int i = 0; i < bezierScale + 1; i++)
			{
				// bezierScale is a positive constant, so only the first arm runs: entry 0 is 0 and
				// entry i is findAngle(0, angleQuarter, i), because bezierScale * i / bezierScale
				// is just i.
				arcTable[i] = (bezierScale > 0 ? (i > 0 ? findAngle(0, angleQuarter, bezierScale * i / bezierScale)
						: (i == 0 ? 0 : findAngle(angleThreeQuarter, angleFull, bezierScale * i / bezierScale)))
						: (bezierScale == 0 ? (i > 0 ? angleQuarter : (i == 0 ? 0 : angleThreeQuarter))
								: (i > 0 ? findAngle(angleQuarter, angleHalf, bezierScale * i / bezierScale)
										: (i == 0 ? angleHalf : findAngle(angleHalf, angleThreeQuarter, bezierScale * i / bezierScale)))));
			}
		}

		int value1 = mask1;
		int value2 = mask2;
		int result;

		if (value1 == 0)
		{
			result = (value2 > 0 ? angleQuarter : (value2 == 0 ? 0 : angleThreeQuarter));
		}
		else if (value1 > 0 && value2 >= 0)
		{
			if (value1 >= value2)
			{
				// Each octant divides the smaller magnitude by the larger, so the index stays in
				// 0..256 for the 257-entry table. Inputs must stay below 2^23 in magnitude for
				// bezierScale * value to fit in an int.
				int idx = bezierScale * value2 / value1;
				result = arcTable[idx];
			}
			else
			{
				int idx = bezierScale * value1 / value2;
				result = angleQuarter - arcTable[idx];
			}
		}
		else if (value1 > 0)
		{
			// Fourth quadrant: y is negated, and the angle is measured back from a full turn or
			// forward from three quarters.
			value2 = -value2;
			if (value1 >= value2)
			{
				int idx = bezierScale * value2 / value1;
				result = angleFull - arcTable[idx];
			}
			else
			{
				int idx = bezierScale * value1 / value2;
				result = angleThreeQuarter + arcTable[idx];
			}
		}
		else if (value2 >= 0)
		{
			// Second quadrant: x is negated, and the angle is measured back from a half turn or
			// forward from a quarter.
			value1 = -value1;
			if (value1 >= value2)
			{
				int idx = bezierScale * value2 / value1;
				result = angleHalf - arcTable[idx];
			}
			else
			{
				int idx = bezierScale * value1 / value2;
				result = angleQuarter + arcTable[idx];
			}
		}
		else
		{
			// Third quadrant: both parts are negated, and the angle is measured forward from a
			// half turn or back from three quarters.
			value1 = -value1;
			value2 = -value2;
			if (value1 >= value2)
			{
				int idx = bezierScale * value2 / value1;
				result = angleHalf + arcTable[idx];
			}
			else
			{
				int idx = bezierScale * value1 / value2;
				result = angleThreeQuarter - arcTable[idx];
			}
		}

		return result;
	}

	/**
	 * Multiplies two 8.8 fixed-point values with rounding, by adding half a unit before the shift:
	 * fixedMul(384, 512) = (196608 + 128) >> 8 = 768, that is 1.5 x 2 = 3.0. With an integer b it
	 * gives a rounded integer, which clipLineToRect uses for slope times x.
	 */
	private static int fixedMul(int a, int b)
	{
		return (int) (((long) a * b + 0x80) >> 8);
	}

	/**
	 * Returns a / b in 8.8 fixed point, rounded: it divides with one extra bit of precision, adds
	 * one and drops that bit, so fixedDiv(1, 2) = (512 / 2 + 1) >> 1 = 128, i.e. 0.5. b must not
	 * be zero.
	 */
	private static int fixedDiv(int a, int b)
	{
		return (((int) (((long) a << (TAN_SHIFT + 1)) / b) + 1) >> 1);
	}

	/**
	 * Opening the pack already open does nothing, which is why selectChunk clears resourceName
	 * before calling this to force a reread. The header is the entry count and chunk count as
	 * little-endian shorts, then each chunk's first entry index, then chunk 0's offset table.
	 */
	static final void openResource(String name)
	{
		resourceMode = 1;
		if (resourceName == null || name == null || name.compareTo(resourceName) != 0)
		{
			closeResources();
			resourceName = name;
			resourceBytes = null;
			resourceOffset = 0;
			resourceStream = openResourceStream(resourceName);
			fileSize = (short) readUnsignedShort();
			chunkCount = (short) readUnsignedShort();
			chunkStarts = new short[chunkCount];
			for (int i = 0; i < chunkCount; i++)
			{
				chunkStarts[i] = (short) readUnsignedShort();
			}
			currentChunk = 0;
			readChunkTable();
		}
	}

	static final int max(int a, int b)
	{
		return (a > b ? a : b);
	}

	/**
	 * Mode 3 wraps the in-memory bytes from resourceOffset on; mode 1 opens the named class
	 * resource; any other mode gives null.
	 */
	private static InputStream openResourceStream(String resName)
	{
		InputStream result = null;
		if (resourceMode == 3)
		{
			result = new ByteArrayInputStream(resourceBytes, resourceOffset, resourceBytes.length - resourceOffset);
		}
		else if (resourceMode == 1)
		{
			result = openDefaultStream(resName);
		}
		return result;
	}

	static final int min(int a, int b)
	{
		return (a < b ? a : b);
	}

	/**
	 * Loads once; the open pack's stream and position are saved and restored because readByte
	 * advances streamPos. The count and every block length are single bytes, so there are at most
	 * 255 blocks of at most 255 bytes.
	 */
	static void loadStringTable(String resPath)
	{
		if (stringChunks == null)
		{
			InputStream prevStream = resourceStream;
			int prevPos = streamPos;
			resourceStream = openResourceStream(resPath);
			int blockCount = readByte();

			stringChunks = new byte[blockCount][];

			for (int blockIndex = 0; blockIndex < blockCount; blockIndex++)
			{
				int blockLen = readByte();
				stringChunks[blockIndex] = new byte[blockLen];
				readFromResource(stringChunks[blockIndex], 0, blockLen);
			}

			try
			{
				resourceStream.close();
			}
			catch (Exception ex)
			{
			}

			resourceStream = prevStream;
			streamPos = prevPos;
		}
	}

	/**
	 * Decodes len bits, most significant first, through a binary tree of probabilities starting at
	 * index + 1. tmp begins at 1 and gains one bit per step, so with len 3 it ends in 8..15 and
	 * subtracting 1 << len leaves 0..7.
	 */
	private static int decodeBits(int index, int len)
	{
		int tmp = 1;
		int len2 = len;

		while (len2 > 0)
		{
			tmp = decodeBit(index + tmp) + (tmp << 1);
			len2--;
		}

		return tmp - (1 << len);
	}

	/**
	 * Passes the path to the platform host's platformRequest and returns its answer, or false if
	 * that call throws.
	 */
	static final boolean hasResource(String resPath)
	{
		boolean result = false;
		try
		{
			result = appHost.platformRequest(resPath);
		}
		catch (Exception ex)
		{
		}
		return result;
	}

	/**
	 * Decodes a length in three tiers: a first choice bit of 0 reads 3 bits from a tree per slot
	 * (0..7), a second choice bit of 0 reads 3 bits from another per-slot tree (8..15), otherwise
	 * 8 bits from a shared tree (16..271). Each slot's tree takes 8 entries, hence slot << 3.
	 */
	private static int decodeDistance(int distBaseIndex, int slot)
	{
		if (decodeBit(distBaseIndex) == 0)
		{
			return decodeBits(distBaseIndex + 2 + (slot << 3), 3);
		}
		if (decodeBit(distBaseIndex + 1) == 0)
		{
			return decodeBits(distBaseIndex + 130 + (slot << 3), 3) + 8;
		}
		return decodeBits(distBaseIndex + 258, 8) + 16;
	}

	/**
	 * Decodes numBits bits least significant first: the tree walk uses the bits in read order
	 * while the result places bit i at position i, so reading 1, 0, 1, 1 for 4 bits gives 1 + 4 +
	 * 8 = 13.
	 */
	private static int reverseDecodeBits(int index, int numBits)
	{
		int result = 0;
		int symbol = 1;
		for (int i = 0; i < numBits; i++)
		{
			int bit = decodeBit(index + symbol);
			symbol = (symbol << 1) + bit;
			result |= bit << i;
		}
		return result;
	}

	static final void setEncoding(String encStr)
	{
		encoding = encStr;
	}

	/**
	 * The true argument creates the store when it does not exist yet; callers close it with
	 * closeFileStore.
	 */
	private static void openFileStore(String filename)
	{
		fileStore = RecordStore.openStore(filename, true);
	}

	/**
	 * Returns record 1 of the named store, or null when the store has no records or cannot be
	 * opened.
	 */
	static byte[] readFileBytes(String filename)
	{
		String fallback = null;

		byte[] record = readStoredBytes(filename, fallback == null || fallback.equals("") ? null : fallback.getBytes());
		return record;
	}

	/**
	 * Slot 0's state is also kept in slot0State, so both must change together.
	 */
	private static void setPointerState(int slot, int state)
	{
		slotStates[slot] = state;
		if (slot == 0)
		{
			slot0State = state;
		}
	}

	static int getIapIndex(String key)
	{
		return IapManager.getIndex(key);
	}

	/**
	 * Looks the code up in keyActionMap first and softKeyMap second; unknown codes, and calls made
	 * before the constructor built the maps, give action 0, so all unknown keys count into slot 0.
	 */
	private static byte keyToAction(int key)
	{
		Integer keyObj = new Integer(key);

		if (keyActionMap == null)
			return 0;

		Integer actionVal = (Integer) keyActionMap.get(keyObj);

		if (actionVal == null)
		{
			actionVal = (Integer) softKeyMap.get(keyObj);
			if (actionVal == null)
				return 0;

			return actionVal.byteValue();
		}

		return actionVal.byteValue();
	}

	/**
	 * Converts between integers and 8.8 fixed point; fixedToInt rounds to nearest, so 384 (1.5)
	 * becomes (384 + 128) >> 8 = 2.
	 */
	static final int intToFixed(int value)
	{
		return value << 8;
	}

	/**
	 * Matches the 15-entry pointer arrays allocated in initialize.
	 */
	protected static int Pointer_GetNumPointers()
	{
		return 15;
	}

	protected static void Pointer_SetCurrentPointer(int id)
	{
		currentPointer = id;
	}

	static final int fixedToInt(int value)
	{
		return value + 128 >> 8;
	}

	/**
	 * 90 degrees becomes 256 * 90 / 360 = 64 units; integer division truncates, so 1 degree
	 * becomes 0.
	 */
	static final int degreesToUnits(int degrees)
	{
		return angleUnits * degrees / 360;
	}

	/**
	 * Inverse of degreesToUnits for a 256-unit circle: 64 units becomes 64 * 360 >> 8 = 90.
	 */
	static final int unitsToDegrees(int units)
	{
		return units * 360 >> 8;
	}

	static final int sin(int alpha)
	{
		return cos(angleQuarter - alpha);
	}

	/**
	 * Takes the magnitude, since cosine is even, and masks it to 0..255, which works because the
	 * full turn is a power of two. Each quadrant is folded onto sineTable entries 0..64, read
	 * there as the cosine of the index: cos(100) falls in the second quadrant and returns
	 * -sineTable[28].
	 */
	static int cos(int value)
	{
		value = ((value < 0) ? -value : value) & (angleFull - 1);
		return (value <= angleQuarter ? sineTable[value]
				: (value < angleHalf ? -sineTable[angleHalf - value]
						: (value <= angleThreeQuarter ? -sineTable[value - angleHalf] : sineTable[angleFull - value])));
	}

	/**
	 * The table's scale cancels in the ratio, so the result is the tangent in 8.8 fixed point
	 * whatever units the table holds.
	 */
	private static int tanAngle(int value)
	{
		int s = cos(value);
		// Returns (sin << 8) / cos. A zero cosine gives Integer.MAX_VALUE instead of a division by
		// zero.
		return (s == 0 ? Integer.MAX_VALUE : (sin(value) << TAN_SHIFT) / s);
	}

	static final int abs(int value)
	{
		return Math.abs(value);
	}

	// Range-decodes the current chunk when it is stored compressed
	private static byte[] readDecompressed(int index)
	{
		// selectChunk seeks to the entry, reads its flag byte, sets compressed and returns the
		// remaining byte count.
		int packedSize = selectChunk(index);
		byte[] result;

		if (compressed)
		{
			result = null;
			try
			{
				InputStream activeStream = resourceStream;
				// One spare byte past the packed data, set to 0xFF below, gives the input one byte
				// beyond what the pack holds.
				byte[] compressedData = new byte[packedSize + 1];

				readFully(activeStream, compressedData, 0, packedSize);
				// Bytes 5..8 hold the decoded length little-endian: 0x10, 0x27, 0, 0 gives 10000.
				int expectedLen = 0;
				for (int i = 0; i < 4; i++)
				{
					expectedLen += (compressedData[i + 5] & 0xff) << (i << 3);
				}

				// The properties byte packs (posBits * 5 + literalPosBits) * 9 +
				// literalContextBits; a value of 93, for example, splits into 2, 0 and 3.
				int propVal = compressedData[0] & 0xff;
				int posBits = propVal / 45;
				int rest = propVal % 45;
				int literalPosBits = rest / 9;
				int literalContextBits = rest % 9;

				// 1846 probabilities for the fixed models plus 768 for each literal context; +
				// binds tighter than <<, so this is 768 << (lc + lp), giving 768 * 8 + 1846 = 7990
				// for lc 3 and lp 0.
				int numProbs = (768 << literalContextBits + literalPosBits) + 1846;

				outputBuffer = new byte[expectedLen];
				probabilities = new short[numProbs];
				int probCount = (768 << literalContextBits + literalPosBits) + 1846;
				short[] probs = probabilities;
				int posMask = (1 << posBits) - 1;
				int literalPosMask = (1 << literalPosBits) - 1;

				if (numProbs << 1 >= probCount << 1)
				{
					for (int i = 0; i < probCount; i++)
					{
						// Every probability starts at 1024 of 2048, even odds for 0 and 1.
						probs[i] = 1024;
					}
					int length = compressedData.length;
					rangeBuffer = compressedData;
					rangeLength = length;
					// Coded data starts after a 13-byte header: the properties at 0 and the length
					// at 5..8; bytes 1..4 and 9..12 are not read here. The range starts at 2^32 -
					// 1 and the first five bytes prime the code.
					rangeInPos = 13;
					rangeCode = 0L;
					rangeWidth = 4294967295L;
					compressedData[rangeLength - 1] = -1;
					for (int i = 0; i < 5; i++)
					{
						rangeCode = rangeCode << 8 | rangeBuffer[rangeInPos++] & 0xff;
					}

					// rep0..rep3 are the last four match distances, all starting at 1; state
					// (0..11) records the recent mix of literals and matches and selects which
					// probabilities each decision uses.
					int pos = 0;
					int rep3 = 1;
					int rep2 = 1;
					int rep1 = 1;
					int state = 0;
					int rep0 = 1;
					int prevByte = 0;
					int prevWasMatch = 0;

					while (pos < expectedLen)
					{
						// posState is the low posBits of the output position and picks a
						// per-position set of probabilities.
						int posState = pos & posMask;

						// A 0 from the match bit means the next byte is a literal.
						if (decodeBit((state << 4) + 0 + posState) == 0)
						{
							// Each literal coder has 768 probabilities after the fixed 1846; the
							// coder is picked by the top literalContextBits of the previous byte
							// and the low literalPosBits of the position. With lc 3 and previous
							// byte 0xE0, 0xE0 >> 5 = 7 and the base is 7 * 768 + 1846 = 7222.
							int literalBase = (((prevByte & 0xff) >> 8 - literalContextBits) + ((pos & literalPosMask) << literalContextBits)) * 768 + 1846;

							// After a literal the state falls back toward 0: 0..3 become 0, 4..9
							// lose 3, 10 and 11 lose 6.
							if (state < 4)
							{
								state = 0;
							}
							else if (state < 10)
							{
								state -= 3;
							}
							else
							{
								state -= 6;
							}

							// Right after a match, the byte at distance rep0 guides the decode:
							// while decoded bits equal its bits, the probabilities of group
							// (matchBit + 1) << 8 are used, and at the first mismatch the rest of
							// the byte uses the plain tree.
							if (prevWasMatch != 0)
							{
								byte matchByte = outputBuffer[pos - rep0];
								int symbol = 1;
								do
								{
									int matchBit = matchByte >> 7 & 1;
									matchByte <<= 1;
									int bit = decodeBit((matchBit + 1 << 8) + literalBase + symbol);
									symbol = symbol << 1 | bit;
									if (matchBit != bit)
									{
										for (; symbol < 256; symbol = decodeBit(symbol + literalBase) | symbol << 1)
										{
										}
										break;
									}
								}
								while (symbol < 256);
								prevByte = symbol & 0xff;
								prevWasMatch = 0;
							}
							else
							{
								int symbol = 1;
								do
								{
									symbol = decodeBit(symbol + literalBase) | symbol << 1;
								}
								while (symbol < 256);
								prevByte = symbol & 0xff;
							}

							outputBuffer[pos] = (byte) prevByte;
							pos++;
							continue;
						}

						int len;
						// A 1 here means the match reuses a stored distance; a 0 means a new
						// distance follows its length.
						if (decodeBit(state + 192) == 1)
						{
							// A 0 at state + 204 keeps rep0; a further 0 at the per-position bit
							// copies one byte from rep0 and goes on without reading a length.
							if (decodeBit(state + 204) == 0)
							{
								if (decodeBit((state << 4) + 240 + posState) == 0)
								{
									state = state < 7 ? 9 : 11;
									prevByte = outputBuffer[pos - rep0] & 0xff;
									outputBuffer[pos] = (byte) prevByte;
									pos++;
									prevWasMatch = 1;
									continue;
								}
							}
							else
							{
								// Otherwise the bits at state + 216 and state + 228 choose rep1,
								// rep2 or rep3; the chosen one moves to rep0 and the ones before
								// it each shift down a place.
								if (decodeBit(state + 216) != 0)
								{
									if (decodeBit(state + 228) != 0)
									{
										int temp = rep2;
										rep2 = rep3;
										rep3 = temp;
									}
									int temp = rep1;
									rep1 = rep2;
									rep2 = temp;
								}
								int temp = rep0;
								rep0 = rep1;
								rep1 = temp;
							}
							len = decodeDistance(1332, posState);
							state = state < 7 ? 8 : 11;
						}
						else
						{
							// A new match reads its length at 818 and then a 6-bit distance slot
							// from one of four trees chosen by the length, lengths of 3 and up
							// sharing the last tree.
							state = state < 7 ? 7 : 10;
							len = decodeDistance(818, posState);
							int dist = decodeBits(((len < 4 ? len : 3) << 6) + 432, 6);
							// Slots 0..3 are the distance itself; a higher slot adds numDirectBits
							// extra bits to base. Slot 9 gives 3 extra bits on base 3 << 3 = 24,
							// so distances 24..31.
							if (dist >= 4)
							{
								int numDirectBits = (dist >> 1) - 1;
								int base = (dist & 1 | 2) << numDirectBits;
								// Slots below 14 read their extra bits with reverse trees at 688;
								// larger slots read the high bits directly without probabilities,
								// halving the width for each, and the low 4 bits with the reverse
								// tree at 802.
								if (dist < 14)
								{
									dist = reverseDecodeBits(base + 688 - dist - 1, numDirectBits) + base;
								}
								else
								{
									long width = rangeWidth;
									long code = rangeCode;
									int direct = 0;
									for (int i = numDirectBits - 4; i > 0; i--)
									{
										width >>= 1;
										direct <<= 1;
										if (code >= width)
										{
											code -= width;
											direct |= 1;
										}
										// Renormalizes whenever the width drops below 2^24,
										// shifting in the next input byte.
										if (width < 16777216L)
										{
											width <<= 8;
											code = code << 8 | rangeBuffer[rangeInPos++] & 0xff;
										}
									}
									rangeWidth = width;
									rangeCode = code;
									dist = (direct << 4) + base + reverseDecodeBits(802, 4);
								}
							}
							// Stored distances are one more than the decoded value, so rep0 is the
							// number of bytes to step back.
							dist++;
							rep3 = rep2;
							rep2 = rep1;
							rep1 = rep0;
							rep0 = dist;
						}

						// Matches are at least 2 bytes long. Copying byte by byte lets a distance
						// shorter than the length repeat the bytes just written, and the copy
						// stops at expectedLen even if the length would run past it.
						len += 2;
						int next;
						while (true)
						{
							prevByte = outputBuffer[pos - rep0] & 0xff;
							next = pos + 1;
							outputBuffer[pos] = (byte) prevByte;
							len--;
							if (len <= 0 || next >= expectedLen)
							{
								break;
							}
							pos = next;
						}
						pos = next;
						prevWasMatch = 1;
					}
				}

				// The large tables are released and streamPos moves past the packed bytes, which
				// readFully does not count into it.
				probabilities = null;
				rangeBuffer = null;
				streamPos = packedSize + streamPos;
				result = outputBuffer;
				outputBuffer = null;
			}
			catch (Exception ex)
			{
			}
		}
		else
		{
			// Uncompressed entries are read as they are; readFromResource advances streamPos
			// itself.
			result = new byte[packedSize];
			readFromResource(result, 0, result.length);
		}
		return result;
	}

	/**
	 * Finds the last chunk whose first entry is at or below index: with chunkStarts {0, 40, 90},
	 * index 57 falls in chunk 1. Chunk 0 is the named file and chunk n is the file "name.n", which
	 * starts with its own offset table.
	 */
	private static int selectChunk(int index)
	{
		int chunk = chunkCount - 1;
		for (; chunk >= 0 && chunkStarts[chunk] > index; chunk--)
		{
		}
		if (currentChunk != chunk)
		{
			currentChunk = chunk;
			closeResources();
			if (currentChunk == 0)
			{
				String savedName = resourceName;
				resourceName = null;
				openResource(savedName);
			}
			else
			{
				resourceStream = openResourceStream(resourceName + "." + currentChunk);
				readChunkTable();
			}
		}
		else if (resourceStream == null)
		{
			if (currentChunk == 0)
			{
				String savedName = resourceName;
				resourceName = null;
				openResource(savedName);
			}
			else
			{
				resourceStream = openResourceStream(resourceName + "." + currentChunk);
			}
		}
		// Offsets are indexed from the chunk's first entry, and the entry's size is the next
		// offset minus this one.
		int byteOffset = chunkOffsets[index - chunkStarts[currentChunk]];
		int uncompressedSize = chunkOffsets[index - chunkStarts[currentChunk] + 1] - chunkOffsets[index - chunkStarts[currentChunk]];
		// Streams only move forward, so an entry behind the current position reopens the file from
		// its start and skips to the offset; an entry ahead just skips the gap.
		if (streamPos != byteOffset)
		{
			if (streamPos > byteOffset)
			{
				closeStream();
				if (currentChunk == 0)
				{
					resourceStream = openResourceStream(resourceName);
				}
				else
				{
					resourceStream = openResourceStream(resourceName + "." + currentChunk);
				}
			}
			else
			{
				byteOffset -= streamPos;
			}
			skipBytes(byteOffset);
		}
		compressed = false;
		// A non-empty entry starts with a flag byte that is not part of the returned size; an
		// empty entry reads no flag and stays uncompressed.
		if (uncompressedSize > 0)
		{
			setFlagByte(readByte() & 0xff);
			uncompressedSize--;
		}
		return uncompressedSize;
	}

	/**
	 * No checks are made; the slot must exist, and initRenderState creates only slots 0, 6 and 13.
	 */
	static final void setTransformValue(int idx, int subIdx, int value)
	{
		transformData[idx][subIdx] = value;
	}

	/**
	 * Fills fade slot 0: the target goes in [1] and the current value in [2], each clamped to
	 * 0..128 and shifted left by 10, and the phase in [3] restarts at 0. advanceCounter then moves
	 * [2] toward [1] by [4] per step: from 0 to 128 << 10 = 131072 at the default 250 takes 525
	 * steps.
	 */
	static final void setTransform(int current, int target, int unused)
	{
		transformData[0][0] = 1;
		transformData[0][1] = (target < 0 ? 0 : (target > 128 ? 128 : target)) << 10;
		transformData[0][2] = (current < 0 ? 0 : (current > 128 ? 128 : current)) << 10;
		transformData[0][3] = 0;
	}

	static void onResourceLoaded(String resPath)
	{
	}

	/**
	 * Returns the entry's bytes, range-decoded when its flag marks it compressed.
	 */
	static final byte[] readChunk(int index)
	{
		return readDecompressed(index);
	}

	// Clips the line through (x1, y1) and (x2, y2) to the rectangle; the end points go to clipPoints
	static int clipLineToRect(int x1, int y1, int x2, int y2, int rectX, int rectY, int rectW, int rectH)
	{
		// right and bottom are inclusive edges, so a line lying on them still counts as inside.
		int right = rectW + rectX;
		int bottom = rectH + rectY;
		int startX;
		int startY;
		int endX;
		int endY;

		// A vertical line runs the rectangle's full height at x2, or misses it.
		if (x1 - x2 == 0)
		{
			if (x2 < rectX || x2 > right)
			{
				return 0;
			}
			startX = x2;
			startY = rectY;
			endX = x2;
			endY = bottom;
		}
		else
		{
			// Slope is 8.8 fixed point: (0, 0) to (10, 5) gives fixedDiv(-5, -10) = 128, that is
			// 0.5.
			int slope = fixedDiv(y1 - y2, x1 - x2);
			// Slopes that round to zero are handled as a horizontal line at y2.
			if (slope == 0)
			{
				if (y2 < rectY || y2 > bottom)
				{
					return 0;
				}
				startX = rectX;
				startY = y2;
				endX = right;
				endY = y2;
			}
			else
			{
				// With intercept = y2 - slope * x2, the line's y at the left edge decides the
				// start: inside the rectangle the start is on the left edge, otherwise where the
				// line crosses the top or bottom edge. For the example slope with rect (0, 0, 20,
				// 20) the start is (0, 0).
				int intercept = -fixedMul(slope, x2) + y2;
				startY = fixedMul(slope, rectX) + intercept;
				if (startY >= rectY && startY <= bottom)
				{
					startX = rectX;
				}
				else
				{
					if (startY < rectY)
					{
						startY = rectY;
					}
					else
					{
						startY = bottom;
					}
					startX = fixedDiv(intercept - startY, -slope);
					if (startX < rectX || startX > right)
					{
						return 0;
					}
				}
				// Same test at the right edge: the example gives y = (128 * 20 + 128) >> 8 = 10,
				// so the end is (20, 10) and the result is 4. The whole line is clipped, so both
				// points always lie on the rectangle's border.
				endY = fixedMul(slope, right) + intercept;
				if (endY >= rectY && endY <= bottom)
				{
					endX = right;
				}
				else
				{
					if (endY >= rectY)
					{
						endY = bottom;
					}
					else
					{
						endY = rectY;
					}
					endX = fixedDiv(intercept - endY, -slope);
					if (endX < rectX || endX > right)
					{
						return 0;
					}
				}
			}
		}

		clipPoints[0][0] = startX;
		clipPoints[0][1] = startY;
		clipPoints[1][0] = endX;
		clipPoints[1][1] = endY;

		// 0 means the line misses the rectangle, 2 that it touches it at one point, 4 that it
		// crosses it.
		return (startX == endX && startY == endY) ? 2 : 4;
	}

	/**
	 * Loops because a read may return fewer bytes than asked; an exception ends the loop.
	 * bytesRead and the return value count numBytes as asked.
	 */
	private static int readFully(InputStream stream, byte[] buf, int offset, int numBytes)
	{
		int totalRead = 0;
		int remaining = numBytes;
		while (remaining > 0)
		{
			try
			{
				int numRead = stream.read(buf, totalRead, remaining);
				remaining -= numRead;
				totalRead += numRead;
			}
			catch (Exception ex)
			{
				break;
			}
		}
		bytesRead += numBytes;
		return numBytes;
	}

	/**
	 * Returns the next free offset so writes can chain.
	 */
	static int writeByte(byte[] data, int offset, byte value)
	{
		data[offset] = value;
		return offset + 1;
	}

	/**
	 * Like readFully but on resourceStream, advancing streamPos by length.
	 */
	private static int readFromResource(byte[] buf, int offset, int length)
	{
		int totalRead = 0;
		int remaining = length;
		while (remaining > 0)
		{
			try
			{
				int numRead = resourceStream.read(buf, totalRead, remaining);
				remaining -= numRead;
				totalRead += numRead;
			}
			catch (Exception ex)
			{
				break;
			}
		}
		streamPos += length;
		return length;
	}

	// Always writes to bytes 26..33
	static int writeLong(byte[] data, int offset, long value)
	{
		// The eight bytes go low byte first, and the return value is 34, the index after them.
		data[26] = (byte) (value & 0xffL);
		data[27] = (byte) (value >>> 8 & 0xffL);
		data[28] = (byte) (value >>> 16 & 0xffL);
		data[29] = (byte) (value >>> 24 & 0xffL);
		data[30] = (byte) (value >>> 32 & 0xffL);
		data[31] = (byte) (value >>> 40 & 0xffL);
		data[32] = (byte) (value >>> 48 & 0xffL);
		data[33] = (byte) (value >>> 56 & 0xffL);
		return 34;
	}

	/**
	 * Low byte first; returns offset + 2.
	 */
	static int writeShort(byte[] data, int offset, short value)
	{
		data[offset++] = (byte) value;
		data[offset++] = (byte) (value >>> 8);
		return offset;
	}

	static long getIapPrice(long unused, int item, String currency)
	{
		return IapManager.getItemPrice(item, currency);
	}

	static final Image createImage(int[] rgbData, int width, int height, boolean processAlpha)
	{
		return Image.createFromPixels(rgbData, width, height, processAlpha);
	}

	public static final InputStream getResourceStream(Class refClass, String resName)
	{
		return DeviceIdProvider.getResourceAsStream(resName);
	}

	/**
	 * Each component must be 0..255, since larger values spill into the neighbouring component.
	 */
	private static void setColorRgb(Graphics g, int r, int rr, int rrr)
	{
		g.setColor(r << 16 | rr << 8 | rrr);
	}

	/**
	 * Strokes the three edges and then fills the triangle.
	 */
	private static void drawTriangleLines(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, boolean filled)
	{
		drawLine(g, x1, y1, x2, y2);
		drawLine(g, x1, y1, x3, y3);
		drawLine(g, x3, y3, x2, y2);
		g.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	/**
	 * Anchor bits go by the code: 8 puts x at the right edge and 1 at the centre, 0x20 puts y at
	 * the bottom and 2 at the middle. A 40x20 image with 1 | 2 at (100, 50) starts at (80, 40).
	 */
	static final void drawImageAligned(Graphics g, Image img, int x, int y, int alignment)
	{
		if (BitmapFont.targetPixels != null)
		{
			int imgW = img.getWidth();
			int imgH = img.getHeight();

			int left = (alignment & 8) == 8 ? x - imgW : (alignment & 1) == 1 ? x - (imgW >> 1) : x;
			int top = (alignment & 0x20) == 32 ? y - imgH : (alignment & 2) == 2 ? y - (imgH >> 1) : y;

			// With a pixel target the image is copied through the scratch buffer in horizontal
			// slices of as many rows as fit: a 4096-entry buffer holds 102 rows of a 40-pixel-wide
			// image. An image wider than the buffer gives a slice height of 0 and is not drawn.
			int[] scratch = BitmapFont.getScratchBuffer(null);
			int sliceH = scratch.length / imgW;
			int drawnRows = 0;
			while (sliceH != 0)
			{
				if (sliceH >= imgH - drawnRows)
					sliceH = imgH - drawnRows;

				drawImageRgb(img, scratch, 0, imgW, 0, drawnRows, imgW, sliceH);
				drawRgbRegion(g, scratch, 0, imgW, left, top + drawnRows, imgW, sliceH, false);
				drawnRows += sliceH;
			}
		}
		else
		{
			// Without a pixel target the Graphics draws the image itself, and any exception is
			// dropped.
			try
			{
				g.drawImageAnchored(img, x, y, alignment);
			}
			catch (Exception ex)
			{
			}
		}
	}

	static final void drawRgbRegion(Graphics g, int[] rgbData, int rgbOffset, int scanlen, int x, int y, int width, int height, boolean processAlpha)
	{
		drawRgbWithTransform(g, rgbData, rgbOffset, scanlen, x, y, width, height, processAlpha, true, 0);
	}

	/**
	 * The pixel target blits with mode 2 for additive alpha, 1 for alpha and 0 for opaque pixels.
	 * On a Graphics, a nonzero transform rearranges the pixels through BitmapFont.transformBuffer,
	 * and rotation bit 4 swaps the drawn width and height.
	 */
	static final void drawRgbTransformed(Graphics g, int[] rgbData, int rgbOffset, int scanlen, int x, int y, int width, int height, boolean processAlpha, boolean additive, int transform, int alpha, boolean draw)
	{
		if (BitmapFont.targetPixels != null)
		{
			BitmapFont.blitPixels(BitmapFont.targetPixels, BitmapFont.targetWidth, BitmapFont.targetHeight, BitmapFont.targetMode, x, y, rgbData, width, height, processAlpha ? additive ? 2 : 1 : 0, transform, -1);
		}
		else
		{
			int drawWidth;
			int drawHeight;
			int drawScan;
			int[] pixels;
			if (transform != 0)
			{
				if ((transform & 4) != 0)
				{
					drawScan = height;
					drawWidth = height;
					drawHeight = width;
					pixels = BitmapFont.transformBuffer(rgbData, height, scanlen, transform);
				}
				else
				{
					drawScan = scanlen;
					drawWidth = width;
					drawHeight = height;
					pixels = BitmapFont.transformBuffer(rgbData, width, height, transform);
				}
			}
			else
			{
				drawWidth = width;
				drawHeight = height;
				drawScan = scanlen;
				pixels = rgbData;
			}
			// The translation is removed around the call and added to x and y, so the pixels land
			// where a translated call would put them; it is restored afterwards.
			int ox = g.getTranslateX();
			int oy = g.getTranslateY();
			g.translate(-ox, -oy);
			g.drawRGB(pixels, rgbOffset, drawScan, x + ox, y + oy, drawWidth, drawHeight, processAlpha);
			g.translate(ox, oy);
		}
	}

	static final void drawImage(Image img, int x, int y, int anchor)
	{
		drawImageAligned(screenGraphics, img, x, y, anchor);
	}

	/**
	 * Copies the image's pixels into rgbData; nothing is drawn.
	 */
	static final void drawImageRgb(Image img, int[] rgbData, int offset, int scanlen, int x, int y, int width, int height)
	{
		img.getPixels(rgbData, offset, scanlen, x, y, width, height);
	}

	static final void drawText(String text, int x, int y, int anchor)
	{
		// Vertical-centre bit 2 is replaced by 0x40 before the anchor reaches drawString.
		int textAnchor = (anchor & 2) != 0 ? (anchor & (~2)) | 0x40 : anchor;

		try
		{
			screenGraphics.drawString(text, x, y, textAnchor);
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Overwrites record 1 when the store has records and adds it otherwise, so a store holds one
	 * record; store errors are dropped and the store is closed either way.
	 */
	private static void writeResource(String filename, byte[] data, int offset, int length, byte[] extraData)
	{
		try
		{
			openFileStore(filename);
			if (fileStore.getRecordCount() > 0)
			{
				fileStore.writeRecord(1, data, offset, length);
			}
			else
			{
				fileStore.addRecord(data, offset, length);
			}
		}
		catch (RecordStoreException ex)
		{
		}
		closeFileStore();
	}

	/**
	 * Adds source to destination per channel, each kept in its own bit position and clamped: red
	 * 0xC00000 + 0x800000 exceeds 0xFF0000 and is capped there. The alpha byte is replaced by
	 * alpha. The destination is filled in order while the source position moves by srcColStep and
	 * srcRowStep, which carry the mirroring and rotation.
	 */
	private static final void additiveBlend(int[] src, int srcRow, int srcCol, int srcRowStep, int[] dst, int row, int rowStep, int rowEnd, int lastCol, int srcColStep, int alpha)
	{
		int alphaBits = (alpha & 0xff) << 24;
		int dstIndex = 0;
		while (row != rowEnd)
		{
			int srcPos = srcRow + srcCol;
			for (int col = lastCol; col >= 0; col--)
			{
				int srcColor = src[srcPos];
				int dstColor = dst[dstIndex];
				int srcGreen = 0xff00 & srcColor;
				int srcBlue = srcColor & 0xff;
				int dstGreen = 0xff00 & dstColor;
				int dstBlue = dstColor & 0xff;
				int red = (0xff0000 & srcColor) + (0xff0000 & dstColor);
				if (red > 16711680)
				{
					red = 16711680;
				}
				int green = srcGreen + dstGreen;
				if (green > 65280)
				{
					green = 65280;
				}
				int blue = srcBlue + dstBlue;
				if (blue > 255)
				{
					blue = 255;
				}
				dst[dstIndex] = blue | (alphaBits | red | green);
				srcPos += srcColStep;
				dstIndex++;
			}
			row += rowStep;
			srcRow += srcRowStep;
		}
	}

	/**
	 * Overlay per channel: a blend value below 128 gives base * blend / 128, otherwise 255 - (255
	 * - base) * (255 - blend) / 128. Base 200 with blend 64 gives 100; base 100 with blend 192
	 * gives 255 - 76 = 179. Mode 0 takes the destination as base, any other mode swaps the roles.
	 */
	private static final void overlayBlend(int[] src, int srcRow, int srcCol, int srcRowStep, int[] dst, int row, int rowStep, int rowEnd, int lastCol, int srcColStep, int alpha, int mode)
	{
		if (mode == 0)
		{
			int dstIndex = 0;
			while (row != rowEnd)
			{
				int srcPos = srcRow + srcCol;
				for (int col = lastCol; col >= 0; col--)
				{
					int baseColor = dst[dstIndex];
					int blendColor = src[srcPos];
					int baseRed = baseColor >> 16 & 0xff;
					int baseGreen = baseColor >> 8 & 0xff;
					int baseBlue = baseColor & 0xff;
					int blendRed = blendColor >> 16 & 0xff;
					int blendGreen = blendColor >> 8 & 0xff;
					int blendBlue = blendColor & 0xff;
					dst[dstIndex] = (blendBlue < 128 ? baseBlue * blendBlue >> 7 : 255 - ((255 - baseBlue) * (255 - blendBlue) >> 7)) | (alpha << 24
							| (blendRed < 128 ? baseRed * blendRed >> 7 : 255 - ((255 - baseRed) * (255 - blendRed) >> 7)) << 16
							| (blendGreen < 128 ? baseGreen * blendGreen >> 7 : 255 - ((255 - baseGreen) * (255 - blendGreen) >> 7)) << 8);
					srcPos += srcColStep;
					dstIndex++;
				}
				row += rowStep;
				srcRow += srcRowStep;
			}
		}
		else
		{
			int dstIndex = 0;
			while (row != rowEnd)
			{
				int srcPos = srcRow + srcCol;
				for (int col = lastCol; col >= 0; col--)
				{
					int baseColor = src[srcPos];
					int blendColor = dst[dstIndex];
					int baseRed = baseColor >> 16 & 0xff;
					int baseGreen = baseColor >> 8 & 0xff;
					int baseBlue = baseColor & 0xff;
					int blendRed = blendColor >> 16 & 0xff;
					int blendGreen = blendColor >> 8 & 0xff;
					int blendBlue = blendColor & 0xff;
					dst[dstIndex] = (blendBlue < 128 ? baseBlue * blendBlue >> 7 : 255 - ((255 - baseBlue) * (255 - blendBlue) >> 7)) | (alpha << 24
							| (blendRed < 128 ? baseRed * blendRed >> 7 : 255 - ((255 - baseRed) * (255 - blendRed) >> 7)) << 16
							| (blendGreen < 128 ? baseGreen * blendGreen >> 7 : 255 - ((255 - baseGreen) * (255 - blendGreen) >> 7)) << 8);
					srcPos += srcColStep;
					dstIndex++;
				}
				row += rowStep;
				srcRow += srcRowStep;
			}
		}
	}

	/**
	 * 1 forces false, 2 forces true, anything else keeps currentFlag; slot 13's default of -1
	 * keeps it.
	 */
	private static final boolean resolveFlag(boolean currentFlag, int transformVal)
	{
		return transformVal == 1 ? false : transformVal == 2 ? true : currentFlag;
	}

	/**
	 * Returns record 1, or null when the store is empty or cannot be opened.
	 */
	private static byte[] readStoredBytes(String filename, byte[] defaultVal)
	{
		byte[] data = null;

		try
		{
			openFileStore(filename);
			data = ((fileStore.getRecordCount() > 0) ? fileStore.getRecord(1) : null);
		}
		catch (RecordStoreException ex)
		{
		}
		closeFileStore();
		return data;
	}

	/**
	 * Copies the image's pixels into the scratch buffer and draws them through drawRgbScaled, so
	 * the image must fit that buffer.
	 */
	static final int[] grabImagePixels(Graphics g, Image img, int x, int y, int width, int height, int transform, boolean processAlpha, boolean opaque, boolean alpha)
	{
		int[] tmpRgb = BitmapFont.getScratchBuffer(null);

		drawImageRgb(img, tmpRgb, 0, width, 0, 0, width, height);

		return drawRgbScaled(g, tmpRgb, x, y, width, height, transform, processAlpha, opaque, true);
	}

	/**
	 * Draws or returns a block of pixels under the current render flags. Bit 0x2000 scales it by
	 * slot 13's percentages, clips it to the clip rectangle and draws it in row batches that fit
	 * the output buffer; otherwise the block goes to applyBlendEffects when only the blend bits
	 * allow it. Returns the filled buffer only when draw is false, else null.
	 */
	static final int[] drawRgbScaled(Graphics g, int[] srcRgb, int x, int y, int width, int height, int transform, boolean processAlpha, boolean opaque, boolean draw)
	{
		colorKeyed = processAlpha;
		srcWidth = width;
		srcHeight = height;
		scaledWidth = width;
		scaledHeight = height;
		offsetX = x;
		offsetY = y;

		int[] pixels;
		// Any bit in 0x5600 applies the transform up front; rotation bit 4 swaps width and height,
		// and srcWidth and srcHeight report the rotated size.
		if ((renderFlags & 0x5600) != 0)
		{
			if ((transform & 4) != 0)
			{
				srcWidth = height;
				srcHeight = width;
				width = srcWidth;
				height = srcHeight;
			}
			pixels = BitmapFont.transformBuffer(srcRgb, width, height, transform);
		}
		else
		{
			pixels = srcRgb;
		}

		int[] outBuffer = BitmapFont.getBuffer(pixels, width, height);
		int[] result;

		if ((renderFlags & 0x2000) != 0)
		{
			boolean useAlpha = resolveFlag(opaque, transformData[13][0]);
			int scaleX = getScaleX();
			int scaleY = getScaleY();
			int alpha = transformData[13][2];
			int withoutMirror = transform & ~1;
			// With rotation the whole transform goes through transformBuffer and flip stays 0;
			// without it, mirror bit 1 is taken out and applied while sampling, and any other bits
			// still go through transformBuffer.
			int flip;
			if ((transform & 4) != 0)
			{
				flip = 0;
			}
			else
			{
				flip = transform;
				transform = withoutMirror;
			}

			if (transform != 0)
			{
				if ((transform & 4) != 0)
				{
					srcWidth = height;
					srcHeight = width;
					width = srcWidth;
					height = srcHeight;
				}
				int[] transformed;
				pixels = transformed = BitmapFont.transformBuffer(pixels, width, height, transform);
				outBuffer = BitmapFont.getBuffer(transformed, width, height);
			}

			// Scaled sizes round up: width 31 at 150% gives 4650 / 100 = 46 plus 1 for the
			// remainder, 47.
			int scaledW = (scaleX * width % 100 != 0 ? 1 : 0) + width * scaleX / 100;
			int scaledH = (scaleY * height % 100 != 0 ? 1 : 0) + height * scaleY / 100;
			scaledWidth = scaledW;
			scaledHeight = scaledH;

			if (scaledW > 0 && scaledH > 0)
			{
				// 8.8 source step per output pixel: 30 pixels scaled to 45 step 7680 / 45 = 170.
				int stepX = (width << 8) / scaledW;
				int stepY = (height << 8) / scaledH;
				int clipX = getClipX(g, false);
				int clipY = getClipY(g, false);
				int clipW = getClipWidth(g, false);
				int clipH = getClipHeight(g, false);

				int visibleW;
				int skipX;
				// Parts left of or above the clip are skipped by counting skipped columns and
				// rows; a block wholly outside returns null.
				if (x < clipX)
				{
					visibleW = scaledW - (clipX - x);
					if (visibleW <= 0)
					{
						return null;
					}
					skipX = clipX - x;
					x = clipX;
				}
				else
				{
					visibleW = scaledW;
					skipX = 0;
				}

				int skipY;
				if (y < clipY)
				{
					scaledH -= clipY - y;
					if (scaledH <= 0)
					{
						return null;
					}
					skipY = clipY - y;
					y = clipY;
				}
				else
				{
					skipY = 0;
				}

				int endCol;
				if (x + visibleW > clipX + clipW)
				{
					visibleW = clipX + clipW - x;
					if (visibleW <= 0)
					{
						return null;
					}
					endCol = skipX + visibleW;
				}
				else
				{
					endCol = scaledW;
				}

				if (y + scaledH > clipY + clipH)
				{
					scaledH = clipY + clipH - y;
					if (scaledH <= 0)
					{
						return null;
					}
				}

				// Rows that fit the output buffer at the visible width; a buffer smaller than one
				// row draws nothing.
				int rowsPerBatch = outBuffer.length / visibleW;
				if (rowsPerBatch <= 0)
				{
					result = null;
				}
				else
				{
					// Without an alpha the rows are filled back to front, so the first batch is
					// the remainder and batches are flushed bottom-up: 10 rows with 4 per batch go
					// as 2, 4, 4. Columns are filled right to left, so the unmirrored case starts
					// at the last visible column and steps backwards.
					if (alpha < 0)
					{
						int batchSize = rowsPerBatch * visibleW;
						int srcX;
						if ((flip & 1) != 0)
						{
							srcX = (scaledW - endCol) * stepX;
						}
						else
						{
							srcX = (endCol - 1) * stepX;
							stepX = -stepX;
						}
						int rowsInBatch = scaledH - scaledH / rowsPerBatch * rowsPerBatch;
						if (rowsInBatch == 0)
						{
							rowsInBatch = rowsPerBatch;
						}
						int outIndex = rowsInBatch * visibleW;
						int batchY = y + scaledH - rowsInBatch;
						// srcY starts one row below the last source row and steps up before each
						// use.
						int srcY = (skipY + scaledH) * stepY;
						int batchRows = rowsInBatch;
						// Fills the batches bottom-up
						while (--scaledH >= 0)
						{
							srcY -= stepY;
							int srcPos = ((srcY >> 8) * width << 8) + srcX;
							int col = endCol;
							while (true)
							{
								col--;
								if (col < skipX)
								{
									break;
								}
								outIndex--;
								outBuffer[outIndex] = pixels[srcPos >> 8];
								srcPos += stepX;
							}
							if (--rowsInBatch == 0)
							{
								if (draw)
								{
									flushRgbRegion(g, outBuffer, 0, visibleW, x, batchY, visibleW, batchRows, processAlpha);
								}
								batchY -= rowsPerBatch;
								batchRows = rowsPerBatch;
								outIndex = batchSize;
								rowsInBatch = rowsPerBatch;
							}
						}
					}
					else
					{
						// With an alpha the rows are filled front to back, in one of three ways:
						// constant alpha, constant alpha with key colors, or each pixel's own
						// alpha scaled by alpha.
						int srcX;
						if ((flip & 1) != 0)
						{
							srcX = (scaledW - skipX - 1) * stepX;
							stepX = -stepX;
						}
						else
						{
							srcX = skipX * stepX;
						}
						int rowsLeft;
						if (!useAlpha && !processAlpha)
						{
							// alpha's low byte becomes every pixel's alpha byte.
							int alphaBits = (alpha & 0xff) << 24;
							int outIndex = 0;
							int srcY = skipY * stepY;
							rowsLeft = rowsPerBatch;
							for (int row = 0; row < scaledH; row++)
							{
								int rowBase = (srcY >> 8) * width;
								int col = 0;
								int srcPos = srcX;
								while (col < visibleW)
								{
									outBuffer[outIndex] = pixels[(srcPos >> 8) + rowBase] & 0xffffff | alphaBits;
									col++;
									srcPos += stepX;
									outIndex++;
								}
								if (--rowsLeft == 0)
								{
									if (draw)
									{
										flushRgbRegion(g, outBuffer, 0, visibleW, x, y, visibleW, rowsPerBatch, true);
									}
									y += rowsPerBatch;
									outIndex = 0;
									rowsLeft = rowsPerBatch;
								}
								srcY += stepY;
							}
						}
						else if (!useAlpha && processAlpha)
						{
							int alphaBits = (alpha & 0xff) << 24;
							int outIndex = 0;
							int srcY = skipY * stepY;
							rowsLeft = rowsPerBatch;
							for (int row = 0; row < scaledH; row++)
							{
								int rowBase = (srcY >> 8) * width;
								int col = 0;
								int srcPos = srcX;
								while (col < visibleW)
								{
									int color = pixels[(srcPos >> 8) + rowBase] & 0xffffff;
									// Magenta and black are the transparent key colors
									if (color != 0xff00ff && color != 0)
									{
										outBuffer[outIndex] = color | alphaBits;
										outIndex++;
									}
									else
									{
										// Key-colored pixels become 0, fully transparent.
										outBuffer[outIndex] = 0;
										outIndex++;
									}
									col++;
									srcPos += stepX;
								}
								if (--rowsLeft == 0)
								{
									if (draw)
									{
										flushRgbRegion(g, outBuffer, 0, visibleW, x, y, visibleW, rowsPerBatch, true);
									}
									y += rowsPerBatch;
									outIndex = 0;
									rowsLeft = rowsPerBatch;
								}
								srcY += stepY;
							}
						}
						else
						{
							int srcY = skipY * stepY;
							int outIndex = 0;
							rowsLeft = rowsPerBatch;
							for (int row = 0; row < scaledH; row++)
							{
								int rowBase = (srcY >> 8) * width;
								int col = 0;
								int srcPos = srcX;
								while (col < visibleW)
								{
									int srcIndex = (srcPos >> 8) + rowBase;
									// Pixel alpha is scaled by alpha / 256: alpha 200 with 128
									// gives 100.
									int alphaBits = ((pixels[srcIndex] >>> 24) * alpha >> 8 & 0xff) << 24;
									outBuffer[outIndex] = pixels[srcIndex] & 0xffffff | alphaBits;
									col++;
									srcPos += stepX;
									outIndex++;
								}
								if (--rowsLeft == 0)
								{
									if (draw)
									{
										flushRgbRegion(g, outBuffer, 0, visibleW, x, y, visibleW, rowsPerBatch, true);
									}
									y += rowsPerBatch;
									outIndex = 0;
									rowsLeft = rowsPerBatch;
								}
								srcY += stepY;
							}
						}
						// Flushes the last, partly filled batch.
						if (draw && rowsLeft != rowsPerBatch)
						{
							flushRgbRegion(g, outBuffer, 0, visibleW, x, y, visibleW, rowsPerBatch - rowsLeft, true);
						}
					}
					result = draw ? null : outBuffer;
				}
			}
			else
			{
				result = null;
			}
		}
		else
		{
			// The blend path runs only when bit 0x40 is set and none of the excluding bits are;
			// the effect bits are renderFlags & 0x1e0 and the alpha comes from slot 6.
			result = (renderFlags & 0x20000) == 0 && (renderFlags & 0x10000) == 0 && (renderFlags & 0x1000) == 0 && (renderFlags & 0x200) == 0
					&& (renderFlags & 0x400) == 0 && (renderFlags & 0x20) == 0 && (renderFlags & 0x40) != 0
					? applyBlendEffects(g, pixels, outBuffer, x, y, width, height, transform, renderFlags & 0x1e0, transformData[6][0], 0, true) : null;
		}
		return result;
	}

	/**
	 * Clips the block, copies the covered screen area into dst when readScreen is set and a pixel
	 * target exists, then blends src into dst with each effect whose bit is set, in the order 0x20
	 * additive, 0x40 lighten, 0x80 overlay and 0x100 colour dodge. Returns dst, or src when
	 * nothing is visible.
	 */
	static final int[] applyBlendEffects(Graphics g, int[] src, int[] dst, int x, int y, int width, int height, int transform, int effects, int alpha, int blendMode, boolean readScreen)
	{
		int clipX = getClipX(g, true);
		int clipY = getClipY(g, true);
		int clipW = getClipWidth(g, true);
		int clipH = getClipHeight(g, true);
		int rows;
		int cols;
		if ((transform & 4) != 0)
		{
			rows = width;
			cols = height;
		}
		else
		{
			rows = height;
			cols = width;
		}
		int visibleRows;
		if (y + rows > clipH + clipY)
		{
			visibleRows = clipH + clipY - y;
		}
		else
		{
			visibleRows = rows;
		}
		int visibleCols;
		if (x + cols > clipW + clipX)
		{
			visibleCols = clipW + clipX - x;
		}
		else
		{
			visibleCols = cols;
		}
		int skipCols;
		if (x < clipX)
		{
			skipCols = clipX - x;
			x += skipCols;
			visibleCols -= skipCols;
		}
		else
		{
			skipCols = 0;
		}
		int skipRows;
		if (y < clipY)
		{
			skipRows = clipY - y;
			visibleRows -= skipRows;
			y += skipRows;
		}
		else
		{
			skipRows = 0;
		}

		int[] result;
		if (cols > 0 && visibleCols > 0)
		{
			if (rows > 0 && visibleRows > 0)
			{
				if (readScreen && BitmapFont.targetPixels != null)
				{
					BitmapFont.copyRegion(BitmapFont.targetPixels, BitmapFont.targetWidth, BitmapFont.targetHeight, dst, 0, visibleCols, x, y, visibleCols, visibleRows);
				}
				// The screen copy is packed at the visible width; each row is moved to its place
				// in the full-size layout, last row first because rows only move to higher
				// indexes. With 10 columns, 6 visible and 4 skipped, row r moves from r * 6 to r *
				// 10 + 4.
				if (visibleCols != cols || visibleRows != rows)
				{
					for (int row = visibleRows - 1; row >= 0; row--)
					{
						System.arraycopy(dst, row * visibleCols, dst, (row + skipRows) * cols + skipCols, visibleCols);
					}
				}
				// With rotation the source is walked down its columns, so a source column step is
				// a whole row of the rotated block.
				if ((transform & 4) != 0)
				{
					int rowStep;
					int firstRow;
					int rowEnd;
					if ((transform & 1) != 0)
					{
						rowStep = -1;
						firstRow = rows - 1;
						rowEnd = -1;
					}
					else
					{
						rowStep = 1;
						firstRow = 0;
						rowEnd = rows;
					}
					int lastCol = cols - 1;
					int srcColStep = -rows;
					int srcStart = (cols - 1) * rows;
					if ((transform & 2) != 0)
					{
						srcColStep = rows;
						srcStart = 0;
					}
					if ((effects & 0x20) != 0)
					{
						additiveBlend(src, firstRow, srcStart, rowStep, dst, firstRow, rowStep, rowEnd, lastCol, srcColStep, alpha);
					}
					if ((effects & 0x40) != 0)
					{
						lightenBlend(src, firstRow, srcStart, rowStep, dst, firstRow, rowStep, rowEnd, lastCol, srcColStep, alpha);
					}
					if ((effects & 0x80) != 0)
					{
						overlayBlend(src, firstRow, srcStart, rowStep, dst, firstRow, rowStep, rowEnd, lastCol, srcColStep, alpha, blendMode);
					}
					if ((effects & 0x100) != 0)
					{
						colorDodgeBlend(src, firstRow, srcStart, rowStep, dst, firstRow, rowStep, rowEnd, lastCol, srcColStep, alpha);
					}
				}
				else
				{
					int rowEnd;
					int rowStep;
					int firstRow;
					if ((transform & 2) != 0)
					{
						rowEnd = -1;
						rowStep = -1;
						firstRow = rows - 1;
					}
					else
					{
						rowEnd = rows;
						rowStep = 1;
						firstRow = 0;
					}
					int lastCol = cols - 1;
					int srcColStep;
					int srcColStart;
					if ((transform & 1) != 0)
					{
						srcColStep = -1;
						srcColStart = cols - 1;
					}
					else
					{
						srcColStep = 1;
						srcColStart = 0;
					}
					int srcRowStep = rowStep * width;
					int srcRowStart = firstRow * width;
					if ((effects & 0x20) != 0)
					{
						additiveBlend(src, srcRowStart, srcColStart, srcRowStep, dst, firstRow, rowStep, rowEnd, lastCol, srcColStep, alpha);
					}
					if ((effects & 0x40) != 0)
					{
						lightenBlend(src, srcRowStart, srcColStart, srcRowStep, dst, firstRow, rowStep, rowEnd, lastCol, srcColStep, alpha);
					}
					if ((effects & 0x80) != 0)
					{
						overlayBlend(src, srcRowStart, srcColStart, srcRowStep, dst, firstRow, rowStep, rowEnd, lastCol, srcColStep, alpha, blendMode);
					}
					if ((effects & 0x100) != 0)
					{
						colorDodgeBlend(src, srcRowStart, srcColStart, srcRowStep, dst, firstRow, rowStep, rowEnd, lastCol, srcColStep, alpha);
					}
				}
				// The outputs report the unclipped block, and any alpha under 255 marks it as
				// transparent.
				srcWidth = cols;
				srcHeight = rows;
				colorKeyed = alpha < 255;
				result = dst;
			}
			else
			{
				result = src;
			}
		}
		else
		{
			result = src;
		}
		return result;
	}

	/**
	 * streamPos returns to 0 even when no stream was open.
	 */
	private static final void closeStream()
	{
		if (resourceStream != null)
		{
			try
			{
				resourceStream.close();
			}
			catch (Exception ex)
			{
			}
			resourceStream = null;
		}
		streamPos = 0;
	}

	/**
	 * A read failure gives 0 and end of stream gives -1; streamPos advances in both cases.
	 */
	private static int readByte()
	{
		int result = 0;

		try
		{
			result = resourceStream.read();
		}
		catch (Exception ex)
		{
		}

		streamPos++;
		return result;
	}

	/**
	 * Little-endian: bytes 0x34, 0x12 give 0x1234.
	 */
	private static int readUnsignedShort()
	{
		return readByte() & 0xff | (readByte() & 0xff) << 8;
	}

	static final int getScreenWidth()
	{
		return screenWidth4;
	}

	static final int getScreenHeight()
	{
		return screenHeight4;
	}

	/**
	 * Size of BitmapFont's pixel target, as opposed to the screen size above.
	 */
	static final int getDisplayWidth()
	{
		return BitmapFont.targetWidth;
	}

	static final int getDisplayHeight()
	{
		return BitmapFont.targetHeight;
	}

	static final void onLanguageChanged()
	{
	}

	static final int getCurrentClipLeft()
	{
		return getClipX(screenGraphics, true);
	}

	static final int getCurrentClipTop()
	{
		return getClipY(screenGraphics, true);
	}

	static final int getCurrentClipWidth()
	{
		return getClipWidth(screenGraphics, true);
	}

	static final int getCurrentClipHeight()
	{
		return getClipHeight(screenGraphics, true);
	}

	private static void closeFileStore()
	{
		if (fileStore != null)
		{
			try
			{
				fileStore.closeStore();
			}
			catch (RecordStoreException ex)
			{
			}
			fileStore = null;
		}
	}

	/**
	 * Must run before any flag, fade, scale or blend call, since those read transformData; it
	 * allocates slots 0, 6 and 13 with their defaults and clears every flag.
	 */
	static final void initRenderState()
	{
		renderFlags = 0;
		elapsedSteps = 0;
		viewportX = 0;
		viewportY = 0;
		viewportWidth = screenWidth4;
		viewportHeight = screenHeight4;
		transformData = new int[18][];
		transformData[0] = new int[5];
		resetTransformSlot(0);
		transformData[13] = new int[5];
		resetTransformSlot(13);
		transformData[6] = new int[1];
		resetTransformSlot(6);
		modeFlags = 0;
		effectsEnabled = true;
	}

	static final Image getCachedImage()
	{
		return cachedImage;
	}

	/**
	 * modeFlagTwo is not reset by clearModeFlag, so isModeActive stays true after this.
	 */
	static final void enableFlagOne()
	{
		modeFlagTwo = 1;
	}

	static final void clearModeFlag()
	{
		modeFlags = 0;
	}

	static final boolean isModeActive()
	{
		return modeFlagTwo != 0 || modeFlags != 0;
	}

	static final void resetRenderFlags()
	{
		renderFlags = 0;
	}

	/**
	 * 0x3f7e0 covers bits 5 to 17 except bit 11, leaving out bits 0-4, which setRenderFlag mirrors
	 * into modeFlags.
	 */
	static final int getRenderFlagMask()
	{
		return renderFlags & 0x3f7e0;
	}

	static final void clearRenderFlagMask()
	{
		renderFlags &= ~0x3f7e0;
	}

	/**
	 * Slot 13's uniform percentage wins unless it is 100, in which case the per-axis values in [3]
	 * and [4] apply.
	 */
	static final int getScaleX()
	{
		int scale = transformData[13][1];
		return scale == 100 ? transformData[13][3] : scale;
	}

	static final int getScaleY()
	{
		int scale = transformData[13][1];
		return scale == 100 ? transformData[13][4] : scale;
	}

	private static InputStream openDefaultStream(String resName)
	{
		return getResourceStream("".getClass(), resName);
	}

	/**
	 * Mode 3 skips on the stream and counts the bytes up front; the other mode reads through a
	 * 256-byte buffer, which advances streamPos through readFromResource.
	 */
	private static void skipBytes(int numBytes)
	{
		if (numBytes != 0)
		{
			if (resourceMode == 3)
			{
				streamPos += numBytes;
				while (numBytes > 0)
				{
					try
					{
						numBytes -= (int) resourceStream.skip((long) numBytes);
					}
					catch (Exception ex)
					{
						break;
					}
				}
			}
			else
			{
				if (skipBuffer == null)
				{
					skipBuffer = new byte[256];
				}
				while (numBytes > 256)
				{
					readFromResource(skipBuffer, 0, 256);
					numBytes -= 256;
				}
				if (numBytes > 0)
				{
					readFromResource(skipBuffer, 0, numBytes);
				}
			}
		}
	}

	/**
	 * Parses a typed array entry with readStream: compressed entries are decoded to memory first
	 * (readDecompressed seeks to the entry again), and uncompressed ones are read in place with
	 * the bytes counted through bytesRead added to streamPos.
	 */
	static final Object readObject(int index)
	{
		Object result;
		selectChunk(index);

		bytesRead = 0;
		if (compressed)
		{
			byte[] decompressedData = readDecompressed(index);

			ByteArrayInputStream tempStream = new ByteArrayInputStream(decompressedData);
			result = readStream(tempStream);
		}
		else
		{
			result = readStream(resourceStream);
			streamPos += bytesRead;
		}
		return result;
	}

	/**
	 * loadStringTable must have run first; an index past the last block gives an empty string.
	 */
	static String getStringAt(int index)
	{
		if (index >= stringChunks.length)
			return "";

		String result = "";

		try
		{
			result = new String(stringChunks[index], "UTF-8");
		}
		catch (Exception ex)
		{
		}

		return result;
	}

	/**
	 * Probabilities are out of 2048. The bound splits the range in proportion: a code below it is
	 * a 0 and moves the probability up by (2048 - p) / 32, otherwise a 1 moves it down by p / 32.
	 * From 1024 a 0 gives 1056 and a 1 gives 992.
	 */
	private static int decodeBit(int index)
	{
		long bound = (rangeWidth >> 11) * probabilities[index];
		int bit;
		if (rangeCode < bound)
		{
			rangeWidth = bound;
			probabilities[index] = (short) (probabilities[index] + ((2048 - probabilities[index]) >> 5));
			if (rangeWidth < 16777216L)
			{
				rangeCode = rangeCode << 8 | (rangeBuffer[rangeInPos++] & 0xff);
				rangeWidth <<= 8;
			}
			bit = 0;
		}
		else
		{
			rangeWidth -= bound;
			rangeCode -= bound;
			probabilities[index] = (short) (probabilities[index] - (probabilities[index] >> 5));
			if (rangeWidth < 16777216L)
			{
				rangeCode = rangeCode << 8 | (rangeBuffer[rangeInPos++] & 0xff);
				rangeWidth <<= 8;
			}
			bit = 1;
		}
		return bit;
	}

	static final void setColor(int color)
	{
		screenGraphics.setColor(color);
	}

	/**
	 * Runs at most once per 200 ms of frame time; since currentTimeMs changes only once per frame,
	 * later calls in the same frame are ignored. Failures from the host are dropped.
	 */
	static void vibrate(int duration)
	{
		try
		{
			if (nextVibrateTime < currentTimeMs)
			{
				platformHost.vibrate(duration);
				nextVibrateTime = currentTimeMs + 200L;
			}
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Languages 0 to 17 have a two-letter code; any other value gives null.
	 */
	static String getLanguageCode(int language)
	{
		String code;
		switch (language)
		{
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
	 * The id packs the page above the low 10 bits and the string's index in them: 2053 is page 2,
	 * string 5. An empty string, or any failure while decoding, gives null.
	 */
	static String getStringByIndex(int moduleId)
	{
		int page = moduleId >> 10;
		int localIndex = moduleId & 0x3FF;
		if (stringCache != null && stringCache[page] != null)
		{
			return stringCache[page][localIndex];
		}

		String result = null;

		try
		{
			int strLen = stringOffsets[page][localIndex + 1] - stringOffsets[page][localIndex];

			if (strLen == 0)
				result = null;
			else if (!encoding.equals("UTF-8"))
				result = new String(stringData[page], stringOffsets[page][localIndex], strLen, encoding);
			else
				result = decodeUtf8(stringData[page], stringOffsets[page][localIndex], strLen);
		}
		catch (Exception ex)
		{
		}

		return result;
	}

	/**
	 * Empties the page held by the given slot and marks the slot -1; an unloaded slot or missing
	 * tables do nothing.
	 */
	static void freeStringPage(int index)
	{
		if (stringIndexMap != null)
		{
			int page = stringIndexMap[index];
			if (page != -1)
			{
				if (stringCache[page] != null)
				{
					for (int i = 0; i < stringCounts[page]; i++)
					{
						stringCache[page][i] = null;
					}
					stringCache[page] = null;
				}
				stringOffsets[page] = null;
				stringData[page] = null;
				stringCounts[page] = 0;
				stringIndexMap[index] = -1;
			}
		}
	}

	/**
	 * Selects a solid 48x48 image of the given color for drawTiledRegion: a slot with that key and
	 * an image is reused, otherwise the ring slot after the last one used is refilled. The buffer
	 * may be BitmapFont.scratchBuffer, which is then overwritten with the color, so it must hold
	 * at least 2304 entries.
	 */
	static void cacheImage(int value)
	{
		int idx = -1;
		int i = 0;
		if (cacheKeys == null)
		{
			cacheKeys = new int[3];
			cacheBuffers = new int[3][];
			cacheImages = new Image[3];
		}
		while (i < cacheKeys.length)
		{
			if (cacheKeys[i] == value)
			{
				idx = i;
				break;
			}
			i++;
		}
		if (idx == -1 || cacheImages[idx] == null)
		{
			idx = (++cacheIndex) % 3;
			cacheKeys[idx] = value;
			cacheBuffers[idx] = BitmapFont.scratchBuffer;
			if (cacheBuffers[idx] == null)
			{
				cacheBuffers[idx] = new int[48 * 48];
			}
			for (i = 48 * 48; i > 0;)
				cacheBuffers[idx][--i] = value;
			cacheImages[idx] = createImage(cacheBuffers[idx], 48, 48, true);
		}
		cacheIndex = idx;
	}

	/**
	 * Defaults: slot 0 fades 250 per step, slot 6 blends at alpha 255, slot 13 scales 100% on both
	 * axes with no alpha and flag -1.
	 */
	private static void resetTransformSlot(int slot)
	{
		switch (slot)
		{
			case 0:
				transformData[0][4] = 250;
				break;
			case 6:
				transformData[6][0] = 255;
				break;
			case 13:
				transformData[13][1] = 100;
				transformData[13][2] = -1;
				transformData[13][0] = -1;
				transformData[13][3] = 100;
				transformData[13][4] = 100;
				break;
			case 16:
				transformData[16][0] = 0;
				break;
			default:
				break;
		}
	}

	static final void setModeBit(int bit)
	{
		modeFlags |= 1 << bit;
	}

	/**
	 * Bits 0 to 4 are mirrored into modeFlags so isModeActive sees them.
	 */
	static final void setRenderFlag(int flag)
	{
		renderFlags |= 1 << flag;
		if ((1 << flag & 0x1f) != 0)
			setModeBit(flag);
	}

	/**
	 * Clearing flag 0 while its fade runs starts the fade-out (phase 2) instead, and the bit is
	 * cleared once advanceCounter reaches phase 3; other flags, and flag 0 in phase 3, clear at
	 * once.
	 */
	static final void clearRenderFlag(int flag)
	{
		if (flag == 0 && transformData[0][3] != 3)
		{
			if (transformData[0][3] < 2)
			{
				transformData[0][3] = 2;
			}
		}
		else
		{
			renderFlags &= ~(1 << flag);
			if ((1 << flag & 0x1f) != 0)
				modeFlags &= ~(1 << flag);
		}
	}

	static final boolean testRenderFlag(int flag)
	{
		return (renderFlags & 1 << flag) != 0;
	}

	/**
	 * Phase 0 raises slot 0's value toward its target and switches to phase 1 on reaching it;
	 * phase 2 lowers it toward 0, then sets phase 3 first so that clearRenderFlag(0) really clears
	 * the bit. At 250 per step, 3 steps move it by 750.
	 */
	static final void advanceCounter(int steps)
	{
		if (testRenderFlag(0))
		{
			int val = transformData[0][2];

			if (transformData[0][3] == 0)
			{
				if (val < transformData[0][1])
				{
					val += transformData[0][4] * steps;
					if (val >= transformData[0][1])
					{
						val = transformData[0][1];
						transformData[0][3] = 1;
					}
					transformData[0][2] = val;
				}
			}
			else if (transformData[0][3] == 2)
			{
				if (val > 0)
				{
					val -= transformData[0][4] * steps;

					if (val <= 0)
					{
						transformData[0][3] = 3;
						clearRenderFlag(0);
						val = 0;
					}

					transformData[0][2] = val;
				}
			}
		}
		elapsedSteps += steps;
	}

	/**
	 * Sets slot 13's uniform and both per-axis scales to the same percentage.
	 */
	static final void resetTimers(int scale)
	{
		setTransformValue(13, 1, scale);
		setTransformValue(13, 3, scale);
		setTransformValue(13, 4, scale);
	}

	static final boolean isSlotTwo(int slot)
	{
		return slotStates[slot] == 2;
	}

	static final boolean isSlotOne(int slot)
	{
		return slotStates[slot] == 1;
	}

	/**
	 * Makes the canvas full screen and this the host's scene when it is not already.
	 */
	private void attachCanvas()
	{
		setFullscreen(true);
		if (platformHost != null && platformHost.getScene() != this)
		{
			platformHost.setScene(this);
		}
	}

	static final boolean isSlotThree(int slot)
	{
		return slotStates[slot] == 3;
	}

	/**
	 * Setting loopState to -1 ends the loop at run's next pass and makes initialize set up again.
	 */
	protected static final void resetState()
	{
		loopState = -1;
	}

	static final boolean isSlotFour(int slot)
	{
		return slotStates[slot] == 4;
	}

	static final Graphics getCurrentGraphics()
	{
		return currentGraphics;
	}

	public static void clearKeyStates()
	{
		if (keyState != null && prevKeyState != null)
		{
			for (int i = 0; i < keyCount; i++)
			{
				keyState[i] = 0;
				prevKeyState[i] = 0;
			}
		}
	}

	/**
	 * A chunk's entry count is the next chunk's first entry less its own, or for the last chunk
	 * the total less its own: 120 entries with chunks starting at 0 and 50 give chunk 1 70 entries
	 * and 71 offsets, each read as a little-endian int.
	 */
	private static void readChunkTable()
	{
		int tableSize;
		if (currentChunk == chunkCount - 1)
		{
			tableSize = fileSize - chunkStarts[currentChunk];
		}
		else
		{
			tableSize = chunkStarts[currentChunk + 1] - chunkStarts[currentChunk];
		}
		chunkOffsets = new int[tableSize + 1];
		for (int i = 0; i < tableSize + 1; i++)
		{
			chunkOffsets[i] = readByte() & 0xff | ((readByte() & 0xff) << 8) | ((readByte() & 0xff) << 16) | ((readByte() & 0xff) << 24);
		}
	}

	static final String getCurrentResource()
	{
		return resourceName;
	}

	/**
	 * resourceName is kept, so selectChunk can reopen the same pack when it finds the stream
	 * closed.
	 */
	static final void closeResources()
	{
		closeStream();
		if (resourceMode == 3)
		{
			resourceBytes = null;
		}
	}

	static byte readByteAt(byte[] data, int offset)
	{
		return data[offset];
	}

	/**
	 * The pixel target keeps its own clip in BitmapFont; a Graphics reports its own.
	 */
	private static int getClipX(Graphics g, boolean useExact)
	{
		return BitmapFont.targetPixels != null ? BitmapFont.clipX : g.getClipX();
	}

	/**
	 * Low byte first; returns offset + 4.
	 */
	static int writeInt(byte[] data, int offset, int value)
	{
		data[offset++] = (byte) value;
		data[offset++] = (byte) (value >>> 8);
		data[offset++] = (byte) (value >>> 16);
		data[offset++] = (byte) (value >>> 24);
		return offset;
	}

	/**
	 * Reads one typed array from a header byte: high nibble element size, low 3 bits type, bit 3 a
	 * 2-byte count instead of 1. Types 0 to 2 are byte, short and int arrays whose elements may be
	 * stored narrower and sign-extended; higher types are arrays of arrays read by recursion.
	 * Header 0x1A is an int array with a 2-byte count and values stored as shorts. Any failure
	 * gives null.
	 */
	private static Object readStream(InputStream stream)
	{
		Object result;
		try
		{
			int header = readUnsignedByte(stream);
			int elementSize = header >> 4;
			int type = header & 7;
			int count;
			if ((header & 8) != 0)
			{
				count = readStreamShort(stream);
			}
			else
			{
				count = readUnsignedByte(stream);
			}
			switch (type)
			{
				case 0:
				{
					byte[] bytes = new byte[count];
					result = bytes;
					for (int i = 0; i < count; i++)
					{
						bytes[i] = (byte) readUnsignedByte(stream);
					}
					break;
				}
				case 1:
				{
					short[] shorts = new short[count];
					result = shorts;
					if (elementSize == 0)
					{
						for (int i = 0; i < count; i++)
						{
							shorts[i] = (byte) readUnsignedByte(stream);
						}
						break;
					}
					for (int i = 0; i < count; i++)
					{
						shorts[i] = (short) readStreamShort(stream);
					}
					break;
				}
				case 2:
				{
					int[] ints = new int[count];
					result = ints;
					if (elementSize == 0)
					{
						for (int i = 0; i < count; i++)
						{
							ints[i] = (byte) readUnsignedByte(stream);
						}
						break;
					}
					if (elementSize == 1)
					{
						for (int i = 0; i < count; i++)
						{
							ints[i] = (short) readStreamShort(stream);
						}
						break;
					}
					for (int i = 0; i < count; i++)
					{
						ints[i] = readStreamInt(stream);
					}
					break;
				}
				default:
				{
					Object[] items;
					// type & 3 picks the element type and element size 2 one level of nesting, any
					// other size two levels.
					switch (type & 3)
					{
						case 0:
							if (elementSize == 2)
							{
								items = new byte[count][];
								result = items;
								break;
							}
							items = new byte[count][][];
							result = items;
							break;
						case 1:
							if (elementSize == 2)
							{
								items = new short[count][];
								result = items;
								break;
							}
							items = new short[count][][];
							result = items;
							break;
						default:
							if (elementSize == 2)
							{
								items = new int[count][];
								result = items;
								break;
							}
							items = new int[count][][];
							result = items;
							break;
					}
					for (int i = 0; i < count; i++)
					{
						items[i] = readStream(stream);
					}
					break;
				}
			}
		}
		catch (Exception ex)
		{
			result = null;
		}
		return result;
	}

	// Quadratic Bezier point for t in 0..bezierScale, stored in bezierX/bezierY
	static void bezier(int x0, int y0, int x1, int y1, int x2, int y2, int t)
	{
		// The three weights sum to 256 * 256 = 65536, which fillGradientValue divides out: t = 128
		// on (0, 100, 0) gives 100 * 2 * 16384 / 65536 = 50. Coordinates must stay within about
		// 32767 in magnitude for the sums to fit in an int.
		int endWeight = t * t;
		int inverse = bezierScale - t;
		int startWeight = inverse * inverse;
		int crossWeight = inverse * t;
		bezierX = fillGradientValue(x0, x1, x2, crossWeight, startWeight, endWeight);
		bezierY = fillGradientValue(y0, y1, y2, crossWeight, startWeight, endWeight);
	}

	/**
	 * The pixel target gets the Graphics color with its alpha forced to opaque.
	 */
	private static void drawLineOn(Graphics g, int x1, int y1, int x2, int y2, boolean flush)
	{
		if (BitmapFont.targetPixels != null)
			BitmapFont.drawLine(BitmapFont.targetPixels, BitmapFont.targetWidth, BitmapFont.targetHeight, BitmapFont.targetMode, x1, y1, x2, y2, 0xff000000 | g.getColor());
		else
			g.drawLine(x1, y1, x2, y2);
	}

	/**
	 * Draws rgbData from its first element.
	 */
	private static final void flushRgbRegion(Graphics g, int[] rgbData, int rgbOffset, int scanlen, int x, int y, int width, int height, boolean processAlpha)
	{
		drawRgbRegion(g, rgbData, 0, scanlen, x, y, width, height, processAlpha);
	}

	static final void drawRgbWithTransform(Graphics g, int[] rgbData, int rgbOffset, int scanlen, int x, int y, int width, int height, boolean processAlpha, boolean additive, int transform)
	{
		drawRgbTransformed(g, rgbData, rgbOffset, scanlen, x, y, width, height, processAlpha, additive, transform, -1, true);
	}

	/**
	 * Stores data as record 1 of the named store, replacing any earlier record.
	 */
	static void writeFileBytes(String filename, byte[] data)
	{
		byte[] extraData = !"".equals("") && "" != null ? "".getBytes() : null;
		writeResource(filename, data, 0, data.length, extraData);
	}

	/**
	 * Lightens each channel by dst * src / 64, clamped to 255: destination 100 with source 32
	 * gives 100 + 50 = 150. The alpha byte is replaced by alpha.
	 */
	private static final void lightenBlend(int[] src, int srcRow, int srcCol, int srcRowStep, int[] dst, int row, int rowStep, int rowEnd, int lastCol, int srcColStep, int alpha)
	{
		int alphaBits = (alpha & 0xff) << 24;
		int dstIndex = 0;
		while (row != rowEnd)
		{
			int srcPos = srcRow + srcCol;
			for (int col = lastCol; col >= 0; col--)
			{
				int srcColor = src[srcPos];
				int dstColor = dst[dstIndex];
				int srcGreen = srcColor >> 8 & 0xff;
				int srcBlue = srcColor & 0xff;
				int dstRed = dstColor >> 16 & 0xff;
				int dstGreen = dstColor >> 8 & 0xff;
				int dstBlue = dstColor & 0xff;
				int red = ((srcColor >> 16 & 0xff) * dstRed >> 6) + dstRed;
				if (red > 255)
				{
					red = 255;
				}
				int green = (srcGreen * dstGreen >> 6) + dstGreen;
				if (green > 255)
				{
					green = 255;
				}
				int blue = (srcBlue * dstBlue >> 6) + dstBlue;
				if (blue > 255)
				{
					blue = 255;
				}
				dst[dstIndex] = blue | (red << 16 | alphaBits | green << 8);
				srcPos += srcColStep;
				dstIndex++;
			}
			row += rowStep;
			srcRow += srcRowStep;
		}
	}

	static final int getTransformValue(int idx, int subIdx)
	{
		return transformData[idx][subIdx];
	}

	/**
	 * Reads the URL-SUPPORT application property and passes it to IapManager.buildSupportUrl.
	 */
	static String getSupportUrl()
	{
		return IapManager.buildSupportUrl(appHost.getAppProperty("URL-SUPPORT"));
	}

	static String getIapStatusText()
	{
		return IapManager.getStatusText();
	}

	static String getIapErrorText()
	{
		return IapManager.getErrorText();
	}

	static int getIapState()
	{
		return IapManager.getState();
	}

	static int getIapErrorCode()
	{
		return IapManager.getErrorCode();
	}

	static final int clipXOf(Graphics g)
	{
		return getClipX(g, true);
	}

	private static int getClipY(Graphics g, boolean useExact)
	{
		return BitmapFont.targetPixels != null ? BitmapFont.clipY : g.getClipY();
	}

	/**
	 * Counts a byte into bytesRead only when one was read, not at end of stream.
	 */
	private static int readUnsignedByte(InputStream stream) throws IOException
	{
		int result = stream.read();
		if (result >= 0)
		{
			bytesRead++;
		}
		return result;
	}

	/**
	 * The 3-byte test comes first because a 3-byte lead also passes the 2-byte test. C3 A9 gives
	 * (3 << 6) | 0x29 = 0xE9, 'é'. A byte that starts no sequence, or a sequence cut short or
	 * lacking continuation bytes, makes the whole result empty.
	 */
	private static String decodeUtf8(byte[] buf, int offset, int len)
	{
		char[] chars = new char[len];
		int end = offset + len;
		int idx = 0;

		while (offset < end)
		{
			if ((buf[offset] & 0x80) == 0)
			{
				chars[idx++] = (char) buf[offset++];
			}
			else if ((buf[offset] & 0xE0) == 0xE0 && offset + 2 < end && (buf[offset + 1] & 0xC0) == 0x80 && (buf[offset + 2] & 0xC0) == 0x80)
			{
				chars[idx++] = (char) (((buf[offset] & 0x0F) << 12) | ((buf[offset + 1] & 0x3F) << 6) | (buf[offset + 2] & 0x3F));
				offset += 3;
			}
			else if ((buf[offset] & 0xC0) == 0xC0 && offset + 1 < end && (buf[offset + 1] & 0xC0) == 0x80)
			{
				chars[idx++] = (char) (((buf[offset] & 0x1F) << 6) | (buf[offset + 1] & 0x3F));
				offset += 2;
			}
			else
			{
				return "";
			}
		}
		return new String(chars, 0, idx);
	}

	static short readShortAt(byte[] data, int offset)
	{
		return (short) ((data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8));
	}

	static void drawGradientDefault(int x, int y, int width, int height, int color1, int color2, int borderFlags)
	{
		drawGradientEdge(screenGraphics, x, y, width, height, color1, color2, borderFlags);
	}

	/**
	 * Sets the color to black.
	 */
	static final void darkenGraphics(Graphics g, int col)
	{
		g.setColor(0);
	}

	/**
	 * Draws one-pixel lines whose color steps from color1 to color2 in 16.16 fixed point: 4 runs
	 * from the right edge leftward, 8 from the left, 16 from the bottom up, 32 from the top down;
	 * other values draw nothing. The step divides by the extent minus one, so it needs at least 2
	 * pixels: 256 pixels from 0 to 255 red step 65536, one level per line.
	 */
	static void drawGradientEdge(Graphics g, int x, int y, int width, int height, int color1, int color2, int borderFlags)
	{
		int r1 = (color1 >> 16) & 0xFF;
		int g1 = (color1 >> 8) & 0xFF;
		int b1 = color1 & 0xFF;
		int rDiff = ((color2 >> 16) & 0xFF) - r1;
		int gDiff = ((color2 >> 8) & 0xFF) - g1;
		int bDiff = (color2 & 0xFF) - b1;
		int x1 = width + x - 1;
		int y1 = height + y - 1;

		int rr = r1 << 16;
		int gg = g1 << 16;
		int bb = b1 << 16;

		if (borderFlags == 4)
		{
			int count = x1 - x;
			int rStep = (rDiff << 16) / count;
			int gStep = (gDiff << 16) / count;
			int bStep = (bDiff << 16) / count;
			while (x1 >= x)
			{
				setColorRgb(g, (rr >> 16), (gg >> 16), (bb >> 16));
				drawLine(g, x1, y, x1, y1);
				rr += rStep;
				gg += gStep;
				bb += bStep;
				--x1;
			}
		}
		else if (borderFlags == 8)
		{
			int count = x1 - x;
			int rStep = (rDiff << 16) / count;
			int gStep = (gDiff << 16) / count;
			int bStep = (bDiff << 16) / count;
			while (x <= x1)
			{
				setColorRgb(g, (rr >> 16), (gg >> 16), (bb >> 16));
				drawLine(g, x, y, x, y1);
				rr += rStep;
				gg += gStep;
				bb += bStep;
				++x;
			}
		}
		else if (borderFlags == 16)
		{
			int count = y1 - y;
			int rStep = (rDiff << 16) / count;
			int gStep = (gDiff << 16) / count;
			int bStep = (bDiff << 16) / count;
			while (y1 >= y)
			{
				setColorRgb(g, (rr >> 16), (gg >> 16), (bb >> 16));
				drawLine(g, x, y1, x1, y1);
				rr += rStep;
				gg += gStep;
				bb += bStep;
				--y1;
			}
		}
		else if (borderFlags == 32)
		{
			int count = y1 - y;
			int rStep = (rDiff << 16) / count;
			int gStep = (gDiff << 16) / count;
			int bStep = (bDiff << 16) / count;
			while (y <= y1)
			{
				setColorRgb(g, (rr >> 16), (gg >> 16), (bb >> 16));
				drawLine(g, x, y, x1, y);
				rr += rStep;
				gg += gStep;
				bb += bStep;
				++y;
			}
		}
	}

	private static void drawRectOn(Graphics g, int x, int y, int width, int height, boolean flush)
	{
		if (BitmapFont.targetPixels != null)
		{
			BitmapFont.drawRectOutline(BitmapFont.targetPixels, BitmapFont.targetWidth, BitmapFont.targetHeight, BitmapFont.targetMode, x, y, width, height, 0xff000000 | g.getColor());
		}
		else
			g.strokeRect(x, y, width, height);
	}

	/**
	 * Colour dodge per channel: dst * 256 / (255 - src), clamped to 255, and 255 wherever the
	 * source is 255; destination 100 with source 128 gives 25600 / 127 = 201. The alpha byte is
	 * replaced by alpha.
	 */
	private static final void colorDodgeBlend(int[] src, int srcRow, int srcCol, int srcRowStep, int[] dst, int row, int rowStep, int rowEnd, int lastCol, int srcColStep, int alpha)
	{
		int dstIndex = 0;
		while (row != rowEnd)
		{
			int srcPos = srcRow + srcCol;
			for (int col = lastCol; col >= 0; col--)
			{
				int dstColor = dst[dstIndex];
				int srcColor = src[srcPos];
				int dstRed = dstColor >> 16 & 0xff;
				int dstGreen = dstColor >> 8 & 0xff;
				int dstBlue = dstColor & 0xff;
				int srcRed = srcColor >> 16 & 0xff;
				int srcGreen = srcColor >> 8 & 0xff;
				int srcBlue = srcColor & 0xff;
				int red;
				if (srcRed == 255)
				{
					red = 255;
				}
				else
				{
					red = (dstRed << 8) / (255 - srcRed);
					if (red > 255)
					{
						red = 255;
					}
				}
				int green;
				if (srcGreen == 255)
				{
					green = 255;
				}
				else
				{
					green = (dstGreen << 8) / (255 - srcGreen);
					if (green > 255)
					{
						green = 255;
					}
				}
				int blue;
				if (srcBlue == 255)
				{
					blue = 255;
				}
				else
				{
					blue = (dstBlue << 8) / (255 - srcBlue);
					if (blue > 255)
					{
						blue = 255;
					}
				}
				dst[dstIndex] = blue | (alpha << 24 | red << 16 | green << 8);
				srcPos += srcColStep;
				dstIndex++;
			}
			row += rowStep;
			srcRow += srcRowStep;
		}
	}

	/**
	 * Weighted sum of three points whose weights total 65536.
	 */
	private static final int fillGradientValue(int p0, int p1, int p2, int crossWeight, int startWeight, int endWeight)
	{
		return (p0 * startWeight + p1 * 2 * crossWeight + p2 * endWeight) / (1 << 16);
	}

	private static int getClipWidth(Graphics g, boolean useExact)
	{
		return BitmapFont.targetPixels != null ? BitmapFont.clipWidth : g.getClipWidth();
	}

	private static int readStreamShort(InputStream stream) throws IOException
	{
		return readUnsignedByte(stream) & 0xff | (readUnsignedByte(stream) & 0xff) << 8;
	}

	static int readIntAt(byte[] data, int offset)
	{
		return ((data[offset++] & 0xff) | ((data[offset++] & 0xff) << 8) | ((data[offset++] & 0xff) << 16) | ((data[offset++] & 0xff) << 24));
	}

	static final void setClip(int x, int y, int width, int height)
	{
		setClipRect(screenGraphics, x, y, width, height);
	}

	/**
	 * Builds the gradient in the scratch buffer and draws it in batches. Modes 4 and 8 vary the
	 * color across x, 4 from color1 to color2 and 8 the other way; 16 and 32 vary it down y, 16
	 * from color1 and 32 from color2; other modes draw nothing. Alpha is interpolated too, and the
	 * extent along the gradient must be at least 2.
	 */
	static void fillGradient(int x, int y, int width, int height, int color1, int color2, int mode)
	{
		int lineLength;
		int lineCount;
		if (mode != 16 && mode != 32)
		{
			lineCount = height;
			lineLength = width;
		}
		else
		{
			lineCount = width;
			lineLength = height;
		}
		if (mode != 4 && mode != 16)
		{
			int temp = color2;
			color2 = color1;
			color1 = temp;
		}

		int[] scratch = BitmapFont.getScratchBuffer(null);
		int linesPerBatch;
		// Lines per batch are the lines that fit the buffer, at most all of them: 100 wide and 50
		// high with 4096 entries gives 40.
		if (lineCount < scratch.length / lineLength)
		{
			linesPerBatch = lineCount;
		}
		else
		{
			linesPerBatch = scratch.length / lineLength;
		}
		int startA = color2 >>> 24;
		int startR = color2 >> 16 & 0xff;
		int startG = color2 >> 8 & 0xff;
		int startB = color2 & 0xff;
		int endR = color1 >> 16 & 0xff;
		int endG = color1 >> 8 & 0xff;
		int endB = color1 & 0xff;
		lineLength--;
		int aStep = ((color1 >>> 24) - startA << 16) / lineLength;
		int rStep = (endR - startR << 16) / lineLength;
		int gStep = (endG - startG << 16) / lineLength;
		int bStep = (endB - startB << 16) / lineLength;
		int steps = lineLength + 1;
		int alpha = startA << 16;
		int red = startR << 16;
		int green = startG << 16;
		int blue = startB << 16;
		int rowAdvance;
		int indexStep;
		// Modes 4 and 8 write each color as a column of the batch (stride width) and step to the
		// next column, so every row of the batch is the same and the 40-row batch is drawn again
		// for the remaining 10.
		if (mode != 4 && mode != 8)
		{
			indexStep = 1;
			rowAdvance = 0;
		}
		else
		{
			rowAdvance = -(width * linesPerBatch) + 1;
			indexStep = width;
		}

		int index = 0;
		for (int step = 0; step < steps; step++)
		{
			int count = linesPerBatch;
			while (--count >= 0)
			{
				scratch[index] = color2;
				index += indexStep;
			}
			alpha += aStep;
			red += rStep;
			green += gStep;
			blue += bStep;
			// Each component is 16.16 fixed point, so its integer part is moved into place: alpha
			// << 8 keeps the top byte, red's integer part already sits in bits 16-23, green >> 8
			// and blue >> 16 bring theirs down. The first color written is the unstepped start
			// color.
			color2 = alpha << 8 & ~0xffffff | 0xff0000 & red | green >> 8 & 0xff00 | blue >> 16 & 0xff;
			index += rowAdvance;
		}

		if (mode != 4 && mode != 8)
		{
			if (mode == 16 || mode == 32)
			{
				while (lineCount > 0)
				{
					drawRgbRegion(screenGraphics, scratch, 0, linesPerBatch, x, y, linesPerBatch < lineCount ? linesPerBatch : lineCount, height, true);
					lineCount -= linesPerBatch;
					x += linesPerBatch;
				}
			}
		}
		else
		{
			while (lineCount > 0)
			{
				drawRgbRegion(screenGraphics, scratch, 0, width, x, y, width, linesPerBatch < lineCount ? linesPerBatch : lineCount, true);
				lineCount -= linesPerBatch;
				y += linesPerBatch;
			}
		}
	}

	/**
	 * Narrows the clip to its intersection with the rectangle; on the pixel target width and
	 * height are turned into right and bottom edges for the comparison and back. Clip (0, 0, 100,
	 * 100) with (50, 20, 100, 30) becomes (50, 20, 50, 30).
	 */
	static final void clipRect(Graphics g, int x, int y, int width, int height)
	{
		if (BitmapFont.targetPixels != null)
		{
			BitmapFont.clipWidth += BitmapFont.clipX;
			BitmapFont.clipHeight += BitmapFont.clipY;

			int right = width + x;
			int bottom = height + y;

			BitmapFont.clipX = BitmapFont.clipX > x ? BitmapFont.clipX : x;
			BitmapFont.clipY = BitmapFont.clipY > y ? BitmapFont.clipY : y;
			BitmapFont.clipWidth = BitmapFont.clipWidth < right ? BitmapFont.clipWidth : right;
			BitmapFont.clipHeight = BitmapFont.clipHeight < bottom ? BitmapFont.clipHeight : bottom;

			BitmapFont.clipWidth -= BitmapFont.clipX;
			BitmapFont.clipHeight -= BitmapFont.clipY;
		}
		else
			g.intersectClip(x, y, width, height);
	}

	static final void drawArc(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle)
	{
		g.strokeArc(x, y, width, height, startAngle, arcAngle);
	}

	private static void fillRectOn(Graphics g, int x, int y, int width, int height, boolean flush)
	{
		if (BitmapFont.targetPixels != null)
			BitmapFont.fillRect(BitmapFont.targetPixels, BitmapFont.targetWidth, BitmapFont.targetHeight, BitmapFont.targetMode, x, y, width, height, 0xff000000 | g.getColor());
		else
			g.fillRect(x, y, width, height);
	}

	// Binary search for the angle whose tangent matches the given ratio
	private static int findAngle(int low, int high, int ratio)
	{
		// tan(low) stays below ratio and ratio at most tan(high); the quarter turn's 64 units take
		// six halvings.
		while (low + 1 < high)
		{
			int mid = low + high >> 1;
			if (ratio > tanAngle(mid))
			{
				low = mid;
				continue;
			}
			high = mid;
		}
		// Gives low, the largest angle whose tangent is below the ratio, unless the ratio equals
		// tan(high).
		return ratio < tanAngle(high) ? low : high;
	}

	static final int clipYOf(Graphics g)
	{
		return getClipY(g, true);
	}

	private static int getClipHeight(Graphics g, boolean useExact)
	{
		return BitmapFont.targetPixels != null ? BitmapFont.clipHeight : g.getClipHeight();
	}

	private static int readStreamInt(InputStream stream) throws IOException
	{
		return readUnsignedByte(stream) & 0xff | (readUnsignedByte(stream) & 0xff) << 8 | ((readUnsignedByte(stream) & 0xff) << 16 | (readUnsignedByte(stream) & 0xff) << 24);
	}

	static long getIapAmount(int item, String currency)
	{
		return IapManager.getItemAmount(item, currency);
	}

	static final void drawLineDefault(int x1, int y1, int x2, int y2)
	{
		drawLineOn(screenGraphics, x1, y1, x2, y2, true);
	}

	static final void drawTriangleDefault(int x1, int y1, int x2, int y2, int x3, int y3)
	{
		drawTriangleLines(screenGraphics, x1, y1, x2, y2, x3, y3, true);
	}

	/**
	 * Replaces the clip rather than narrowing it.
	 */
	static final void setClipRect(Graphics g, int x, int y, int width, int height)
	{
		if (BitmapFont.targetPixels != null)
		{
			BitmapFont.clipX = x;
			BitmapFont.clipY = y;
			BitmapFont.clipWidth = width;
			BitmapFont.clipHeight = height;
		}
		else
		{
			g.setClip(x, y, width, height);
		}
	}

	static final void fillArc(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle)
	{
		g.fillArc(x, y, width, height, startAngle, arcAngle);
	}

	/**
	 * Must run before sin, cos or atan2: entry 0 of the pack becomes sineTable, entry 1 is read as
	 * well but not kept, and the pack is closed.
	 */
	static void loadSineTable(String resPath, int unused1, int unused2)
	{
		openResource(resPath);
		sineTable = (int[]) readObject(0);
		readObject(1);
		closeResources();
	}

	/**
	 * A page is its number byte, a string count capped at 1024 to fit the 10-bit index
	 * getStringByIndex uses, the offsets of strings 1..count (offset 0 stays 0), then the text,
	 * whose length is the last offset. A failure leaves the page partly read and may return 0.
	 */
	private static int readStringPage(InputStream stream)
	{
		int page = 0;
		try
		{
			page = readUnsignedByte(stream);
			stringCounts[page] = readStreamInt(stream);
			if (stringCounts[page] > 1024)
			{
				stringCounts[page] = 1024;
			}
			stringOffsets[page] = new int[stringCounts[page] + 1];
			for (int i = 1; i < stringCounts[page] + 1; i++)
			{
				stringOffsets[page][i] = readStreamInt(stream);
			}
			stringData[page] = new byte[stringOffsets[page][stringCounts[page]]];
			readFully(stream, stringData[page], 0, stringData[page].length);
		}
		catch (Exception ex)
		{
		}
		return page;
	}

	static final void drawRectDefault(int x, int y, int width, int height)
	{
		drawRectOn(screenGraphics, x, y, width, height, true);
	}

	static final void drawLine(Graphics g, int x1, int y1, int x2, int y2)
	{
		drawLineOn(g, x1, y1, x2, y2, true);
	}

	static final void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3)
	{
		drawTriangleLines(g, x1, y1, x2, y2, x3, y3, true);
	}

	static String[] getIapItemInfo(int item, String currency)
	{
		return IapManager.getItemInfo(item, currency);
	}

	/**
	 * Decodes every string once while the raw bytes are still held; the cache row is stored only
	 * after the loop because getStringByIndex reads the raw bytes while the row is null. The raw
	 * bytes are then dropped.
	 */
	private static void cacheStringPage(int page)
	{
		if (stringCounts[page] != 0)
		{
			String[] strings = new String[stringCounts[page]];
			for (int i = 0; i < stringCounts[page]; i++)
			{
				strings[i] = getStringByIndex((page << 10) + i);
			}
			stringCache[page] = strings;
			stringOffsets[page] = null;
			stringData[page] = null;
		}
	}

	/**
	 * Values from 127 up mark a compressed entry, and headerFlag keeps the amount above 127.
	 */
	private static void setFlagByte(int flag)
	{
		headerFlag = flag;
		if (flag >= 127)
		{
			headerFlag -= 127;
			compressed = true;
		}
	}

	static final int clipWidthOf(Graphics g)
	{
		return getClipWidth(g, true);
	}

	// Replaces "%s0" with the argument
	static final String formatString(String text, String arg)
	{
		// Only %s0 has an argument, since the digit after %s indexes a one-element array; "Level
		// %s0 done" with "5" becomes "Level 5 done". Any other % sequence, and a % at the end, is
		// copied unchanged.
		int index = 0;
		String[] args = { arg };
		String result = "";
		if (text.indexOf('%') < 0)
		{
			result = text;
		}
		else
		{
			int start = 0;
			do
			{
				index = text.indexOf('%', index);
				if (index >= 0 && index != text.length() - 1)
				{
					if (text.charAt(index + 1) == 's')
					{
						int argIndex;
						if (index + 2 < text.length())
						{
							argIndex = text.charAt(index + 2) - '0';
						}
						else
						{
							argIndex = -1;
						}
						if (argIndex >= 0 && argIndex <= 9)
						{
							String prefix = result + text.substring(start, index);
							result = prefix + args[argIndex];
							start = index + 3;
							index = start;
						}
						else
						{
							index++;
						}
					}
					else
					{
						index++;
					}
				}
				else
				{
					result = result + text.substring(start);
					index = -1;
				}
			}
			while (index >= 0);
		}
		return result;
	}

	static final void fillRectDefault(int x, int y, int width, int height)
	{
		fillRectOn(screenGraphics, x, y, width, height, true);
	}

	/**
	 * Loads entry 0 of the pack as a string page into slot 0, replacing what slot 0 held, and
	 * caches it for getStringByIndex. The 32-slot tables are allocated on the first call; a
	 * compressed entry is decoded to memory first.
	 */
	static void loadStrings(String resPath, int unused)
	{
		freeStringPage(0);
		openResource(resPath);
		selectChunk(0);
		if (stringIndexMap == null)
		{
			stringIndexMap = new int[32];
			for (int i = 0; i < 32; i++)
			{
				stringIndexMap[i] = -1;
			}
			stringData = new byte[32][];
			stringOffsets = new int[32][];
			stringCounts = new int[32];
			stringCache = new String[32][];
		}
		if (compressed)
		{
			byte[] data = readDecompressed(0);
			ByteArrayInputStream stream = new ByteArrayInputStream(data);
			stringIndexMap[0] = readStringPage(stream);
		}
		else
		{
			stringIndexMap[0] = readStringPage(resourceStream);
		}
		closeResources();
		cacheStringPage(stringIndexMap[0]);
	}

	// Always reads bytes 26..33
	static long readLongAt(byte[] data, int offset)
	{
		return data[26] & 0xff | (long) (data[27] & 0xff) << 8 | (long) (data[28] & 0xff) << 16 | (long) (data[29] & 0xff) << 24
				| (long) (data[30] & 0xff) << 32 | (long) (data[31] & 0xff) << 40 | (long) (data[32] & 0xff) << 48
				| (long) (data[33] & 0xff) << 56;
	}

	static final void drawRect(Graphics g, int x, int y, int width, int height)
	{
		drawRectOn(g, x, y, width, height, true);
	}

	static final int clipHeightOf(Graphics g)
	{
		return getClipHeight(g, true);
	}

	static final void fillRect(Graphics g, int x, int y, int width, int height)
	{
		fillRectOn(g, x, y, width, height, true);
	}

	// Debug output and the debugger hook; a release build does nothing for either.
	static void debugPrint(String message)
	{
	}

	static void breakpoint()
	{
	}

	static final void clearRect(Graphics g, int x, int y, int width, int height)
	{
		// Leaves fillColor as the current color afterwards.
		g.setColor(fillColor);
		fillRect(g, x, y, width, height);
	}

	// The entry count of the pack opened by openResource.
	static int getEntryCount()
	{
		return fileSize;
	}

	static final void setARGBColor(int color)
	{
		argbColor = color;
	}

	// Fills with the color set by setARGBColor, alpha included, through the RGB path.
	static final void fillAlphaRect(Graphics g, int x, int y, int width, int height)
	{
		// Allocates width * height ints on every call.
		int[] pixels = new int[width * height];
		java.util.Arrays.fill(pixels, argbColor);
		drawRgbRegion(g, pixels, 0, width, x, y, width, height, true);
	}

	static final void collectGarbage()
	{
		System.gc();
	}

	// The player only needs a type name; type 1 is sampled audio, anything else MIDI.
	static final String getContentType(int type)
	{
		return type == 1 ? "audio/x-wav" : "audio/midi";
	}

	// Android draws on its own thread; the requested repaint cannot be waited for here.
	final void serviceRepaints()
	{
	}

	static final boolean isTargetValid(Graphics g)
	{
		// The pixel target, when set, is always valid; otherwise the Graphics must not be null.
		return BitmapFont.targetPixels != null ? true : g != null;
	}

	/**
	 * Tiles the 48x48 image picked by the last cacheImage call over the part of the rectangle
	 * inside the clip, starting at its top-left corner; the clip is narrowed for the tiling and
	 * restored after. Anchor 20 is passed to drawImageAligned for each tile.
	 */
	static void drawTiledRegion(Graphics g, int x, int y, int width, int height)
	{
		int ox = getClipX(g, true);
		int oy = getClipY(g, true);
		int cw = getClipWidth(g, true);
		int ch = getClipHeight(g, true);
		int x0 = x > ox ? x : ox;
		int y0 = y > oy ? y : oy;
		int visibleW = (x + width < ox + cw ? x + width : ox + cw) - x0;
		int visibleH = (y + height < oy + ch ? y + height : oy + ch) - y0;
		if (visibleW > 0 && visibleH > 0)
		{
			setClipRect(g, x0, y0, visibleW, visibleH);

			int x1 = visibleW + x0;
			int y1 = visibleH + y0;

			for (; x0 < x1; x0 += 48)
			{
				for (int ty = y0; ty < y1; ty += 48)
					drawImageAligned(g, cacheImages[cacheIndex], x0, ty, 20);
			}

			setClipRect(g, ox, oy, cw, ch);
		}
	}

	static final int nextRandom()
	{
		return random.nextInt();
	}

	static String[] getNoStrings()
	{
		return null;
	}

	static final void setViewport(int x, int y, int width, int height)
	{
		viewportX = x;
		viewportY = y;
		viewportWidth = width;
		viewportHeight = height;
	}

	/**
	 * Sets up input and timing once per start: key arrays are made anew, which clears their
	 * counts, the pointer arrays are allocated on the first start only, pointer states are reset
	 * and random is reseeded from the clock. Posting this to the host then starts run.
	 */
	protected final void initialize()
	{
		if (loopState < 0)
		{
			screenWidth4 = 480;
			screenHeight4 = 320;
			keyState = new byte[keyCount];
			prevKeyState = new byte[keyCount];
			slot0State = 0;
			if (pressFlags == null)
			{
				pointerX = new int[15];
				pointerY = new int[15];
				lastPointerX = new int[15];
				lastPointerY = new int[15];
				framePointerX = new int[15];
				framePointerY = new int[15];
				slotStates = new int[15];
				pressFlags = new boolean[15];
				releaseFlags = new boolean[15];
				heldFlags = new boolean[15];
			}
			for (int i = 0; i < 15; i++)
			{
				slotStates[i] = 0;
			}
			long now = System.currentTimeMillis();
			if (random == null)
			{
				random = new Random(now);
			}
			else
			{
				random.setSeed(now);
			}
			loopState = 0;

			if (platformHost != null)
				platformHost.postToScene(this);
		}
	}

	void initIap(String config)
	{
		IapManager.init(config);
	}

	/**
	 * A key that is idle or marked released starts at a count of 1; a key already counted as held
	 * is left alone, so key repeats do not add to it. Events before initialize are ignored.
	 */
	@Override
	protected void keyPressed(int key)
	{
		byte action = keyToAction(key);

		if (prevKeyState == null)
			return;

		if (prevKeyState[action] <= 0)
		{
			if (prevKeyState[action] < 0)
			{
				prevKeyState[action] = 0;
			}

			if (prevKeyState[action] < 126)
			{
				++prevKeyState[action];
			}
		}
	}

	/**
	 * Writes into the slot named by currentPointer; for slot 0 the position also goes to
	 * pointerDownX and pointerDownY.
	 */
	@Override
	protected void pointerReleased(int x, int y)
	{
		int pointer = currentPointer;
		if (pointer == 0)
		{
			pointerDownX = x;
			pointerDownY = y;
		}

		pointerX[pointer] = x;
		pointerY[pointer] = y;
		releaseFlags[pointer] = true;

		if (pointer == 0)
		{
			slot0ReleaseFlag = true;
		}
	}

	/**
	 * The key's action index is looked up as in keyPressed; events before initialize are ignored.
	 */
	@Override
	protected void keyReleased(int key)
	{
		byte action = keyToAction(key);

		if (prevKeyState == null)
			return;

		// A positive count becomes negative to mark the release
		if (prevKeyState[action] > 0)
		{
			prevKeyState[action] = (byte) (-prevKeyState[action]);
		}
	}

	@Override
	protected void pointerPressed(int x, int y)
	{
		int pointer = currentPointer;
		if (pointer == 0)
		{
			pointerDownX = x;
			pointerDownY = y;
		}

		pointerX[pointer] = x;
		pointerY[pointer] = y;
		pressFlags[pointer] = true;

		if (pointer == 0)
		{
			slot0PressFlag = true;
		}
	}

	/**
	 * Records a move for the current slot; the next paint turns it into state 3 unless a press or
	 * release is also pending.
	 */
	@Override
	protected void pointerDragged(int x, int y)
	{
		int pointer = currentPointer;
		if (pointer == 0)
		{
			pointerDownX = x;
			pointerDownY = y;
		}

		pointerX[pointer] = x;
		pointerY[pointer] = y;
		heldFlags[pointer] = true;

		if (pointer == 0)
		{
			slot0HeldFlag = true;
		}
	}

	void buyIapItem(int item, String currency)
	{
		IapManager.buyItem(item, currency);
	}

	/**
	 * A menu item labelled "GLSetPointer" selects the pointer slot by its command id and is not
	 * added to the menu.
	 */
	@Override
	public void addMenuItem(MenuItem command)
	{
		if ("GLSetPointer".equals(command.getLabel()))
		{
			currentPointer = command.getCommandId();
		}
		else
		{
			super.addMenuItem(command);
		}
	}

	/**
	 * Runs one frame when not paused and no frame is running. Each key's count is copied to
	 * keyState, then a released key returns to 0 and a held one counts up to 126. Actions 18 and
	 * up are negated right after, so they read as pressed for one frame and released the next even
	 * while held.
	 */
	@Override
	public void paint(Graphics g)
	{
		currentGraphics = g;
		if (!paused && !renderBusy)
		{
			renderBusy = true;
			for (int i = 0; i < keyCount; i++)
			{
				keyState[i] = prevKeyState[i];
				if (prevKeyState[i] != 0)
				{
					if (prevKeyState[i] < 0)
					{
						prevKeyState[i] = 0;
					}
					else if (prevKeyState[i] < 126)
					{
						prevKeyState[i]++;
						if (i >= 18)
						{
							prevKeyState[i] = (byte) -prevKeyState[i];
						}
					}
				}
			}
			// Exceptions from updateFrame set loopState to -1, so the next run pass ends the loop.
			if (repeatTimerMs > 0)
			{
				if (repeatTimerMs != Integer.MAX_VALUE)
				{
					repeatTimerMs -= frameDeltaMs;
				}
				clearKeyStates();
			}
			// Last frame's press becomes held (4) and release becomes idle (0); then new events
			// apply with press before release before drag, and positions are latched.
			switch (slot0State)
			{
				case 1:
					setPointerState(0, 4);
					break;
				case 2:
					setPointerState(0, 0);
					break;
				default:
					break;
			}
			for (int i = 0; i < 15; i++)
			{
				switch (slotStates[i])
				{
					case 1:
						setPointerState(i, 4);
						break;
					case 2:
						setPointerState(i, 0);
						break;
					default:
						break;
				}
				lastPointerX[i] = framePointerX[i];
				lastPointerY[i] = framePointerY[i];
			}
			if (slot0PressFlag)
			{
				setPointerState(0, 1);
				slot0PressFlag = false;
			}
			else if (slot0ReleaseFlag)
			{
				setPointerState(0, 2);
				slot0ReleaseFlag = false;
				slot0HeldFlag = false;
			}
			else if (slot0HeldFlag)
			{
				setPointerState(0, 3);
				slot0HeldFlag = false;
			}
			prevPointerX = pointerDownX;
			prevPointerY = pointerDownY;
			for (int i = 0; i < 15; i++)
			{
				if (pressFlags[i])
				{
					setPointerState(i, 1);
					pressFlags[i] = false;
				}
				else if (releaseFlags[i])
				{
					setPointerState(i, 2);
					releaseFlags[i] = false;
					heldFlags[i] = false;
				}
				else if (heldFlags[i])
				{
					setPointerState(i, 3);
					heldFlags[i] = false;
				}
				framePointerX[i] = pointerX[i];
				framePointerY[i] = pointerY[i];
			}
			// A clock going backwards gives 0 and a long stall at most 1000 ms.
			currentTimeMs = System.currentTimeMillis();
			frameDeltaMs = (int) (currentTimeMs - lastFrameMs);
			if (frameDeltaMs < 0)
			{
				frameDeltaMs = 0;
			}
			if (frameDeltaMs > 1000)
			{
				frameDeltaMs = 1000;
			}
			lastFrameMs = currentTimeMs;
			elapsedMs += frameDeltaMs;
			frameCounter++;
			try
			{
				lastGraphics = g;
				screenGraphics = g;
				updateFrame();
			}
			catch (Exception ex)
			{
				loopState = -1;
			}
			renderBusy = false;
			currentGraphics = null;
		}
		// Cleared even when the frame was skipped.
		redrawPending = false;
	}

	boolean isIapEnabled()
	{
		return IapManager.isEnabled();
	}

	/**
	 * The subclass's per-frame work, called from paint with screenGraphics set to the frame's
	 * Graphics.
	 */
	abstract void updateFrame();

	/**
	 * Called in each unpaused run pass after the repaint request and before the sleep.
	 */
	void onBeforeFrame()
	{
	}

	/**
	 * Calls TileMapManager.safeRestartSound once, on the change to paused.
	 */
	protected void pauseGame()
	{
		if (!paused)
		{
			paused = true;
			TileMapManager.safeRestartSound();
		}
	}

	/**
	 * Time bases restart at now so the pause does not count into frameDeltaMs; a repaint is
	 * requested only when no frame is running, and key states are cleared so keys held before the
	 * pause do not carry over.
	 */
	protected final void resumeGame()
	{
		if (paused)
		{
			long now = System.currentTimeMillis();
			currentTimeMs = now;
			lastFrameMs = now;
			lastTick = now;
			paused = false;
			attachCanvas();
			redrawPending = true;
			if (!renderBusy)
			{
				requestRepaint();
			}
			clearKeyStates();
		}
	}

	@Override
	public void hideNotify()
	{
		pauseGame();
	}

	@Override
	public void showNotify()
	{
		resumeGame();
	}

	/**
	 * Purchase helpers from here on pass straight through to IapManager, with "Cash" as the
	 * currency for the Cash variants.
	 */
	void buyWithCash(int item)
	{
		buyIapItem(item, "Cash");
	}

	boolean isIapItemBought(int item)
	{
		return IapManager.isItemBought(item);
	}

	String getCashPriceText(int item)
	{
		return getIapPriceText(item, "Cash");
	}

	String getCashDescription(int item)
	{
		return getIapDescription(item, "Cash");
	}

	String getIapItemName(int item, String currency)
	{
		return IapManager.getItemName(item, currency);
	}

	void updateIap()
	{
		IapManager.update();
	}

	int getIapResult()
	{
		return IapManager.getResult();
	}

	boolean isIapBusy()
	{
		return IapManager.isBusy();
	}

	void resetIap()
	{
		IapManager.reset();
	}

	void cancelIap()
	{
		IapManager.cancel();
	}

	boolean isIapReady()
	{
		return IapManager.isReady();
	}

	String getIapPriceText(int item, String currency)
	{
		return IapManager.getItemPriceText(item, currency);
	}

	String getIapDescription(int item, String currency)
	{
		return IapManager.getItemDescription(item, currency);
	}

	/**
	 * Runs one pass per post: requests a repaint, sleeps so frames start about frameIntervalMs
	 * apart, and posts itself again. With 45 ms and 30 ms since the last tick it sleeps 15 ms, at
	 * least 1. Math.min keeps a clock that went backwards from lengthening the sleep. While paused
	 * it sleeps 500 ms and reposts.
	 */
	@Override
	public void run()
	{
		try
		{
			renderBusy = false;
			if (loopState >= 0)
			{
				if (!paused)
				{
					requestRepaint();
					serviceRepaints();
					onBeforeFrame();
					long now = System.currentTimeMillis();
					lastTick = Math.min(lastTick, now);
					if (sleepMillis >= 0)
					{
						if (sleepMillis == 0)
						{
							Thread.yield();
						}
						else
						{
							Thread.sleep(sleepMillis);
						}
					}
					else
					{
						Thread.sleep(Math.max(1L, frameIntervalMs - (now - lastTick)));
					}
					lastTick = System.currentTimeMillis();
				}
				else
				{
					lastTick = Math.min(lastTick, System.currentTimeMillis());
					Thread.sleep(500);
				}
				platformHost.postToScene(this);
				return;
			}
		}
		catch (Exception ex)
		{
			loopState = -1;
		}
		// This point is reached only when loopState is negative or an exception occurred. As
		// before the first frame, renderBusy keeps a paint that Android still delivers from
		// running a frame on the released state.
		renderBusy = true;
		keyState = null;
		prevKeyState = null;
		stringChunks = null;
		appHost.notifyDestroyed();
	}

	/**
	 * Replaces the screen size that getScreenWidth and getScreenHeight report.
	 */
	@Override
	public void sizeChanged(int width, int height)
	{
		screenWidth4 = width;
		screenHeight4 = height;
	}
}
