/*
 * Holds the program's tunable settings as public static fields of one class, each starting at the
 * value shown and none declared final, so any code in the package can read or reassign them while
 * the program runs and every reader shares the same value. The fields are plain ints, booleans and
 * Strings, and nothing here checks their ranges, units or how they relate to each other. Those
 * rules are kept, if at all, by the code that reads them. The one method, loadResource, passes a
 * path straight to DeviceIdProvider.getResourceAsStream and ignores its Class argument.
 */
package com.solsatra.android.GAND.GloftSPHF.S800x480;

import com.solsatra.android.wrapper.DeviceIdProvider;
import java.io.InputStream;

/**
 * GameConfig — static configuration values.
 */
final class GameConfig
{
    /**
     * Starts at 800 by 480 with screenHeight, a 5:3 ratio (800 / 480 = 1.667), and both can be
     * reassigned at run time.
     */
    public static int screenWidth = 800;
    public static int screenHeight = 480;
    public static boolean fullScreen = true;
    /**
     * Both offsets start at 0, so nothing is shifted until some code assigns them.
     */
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static boolean vibrateEnabled = true;
    public static boolean soundMuted = false;
    public static boolean trialMode = false;
    public static boolean useNativeFonts = true;
    public static boolean showSplash = true;
    public static boolean debugOverlay = false;
    public static boolean autoSave = true;
    public static boolean allowRotate = true;
    public static boolean hideStatusBar = false;
    public static boolean touchInput = false;
    /**
     * A separate field from keyRepeatEnabled further down, and setting one does not change the
     * other, though both start true.
     */
    public static boolean keyRepeat = true;
    public static boolean logFrames = false;
    public static boolean skipIntro = false;
    public static boolean cheatMode = false;
    /**
     * 0x16 is 22 in decimal, the same number that dpiBucket holds, but the two fields are
     * independent.
     */
    public static int fontSize = 0x16;

    public static boolean musicOn = true;
    public static int frameDelayMs = 500;
    public static boolean sfxOn = true;
    /**
     * A separate field from vibrateEnabled above; both start true and are not tied together.
     */
    public static boolean vibrationOn = true;
    public static boolean fastForward = false;
    public static boolean pauseOnFocusLoss = true;
    public static boolean autoResume = false;
    /**
     * Independent of connectTimeoutMs in this class (1000) and of Settings2.connectTimeoutMs,
     * which also holds 3000; changing any one leaves the others as they are.
     */
    public static int timeoutMs = 3000;
    public static boolean lowMemory = false;
    public static boolean wakeLock = true;
    public static boolean benchmarkMode = false;

    public static boolean screenshotEnabled = false;
    public static boolean demoMode = false;
    public static int tileSize = 48;
    public static boolean wideLayout = true;
    public static int retryCount = 3;
    /**
     * Starts at -1, a value below any 0-based index.
     */
    public static int defaultSlot = -1;
    public static boolean forceSoftKeys = false;
    public static int pollIntervalMs = 1000;
    /**
     * pollIntervalMs and idleTimeoutMs both start at 1000 but are separate fields.
     */
    public static int idleTimeoutMs = 1000;
    public static boolean animateTransitions = true;
    /**
     * 0x100000 is 1,048,576 bytes (1 MiB), and maxCacheBytes (0x200000 = 2,097,152) is exactly
     * twice that; nothing here enforces cacheBytes <= maxCacheBytes.
     */
    public static int cacheBytes = 0x100000;
    public static int maxCacheBytes = 0x200000;

    /**
     * The key constants are all negative and distinct (-1, -2, -3, -4, -5, -8), and -6 and -7 are
     * not given to any of them.
     */
    public static int keyBack = -5;
    public static int keyNone = -1;
    public static int keyCancel = -2;
    public static int keyMenu = -3;
    public static int keyClear = -4;
    public static int keyDelete = -8;
    public static boolean keyRepeatEnabled = true;
    public static boolean keyHoldEnabled = false;
    public static boolean keyLongPress = false;
    public static boolean keyDoubleTap = false;
    public static boolean keyFocusWrap = false;
    public static boolean keyAutoFire = false;

    /**
     * Both volumes start at 0 until some code sets them.
     */
    public static int soundVolume = 0;
    public static int musicVolume = 0;

    public static boolean highScoreEnabled = false;
    public static int maxPlayers = 8;
    public static int maxLevels = 8;
    public static boolean saveOnExit = true;
    public static boolean loadOnStart = true;
    public static boolean autoSync = false;
    /**
     * Starts at 50, while maxPlayers and maxLevels above each start at 8.
     */
    public static int saveSlots = 50;

    public static boolean showHud = true;
    public static boolean showMinimap = true;
    /**
     * 32 here, while colorDepth below holds 16; the two are separate fields.
     */
    public static int bitsPerPixel = 32;

    /**
     * Shares its simple name with Settings2.maxRetries (2), so code in this package must name the
     * class to pick which of the two it reads.
     */
    public static int maxRetries = 10;
    public static boolean netEnabled = true;
    public static int threadCount = 6;
    public static boolean proxyEnabled = false;
    public static boolean sslEnabled = false;

    public static boolean compressAssets = false;
    public static boolean preloadAssets = false;
    public static boolean useSdCard = false;
    public static boolean useExternalStorage = false;

    public static boolean checkUpdates = true;
    public static boolean reportCrashes = false;
    public static boolean reportStats = true;
    public static boolean trackSessions = true;
    public static boolean sendDeviceInfo = true;
    public static boolean sendLocation = false;
    public static int launchCount = 0;
    public static boolean rateAppPrompt = false;
    public static boolean shareEnabled = false;
    public static boolean inviteEnabled = false;
    public static boolean chatEnabled = false;
    public static boolean leaderboardEnabled = false;
    public static int logLevel = 7;
    public static boolean verboseLog = false;
    public static int bufferSize = 256;

    public static boolean storeEnabled = false;
    public static boolean purchaseConfirm = true;
    public static boolean restorePurchases = false;
    public static boolean demoPurchases = false;
    public static boolean smsBilling = false;
    public static boolean carrierBilling = false;
    public static boolean billingTestMode = false;
    /**
     * Starts at -1, the same value as defaultSlot and keyNone, but the three are unrelated fields.
     */
    public static int noBillingCode = -1;
    public static boolean autoRetryBilling = false;
    public static boolean promoEnabled = false;

    public static int sampleRate = 4;
    public static boolean adBanner = true;
    public static boolean adInterstitial = true;
    public static boolean adRewarded = false;
    public static boolean adVideo = false;
    public static boolean adEnabled = true;
    public static int adCooldown = 6;
    public static boolean adTestMode = false;
    public static boolean adPreload = false;
    public static boolean adSkippable = false;
    public static boolean adMuted = false;
    public static boolean adFullscreen = false;
    public static boolean adAutoClose = false;
    public static boolean adReward = false;
    public static boolean adLoop = false;
    public static boolean adCache = true;
    public static boolean adDebug = false;

    public static int dpiBucket = 22;
    public static boolean vsyncEnabled = true;
    public static int colorDepth = 16;

    public static int audioChannels = 3;
    /**
     * 38400 is 62.5% of audioMaxBytes (61440 = 60 * 1024); nothing here keeps the first below the
     * second.
     */
    public static int audioBufferBytes = 38400;
    public static int audioMaxBytes = 61440;

    public static int textureSize = 256;
    /**
     * 0x100 is 256, the same value as textureSize, held in a separate field.
     */
    public static int atlasSize = 0x100;
    public static boolean glesEnabled = false;
    public static boolean glDebug = false;
    public static boolean glWireframe = false;
    public static boolean mipmapsEnabled = true;
    public static boolean fogEnabled = false;
    public static boolean shadowsEnabled = true;
    public static boolean bloomEnabled = false;
    public static boolean particlesEnabled = true;
    public static boolean decalsEnabled = true;
    public static boolean reflectionsEnabled = true;
    public static boolean weatherEnabled = true;
    public static boolean motionBlur = false;
    public static boolean depthOfField = false;
    public static boolean antialiasing = true;
    public static boolean anisotropic = false;
    public static boolean lowPolyModels = false;
    public static boolean softShadows = false;
    /**
     * Starts at 1.
     */
    public static int graphicsQuality = 1;
    public static boolean hdrEnabled = false;
    public static boolean lightingEnabled = false;
    public static boolean specularEnabled = false;
    public static boolean normalMaps = false;
    public static boolean parallaxMaps = false;
    public static boolean occlusionEnabled = false;
    public static boolean cullingEnabled = false;
    public static boolean lodEnabled = false;
    public static boolean batchRendering = true;
    public static boolean instancing = false;

    public static boolean profilerEnabled = false;
    public static boolean frameCapping = true;
    public static boolean unlimitedFps = false;
    public static boolean gpuTiming = false;
    public static boolean cpuTiming = false;
    public static boolean memoryTracking = false;
    public static boolean assetHotReload = true;

    /**
     * 0x10 is 16 in decimal.
     */
    public static int inputBufferSize = 0x10;
    public static boolean touchHaptics = false;
    public static boolean gestureEnabled = false;
    public static boolean pinchZoom = false;
    public static boolean dragEnabled = false;
    public static boolean tiltControl = true;
    public static boolean accelerometerEnabled = false;
    public static boolean compassEnabled = false;
    public static boolean gamepadEnabled = true;
    public static boolean trackballEnabled = false;
    public static boolean mouseEnabled = false;
    public static boolean keyboardEnabled = false;
    public static boolean voiceInput = false;
    public static boolean cameraInput = false;

    public static boolean soundEffectsOn = true;
    public static boolean ambientSoundOn = true;
    public static boolean voiceOverOn = true;
    public static boolean subtitlesOn = true;
    public static boolean hapticFeedback = true;
    public static boolean notificationsOn = true;
    public static boolean autoPauseOn = true;

    public static boolean cloudSaveEnabled = false;
    public static boolean cloudSyncEnabled = false;
    public static boolean socialLoginEnabled = false;
    public static boolean facebookEnabled = false;
    public static boolean analyticsEnabled = true;
    public static boolean crashLogEnabled = false;

    public static boolean fpsCounter = true;
    public static boolean debugMenu = true;
    public static boolean godMode = false;
    public static boolean infiniteLives = false;
    public static boolean unlockAll = true;
    public static boolean levelSelect = true;
    public static boolean tutorialEnabled = true;
    public static boolean skipCutscenes = false;
    public static boolean devMode = false;
    public static boolean creditsEnabled = true;
    public static boolean betaFeatures = false;
    public static boolean experimentalUi = false;

    public static boolean localizedText = true;
    public static boolean rtlLayout = true;
    public static boolean largeText = false;
    public static boolean colorBlindMode = true;
    public static boolean highContrast = false;
    public static boolean subtitleBackground = true;
    public static boolean screenReader = false;

    public static boolean uiScaling = true;
    public static boolean uiAnimations = true;
    public static boolean tabletLayout = false;
    public static boolean landscapeOnly = false;
    public static boolean portraitOnly = false;
    public static boolean fixedAspect = false;
    public static boolean safeAreaInset = true;
    public static boolean notchAware = false;
    public static boolean cutoutAware = false;
    public static boolean immersiveMode = false;

    public static boolean keepScreenOn = true;
    public static boolean dimOnIdle = false;
    public static boolean lowBatteryMode = false;
    public static boolean fullBrightness = false;
    public static boolean powerSaveMode = false;
    public static boolean batteryAware = true;
    public static boolean thermalThrottle = false;
    public static boolean backgroundRun = false;
    public static boolean serviceEnabled = false;
    public static boolean widgetEnabled = false;
    public static boolean shortcutEnabled = false;
    public static boolean installTracking = false;
    public static boolean referralEnabled = false;
    public static boolean giftEnabled = false;
    public static boolean eventsEnabled = false;
    public static boolean dailyRewards = false;
    public static boolean missionsEnabled = false;
    public static boolean achievementsEnabled = false;
    public static boolean trophiesEnabled = false;
    public static boolean rankingEnabled = true;
    public static boolean multiplayerEnabled = false;
    public static boolean coopEnabled = false;
    public static boolean pvpEnabled = false;
    public static boolean lobbyEnabled = false;
    public static boolean matchmakingEnabled = false;
    public static boolean botsEnabled = false;
    public static boolean spectateEnabled = false;
    public static boolean replayEnabled = false;
    public static boolean recordEnabled = false;

    public static boolean sessionTimeouts = true;
    public static boolean offlineMode = false;
    public static boolean forceOffline = false;
    public static boolean cacheOnly = false;
    public static boolean retryOnFail = true;
    /**
     * 1000 here, while Settings2.connectTimeoutMs holds 3000; the two share a name but live in
     * different classes.
     */
    public static int connectTimeoutMs = 1000;
    public static boolean gzipRequests = true;
    public static boolean keepAlive = true;
    public static boolean useProxyAuth = false;
    public static boolean useCertPinning = false;
    public static boolean strictHostCheck = false;
    public static boolean allowCleartext = false;
    public static boolean followRedirects = true;
    public static boolean cacheResponses = true;
    public static boolean verifyChecksums = true;
    public static boolean signedRequests = false;
    public static boolean retryBackoff = true;
    public static boolean jitterRetry = true;
    public static boolean queueRequests = true;
    public static boolean batchRequests = true;
    public static boolean compressUploads = true;
    public static boolean logNetwork = false;
    public static boolean mockServer = false;
    public static boolean stagingServer = false;
    public static boolean sandboxMode = false;
    public static boolean regionLock = false;
    public static boolean geoFence = false;

    /**
     * 30000 is 30 seconds if the unit in the name holds; HttpPoster bounds its waits with
     * Settings2.requestTimeoutMs, not with this field.
     */
    public static int networkTimeoutMs = 30000;
    public static boolean pingEnabled = false;
    public static boolean dnsCache = false;
    public static boolean ipv6Enabled = false;
    public static boolean portScan = false;
    public static boolean tlsV13 = false;
    public static boolean http2Enabled = false;
    public static boolean certCheck = true;
    public static int maxConnections = 2;
    public static boolean proxyFallback = false;
    public static int proxyPort = 0;

    /**
     * The only String field outside the sms group and the only one that is not made of digits.
     */
    public static String enableOnlineKey = "EnableOnline";
    public static boolean onlineAllowed = true;
    public static boolean offlineFallback = false;
    public static boolean reconnectOnLoss = true;

    public static boolean pushEnabled = false;
    public static boolean pushSound = false;
    public static boolean pushVibrate = false;
    public static boolean localNotifications = true;
    public static boolean emailOptIn = false;
    public static boolean smsOptIn = false;
    public static boolean marketingOptIn = false;

    public static boolean ageGate = true;
    public static boolean parentalControl = false;
    public static boolean chatFilter = false;
    public static boolean profanityFilter = false;
    public static boolean reportAbuse = false;
    public static boolean blockUsers = false;
    public static boolean consentPrompt = true;
    public static boolean gdprMode = false;
    public static boolean ccpaMode = false;
    public static boolean privacyMode = false;

    public static boolean tosRequired = false;
    public static boolean eulaRequired = false;
    public static boolean licenseCheck = false;
    public static boolean antiTamper = false;
    /**
     * Starts at 200.
     */
    public static int maxPayloadBytes = 200;
    public static boolean compressSaves = false;
    public static boolean backupEnabled = false;
    public static int retryDelayMs = 500;
    public static int maxSessionRetries = 5;

    /**
     * 0xFF00 is 65280, and an AND with it keeps only bits 8 to 15, for example 0x1234 & 0xFF00
     * gives 0x1200.
     */
    public static int portMask = 0xFF00;
    public static int portBase = 0;

    public static boolean smsPremiumEnabled = false;
    public static boolean smsConfirmPrompt = false;
    public static boolean smsRetryOnFail = false;
    public static boolean logNetworkFlag = false;
    /**
     * smsMaxPerDay (4) and smsMaxRetry (2) are independent of smsMaxAttempts (5) further down.
     */
    public static int smsMaxPerDay = 4;
    public static int smsMaxRetry = 2;
    public static boolean smsDebug = false;
    public static boolean smsTestNumber = false;

    public static boolean smsEnabled = true;
    /**
     * Read in seconds by its name, 15 would be 15000 ms, half of smsTimeoutMs (30000); the two
     * fields are not tied together.
     */
    public static int smsTimeoutSec = 15;

    public static boolean smsSilent = false;
    public static boolean smsConfirmed = true;
    public static boolean smsResend = false;
    public static boolean smsReceipt = true;
    public static boolean smsStatusPoll = true;
    public static boolean smsUnicode = true;
    public static boolean smsLongCode = true;

    public static int smsTimeoutMs = 30000;
    public static boolean smsRetryEnabled = true;
    public static boolean smsAutoConfirm = true;
    public static boolean smsDeliveryCheck = false;
    public static boolean smsCarrierCheck = true;
    public static boolean smsCodeEntry = true;
    public static boolean smsKeepAlive = true;
    public static boolean smsDisabledFallback = false;
    /**
     * A semicolon-separated list where every entry, the last included, ends with ';';
     * String.split(";") drops the trailing empty string, so it yields 7 entries.
     */
    public static String smsBlockedCodes = "933;5111;5113;5161;5115;5023;5025;";
    public static String smsPrefixCode = "RF13";
    /**
     * Kept as a String, so arithmetic needs a parse first, for example Integer.parseInt gives
     * 1600.
     */
    public static String smsPriceCents = "1600";
    /**
     * These three start as the string "0", not the int 0.
     */
    public static String smsCountryCode = "0";
    public static String smsOperatorCode = "0";
    public static String smsNetworkCode = "0";
    /**
     * Eight String fields A to H: A to D climb by 2 from 7145 to 7151, and E to H climb by 2 from
     * 7766 to 7772.
     */
    public static String smsProductA = "7145";
    public static String smsProductB = "7147";
    public static String smsProductC = "7149";
    public static String smsProductD = "7151";
    public static String smsProductE = "7766";
    public static String smsProductF = "7768";
    public static String smsProductG = "7770";
    public static String smsProductH = "7772";

    public static boolean smsAllowed = true;
    public static boolean smsReady = true;
    public static boolean smsLoggingOff = false;
    public static boolean smsDryRun = false;
    public static boolean smsSandbox = false;
    public static int smsMaxAttempts = 5;
    /**
     * 5000, the same number as Settings2.requestTimeoutMs, but a separate field.
     */
    public static int smsWaitMs = 5000;
    public static boolean smsVerbose = false;

    /**
     * Ignores cls entirely; the result depends only on path and on what DeviceIdProvider returns.
     */
    public final static InputStream loadResource(Class cls, String path)
    {
        return DeviceIdProvider.getResourceAsStream(path);
    }

}
