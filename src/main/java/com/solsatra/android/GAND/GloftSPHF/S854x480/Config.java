/*
 * Holds the application's settings as public static fields with fixed starting values: screen
 * size, key codes, cache, buffer and retry sizes, time spans in milliseconds, and many on/off
 * switches for input, graphics, sound, storage, billing and menus, plus a group of identifier
 * strings. None of the fields is final, so any code in the package can overwrite a value at
 * runtime and later readers see the new one, and nothing here checks ranges. The one method,
 * loadResource, hands the resource name to DeviceIdProvider.getResourceAsStream and returns that
 * stream.
 */
package com.solsatra.android.GAND.GloftSPHF.S854x480;

import java.io.InputStream;

/**
 * Final and without an access modifier, so no class can extend it and its public members are
 * reachable only from this package.
 */
final class Config {
    /** Screen width in pixels */
    public static int screenWidth = 854;
    /** Screen height in pixels */
    public static int screenHeight = 480;
    /**
     * Like every field below, a plain default with no validation or locking; the fields are not
     * volatile, so a write from one thread carries no visibility guarantee for another.
     */
    public static boolean supportsTouch = true;
    public static int startupState = 0;
    public static int startupMode = 0;
    public static boolean vsyncEnabled = true;
    public static boolean fullscreenOnly = false;
    public static boolean useFastPath = false;
    public static boolean useAudio = true;
    public static boolean useVibration = true;
    public static boolean logFrames = false;
    public static boolean allowPause = true;
    public static boolean showFps = true;
    public static boolean debugOverlay = false;
    public static boolean trackInput = false;
    public static boolean loopMusic = true;
    public static boolean muteOnFocusLoss = false;
    public static boolean skipIntro = false;
    public static boolean disableAds = false;
    /**
     * Read as frames per second, 22 gives a frame time of about 45 ms (1000 / 22 ≈ 45.45, or 45
     * with integer division).
     */
    public static int frameRateLimit = 22;
    public static boolean useSaveFile = true;
    /**
     * 500 ms means two intervals per second, half of keyRepeatDelayMs.
     */
    public static int autosaveIntervalMs = 500;
    public static boolean enableCheats = true;
    public static boolean enableNetworkPolling = true;
    public static boolean useProxy = false;
    public static boolean useCompression = true;
    public static boolean useDoubleBuffer = false;
    /**
     * 3000 ms is three seconds, three times keyRepeatDelayMs.
     */
    public static int splashDurationMs = 3000;
    public static boolean showLoadingText = false;
    public static boolean useKeyRepeat = true;
    public static boolean useTouchDrag = false;
    public static boolean useSoftKeys = false;
    public static boolean swapSoftKeys = false;
    /**
     * 48 rows is one tenth of the 480-row screenHeight default, leaving 432 rows for everything
     * else.
     */
    public static int softKeyAreaHeight = 48;
    public static boolean useFrameLimiter = true;
    public static int frameSkipLimit = 3;
    /**
     * -1 is below every zero-based index, so it cannot be used as an array index without a check
     * first.
     */
    public static int defaultLanguage = -1;
    public static boolean detectLanguage = false;
    /**
     * Both this and pauseDelayMs start at 1000 ms, one second.
     */
    public static int keyRepeatDelayMs = 1000;
    public static int pauseDelayMs = 1000;
    public static boolean useMemoryCheck = true;
    /**
     * 1048576 is 1024 × 1024 bytes, one mebibyte; maxHeapUsage on the next line, 2097152, is
     * exactly twice that.
     */
    public static int minFreeMemory = 1048576;
    public static int maxHeapUsage = 2097152;
    /**
     * The fire and direction codes are all negative (up -1, down -2, left -3, right -4, fire -5,
     * clear -8), so none of them equals a non-negative key or character value.
     */
    public static int keyCodeFire = -5;
    public static int keyCodeUp = -1;
    public static int keyCodeDown = -2;
    public static int keyCodeLeft = -3;
    public static int keyCodeRight = -4;
    public static int keyCodeClear = -8;
    public static boolean useGameActions = true;
    public static boolean useAlternateKeys = false;
    public static boolean useNumpadArrows = false;
    public static boolean invertSoftKeys = false;
    public static boolean queueKeyEvents = false;
    public static boolean useKeyReleaseEvents = false;
    /**
     * Both soft-key codes start at 0, which none of the negative codes above uses, and
     * useCustomSoftKeys is false.
     */
    public static int leftSoftKeyCode = 0;
    public static int rightSoftKeyCode = 0;
    public static boolean useCustomSoftKeys = false;
    /**
     * Sprite and font caches both start at 8 entries, while maxLoadedSprites is 10 and maxPalettes
     * 32; each is a separate field.
     */
    public static int spriteCacheSize = 8;
    public static int fontCacheSize = 8;
    public static boolean useSpriteCache = true;
    public static boolean usePalettes = true;
    public static boolean useRotatedSprites = false;
    public static int maxSpriteModules = 50;
    public static boolean useTransformedFrames = true;
    public static boolean useFlippedFrames = true;
    public static int maxPalettes = 32;
    public static int maxLoadedSprites = 10;
    public static boolean usePngCrc = true;
    public static int pngBufferCount = 6;
    public static boolean useRawImages = false;
    public static boolean useImageScaling = false;
    public static boolean useAlphaBlending = false;
    public static boolean useRgbCache = false;
    public static boolean useGreyscale = false;
    public static boolean useColorFilters = false;
    public static boolean useClipping = true;
    public static boolean drawDebugRects = false;
    public static boolean useTextWrapping = true;
    public static boolean useFontSpacing = true;
    public static boolean useFontShadows = true;
    public static boolean useUnicodeFont = false;
    public static int fontLineSpacing = 0;
    public static boolean useBidiText = false;
    public static boolean useUppercaseOnly = false;
    public static boolean useTextTicker = false;
    public static boolean useTextPaging = false;
    public static boolean useTextCaching = false;
    public static int maxTextLines = 7;
    public static boolean useStringPool = false;
    /**
     * 256 is also the value of maxUrlLength and maxRequestLength; the three are separate fields,
     * so changing one leaves the others as they are.
     */
    public static int stringBufferSize = 256;
    public static boolean compressStrings = false;
    public static boolean loadStringsOnDemand = true;
    public static boolean useSoundPool = false;
    public static boolean useMidiSound = false;
    public static boolean useWaveSound = false;
    public static boolean useSoundStreaming = false;
    public static boolean playSoundInThread = false;
    /**
     * -1 is below zero, unlike every count in this sound group such as maxSoundChannels, which is
     * 4.
     */
    public static int defaultSoundChannel = -1;
    public static boolean stopSoundOnPause = false;
    public static boolean useSoundPrefetch = false;
    public static int maxSoundChannels = 4;
    public static boolean useSoundVolume = true;
    public static boolean useMusicVolume = true;
    public static boolean useMp3Sound = false;
    public static boolean useOggSound = false;
    public static boolean useResourcePack = true;
    public static int packHeaderSize = 6;
    public static boolean usePackCompression = false;
    public static boolean usePackEncryption = false;
    public static boolean useExternalPacks = false;
    /**
     * Of the save-related switches from here to useFileStorage, only useRecordStore starts true;
     * the cache, compression, backup, checksum and versioning switches start false.
     */
    public static boolean useRecordStoreCache = false;
    public static boolean useSaveCompression = false;
    public static boolean useSaveBackup = false;
    public static boolean useSaveChecksum = false;
    public static boolean useSaveVersioning = false;
    public static boolean useRecordStore = true;
    public static boolean useFileStorage = false;
    /**
     * maxRequestRetries (22) and requestRetryAttempts (3) are separate fields with different
     * values; changing one does not change the other.
     */
    public static int maxRequestRetries = 22;
    public static boolean validatePendingRequests = true;
    /**
     * 16 KB is 16384 bytes when a kilobyte is 1024 bytes.
     */
    public static int networkBufferSizeKb = 16;
    public static int requestRetryAttempts = 3;
    /**
     * 38400 bytes is 37.5 × 1024 and the 61440-byte download limit is 60 × 1024, so the download
     * limit is 1.6 times the upload limit.
     */
    public static int maxUploadBytes = 38400;
    public static int maxDownloadBytes = 61440;
    public static int maxUrlLength = 256;
    public static int maxRequestLength = 256;
    /**
     * The test, verbose network logging and last-modified bypass switches all start false.
     */
    public static boolean enableTestFeatures = false;
    public static boolean verboseNetworkLogs = false;
    public static boolean bypassLastModified = false;
    public static boolean enablePhotoCapture = true;
    public static boolean enableEmail = false;
    public static boolean enableSmsLinks = true;
    public static boolean enableBrowserLaunch = false;
    public static boolean enableStoreBilling = true;
    /**
     * Store detection, in-app, carrier and auto billing start on; service billing and the SMS
     * billing fallback start off.
     */
    public static boolean enableStoreDetection = true;
    public static boolean enableInAppBilling = true;
    public static boolean enableCarrierBilling = true;
    public static boolean enableServiceBilling = false;
    public static boolean enableSmsBillingFallback = false;
    public static boolean enableAutoBilling = true;
    public static boolean forceOdcMode = false;
    public static boolean detectDuplicatePurchase = false;
    public static boolean useSmsBilling = false;
    /**
     * autoBillingMode is 1 while autoBillingFlag further down is false; the two are independent
     * fields.
     */
    public static int autoBillingMode = 1;
    public static boolean skipBillingInDebug = false;
    public static boolean enableBillingAlias = false;
    public static boolean enableUpdateCheck = false;
    public static boolean showUpdateUrlField = false;
    public static boolean showLanguageFields = false;
    public static boolean checkCheatSequence = false;
    public static boolean showDifficultySelector = false;
    public static boolean enableSale = false;
    public static boolean skipSavingLogin = true;
    public static boolean autoReturnToLogin = false;
    public static boolean detectRootedDevice = false;
    public static boolean verifyDeviceId = true;
    public static boolean enableEasterEgg = false;
    public static boolean enableTestHarness = false;
    public static boolean fakeNetworkMode = false;
    public static boolean gzipRequests = false;
    public static boolean handleCompressedResponses = true;
    /**
     * 16 is 1 << 4, so read as a bit set only bit 4 is on.
     */
    public static int updateFlags = 16;
    public static boolean forceExternalBilling = false;
    public static boolean forceStoreBillingFlow = false;
    public static boolean trackInAppMessages = false;
    public static boolean defaultSubscriptionConsent = false;
    public static boolean useDefaultPaymentMethod = true;
    public static boolean checkSubscriptionStatus = false;
    public static boolean autoInAppPurchase = false;
    public static boolean substitutePaymentMethod = true;
    /**
     * The four fields from showWalletButton to showCreditCardButton start false, and the seven
     * from showQuickPayButton to showOperatorPayment start true.
     */
    public static boolean showWalletButton = false;
    public static boolean showOperatorButton = false;
    public static boolean showNetworkOperatorButton = false;
    public static boolean showCreditCardButton = false;
    public static boolean manualPaymentRendering = false;
    public static boolean showQuickPayButton = true;
    public static boolean showSmsBundleButton = true;
    public static boolean showDirectChargeButton = true;
    public static boolean showSmsButton = true;
    public static boolean showStoreDirectButton = true;
    public static boolean showMobileAliasButton = true;
    public static boolean showOperatorPayment = true;
    public static boolean verboseDebugLogging = false;
    public static boolean testMode = false;
    public static boolean alternativeDisplayMode = false;
    public static boolean disableNetwork = false;
    public static boolean multiLanguage = true;
    public static boolean debugEnvironmentOverride = false;
    /**
     * backgroundMusic and soundEffects start true, independent of useAudio, loopMusic and the
     * volume switches above.
     */
    public static boolean backgroundMusic = true;
    public static boolean soundEffects = true;
    public static boolean useDedicatedFont = false;
    public static boolean autoBillingFlag = false;
    /**
     * Both cookie credential switches start true.
     */
    public static boolean loadCredentialsFromCookies = true;
    public static boolean useCredentialCookie = true;
    public static boolean downloadScoreAfterError = true;
    public static boolean returnToErrorOnCancel = false;
    public static boolean showCarrierLogo = false;
    public static boolean loginAsMainMenu = true;
    public static boolean keepMenuState = false;
    public static boolean autoMarkBanned = false;
    public static boolean useCachedResources = true;
    public static boolean enableAnimations = true;
    public static boolean useScriptPayments = false;
    public static boolean enableCloudSave = true;
    public static boolean enhancedNetworkMode = false;
    public static boolean legacyCompatibility = true;
    public static boolean experimentalFeature = false;
    public static boolean useFormGet = true;
    public static boolean showDemoAd = true;
    public static boolean showUserIdDialog = false;
    public static boolean enableAlertHandler = false;
    public static boolean simpleUi = false;
    public static boolean inlineWelcomeButtons = false;
    public static boolean showAboutScreens = true;
    public static boolean includeSsoScreen = false;
    public static boolean enableAlias = false;
    public static boolean checkPendingPayments = false;
    public static boolean preferHtmlUi = true;
    public static boolean includeExtraLibrary = false;
    public static boolean useExternalDemoSounds = false;
    public static boolean useNativeSound = false;
    public static boolean numbersAsImages = false;
    public static boolean loadNetworkImages = true;
    public static boolean showBonusScreen = false;
    public static boolean renderCreditLine = false;
    public static boolean showSingleDialogItem = false;
    public static boolean useIndefiniteWaitDialog = false;
    public static boolean allowQuitRequest = false;
    public static boolean supportHomeButton = false;
    public static boolean disableLoginFields = false;
    public static boolean useAlternatePlatform = false;
    public static boolean gridLayout3x3 = false;
    public static boolean skipGridFrame = false;
    public static boolean showInvitationScreens = false;
    public static boolean showBuyCreditBox = false;
    public static boolean compressAccessories = false;
    public static boolean replaceAccessories = true;
    public static boolean sellAccessories = false;
    public static boolean purchaseExtraRows = false;
    public static boolean editTournamentTooltip = false;
    public static boolean renderPendingRewards = false;
    public static boolean renderTopPlayersScreen = false;
    public static boolean pluralFriendCounts = false;
    public static boolean renderPuzzleMissions = false;
    public static boolean describeAppearanceLayer = false;
    public static boolean useLayerBackground = false;
    public static boolean redrawMenuRing = true;
    public static boolean useMonsterManagement = false;
    public static boolean modernBottomMenu = false;
    public static boolean abilitiesFromComponents = false;
    public static boolean includeWaypoints = true;
    /**
     * At most 1000 waypoints by default, with includeWaypoints, useWaypointResults and
     * sendWaypointsOnUpdate all starting true.
     */
    public static int maxWaypoints = 1000;
    public static boolean useWaypointResults = true;
    public static boolean sendWaypointsOnUpdate = true;
    public static boolean enableStorageMedia = false;
    public static boolean hasStorageCapability = false;
    public static boolean compressRunes = false;
    public static boolean replaceMissingCookies = false;
    public static boolean verifyPayment = true;
    public static boolean enableMenuFramework = true;
    public static boolean enableLogin = true;
    public static boolean showCheatsResult = false;
    public static boolean billingCheck = true;
    public static boolean forceRankRequest = true;
    public static boolean createLoginDialog = true;
    public static boolean clearRunesAutomatically = true;
    public static boolean editEventDate = true;
    public static boolean useSessionPackets = false;
    public static boolean retryShortData = false;
    public static boolean sendSessionPacket = false;
    public static boolean dismissTopMenu = false;
    public static boolean dismissAbilityMenu = false;
    public static boolean dismissListenerMenu = false;
    /**
     * 30000 ms is 30 seconds, the same value as timeoutThresholdMs; HttpRequestTask takes its
     * request timeout from NetworkConfig.timeoutMs instead, so changing this field does not alter
     * that wait.
     */
    public static int connectionTimeoutWindowMs = 30000;
    public static boolean holidayEvent = false;
    public static boolean editProperties = false;
    public static boolean sendGeolocation = false;
    public static boolean latestPuzzleVersion = false;
    public static boolean trackEventTimes = false;
    public static boolean hasRpc = false;
    public static boolean spinningAnimation = true;
    public static int barRetryCount = 2;
    public static boolean useKeyPrefix = false;
    /**
     * keyPrefix is 0 and useKeyPrefix false; useRecordKeyPrefix below is also false while
     * useVmPrefix is true.
     */
    public static int keyPrefix = 0;
    /**
     * A String, so comparisons with it need equals rather than ==.
     */
    public static String onlineFlagName = "EnableOnline";
    public static boolean enableMediaStorage = true;
    public static boolean useGenericDisplay = false;
    public static boolean useVmPrefix = true;
    public static boolean useRecordKeyPrefix = false;
    public static boolean incrementalLoading = false;
    public static boolean showTrayProgress = false;
    public static boolean recompressEnabled = true;
    public static boolean externalFontRendering = false;
    public static boolean fixEffectIcons = false;
    public static boolean disableStoreLogin = false;
    public static boolean lightVisuals = true;
    public static boolean limitedRelease = false;
    public static boolean forceUpdate = false;
    public static boolean genericVendor = false;
    public static boolean reliableUdp = false;
    public static boolean fastStartup = false;
    public static boolean showOrientationArrow = true;
    public static boolean mergeEmailAndIdFields = false;
    public static boolean controlLogging = false;
    public static boolean enableRecompression = false;
    public static boolean userTestLimits = false;
    public static boolean onboarding = false;
    public static boolean deltaMode = false;
    public static boolean promptCardType = false;
    public static int mobileOperationLimit = 200;
    public static boolean useHdAssets = false;
    public static boolean modernDeviceSupport = false;
    public static int allocationSize = 500;
    public static int matchingMode = 5;
    /**
     * 65280 is 0xFF00, bits 8 to 15 set; masking a value with it keeps only that byte in place,
     * and colorKeyBase starts at 0.
     */
    public static int colorKeyMask = 65280;
    public static int colorKeyBase = 0;
    public static boolean vibrateOnHit = false;
    public static boolean adaptiveHttps = false;
    public static boolean reduceBlur = false;
    public static boolean animationStateOutfits = false;
    /**
     * creativeCoordinateRecording (2) is half of coordinateRecording (4).
     */
    public static int coordinateRecording = 4;
    public static int creativeCoordinateRecording = 2;
    public static boolean trackTimeSpent = false;
    public static boolean aliasMode = false;
    public static boolean forceIdSupport = true;
    public static int modelIdentifier = 15;
    public static boolean trackPlayBehavior = false;
    public static boolean handleShortUrls = true;
    public static boolean autoRestorePurchases = false;
    public static boolean restoreInAppPurchases = true;
    public static boolean platformFramework = true;
    public static boolean extendedFramework = true;
    public static boolean episodeFeatures = true;
    /**
     * Same 30000 ms as connectionTimeoutWindowMs; the two are set independently.
     */
    public static int timeoutThresholdMs = 30000;
    public static boolean vmSpecificFeature = true;
    public static boolean lowMemoryProfile = true;
    public static boolean verboseLogging = false;
    public static boolean includeThirdPartyLibraries = true;
    public static boolean splitAssets = true;
    public static boolean optionalFeatures = true;
    public static boolean capabilitiesFramework = false;
    /**
     * Seven numeric entries, each ended by ';'; String.split(";") yields exactly seven tokens
     * because Java drops the trailing empty string, while code that cuts at every ';' by hand
     * would see an empty eighth piece.
     */
    public static String deviceGroups = "933;5111;5113;5161;5115;5023;5025;";
    public static String defaultPublishId = "RF13";
    public static String defaultHostId = "1600";
    /**
     * This, alternateHostId and bootUrl hold the one-character string "0", not null and not empty,
     * so a null or isEmpty check treats them as present.
     */
    public static String alternativePublishId = "0";
    public static String alternateHostId = "0";
    public static String bootUrl = "0";
    /**
     * Eight carrier identifiers kept as strings, in two runs that each step by 2: 7145 to 7151 and
     * 7766 to 7772.
     */
    public static String carrierId1 = "7145";
    public static String carrierId2 = "7147";
    public static String carrierId3 = "7149";
    public static String carrierId4 = "7151";
    public static String carrierId5 = "7766";
    public static String carrierId6 = "7768";
    public static String carrierId7 = "7770";
    public static String carrierId8 = "7772";
    /**
     * validateCertificates and secureCommunication start true; checkApiKey and enforceSecureMode
     * start false.
     */
    public static boolean validateCertificates = true;
    public static boolean secureCommunication = true;
    public static boolean skipInit = false;
    public static boolean checkApiKey = false;
    public static boolean enforceSecureMode = false;
    /**
     * 5 retries; debounceMs on the next line is 5000 ms, five seconds, the same number as
     * NetworkConfig.timeoutMs.
     */
    public static int phoneDetailRetries = 5;
    public static int debounceMs = 5000;
    public static boolean vmLookup = false;

    /**
     * Loads a resource as a stream; the class argument is ignored.
     */
    public static final InputStream loadResource(Class<?> resourceClass, String name) {
        // Because the class argument is dropped, the lookup does not depend on which class calls
        // it; ConnectionCloseTask, HttpRequestTask and NetworkConfig forward to the same provider
        // method in the same way.
        return com.solsatra.android.platform.DeviceIdProvider.getResourceAsStream(name);
    }
}
