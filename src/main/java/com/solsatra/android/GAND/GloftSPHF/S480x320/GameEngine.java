package com.solsatra.android.GAND.GloftSPHF.S480x320;

import app.graphics.Graphics;
import com.solsatra.android.GAND.GloftSPHF.ResolutionRouter;
import java.util.Hashtable;

/**
 * The game's main class: GloftSPHF builds one and GLLib runs it, calling updateFrame once a
 * frame. Its statics hold the game state that the units, the player, the scripts and the menus
 * share.
 */
public class GameEngine extends GLLib {
   /** Told when a text box opens and closes (Animation2). */
   interface AnimListener {
      void onAnimationStart();

      void onAnimationEnd();
   }

   /** The tracker that saves its pending messages when the game is torn down. */
   static EventTracker display;
   /** Time the silent IAP became ready. */
   long readyTime;

   static int[] actionRect;
   static ScriptTrack activeCutscene;
   static Object activeOverlay;
   static int[] activeRect;
   static FrameTask activeTask;
   static ScriptTrack activeTrack;
   static int actorCount;
   static Unit[] actors;
   static boolean actorsLocked;
   static Unit aimCursor;
   static Unit[] allUnits;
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
   static Unit[] bullets;
   static boolean buttonsStale;
   static int cachedItemMode;
   static int cachedUnitElement;
   static int[] camera;
   static int cameraLeft;
   static int[] cameraLimits;
   static Unit cameraLock;
   static int cameraMaxX;
   static int cameraMaxY;
   static int cameraMinX;
   static int cameraMinY;
   static int cameraMode;
   static int cameraOffsetX;
   static int cameraOffsetY;
   static int[] cameraRect;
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
   static Object[] candidates;
   static int categoryAnim;
   static int[] categoryTable;
   static int chapter;
   static boolean cinematicMode;
   static int collectedCount;
   static Unit companion;
   static int confirmChoice;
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
   static BitmapFont[] fonts;
   static boolean forceRefresh;
   static int frameTime;
   static boolean frozen;
   static int gameState;
   static Animation2 globalDialog;
   static boolean godMode;
   static int gridMode;
   static int gridScrollX;
   static int gridScrollY;
   static boolean hasExtraButton;
   static boolean hasNextPage;
   static int hazardCount;
   static Unit[] hazards;
   static boolean heroPoseSetOneShown;
   static boolean heroPoseSetThreeShown;
   static boolean heroPoseSetTwoShown;
   static boolean hideHudInCutscene;
   static boolean hintsEnabled;
   static boolean inMenuScreen;
   static int keypadIndex;
   static int[] kindSpriteIds;
   static int lastStoreItem;
   static short[][][] layouts;
   static boolean leavingStage;
   static boolean leftChosen;
   static boolean leftPressed;
   static int[] levelBounds;
   static int levelHighlight;
   static int levelId;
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
   static int menuIndex;
   static int messageId;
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
   static int[] padRect;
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
   static Unit[] projectiles;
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
   static int[] screenRect;
   static int[] screenSize;
   static Unit scriptedActor;
   static Unit scrollLock;
   static int scrollPos;
   static int scrollSpeed;
   static int secretsFound;
   static int secretsSaved;
   static Unit selectedUnit;
   static Animation2 sequence;
   static boolean sequenceActive;
   static BitmapFont[] sheets;
   static int shortcutIndex;
   static boolean shortcutPressed;
   static boolean skipMenu;
   static int[] slotFlags;
   static int spawnedCount;
   static int[] spriteGroups;
   static int[] spriteIds;
   static int[] spriteIndexByKind;
   static BitmapFont[] sprites;
   static BitmapFont[] spriteSets;
   static BitmapFont[] spriteSheets;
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
   static int[] tempRect;
   static boolean timerFrozen;
   static int timeScale;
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
   static Unit[] units;
   static boolean unitsChanged;
   static boolean[] used;
   static boolean useRequested;
   static boolean useSubSteps;
   static boolean useTimeScale;
   static int[] viewRect;
   static int watchCount;
   static Unit[] watchList;
   static int waterFlag;
   static int[] worldBounds;

   static void addCandidate(Object a) {}
   static void addItem(int a) {}
   static void addScore(int a) {}
   static void addToPool(Object a) {}
   static void addToScore(int a) {}
   static void adjustResource(int a) {}
   static void applyAlpha(BitmapFont a, int b, int c) {}
   static void beginCutscene() {}
   static void beginPool(int a) {}
   static void beginSequence() {}
   static int bj() { return 0; }
   static int bonusPctOne() { return 0; }
   static int bonusPctThree() { return 0; }
   static int bonusPctTwo() { return 0; }
   static int bonusSpeedTicks() { return 0; }
   static int bonusStockSeven() { return 0; }
   static int bonusStockSix() { return 0; }
   static boolean boxesOverlap(int[] a, int[] b) { return false; }
   static int candidateCount() { return 0; }
   static boolean canUseItems() { return false; }
   static void castSpecial(int a, int b) {}
   static int clamp(int a, int b, int c) { return 0; }
   static int clampTo(int a, int b, int c) { return 0; }
   static void clearCandidates(int a) {}
   static void clearInput(int a) {}
   static void clearPrompt() {}
   static void clearRect(int[] a) {}
   static void clearScreenFade() {}
   static void closePanel() {}
   static int computeLevel(Unit a) { return 0; }
   static void consumeAll(int a) {}
   static void consumeItem(int a, int b) {}
   static void consumeKey(int a) {}
   static boolean contains(int a, int b, int c, int d, int e, int f) { return false; }
   static boolean containsPoint(int a, int b, int[] c) { return false; }
   static int[] copyRect(int[] a) { return null; }
   static Unit createEffect(int a, int b, int c, int d) { return null; }
   static TileMapManager createTileMap(int a, int b, boolean c) { return null; }
   static Unit createUnit(int a, int b, int c, int d) { return null; }
   static int depthOf(Unit a) { return 0; }
   static int directionOf(int a) { return 0; }
   static int distance(Unit a, Unit b) { return 0; }
   static int distance(int a, int b, int c, int d) { return 0; }
   static int distance(int a, int b) { return 0; }
   static int distanceBetween(Unit a, Unit b) { return 0; }
   static void drawBeam(Graphics a, int b, int c, int d, int e, int f, int g, int h, int i) {}
   static void drawLine(int a, int b, int c, int d, int e, int f) {}
   static void drawString(Graphics a, String b, BitmapFont c, int d, int e, int f, boolean g, int h) {}
   static void endCutscene() {}
   static void endFade(int a) {}
   static void endSequence() {}
   static void enqueue(Object a) {}
   static int[] ensureRect(int[] a) { return null; }
   static int eventParamSize(int a) { return 0; }
   static int extraEntryCount(int a) { return 0; }
   static void fadeScreen(int a, int b) {}
   static void fillTiles(int a, int b, int c, int d, int e) {}
   static Unit findById(int a) { return null; }
   static Unit findDynamicActor(int a) { return null; }
   static int findLevel(int a) { return 0; }
   static Unit findNearestEnemy(Unit a) { return null; }
   static Unit findObject(int a) { return null; }
   static Unit findTarget(Unit a) { return null; }
   static Unit findUnit(int a) { return null; }
   static void finishLevel() {}
   static void fireEvent(int a) {}
   static void fireTrigger() {}
   static void flashScreen() {}
   static void flashScreen(int a, int b, int c, int d, int e, int f, int g) {}
   static Unit getActor(int a) { return null; }
   static int getBalance(String a) { return 0; }
   static int getBonus(int a) { return 0; }
   static int getBonusDuration() { return 0; }
   static int getBonusValue() { return 0; }
   static Object getCandidate() { return null; }
   static int getConstant(int a) { return 0; }
   static int getDifficulty(Unit a) { return 0; }
   static int getGemCount() { return 0; }
   static int getItemCount(int a) { return 0; }
   static int getLayoutHeight(int a, int b) { return 0; }
   static int getLayoutX(int a, int b) { return 0; }
   static int getLevelInfo(int a, int b) { return 0; }
   static int getLevelMode(int a) { return 0; }
   static int getLevelOf(int a) { return 0; }
   static int getLevelScore() { return 0; }
   static int getLevelType(int a) { return 0; }
   static int getMetric(int a, int b, int c) { return 0; }
   static int getOptionCount(int a, int b) { return 0; }
   static Unit getPartner() { return null; }
   static int getRule(int a) { return 0; }
   static int getSpawnType(int a) { return 0; }
   static int getStageType(int a) { return 0; }
   static int getStat(int a) { return 0; }
   static int getStatLimit(int a) { return 0; }
   static String getString(int a) { return null; }
   static String getText(int a) { return null; }
   static int getTile(int a, int b) { return 0; }
   static int getTileFlags(int a, int b) { return 0; }
   static int getTileType(int a, int b) { return 0; }
   static Unit getUnit(int a) { return null; }
   static int getUnlockedCount(int a) { return 0; }
   static TileMapManager getWidget(int a, int b) { return null; }
   static void handleDefeat(Unit a, boolean b) {}
   static boolean hasInput(int a) { return false; }
   static boolean hasModeOverride() { return false; }
   static boolean hasPlayer() { return false; }
   static int healInvuln() { return 0; }
   static int healPctA() { return 0; }
   static int healPctB() { return 0; }
   static int healPctC() { return 0; }
   static int healPctD() { return 0; }
   static void hideInterface() {}
   static void hideMessage(int a) {}
   static void initData() {}
   static void initPool(int a) {}
   static boolean inRange(int a, int b, int c) { return false; }
   static boolean intersects(int[] a, int[] b) { return false; }
   static boolean isAlarmRaised() { return false; }
   static boolean isAlertActive() { return false; }
   static boolean isAlternateMode() { return false; }
   static boolean isAltLayer() { return false; }
   static boolean isAltPathMode() { return false; }
   static boolean isAltWorld() { return false; }
   static boolean isArcadeStage() { return false; }
   static boolean isAutoAim() { return false; }
   static boolean isBlitzStage() { return false; }
   static boolean isBoostedMode() { return false; }
   static boolean isBossMode() { return false; }
   static boolean isBoxEmpty(int[] a) { return false; }
   static boolean isBusy() { return false; }
   static boolean isCameraOffset() { return false; }
   static boolean isChainStage() { return false; }
   static boolean isChallengeMode() { return false; }
   static boolean isDefaultSpawnBlocked() { return false; }
   static boolean isDialogOpen() { return false; }
   static boolean isDoubleTapped(int a) { return false; }
   static boolean isEmpty(int[] a) { return false; }
   static boolean isEmptyRect(int[] a) { return false; }
   static boolean isEventEnabled() { return false; }
   static boolean isExpertMode() { return false; }
   static boolean isFadeDone() { return false; }
   static boolean isFlagSet(int a) { return false; }
   static boolean isHardMode() { return false; }
   static boolean isHintActive() { return false; }
   static boolean isInRect(int a, int b, int[] c) { return false; }
   static boolean isInside(Unit a, int[] b) { return false; }
   static boolean isInside(int a, int b, int[] c) { return false; }
   static boolean isInsideRect(Unit a, int[] b) { return false; }
   static boolean isKeyDown(int a) { return false; }
   static boolean isKeyHeld(int a) { return false; }
   static boolean isKeyPressed(int a) { return false; }
   static boolean isKeyReleased(int a) { return false; }
   static boolean isLastPage() { return false; }
   static boolean isLinkStage() { return false; }
   static boolean isLoading() { return false; }
   static boolean isLoadingSave() { return false; }
   static boolean isMarkingEnabled() { return false; }
   static boolean isOneHitMode() { return false; }
   static boolean isOutOfBounds(int[] a) { return false; }
   static boolean isOverlayPass() { return false; }
   static boolean isOwned(int a) { return false; }
   static boolean isPopupOpen() { return false; }
   static boolean isPurchasing() { return false; }
   static boolean isRectEmpty(int[] a) { return false; }
   static boolean isReducedMode() { return false; }
   static boolean isReducedStatMode() { return false; }
   static boolean isRelayStage() { return false; }
   static boolean isRestoring() { return false; }
   static boolean isRestrictedView() { return false; }
   static boolean isScoreStage() { return false; }
   static boolean isSpawnRestricted() { return false; }
   static boolean isSpecialMode() { return false; }
   static boolean isSpecialStage() { return false; }
   static boolean isSpecialView() { return false; }
   static boolean isSpeedStage() { return false; }
   static boolean isStatsLocked() { return false; }
   static boolean isStoreOpen() { return false; }
   static boolean isStoryMode() { return false; }
   static boolean isSurvivalMode() { return false; }
   static boolean isTargetLimitReached() { return false; }
   static boolean isTouched(int a, int b, int c, int d) { return false; }
   static boolean isTracked(Unit a) { return false; }
   static boolean isTrackOverridden() { return false; }
   static boolean isTrainingMode() { return false; }
   static boolean isTriggered(int a) { return false; }
   static boolean isTurboStage() { return false; }
   static boolean isTutorial() { return false; }
   static boolean isTutorialMode() { return false; }
   static boolean isUnlocked(int a) { return false; }
   static boolean isVisible(Unit a) { return false; }
   static int keyForSlot(int a) { return 0; }
   static int levelFor(Unit a) { return 0; }
   static int levelType(int a) { return 0; }
   static void linkActors(int a, int b) {}
   static int loadSetting(int a) { return 0; }
   static void loadSound(int a, int b) {}
   static void lockInput() {}
   static int mapKey(int a) { return 0; }
   static void markDirty(int a) {}
   static void markProgress() {}
   static int midpoint(int a, int b) { return 0; }
   static void moveSelection(int a, int b) {}
   static void onAllyHit() {}
   static void onCutsceneSkipped() {}
   static void onPlayerDied() {}
   static void onRepeatSpawn() {}
   static void onUnitDamaged(Unit a) {}
   static void onUnitDestroyed(Unit a, boolean b) {}
   static void onUnitDestroyed(Unit a) {}
   static void onUnitKilled(Unit a, boolean b) {}
   static void onUnitKilled(Unit a) {}
   static void openMenu(int a) {}
   static void openPanel(int a) {}
   static boolean overlaps(int[] a, int[] b) { return false; }
   static boolean overlaps(Unit a, int[] b) { return false; }
   static Object pickCandidate() { return null; }
   static Object pickFromPool() { return null; }
   static Unit pickTarget(Unit a) { return null; }
   static void playEffect(int a) {}
   static void playHitEffect() {}
   static void playMusic(int a) {}
   static void playSfx(int a) {}
   static void playSound(int a) {}
   static int pointDistance(int a, int b, int c, int d) { return 0; }
   static boolean pointInBounds(int a, int b, int c, int d, int e, int f) { return false; }
   static boolean pointInRect(int a, int b, int[] c) { return false; }
   static int poolSize() { return 0; }
   static Object popQueue() { return null; }
   static void prepareCandidates(int a) {}
   static void prepareDialog(int a, boolean b, boolean c) {}
   static int[] prepareRect(int[] a) { return null; }
   static void prepareView() {}
   static int progress(int a, int b) { return 0; }
   static int queueCount() { return 0; }
   static int random(int a, int b) { return 0; }
   static boolean randomBool() { return false; }
   static boolean randomBoolean() { return false; }
   static int randomExcluding(int a, int b, int c) { return 0; }
   static short randomInt(int a, int b) { return 0; }
   static int rangeValue(int a, int b) { return 0; }
   static boolean rectContains(int[] a, int[] b) { return false; }
   static boolean rectContains(int a, int b, int[] c) { return false; }
   static boolean rectsIntersect(int[] a, int[] b) { return false; }
   static boolean rectsOverlap(int[] a, int[] b) { return false; }
   static void refreshActor(Unit a) {}
   static void refreshHud() {}
   static void refreshLayout() {}
   static int regenBonus() { return 0; }
   static void registerBounds(int[] a) {}
   static void registerKill() {}
   static void registerUnit(Unit a) {}
   static void releaseUnit(Unit a) {}
   static void removeActor(Unit a) {}
   static void removeFromDraw(Unit a) {}
   static void removeFromUpdate(Unit a) {}
   static void removeUnit(Unit a) {}
   static int[] resetArray(int[] a) { return null; }
   static void resetCooldowns() {}
   static void resetInput() {}
   static void resetKeys() {}
   static void resetRect(int[] a) {}
   static void resetSpawnPoint() {}
   static int resolveSlot(int a) { return 0; }
   static void restoreSlots(int[] a) {}
   static int reviveHealPctA() { return 0; }
   static int reviveHealPctB() { return 0; }
   static int reviveHealPctC() { return 0; }
   static int reviveInvulnA() { return 0; }
   static int reviveInvulnB() { return 0; }
   static int reviveInvulnC() { return 0; }
   static void saveCheckpoint() {}
   static void scheduleRespawn(Unit a, int b) {}
   static int screenToWorldX(int a) { return 0; }
   static int screenToWorldY(int a) { return 0; }
   static int screenTypeOf(int a) { return 0; }
   static boolean segmentHitsRect(int a, int b, int c, int d, int e, int f, int g, int h) { return false; }
   static void selectPanelItem(int a) {}
   static void setActorTarget(Unit a, int b) {}
   static void setAimLock(int a) {}
   static void setAmbience(int a) {}
   static void setCamera(int a, int b) {}
   static void setCameraOffset(int a, int b, boolean c) {}
   static void setCameraPosition(int a, int b) {}
   static void setCameraTarget(int a, int b) {}
   static void setChapter(int a) {}
   static void setControlMode(int a) {}
   static void setIndicator(int a, int b, int c, int d, int e, int f) {}
   static void setLevel(int a) {}
   static void setMission(int a) {}
   static void setMode(int a) {}
   static void setObjectiveMarker(boolean a, int b) {}
   static void setRadarVisible(boolean a) {}
   static void setResult(int a) {}
   static void setSceneMode(int a) {}
   static void setScreenMode(int a, int b, boolean c) {}
   static void setSpawnDirection(int a) {}
   static void setSpawnPoint(int a) {}
   static void setStat(int a, int b, int c) {}
   static void setStatus(int a) {}
   static void setStealthState(boolean a) {}
   static void setSwitch(boolean a, int b) {}
   static void setTrigger(int a, int b) {}
   static void setUnitId(int a) {}
   static void setWaypoint(int a, int b) {}
   static void shakeCamera(int a, int b, int c) {}
   static void shakeScreen() {}
   static void shakeScreen(int a) {}
   static void shakeScreen(int a, int b, int c) {}
   static void showBanner(int a) {}
   static void showEffect(int a, int b, int c) {}
   static void showGameOver() {}
   static void showIndicator(int a, int b, int c, int d) {}
   static void showInterface() {}
   static void showMessage(int a) {}
   static void showText(String a, int b, int c, int d, int e, int f, int g) {}
   static void shutdown() {}
   static void signalPhaseChange() {}
   static Unit spawn(int a, int b, int c, int d) { return null; }
   static void spawnEffect(int a, int b, int c, int d) {}
   static Unit spawnObject(int a, int b, int c, int d, int e, int f, int g, boolean h, int i, int j, Unit k) { return null; }
   static void spawnPickup(int a, int b) {}
   static Unit spawnProjectile(int a, int b, int c, int d, int e, int f, int g, boolean h, int i, int j, Unit k) { return null; }
   static Unit spawnUnit(int a, int b, int c, int d) { return null; }
   static int speedClassOf(int a) { return 0; }
   static int speedPenalty(int a) { return 0; }
   static int stageOf(int a) { return 0; }
   static int staminaDrain(int a) { return 0; }
   static void startCountdown(int a) {}
   static void startEvent(int a) {}
   static void startFade(int a) {}
   static int startingBonus() { return 0; }
   static void startShake(int a, int b, int c) {}
   static int stepCount(int a) { return 0; }
   static int stockCount(int a) { return 0; }
   static void stopAllSounds(int a) {}
   static void swapCandidates(int a, int b) {}
   static void switchScreen(int a) {}
   static int terrainAt(int a, int b) { return 0; }
   static int tileAt(int a, int b) { return 0; }
   static int tileAtPixel(int a, int b) { return 0; }
   static int tileClass(int a, int b) { return 0; }
   static int tileFlags(int a, int b) { return 0; }
   static int tileType(int a, int b) { return 0; }
   static int tileValue(int a, int b) { return 0; }
   static int toScreenX(int a) { return 0; }
   static int toScreenY(int a) { return 0; }
   static boolean touchesRect(Unit a, int[] b) { return false; }
   static int toWorldX(int a) { return 0; }
   static int toWorldY(int a) { return 0; }
   static void triggerAreaEvent() {}
   static void triggerEffect(int a, int b, int c) {}
   static void triggerEffect(int a) {}
   static void triggerEvent(int a) {}
   static void triggerFeedback(int a) {}
   static void triggerUnit(Unit a, int b) {}
   static int typeOf(int a) { return 0; }
   static int[] unionRect(int[] a, int[] b) { return null; }
   static Unit unitById(int a) { return null; }
   static int unitDistance(Unit a, Unit b) { return 0; }
   static int unitElement(int a) { return 0; }
   static int unitIdOfSlot(int a) { return 0; }
   static boolean unitInBox(Unit a, int[] b) { return false; }
   static boolean unitInRect(Unit a, int[] b) { return false; }
   static int unitMaxValue(int a) { return 0; }
   static int unitRank(int a) { return 0; }
   static void unlockLevel(int a) {}
   static void updateCamera() {}
   static void updateLayer(int a) {}
   static int upgradeLevel(int a, int b) { return 0; }
   static int vectorLength(int a, int b) { return 0; }
   static boolean wasPressed(int a) { return false; }
   static int weaponIdOf(int a) { return 0; }
   static int weaponOf(int a) { return 0; }
   static int weaponTier(int a) { return 0; }
   static int worldIndexOf(int a) { return 0; }
   static int worldToScreenX(int a) { return 0; }
   static int worldToScreenY(int a) { return 0; }
   static int zoneAt(int a, int b) { return 0; }

   public GameEngine(Object platform, Object display) {
      super(platform, display);
      ResolutionRouter.setHandler480x320(this);
   }

   void loadData() {
   }

   static void changeState(int group) {
   }

   void updateFrame() {
   }

   public void dispatch(Hashtable data) {
   }

   public void dispatch(int width, int height, Hashtable data) {
   }
}
