/*
 * Gathers device, app, network, locale and location facts, plus per-request targeting values, into
 * one mutable holder that request-building code reads through its getters. The entry point is
 * prepareRequest. It stores the AdRequest and runs collectDeviceInfo. When a request is present
 * and enabled, it then takes the location from the request or falls back to the system
 * LocationManager. Static device facts are gathered once per instance, guarded by brand being
 * null, while the android ID hash, random number, uid hash, connection type and orientation are
 * recomputed on every call. Targeting getters delegate to the stored AdRequest and return null,
 * zero or false when none is set.
 */
package com.inmobi.ads.device;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.jalbeno.view.AdRequest;
import com.jalbeno.view.Education;
import com.jalbeno.view.Gender;
import com.jalbeno.view.internal.util.common.Hasher;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Keeps the device, app, location and targeting information used for an ad
 * request.
 */
public final class DeviceInfo {

  /**
   * Created once in the constructor and reused, so each prepareRequest draws the next value from
   * the same sequence.
   */
  private Random random;
  private String apiVersion = "1";
  private String appName;
  private String packageName;
  private String appVersion;
  private String userAgentOverride;
  /**
   * Raw android ID, cached by getAndroidId after its first non-null lookup; collectDeviceInfo only
   * passes it to Hasher.hashId, and no getter here returns the raw value.
   */
  private String androidId;
  private String androidIdHash;
  private String uidHash;
  private String connectionType;
  private String searchTerms = null;
  private String customKeywords = null;
  /**
   * Orientation code written by collectDeviceInfo: 3 for landscape, 1 for portrait; any other
   * configuration keeps the previous value, which starts at 0.
   */
  private int orientation;
  private String contentUrl;
  private String maritalStatus = null;
  private String ageGroup = null;
  private String occupation = null;

  /*
   * Location information; taken from the request's location if it has one,
   * otherwise from the location manager.
   */
  private double latitude;
  private double longitude;
  private double accuracy;

  /**
   * Set true by updateLocation on a non-null fix; prepareRequest resets it to false for each
   * request that carries an AdRequest, and fetchBestLocation only queries providers while it is
   * false.
   */
  private boolean locationAvailable;
  private boolean locationFixed;

  private String requestId;
  /**
   * Decimal string form of a random int, so nextInt() returning -42 is stored as "-42".
   */
  private String randomNumber;

  /**
   * Source of every targeting getter and of the enabled flag read by isRequestAllowed; null means
   * no request targeting.
   */
  private AdRequest userInfo;

  /**
   * Fix time in milliseconds as reported by Location.getTime; stays 0 until a location has been
   * read.
   */
  private long locationTime = 0;

  private String language;
  private String brand;
  private String model;
  private String buildId;
  private String osVersion;
  private String storage;
  private String osInfo;
  private String timestamp;

  boolean hasFineLocation;

  private Context context;
  private LocationManager locationManager;
  /**
   * Set by checkLocationPermission, or forced true by prepareRequest for a disabled request; while
   * true, fetchBestLocation is not run.
   */
  boolean locationPermissionDenied;

  /**
   * Only stores the context. Nothing is collected until prepareRequest, and every system service
   * and permission check later goes through this context.
   */
  public DeviceInfo(final Context context) {
    this.context = context;
    this.random = new Random();
  }

  /**
   * Extract the latitude, longitude, accuracy and time if they are available.
   */
  private void updateLocation(final Location location) {
    // A null location changes nothing, so the flag and coordinates from an earlier fix remain.
    if (location != null) {
      this.setLocationAvailable(true);
      this.setLatitude(location.getLatitude());
      this.setLongitude(location.getLongitude());
      this.setAccuracy(location.getAccuracy());
      this.setLocationTime(location.getTime());
    }
  }

  /**
   * Use this if the publisher did not explicitly pass in a location to
   * AdRequest
   */
  private synchronized void fetchBestLocation() {

    // Every exception, including any raised by provider calls, is caught here, so a failed lookup
    // leaves the request without a location instead of failing it.
    try {
      // Looks up the location service on first use and caches it for later requests.
      if (this.getLocationManager() == null) {

        this.setLocationManager((LocationManager) this
            .getApplicationContext().getSystemService(
                Context.LOCATION_SERVICE));
      }

      if (this.getLocationManager() != null) {

        final LocationManager locationManager = this.getLocationManager();

        final Criteria criteria = new Criteria();
        // Fine permission is checked first. With fine granted the criteria ask for fine accuracy;
        // with only coarse granted they ask for coarse; with neither, no accuracy is set.
        if (this.getApplicationContext().checkCallingOrSelfPermission(
            "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
          criteria.setAccuracy(Criteria.ACCURACY_FINE);

        } else if (this.getApplicationContext()
            .checkCallingOrSelfPermission(
                "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
          criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        }
        // Rules out providers that may incur a monetary cost.
        criteria.setCostAllowed(false);

        // Passing true limits the choice to enabled providers; the result is null when none
        // matches, which skips the lookup below.
        final String provider = locationManager.getBestProvider(
            criteria, true);

        // Skips the query when a location is already available, for example one taken from the
        // request.
        if (!this.isLocationAvailable() && provider != null) {

          final Location lastBestKnownLocation = locationManager
              .getLastKnownLocation(provider);
          if (AppConfig.DEBUG) {
          }

          Location lastKnownLocation = lastBestKnownLocation;

          // When the chosen provider has no cached fix, every enabled provider is scanned instead.
          if (lastBestKnownLocation == null) {
            lastKnownLocation = this.findAnyLastLocation();
            if (AppConfig.DEBUG) {
            }
          }

          this.updateLocation(lastKnownLocation);
        }
      }
    } catch (final Exception e) {
      if (AppConfig.DEBUG) {
      }
    }
  }

  /**
   * Find the last known location.
   *
   * @return the last known location.
   */
  private Location findAnyLastLocation() {
    // Uses the same lazy lookup and caching of the location service as fetchBestLocation.
    if (this.getLocationManager() == null) {
      this.setLocationManager((LocationManager) this
          .getApplicationContext().getSystemService(
              Context.LOCATION_SERVICE));
    }
    if (this.getLocationManager() != null) {
      final LocationManager locationManager = this.getLocationManager();
      final List<String> providers = locationManager
          .getProviders(true);
      Location location = null;

      // Walks the provider list from last to first and returns the first non-null cached fix. For
      // providers [gps, network], network is tried before gps.
      for (int i = providers.size() - 1; i >= 0; i--) {

        final String provider = providers.get(i);
        if (locationManager.isProviderEnabled(provider)) {
          location = locationManager.getLastKnownLocation(provider);
          if (location != null) {
            return location;
          }
        }
      }
    }
    // Reached when there is no location manager or when no enabled provider has a cached fix.
    return null;
  }

  /**
   * checking location permissions
   */
  private void checkLocationPermission() {
    final int isCoarseGranted = this.getApplicationContext()
        .checkCallingOrSelfPermission(
            "android.permission.ACCESS_COARSE_LOCATION");
    final int isFineGranted = this
        .getApplicationContext()
        .checkCallingOrSelfPermission(
            "android.permission.ACCESS_FINE_LOCATION");
    // Either permission is enough; the flag is set only when both coarse and fine are refused.
    if (isCoarseGranted != PackageManager.PERMISSION_GRANTED
        && isFineGranted != PackageManager.PERMISSION_GRANTED) {
      this.setLocationPermissionDenied(true);
    } else {
      this.setLocationPermissionDenied(false);
    }
  }

  /*
   * Collect various fields about the device and app container.
   */
  @SuppressWarnings("deprecation")
  private void collectDeviceInfo() {
    // Brand is null only before the first run, so this block runs once per instance and later
    // calls reuse the stored static facts.
    if (this.getBrand() == null) {

      this.setBrand(android.os.Build.BRAND);
      this.setModel(android.os.Build.MODEL);
      final String buildId = android.os.Build.ID.trim();
      // An ID that is empty or only whitespace is replaced by "BASE".
      this.setBuildId(TextUtils.isEmpty(buildId) ? "BASE"
          : android.os.Build.ID);

      final String osVersion = android.os.Build.VERSION.RELEASE.trim();
      // An empty or whitespace-only release string is replaced by "1.0".
      this.setOsVersion(TextUtils.isEmpty(osVersion) ? "1.0"
          : android.os.Build.VERSION.RELEASE);

      // The label is always present and sizes are appended only when positive. With both sizes
      // zero the result is just "InBuilt:"; with both positive it is "InBuilt:" plus the internal
      // size, then ",Ext:" plus the external size.
      String storage = "InBuilt:";
      final long internalStorage = StorageUtil.getBuiltInStorage();
      final long externalStorage = StorageUtil.getExternalStorage();
      if (internalStorage > 0) {
        storage += StorageUtil.formatSize(internalStorage);
      }

      if (externalStorage > 0) {
        storage += ",Ext:" + StorageUtil.formatSize(externalStorage);
      }

      this.setStorage(storage);

      final String osName = (String) System.getProperties().get(
          "os.name");
      final String osVerison = (String) System.getProperties().get(
          "os.version");

      // If either system property is missing, osInfo is not set and keeps its previous value.
      if (osName != null && osVerison != null) {
        this.setOsInfo(osName + "(Android:" + osVerison + ")");
      }

      // Subtracting uptime from wall-clock time gives the approximate boot time. For example, now
      // = 1,000,000 ms and uptime = 400,000 ms gives 600,000 ms, which is stored as Date.toString.
      final long timeFactor = SystemClock.elapsedRealtime();
      final Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(System.currentTimeMillis() - timeFactor);
      this.setTimestamp(calendar.getTime().toString());

      String locale = null;
      final Locale loc = Locale.getDefault();
      String language = loc.getLanguage();

      // The language is lowercased and joined with the lowercased country, so language "en" with
      // country "US" becomes "en_us".
      if (language != null) {
        language = language.toLowerCase();
        locale = language;
        final String country = loc.getCountry();

        if (country != null) {
          locale = language + "_" + country.toLowerCase();
        }
      } else {

        // This fallback reads the user.language and user.region properties without lowercasing,
        // and falls back to "en" if either is missing.
        language = (String) System.getProperties().get("user.language");
        final String country = (String) System.getProperties().get(
            "user.region");

        if (language != null && country != null) {
          locale = language + "_" + country;
        }

        if (locale == null) {
          locale = "en";
        }
      }
      this.setLanguage(locale);

      // Builds the agent string from the model, build ID, OS version and osInfo, all set above in
      // this block.
      this.setUserAgent("InMobi_androidwebsdk=3.5.0 (" + this.getModel() + "; "
          + this.getBuildId() + " " + this.getOsVersion() + "; HW "
          + this.getOsInfo() + ")");

      // If package lookups fail, the package name, app name and app version keep their previous
      // values.
      try {
        final Context context = this.getApplicationContext();
        final PackageManager packageManager = context
            .getPackageManager();
        final ApplicationInfo applicationInfo = packageManager
            .getApplicationInfo(context.getPackageName(),
                PackageManager.GET_META_DATA);
        if (applicationInfo != null) {
          this.setPackageName(applicationInfo.packageName);
          final CharSequence applicationName = applicationInfo
              .loadLabel(packageManager);
          this.setAppName(applicationName.toString());
        }
        String appVersion = null;
        final PackageInfo packageInfo = packageManager
            .getPackageInfo(context.getPackageName(),
                PackageManager.GET_META_DATA);
        if (packageInfo != null) {
          appVersion = packageInfo.versionName;
          // An empty version name is replaced by the version code in decimal, so versionCode 12
          // gives "12".
          if (appVersion == null || appVersion.equals("")) {
            appVersion = packageInfo.versionCode + "";
          }
        }

        // A null version leaves appVersion unchanged.
        if (appVersion != null && !appVersion.equals("")) {
          this.setAppVersion(appVersion);
        }

      } catch (final Exception exception) {
      }
    }

    // These steps run on every call. Hasher.buildUidHash reads the id hash and random number just
    // set, so they must be assigned first.
    this.setAndroidIdHash(Hasher.hashId(this.getAndroidId()));
    this.setRandomNumber(this.random.nextInt());
    this.setUidHash(Hasher.buildUidHash(userInfo,
        this.getAndroidIdHash(), this.getRandomNumber(), false));

    try {
      // Connection type is refreshed only when ACCESS_NETWORK_STATE is granted; otherwise, or on
      // any exception, the previous value is kept.
      if (this.context.checkCallingOrSelfPermission(
          "android.permission.ACCESS_NETWORK_STATE") == PackageManager.PERMISSION_GRANTED) {

        final ConnectivityManager connectivityManager = (ConnectivityManager) this
            .getApplicationContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        String connectionType = null;

        if (connectivityManager != null) {
          final NetworkInfo networkInfo = connectivityManager
              .getActiveNetworkInfo();
          final int connectionCategory = networkInfo.getType();
          final int connectionSubtype = networkInfo.getSubtype();

          // Wi-Fi maps to "wifi". Mobile maps by subtype to edge, gprs or umts, and any other
          // subtype gives "carrier". Other categories leave the local null, and that null is
          // stored.
          if (connectionCategory == ConnectivityManager.TYPE_WIFI) {
            connectionType = "wifi";

          } else if (connectionCategory == ConnectivityManager.TYPE_MOBILE) {

            switch (connectionSubtype) {
            case TelephonyManager.NETWORK_TYPE_EDGE:
              connectionType = "edge";
              break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
              connectionType = "gprs";
              break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
              connectionType = "umts";
              break;
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
              connectionType = "carrier";
              break;
            default:
              connectionType = "carrier";
              break;
            }
          }
          this.setConnectionType(connectionType);
        }
      }
    } catch (final Exception e) {
      if (AppConfig.DEBUG) {
      }
    }

    try {
      final Context context = this.getApplicationContext();
      final Configuration configuration = context.getResources()
          .getConfiguration();
      final int orientation = configuration.orientation;
      // Landscape maps to 3 and portrait to 1; any other orientation value leaves the field as it
      // was.
      if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
        this.setOrientation(3);
      } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
        this.setOrientation(1);
      }
    } catch (final Exception e) {
      if (AppConfig.DEBUG) {
      }
    }
  }

  /**
   * @return the androidId
   */
  private String getAndroidId() {
    // Settings.Secure is tried first, then Settings.System with the same key. Failures are
    // swallowed, so the result may be null, and a null result is looked up again on the next call.
    if (this.androidId == null) {
      try {
        final Context context = this.getApplicationContext();
        final ContentResolver contentResolver = context
            .getContentResolver();
        this.androidId = Settings.Secure.getString(contentResolver,
            Settings.Secure.ANDROID_ID);
      } catch (final Exception exception) {
      }
      if (this.androidId == null) {
        try {
          final Context context = this.getApplicationContext();
          final ContentResolver contentResolver = context
              .getContentResolver();
          this.androidId = Settings.System.getString(contentResolver,
              Settings.Secure.ANDROID_ID);
        } catch (final Exception exception) {
        }
      }
    }
    return this.androidId;
  }

  /**
   * @return the androidIdHash
   */
  private String getAndroidIdHash() {
    return this.androidIdHash;
  }

  /**
   * Replaces the context used for later lookups; the cached location manager and the static facts
   * already collected are not refreshed.
   */
  void setContext(final Context context) {
    this.context = context;
  }

  void setLatitude(final double latitude) {
    this.latitude = latitude;
  }

  /**
   * Synchronized together with getLocationManager and fetchBestLocation, so the cached manager is
   * read and written under the instance lock.
   */
  synchronized void setLocationManager(
      final LocationManager locationManager) {
    this.locationManager = locationManager;
  }

  /**
   * Stores the request id and targeting info, collects the device info and,
   * where allowed, the location.
   *
   * @param requestId
   * @param userInfo
   */
  public synchronized void prepareRequest(String requestId,
                                          AdRequest userInfo) {
    // The request must be stored before collectDeviceInfo, because the uid hash is built from it.
    this.setUserInfo(userInfo);
    this.collectDeviceInfo();
    this.setRequestId(requestId);

    // With a null request, no location state is touched, and the flag and coordinates from any
    // earlier request remain.
    if (userInfo != null) {
      // Reset so that fetchBestLocation queries providers again for this request.
      this.setLocationAvailable(false);
      if (this.isRequestAllowed()) {

        // A location supplied by the request takes precedence, and no permission check is made on
        // this path.
        if (userInfo.getLocation() != null) {
          this.updateLocation(userInfo.getLocation());
          this.setLocationAvailable(true);

        } else {
          this.checkLocationPermission();
          if (!this.isLocationPermissionDenied()) {
            this.fetchBestLocation();
          }
        }
      } else {
        // A disabled request is marked as denied and no location is read, so locationAvailable
        // stays false.
        this.setLocationPermissionDenied(true);
      }
    }
  }

  void setHasFineLocation(final boolean hasFineLocation) {
    this.hasFineLocation = hasFineLocation;
  }

  void setLocationPermissionDenied(final boolean locationPermissionDenied) {
    this.locationPermissionDenied = locationPermissionDenied;
  }

  void setUserAgent(String userAgent) {

  }

  public void setLocationAvailable(final boolean locationAvailable) {
    this.locationAvailable = locationAvailable;
  }

  void setLocationFixed(final boolean locationFixed) {
    this.locationFixed = locationFixed;
  }

  void setLongitude(final double longitude) {
    this.longitude = longitude;
  }

  void setAccuracy(final double accuracy) {
    this.accuracy = accuracy;
  }

  public void setUserInfo(final AdRequest userInfo) {
    this.userInfo = userInfo;
  }

  void setPackageName(final String packageName) {
    this.packageName = packageName;
  }

  void setAppName(final String appName) {
    this.appName = appName;
  }

  void setAppVersion(final String appVersion) {
    this.appVersion = appVersion;
  }

  void setConnectionType(final String connectionType) {
    this.connectionType = connectionType;
  }

  void setAndroidIdHash(final String androidIdHash) {
    this.androidIdHash = androidIdHash;
  }

  void setUidHash(final String uidHash) {
    this.uidHash = uidHash;
  }

  void setLanguage(final String language) {
    this.language = language;
  }

  void setBrand(final String brand) {
    this.brand = brand;
  }

  void setModel(final String model) {
    this.model = model;
  }

  void setBuildId(final String buildId) {
    this.buildId = buildId;
  }

  void setOsVersion(final String osVersion) {
    this.osVersion = osVersion;
  }

  void setStorage(final String storage) {
    this.storage = storage;
  }

  void setOsInfo(final String osInfo) {
    this.osInfo = osInfo;
  }

  public void setTimestamp(final String timestamp) {
    this.timestamp = timestamp;
  }

  void setRequestId(final String requestId) {
    this.requestId = requestId;
  }

  void setUserAgentOverride(final String userAgentOverride) {
    this.userAgentOverride = userAgentOverride;
  }

  public void setSearchTerms(String searchTerms) {
    this.searchTerms = searchTerms;
  }

  public void setCustomKeywords(String customKeywords) {
    this.customKeywords = customKeywords;
  }

  public void setContentUrl(String contentUrl) {
    this.contentUrl = contentUrl;
  }

  public void setMaritalStatus(String status) {
    this.maritalStatus = status;
  }

  public void setAgeGroup(String ageGroup) {
    this.ageGroup = ageGroup;
  }

  public void setOccupation(String occupation) {
    this.occupation = occupation;
  }

  void setLocationTime(final long locationTime) {
    this.locationTime = locationTime;
  }

  /**
   * @return the applicationContext
   */
  Context getApplicationContext() {
    // Returns the stored context exactly as it was passed in.
    return this.context;
  }

  public int getOrientation() {
    return this.orientation;
  }

  public String getPostalCode() {
    // Same value as getZipCode: the request's postal code, or null without a request.
    return userInfo != null ? userInfo.getPostalCode() : null;
  }

  void setRandomNumber(final int number) {
    // Stores the decimal string form rather than the int.
    this.randomNumber = Integer.toString(number);
  }

  public String getSdkVersion() {

    // Fixed version string, independent of any collected data.
    return "inmobi_androidsdk=3.5.0";
  }

  boolean isRequestAllowed() {
    // Allowed when there is no request; otherwise follows the request's enabled flag.
    return this.userInfo != null ? userInfo.isEnabled() : true;
  }

  public String getKeywords() {
    return this.userInfo != null ? userInfo.getDemographicKey() : null;
  }

  public boolean isChildDirected() {
    // Returns the request's test-mode flag; false without a request.
    return this.userInfo != null ? userInfo.isTestMode() : false;
  }

  public String getCity() {

    // Returns the request's region value; null without a request.
    return this.userInfo != null ? userInfo.getRegion() : null;
  }

  public Gender getGender() {

    return this.userInfo != null ? userInfo.getGender() : null;
  }

  public String getRegion() {
    // Returns the request's language value; null without a request.
    return this.userInfo != null ? userInfo.getLanguage() : null;
  }

  public String getCountry() {
    return this.userInfo != null ? userInfo.getCountry() : null;
  }

  public int getAge() {
    // Numeric targeting getters return 0 when no request is set.
    return this.userInfo != null ? userInfo.getAge() : 0;
  }

  public Education getEducation() {
    return this.userInfo != null ? userInfo.getEducation() : null;
  }

  public int getIncome() {
    return this.userInfo != null ? userInfo.getIncome() : 0;
  }

  public int getYearOfBirth() {
    return this.userInfo != null ? userInfo.getYearOfBirth() : 0;
  }

  public String getZipCode() {
    return this.userInfo != null ? userInfo.getPostalCode() : null;
  }

  public Map getExtras() {
    return this.userInfo != null ? userInfo.getExtras() : null;
  }

  /**
   * set rotation
   *
   * @param rotation
   */
  public void setOrientation(final int rotation) {
    this.orientation = rotation;
  }

  boolean isLocationFixed() {
    return this.locationFixed;
  }

  public String getUserAgentOverride() {
    return this.userAgentOverride;
  }

  public String getContentUrl() {
    // Returns an empty string in place of null, unlike the other string getters here.
    return this.contentUrl == null ? "" : this.contentUrl;
  }

  public String getSearchTerms() {
    return searchTerms;
  }

  public String getCustomKeywords() {
    return customKeywords;
  }

  public String getMaritalStatus() {
    return maritalStatus;
  }

  public String getAgeGroup() {
    return ageGroup;
  }

  public String getOccupation() {
    return occupation;
  }


  public String getPackageName() {
    return this.packageName;
  }

  public String getAppName() {
    return this.appName;
  }

  public String getAppVersion() {
    return this.appVersion;
  }

  public String getConnectionType() {
    return this.connectionType;
  }

  public String getRandomNumber() {
    return this.randomNumber;
  }

  public String getUidHash() {
    return this.uidHash;
  }

  public String getApiVersion() {
    return this.apiVersion;
  }

  public String getLanguage() {
    return this.language;
  }

  public String getBrand() {
    return this.brand;
  }

  public String getModel() {
    return this.model;
  }

  public String getBuildId() {
    return this.buildId;
  }

  public String getOsVersion() {
    return this.osVersion;
  }

  public String getStorage() {
    return this.storage;
  }

  public String getOsInfo() {
    return this.osInfo;
  }

  public String getTimestamp() {
    return this.timestamp;
  }

  public String getRequestId() {
    return this.requestId;
  }

  public String getDateOfBirth() {
    String dob = null;

    if (this.userInfo != null) {

      if (this.userInfo.getDateOfBirth() != null) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(this.userInfo.getDateOfBirth()
            .getTime());
        // Formats the date as year-month-day without zero padding in the default time zone, adding
        // 1 to Calendar's zero-based month. For example, 5 March 1990 gives "1990-3-5".
        dob = calendar.get(Calendar.YEAR) + "-"
            + (calendar.get(Calendar.MONTH) + 1) + "-"
            + calendar.get(Calendar.DAY_OF_MONTH);
      }
    }

    // Null when there is no request or the request has no date of birth.
    return dob;
  }

  synchronized LocationManager getLocationManager() {
    return this.locationManager;
  }



  boolean hasFineLocation() {
    return this.hasFineLocation;
  }


  boolean isLocationPermissionDenied() {
    return this.locationPermissionDenied;
  }


  public double getLatitude() {
    // 0.0 until a fix is read. Coordinates are not cleared when prepareRequest resets
    // availability, so check isLocationAvailable before using them.
    return this.latitude;
  }

  public double getLongitude() {
    return this.longitude;
  }

  public double getAccuracy() {
    return this.accuracy;
  }

  public boolean isLocationAvailable() {
    return this.locationAvailable;
  }

  long getLocationTime() {
    // Milliseconds of the last fix read by updateLocation; 0 if none has been read.
    return this.locationTime;
  }


}
