/*
 * Registers this device with Google Cloud Messaging (GCM) and with a remote push server, both as a
 * device user and optionally as a live user. It sends and deletes push messages over HTTP, shows
 * status bar notifications, and turns the intent that opened the app into launch data for
 * ResolutionRouter. Every field is static, and initialize must run first because it sets
 * activityRef, instance, the service cache and pendingMessageIds, which later calls dereference.
 * Each request type keeps its last error in errorCodes. The GCM entry gates registration, sends
 * and deletion. Failed async tasks go through notifyTaskFailure, which stores their bundle and
 * sets a RETRY_ACTION alarm; onReceive picks the bundle up and runs the matching task again.
 */
package com.solsatra.android.GAND.GloftSPHF.PushNotification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.solsatra.android.startup.DeviceIdProvider;
import com.google.android.gcm.GCMRegistrar;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Random;

import java.net.HttpURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Push Notification manager. Provides methods to register users and
 * devices and to send notifications.
 */
public class PushNotificationReceiver extends BroadcastReceiver {
  /** Notification types. */
  public static final String TYPE_PLAY = "play";
  /**
   * createIntentForType compares the notification type with these values; any other type yields a
   * null intent.
   */
  public static final String TYPE_URL = "url";
  public static final String TYPE_INFO = "info";
  public static final String TYPE_LAUNCH = "launch";
  /** Service REST url; the setting push.server replaces it at initialize. */
  static String serverBaseUrl = "https://push.example:20000";

  /** Scheme of the located services; the setting push.scheme replaces it at initialize. */
  static String serviceScheme = "https://";

  /**
   * Sent as the client_id query parameter of the authorize URL built in fetchAccessTokenWithRetry.
   */
  static final String clientId = "YOUR_CLIENT_ID";

  // REST services path.
  static final String SERVICE_AUTH = "auth";

  /**
   * Service name given to locateService for sending, endpoint registration and deletion;
   * SERVICE_AUTH is located for authorization and device info.
   */
  static final String SERVICE_MESSAGE = "message";

  // API Values.
  static final String PLATFORM_ANDROID = "android";

  /**
   * registerLiveUser joins it to the user name with a colon, so a live user "bob" is stored under
   * KEY_USER_ID as "gllive:bob".
   */
  static final String LIVE_ID_PREFIX = "gllive";

  static final String GCM_TRANSPORT = "gcm";

  // Notification parameters keys.
  static final String KEY_SUBJECT = "subject";

  /**
   * extractFields and buildHashtableFromBundle treat username and body specially; every other key
   * in the data counts as an extra parameter.
   */
  static final String KEY_USERNAME = "username";

  static final String KEY_TYPE = "type";

  static final String KEY_BODY = "body";

  static final String KEY_URL = "url";

  /** Project ID used for GCM registration. */
  public static final String senderId = "YOUR_GCM_SENDER_ID";

  /** Game package in Google Play. */
  private static final String packageName = "com.solsatra.android.GAND.GloftSPHF";
  /**
   * Explicit component launched by play and launch notifications, so they open this activity
   * rather than an implicit match.
   */
  private static final String startActivityClassName = packageName + ".Start";

  // Error codes.

  static final int NO_ERROR = 0;
  /**
   * Stored when a network call throws something other than UnknownHostException, or when a send
   * gets a status other than 200 or 404.
   */
  static final int ERROR_UNKNOWN = 9999;

  // Server errors
  static final int ERROR_SERVICE_DENIED = 2000;
  /**
   * Set by ensureGcmRegistered while the registration ID is awaited; the gated entry points treat
   * it like NO_ERROR and go on.
   */
  static final int ERROR_GOOGLE_TOKEN_NOT_READY = 2001;
  static final int ERROR_GOOGLE_LOGIN_FAILED = 2002;
  static final int ERROR_NO_INTERNET = 2020;
  static final int ERROR_PANDORA_UNREACHABLE = 2021;
  static final int ERROR_INVALID_CREDENTIALS = 3001;
  static final int ERROR_USER_NOT_FOUND = 4001;
  static final int ERROR_INVALID_RESPONSE = 4002;

  /**
   * Bundle key used to send the launch data as a bundle as an extra value in
   * Notification Intent.
   */
  static final String BUNDLE_KEY_DATA = "pn_data_bundle";

  /**
   * Intent Extra data keys used to transmit the information needed to launch
   * multiplayer screen after play notification is pressed.
   */
  static final String EXTRA_GOTO_MULTIPLAYER = "pn_goto_multiplayer";

  /**
   * handleIntent stores 1 here when initialize or onLaunchIntent handled the intent, and 0 when
   * onNewIntent did.
   */
  static final String EXTRA_LAUNCH_GAME = "pn_launch_game";

  /** Request id assigned to queued sends. */
  static final String EXTRA_REQUEST_ID = "pn_request_id";

  /** Push id for message send. */
  static final String EXTRA_PUSH_ID = "pn_push_id";

  static final String EXTRA_RESULT = "pn_result";

  /** Last request id handed out for queued sends. */
  static int requestCounter;

  /**
   * requestCounter wraps modulo this value, so queued request IDs run from "1" to "511" and then
   * "0"; after 512 queued sends an ID repeats.
   */
  static final int MAX_REQUEST_ID = 512;

  /**
   * Notification IDs cycle from 0 to 31, so the 33rd notification reuses ID 0 and replaces the
   * first one if it is still shown.
   */
  static final int MAX_NOTIFICATION_IDS = 32;

  /**
   * Created by initialize; the static retry entry points call its task methods, and
   * notifyTaskFailure registers it as the receiver for RETRY_ACTION.
   */
  static PushNotificationReceiver instance;

  /**
   * Dictionary keys used in postMessage bundle.
   */
  static final String BUNDLE_KEY_USER_ID = "juid"; // userId

  static final String BUNDLE_KEY_LABEL = "jlbl"; // label

  static final String BUNDLE_KEY_BODY = "jbdy"; // msg body

  static final String BUNDLE_KEY_DELAY = "jdly"; // delay

  static final String BUNDLE_KEY_TOKEN = "jtkn"; // JanusToken

  /**
   * Holds the "&X_key=value" string from extractFields, which postGcmMessage appends unchanged to
   * the POST body.
   */
  static final String BUNDLE_KEY_EXTRA = "jxtr"; // extra parameters

  static final String BUNDLE_KEY_REQUEST = "jrqst"; // requestId

  static final String BUNDLE_KEY_RETRY = "jrtry"; // retry param

  static final String LID_PREFIX = "lID"; // live id prefix

  /** Service URL cache */
  static HashMap serviceUrlCache;

  /** Pending notification cache */
  static ArrayList pendingMessageIds;

  /**
   * Notification Bundle data that was initialized using data received in the
   * intent that started the activity.
   */
  public static Bundle launchData;

  /** Weak reference for activity to avoid leak. */
  public static WeakReference activityRef;

  /**
   * Default time to wait in MS after an error occurred to retry again.
   */
  public static final int DEFAULT_BACKOFF_MS = 20000;

  /** Name of the preference to store the live user ID. */
  static final String KEY_USER_ID = "UserID";

  /** Name of the preference to store the live user token. */
  static final String KEY_USER_ID_TOKEN = "UserIDToken";

  /**
   * Name of the preference to store the user ID used to register the device.
   */
  static final String KEY_RANDOM_USER_ID = "RandomUserID";

  /**
   * Name of the preference to store the token associated with the device
   * user ID.
   */
  static final String KEY_RANDOM_USER_TOKEN = "RandomUserToken";

  /** Last shown notification ID, used to assign unique IDs to notifications. */
  static final String KEY_NOTIFICATION_ID = "notificationID";

  // Client notification result values
  public static final String RESULT_PENDING = "p";

  /**
   * sendMessage returns RESULT_PENDING for queued sends; postGcmMessage and both send methods
   * return RESULT_ERROR in place of a message ID on any failure.
   */
  public static final String RESULT_ERROR = "e";

  // How much (in milliseconds) to wait until a HTTP connection times out.
  public static final int CONNECT_TIMEOUT_MS = 5000;

  // HTTP response code values.
  public static final int HTTP_OK = 200;

  /**
   * deleteMessage counts 404 as deleted, while postGcmMessage maps it to ERROR_USER_NOT_FOUND.
   */
  public static final int HTTP_NOT_FOUND = 404;

  /**
   * registerGcmEndpoint accepts 409 as success as well as 200.
   */
  public static final int HTTP_CONFLICT = 409;

  public static final int HTTP_SERVER_ERROR = 500;

  // Error codes.

  static final int ERROR_API_LEVEL_UNSUPPORTED = 1000;

  static final int ERROR_INVALID_USER = 1001;

  static final int ERROR_INVALID_TOKEN = 1002;

  static final int ERROR_INVALID_REPLACE_LABEL = 1003;

  static final int ERROR_INVALID_NOTIFICATION_ID = 1004;

  static final int ERROR_MALFORMED_NOTIFICATION = 1005;

  /**
   * Set by sendMessage when the delay parses to zero or less, or is not a number at all.
   */
  static final int ERROR_SELF_NOTIFICATION_DELAY = 1006;

  static final String BUNDLE_KEY_PUSH_ID = "jphid"; // PushIDs

  static final String BUNDLE_KEY_PASSWORD = "jusrpss"; // user password

  /**
   * Milliseconds to wait before the next retry; notifyTaskFailure doubles it each time it
   * schedules one.
   */
  static final String BUNDLE_KEY_BACKOFF = "jbckff"; // backoff retry timer

  // Request types

  static final int REQUEST_TYPE_DEVICE = 0;

  /**
   * Request types index errorCodes, retryPending and pendingRetryParams; DEVICE and USER also
   * index registeredFlags.
   */
  static final int REQUEST_TYPE_USER = 1;

  static final int REQUEST_TYPE_SEND = 2;

  static final int REQUEST_TYPE_DELETE_PUSH = 3;

  static final int REQUEST_TYPE_LOGOUT = 4;

  static final int REQUEST_TYPE_GCM = 5;

  static final int REQUEST_TYPE_FETCH_TOKEN = 6;

  /**
   * Size of the per-type arrays, so every request type must stay below it or array access throws.
   */
  static final int REQUEST_TYPE_TOTAL_ITEMS = 7;

  public static final int STATE_IDLE = 0;

  public static final int STATE_REGISTERING = 1;

  public static final int STATE_SENDING = 2;

  public static final int STATE_WAITING = 3;

  public static final int STATE_RETRYING = 4;

  public static final int STATE_FAILED = 5;

  static final int STATE_DONE = 6;

  static final int STATE_CANCELLED = 7;

  // Max retry count allowed
  static final int MAX_RETRY_COUNT = 3;

  /**
   * With 3 stored, notifyTaskFailure schedules retries when the count drops to 2 and to 1, and
   * reports RETRY_EXHAUSTED when it reaches 0.
   */
  static final int DEFAULT_RETRY_COUNT = 3;

  // Extra parameters for retry broadcast.

  static final String EXTRA_REQUEST_TYPE = "pn_rqstType";

  static final String EXTRA_REQUEST_PARAMS = "pn_rqstParams";

  // Broadcast action for the retry receiver.
  static final String RETRY_ACTION =
      "com.solsatra.android.GAND.GloftSPHF.PN_RETRY_REGITER_ACTION";

  public static final int RETRY_EXHAUSTED = -2;

  /**
   * Passing RETRY_PENDING as the backoff makes notifyTaskFailure schedule a retry; any other value
   * clears the type's pending flag.
   */
  public static final int RETRY_PENDING = -1;

  public static final int RETRY_NONE = 0;

  private static boolean activityAttached = false;

  /**
   * True after initialize or onLaunchIntent and false after onNewIntent; handleIntent copies it
   * into launchData as EXTRA_LAUNCH_GAME.
   */
  private static boolean appLaunched = false;

  /**
   * Set by handleIntent whenever it builds launch data, read by getLaunchFlag and reset only by
   * clearLaunchFlag.
   */
  private static boolean launchDataReady = false;

  private static boolean gotoMultiplayer = false;

  /**
   * When true, postGcmMessage records each returned message ID so resendPendingPushes can delete
   * it later.
   */
  private static boolean collectPendingIds = false;

  /**
   * True once a GCM registration ID exists, set by onGoogleTokenReady, ensureGcmRegistered or
   * refreshGcmState; getStatusFlags adds 1 while it is false.
   */
  static boolean gcmRegistrationPending = false;

  /**
   * Indexed only by REQUEST_TYPE_DEVICE (0) and REQUEST_TYPE_USER (1), and set after that
   * registration's endpoint call succeeds.
   */
  static boolean registeredFlags[] = new boolean[2];

  /** Debug messages active. */
  public static boolean debugMode = false;

  /** Last error message. */
  public static String lastErrorMessage = null;

  /** Table containing user information for Push Notification. */
  public static Hashtable requestParams = null;

  /**
   * True below API level 8; GCM-based calls then fail with ERROR_API_LEVEL_UNSUPPORTED, and every
   * delayed self message goes to the local scheduler.
   */
  static final boolean LEGACY_API = android.os.Build.VERSION.SDK_INT < 8;

  // Push request manager variables.
  static boolean[] retryPending = new boolean[REQUEST_TYPE_TOTAL_ITEMS];

  /**
   * One last error per request type, overwritten by each failure; only the GCM slot is reset to
   * NO_ERROR, by onGoogleTokenReady.
   */
  static int[] errorCodes = new int[REQUEST_TYPE_TOTAL_ITEMS];

  // Parameters of the scheduled retry for each request type.
  private static final Bundle[] pendingRetryParams =
      new Bundle[REQUEST_TYPE_TOTAL_ITEMS];

  public static Bundle getLaunchData() {
    return launchData;
  }

  /**
   * A retry count of 1 drops to 0 on the first RETRY_PENDING failure, so notifyTaskFailure reports
   * RETRY_EXHAUSTED instead of scheduling a second try.
   */
  public static int requestRefresh() {
    final Bundle params = new Bundle();
    params.putLong(BUNDLE_KEY_BACKOFF, DEFAULT_BACKOFF_MS);
    params.putInt(BUNDLE_KEY_RETRY, 1);
    return instance.refreshWithRetry(params);
  }

  /**
   * Returns 0 only when GCM has failed with an error other than token not ready, copying that
   * error to the logout slot; every other case returns -1.
   */
  public static int requestLogout() {
    if (LEGACY_API) {
      setLastError(REQUEST_TYPE_LOGOUT, ERROR_API_LEVEL_UNSUPPORTED);
      return -1;
    }
    if ((getLastError(REQUEST_TYPE_GCM) != NO_ERROR)
        && (getLastError(REQUEST_TYPE_GCM) != ERROR_GOOGLE_TOKEN_NOT_READY)) {
      setLastError(REQUEST_TYPE_LOGOUT, getLastError(REQUEST_TYPE_GCM));
      return 0;
    }
    return -1;
  }

  /** Called once the GCM registration ID is available. */
  public static void onGoogleTokenReady() {
    // Clearing the GCM error lets the gated calls (registration, sends, deletion) proceed.
    gcmRegistrationPending = true;
    setLastError(REQUEST_TYPE_GCM, NO_ERROR);
  }

  /**
   * Builds a user ID for this device from package, manufacturer, model and
   * device ID, or from the activity, the current time and a random number.
   */
  static String generateUserId() {
    String userId;
    // packageName is a non-empty constant, so this branch depends on the device ID, manufacturer
    // and model; model "Galaxy S" gives "….Galaxy_S.…" after spaces become underscores.
    if (!isNullOrEmpty(packageName)
        && !isNullOrEmpty(DeviceIdProvider.getDeviceId())
        && !isNullOrEmpty(Build.MANUFACTURER) && !isNullOrEmpty(Build.MODEL)) {
      userId =
          (packageName + "." + Build.MANUFACTURER + "." + Build.MODEL + "."
              + DeviceIdProvider.getDeviceId()).replace(" ", "_");
    } else {
      // The fallback mixes the activity's toString with '@' turned into '-', the clock time, the
      // date and a random int, which may be negative.
      final Calendar calendar = Calendar.getInstance();
      final Random random = new Random();
      final String timePart =
          "T_" + calendar.get(Calendar.HOUR_OF_DAY) + "-"
              + calendar.get(Calendar.MINUTE) + "-"
              + calendar.get(Calendar.SECOND) + "_D_"
              + calendar.get(Calendar.DAY_OF_MONTH) + "-"
              + (calendar.get(Calendar.MONTH) + 1) + "-"
              + calendar.get(Calendar.YEAR) + "_";
      final String activityPart =
          ("G_ID_" + activityRef.get() + "_").replace("@", "-");
      final String randomPart = "RN_" + random.nextInt() + "0";
      userId = activityPart + timePart + randomPart;
    }
    return userId;
  }

  public static int startDeviceRegistration() {
    final Bundle params = new Bundle();
    // -1 tells notifyTaskFailure to retry without limit, doubling the backoff from 20000 ms each
    // time.
    params.putInt(BUNDLE_KEY_RETRY, -1);
    params.putLong(BUNDLE_KEY_BACKOFF, DEFAULT_BACKOFF_MS);
    return instance.registerDeviceWithRetry(params);
  }

  /**
   * Maps a null or empty registration ID to "", so callers only have to check for empty.
   */
  public static String getRegistrationId() {
    final String registrationId =
        GCMRegistrar.getRegistrationId((Context) activityRef.get());
    // If device is not registered then returns an empty value.
    if (isNullOrEmpty(registrationId)) {
      return "";
    } else {
      return registrationId;
    }
  }

  /**
   * Returns true if some Push Request will be retried.
   */
  private boolean hasPendingRetries() {
    // notifyTaskFailure uses this to unregister the retry receiver only when no request type still
    // waits for an alarm.
    for (int i = 0; i < REQUEST_TYPE_TOTAL_ITEMS; i++) {
      if (retryPending[i]) {
        return true;
      }
    }
    return false;
  }

  public static native void I();

  /**
   * Checks the token, then the ID, then the local prefix, then GCM state, and only then calls the
   * server; it returns 1 for a local cancel and otherwise 0 or deleteMessage's result.
   */
  public static int processPushId(final String pushId, final boolean autoUpdate) {
    final SharedPreferences preferences =
        PushPreferences.getPreferences((Context) activityRef.get());

    final String authToken =
        preferences.getString(KEY_RANDOM_USER_TOKEN, null);
    if (isNullOrEmpty(authToken)) {
      setLastError(REQUEST_TYPE_DELETE_PUSH, ERROR_INVALID_TOKEN);
      return 0;
    }

    if (isNullOrEmpty(pushId)) {
      setLastError(REQUEST_TYPE_DELETE_PUSH, ERROR_INVALID_NOTIFICATION_ID);
      return 0;
    }

    // Locally scheduled notifications are cancelled on the device.
    if (pushId.startsWith("PN_LID_")) {
      PushScheduler.cancel(pushId);
      return 1;
    }

    // Local IDs are handled above this gate, so they can be cancelled even after GCM failed; a
    // token that is not ready yet does not block server deletion.
    if ((getLastError(REQUEST_TYPE_GCM) != NO_ERROR)
        && (getLastError(REQUEST_TYPE_GCM) != ERROR_GOOGLE_TOKEN_NOT_READY)) {
      setLastError(REQUEST_TYPE_DELETE_PUSH, getLastError(REQUEST_TYPE_GCM));
      return 0;
    }

    if (false) {
      final Bundle params = new Bundle();
      params.putString(BUNDLE_KEY_PUSH_ID, pushId);
      params.putInt(BUNDLE_KEY_RETRY, 0);
      retryPendingAction(params);
      return -1;
    }

    return deleteMessage(pushId);
  }

  /**
   * Builds the intent launched when the notification is selected, according
   * to the notification type.
   */
  public static Intent createIntentForType(final Context context,
      final String message, final String type, final String url,
      final Bundle data) {
    // Returns null for an unknown type, or for a URL type whose url is empty or fails to parse;
    // type must be non-null because equals is called on it.
    Intent intent = null;
    if (type.equals(TYPE_INFO)) {
      intent = new Intent();
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    } else if (type.equals(TYPE_URL)) {
      if (!isNullOrEmpty(url)) {
        try {
          intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } catch (Exception e) {
        }
      }
    } else if (type.equals(TYPE_PLAY) || type.equals(TYPE_LAUNCH)) {
      intent = new Intent();
      // With CLEAR_TOP and SINGLE_TOP a running Start activity is brought forward and gets the
      // intent through onNewIntent instead of a new instance.
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
          | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      intent.setClassName(packageName, startActivityClassName);
      intent.setAction(Intent.ACTION_MAIN);
      intent.addCategory(Intent.CATEGORY_LAUNCHER);
      if (data != null) {
        // handleIntent copies this bundle into launchData.
        intent.putExtra(BUNDLE_KEY_DATA, data);
      }
      if (type.equals(TYPE_PLAY)) {
        // handleIntent reads this flag back as gotoMultiplayer.
        intent.putExtra(EXTRA_GOTO_MULTIPLAYER, true);
      }
    }
    return intent;
  }

  /**
   * Send a new Push notification to this device user.
   * 
   * @return Request ID for the notification, "p" if queued, or "e" if message
   *         has not been sent.
   */
  public static String sendMessage(final Bundle data, final String delayParam,
      final String label, final boolean queued) {

    String requestId;
    final Bundle params = data;

    // Gets notification fields.
    final String[] fields = extractFields(params);

    // extractFields returns null only for a null bundle; missing body or username fields arrive as
    // empty strings.
    if (fields != null) {
      final String message = fields[1];
      final String extraData = fields[2];
      String delay = delayParam;
      // An empty delay becomes "1", so an undelayed self message goes to the local scheduler
      // instead of being rejected.
      if (isNullOrEmpty(delay)) {
        delay = "1";
      }
      int delayInt = 0;
      try {
        // A non-numeric delay leaves delayInt at 0 and ends in ERROR_SELF_NOTIFICATION_DELAY
        // below.
        delayInt = Integer.parseInt(delay);
      } catch (Exception e) {
      }
      if (delayInt > 0) {
        // Delays up to three weeks are handled by the local scheduler.
        if (LEGACY_API || delayInt <= 1814400) {
          return PushScheduler.schedule(data, delayInt);
        }

        final SharedPreferences preferences =
            PushPreferences.getPreferences((Context) activityRef.get());
        final String randomUserID =
            preferences.getString(KEY_RANDOM_USER_ID, null);
        final String randomUserToken =
            preferences.getString(KEY_RANDOM_USER_TOKEN, null);

        if (isNullOrEmpty(randomUserToken)) {
          setLastError(REQUEST_TYPE_SEND, ERROR_INVALID_TOKEN);
          requestId = RESULT_ERROR;
        } else if (isNullOrEmpty(randomUserID)) {
          setLastError(REQUEST_TYPE_SEND, ERROR_INVALID_USER);
          requestId = RESULT_ERROR;
        } else if (queued) {
          // The counter advances before wrapping, so the first queued ID is "1" and the one after
          // "511" is "0".
          requestCounter++;
          requestCounter = requestCounter % MAX_REQUEST_ID;
          final String newRequestId = "" + requestCounter;

          params.putString(EXTRA_REQUEST_ID, newRequestId);
          // requestParams is set by the FromTable variants; a direct call with queued true needs
          // it already non-null.
          requestParams.put(EXTRA_REQUEST_ID, newRequestId);

          final Bundle msgBundle = new Bundle();
          msgBundle.putString(BUNDLE_KEY_USER_ID, randomUserID);
          msgBundle.putString(BUNDLE_KEY_LABEL, label);
          msgBundle.putString(BUNDLE_KEY_BODY, message);
          msgBundle.putString(BUNDLE_KEY_DELAY, delay);
          msgBundle.putString(BUNDLE_KEY_TOKEN, randomUserToken);
          msgBundle.putString(BUNDLE_KEY_EXTRA, extraData);
          msgBundle.putString(BUNDLE_KEY_REQUEST, newRequestId);

          // Queued sends run through SendMessageTask with three tries, and the caller gets only
          // RESULT_PENDING now.
          scheduleSendRetry(msgBundle);
          return RESULT_PENDING;
        } else {
          // An unqueued send does its HTTP work on the calling thread and returns the server's
          // message ID or RESULT_ERROR.
          requestId =
              postGcmMessage(randomUserID, label, message, delay,
                  randomUserToken, extraData);
        }
      } else {
        setLastError(REQUEST_TYPE_SEND, ERROR_SELF_NOTIFICATION_DELAY);
        requestId = RESULT_ERROR;
      }
    } else {
      setLastError(REQUEST_TYPE_SEND, ERROR_MALFORMED_NOTIFICATION);
      requestId = RESULT_ERROR;
    }
    return requestId;
  }

  /**
   * Locates the host of the given service, using a cache. Returns null on
   * failure and stores the error for the given request type.
   */
  static synchronized String locateService(final String serviceStr,
      final int requestType) {
    // Results are cached per service name, including "" when the response has no body; failures
    // are not cached, so the next call asks the server again and null is returned.
    String iUrl = null;
    try {
      // if is null init the cache
      if (serviceUrlCache == null)
        serviceUrlCache = new HashMap();
      // get the url from cache
      iUrl = (String) serviceUrlCache.get(serviceStr);
      // if iUrl is null get it from server
      if (iUrl == null) {
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet =
            new HttpGet(serverBaseUrl + "/locate?service=" + serviceStr);

        HttpEntity httpEntity = httpClient.execute(httpGet).getEntity();
        if (httpEntity != null) {
          iUrl = EntityUtils.toString(httpEntity);
        } else
          iUrl = "";
        serviceUrlCache.put(serviceStr, iUrl);
      }
    } catch (UnknownHostException e) {
      setLastError(requestType, PushNotificationReceiver.ERROR_NO_INTERNET);
    } catch (Exception e2) {
      setLastError(requestType, PushNotificationReceiver.ERROR_UNKNOWN);
    }
    return iUrl;
  }

  /**
   * Errors from this path land in the REQUEST_TYPE_FETCH_TOKEN slot.
   */
  static String fetchAccessToken(final String authStr,
      final String accService, final String scope) {
    return fetchAccessTokenWithRetry(authStr, accService, scope,
        REQUEST_TYPE_FETCH_TOKEN);
  }

  static String fetchAccessTokenWithRetry(final String authStr,
      final String accService, final String scope, final int requestType) {
    // Makes a single attempt; requestType only picks the errorCodes slot that receives any
    // failure.
    String access_token = "";
    String iUrl = "";
    try {
      iUrl = locateService(SERVICE_AUTH, requestType);
      if (iUrl == null) {
        return "";
      }
      // authStr becomes the username and accService the password, both URL encoded; scope goes in
      // unencoded as credential_type.
      URL authUrl =
          new URL(serviceScheme + iUrl + "/authorize?client_id=" + clientId
              + "&username=" + urlEncode(authStr) + "&password=" + urlEncode(accService)
              + "&credential_type=" + scope + "&device_id="
              + DeviceIdProvider.getDeviceId()
              + "&scope=message%20auth&access_token_only=true");
      HttpURLConnection connection = openSecureConnection(authUrl, false);

      InputStream resStream = connection.getInputStream();
      InputStreamReader inputreader;
      inputreader = new InputStreamReader(resStream);
      BufferedReader buffreader = new BufferedReader(inputreader);
      String line;

      // Only the last line of the response is kept as the token; an empty response leads to
      // ERROR_INVALID_TOKEN.
      while ((line = buffreader.readLine()) != null) {
        access_token = line;
      }
      if (!isNullOrEmpty(access_token)) {
        return access_token;
      } else
        setLastError(requestType, PushNotificationReceiver.ERROR_INVALID_TOKEN);
    } catch (UnknownHostException e) {
      setLastError(requestType, PushNotificationReceiver.ERROR_NO_INTERNET);
    } catch (IOException e) {
      setLastError(requestType,
          PushNotificationReceiver.ERROR_INVALID_CREDENTIALS);
    } catch (Exception e2) {
      setLastError(requestType, PushNotificationReceiver.ERROR_INVALID_TOKEN);
    }
    return "";
  }

  /**
   * Send a push notification to the message service. Notifications are sent
   * using the specified token and parameters. A replace_label is sent when a
   * label is given.
   * 
   * @return Notification ID if sent, "e" otherwise.
   */
  static String postGcmMessage(final String recipient, final String label,
      final String body, final String delay, final String authToken,
      final String extra) {
    String notificationID;
    String params;
    String iUrl = "";
    HttpURLConnection connection;

    try {
      iUrl = locateService(SERVICE_MESSAGE, REQUEST_TYPE_SEND);
      if (iUrl == null) {
        return RESULT_ERROR;
      }
      // Create the connection.
      URL deviceUrl =
          new URL(serviceScheme + iUrl + "/messages/gcm/" + recipient);
      connection = openSecureConnection(deviceUrl, true);

      // Prepare parameters for the POST call.
      if (!isNullOrEmpty(label)) {
        // extra already begins with "&X_", so it is appended as is; the access token is not
        // encoded.
        params =
            "body=" + urlEncode(body) + "&delay=" + delay
                + "&replace_label=" + urlEncode(label) + "&access_token="
                + authToken + extra;
      } else {
        params =
            "body=" + urlEncode(body) + "&delay=" + delay + "&access_token="
                + authToken + extra;
      }

      // Make the POST call.
      DataOutputStream writer =
          new DataOutputStream(connection.getOutputStream());
      writer.writeBytes(params);
      writer.close();

      // Analyze the server response.
      int responseCode = connection.getResponseCode();
      if (responseCode == HTTP_OK) {
        // Get the JSON response.
        InputStream resStream = connection.getInputStream();
        BufferedReader reader =
            new BufferedReader(new InputStreamReader(resStream));
        StringBuffer response = new StringBuffer();
        String line;

        // Fetch each lines of the JSON response from the server.
        while ((line = reader.readLine()) != null) {
          response.append(line);
          // Lines are joined with '\r', which the JSON parser treats as whitespace.
          response.append('\r');
        }
        reader.close();

        // JSON interpreter to get the id of the created notification.

        try {
          // The server may answer with an object {"id":…} or an array [{"id":…}]; the array case
          // takes the id of the first element.
          JSONObject json = new JSONObject(response.toString());

          // If the response is a JSON object, get the data with "id" key.
          notificationID = json.getString("id");

        } catch (JSONException e) {
          // If the response is a JSON array, get the data from the object
          // at index [0], with the "id" key.
          try {
            final JSONArray jsonArray = new JSONArray(response.toString());
            final String jsonString = jsonArray.get(0).toString();
            JSONObject json = new JSONObject(jsonString);
            notificationID = json.getString("id");

          } catch (JSONException e2) {
            setLastError(REQUEST_TYPE_SEND, ERROR_INVALID_RESPONSE);
            notificationID = PushNotificationReceiver.RESULT_ERROR;
          }
        }
        // Recorded IDs are removed again by deleteMessage once the server answers.
        if (collectPendingIds) {
          synchronized (pendingMessageIds) {
            pendingMessageIds.add(notificationID);
          }
        }
        return notificationID;
      }

      // Response result analysis.
      if (responseCode == HTTP_NOT_FOUND) {
        notificationID = PushNotificationReceiver.RESULT_ERROR;
        setLastError(REQUEST_TYPE_SEND, PushNotificationReceiver.ERROR_USER_NOT_FOUND);
      } else {
        notificationID = PushNotificationReceiver.RESULT_ERROR;
        setLastError(REQUEST_TYPE_SEND, PushNotificationReceiver.ERROR_UNKNOWN);
      }

    } catch (UnknownHostException e) {
      notificationID = PushNotificationReceiver.RESULT_ERROR;
      setLastError(REQUEST_TYPE_SEND, PushNotificationReceiver.ERROR_NO_INTERNET);

    } catch (Exception e) {
      notificationID = PushNotificationReceiver.RESULT_ERROR;
      setLastError(REQUEST_TYPE_SEND, PushNotificationReceiver.ERROR_UNKNOWN);

    }

    return notificationID;
  }

  /**
   * Directly calls the send message method with the data in the specified
   * hash table.
   */
  public static String sendMessageFromTable(
      final Hashtable parameters, final String message, final String replaceLabel, final boolean quietMode) {
    // Replaces requestParams, then passes the second argument to sendMessage as the delay, the
    // third as the label and the fourth as the queued flag; every key and value must be a String
    // or the cast throws.
    requestParams = parameters;
    final Bundle reqParams = new Bundle();
    for (Enumeration keys = parameters.keys(); keys.hasMoreElements();) {
      final Object key = keys.nextElement();
      reqParams.putString((String) key, (String) parameters.get(key));
    }
    return sendMessage(reqParams, message, replaceLabel, quietMode);
  }

  /**
   * Opens a HTTPS connection to the given URL, as POST or GET. Returns null
   * if the connection could not be opened.
   */
  static HttpURLConnection openSecureConnection(final URL url,
      final boolean post) {
    // Only configures the connection; the request goes out when the caller opens its output or
    // input stream, and any setup failure returns null.
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) url.openConnection();
      connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
      connection.setDoOutput(true);
      connection.setUseCaches(false);
      // setFollowRedirects is static, so it applies to every HttpURLConnection created in the
      // process.
      HttpURLConnection.setFollowRedirects(true);
      connection.setRequestProperty("Connection", "Keep-Alive");
      if (post) {
        connection.setRequestMethod("POST");
        connection.setDoInput(true);
      } else {
        connection.setRequestMethod("GET");
      }
    } catch (Exception e) {
    }
    return connection;
  }

  public static void setQuietHours(final int start, final int end) {
    QuietHours.setHours((Context) activityRef.get(), start, end);
  }

  /**
   * Schedules a retry broadcast for the request if the result is
   * RETRY_PENDING, else clears the pending flag, then notifies the result.
   */
  synchronized void notifyTaskFailure(final int requestId, final int backoff, Bundle data) {
    // Requires a live activity behind activityRef, because the receiver and the alarm are both
    // registered through it.
    final Activity activity = (Activity) PushNotificationReceiver.activityRef.get();
    Intent intent;
    PendingIntent pendingIntent;
    AlarmManager alarmManager;
    if (backoff == PushNotificationReceiver.RETRY_PENDING) {
      // The retry count works as follows: -1 means unlimited, a positive count is decremented, and
      // reaching 0 reports RETRY_EXHAUSTED without scheduling; a bundle without the key reads 0
      // and ends at once.
      int cRetry = data.getInt(PushNotificationReceiver.BUNDLE_KEY_RETRY, 0);
      // -1 retries without limit.
      if (cRetry != -1) {
        if (cRetry > 0) {
          cRetry--;
        }
        data.putInt(PushNotificationReceiver.BUNDLE_KEY_RETRY, cRetry);
        if (cRetry == 0) {
          PushNotificationReceiver.notifyListener(requestId,
              PushNotificationReceiver.RETRY_EXHAUSTED, data);
          return;
        }
      }
      // Prepare the broadcast.
      intent =
          new Intent(PushNotificationReceiver.RETRY_ACTION);
      // The wait doubles per retry: 20000 ms now, then 40000, then 80000.
      final long cBkct = data.getLong(PushNotificationReceiver.BUNDLE_KEY_BACKOFF, DEFAULT_BACKOFF_MS);
      // total time schedule in milliseconds.
      final long timeSchedule = System.currentTimeMillis() + cBkct;
      data.putLong(PushNotificationReceiver.BUNDLE_KEY_BACKOFF, cBkct << 1);
      intent.putExtra(PushNotificationReceiver.EXTRA_REQUEST_TYPE, requestId);
      intent.putExtra(PushNotificationReceiver.EXTRA_REQUEST_PARAMS, data);

      // One bundle is stored per type, so a second failure of the same type before the alarm fires
      // replaces the first; onReceive reads and clears it.
      PushNotificationReceiver.retryPending[requestId] = true;
      pendingRetryParams[requestId] = data;

      final IntentFilter intentFilter =
          new IntentFilter(PushNotificationReceiver.RETRY_ACTION);
      activity.registerReceiver(instance, intentFilter);

      // Start a delayed call.
      pendingIntent =
          PendingIntent.getBroadcast(activity, requestId + 1, intent,
              PendingIntent.FLAG_UPDATE_CURRENT);
      alarmManager =
          (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
      // RTC_WAKEUP uses wall-clock time and wakes the device to deliver the broadcast.
      alarmManager.set(AlarmManager.RTC_WAKEUP, timeSchedule, pendingIntent);
    } else {
      // Unregistering throws if the receiver was never registered, hence the ignored exception.
      PushNotificationReceiver.retryPending[requestId] = false;
      if (!hasPendingRetries()) {
        try {
          // Unregister the receiver.
          activity.unregisterReceiver(instance);
        } catch (Exception ignore) {
        }
      }
    }
    // Both branches that reach this line notify once; the exhausted path has already notified and
    // returned.
    PushNotificationReceiver.notifyListener(requestId, backoff, data);
  }

  /**
   * Performs initialization of the Push Notifications component. Needs to be
   * called in the onCreate method of the activity.
   * 
   * @param parent
   */
  public static void initialize(final Activity parent) {
    // JVM system properties may override the server and scheme; the service cache is replaced
    // below, so hosts located earlier are fetched again.
    serverBaseUrl = System.getProperty("push.server", serverBaseUrl);
    serviceScheme = System.getProperty("push.scheme", serviceScheme);
    activityRef = new WeakReference(parent);
    instance = new PushNotificationReceiver();

    // The GCMRegistrar setup calls are skipped on legacy API levels and for one device model;
    // ensureGcmRegistered still runs.
    if (!LEGACY_API && !"D930".equals(Build.MODEL)) {
      GCMRegistrar.K(parent);
      GCMRegistrar.L(parent);
    }
    // Needs activityRef, which was set just above.
    ensureGcmRegistered();

    PushScheduler.initialize();

    serviceUrlCache = new HashMap();
    // Replacing the list drops any message IDs collected before this call.
    pendingMessageIds = new ArrayList();

    PushPreferences.initialize(parent);

    initPreferences(parent);
    // Set before handleIntent so the launch data reports EXTRA_LAUNCH_GAME as 1.
    appLaunched = true;
    handleIntent(parent.getIntent());
  }

  /**
   * Show a new status bar notification to the client, using the specified
   * parameters.
   * 
   * @param message
   *          Text of the notification.
   * @param title
   *          Title of the notification.
   * @param target
   *          Intent launched when the notification is selected.
   */
  public static void showNotification(final Context activity, final String message, final String title, final Intent target) {

    final long time = System.currentTimeMillis();
    final SharedPreferences preferences = PushPreferences.getPreferences(activity);
    // The stored ID serves both as the notification ID and as the PendingIntent request code, so
    // up to 32 notifications keep separate intents.
    int notificationID = preferences.getInt(KEY_NOTIFICATION_ID, 0);

    initPreferences(activity);
    // Create and show the notification.
    PushNotificationBuilder notificationBuilder =
        PushNotificationBuilder.create(activity);

    notificationBuilder.setTitle(title);
    notificationBuilder.setMessage(message);
    notificationBuilder.setTime(time);
    // With flags 0, an existing PendingIntent with the same request code and an equal intent is
    // reused together with its old extras.
    notificationBuilder.setContentIntent(PendingIntent.getActivity(
        activity, notificationID, target, 0));
    notificationBuilder.setAutoCancel(true);
    final Notification notification = notificationBuilder.build();
    final NotificationManager notificationManager =
        (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.notify(notificationID, notification);
    // Update shared preferences key for next notification ID.
    final SharedPreferences.Editor editor = preferences.edit();
    // The ID advances after showing, so 31 is followed by 0.
    notificationID++;
    notificationID = notificationID % MAX_NOTIFICATION_IDS;
    editor.putInt(KEY_NOTIFICATION_ID, notificationID);
    editor.commit();
  }

  /**
   * Enables or disables notifications. If the push service is disabled,
   * pending push notifications are deleted.
   * 
   * @param context
   *          Android context.
   * @param enable
   *          Enables notifications if true, disables if false.
   */
  public static void setNotificationsEnabled(final Context context, final boolean enable) {
    PushPreferences.setEnabled(context, enable);
    // Disabling also deletes server messages recorded in pendingMessageIds and clears locally
    // scheduled ones, with network calls on the calling thread.
    if (!enable) {
      refreshUserSession(true);
    }
  }

  static void handleIntent(final Intent iIntent) {
    if (iIntent == null) {
      return;
    }

    // Ignore intents relaunched from history, and forget an earlier launch's data.
    final Bundle params = iIntent.getExtras();
    // Intents without extras, or reopened from recent apps, clear launchData so earlier
    // notification data is not used again.
    if (params == null
        || (iIntent.getFlags()
            & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
      launchData = null;
      return;
    }

    gotoMultiplayer =
        params.getBoolean(PushNotificationReceiver.EXTRA_GOTO_MULTIPLAYER,
            false);
    // A fresh bundle is built each time; the launch and multiplayer flags are stored as 1 or 0
    // ints next to the copied notification data.
    launchData = new Bundle();
    final Bundle bundle =
        (Bundle) params.getBundle(PushNotificationReceiver.BUNDLE_KEY_DATA);
    if (bundle != null) {
      launchData.putAll(bundle);

    }
    PushNotificationReceiver.launchDataReady = true;
    launchData.putInt(PushNotificationReceiver.EXTRA_LAUNCH_GAME, appLaunched ? 1
        : 0);
    launchData.putInt(PushNotificationReceiver.EXTRA_GOTO_MULTIPLAYER,
        gotoMultiplayer ? 1 : 0);
    params.remove(PushNotificationReceiver.EXTRA_GOTO_MULTIPLAYER);
    params.remove(PushNotificationReceiver.BUNDLE_KEY_DATA);

    final Hashtable pushNotification_Internal_Data =
        buildHashtableFromBundle(PushNotificationReceiver.launchData);
    // In the table, string values are URL encoded except username and body, which are always
    // present and default to "".
    com.solsatra.android.GAND.GloftSPHF.ResolutionRouter
        .dispatchAll(pushNotification_Internal_Data);
  }

  /** Registers the GCM endpoint with the given token and replace label. */
  static boolean registerGcmEndpoint(final String authToken, final String userReg,
      final int requestUser) {

    HttpURLConnection connection;
    String iUrl;
    try {
      // Without a registration ID the endpoint cannot be named, so this fails with
      // ERROR_GOOGLE_TOKEN_NOT_READY before any network call.
      String gcmEndpointId =
          GCMRegistrar.getRegistrationId((Context) activityRef.get());
      if (isNullOrEmpty(gcmEndpointId)) {
        setLastError(requestUser, ERROR_GOOGLE_TOKEN_NOT_READY);
        return false;
      } else {
        iUrl = locateService(SERVICE_MESSAGE, requestUser);
        // locateService has already stored its own error in this request's slot.
        if (iUrl == null) {
          return false;
        }

        URL deviceUrl =
            new URL(serviceScheme + iUrl + "/transports/gcm/endpoints/"
                + gcmEndpointId);
        connection = openSecureConnection(deviceUrl, true);

        String params;
        // Locale.toString gives values such as "en_US".
        String codeLang = urlEncode(Locale.getDefault().toString());
        params = "access_token=" + authToken + "&locale=" + codeLang;
        params += "&replace_label=" + urlEncode(userReg);

        DataOutputStream writer =
            new DataOutputStream(connection.getOutputStream());
        writer.writeBytes(params);
        writer.close();

        int responseCode = connection.getResponseCode();
        if ((responseCode == HTTP_OK)
            || (responseCode == HTTP_CONFLICT)) {
          return true;
        }
      }

    } catch (Exception e) {
    }

    // Reached on any non-200/409 status or exception, overwriting whatever error an earlier step
    // stored.
    setLastError(requestUser, ERROR_INVALID_RESPONSE);

    return false;
  }

  /**
   * Send a new Push notification to the live user named in the data.
   * 
   * @return Request ID for the notification, "p" if queued, or "e" if message
   *         has not been sent.
   */
  public static String sendUserMessage(final Bundle data,
      final String delayParam, final String label, final boolean queued) {
    // Unlike sendMessage, this needs the live user token, sends to the username in the data,
    // defaults the delay to "0", accepts any delay, and reports a failed GCM state as
    // ERROR_GOOGLE_LOGIN_FAILED.
    String requestId;
    if (!LEGACY_API) {
      if ((getLastError(REQUEST_TYPE_GCM) != NO_ERROR)
          && (getLastError(REQUEST_TYPE_GCM) != ERROR_GOOGLE_TOKEN_NOT_READY)) {
        setLastError(REQUEST_TYPE_SEND, ERROR_GOOGLE_LOGIN_FAILED);
        requestId = RESULT_ERROR;
      } else {
        final String userToken =
            PushPreferences.getPreferences((Context) activityRef.get())
                .getString(KEY_USER_ID_TOKEN, null);
        if (!isNullOrEmpty(userToken)) {
          final String[] fields = extractFields(data);
          if (fields != null) {
            final String userId = fields[0];
            final String message = fields[1];
            final String extraData = fields[2];
            if (!isNullOrEmpty(userId)) {
              String delay = delayParam;
              if (isNullOrEmpty(delay)) {
                delay = "0";
              }
              try {
                // The parse result is discarded, so a non-numeric delay is still posted to the
                // server as given.
                Integer.parseInt(delay);
              } catch (Exception e) {
              }
              if (queued) {
                requestCounter++;
                requestCounter = requestCounter % MAX_REQUEST_ID;
                final String newRequestId = "" + requestCounter;

                data.putString(EXTRA_REQUEST_ID, newRequestId);
                requestParams.put(EXTRA_REQUEST_ID, newRequestId);

                final Bundle msgBundle = new Bundle();
                msgBundle.putString(BUNDLE_KEY_USER_ID, userId);
                msgBundle.putString(BUNDLE_KEY_LABEL, label);
                msgBundle.putString(BUNDLE_KEY_BODY, message);
                msgBundle.putString(BUNDLE_KEY_DELAY, delay);
                msgBundle.putString(BUNDLE_KEY_TOKEN, userToken);
                msgBundle.putString(BUNDLE_KEY_EXTRA, extraData);
                msgBundle.putString(BUNDLE_KEY_REQUEST, newRequestId);

                scheduleSendRetry(msgBundle);
                return RESULT_PENDING;
              }
              requestId =
                  postGcmMessage(userId, label, message, delay, userToken,
                      extraData);
            } else {
              setLastError(REQUEST_TYPE_SEND, ERROR_INVALID_USER);
              requestId = RESULT_ERROR;
            }
          } else {
            setLastError(REQUEST_TYPE_SEND, ERROR_MALFORMED_NOTIFICATION);
            requestId = RESULT_ERROR;
          }
        } else {
          setLastError(REQUEST_TYPE_SEND, ERROR_INVALID_TOKEN);
          requestId = RESULT_ERROR;
        }
      }
    } else {
      setLastError(REQUEST_TYPE_SEND, ERROR_API_LEVEL_UNSUPPORTED);
      requestId = RESULT_ERROR;
    }
    return requestId;
  }

  /**
   * Directly calls the send user message method with the data in the
   * specified hash table.
   */
  public static String sendUserMessageFromTable(final Hashtable parameters,
      final String delay, final String label, final boolean queued) {
    // Same mapping as sendMessageFromTable: it replaces requestParams, and every key and value
    // must be a String.
    requestParams = parameters;
    final Bundle reqParams = new Bundle();
    for (Enumeration keys = parameters.keys(); keys.hasMoreElements();) {
      final Object key = keys.nextElement();
      reqParams.putString((String) key, (String) parameters.get(key));
    }
    return sendUserMessage(reqParams, delay, label, queued);
  }

  /**
   * Sets the last error occurred for the request type.
   */
  static void setLastError(final int requestId, final int error) {
    // requestId must be between 0 and REQUEST_TYPE_TOTAL_ITEMS - 1 or the array access throws.
    errorCodes[requestId] = error;
  }

  /**
   * Post results to listeners, with string values URL encoded.
   */
  public static synchronized void notifyListener(final int requestId,
      final int result, final Bundle data) {
    // Empty keys and null values are skipped; strings are URL encoded, so "a b" arrives as "a+b",
    // and other values pass through as they are.
    final Hashtable table = new Hashtable();
    if (data != null) {
      for (String key : data.keySet()) {
        if (!isNullOrEmpty(key) && data.get(key) != null) {
          if (data.get(key) instanceof String) {
            table.put(key, urlEncode((String) data.get(key)));
            continue;
          }
          table.put(key, data.get(key));
        }
      }
    }
    com.solsatra.android.GAND.GloftSPHF.ResolutionRouter
        .dispatchWithSize(requestId, result, table);
  }

  public static void setActivity(Activity parent) {
    // Only replaces the weak reference; the instance, the caches and GCM state stay as they are.
    activityRef = new WeakReference(parent);
    activityAttached = true;
  }

  public static void onLaunchIntent(Intent intent) {
    // Unlike onNewIntent, this always handles the intent, marks it as a launch, and then checks
    // GCM registration.
    appLaunched = true;
    handleIntent(intent);
    ensureGcmRegistered();
  }

  public static void setEnabled(final boolean enable) {
    setNotificationsEnabled((Context) activityRef.get(), enable);
  }

  public static int getLastError(final int requestType) {
    return errorCodes[requestType];
  }

  synchronized void notifyTaskSuccess(final int requestId, final int backoff) {
    // With an empty bundle, a RETRY_PENDING backoff reads a retry count of 0 and reports
    // RETRY_EXHAUSTED at once.
    notifyTaskFailure(requestId, backoff, new Bundle());
  }

  public static void clearNotifications(Activity activity) {
    PushNotificationReceiver.cancelAllNotifications(activity);
  }

  static void initPreferences(final Context context) {
    PushInitializer.init(context);
  }

  /**
   * Deletes pending pushes and clears locally scheduled notifications.
   */
  public static void refreshUserSession(final boolean resetNotificationIDs) {
    // Server deletions run first over the network, then locally scheduled notifications are
    // cleared.
    resendPendingPushes(resetNotificationIDs);
    clearSession();
  }

  static boolean registerDevice(final String authToken, final String userReg) {
    // Errors from this registration are stored under REQUEST_TYPE_FETCH_TOKEN, not
    // REQUEST_TYPE_DEVICE.
    return registerGcmEndpoint(authToken, userReg, REQUEST_TYPE_FETCH_TOKEN);
  }

  /**
   * Registers the device for the given user ID and token.
   * 
   * @return 0 if it succeeded, -1 otherwise.
   */
  public static int registerDeviceUser(final String userId, final String userToken) {
    // The device ID serves as the replace label; the user ID and token are saved only after the
    // endpoint call succeeds.
    if (LEGACY_API) {
      setLastError(REQUEST_TYPE_DEVICE, ERROR_API_LEVEL_UNSUPPORTED);
      return -1;
    }
    if ((getLastError(REQUEST_TYPE_GCM) != NO_ERROR)
        && (getLastError(REQUEST_TYPE_GCM) != ERROR_GOOGLE_TOKEN_NOT_READY)) {
      setLastError(REQUEST_TYPE_DEVICE,
          getLastError(REQUEST_TYPE_GCM));
      return -1;
    }
    // The context must be set before getDeviceId is asked for the ID.
    DeviceIdProvider.setContext((Context) activityRef.get());
    final String userReg = DeviceIdProvider.getDeviceId();
    if (isNullOrEmpty(userId)) {
      setLastError(REQUEST_TYPE_DEVICE, ERROR_INVALID_USER);
      return -1;
    } else if (isNullOrEmpty(userToken)) {
      setLastError(REQUEST_TYPE_DEVICE, ERROR_INVALID_TOKEN);
      return -1;
    } else if (isNullOrEmpty(userReg)) {
      setLastError(REQUEST_TYPE_DEVICE, ERROR_INVALID_REPLACE_LABEL);
      return -1;
    }

    if (registerGcmEndpoint(userToken, userReg, REQUEST_TYPE_DEVICE)) {

      // Save the info and output success.
      SharedPreferences preferences =
          PushPreferences.getPreferences((Context) activityRef.get());
      SharedPreferences.Editor editor = preferences.edit();
      editor.putString(KEY_RANDOM_USER_ID, userId);
      editor.putString(KEY_RANDOM_USER_TOKEN, userToken);
      editor.commit();

      registeredFlags[REQUEST_TYPE_DEVICE] = true;

      if (!userId.startsWith("android:")) {
        String prefixedUserId = "android:" + userId;
      }
      // The device info result is not checked; success is reported once the endpoint registration
      // succeeded.
      registerDeviceInfo(userToken);
      return 0;
    }
    return -1;
  }

  /**
   * Get the Push Service error message generated on the last request of the
   * given type.
   */
  public static String getErrorMessage(final int requestID) {
    String message;
    // Codes without a case, including ERROR_UNKNOWN, fall to the default message.
    switch (errorCodes[requestID]) {

      case NO_ERROR:
        message = "No Error";
        break;
      case ERROR_API_LEVEL_UNSUPPORTED:
        message = "Feature only available for API level 8 (FROYO) and higher.";
        break;
      case ERROR_INVALID_USER:
        message = "Invalid user.";
        break;
      case ERROR_INVALID_TOKEN:
        message = "Invalid value for Janus Token";
        break;
      case ERROR_INVALID_REPLACE_LABEL:
        message = "Invalid value for replace_label";
        break;
      case ERROR_INVALID_NOTIFICATION_ID:
        message = "Invalid notification id.";
        break;
      case ERROR_MALFORMED_NOTIFICATION:
        message = "Malformed notification.";
        break;
      case ERROR_SELF_NOTIFICATION_DELAY:
        message = "No delay for to myself notification.";
        break;
      case ERROR_GOOGLE_TOKEN_NOT_READY:
        message =
            "Google Token not ready, waitting for google response.";
        break;
      case ERROR_GOOGLE_LOGIN_FAILED:
        message = "Can't authentificate on Google play.";
        break;
      case ERROR_NO_INTERNET:
        message = "Internet not available.";
        break;
      case ERROR_PANDORA_UNREACHABLE:
        message = "Unable to reach pandora server.";
        break;
      case ERROR_INVALID_CREDENTIALS:
        message = "Invalid loggin user/password.";
        break;
      case ERROR_USER_NOT_FOUND:
        message = "User not found.";
        break;
      case ERROR_INVALID_RESPONSE:
        message = "Invalid server response.";
        break;
      default:
        message = "Unknown error.";
        break;
    }
    return message;
  }

  /**
   * Cancels all notifications shown in the status bar.
   */
  public static void cancelAllNotifications(final Context context) {
    final NotificationManager nManager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    nManager.cancelAll();
  }

  /**
   * Remove pending pushes from the server.
   */
  static void resendPendingPushes(final boolean autoUpdate) {
    // deleteMessage removes IDs from pendingMessageIds during the loop, so iterating a copy avoids
    // a ConcurrentModificationException.
    ArrayList pendingCopy;
    synchronized (pendingMessageIds) {
      pendingCopy = new ArrayList(pendingMessageIds);
    }
    for (String id : (ArrayList<String>) pendingCopy) {
      processPushId(id, true);
    }
  }

  /**
   * Registers a user in the push server using the given credentials, with
   * retry.
   * 
   * @return Status for the operation.
   */
  public static int registerUserCredentials(final String userId, final String userToken) {
    // The token is stored under the password key, and -1 asks notifyTaskFailure to retry without
    // limit.
    final Bundle params = new Bundle();
    params.putString(BUNDLE_KEY_USER_ID, userId);
    params.putString(BUNDLE_KEY_PASSWORD, userToken);
    params.putLong(BUNDLE_KEY_BACKOFF, DEFAULT_BACKOFF_MS);
    params.putInt(BUNDLE_KEY_RETRY, -1);
    return instance.retryUserRegistration(params);
  }

  private String getRequestName(final int requestType) {
    String name;
    switch (requestType) {
      // Types 5 and 6 and any other value give an empty name.
      case 0:
        name = "Device credentials";
        break;
      case 1:
        name = "User credentials";
        break;
      case 2:
        name = "Send Push";
        break;
      case 3:
        name = "Delete Push";
        break;
      case 4:
        name = "Request logout user";
        break;
      default:
        name = "";
        break;
    }
    return name;
  }

  public static void setOption(final boolean quietTimeMode) {
    QuietHours.setEnabled((Context) activityRef.get(), quietTimeMode);
  }

  /**
   * Requires a prior registerDeviceUser, whose saved device user ID becomes the replace label;
   * pToken is not checked here and is posted as given.
   */
  public static int registerLiveUser(final String iUsrName, final String pToken) {
    if (LEGACY_API) {
      setLastError(REQUEST_TYPE_USER, ERROR_API_LEVEL_UNSUPPORTED);
      return -1;
    }

    if ((getLastError(REQUEST_TYPE_GCM) != NO_ERROR)
        && (getLastError(REQUEST_TYPE_GCM) != ERROR_GOOGLE_TOKEN_NOT_READY)) {
      setLastError(REQUEST_TYPE_USER,
          getLastError(REQUEST_TYPE_GCM));
      return -1;
    }

    final SharedPreferences preferences =
        PushPreferences.getPreferences((Context) activityRef.get());
    final String randomUserID =
        preferences.getString(KEY_RANDOM_USER_ID, null);

    if (isNullOrEmpty(iUsrName)) {
      setLastError(REQUEST_TYPE_USER, ERROR_INVALID_USER);
      return -1;
    } else if (isNullOrEmpty(randomUserID)) {
      setLastError(REQUEST_TYPE_USER, ERROR_INVALID_REPLACE_LABEL);
      return -1;
    }

    if (registerGcmEndpoint(pToken, randomUserID, REQUEST_TYPE_USER)) {
      final String userName =
          PushNotificationReceiver.LIVE_ID_PREFIX + ":" + iUsrName;
      final String userToken = pToken;

      // Save the info and output success.
      final SharedPreferences.Editor editor = preferences.edit();
      editor.putString(KEY_USER_ID, userName);
      editor.putString(KEY_USER_ID_TOKEN, userToken);
      editor.commit();
      registeredFlags[REQUEST_TYPE_USER] = true;
      registerDeviceInfo(userToken);
      return 0;
    }

    return -1;
  }

  /**
   * Returns the steps still missing: 1 Google token, 2 device registration,
   * 4 live user registration (only if requested).
   *
   * @param registerSolsatra
   *          Whether the live user registration is checked.
   */
  public static int getStatusFlags(boolean registerSolsatra) {
    // A bit is set for each missing step: with nothing done and registerSolsatra true the result
    // is 1 + 2 + 4 = 7; with only the token missing it is 1.
    int flags = 0;

    if (!gcmRegistrationPending) {
      flags += 1;
    }

    if (!registeredFlags[REQUEST_TYPE_DEVICE]) {
      flags += 2;
    }

    if (registerSolsatra && !registeredFlags[REQUEST_TYPE_USER]) {
      flags += 4;
    }
    return flags;
  }

  /**
   * Splits the notification data into username, body and URL encoded extra
   * parameters.
   */
  private static String[] extractFields(final Bundle data) {
    // A bundle {body:"Hi", username:"u", score:"10"} gives ["u", "Hi", "&X_score=10"]; extras
    // follow keySet order, a null extra value becomes "", and a non-String value throws
    // ClassCastException.
    String userName = new String();
    String body = new String();
    String extra = new String();
    String[] fields = new String[3];
    if (data != null) {
      for (String key : data.keySet()) {
        if (key.equals(KEY_BODY)) {
          body = (String) data.get(KEY_BODY);
        } else if (key.equals(KEY_USERNAME)) {
          userName = (String) data.get(KEY_USERNAME);
        } else if (!isNullOrEmpty(key)) {
          extra = extra + "&X_" + key + "=" + urlEncode((String) data.get(key));
        }
      }
      fields[0] = userName;
      fields[1] = body;
      fields[2] = extra;
    } else {
      fields = null;
    }
    return fields;
  }

  /**
   * Converts the bundle to a table, URL encoding string values except
   * username and body.
   */
  public static Hashtable buildHashtableFromBundle(final Bundle data) {
    // Returns null for a null bundle.
    Hashtable table = new Hashtable();
    String userName = new String();
    String body = new String();
    if (data != null) {
      for (String key : data.keySet()) {
        if (key.equals(KEY_BODY)) {
          body = (String) data.get(KEY_BODY);
        } else if (key.equals(KEY_USERNAME)) {
          userName = (String) data.get(KEY_USERNAME);
        } else if (!isNullOrEmpty(key) && data.get(key) != null) {
          if (data.get(key) instanceof String) {
            table.put(key, urlEncode((String) data.get(key)));
          } else {
            table.put(key, data.get(key));
          }
        }
      }
      table.put(KEY_USERNAME, userName);
      table.put(KEY_BODY, body);
    } else {
      table = null;
    }
    return table;
  }

  static void scheduleSendRetry(final Bundle data) {
    // Any retry count the caller set is replaced by DEFAULT_RETRY_COUNT.
    data.putInt(BUNDLE_KEY_RETRY, DEFAULT_RETRY_COUNT);
    instance.sendWithRetry(data);
  }

  public static void setLaunchData(final Bundle data) {
    // A null argument is ignored, so launch data cannot be cleared through this method.
    if (data != null) {
      launchData = data;
    }
  }

  private int retryUserRegistration(final Bundle data) {
    // Returns 0 whatever the task's outcome.
    new GlliveUserTask(this).execute(data);
    return 0;
  }

  static void retryPendingAction(final Bundle data) {
    instance.deleteWithRetry(data);
  }

  public static boolean isBlockedDevice(final String nickString) {
    // Returns false for any nickname.
    return false;
  }

  /** Requests a GCM registration ID if none is available yet. */
  private static void ensureGcmRegistered() {
    // Three outcomes: legacy devices record unsupported, a missing ID starts an asynchronous
    // request and marks the token as not ready, and an existing ID marks GCM ready.
    if (LEGACY_API) {
      setLastError(REQUEST_TYPE_GCM, ERROR_API_LEVEL_UNSUPPORTED);
      gcmRegistrationPending = false;
    } else if (isNullOrEmpty(GCMRegistrar.getRegistrationId((Context) activityRef.get()))) {
      // The error stays at not ready until onGoogleTokenReady clears it or onGcmError marks the
      // login as failed.
      GCMRegistrar.register((Context) activityRef.get(), senderId);
      setLastError(REQUEST_TYPE_GCM, ERROR_GOOGLE_TOKEN_NOT_READY);
    } else {
      gcmRegistrationPending = true;
    }
  }

  static boolean isNullOrEmpty(String str) {
    return str == null || str.length() == 0;
  }

  public static void onNewIntent(final Intent iIntent) {
    // Reads the enabled setting before resetting appLaunched; when push is disabled the intent is
    // ignored and earlier launchData stays.
    final boolean checkNotification = isPushEnabled();
    appLaunched = false;
    if (checkNotification) {
      handleIntent(iIntent);
    }
  }

  /**
   * Locates the host of the given service.
   */
  public static synchronized String getAccessToken(final String accService) {
    // Returns the located host for the given service, not a token; registerDeviceInfo uses it for
    // the auth host.
    return locateService(accService, REQUEST_TYPE_FETCH_TOKEN);
  }

  /**
   * Marks GCM as ready when an ID exists but never clears the flag.
   */
  public static void refreshGcmState() {
    if (!isNullOrEmpty(GCMRegistrar
        .getRegistrationId((Context) activityRef.get()))) {
      gcmRegistrationPending = true;
    }
    activityAttached = false;
  }

  /**
   * A null value or an encoding failure gives ""; spaces become '+'.
   */
  static String urlEncode(final String value) {
    String encoded = "";
    try {
      encoded = URLEncoder.encode(value, "UTF-8");
    } catch (Exception e) {
    }
    return encoded;
  }

  public static void onResumeSession() {
  }

  /**
   * A null value or malformed input gives "".
   */
  public static String urlDecode(final String value) {
    String decoded = "";
    try {
      decoded = URLDecoder.decode(value, "UTF-8");
    } catch (Exception e) {
    }
    return decoded;
  }

  public static boolean isGotoMultiplayer(){
	  return gotoMultiplayer;
  }

  static void onGcmError(final String error) {
    // The error text is not kept; any GCM error blocks the gated calls until onGoogleTokenReady
    // clears the slot.
    setLastError(REQUEST_TYPE_GCM, ERROR_GOOGLE_LOGIN_FAILED);
  }

  public static boolean isPushEnabled() {
    return PushPreferences.isEnabled((Context) activityRef.get());
  }

  /**
   * Deletes a notification on the server and removes it from the pending
   * IDs.
   * 
   * @return 1 if deleted or not found, 0 otherwise.
   */
  static int deleteMessage(final String pushId) {
    HttpURLConnection connection;
    try {
      final String iUrl = locateService(SERVICE_MESSAGE, REQUEST_TYPE_DELETE_PUSH);
      if (iUrl == null) {
        return 0;
      }
      // The token is read from preferences at call time and posted as the body of a request to
      // /messages/gcm/me/<id>.
      final URL messageURL = new URL(serviceScheme + iUrl + "/messages/gcm/me/" + pushId);
      connection = openSecureConnection(messageURL, true);

      final String params =
          "access_token="
              + PushPreferences.getPreferences((Context) activityRef.get())
                  .getString(KEY_RANDOM_USER_TOKEN, null);

      DataOutputStream writer = new DataOutputStream(connection.getOutputStream());
      writer.writeBytes(params);
      writer.close();

      final int responseCode = connection.getResponseCode();
      synchronized (pendingMessageIds) {
        // The ID is dropped from the pending list once any status arrives, but stays if an
        // exception happened earlier.
        pendingMessageIds.remove(pushId);
      }

      // Other statuses return 0 without recording an error.
      if (responseCode == HTTP_OK || responseCode == HTTP_NOT_FOUND) {
        return 1;
      }

    } catch (UnknownHostException e) {
      setLastError(REQUEST_TYPE_DELETE_PUSH, ERROR_NO_INTERNET);
    } catch (Exception e) {
      setLastError(REQUEST_TYPE_DELETE_PUSH, ERROR_UNKNOWN);
    }
    return 0;
  }

  public static void clearSession() {
    PushScheduler.clearAll();
  }

  public static boolean isNotificationAllowed() {
    return QuietHours.isEnabled((Context) activityRef.get());
  }

  /**
   * Register device info: model, carrier, country and language.
   * 
   * @return True if the information was accepted.
   */
  static synchronized boolean registerDeviceInfo(final String accessToken) {
    // activityRef must hold an Activity, because the telephony service is taken through a cast to
    // Activity.
    HttpURLConnection connection;
    try {
      final String iUrl = getAccessToken(SERVICE_AUTH);
      if (iUrl == null) {
        return false;
      }
      final URL versionUrl =
          new URL(serviceScheme + iUrl + "/devices/mydevice");
      connection = openSecureConnection(versionUrl, true);

      final Locale locale = Locale.getDefault();
      TelephonyManager telephonyManager =
          (TelephonyManager) ((Activity) activityRef
              .get())
              .getSystemService(Context.TELEPHONY_SERVICE);

      final String params;
      final String deviceModelDescription =
          urlEncode(android.os.Build.MODEL);
      String carrierCode = urlEncode(telephonyManager.getNetworkOperator());
      String countryCode =
          urlEncode(telephonyManager.getNetworkCountryIso());
      String languageCode = urlEncode(locale.getLanguage());

      // Post string params
      params =
          "access_token=" + accessToken + "&model="
              + deviceModelDescription + "&carrier="
              + carrierCode + "&country=" + countryCode + "&language=" + languageCode;
      final DataOutputStream writer =
          new DataOutputStream(connection.getOutputStream());
      writer.writeBytes(params);
      writer.close();

      final int responseCode = connection.getResponseCode();
      if (responseCode == HTTP_OK) {
        return true;
      }
    } catch (Exception e) {
    }
    return false;
  }

  static boolean isRetryEnabled() {
    return QuietHours.isQuietTime((Context) activityRef.get());
  }

  public static int getLaunchFlag() {
    return launchDataReady ? 1 : 0;
  }

  public static void clearLaunchFlag() {
    launchDataReady = false;
  }

  public static String getAndroidUserId() {

    // An unregistered device gives just "android:".
    final String strEndPointID =
        GCMRegistrar.getRegistrationId((Context) activityRef.get());
    if (!isNullOrEmpty(strEndPointID)) {
      return PushNotificationReceiver.PLATFORM_ANDROID + ":"
          + strEndPointID;
    }
    return PushNotificationReceiver.PLATFORM_ANDROID + ":";
  }

  public static String getFriendId() {
    // Falls back to "user_not_found" when there is no launch data or no friend_id in it.
    String iFriendValue = null;
    if (launchData != null)
    {
      iFriendValue = launchData.getString("friend_id");
    }
    if (iFriendValue == null)
      iFriendValue = "user_not_found";
    return iFriendValue;
  }

  void sendWithRetry(final Bundle data) {
    new SendMessageTask(this).execute(data);
  }

  public int refreshWithRetry(final Bundle data) {
    new ScheduleTask(this).execute(data);
    return 0;
  }

  void deleteWithRetry(final Bundle data) {
    new PushIdTask(this).execute(data);
  }

  @Override
  public void onReceive(final Context context, final Intent intent) {
    // Each request type is checked against the array bounds before indexing, so an out-of-range
    // type is dropped.
    if (intent != null
        && intent.getAction().compareTo(RETRY_ACTION) == 0) {
      final int requestType = intent.getIntExtra(EXTRA_REQUEST_TYPE, -1);
      if (requestType < 0 || requestType >= REQUEST_TYPE_TOTAL_ITEMS) {
        return;
      }
      final Bundle params;
      // The bundle is taken and cleared under the lock, so a duplicate broadcast finds null and
      // does nothing.
      synchronized (this) {
        params = pendingRetryParams[requestType];
        pendingRetryParams[requestType] = null;
      }
      if (params == null) {
        return;
      }
      // Only device, user and send retries run again; bundles stored for other types are consumed
      // and dropped.
      switch (requestType) {
        case REQUEST_TYPE_DEVICE:
          registerDeviceWithRetry(params);
          break;
        case REQUEST_TYPE_USER:
          retryUserRegistration(params);
          break;
        case REQUEST_TYPE_SEND:
          sendWithRetry(params);
          break;
        default:
          break;
      }
    }
  }

  public int registerDeviceWithRetry(final Bundle data) {
    // Returns 0 whatever the task's outcome.
    new RandomUserTask(this).execute(data);
    return 0;
  }
}
