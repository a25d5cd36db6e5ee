/*
 * A state machine driven by updateFrame. Each frame the touch layer updates first, then the
 * handler for gameState runs and draws, stateFrames counts the frames spent in that state, the
 * tracker ticks and the sound queue drains. Loading leads to the title, and the menu, level list,
 * store, level and result screens pass control to one another through changeGameState. A level
 * comes from one entry of the "/levels" pack and fills the static unit lists and the collision
 * map; leaveLevel drops them. Progress lives in one byte record, which saveData writes and
 * loadData reads.
 */
package com.solsatra.android.GAND.GloftSPHF.S480x320;

import app.graphics.Graphics;
import app.lifecycle.Platform;
import com.solsatra.android.GAND.GloftSPHF.PushNotification.PushNotificationReceiver;
import com.solsatra.android.GAND.GloftSPHF.ResolutionRouter;
import com.solsatra.iap.IapManager;
import java.util.Hashtable;

/**
 * The game's main class. GloftSPHF builds one and GLLib runs it, calling updateFrame once a
 * frame. Its statics hold the state that the units, the player, the scripts and the menus share.
 * World positions and rects are 8.8 fixed point; rects are int[4] {left, top, right, bottom}. The
 * screen is 480x320 and key masks are the game's key bits (keyBits).
 */
public class GameEngine extends GLLib {
   /** Told when a text box without a timeout opens and closes (Animation2). */
   interface AnimListener {
      void onAnimationStart();

      void onAnimationEnd();
   }

   // Game states, the values MenuInputHandler and the units test.
   static final int STATE_LOADING = 0;
   /**
    * Any other value reaches updateFrame's default branch, which only draws a plain screen and
    * returns to the menu on select.
    */
   static final int STATE_TITLE = 3;
   static final int STATE_RESULT = 4;
   static final int STATE_LIST = 8;
   static final int STATE_MENU = 13;
   static final int STATE_LEVEL = 18;
   static final int STATE_STORE = 31;

   /** The shop profile that initIap hands the billing hub: the store's items, names and prices. */
   static final String SHOP_PROFILE = "/shop.txt";
   /** The store's texts in the text pack: six category names (4 gems, 5 coins), then its labels. */
   static final int TEXT_STORE = 700;
   /** The coins a new game starts with: the store sells for coins, and no code of the game pays any. */
   static final int START_COINS = 500;
   /** The player's coins (getBalance("Coin")). */
   static int coins = START_COINS;
   /** The billing state the store's purchase box was laid out for. */
   static int boxKind;
   /** The box closes for a frame so that the touch layer lays it out again for a new billing state. */
   static boolean boxReopen;

   /** The tracker that saves its pending messages when the game is torn down. */
   static EventTracker display;
   /** The single engine; the static calls reach the running game through it. */
   static GameEngine instance;
   /** Time the silent IAP became ready. */
   long readyTime;
   /** The touch layer that turns touches into key presses on this engine. */
   static MenuInputHandler touchLayer;
   /** Result code of the last load or IAP task (10 loaded, 2 purchasing, 12 silent IAP ready). */
   static volatile int result;
   /** The sprite bank of the level map's tiles. */
   static BitmapFont mapBank;
   /** The main menu's entry (the touch layer's menuIndex: 0 Play, 1 Store, 2 Sound, 5 Quit). */
   static int menuChoice;
   /** The answer chosen in the yes/no box on screen: 1 yes, 0 no; in the store's purchase box, its button's place. */
   static int boxChoice;
   /** The last level was won (finishLevel), not lost (showGameOver). */
   static boolean levelWon;
   /** Best score of each level id. */
   static int[] levelScores = new int[64];
   /** Frames shown in the current state. */
   static int stateFrames;
   /** Screen shake amplitude and frames left; fade level 0..127 and its target. */
   static int shakeX;
   static int shakeY;
   static int shakeTicks;
   /**
    * runLevel moves fadeLevel 8 a frame toward fadeTarget and snaps it once the gap is under 8.
    * From 0 to 127 takes 15 frames: the fifteenth step reaches 120, which is 7 short, and snaps to
    * 127.
    */
   static int fadeLevel;
   static int fadeTarget;
   /**
    * runLevel counts this down only on frames that reach drawing, and it paints flashColor, an
    * ARGB value, over everything else.
    */
   static int flashTicks;
   static int flashColor;
   /** The shared pick list (initPool/addToPool/pickFromPool). */
   static int poolCount;
   /** Frame of the last press of each key action, for double taps. */
   static int[] lastPressFrame;
   /** Score of the running level. */
   static int score;
   /** Item stock by kind, and upgrade levels by id. */
   static int[] stock = new int[32];
   /**
    * An upgrade level above 0 also marks a store product as owned, because store product numbers
    * index this array directly (isOwned, own).
    */
   static int[] upgrades = new int[64];
   /** Push data handed on by ResolutionRouter (pn_launch_game, pn_goto_multiplayer, friend_id ...). */
   public static Hashtable pushData;
   /** The last push request's type, result and data (dispatch(int, int, Hashtable)), kept apart from pushData. */
   static int pushRequestType;
   static int pushResult;
   static Hashtable pushResultData;
   /** The level's HUD that its script sets: the banner's text and frames left, the waypoint (a
    * world point in pixels, null for none), the unit the objective marker is on, HUD hidden. */
   static int bannerText;
   /**
    * drawHud counts this down only while no pause dialog is open, and showBanner sets it to 60.
    */
   static int bannerTicks;
   static int[] waypoint;
   static Unit objectiveUnit;
   static boolean hudHidden;

   /**
    * The highest stage of the list that is unlocked. This is a list position, not a level id, and
    * it is kept in one signed byte of the save record.
    */
   static int unlockedLevel;
   static int controlMode;
   /** The collision map of the level, one byte a 28-pixel tile; levelTypes by level id. */
   static byte[][] tileMap;
   static int[] levelTypes;
   /**
    * Indexed by trigger id, so ids must stay within 0..63.
    */
   static int[] triggers = new int[64];
   static int[] actionRect = new int[4];
   static ScriptTrack activeCutscene;
   static Object activeOverlay;
   static int[] activeRect = new int[4];
   static FrameTask activeTask;
   static ScriptTrack activeTrack;
   static boolean actorsLocked;
   static Unit aimCursor;
   static Unit[] allUnits = new Unit[256];
   static Unit ally;
   static int[] animationIds;
   static BitmapFont[] animSets;
   static boolean arrowVariant;
   static boolean autoSave;
   static boolean barTouched;
   static boolean barVisible;
   static int beamColor;
   static int blockerCount;
   static int[][] blockers;
   static Object bossWave;
   static boolean bossWaveActive;
   static int bulletCount;
   static Unit[] bullets = new Unit[32];
   static boolean buttonsStale;
   static int cachedItemMode;
   static int cachedUnitElement;
   static int[] camera = new int[2];
   static int cameraLeft;
   static int[] cameraLimits = new int[4];
   static Unit cameraLock;
   static int cameraMaxX;
   static int cameraMaxY;
   static int cameraMinX;
   static int cameraMinY;
   static int cameraMode;
   static int cameraOffsetX;
   static int cameraOffsetY;
   static int[] cameraRect = new int[4];
   static boolean cameraScripted;
   static Object cameraTarget;
   static int cameraTargetX;
   static int cameraTargetY;
   static int cameraTop;
   static int cameraX;
   static int cameraY;
   static int camX;
   static int camY;
   static boolean canDelete;
   static int candidateIndex;
   static Object[] candidates = new Object[16];
   static int categoryAnim;
   static int[] categoryTable;
   static int chapter;
   static boolean cinematicMode;
   static int collectedCount;
   static Unit companion;
   /**
    * -1 means no choice is pending. runPurchaseBox resets it to -1 every frame after acting on it,
    * and runBox copies any value of 0 or more into boxChoice.
    */
   static int confirmChoice = -1;
   /**
    * One flag for every screen's box: the quit boxes of the title and menu, the list's store
    * question and the store's purchase box. runStore clears it on its first frame.
    */
   static boolean confirmShown;
   static boolean cornerLeft;
   static boolean cornerRight;
   static int currentLevel;
   static int currentMode;
   static int currentRegion;
   static int currentScreen;
   static int currentStage;
   static ScriptTrack currentTask;
   static int currentTrackId;
   static ScriptTrack cutscene;
   static boolean debugDraw;
   static boolean debugMode;
   static Animation2 dialog;
   static int dialogChoice;
   static boolean dialogOpen;
   static int distAbove;
   static int distBelow;
   static int distLeft;
   static int distRight;
   static int dragDelta;
   static boolean dragging;
   static int droppedTargets;
   static int edgeDirMask;
   static int edgeDistDir0;
   static int edgeDistDir2;
   static int edgeDistDir4;
   static int edgeDistDir6;
   static int effectCount;
   static BitmapFont[] effectSprites;
   static Unit[] enemies;
   static int enemyCount;
   static int[] enemyTypes;
   static boolean eventMode;
   static int[] extraSpriteIds;
   static boolean fireLocked;
   static int firstLevel;
   static Unit focusedUnit;
   static Unit focusUnit;
   static BitmapFont[] fonts = new BitmapFont[8];
   static boolean forceRefresh;
   static int frameTime;
   static boolean frozen;
   /**
    * Write it through changeGameState so that prevState follows. updateFrame compares it with the
    * value at the start of the frame to reset stateFrames.
    */
   static int gameState;
   static Animation2 globalDialog;
   static boolean godMode;
   static int gridMode;
   static int gridScrollX;
   static int gridScrollY;
   static boolean hasExtraButton;
   static boolean hasNextPage;
   /** The level's shots (kind-2 units), one list under the names its readers use. */
   static int hazardCount;
   /**
    * hazards, projectiles and bullets start as the same array, and registerUnit reassigns all
    * three together when the list grows, so they stay one list under three names.
    */
   static Unit[] hazards = bullets;
   static boolean heroPoseSetOneShown;
   static boolean heroPoseSetThreeShown;
   static boolean heroPoseSetTwoShown;
   static boolean hideHudInCutscene;
   static boolean hintsEnabled;
   static boolean inMenuScreen;
   static int keypadIndex;
   static int[] kindSpriteIds;
   static int lastStoreItem;
   static short[][][] layouts = new short[48][][];
   static boolean leavingStage;
   static boolean leftChosen;
   static boolean leftPressed;
   /**
    * In 8.8 fixed point, one screen in size. startLevel replaces it with the map's size, never
    * less than 480 x 320 pixels.
    */
   static int[] levelBounds = {0, 0, 480 << 8, 320 << 8};
   static int levelHighlight;
   static int levelId = -1;
   static int levelIndex;
   static int levelInfo;
   static int[] levelList;
   static int levelScore;
   static int[] linkedSpriteIds;
   static int listCount;
   static AnimListener listener;
   static int listScroll;
   static int listSpeed;
   static int listVisible;
   static int loadingStep;
   static boolean mapVisible;
   static int markedCount;
   /**
    * -1 while nothing is touched; runList sets it back to -1 after taking an entry, so one touch
    * chooses once.
    */
   static int menuIndex = -1;
   static int messageId = -1;
   static int mission;
   static int nearbyCount;
   static Unit[] nearbyUnits;
   static int nextState;
   static int npcCount;
   static Unit[] npcs;
   static int objectCount;
   static Unit[] objects;
   static int[] objectTypes;
   static int offscreenDirs;
   static int onlineState;
   static int optionAnim;
   static int optionScroll;
   static int optionTarget;
   static Object overlay;
   static boolean overlayDone;
   static int overlayLevel;
   static boolean overlayShown;
   static int[] padRect = new int[4];
   static Unit partner;
   static boolean pauseHidden;
   static boolean pauseLocked;
   static int pendingCount;
   static int pickedIndex;
   static boolean pickMode;
   static boolean pickupHintShown;
   static Unit pickupPopup;
   static PlayerController player;
   static boolean playerImmortal;
   static int prevCamX;
   static int prevCamY;
   static int previousMode;
   static int prevState;
   static int projectileCount;
   static Unit[] projectiles = bullets;
   static boolean promptActive;
   static int propCount;
   static Unit[] props;
   static boolean purchaseBusy;
   static int purchaseMode;
   static boolean purchaseStarted;
   static boolean purchasing;
   static MapCell respawnPoint;
   static boolean restoreBusy;
   static boolean rightPressed;
   static int savedJumpClass;
   static int[] savedSlots;
   static int savedSpeedClass;
   static int screenFadeTicks;
   static int screenMode;
   static int[] screenRect = new int[4];
   static int[] screenSize = {0, 0, 480, 320};
   static Unit scriptedActor;
   static Unit scrollLock;
   static int scrollPos;
   static int scrollSpeed;
   static int secretsFound;
   static int secretsSaved;
   static Unit selectedUnit;
   static Animation2 sequence;
   static boolean sequenceActive;
   static int shortcutIndex;
   static boolean shortcutPressed;
   static boolean skipMenu;
   static int[] slotFlags;
   static int spawnedCount;
   static int[] spriteGroups;
   static int[] spriteIds;
   static int[] spriteIndexByKind;
   static BitmapFont[] sprites = new BitmapFont[66];
   static BitmapFont[] spriteSets;
   static BitmapFont[] spriteTemplates;
   static int state;
   static int stateDirty;
   static int storeCategory;
   static int storeFocus;
   static int storeItem;
   static int storeOption;
   static int storeProduct;
   static int storeScroll;
   static boolean storeUnlocked;
   static int subSteps;
   static int taskId;
   static boolean taskPending;
   static boolean teleported;
   static int[] tempRect = new int[4];
   static boolean timerFrozen;
   static int timeScale = 1;
   static byte[][][] trackData;
   static int[] trackIds;
   static boolean tutorialBlocking;
   static boolean tutorialDone;
   static int tutorialPhase;
   static boolean tutorialPopup;
   static int tutorialStep;
   static boolean tutorialWaiting;
   static int[] typeTable;
   static int unitCount;
   /**
    * units and allUnits name the same array; registerUnit and leaveLevel always assign both.
    */
   static Unit[] units = allUnits;
   static boolean unitsChanged;
   static boolean[] used = new boolean[0];
   static boolean useRequested;
   static boolean useSubSteps;
   static boolean useTimeScale;
   static int[] viewRect = new int[4];
   static int watchCount;
   static Unit[] watchList;
   static int waterFlag;
   /**
    * startLevel makes this the same array object as levelBounds.
    */
   static int[] worldBounds = {0, 0, 480 << 8, 320 << 8};

   public GameEngine(Object platform, Object display) {
      super(platform, display);
      // instance is set before the push router is told of this engine, so the static calls already
      // reach it.
      instance = this;
      // This assigns the static display field. The constructor parameter of the same name goes
      // only to super.
      GameEngine.display = new EventTracker(appHost, Platform.VERSION, Platform.gameCode);
      // The push router hands its data to this engine; a tapped notification's data that came
      // before it (a cold start) waits in the receiver.
      ResolutionRouter.setHandler480x320(this);
      dispatch(PushNotificationReceiver.buildHashtableFromBundle(PushNotificationReceiver.getLaunchData()));
   }

   // ---------------------------------------------------------------- start and teardown

   /**
    * Loads the saved progress (record "save": the stock, then the upgrade levels, one byte each,
    * then 1 when the sound is off, the highest level unlocked, the player's slot element and mode,
    * then the coins (4 bytes, low first)).
    */
   void loadData() {
      byte[] saved = readFileBytes("save");
      if (saved != null) {
         // end is 96: 32 stock bytes, then 64 upgrade bytes. Each field after it is read only when
         // the record is long enough, so a shorter record loads with defaults.
         int end = stock.length + upgrades.length;
         soundMuted = saved.length > end && saved[end] == 1;
         unlockedLevel = saved.length > end + 1 ? saved[end + 1] : 0;
         // The element and the mode are both read only when byte 99 exists.
         cachedUnitElement = saved.length > end + 3 ? saved[end + 2] : 0;
         cachedItemMode = saved.length > end + 3 ? saved[end + 3] : 0;
         // The coins need all four bytes 100..103, so the record must be longer than 103;
         // otherwise the game starts with 500.
         coins = saved.length > end + 7 ? readIntAt(saved, end + 4) : START_COINS;
         // Each count is a single signed byte, so only values from -128 to 127 survive a save and
         // load unchanged.
         for (int i = 0; i < saved.length && i < stock.length + upgrades.length; i++) {
            if (i < stock.length) {
               stock[i] = saved[i];
            } else {
               upgrades[i - stock.length] = saved[i];
            }
         }
      }
   }

   /** Writes what loadData reads. */
   static void saveData() {
      int end = stock.length + upgrades.length;
      // The record is the 96 counts, four single bytes, and a four-byte coin count: 104 bytes in
      // all.
      byte[] data = new byte[end + 8];
      for (int i = 0; i < end; i++) {
         data[i] = (byte) (i < stock.length ? stock[i] : upgrades[i - stock.length]);
      }
      data[end] = (byte) (soundMuted ? 1 : 0);
      data[end + 1] = (byte) unlockedLevel;
      data[end + 2] = (byte) cachedUnitElement;
      data[end + 3] = (byte) cachedItemMode;
      // The coins go to bytes 100..103, where loadData's readIntAt looks for them.
      writeInt(data, end + 4, coins);
      writeFileBytes("save", data);
   }

   /** Loads the text, fonts, sprite banks, script tracks and sounds after the save data. */
   static void initData() {
      initRenderState();
      // Each optional pack is checked with hasData first, so a missing asset leaves the default
      // instead of failing to load.
      if (hasData("/text")) {
         loadStrings("/text", 0);
      }
      if (hasData("/sine")) {
         loadSineTable("/sine", 0, 0);
      }
      // fonts is replaced by a 66-slot bank whose slots past the pack's entries stay null, which
      // is why char maps are set only on non-null fonts.
      fonts = loadBank("/fonts");
      if (hasData("/fontmaps")) {
         // Entry i maps the characters of font i to its glyphs.
         openResource("/fontmaps");
         // The loop stops at whichever runs out first, the font slots or the map entries.
         for (int i = 0; i < fonts.length && i < getEntryCount(); i++) {
            if (fonts[i] != null) {
               fonts[i].setCharMap((short[]) readObject(i));
            }
         }
         closeResources();
      }
      sprites = loadBank("/sprites");
      if (hasData("/remaps")) {
         // Entry i holds sprite bank i's module remaps: a count, then per remap its index, its
         // pair count and the pairs (drawGlyphRect's format).
         openResource("/remaps");
         for (int i = 0; i < sprites.length && i < getEntryCount(); i++) {
            byte[] data = readChunk(i);
            // p walks the remaps after the count byte. For example, with data 1, 5, 2 followed by
            // 8 bytes, there is one remap with index 5 and two pairs; the 8 bytes are copied from
            // offset 3, and p moves to 11.
            for (int p = 1, n = 0; n < (data[0] & 255); n++) {
               byte[] pairs = new byte[(data[p + 1] & 255) * 4];
               System.arraycopy(data, p + 2, pairs, 0, pairs.length);
               sprites[i].drawGlyphRect(data[p] & 255, pairs);
               p += 2 + pairs.length;
            }
         }
         closeResources();
      }
      if (hasData("/layouts")) {
         // Entry l is layout l: an element count, then per element a value count and the values
         // ([2] x, [3] y, [5] sprite bank, [6] height, [7] frame), all shorts.
         openResource("/layouts");
         // Shorts are read from byte offsets. With values 2 | 3 a b c | 1 d, the layout has two
         // elements: the first holds a, b and c from offset 4, and the second's count is read at
         // offset 10.
         for (int l = 0; l < layouts.length && l < getEntryCount(); l++) {
            byte[] data = readChunk(l);
            layouts[l] = new short[readShortAt(data, 0)][];
            for (int e = 0, i = 2; e < layouts[l].length; e++) {
               layouts[l][e] = new short[readShortAt(data, i)];
               i += 2;
               for (int k = 0; k < layouts[l][e].length; k++, i += 2) {
                  layouts[l][e][k] = readShortAt(data, i);
               }
            }
         }
         closeResources();
      }
      // The game's tables, entries of "/kinds" in this order; a table the pack lacks stays empty
      // (0, or -1 where -1 means none).
      int[][] tables = new int[13][];
      if (hasData("/kinds")) {
         openResource("/kinds");
         for (int i = 0; i < tables.length && i < getEntryCount(); i++) {
            tables[i] = (int[]) readObject(i);
         }
         closeResources();
      }
      // The second argument is the fallback table's size and the third its fill value. Without a
      // "/kinds" pack every table is a fallback; for example, kindSpriteIds becomes 100 entries of
      // -1.
      kindSpriteIds = table(tables[0], 100, -1);
      spriteIds = table(tables[1], 64, 0);
      spriteGroups = table(tables[2], 66, 0);
      spriteIndexByKind = table(tables[3], 256, -1);
      objectTypes = table(tables[4], 256, 0);
      enemyTypes = table(tables[5], 256, 0);
      typeTable = table(tables[6], 256, 0);
      categoryTable = table(tables[7], 256, 0);
      animationIds = table(tables[8], 32, 0);
      linkedSpriteIds = table(tables[9], 256, 0);
      extraSpriteIds = table(tables[10], 0, 0);
      slotFlags = table(tables[11], 16, 0);
      // A chapter's level list: without data, the seven entries the touch layer places (L34/37-43).
      levelList = table(tables[12], 7, 0);
      // The levels' types (getLevelType).
      levelCount();
      // Unit's attack values: a row per kind group (0..8), four columns ([0] health, [1] damage) per
      // unit level. Entry r of "/attacks" is row r; a row the pack lacks stays zeros.
      Unit.attackTable = new int[9][1024];
      if (hasData("/attacks")) {
         openResource("/attacks");
         for (int row = 0; row < 9 && row < getEntryCount(); row++) {
            int[] values = (int[]) readObject(row);
            // A row must hold at most 1024 values; a shorter row leaves the rest of its columns at
            // zero.
            System.arraycopy(values, 0, Unit.attackTable[row], 0, values.length);
         }
         closeResources();
      }
      trackIds = new int[0];
      trackData = new byte[0][][];
      if (hasData("/tracks")) {
         // Entry 0 lists the track ids (shorts); entry i + 1 is track i, its commands each prefixed
         // by their byte length.
         openResource("/tracks");
         byte[] ids = readChunk(0);
         // Each id takes two bytes, so a single trailing byte is ignored, and track i's data is
         // entry i + 1.
         trackIds = new int[ids.length / 2];
         trackData = new byte[trackIds.length][][];
         for (int i = 0; i < trackIds.length; i++) {
            trackIds[i] = readShortAt(ids, i * 2);
            trackData[i] = splitRecords(readChunk(i + 1));
         }
         closeResources();
      }
      TileMapManager.initTables(0, 480, 320, 0);
      TileMapManager.initSoundSystem(0);
      if (hasData("/sounds")) {
         // Entry i is sound id i, its first byte the content type.
         openResource("/sounds");
         // Only sounds 0..60 are loaded here. loadSound fetches a single sound on its own later.
         for (int i = 0; i < 61 && i < getEntryCount(); i++) {
            byte[] sound = readChunk(i);
            byte[] body = new byte[sound.length - 1];
            System.arraycopy(sound, 1, body, 0, body.length);
            TileMapManager.loadSound(body, sound[0], i, false, 0);
         }
         closeResources();
      }
   }

   private static int[] table(int[] loaded, int size, int none) {
      // A loaded table is returned as it is, whatever its length; only a missing one gets the
      // fallback size.
      if (loaded != null) {
         return loaded;
      }
      int[] empty = new int[size];
      java.util.Arrays.fill(empty, none);
      return empty;
   }

   /** The data file is in the assets. */
   static boolean hasData(String path) {
      java.io.InputStream in = getResourceStream(GameEngine.class, path);
      if (in == null) {
         return false;
      }
      // The stream is opened only to learn whether the asset exists. A failure to close it still
      // counts as present.
      try {
         in.close();
      } catch (java.io.IOException ignored) {
      }
      return true;
   }

   /** One BitmapFont per entry of the pack; an empty array when the pack is not there. */
   private static BitmapFont[] loadBank(String path) {
      // The bank always has 66 slots, even without the pack, where all of them stay null. Entries
      // of the pack past 66 are ignored.
      BitmapFont[] bank = new BitmapFont[66];
      if (hasData(path)) {
         openResource(path);
         for (int i = 0; i < bank.length && i < getEntryCount(); i++) {
            bank[i] = new BitmapFont();
            bank[i].load(readChunk(i), 0);
            // The units pick module remaps 0..15 (1 when highlighted); each starts as no swap.
            for (int remap = 0; remap < 16; remap++) {
               bank[i].drawGlyphRect(remap, null);
            }
         }
         closeResources();
      }
      return bank;
   }

   /** Splits byte records that each start with their length (one byte). */
   private static byte[][] splitRecords(byte[] data) {
      int count = 0;
      // Two passes: the first counts records by jumping length + 1 bytes each time, and the second
      // copies them. For example, 2 a b 1 c gives the records {a, b} and {c}.
      for (int i = 0; i < data.length; i += (data[i] & 255) + 1) {
         count++;
      }
      byte[][] records = new byte[count][];
      for (int i = 0, n = 0; n < count; n++) {
         records[n] = new byte[data[i] & 255];
         System.arraycopy(data, i + 1, records[n], 0, records[n].length);
         i += records[n].length + 1;
      }
      return records;
   }

   /** Frees what the level holds. GloftSPHF calls it when the activity is destroyed. */
   static void shutdown() {
      // saveData reads only the progress statics (stock, upgrades, coins, unlock and settings),
      // which leaveLevel does not touch, so the order does not change what is saved.
      leaveLevel();
      saveData();
      // After this, the static calls that go through instance find null, and gameState 0 makes the
      // next engine start from loading.
      instance = null;
      touchLayer = null;
      gameState = STATE_LOADING;
      stateFrames = 0;
   }

   /** Frees the resource group GloftSPHF names at teardown: its sound is released. */
   static void changeState(int group) {
      TileMapManager.releaseSound(group);
   }

   /** Stores the result code of a load or IAP task for the frame loop. */
   static void setResult(int code) {
      result = code;
   }

   // ---------------------------------------------------------------- push hand-off

   /** Push data delivered when the game was opened from a notification. */
   public void dispatch(Hashtable data) {
      // Any earlier push data is replaced; null is stored as it is.
      pushData = data;
   }

   /** A push request's result (PushNotificationReceiver.notifyListener). */
   public void dispatch(int requestType, int result, Hashtable data) {
      pushRequestType = requestType;
      pushResult = result;
      pushResultData = data;
   }

   // ---------------------------------------------------------------- the frame loop

   @Override
   protected void pointerPressed(int x, int y) {
      super.pointerPressed(x, y);
      // The touch layer is null until the first updateFrame creates it, so touches before then
      // reach only GLLib.
      if (touchLayer != null) {
         touchLayer.onTouchPress(x, y);
      }
   }

   @Override
   protected void pointerDragged(int x, int y) {
      super.pointerDragged(x, y);
      if (touchLayer != null) {
         touchLayer.onTouchMove(x, y);
      }
   }

   @Override
   protected void pointerReleased(int x, int y) {
      super.pointerReleased(x, y);
      if (touchLayer != null) {
         touchLayer.onTouchRelease(x, y);
      }
   }

   /** One frame: the touch layer, the state the game is in, the tracker and the sound queue. */
   void updateFrame() {
      if (touchLayer == null) {
         // The touch layer is created on the first frame, once the constructor has finished.
         touchLayer = MenuInputHandler.getInstance(this);
      }
      // The touch layer runs before the state handler, so the menuIndex, confirmChoice and pressed
      // flags it writes are read in the same frame.
      touchLayer.update();
      // The frame's time step, as the player reads it.
      frameTime = frameDeltaMs;
      int before = gameState;
      switch (gameState) {
         case STATE_LOADING:
            runLoading();
            break;
         case STATE_TITLE:
            runTitle();
            break;
         case STATE_RESULT:
            runResult();
            break;
         case STATE_MENU:
            runMenu();
            break;
         case STATE_LIST:
            runList();
            break;
         case STATE_LEVEL:
            runLevel();
            break;
         case STATE_STORE:
            runStore();
            break;
         default:
            // A screen this engine does not draw returns to the menu on select.
            if (isKeyPressed(16416)) {
               changeGameState(STATE_MENU);
            }
            drawScreen(0x202040, null);
      }
      // The new state's first frame sees stateFrames 0, because a handler that changes gameState
      // resets the count here. runLoading and runStore do their set-up on that frame.
      stateFrames = before == gameState ? stateFrames + 1 : 0;
      if (display != null) {
         display.tick(frameDeltaMs);
      }
      TileMapManager.processSoundQueue();
   }

   static void changeGameState(int next) {
      prevState = gameState;
      // stateFrames is not reset here. A change and a change back within one frame therefore look
      // like no change to updateFrame.
      gameState = next;
   }

   /**
    * Loading: the first frame starts DelayedResultTask, which loads the save and
    * the data and then reports its result; the title follows. With IAP on, SilentReadyTask then
    * reports the silent purchase set-up as ready.
    */
   private void runLoading() {
      if (stateFrames == 0) {
         // result is cleared before the thread starts, so a code left from an earlier run cannot
         // end the loading early.
         result = 0;
         initIap(SHOP_PROFILE);
         new Thread(new DelayedResultTask(this)).start();
      }
      drawScreen(0x000000, "Loading");
      // Any non-zero code ends loading; the title is drawn from the next frame on.
      if (result != 0) {
         if (isIapEnabled()) {
            new Thread(new SilentReadyTask(this)).start();
         }
         changeGameState(STATE_TITLE);
      }
   }

   /**
    * The title: select (5, fire, or a tap, which the touch layer sends as key 53) opens the main
    * menu; the right softkey (or BACK) asks whether to quit (layout 2's box, region 0 yes).
    */
   private static void runTitle() {
      drawScreen(0x103060, null);
      drawWord(getStringByIndex(400), 240, 160);
      // While the box is up, the title's own keys are not tested, so select answers the box
      // instead of opening the menu.
      if (confirmShown) {
         // runBox returns -1 while the box stays open, so only a yes (1) acts. A no (0) simply
         // closes the box and the title goes on.
         if (runBox(2, 6, 7, 401) == 1) {
            resetState();
         }
      } else if (isKeyPressed(65536)) {
         openBox();
      } else if (isKeyPressed(16416)) {
         // The menu opens on Play.
         menuChoice = 0;
         changeGameState(STATE_MENU);
      }
   }

   /**
    * The level's result (the touch layer's full-screen tap); select goes back to the level list,
    * its entry chosen again (its info and best score as the level left them).
    */
   private static void runResult() {
      drawScreen(0x301010, null);
      drawWord(getStringByIndex(levelWon ? 417 : 418), 240, 140);
      drawWord(getStringByIndex(419) + " " + score, 240, 180);
      if (isKeyPressed(16416)) {
         // Choosing the entry again reloads its unlock state and best score, which finishLevel may
         // have raised.
         chooseEntry(levelHighlight);
         changeGameState(STATE_LIST);
      }
   }

   /**
    * The main menu: layout 9's buttons as the touch layer registers them (menuIndex 0 Play, 1
    * Store, 2 Sound, 3 and 4 no entry, 5 Quit, which fires the right softkey). A touch or up/down
    * chooses, select takes the entry; Quit and the right softkey (or BACK) ask first (layout 12's
    * box, region 1 yes).
    */
   private static void runMenu() {
      // A touched button arrives in menuIndex, which the touch layer clears while nothing is touched.
      if (menuIndex >= 0 && menuIndex != 3 && menuIndex != 4) {
         menuChoice = menuIndex;
      }
      drawScreen(0x204020, null);
      drawElement(9, 5, 0, 0, menuChoice == 0 ? 1 : 0, getStringByIndex(402));
      // Without the extra button L9/8 the touch layer moves L9/6 down by half of L9/5's height.
      drawElement(9, 6, 0, hasExtraButton ? 0 : getLayoutHeight(9, 5) / 2, menuChoice == 1 ? 1 : 0, getStringByIndex(403));
      // When muted and not chosen, the Sound button is drawn in state 2, its off look, and its
      // label switches between strings 404 and 405.
      drawElement(9, 7, 0, 0, menuChoice == 2 ? 1 : soundMuted ? 2 : 0, getStringByIndex(soundMuted ? 405 : 404));
      drawElement(9, 11, 0, 0, menuChoice == 5 ? 1 : 0, getStringByIndex(406));
      if (confirmShown) {
         if (runBox(12, 5, 7, 401) == 1) {
            // The loop ends and the activity is told to finish.
            resetState();
         }
         return;
      }
      if (isKeyPressed(1024)) {
         // Up from Quit (5) goes to Sound (2), skipping 3 and 4, and stays at 0 from Play. Down
         // goes 0, 1, 2, then 5, and stays at 5.
         menuChoice = menuChoice == 5 ? 2 : Math.max(0, menuChoice - 1);
      }
      if (isKeyPressed(2048)) {
         menuChoice = menuChoice >= 2 ? 5 : menuChoice + 1;
      }
      // && binds tighter than ||, so this reads: the right softkey, or select while Quit is
      // chosen.
      if (isKeyPressed(65536) || isKeyPressed(16416) && menuChoice == 5) {
         openBox();
      } else if (isKeyPressed(16416)) {
         if (menuChoice == 0) {
            openList();
         } else if (menuChoice == 1) {
            changeGameState(STATE_STORE);
         } else {
            // Only Sound gets here: Quit opened the box above, and 3 and 4 are never chosen.
            soundMuted = !soundMuted;
            // Muting restarts the sound system; unmuting only clears the flag.
            if (soundMuted) {
               TileMapManager.restartSound();
            }
            // The mute flag is byte 96 of the save record, so it is written at once.
            saveData();
         }
      }
   }

   // ---------------------------------------------------------------- the store (state 31)

   /**
    * The store: the six categories (layout 35 elements 63-68), the chosen category's items (149 +
    * i, moved by storeScroll) with their names and prices from the shop profile, the coin and gem
    * rows, the buy button (7), the arrows (53, 55) and the purchase box (layout 40) laid out for the
    * billing state (bj). The touch layer writes storeCategory, storeItem, left/rightPressed,
    * confirmChoice and purchaseStarted; the keys do the same: left/right change the category,
    * up/down the item, select or 0 (the centre softkey's button) open the box for an item not
    * owned, the right softkey or BACK closes the box or leaves. A category shows after categoryAnim's frames, which the touch layer restarts.
    */
   private void runStore() {
      if (stateFrames == 0) {
         confirmShown = false;
         boxReopen = false;
         // categoryAnim starts at 10, the settled value, so the first category's items show at
         // once. After a category change the count restarts from 0, and the items stay hidden
         // until it climbs back to 10.
         categoryAnim = 10;
      }
      if (confirmShown) {
         runPurchaseBox();
      } else if (boxReopen) {
         boxReopen = false;
         confirmShown = true;
      } else {
         // Input is ignored while a category animates. step is +1 for right, -1 for left and 0
         // when both or neither are pressed.
         int step = categoryAnim < 10 ? 0 : (isKeyPressed(8192) || rightPressed ? 1 : 0) - (isKeyPressed(4096) || leftPressed ? 1 : 0);
         if (step != 0) {
            // As a touched category: its first item, and the touch layer lays the items out again.
            storeCategory = (storeCategory + step + 6) % 6;
            storeItem = 0;
            // The last two categories start with their items moved 208 px left; the other four
            // start unscrolled.
            storeScroll = storeCategory < 4 ? 0 : -208;
            categoryAnim = 0;
            MenuInputHandler.dirty = true;
         }
         if (isKeyPressed(1024) && storeItem > 0) {
            storeItem--;
         }
         if (isKeyPressed(2048) && storeItem < getItemCount(storeCategory) - 1) {
            storeItem++;
         }
         // This is worked out again every frame and is -1 for a place the shop does not have.
         storeProduct = storeItemAt(storeCategory, storeItem);
         // 16416 | 1 is select or the 0 key. An owned item or an empty place (-1) opens nothing.
         // boxKind records the billing state, so the buttons match it.
         if (isKeyPressed(16416 | 1) && categoryAnim >= 10 && storeProduct >= 0 && !isOwned(storeProduct)) {
            confirmShown = true;
            boxKind = bj();
            boxChoice = 0;
         } else if (isKeyPressed(65536)) {
            changeGameState(STATE_MENU);
         }
      }
      // The touch arrows count once: they are cleared after every frame, whether they were used or
      // not.
      leftPressed = false;
      rightPressed = false;
      categoryAnim = Math.min(10, categoryAnim + 1);
      drawStore();
   }

   /**
    * The purchase box: with coins (confirmChoice 1) the item's coin price is paid and the item is
    * owned; for cash (purchaseStarted) the billing hub buys it, polled each frame, and the item is
    * owned only when the hub has it bought; otherwise the box says it was not paid. Other choices
    * close the box, or cancel a purchase that runs.
    */
   private void runPurchaseBox() {
      // boxChoice indexes this array, so its length limits the up and down keys.
      int[] buttons = boxButtons();
      if (isKeyPressed(1024) && boxChoice > 0) {
         boxChoice--;
      }
      if (isKeyPressed(2048) && boxChoice < buttons.length - 1) {
         boxChoice++;
      }
      // In the ready state the buttons are 4, 8 and 9: index 0 pays with coins, 1 starts a cash
      // purchase and 2 closes the box.
      if (isKeyPressed(16416)) {
         // The button the keys are on does what the touch layer does for a tap on it.
         if (boxChoice == 0) {
            confirmChoice = 1;
         } else if (boxChoice == 1 && boxKind == IapManager.STATE_READY) {
            purchaseStarted = true;
         } else {
            confirmChoice = 0;
         }
      } else if (isKeyPressed(65536)) {
         confirmChoice = 0;
      }
      // purchaseStarted is used up at once, so one press starts exactly one cash purchase.
      if (purchaseStarted) {
         purchaseStarted = false;
         buyWithCash(storeProduct);
      }
      updateIap();
      boolean busy = isIapBusy();
      // purchaseBusy holds last frame's busy flag, so the item is granted on the frame the hub
      // goes from busy to idle with it bought.
      if (purchaseBusy && !busy && isIapItemBought(storeProduct)) {
         own(storeProduct);
         confirmShown = false;
      }
      purchaseBusy = busy;
      purchasing = busy;
      // With coins chosen, the price is paid only when coins cover it. Otherwise the box stays
      // open and nothing is taken.
      int price = (int) getIapPrice(0, storeProduct, "Coin");
      // A no or close while the hub is busy cancels the purchase but keeps the box open. The same
      // choice while idle just closes the box.
      if (confirmChoice == 0 && busy) {
         cancelIap();
      } else if (confirmChoice == 1 && boxKind != IapManager.STATE_FAILED && !busy) {
         if (coins >= price) {
            coins -= price;
            own(storeProduct);
            confirmShown = false;
         }
      } else if (confirmChoice >= 0 && !busy) {
         confirmShown = false;
      }
      // Used up every frame, so a choice acts only once.
      confirmChoice = -1;
      if (!confirmShown && bj() == IapManager.STATE_FAILED) {
         // The failure was shown: the hub is ready for the next purchase.
         resetIap();
      } else if (confirmShown && bj() != boxKind) {
         confirmShown = false;
         boxReopen = true;
         boxKind = bj();
         boxChoice = 0;
      }
   }

   /** The purchase box's buttons (layout 40 elements) for its billing state, as the touch layer lays them out. */
   private static int[] boxButtons() {
      // Busy gives 4 and 8, failed gives 5 and 11, off gives 4 and 9, and any other state, ready
      // included, gives 4, 8 and 9.
      return boxKind == IapManager.STATE_BUSY ? new int[] {4, 8} : boxKind == IapManager.STATE_FAILED ? new int[] {5, 11} : boxKind == IapManager.STATE_OFF ? new int[] {4, 9} : new int[] {4, 8, 9};
   }

   /** The item is owned (its upgrade level at least 1), kept in the save record. */
   static void own(int item) {
      // max keeps a higher upgrade level, and saving at once keeps a granted item even if the game
      // is killed straight after.
      upgrades[item] = Math.max(1, upgrades[item]);
      saveData();
   }

   /** The item number at place item of store category cat; -1 where the shop has none. */
   static int storeItemAt(int cat, int item) {
      // The shop is asked with a "category/place" key; for example, "2/0" is the first item of
      // category 2.
      return getIapIndex(cat + "/" + item);
   }

   /** Draws the store and, over it, the purchase box; texts from the text pack (TEXT_STORE on). */
   private void drawStore() {
      drawScreen(0x102030, null);
      drawWord(text(5) + " " + getBalance("Coin") + "   " + text(4) + " " + getGemCount(), 360, 14);
      for (int i = 0; i < 6; i++) {
         drawElement(35, 63 + i, 0, 0, i == storeCategory ? 1 : 0, text(i));
      }
      for (int i = 0, count = categoryAnim < 10 ? 0 : getItemCount(storeCategory); i < count; i++) {
         int item = storeItemAt(storeCategory, i);
         // Items use layout 35's elements from 149 on, and the whole row shifts by storeScroll.
         short[] e = layouts[35][149 + i];
         drawElement(35, 149 + i, storeScroll, 0, i == storeItem ? 1 : 0, null);
         // The name is drawn 9 px above the element's point, and the price or the owned label 9 px
         // below it.
         drawWord(getIapItemName(item, "Cash"), e[2] + storeScroll, e[3] - 9);
         drawWord(isOwned(item) ? text(12) : prices(item), e[2] + storeScroll, e[3] + 9);
      }
      drawElement(35, 7, 0, 0, 0, text(6));
      drawElement(35, 53, 0, 0, 0, getStringByIndex(420));
      drawElement(35, 55, 0, 0, 0, getStringByIndex(421));
      drawSoftkeys(null, getStringByIndex(410));
      if (confirmShown) {
         boolean busy = boxKind == IapManager.STATE_BUSY;
         dim();
         drawElement(40, 0, 0, 0, 0, null);
         drawWord(getIapItemName(storeProduct, "Cash"), 240, 115);
         drawWord(busy ? text(9) : boxKind == IapManager.STATE_FAILED ? text(10) : prices(storeProduct), 240, 140);
         int[] buttons = boxButtons();
         for (int i = 0; i < buttons.length; i++) {
            int e = buttons[i];
            // The coin button is drawn in its off look while the hub is busy or while coins fall
            // short of the coin price.
            boolean off = e == 4 && (busy || coins < getIapPrice(0, storeProduct, "Coin"));
            String word = e == 4 ? text(5) : e == 8 ? text(busy ? 8 : 7) : e == 9 ? text(8) : e == 5 ? text(11) : getStringByIndex(410);
            drawElement(40, e, 0, 0, off ? 2 : i == boxChoice ? 1 : 0, word);
         }
      }
   }

   /** An item's prices: in coins, then in cash. */
   private String prices(int item) {
      return getIapPrice(0, item, "Coin") + " " + text(5) + "  " + getCashPriceText(item);
   }

   /** Store text n (the strings from TEXT_STORE on: six categories, then the labels). */
   private static String text(int n) {
      // For example, text(5) is string 705, the coin label used on the balance line and the coin
      // button.
      return getStringByIndex(TEXT_STORE + n);
   }

   /** Opens the level list of the chapter, the last unlocked entry chosen and in view. */
   static void openList() {
      // firstLevel is the chapter's first stage: with 7 entries, chapter 1 starts at stage 7.
      firstLevel = chapter * levelList.length;
      // The highest unlocked stage of the chapter is chosen, clamped into the list: unlockedLevel
      // 9 in chapter 1 chooses entry 2.
      chooseEntry(clamp(unlockedLevel - firstLevel, 0, levelList.length - 1));
      // The chosen entry is brought into the third visible place: entry 4 gives 134 x -2 = -268.
      // Entries 0..2 give 0, and the cap keeps the last three entries filling the view.
      listScroll = -134 * clamp(levelHighlight - 2, 0, Math.max(0, levelList.length - 3));
      listSpeed = 0;
      changeGameState(STATE_LIST);
   }

   /** Entry i is chosen: its level id (two per chapter), info and score, as the touch layer sets them. */
   static void chooseEntry(int i) {
      levelHighlight = i;
      // The level id alternates by the entry's parity: even entries load pairMap[2 * chapter], odd
      // ones pairMap[2 * chapter + 1].
      levelId = findLevel(LevelData.pairMap[(chapter << 1) + i % 2]);
      levelInfo = getLevelInfo(chapter, firstLevel + i);
      // getLevelScore reads levelId, so levelId must be set before it.
      levelScore = getLevelScore();
   }

   /**
    * A chapter's level list (layout 34): the entries of levelList, 134 px apart, three in view.
    * Left/right (or up/down, or the arrows) choose, and the list scrolls (listSpeed px a frame) to
    * show the chosen entry; a touch chooses a shown one. Select (a tap) or the left softkey starts
    * the chosen level when it is unlocked, else message 549 asks whether to open the store
    * (layout 40's box, region 1 yes); the right softkey goes back to the main menu.
    */
   private static void runList() {
      if (player != null) {
         // Back from a level's exit area (Unit's switchScreen(8)).
         leaveLevel();
         saveData();
      }
      // The touched entry; the touch layer keeps menuIndex until it rebuilds, so it is taken once.
      if (menuIndex >= 0) {
         chooseEntry(menuIndex);
         menuIndex = -1;
      }
      // The count is at most 7 even for a longer levelList, to match the elements 37..43 that are
      // drawn.
      int count = Math.min(levelList.length, 7);
      // Left or up moves back and right or down moves forward; neither works while the box is up.
      if (!confirmShown && isKeyPressed(4096 | 1024) && levelHighlight != 0) {
         chooseEntry(Math.max(levelHighlight - 1, 0));
      }
      if (!confirmShown && isKeyPressed(8192 | 2048) && levelHighlight < count - 1) {
         chooseEntry(levelHighlight + 1);
      }
      // The scroll changes direction only on whole-entry steps. With entry 4 chosen at scroll 0,
      // first is 0 and 4 > 2, so the speed is -67. The scroll reaches -134 (first 1) and then -268
      // (first 2), where 4 > 4 fails and the list stops.
      if (listScroll % 134 == 0) {
         int first = -listScroll / 134;
         listSpeed = levelHighlight >= 0 && levelHighlight < first ? 67 : levelHighlight > first + 2 ? -67 : 0;
      }
      listScroll += listSpeed;
      drawScreen(0x202840, null);
      Graphics g = screenGraphics;
      if (g != null) {
         // Only the list's area (the touch layer's 33, 30, 420 x 380) shows entries.
         g.setClip(33, 30, 420, 290);
         for (int i = 0; i < count; i++) {
            // Each entry's state is 1 when chosen, 2 (off) when locked and 0 otherwise. Its label
            // uses the 1-based stage: entry 0 of chapter 1 reads 8.
            drawElement(34, 37 + i, listScroll, 0, i == levelHighlight ? 1 : getLevelInfo(chapter, firstLevel + i) == 0 ? 2 : 0, getStringByIndex(407) + " " + (firstLevel + i + 1));
         }
         g.setClip(0, 0, 480, 320);
      }
      if (levelHighlight >= 0) {
         // A locked entry shows string 408 instead of its best score.
         drawWord(levelInfo == 0 ? getStringByIndex(408) : getStringByIndex(409) + " " + levelScore, 240, 205);
      }
      drawElement(34, 218, 0, 0, isKeyHeld(4096) ? 1 : levelHighlight <= 0 ? 2 : 0, getStringByIndex(420));
      drawElement(34, 219, 0, 0, isKeyHeld(8192) ? 1 : levelHighlight >= count - 1 ? 2 : 0, getStringByIndex(421));
      drawSoftkeys(getStringByIndex(402), getStringByIndex(410));
      if (confirmShown) {
         // The question is messageId, which the locked-entry branch below sets to 549.
         if (runBox(40, 6, 12, messageId) == 1) {
            changeGameState(STATE_STORE);
         }
      } else if ((isKeyPressed(16416) || isKeyPressed(32768)) && levelHighlight >= 0) {
         if (levelInfo != 0) {
            // currentStage keeps the list position, which finishLevel uses for unlocking. levelId
            // is the pack entry that is loaded.
            currentStage = firstLevel + levelHighlight;
            startLevel(levelId);
         } else {
            messageId = 549;
            openBox();
         }
      } else if (isKeyPressed(65536)) {
         changeGameState(STATE_MENU);
      }
   }

   /** Opens the yes/no box of the screen, yes chosen. */
   static void openBox() {
      confirmShown = true;
      // The store's purchase box uses the same boxChoice as a button index, which is why runStore
      // sets it to 0 itself.
      boxChoice = 1;
   }

   /**
    * The yes/no box of a layout (panel element 0, the yes and no buttons) asking text question.
    * The touched button (confirmChoice, which the touch layer clears once the finger is up) or
    * left/right choose, select answers; the left softkey is yes, the right softkey no. Returns 1
    * yes, 0 no, -1 while the box stays.
    */
   private static int runBox(int layout, int yes, int no, int question) {
      if (confirmChoice >= 0) {
         boxChoice = confirmChoice;
      }
      if (isKeyPressed(4096)) {
         boxChoice = 1;
      }
      if (isKeyPressed(8192)) {
         boxChoice = 0;
      }
      dim();
      drawElement(layout, 0, 0, 0, 0, null);
      drawWord(getStringByIndex(question), 240, 130);
      drawElement(layout, yes, 0, 0, boxChoice == 1 ? 1 : 0, getStringByIndex(6));
      drawElement(layout, no, 0, 0, boxChoice == 0 ? 1 : 0, getStringByIndex(7));
      // Select answers with the chosen button. Without select, the left softkey answers yes and
      // the right softkey no, and select wins when pressed together with a softkey.
      int answer = isKeyPressed(16416) ? boxChoice : isKeyPressed(32768) ? 1 : isKeyPressed(65536) ? 0 : -1;
      // Any answer closes the box before returning, so callers only act on the value.
      if (answer >= 0) {
         confirmShown = false;
      }
      return answer;
   }

   /**
    * Draws a layout element's sprite frame (the one the touch layer measures, plus state: 0 idle,
    * 1 chosen or held, 2 off) at its point moved by dx, dy, with a word on it.
    */
   static void drawElement(int layout, int element, int dx, int dy, int state, String word) {
      short[] e = layouts[layout][element];
      if (screenGraphics != null) {
         // The frame drawn is the element's animation's first frame plus state, so each button's
         // idle, chosen and off looks must be consecutive frames of its sprite bank.
         sprites[e[5]].drawFrame(screenGraphics, sprites[e[5]].getGlyphType(e[7], 0) + state, e[2] + dx, e[3] + dy, 0);
         drawWord(word, e[2] + dx, e[3] + dy);
      }
   }

   /** Darkens the screen under a box: what it covers takes no touch. */
   static void dim() {
      if (screenGraphics != null) {
         // An alpha of 0x90 out of 0xFF blacks out a little over half of what lies beneath.
         setARGBColor(0x90000000);
         fillAlphaRect(screenGraphics, 0, 0, 480, 320);
      }
   }

   /** A text centred on x, y in the game's font. */
   static void drawWord(String text, int x, int y) {
      if (text != null && screenGraphics != null) {
         fonts[3].drawText(screenGraphics, text, x, y, 3);
      }
   }

   /** The softkey buttons where the touch layer places them (0, 275 and 400, 275; 80 x 45). */
   static void drawSoftkeys(String left, String right) {
      if (screenGraphics != null) {
         if (left != null) {
            // The labels sit at the centres of the 80 x 45 boxes: x 40 and 440, and y 297, which
            // is 275 plus 22.
            sprites[7].drawFrame(screenGraphics, 0, 40, 297, 0);
            drawWord(left, 40, 297);
         }
         sprites[7].drawFrame(screenGraphics, 0, 440, 297, 0);
         drawWord(right, 440, 297);
      }
   }

   /** Levels in the "/levels" pack (0 without it); keeps each level's type. */
   static int levelCount() {
      // The table is built only once. After that levelTypes is never null, so later calls just
      // return its length.
      if (levelTypes == null) {
         levelTypes = new int[0];
         if (hasData("/levels")) {
            openResource("/levels");
            levelTypes = new int[getEntryCount()];
            for (int i = 0; i < levelTypes.length; i++) {
               // A level's type is the first short of its entry, and each entry is read in full
               // just for that.
               levelTypes[i] = readShortAt(readChunk(i), 0);
            }
            closeResources();
         }
      }
      return levelTypes.length;
   }

   private static void drawScreen(int color, String text) {
      Graphics g = screenGraphics;
      if (g == null) {
         return;
      }
      g.setColor(color);
      g.fillRect(0, 0, 480, 320);
      if (text != null) {
         g.setColor(0xFFFFFF);
         g.drawString(text, 240, 160, 17);
      }
   }

   /**
    * Loads level n from the "/levels" pack. Its entry holds shorts (little-endian): the level type,
    * the map's columns and rows and the sprite bank of its tiles, then columns x rows bytes of map
    * tiles and as many bytes of the collision map (28-pixel tiles; padded to even), then the object
    * records, each a kind, a count and that many shorts (loadObject's data: [1] id, [2] x, [3] y
    * in pixels, [4]... by kind; kind 0 is the player).
    */
   static void startLevel(int n) {
      // Any running level is dropped first, so calling this again restarts the level.
      leaveLevel();
      // The chunk is read and the pack closed before parsing; everything after that works on this
      // copy.
      openResource("/levels");
      byte[] data = readChunk(n);
      closeResources();
      currentLevel = n;
      levelIndex = n;
      score = 0;
      leavingStage = false;
      // Tracking (eventParameters.xml): event 1 is a name and a value, event 2 a name and two values.
      display.recordEvent(1, 1, "level_start", "" + n);
      // Offset 0 holds the level type, which levelCount reads instead.
      int cols = readShortAt(data, 2);
      int rows = readShortAt(data, 4);
      mapBank = sprites[readShortAt(data, 6)];
      byte[] tiles = new byte[cols * rows];
      System.arraycopy(data, 8, tiles, 0, tiles.length);
      TileMapManager.allocateLayer(0);
      // initLayer gets the size as four bytes, low byte first: 40 columns and 12 rows give 40, 0,
      // 12, 0.
      TileMapManager.initLayer(0, new byte[] {(byte) cols, (byte) (cols >> 8), (byte) rows, (byte) (rows >> 8)}, tiles, null, mapBank, 0, 0, 0, 0);
      tileMap = new byte[rows][cols];
      int i = 8 + tiles.length;
      for (int row = 0; row < rows; row++, i += cols) {
         System.arraycopy(data, i, tileMap[row], 0, cols);
      }
      i += i & 1;
      // The bounds are at least one screen: a 10 x 8 map (280 x 224 px) still gets 480 x 320,
      // shifted left by 8 into fixed point.
      levelBounds = new int[] {0, 0, Math.max(480, cols * 28) << 8, Math.max(320, rows * 28) << 8};
      worldBounds = levelBounds;
      while (i + 4 <= data.length) {
         int kind = readShortAt(data, i);
         int length = readShortAt(data, i + 2);
         // Every record has at least 23 shorts, so readers of the fixed attribute slots never go
         // past its end, and slots the record does not fill stay 0.
         short[] record = new short[Math.max(23, length)];
         i += 4;
         for (int k = 0; k < length; k++, i += 2) {
            record[k] = readShortAt(data, i);
         }
         Unit.createActor(kind, record);
      }
      // Each unit's rects as its first paint would leave them, since the first tick reads them.
      for (int k = 0; k < unitCount; k++) {
         for (int rect = 0; rect < 4; rect++) {
            units[k].updateRect(rect);
         }
      }
      Unit.linkSpawnIds();
      Unit.resetIds();
      Unit.resetCounters();
      PlayerController.resetCamera();
      if (player != null) {
         // The camera is centred on the player: a player at pixel 600, 400 gives 360, 240, which
         // setCamera then clamps to the level.
         setCamera((player.posX >> 8) - 240, (player.posY >> 8) - 160);
      }
      changeGameState(STATE_LEVEL);
   }

   /** Drops the units and the script of the level. */
   static void leaveLevel() {
      if (activeTrack != null) {
         activeTrack.stop();
         activeTrack = null;
      }
      // A fresh 256-slot array is used instead of clearing the old one, and it is assigned under
      // both names.
      units = new Unit[256];
      allUnits = units;
      unitCount = 0;
      hazardCount = 0;
      projectileCount = 0;
      // The shot count is zeroed under all three of its names. Coins, stock, upgrades and unlocks
      // are left alone, since they belong to the save record.
      bulletCount = 0;
      player = null;
      dialog = null;
      globalDialog = null;
      currentTask = null;
      tileMap = null;
      bannerTicks = 0;
      waypoint = null;
      objectiveUnit = null;
      hudHidden = false;
      Unit.cooldown2 = 0;
      Unit.clearSortedList();
   }

   /**
    * A level frame: every unit ticks, the script runs, then the map, the units and the controls
    * are drawn. The left softkey (MENU, or the touch layer's region L15/9) pauses: the dialog (the
    * touch layer's dialog sub-state) says so and the level stands still until select (a tap) or
    * the left softkey again resumes; the right softkey then leaves the level, fading into the main
    * menu (nextState 13).
    */
   private static void runLevel() {
      // The keys held as the frame starts (the player may consume them), for the buttons' colours.
      int held = 0;
      for (int i = 0; i < keyState.length; i++) {
         held |= keyState[i] > 0 ? keyBits[i] : 0;
      }
      // Leaving waits for the fade to reach black. Then the level is dropped and the fade cleared,
      // so the menu is drawn unfaded.
      if (nextState == STATE_MENU) {
         if (isFadeDone()) {
            leaveLevel();
            clearScreenFade();
            nextState = 0;
            changeGameState(STATE_MENU);
            return;
         }
      } else if (dialog == null) {
         // The left softkey (or MENU) opens the pause dialog with text 411.
         if (isKeyPressed(32768)) {
            dialog = new Animation2();
            dialog.show(fonts[3], 411, 411, 0);
         }
      } else if (isKeyPressed(32768)) {
         dialog = null;
      } else if (isKeyPressed(65536)) {
         dialog = null;
         nextState = STATE_MENU;
         fadeScreen(fadeLevel, 127);
      }
      // Nothing ticks while paused or fading out, so units and scripts stand still while the
      // screen keeps drawing.
      if (dialog == null && nextState != STATE_MENU) {
         // The player's shots aim at its target; with none the aim rests on the player.
         aimCursor = player == null || player.target == null ? player : player.target;
         Unit.tickCooldowns();
         Unit.tickFreeze();
         for (int i = 0; i < unitCount; i++) {
            if (units[i] != null) {
               units[i].tick(false);
            }
         }
         // A finished unit is marked (flag 0x10000) and the list is told it changed.
         if (unitsChanged) {
            unitsChanged = false;
            // The walk goes backwards because removeUnit shifts later units down; a forward walk
            // would skip the unit right after each one removed.
            for (int i = unitCount - 1; i >= 0; i--) {
               if (units[i] != null && (units[i].flags & 0x10000) != 0) {
                  removeUnit(units[i]);
               }
            }
         }
         if (activeTrack != null) {
            activeTrack.update(frameDeltaMs);
         }
         if (currentTask != null) {
            currentTask.update(frameDeltaMs);
         }
         if (globalDialog != null) {
            globalDialog.update();
         }
      }
      if (dialog != null) {
         dialog.update();
         // Closed (select) and slid out: play goes on.
         if (!dialog.isLoaded()) {
            dialog = null;
         }
      }
      // The shake keeps counting down during a pause.
      if (shakeTicks > 0) {
         shakeTicks--;
      }
      if (fadeLevel != fadeTarget) {
         fadeLevel += fadeLevel < fadeTarget ? 8 : -8;
         if (Math.abs(fadeLevel - fadeTarget) < 8) {
            fadeLevel = fadeTarget;
         }
      }
      Graphics g = screenGraphics;
      if (g == null) {
         return;
      }
      g.setColor(0);
      g.fillRect(0, 0, 480, 320);
      // The shake moves only this frame's tile scroll; cameraX and cameraY themselves do not
      // change.
      int offsetX = shakeTicks > 0 ? randomRange(-shakeX, shakeX + 1) : 0;
      int offsetY = shakeTicks > 0 ? randomRange(-shakeY, shakeY + 1) : 0;
      TileMapManager.setScroll(0, cameraX + offsetX, cameraY + offsetY);
      if (mapBank != null) {
         TileMapManager.drawAll(g, 0);
      }
      for (int i = 0; i < unitCount; i++) {
         if (units[i] != null) {
            units[i].paint(g);
         }
      }
      drawHud(g);
      if (player != null) {
         drawLevelControls(g, held);
      }
      if (dialog != null) {
         dialog.render();
      } else if (globalDialog != null) {
         globalDialog.render();
      }
      if (dialog == null && activeTrack != null) {
         activeTrack.renderMenu(g);
      }
      if (fadeLevel > 0) {
         // Fade 127 is black; the alpha doubles the level.
         setARGBColor(Math.min(255, fadeLevel * 2) << 24);
         fillAlphaRect(g, 0, 0, 480, 320);
      }
      // The flash is drawn last, above the fade, and lasts one frame per tick.
      if (flashTicks > 0) {
         flashTicks--;
         setARGBColor(flashColor);
         fillAlphaRect(g, 0, 0, 480, 320);
      }
   }

   /**
    * The HUD the level's script shows, unless it hid the interface: the banner (its text on a dark
    * strip at the top, for a number of unpaused frames), the waypoint (a yellow square at its point, kept on the screen's edge when
    * the point is off it) and the objective marker (a red square over its unit's head while the unit
    * is in the level).
    */
   private static void drawHud(Graphics g) {
      // The banner counts down before hudHidden is tested, so frames with a hidden HUD still use
      // up its time.
      if (bannerTicks > 0 && dialog == null) {
         bannerTicks--;
      }
      if (hudHidden) {
         return;
      }
      if (bannerTicks > 0) {
         g.setColor(0x202020);
         g.fillRect(0, 0, 480, 30);
         fonts[3].drawText(g, getStringByIndex(bannerText), 240, 8, 17);
      }
      if (waypoint != null) {
         g.setColor(0xFFE000);
         // The square is kept inside the screen: a waypoint 100 px to the right of the view is
         // drawn against the right edge, from x 468 to 480.
         g.fillRect(clamp(waypoint[0] - cameraX, 6, 474) - 6, clamp(waypoint[1] - cameraY, 6, 314) - 6, 12, 12);
      }
      // A finished unit (flag 0x10000) has left the level.
      if (objectiveUnit != null && objectiveUnit.isActive() && (objectiveUnit.flags & 0x10000) == 0) {
         g.setColor(0xFF2020);
         // The square is drawn 70 px above the unit's point.
         g.fillRect(toScreenX(objectiveUnit.posX) - 6, toScreenY(objectiveUnit.posY) - 70, 12, 12);
      }
   }

   /**
    * The level's touch controls where the touch layer places them: the pad (centre 82, 239), pause
    * (L15/9, the left softkey's region), attack (L15/43, select), dash (L15/45, '#') and, in player
    * modes 1, 2 and auto, special (L15/41, '0'); the button of a held key is coloured. Paused,
    * the level is dimmed under pause and the right softkey (leave the level).
    */
   private static void drawLevelControls(Graphics g, int held) {
      // While paused, only the pause button and the right softkey are drawn over the dimmed level.
      if (dialog != null) {
         dim();
         drawElement(15, 9, 0, 0, 1, getStringByIndex(413));
         drawSoftkeys(null, getStringByIndex(412));
         return;
      }
      // 16010 is the four directions (15360) plus the diagonal keys 1, 3, 7 and 9 (2, 8, 128 and
      // 512), the keys the pad sends.
      g.setColor((held & 16010) != 0 ? 0x5070B0 : 0x303850);
      g.fillArc(7, 164, 150, 150, 0, 360);
      drawElement(15, 9, 0, 0, 0, getStringByIndex(413));
      drawElement(15, 43, 0, 0, (held & 16384) != 0 ? 1 : 0, getStringByIndex(414));
      drawElement(15, 45, 0, 0, (held & 524288) != 0 ? 1 : 0, getStringByIndex(415));
      if (player.isModeTwo() || player.isModeOne() || PlayerController.isAutoMode()) {
         drawElement(15, 41, 0, 0, (held & 1) != 0 ? 1 : 0, getStringByIndex(416));
      }
   }

   /**
    * The touch layer's in-level rects (x, y, w, h), set when it builds the level's screen: the
    * attack button's frame (L15/43; a pointer there is select) and the pad's area (2, 142).
    */
   static void refreshLayout() {
      short[] e = layouts[15][43];
      int frame = sprites[e[5]].getGlyphType(e[7], 0);
      int width = sprites[e[5]].getFrameWidth(frame);
      int height = sprites[e[5]].getFrameHeight(frame);
      // e[2], e[3] is the element's centre, so the rect starts half a frame to the left and up: a
      // 60 x 40 frame at 400, 250 gives 370, 230, 60, 40.
      actionRect = new int[] {e[2] - width / 2, e[3] - height / 2, width, height};
      padRect = new int[] {2, 142, 195, 195};
   }

   // ---------------------------------------------------------------- keys (the game's key bits)

   /**
    * The game's key bits of each GLLib key action: bit n is phone key n (32 the 5 key, 1 the 0
    * key, 2/8/128/512 the diagonal keys 1/3/7/9), 1024 up, 2048 down, 4096 left, 8192 right, 16384
    * fire (the 5 key's action is also fire: 16416), 32768 the left softkey (-6, and MENU), 65536
    * the right softkey (-7, and BACK; the cutscene skip), 524288 '#' (the dash). Action 0, a key
    * GLLib does not know, and '*' set none.
    */
   static final int[] keyBits = {0, 1024 | 4, 2048 | 256, 4096 | 16, 8192 | 64, 16416, 1, 2, 0, 8, 0, 0, 0, 128, 0, 512, 0, 524288, 65536, 32768, 32768, 65536, 0, 0, 32768};

   /** True when a key of the mask went down this frame. */
   static boolean isKeyPressed(int mask) {
      for (int i = 0; i < keyState.length; i++) {
         // As the three tests read it, keyState 1 is the frame of the press, a value above 0 means
         // held and a value below 0 means released. Any one key of the mask is enough.
         if ((mask & keyBits[i]) != 0 && keyState[i] == 1) {
            return true;
         }
      }
      return false;
   }

   /** True while a key of the mask is held. */
   static boolean isKeyHeld(int mask) {
      for (int i = 0; i < keyState.length; i++) {
         if ((mask & keyBits[i]) != 0 && keyState[i] > 0) {
            return true;
         }
      }
      return false;
   }

   /** True when a key of the mask was let go this frame. */
   static boolean isKeyReleased(int mask) {
      for (int i = 0; i < keyState.length; i++) {
         if ((mask & keyBits[i]) != 0 && keyState[i] < 0) {
            return true;
         }
      }
      return false;
   }

   /** A press of the mask within 8 frames of the one before. */
   static boolean isDoubleTapped(int mask) {
      // Every slot starts at -100, so the first press can never count as a double tap.
      if (lastPressFrame == null) {
         lastPressFrame = new int[keyState.length];
         for (int i = 0; i < keyState.length; i++) {
            lastPressFrame[i] = -100;
         }
      }
      for (int i = 0; i < keyState.length; i++) {
         if ((mask & keyBits[i]) != 0 && keyState[i] == 1) {
            // A press on frame 100 and another on 107 make a double tap. The slot then goes back
            // to -100, so a third press on 110 starts a new pair.
            boolean twice = frameCounter - lastPressFrame[i] <= 8;
            lastPressFrame[i] = twice ? -100 : frameCounter;
            if (twice) {
               return true;
            }
         }
      }
      return false;
   }

   /** Consumes the keys of the mask, so the same press is not handled again. */
   static void consumeKey(int mask) {
      for (int i = 0; i < keyState.length; i++) {
         if ((mask & keyBits[i]) != 0) {
            // Setting 0 hides the press from later tests this frame, and isKeyHeld also turns
            // false until GLLib records the key again.
            keyState[i] = 0;
         }
      }
   }

   /** The player is hit (the copies' onPlayerHit); its stagger holds it, and nothing shows more. */
   static void lockInput() {
   }

   /** The key mask of an input slot's mask; slot i is the game's key bit i. */
   static int mapKey(int mask) {
      return mask;
   }

   /** Direction 0..3 (up, down, left, right) of a key mask; -1 for none. */
   static int directionOf(int mask) {
      for (int dir = 0; dir < 4; dir++) {
         // 1024 << dir tests 1024, 2048, 4096 and 8192 in turn. A mask with both up and right
         // gives 0, because up is tested first.
         if ((mask & 1024 << dir) != 0) {
            return dir;
         }
      }
      return -1;
   }

   /** The first touch is down inside the box x, y, w, h. */
   static boolean isTouched(int x, int y, int w, int h) {
      // Only the first pointer is tested.
      return pointerX != null && !isSlotTwo(0) && (isSlotOne(0) || isSlotThree(0) || isSlotFour(0))
            && contains(x, y, w, h, pointerX[0], pointerY[0]);
   }

   /** Point px, py inside the box x, y, w, h (right and bottom edges outside). */
   static boolean contains(int x, int y, int w, int h, int px, int py) {
      // For example, a box 10 wide at x 0 takes x 0..9.
      return px >= x && px < x + w && py >= y && py < y + h;
   }

   // ---------------------------------------------------------------- rectangles and points

   /** Rects {l, t, r, b} that share area; touching edges do not overlap. */
   static boolean rectsOverlap(int[] a, int[] b) {
      return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
   }

   static boolean overlaps(int[] a, int[] b) {
      return rectsOverlap(a, b);
   }

   /** Point x, y inside rect {l, t, r, b}, edges included. */
   static boolean pointInRect(int x, int y, int[] rect) {
      // Unlike rectsOverlap, edges count here: x equal to rect[2] is inside.
      return x >= rect[0] && x <= rect[2] && y >= rect[1] && y <= rect[3];
   }

   static boolean isInside(int x, int y, int[] rect) {
      return pointInRect(x, y, rect);
   }

   static boolean rectContains(int x, int y, int[] rect) {
      return pointInRect(x, y, rect);
   }

   /** Outer fully contains inner. */
   static boolean rectContains(int[] outer, int[] inner) {
      return inner[0] >= outer[0] && inner[2] <= outer[2] && inner[1] >= outer[1] && inner[3] <= outer[3];
   }

   static boolean pointInBounds(int x, int y, int left, int top, int right, int bottom) {
      return x >= left && x <= right && y >= top && y <= bottom;
   }

   /** The unit's position lies in the rect. */
   static boolean unitInRect(Unit unit, int[] rect) {
      return pointInRect(unit.posX, unit.posY, rect);
   }

   static boolean isInside(Unit unit, int[] rect) {
      return unitInRect(unit, rect);
   }

   static boolean overlaps(Unit unit, int[] rect) {
      return unitInRect(unit, rect);
   }

   /** A null rect, or one with no width or no height. */
   static boolean isEmptyRect(int[] rect) {
      return rect == null || rect[0] == rect[2] || rect[1] == rect[3];
   }

   /** The rect (allocated when null) cleared to zeros. */
   static int[] prepareRect(int[] rect) {
      rect = rect != null ? rect : new int[4];
      clearRect(rect);
      return rect;
   }

   static int[] resetArray(int[] rect) {
      return prepareRect(rect);
   }

   static void clearRect(int[] rect) {
      if (rect != null) {
         rect[0] = rect[1] = rect[2] = rect[3] = 0;
      }
   }

   static int[] copyRect(int[] rect) {
      return new int[] {rect[0], rect[1], rect[2], rect[3]};
   }

   /** Grows dirty (allocated when null or empty) to take in rect; returns it. */
   static int[] unionRect(int[] dirty, int[] rect) {
      // An empty dirty rect is replaced by a copy instead of being grown, so callers must keep the
      // returned array.
      if (isEmptyRect(dirty)) {
         return copyRect(rect);
      }
      dirty[0] = Math.min(dirty[0], rect[0]);
      dirty[1] = Math.min(dirty[1], rect[1]);
      dirty[2] = Math.max(dirty[2], rect[2]);
      dirty[3] = Math.max(dirty[3], rect[3]);
      return dirty;
   }

   /** The segment x1, y1 - x2, y2 meets the box x, y, w, h. */
   static boolean segmentHitsRect(int x1, int y1, int x2, int y2, int x, int y, int w, int h) {
      // Both the clip test and the overlap of the bounding boxes must pass, and the box test
      // counts its edges as inside.
      return clipLineToRect(x1, y1, x2, y2, x, y, w, h) != 0
            && Math.max(x1, x2) >= x && Math.min(x1, x2) <= x + w && Math.max(y1, y2) >= y && Math.min(y1, y2) <= y + h;
   }

   static int midpoint(int a, int b) {
      // >> 1 rounds toward negative infinity: midpoint(-3, 0) is -2.
      return (a + b) >> 1;
   }

   static int clamp(int value, int min, int max) {
      return value < min ? min : (value > max ? max : value);
   }

   /** The value kept between two bounds given in either order. */
   static int clampTo(int value, int boundA, int boundB) {
      // Lets callers pass the bounds in either order; clamp itself needs min no greater than max.
      return clamp(value, Math.min(boundA, boundB), Math.max(boundA, boundB));
   }

   static boolean inRange(int value, int min, int max) {
      return value >= min && value <= max;
   }

   // ---------------------------------------------------------------- screen and world

   /** World x (8.8 fixed point) to a screen pixel. */
   static int toScreenX(int x) {
      // >> 8 drops the fraction before the camera is subtracted: world 25600 (100 px) with cameraX
      // 40 gives 60.
      return (x >> 8) - cameraX;
   }

   static int toScreenY(int y) {
      return (y >> 8) - cameraY;
   }

   /** Screen pixel to world x (8.8 fixed point). */
   static int screenToWorldX(int x) {
      // The result has no fraction: pixel 60 with cameraX 40 gives 25600.
      return (x + cameraX) << 8;
   }

   static int screenToWorldY(int y) {
      return (y + cameraY) << 8;
   }

   /** Length of a fixed-point vector, in fixed point (768 is 3 pixels). */
   static int vectorLength(int dx, int dy) {
      // Doubles keep the squares from overflowing int: dx 100000 squared is 10^10.
      return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
   }

   static int distance(int dx, int dy) {
      return vectorLength(dx, dy);
   }

   /** Distance in pixels between two fixed-point points. */
   static int pointDistance(int x1, int y1, int x2, int y2) {
      // Shifting after the square root keeps precision: points 768 and 1024 apart give a length of
      // 1280, which is 5 px.
      return vectorLength(x2 - x1, y2 - y1) >> 8;
   }

   static int distance(int x1, int y1, int x2, int y2) {
      return pointDistance(x1, y1, x2, y2);
   }

   /** Distance in pixels between two units' positions. */
   static int unitDistance(Unit a, Unit b) {
      return pointDistance(a.posX, a.posY, b.posX, b.posY);
   }

   static int distance(Unit a, Unit b) {
      return unitDistance(a, b);
   }

   /** The unit's position is in the view. */
   static boolean isVisible(Unit unit) {
      // viewRect is set by setCamera, so this is only as current as the last camera move.
      return pointInRect(unit.posX, unit.posY, viewRect);
   }

   /** Places the camera's top left at pixel x, y inside the level. */
   static void setCamera(int x, int y) {
      // max keeps the upper bound at least as large as the lower one, so a level no wider than the
      // screen pins the camera at 0. A 1400-px level allows x from 0 to 920.
      cameraX = clamp(x, levelBounds[0] >> 8, Math.max(levelBounds[0] >> 8, (levelBounds[2] >> 8) - 480));
      cameraY = clamp(y, levelBounds[1] >> 8, Math.max(levelBounds[1] >> 8, (levelBounds[3] >> 8) - 320));
      // camera and viewRect keep the same position in fixed point for the callers that work in it.
      camera[0] = cameraX << 8;
      camera[1] = cameraY << 8;
      viewRect[0] = cameraX << 8;
      viewRect[1] = cameraY << 8;
      viewRect[2] = (cameraX + 480) << 8;
      viewRect[3] = (cameraY + 320) << 8;
      // The tile layer's scroll follows, so the map draws where the camera is.
      TileMapManager.setScroll(0, cameraX, cameraY);
   }

   /** Moves the camera an eighth of the way to its target each frame. */
   static void updateCamera() {
      // Integer division leaves a step of 0 once the gap is under 8 px, so the camera comes to
      // rest up to 7 px from its target.
      setCamera(cameraX + (cameraTargetX - cameraX) / 8, cameraY + (cameraTargetY - cameraY) / 8);
   }

   // ---------------------------------------------------------------- random

   static short randomInt(int min, int max) {
      return (short) randomRange(min, max);
   }

   static boolean randomBool() {
      return randomRange(0, 2) == 1;
   }

   /** A value in [min, max] other than excluded. */
   static int randomExcluding(int min, int max, int excluded) {
      int value = randomRange(min, max);
      // One value fewer is drawn, and values at or above excluded move up by one: with excluded 3,
      // a draw of 3 gives 4 and a draw of 4 gives 5.
      return value >= excluded ? value + 1 : value;
   }

   // ---------------------------------------------------------------- the pick list

   static void initPool(int capacity) {
      candidates = new Object[capacity];
      poolCount = 0;
      candidateIndex = 0;
   }

   static void addToPool(Object item) {
      if (poolCount == candidates.length) {
         // The pool grows to twice its size plus one, so even a pool made with capacity 0 can
         // grow: 0, 1, 3, 7.
         Object[] grown = new Object[poolCount * 2 + 1];
         System.arraycopy(candidates, 0, grown, 0, poolCount);
         candidates = grown;
      }
      candidates[poolCount++] = item;
   }

   static void enqueue(Object item) {
      // The first use makes a 16-slot pool.
      if (candidates == null) {
         initPool(16);
      }
      addToPool(item);
   }

   static int poolSize() {
      return poolCount;
   }

   static int candidateCount() {
      return poolCount;
   }

   static int queueCount() {
      // Popping never removes an entry. The pool serves random picks over everything added, and a
      // queue in insertion order through candidateIndex.
      return poolCount - candidateIndex;
   }

   /** A random element; an element listed twice is picked twice as often. Null when empty. */
   static Object pickFromPool() {
      return poolCount == 0 ? null : candidates[randomRange(0, poolCount)];
   }

   /** The next element in the order added. */
   static Object popQueue() {
      return candidateIndex < poolCount ? candidates[candidateIndex++] : null;
   }

   static Object getCandidate() {
      return candidateIndex < poolCount ? candidates[candidateIndex] : null;
   }

   static void swapCandidates(int i, int j) {
      Object item = candidates[i];
      candidates[i] = candidates[j];
      candidates[j] = item;
   }

   // ---------------------------------------------------------------- units

   /** Adds a freshly loaded unit to the level; the kind-0 unit is the player, kind 2 a shot. */
   static void registerUnit(Unit unit) {
      // Doubling keeps appends cheap, and the new array goes under both names.
      if (unitCount == units.length) {
         Unit[] grown = new Unit[unitCount * 2];
         System.arraycopy(units, 0, grown, 0, unitCount);
         units = grown;
         allUnits = units;
      }
      units[unitCount++] = unit;
      if (unit instanceof PlayerController) {
         player = (PlayerController) unit;
      }
      // Shots also go into the shot list, which doubles with Arrays.copyOf when full. All three
      // names are reassigned together so they keep sharing one array.
      if (unit.kind == 2) {
         if (projectileCount == projectiles.length) {
            projectiles = java.util.Arrays.copyOf(projectiles, projectileCount * 2);
            bullets = hazards = projectiles;
         }
         projectiles[projectileCount] = unit;
         // The three shot counters are always kept equal.
         hazardCount = bulletCount = ++projectileCount;
      }
   }

   /** Takes a unit out of the level. */
   static void removeUnit(Unit unit) {
      for (int i = 0; i < unitCount; i++) {
         if (units[i] == unit) {
            // The later units shift down to keep tick and draw order, and the freed last slot is
            // set to null.
            System.arraycopy(units, i + 1, units, i, unitCount - i - 1);
            units[--unitCount] = null;
            break;
         }
      }
      // Only a kind-2 unit is searched for among the shots.
      for (int i = 0; unit.kind == 2 && i < projectileCount; i++) {
         if (projectiles[i] == unit) {
            System.arraycopy(projectiles, i + 1, projectiles, i, projectileCount - i - 1);
            hazardCount = bulletCount = --projectileCount;
            projectiles[projectileCount] = null;
         }
      }
   }

   static void removeFromUpdate(Unit unit) {
      removeUnit(unit);
   }

   static void removeFromDraw(Unit unit) {
      removeUnit(unit);
   }

   /** An effect unit (kind 7) at x, y (fixed point) playing animation anim of sprite bank sprite. */
   static Unit spawn(int x, int y, int sprite, int anim) {
      // The position is stored in pixels: x 25600 is kept as 100.
      short[] record = new short[23];
      record[2] = (short) (x >> 8);
      record[3] = (short) (y >> 8);
      record[4] = (short) sprite;
      record[5] = (short) anim;
      return Unit.createActor(7, record);
   }

   /** The unit whose script id is id, or null. */
   static Unit getActor(int id) {
      for (int i = 0; i < unitCount; i++) {
         // A unit's script id is kept in its age field, and the first match in list order wins.
         if (units[i] != null && units[i].age == id) {
            return units[i];
         }
      }
      return null;
   }

   static Unit findObject(int id) {
      return getActor(id);
   }

   static Unit findDynamicActor(int id) {
      return getActor(id);
   }

   /** The nearest other unit of another side (the player's or not) to the unit. */
   static Unit findTarget(Unit unit) {
      Unit best = null;
      int bestDistance = Integer.MAX_VALUE;
      for (int i = 0; i < unitCount; i++) {
         Unit other = units[i];
         // The sides are the player against everything else. For the player this finds the nearest
         // other unit; for any other unit the only candidate is the player. On a tie the earlier
         // unit in the list is kept.
         if (other != null && other != unit && (other == player) != (unit == player)) {
            int d = unitDistance(unit, other);
            if (d < bestDistance) {
               bestDistance = d;
               best = other;
            }
         }
      }
      return best;
   }

   /** The aim rests on the player: it has no target to aim at. */
   static boolean isAutoAim() {
      return aimCursor == player;
   }

   static boolean hasPlayer() {
      return player != null;
   }

   static Unit getPartner() {
      return companion;
   }

   /** Draw order of units with the same priority: lower on the screen is drawn later. */
   static int depthOf(Unit unit) {
      return unit.posY;
   }

   /** A kill counts for the level score. */
   static void onUnitKilled(Unit unit, boolean byPlayer) {
      if (byPlayer) {
         // Each kill by the player adds 10 points.
         addScore(10);
      }
   }

   static void onUnitKilled(Unit unit) {
      onUnitKilled(unit, true);
   }

   static void addScore(int points) {
      score += points;
   }

   // ---------------------------------------------------------------- the level's end

   /** The level is won: its score is shown. */
   static void finishLevel() {
      // Event 2 carries the level id and the score as two values.
      display.recordEvent(2, 1, "level_won", "" + currentLevel, "" + score);
      TileMapManager.restartSound();
      // The list's next entry (stage) is unlocked; the score counts for the level's best.
      if (currentStage + 1 > unlockedLevel) {
         unlockedLevel = currentStage + 1;
      }
      // Best scores are indexed by level id, the pack entry, while unlocking uses the stage, so
      // level ids must stay under 64.
      levelScores[currentLevel] = Math.max(levelScores[currentLevel], score);
      levelWon = true;
      saveData();
      leaveLevel();
      changeGameState(STATE_RESULT);
   }

   static void showGameOver() {
      display.recordEvent(2, 1, "level_lost", "" + currentLevel, "" + score);
      levelWon = false;
      leaveLevel();
      changeGameState(STATE_RESULT);
   }

   /**
    * The player's health reached 0. The level goes on: the player plays its death, tries a revive
    * item and only then calls showGameOver.
    */
   static void onPlayerDied() {
   }

   static void clearPrompt() {
      promptActive = false;
   }

   static void unlockLevel(int level) {
      // Unlocking only ever raises the level; a lower level changes nothing.
      if (level > unlockedLevel) {
         unlockedLevel = level;
      }
   }

   // ---------------------------------------------------------------- sound

   /** Plays a sound once on slot 1. */
   static void playSound(int id) {
      // Slot 1 holds one-shot effects; music uses slot 0, ambience slot 2 and event sounds slot 3.
      TileMapManager.playSound(1, id, 1, 100, 1);
   }

   static void triggerEffect(int id) {
      playSound(id);
   }

   /** Plays a music id looping on slot 0; -1 stops the music. */
   static void playMusic(int id) {
      if (id < 0) {
         TileMapManager.stopSlot(0);
      } else {
         TileMapManager.playSound(0, id, 0, 100, 0);
      }
   }

   /** Loads sound id from the "/sounds" pack with the given content type. */
   static void loadSound(int id, int type) {
      if (hasData("/sounds")) {
         openResource("/sounds");
         byte[] sound = readChunk(id);
         closeResources();
         // A chunk of one byte or less is skipped, since it has no body. Unlike initData, the type
         // comes from the argument, not from the first byte.
         if (sound != null && sound.length > 1) {
            byte[] body = new byte[sound.length - 1];
            System.arraycopy(sound, 1, body, 0, body.length);
            TileMapManager.loadSound(body, type, id, false, 0);
         }
      }
   }

   static void stopAllSounds(int unused) {
      TileMapManager.restartSound();
   }

   /** Plays the one-shot effect sound of a game event on slot 3. */
   static void triggerEvent(int id) {
      TileMapManager.playSound(3, id, 1, 100, 1);
   }

   /** Loops an ambient sound on slot 2; 0 or less stops it. */
   static void setAmbience(int id) {
      if (id <= 0) {
         TileMapManager.stopSlot(2);
      } else {
         // Ambience loops at volume 60, below the 100 of the other slots.
         TileMapManager.playSound(2, id, 0, 60, 2);
      }
   }

   // ---------------------------------------------------------------- screen effects

   static void shakeScreen(int amplitudeX, int amplitudeY, int ticks) {
      shakeX = amplitudeX;
      shakeY = amplitudeY;
      shakeTicks = ticks;
   }

   static void shakeScreen(int ticks) {
      shakeScreen(4, 4, ticks);
   }

   static void shakeScreen() {
      shakeScreen(4, 4, 12);
   }

   static void flashScreen() {
      flashTicks = 2;
      // Opaque white for the next two drawn frames.
      flashColor = 0xFFFFFFFF;
   }

   /** Flashes the screen white at the alpha for the ticks (the region given is the whole 480x320 screen). */
   static void flashScreen(int ticks, int level, int alpha, int x, int y, int w, int h) {
      flashTicks = ticks;
      // For example, alpha 128 gives 0x80FFFFFF, half-transparent white.
      flashColor = alpha << 24 | 0xFFFFFF;
   }

   /** Fades from one level to another (0 clear, 127 black). */
   static void fadeScreen(int from, int to) {
      // Both ends are set; runLevel then moves fadeLevel 8 a frame toward the target.
      fadeLevel = from;
      fadeTarget = to;
   }

   static void startFade(int speed) {
      fadeScreen(fadeLevel, 127);
   }

   static void endFade(int speed) {
      fadeScreen(fadeLevel, 0);
   }

   static boolean isFadeDone() {
      return fadeLevel == fadeTarget;
   }

   static void clearScreenFade() {
      fadeScreen(0, 0);
   }

   // ---------------------------------------------------------------- layouts and text

   static int getMetric(int layout, int element, int index) {
      return layouts[layout][element][index];
   }

   static int getLayoutX(int layout, int element) {
      return getMetric(layout, element, 2);
   }

   static int getLayoutHeight(int layout, int element) {
      return getMetric(layout, element, 6);
   }

   /** The sprite of a layout element, placed at the element's position. */
   static TileMapManager getWidget(int layout, int element) {
      short[] record = layouts[layout][element];
      TileMapManager widget = new TileMapManager(sprites[record[5]], 0, 0);
      widget.setSequence(record[7], -1);
      widget.setPosition(record[2], record[3]);
      return widget;
   }

   static TileMapManager createTileMap(int layout, int element, boolean unused) {
      return getWidget(layout, element);
   }

   // ---------------------------------------------------------------- stock and upgrades

   static int stockCount(int kind) {
      return stock[kind];
   }

   static void consumeItem(int kind, int delta) {
      stock[kind] = Math.max(0, stock[kind] + delta);
   }

   /** Uses count items, the first kinds first. */
   static void consumeAll(int count) {
      for (int kind = 0; kind < stock.length && count > 0; kind++) {
         // Takes from the lowest kinds first: stock {2, 5} with count 4 leaves {0, 3}.
         int used = Math.min(count, stock[kind]);
         stock[kind] -= used;
         count -= used;
      }
   }

   static int upgradeLevel(int id, int max) {
      return Math.min(upgrades[id], max);
   }

   /** Items in store category cat (the shop profile's items of that type). */
   static int getItemCount(int cat) {
      int count = 0;
      // Places are counted until the shop answers -1, so a category's places must run 0, 1, 2 and
      // so on without gaps.
      while (storeItemAt(cat, count) >= 0) {
         count++;
      }
      return count;
   }

   /** Level of upgrade id. */
   static int getLevelOf(int id) {
      return upgrades[id];
   }

   /** The player's money in the currency ("Coin"). */
   static int getBalance(String currency) {
      // Any other currency, "Cash" included, reads 0.
      return "Coin".equals(currency) ? coins : 0;
   }

   static boolean isOwned(int product) {
      // The -1 of an empty place is never owned.
      return product >= 0 && upgrades[product] > 0;
   }

   static boolean isUnlocked(int level) {
      return level <= unlockedLevel;
   }

   static int getUnlockedCount(int chapter) {
      return unlockedLevel + 1;
   }

   static int findLevel(int id) {
      return id;
   }

   /** The best score of level levelId. */
   static int getLevelScore() {
      return levelScores[levelId];
   }

   /** Entry stage of the chapter's list: 1 unlocked, 0 locked. */
   static int getLevelInfo(int chapter, int stage) {
      return isUnlocked(stage) ? 1 : 0;
   }

   // ---------------------------------------------------------------- the collision map (28-pixel tiles)

   /** Tile value at column, row; 0 outside the map. */
   static int getTile(int col, int row) {
      // & 255 reads the signed byte as 0..255.
      return tileMap == null || row < 0 || col < 0 || row >= tileMap.length || col >= tileMap[row].length ? 0 : tileMap[row][col] & 255;
   }

   static int tileType(int col, int row) {
      return getTile(col, row);
   }

   static int tileValue(int col, int row) {
      return getTile(col, row);
   }

   static int getTileType(int col, int row) {
      return getTile(col, row);
   }

   static int getTileFlags(int col, int row) {
      return getTile(col, row);
   }

   /** Tile value at pixel x, y: pixel 100 falls in tile 3. */
   static int tileAt(int x, int y) {
      // floorDiv puts pixel -1 in tile -1, outside the map, so it reads 0; plain division would
      // give tile 0.
      return getTile(Math.floorDiv(x, 28), Math.floorDiv(y, 28));
   }

   static int tileAtPixel(int x, int y) {
      return tileAt(x, y);
   }

   static int terrainAt(int x, int y) {
      return tileAt(x, y);
   }

   static int tileFlags(int x, int y) {
      return tileAt(x, y);
   }

   static int tileClass(int x, int y) {
      return tileAt(x, y);
   }

   static int zoneAt(int x, int y) {
      return tileAt(x, y);
   }

   /** Writes the value into every tile the fixed-point rect l, t, r, b covers. */
   static void fillTiles(int left, int top, int right, int bottom, int value) {
      if (tileMap == null) {
         return;
      }
      // Plain division is used here; the max with 0 keeps the start inside the map. The end edges
      // are inclusive, so a rect that ends at exactly 56 px also fills tile 2.
      for (int row = Math.max(0, (top >> 8) / 28); row <= (bottom >> 8) / 28 && row < tileMap.length; row++) {
         for (int col = Math.max(0, (left >> 8) / 28); col <= (right >> 8) / 28 && col < tileMap[row].length; col++) {
            tileMap[row][col] = (byte) value;
         }
      }
   }

   // ---------------------------------------------------------------- levels

   /** Type of level id, the first value of its entry in "/levels". */
   static int getLevelType(int id) {
      // 0 for an id outside the table, or before levelCount has built it.
      return levelTypes != null && id >= 0 && id < levelTypes.length ? levelTypes[id] : 0;
   }

   static int levelType(int id) {
      return getLevelType(id);
   }

   static int getLevelMode(int id) {
      return getLevelType(id);
   }

   // ---------------------------------------------------------------- projectiles

   /**
    * A shot (kind 2) of the type (its attrs[0]) from startX, startY (fixed point) along the angle
    * at 12 pixels a tick, on the draw layer, at the shooter's height above its feet at y, with
    * full damage (attrs[22] 100 percent); it takes the shooter's flags and flies at the target.
    */
   static Unit spawnProjectile(int type, int angle, int startX, int startY, int layer, int x, int y, boolean homing, int delay, int flags, Unit target) {
      short[] record = new short[23];
      record[0] = (short) type;
      record[2] = (short) (startX >> 8);
      record[3] = (short) (startY >> 8);
      record[4] = (short) (12 * cos(angle) >> 8);
      record[5] = (short) (12 * sin(angle) >> 8);
      record[6] = (short) (y - startY);
      record[7] = (short) layer;
      record[8] = (short) angle;
      record[9] = 100;
      Unit shot = Unit.createActor(2, record);
      // createActor can return null, in which case the flags, target and animator are skipped and
      // null is returned.
      if (shot != null) {
         shot.flags |= flags;
         shot.target2 = target;
         // What a shot in flight shows (Unit's kind-2 paint): an animator on its own bank.
         shot.altSprite = new TileMapManager(shot.sprite.getSource(), shot.screenX, shot.screenY);
      }
      return shot;
   }

   static Unit spawnObject(int type, int angle, int startX, int startY, int layer, int x, int y, boolean homing, int delay, int flags, Unit target) {
      return spawnProjectile(type, angle, startX, startY, layer, x, y, homing, delay, flags, target);
   }

   // ---------------------------------------------------------------- drawing

   /** Sets the palette's alpha on a sprite sheet. */
   static void applyAlpha(BitmapFont sheet, int palette, int alpha) {
      sheet.applyAlpha(palette, alpha);
   }

   /** A line thickness pixels wide on the screen. */
   static void drawLine(int x1, int y1, int x2, int y2, int thickness, int color) {
      drawBeam(screenGraphics, thickness, x1, y1, x2, y2, color, 0, 0);
   }

   /** A beam of the given width and colour from x1, y1 to x2, y2. */
   static void drawBeam(Graphics g, int width, int x1, int y1, int x2, int y2, int color, int unused1, int unused2) {
      g.setColor(color);
      // A thick line is several 1-px lines side by side, offset in x for steep lines and in y for
      // flat ones.
      boolean steep = Math.abs(y2 - y1) > Math.abs(x2 - x1);
      // Width 3 draws offsets -1, 0 and 1; width 4 draws -2 through 2, which is five lines.
      for (int i = -width / 2; i <= width / 2; i++) {
         g.drawLine(x1 + (steep ? i : 0), y1 + (steep ? 0 : i), x2 + (steep ? i : 0), y2 + (steep ? 0 : i));
      }
   }

   static void drawString(Graphics g, String text, BitmapFont font, int x, int y, int anchor, boolean unused, int style) {
      font.drawText(g, text, x, y, anchor);
   }

   // ---------------------------------------------------------------- script and screen state

   static void switchScreen(int next) {
      changeGameState(next);
   }

   static void openMenu(int next) {
      changeGameState(next);
   }

   static void setChapter(int value) {
      chapter = value;
   }

   static void setMission(int value) {
      mission = value;
   }

   static void setLevel(int value) {
      currentLevel = value;
   }

   static void setControlMode(int mode) {
      controlMode = mode;
   }

   static void setScreenMode(int mode, int arg, boolean animate) {
      previousMode = screenMode;
      screenMode = mode;
   }

   static void setMode(int mode) {
      setScreenMode(mode, 0, false);
   }

   static void setCameraOffset(int dx, int dy, boolean animate) {
      cameraOffsetX = dx;
      cameraOffsetY = dy;
   }

   static void setCameraTarget(int x, int y) {
      cameraTargetX = x;
      cameraTargetY = y;
   }

   static void setCameraPosition(int x, int y) {
      setCamera(x, y);
   }

   static void showMessage(int id) {
      messageId = id;
   }

   static void hideMessage(int id) {
      // Only the message on show is cleared, so hiding an older id does not remove a newer one.
      if (messageId == id) {
         messageId = -1;
      }
   }

   static void beginCutscene() {
      cinematicMode = true;
   }

   static void endCutscene() {
      cinematicMode = false;
   }

   static void beginSequence() {
      sequenceActive = true;
   }

   static void endSequence() {
      sequenceActive = false;
   }

   /** The player's saved slot element (0) and mode (1). */
   static int loadSetting(int which) {
      return which == 0 ? cachedUnitElement : cachedItemMode;
   }

   static void markDirty(int section) {
      saveData();
   }

   /** Saves and keeps the player's position to come back to. */
   static void saveCheckpoint() {
      if (player != null) {
         // The respawn point is kept in fixed point, the same as the player's position.
         respawnPoint = new MapCell(player.posX, player.posY);
      }
      saveData();
   }

   static void triggerFeedback(int strength) {
      vibrate(strength * 10);
   }

   /** Started as a demo (Platform's IS_DEMO extra). */
   static boolean isDemoMode() {
      return Platform.demoMode;
   }

   static boolean isDialogOpen() {
      return dialog != null;
   }

   static boolean isLoading() {
      return loadingStep != 0;
   }

   static boolean isStoreOpen() {
      // 31 is STATE_STORE.
      return gameState == 31;
   }

   static boolean isPurchasing() {
      return purchasing;
   }

   static boolean isRestoring() {
      return restoreBusy;
   }

   static boolean isLastPage() {
      return !hasNextPage;
   }

   /** The billing state (1..5) that the store screen shows. */
   static int bj() {
      return getIapState();
   }

   // ---------------------------------------------------------------- the dialog box (layout 16)

   /** Draws lines firstLine.. of the text in the box of a layout element, moved by dx, dy. */
   static void showText(String text, int layout, int element, int dx, int dy, int firstLine, int lineCount) {
      short[] box = layouts[layout][element];
      BitmapFont font = fonts[3];
      // drawTextLines then draws lineCount lines from firstLine on, starting at the element's
      // point moved by dx and dy.
      short[] lines = font.layoutTextLines(text, box[5], 0);
      font.drawTextLines(screenGraphics, text, lines, box[2] + dx, box[3] + dy, firstLine, lineCount, 20);
   }

   /** Draws the sprite frame of a layout element at its place, moved by dx, dy. */
   static void showIndicator(int layout, int element, int dx, int dy) {
      short[] record = layouts[layout][element];
      sprites[record[5]].drawFrame(screenGraphics, record[7], record[2] + dx, record[3] + dy, 0);
   }

   /** Scripted triggers: setTrigger(id, value) sets what isTriggered(id) tests. */
   static void setTrigger(int id, int value) {
      // Ids must be 0..63, the size of triggers.
      triggers[id] = value;
   }

   static boolean isTriggered(int id) {
      return triggers[id] != 0;
   }

   /** Makes the unit with id b the companion of the unit with id a. */
   static void linkActors(int a, int b) {
      Unit first = getActor(a);
      if (first != null) {
         // A missing unit b links null, and a missing unit a changes nothing.
         first.companion = getActor(b);
      }
   }

   /** Bytes of parameters of a script event of type 100..127 (what ScriptTrack reads of each). */
   static int eventParamSize(int type) {
      // Types not listed here, 101 for one, have no parameter bytes.
      switch (type) {
         case 100:
         case 115:
            return 6;
         case 102:
            return 9;
         case 106:
         case 108:
         case 110:
         case 112:
            return 4;
         case 109:
         case 111:
         case 114:
         case 116:
            return 2;
         default:
            return 0;
      }
   }

   // ---------------------------------------------------------------- the script's and the player's actions

   /** The script gives the player one item of the kind (the stock the level's end saves). */
   static void addItem(int kind) {
      stock[kind]++;
   }

   /** The script's banner: text id for a while, drawn at the top of the level (drawHud). */
   static void showBanner(int text) {
      bannerText = text;
      // 60 frames, counted only while no pause dialog is open.
      bannerTicks = 60;
   }

   /** The script's countdown in ms: the time a countdown trigger (kind 100, type 6) runs down and shows. */
   static void startCountdown(int ms) {
      Unit.cooldown2 = ms;
   }

   /** The script's waypoint, at pixel x, y of the level. */
   static void setWaypoint(int x, int y) {
      waypoint = new int[] {x, y};
   }

   /** The objective marker on the unit with the id, or off. */
   static void setObjectiveMarker(boolean on, int id) {
      // An id with no unit gives null, which hides the marker.
      objectiveUnit = on ? getActor(id) : null;
   }

   /** A pickup of the default type (0) at pixel x, y of the level, which the player takes by touching it. */
   static void spawnPickup(int x, int y) {
      // The pixels are turned into fixed point: pixel 100 becomes 25600.
      Unit.spawnAt(x << 8, y << 8, 0);
   }

   static void hideInterface() {
      hudHidden = true;
   }

   static void showInterface() {
      hudHidden = false;
   }

   /**
    * The player's special: a blast at x, y (fixed point) that hits each other unit within 168
    * pixels with the player's damage through its kind's hit handler, as an exploding unit's blast does.
    */
   static void castSpecial(int x, int y) {
      for (int i = unitCount - 1; i >= 0; i--) {
         Unit unit = units[i];
         // pointDistance turns the fixed-point gap into pixels before the 168 test.
         if (unit != null && unit != player && pointDistance(x, y, unit.posX, unit.posY) <= 168) {
            // The push direction given to attack is the unit's offset from the blast, in fixed
            // point.
            player.attack(unit, Unit.getCostFor(0), 1, unit.posX - x, unit.posY - y, -1);
         }
      }
   }

   /** The respawned unit blinks, unhurt, for the ticks. */
   static void scheduleRespawn(Unit unit, int ticks) {
      ((PlayerController) unit).startInvulnerability(ticks);
   }

   /** The weapon in a slot: slots are the weapon ids 0..23. */
   static int unitIdOfSlot(int slot) {
      return slot;
   }

   /** A weapon's element (group): four weapons to an element, -1 for none. */
   static int unitElement(int id) {
      // Ids 0..3 are element 0 and ids 4..7 element 1; an id of -1 gives -1.
      return id >> 2;
   }

   static void adjustResource(int a) {}
   static int bonusPctOne() { return 0; }
   static int bonusPctThree() { return 0; }
   static int bonusPctTwo() { return 0; }
   static int bonusSpeedTicks() { return 0; }
   static int bonusStockSeven() { return 0; }
   static int bonusStockSix() { return 0; }
   static boolean canUseItems() { return false; }
   static void closePanel() {}
   static int computeLevel(Unit a) { return 0; }
   static int extraEntryCount(int a) { return 0; }
   static void fireEvent(int a) {}
   static void fireTrigger() {}
   static int getBonusDuration() { return 0; }
   static int getBonusValue() { return 0; }
   static int getDifficulty(Unit a) { return 0; }
   static int getGemCount() { return 0; }
   static int getOptionCount(int a, int b) { return 0; }
   static int getRule(int a) { return 0; }
   static int getSpawnType(int a) { return 0; }
   static int getStageType(int a) { return 0; }
   static int getStatLimit(int a) { return 0; }
   static void handleDefeat(Unit a, boolean b) {}
   static boolean hasModeOverride() { return false; }
   static int healInvuln() { return 0; }
   static int healPctA() { return 0; }
   static int healPctB() { return 0; }
   static int healPctC() { return 0; }
   static int healPctD() { return 0; }
   static boolean isAlarmRaised() { return false; }
   static boolean isAlertActive() { return false; }
   static boolean isAlternateMode() { return false; }
   static boolean isAltLayer() { return false; }
   static boolean isAltPathMode() { return false; }
   static boolean isAltWorld() { return false; }
   static boolean isArcadeStage() { return false; }
   static boolean isBlitzStage() { return false; }
   static boolean isBoostedMode() { return false; }
   static boolean isBossMode() { return false; }
   static boolean isBusy() { return false; }
   static boolean isCameraOffset() { return false; }
   static boolean isChainStage() { return false; }
   static boolean isChallengeMode() { return false; }
   static boolean isDefaultSpawnBlocked() { return false; }
   static boolean isEventEnabled() { return false; }
   static boolean isExpertMode() { return false; }
   static boolean isFlagSet(int a) { return false; }
   static boolean isHardMode() { return false; }
   static boolean isHintActive() { return false; }
   static boolean isLinkStage() { return false; }
   static boolean isLoadingSave() { return false; }
   static boolean isMarkingEnabled() { return false; }
   static boolean isOneHitMode() { return false; }
   static boolean isOverlayPass() { return false; }
   static boolean isPopupOpen() { return false; }
   static boolean isReducedMode() { return false; }
   static boolean isReducedStatMode() { return false; }
   static boolean isRelayStage() { return false; }
   static boolean isRestrictedView() { return false; }
   static boolean isScoreStage() { return false; }
   static boolean isSpawnRestricted() { return false; }
   static boolean isSpecialMode() { return false; }
   static boolean isSpecialStage() { return false; }
   static boolean isSpecialView() { return false; }
   static boolean isSpeedStage() { return false; }
   static boolean isStatsLocked() { return false; }
   static boolean isStoryMode() { return false; }
   static boolean isSurvivalMode() { return false; }
   static boolean isTargetLimitReached() { return false; }
   static boolean isTracked(Unit a) { return false; }
   static boolean isTrackOverridden() { return false; }
   static boolean isTrainingMode() { return false; }
   static boolean isTurboStage() { return false; }
   static boolean isTutorial() { return false; }
   static boolean isTutorialMode() { return false; }
   static int levelFor(Unit a) { return 0; }
   static void markProgress() {}
   static void moveSelection(int a, int b) {}
   static void onAllyHit() {}
   static void onCutsceneSkipped() {}
   static void onRepeatSpawn() {}
   static void onUnitDamaged(Unit a) {}
   static void openPanel(int a) {}
   static void playHitEffect() {}
   static void prepareDialog(int a, boolean b, boolean c) {}
   static void prepareView() {}
   static int progress(int a, int b) { return 0; }
   static int random(int a, int b) { return 0; }
   static void refreshActor(Unit a) {}
   static void refreshHud() {}
   static int regenBonus() { return 0; }
   static void registerBounds(int[] a) {}
   static void registerKill() {}
   static void resetCooldowns() {}
   static void resetSpawnPoint() {}
   static int resolveSlot(int a) { return 0; }
   static void restoreSlots(int[] a) {}
   static int reviveHealPctA() { return 0; }
   static int reviveHealPctB() { return 0; }
   static int reviveHealPctC() { return 0; }
   static int reviveInvulnA() { return 0; }
   static int reviveInvulnB() { return 0; }
   static int reviveInvulnC() { return 0; }
   static int screenTypeOf(int a) { return 0; }
   static void selectPanelItem(int a) {}
   static void setActorTarget(Unit a, int b) {}
   static void setAimLock(int a) {}
   static void setIndicator(int a, int b, int c, int d, int e, int f) {}
   static void setRadarVisible(boolean a) {}
   static void setSceneMode(int a) {}
   static void setSpawnDirection(int a) {}
   static void setSpawnPoint(int a) {}
   static void setStat(int a, int b, int c) {}
   static void setStatus(int a) {}
   static void setStealthState(boolean a) {}
   static void setSwitch(boolean a, int b) {}
   static void setUnitId(int a) {}
   static void showEffect(int a, int b, int c) {}
   static void signalPhaseChange() {}
   static int speedClassOf(int a) { return 0; }
   static int speedPenalty(int a) { return 0; }
   static int stageOf(int a) { return 0; }
   static int staminaDrain(int a) { return 0; }
   static void startEvent(int a) {}
   static int startingBonus() { return 0; }
   static int stepCount(int a) { return 0; }
   static void triggerAreaEvent() {}
   static void triggerEffect(int a, int b, int c) {}
   static void triggerUnit(Unit a, int b) {}
   static int typeOf(int a) { return 0; }
   static int unitMaxValue(int a) { return 0; }
   static int unitRank(int a) { return 0; }
   static void updateLayer(int a) {}
   static int weaponIdOf(int a) { return 0; }
   static int weaponOf(int a) { return 0; }
   static int weaponTier(int a) { return 0; }
   static int worldIndexOf(int a) { return 0; }
}
