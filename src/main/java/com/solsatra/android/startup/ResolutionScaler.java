/*
 * Chooses, at startup, which of the package's screen-size activities to launch, and prepares the
 * game canvas for it. All state is static. The constructor stores the activity, scale tolerance,
 * quality percentages, model and resolution lists and package name. selectForDisplay then reads
 * the display, collects the activities whose names carry a WIDTHxHEIGHT part, fits each to the
 * screen, picks one with selectCandidate and starts it through launchCandidate. The constructor
 * must therefore run before selectForDisplay, and once the candidate list is filled it is reused
 * for every later call.
 */
package com.solsatra.android.startup;

import app.graphics.GameCanvas;
import app.graphics.Image;
import app.lifecycle.Platform;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.view.Display;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ResolutionScaler {

    /**
     * Android SDK level is greater than or equal to 8
     */
    public static boolean sdkAtLeast8 = false;

    /**
     * Public constructor for <code>ResolutionScaler</code>.
     * 
     * @param activity
     * @param scaleTolerance
     * @param scalePercentages
     * @param modelList
     * @param virtualScreens
     * @param packageName
     */
    public ResolutionScaler(Activity activity, float scaleTolerance, String[] scalePercentages, String[] modelList, String[] virtualScreens,
            String packageName) {
        // Build.VERSION.SDK is a string, so a non-numeric value throws NumberFormatException here;
        // sdkAtLeast8 is only ever set to true, never back to false.
        int sdkLevel = Integer.parseInt(Build.VERSION.SDK);
        if (sdkLevel >= 8) {
            sdkAtLeast8 = true;
        }
        // Each instance overwrites the shared static fields, so the last construction decides the
        // configuration.
        ResolutionScaler.activity = activity;
        tolerance = scaleTolerance;
        // qualityScales holds the percentages as parsed whole numbers, e.g. {"0","25","50"} gives
        // 0, 25, 50. If scaling was switched off beforehand, a single level 0 is used, so only
        // candidates fitted at a scale of exactly 1 reach quality 0.
        if (ResolutionScaler.scalingEnabled) {
            qualityScales = new float[scalePercentages.length];
            for (int i = 0; i < scalePercentages.length; i++) {
                qualityScales[i] = Integer.parseInt(scalePercentages[i]);
            }
        } else {
            qualityScales = new float[] { 0 };
            scalingEnabled = false;
        }
        deviceModels = modelList;
        resolutions = virtualScreens;
        targetPackage = packageName;
    }

    /**
     * Gets all the activities available for the game, and stores them in the <code>candidates</code> list.
     * 
     * @param manager
     */
    public static void collectActivities(PackageManager manager) {
        try {
            // The query runs only while the list is empty, so activities are looked up once per
            // process; any exception is swallowed, leaving whatever candidates were added before
            // it.
            if (candidates.size() <= 0) {
                ApplicationInfo application = manager.getApplicationInfo(targetPackage, 0);
                // An intent that carries only the package matches that package's activities; names
                // without both a positive width and a positive height are skipped.
                Intent mainIntent = new Intent();
                mainIntent.setPackage(application.packageName);
                List<ResolveInfo> list = manager.queryIntentActivities(mainIntent, 0);
                Iterator<ResolveInfo> it = list.iterator();
                while (it.hasNext()) {
                    ResolveInfo info = (ResolveInfo) it.next();
                    String activityName = info.activityInfo.name;
                    int width = parseDimension(activityName, true);
                    int height = parseDimension(activityName, false);
                    if (width != -1 && height != -1) {
                        candidates.add(new ActivityCandidate(activityName, width, height));
                    }
                }
                for (int i = 0; i < candidates.size(); i++) {
                    String test = "ActivitiesGame " + ((ActivityCandidate) candidates.get(i)).activityName + " w= " + ((ActivityCandidate) candidates.get(i)).width + " h= " + ((ActivityCandidate) candidates.get(i)).height;
                }
            }
        } catch (Exception error) {
            String test = "getAllActivitiesError " + error.toString();
        }
    }

    /**
     * Select and launch the best option
     * 
     * @param manager
     * @param display
     */
    public static void selectForDisplay(PackageManager manager, Display display) {
        // The back-end connection test runs at launch, on its own thread.
        new Thread(new ServerPinger()).start();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        String test = " Width = " + screenWidth + " Height = " + screenHeight;
        // A listed resolution or device model switches images to RGB565; the resolution is tried
        // in both orders so that a list entry matches however the device is held.
        String resolution = screenWidth + "x" + screenHeight;
        if (containsValue(resolution, resolutions)) {
            Image.useRgb565 = true;
        }

        resolution = screenHeight + "x" + screenWidth;
        if (containsValue(resolution, resolutions)) {
            Image.useRgb565 = true;
        }
        resolution = getDeviceModel();
        if (containsValue(resolution, deviceModels)) {
            Image.useRgb565 = true;
        }
        collectActivities(manager);
        // selectedIndex is −1 when no candidate qualifies, and then nothing is launched.
        selectedIndex = selectCandidate(screenWidth, screenHeight);
        if (selectedIndex != -1) {
            launchCandidate((ActivityCandidate) candidates.get(selectedIndex));
        }
    }

    /**
     * Method to lunch the next activity.
     * 
     * @param value
     *            called by selectForDisplay(PackageManager manager, Display display)
     */
    public static void launchCandidate(ActivityCandidate value) {
        if (activity != null) {
            String test = "StartGamePackageName = " + value.activityName + " Width=" + value.width + " Height=" + value.height + " ScaleW = " + value.scaleX + " ScaleH = " + value.scaleY + " TranslateX= " + value.translateX + " TranslateY= " + value.translateY;
            // resourcePath becomes the launched activity's "WxH/" folder, e.g. "480x800/".
            resolutionName = value.width + "x" + value.height;
            ResourceHolder.resourcePath = resolutionName + "/";
            if (resourceDir.length() > 0) {
                resourceDir = resourceDir + "/";
            }
            if (ResolutionScaler.scalingEnabled) {
                GameCanvas.setScale(value.scaleX, value.scaleY);
            }
            // The canvas is marked scaled only when neither scale is exactly 1; a candidate with
            // one axis at 1 leaves the flag untouched.
            if (value.scaleX != 1f && value.scaleY != 1f) {
                GameCanvas.setScaled(true);
            }
            if (ResolutionScaler.scalingEnabled) {
                GameCanvas.setOffsetAndSize(value.translateX, value.translateY, value.width, value.height);
            }
            Intent intent = new Intent();
            intent.setClassName(activity.getPackageName(), value.activityName);
            // A tapped notification restarts Start: its data goes to the running size activity (onNewIntent), not to a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Landscape (width strictly greater than height) is sent as 0; portrait or square is
            // sent as 1.
            if (value.width > value.height) {
                intent.putExtra("SCREEN_ORIENTATION", 0);
            } else {
                intent.putExtra("SCREEN_ORIENTATION", 1);
            }
            // A tapped notification's data (PushNotificationReceiver.handleIntent) goes on to the game, with the mark of a relaunch from history, which drops it.
            intent.putExtra("pn_data_bundle", activity.getIntent().getBundleExtra("pn_data_bundle"));
            intent.putExtra("pn_goto_multiplayer", activity.getIntent().getBooleanExtra("pn_goto_multiplayer", false));
            // Only the launched-from-history bit of the starting intent's flags is copied onto the
            // new intent.
            intent.addFlags(activity.getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
            boolean condition = Platform.launchGameForResult;

            // When the platform wants a result, the demo and record extras are forwarded and the
            // game starts with request code 274, so its result comes back to this activity's
            // onActivityResult.
            if (condition) {
                if (activity.getIntent().getStringExtra("IS_DEMO") != null)
                    intent.putExtra("IS_DEMO", (String) activity.getIntent().getStringExtra("IS_DEMO"));
                if (activity.getIntent().getStringExtra("BLOCK_RECORD") != null)
                    intent.putExtra("BLOCK_RECORD", (String) activity.getIntent().getStringExtra("BLOCK_RECORD"));
                activity.startActivityForResult(intent, 274);
            } else {
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Returns true if the specified value is in the list.
     * 
     * @param value
     * @param values
     * @return
     */
    public static boolean containsValue(String value, String[] values) {
        boolean found = false;
        String test = " DEVICE MODEL: " + value;
        for (int i = 0; i < values.length; i++) {
            // Matching is exact and case-sensitive through compareTo; an empty list gives false.
            if (value.compareTo(values[i]) == 0) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Extracts the activity name substring from the specified value.
     * 
     * @param value
     * @return
     */
    public static String extractActivityName(String value) {
        String activityName = null;
        int index = value.indexOf(targetPackage);
        // The package name must start after position 0, so a value that begins with it yields
        // null. The name runs to the next space or to the end, e.g. "x pkg.A480x800 y" gives
        // "pkg.A480x800" when targetPackage is "pkg".
        if (index > 0) {
            int end = value.indexOf(" ", index);
            if (end <= 0) {
                end = value.length();
            }
            activityName = value.substring(index, end);
        }
        return activityName;
    }

    /**
     * Select the least miserable candidate, trying two options in turn:<br/>
     * = try to scale up to fill the screen<br/>
     * = fit the best screen size without scaling
     * 
     * @param deviceWidth
     * @param deviceHeight
     * @return the index of the selected activity candidate
     */
    public static int selectCandidate(int deviceWidth, int deviceHeight) {
        int selectedIndex = -1;

        // In the first pass every candidate is scaled up to fill the screen as far as its aspect
        // allows. If none qualifies, the second pass refits all candidates at scale 1 and searches
        // again, overwriting the first pass's scales.
        for (int i = 0; i < candidates.size(); i++) {
            ((ActivityCandidate) candidates.get(i)).fitToScreen(deviceWidth, deviceHeight, true);
        }
        selectedIndex = findBestCandidate(deviceWidth, deviceHeight);
        if (selectedIndex > -1) {
            return selectedIndex;
        } else {
            for (int i = 0; i < candidates.size(); i++) {
                ((ActivityCandidate) candidates.get(i)).fitToScreen(deviceWidth, deviceHeight, false);
            }
            selectedIndex = findBestCandidate(deviceWidth, deviceHeight);
            if (selectedIndex > -1) {
                return selectedIndex;
            }
        }
        return -1;
    }

    public static int findBestCandidate(int deviceWidth, int deviceHeight) {
        float miserableTilt = 1000;
        // the index of the best activity candidate
        int bestCandidate = -1;
        // prefer the smallest scale among fitted (scale above 0), centred candidates that fit the screen width
        for (int i = 0; i < candidates.size() && deviceWidth < 1000; i++) {
            if (deviceWidth >= (((ActivityCandidate) candidates.get(i)).width) && ((ActivityCandidate) candidates.get(i)).scaleX > 0 && ((ActivityCandidate) candidates.get(i)).translateX == 0 && ((ActivityCandidate) candidates.get(i)).translateY == 0 && ((ActivityCandidate) candidates.get(i)).scaleX < miserableTilt) {
                miserableTilt = ((ActivityCandidate) candidates.get(i)).scaleX;
                bestCandidate = i;
            }
        }
        if (bestCandidate > -1) {
            String test2 = " MATCH RATIO  " + bestCandidate;
            return bestCandidate;
        }
        // otherwise, per quality level, take the candidate leaving the least uncovered screen area
        for (int quality = 0; quality < qualityScales.length; quality++) {
            // Levels are tried in ascending order, and the first level that has any candidate
            // returns. Within a level, the smallest uncovered area, device area −
            // width·scaleX·height·scaleY, wins: 640x400 at scale 1.2 on 800x480 leaves about
            // 384000 − 368640 = 15360. Candidates whose index equals qualityScales.length, such as
            // unfitted ones or, with {0,25,50}, those enlarged by more than 50%, are never picked
            // here.
            int misery = deviceWidth * deviceHeight;
            bestCandidate = -1;
            for (int j = 0; j < candidates.size(); j++) {
                if (quality == ((ActivityCandidate) candidates.get(j)).computeQualityIndex()) {
                    if (bestCandidate == -1 || misery > ((deviceWidth * deviceHeight) - (int) (((ActivityCandidate) candidates.get(j)).width * ((ActivityCandidate) candidates.get(j)).scaleX * ((ActivityCandidate) candidates.get(j)).height * ((ActivityCandidate) candidates.get(j)).scaleY))) {
                        bestCandidate = j;
                        misery = (deviceWidth * deviceHeight) - (int) (((ActivityCandidate) candidates.get(j)).width * ((ActivityCandidate) candidates.get(j)).scaleX * ((ActivityCandidate) candidates.get(j)).height * ((ActivityCandidate) candidates.get(j)).scaleY);
                    }

                }
            }
            if (bestCandidate > -1) {
                return bestCandidate;
            }
        }
        return -1;
    }

    /**
     * Retrieves width or height parameter from an activity's name [name]NxM[name] where N is the width and M is the height
     * 
     * @param activityName
     *            the activity's name to extract from
     * @param width
     * @return
     */
    public static int parseDimension(String activityName, boolean width) {
        // split activity name by non-[[0-9]x[0-9]]
        String[] pieces = activityName.split("[^[0-9][x][0-9]]");
        // Each piece the split yields that splits into exactly two parts on 'x' is tried, and the
        // first positive number on the requested side is returned; e.g. "480x800" gives 480 for
        // width and 800 for height. Unparsable parts are skipped, and −1 means no piece matched.
        // Width and height are searched independently, so they may come from different pieces.
        for (int i = 0; i < pieces.length; i++) {
            String[] details = pieces[i].split("x");
            if (details.length == 2) {
                try {
                    int index = width ? 0 : 1;
                    int dimension = Integer.parseInt(details[index]);
                    // if dimension is greater than 0, return it
                    if (dimension > 0) {
                        return dimension;
                    }
                } catch (Exception error) {
                    String test = "getWidthHeightParammeterError " + error;
                }
            }
        }
        return -1;
    }

    /**
     * Gets the android device model.
     * 
     * @return the Android Device model
     */
    public static String getDeviceModel() {
        // MODEL is a static field of Build, so the created instance serves only to reach it.
        Build build = new Build();
        return build.MODEL;
    }

    /**
     * Flag to be set true to enable image auto scaler.
     */
    public static boolean scalingEnabled = true;

    /**
     * <code>activity</code> instance initialized in constructor for <code>ResolutionScaler</code>.
     */
    static Activity activity;

    /**
     * <code>candidates</code> list holds <code>ActivityCandidate</code> instances
     */
    public static ArrayList candidates = new ArrayList();

    /**
     * <code>screenWidth</code> field set via <code>selectForDisplay</code>
     */
    public static int screenWidth = 0;

    /**
     * <code>screenHeight</code> field set via <code>selectForDisplay</code>
     */
    public static int screenHeight = 0;

    /**
     * allowed rasport = aspect ratio difference between screen and selected resolution's ration.
     */
    static float tolerance = (float) .01;

    /**
     * <code>deviceModels</code> stores a list of model codes to be initialized in constructor for <code>ResolutionScaler</code>, and used by <code>selectForDisplay</code> function
     */
    public static String[] deviceModels = { "" };

    /**
     * <code>resolutions</code> stores a list of resolutions to be initialized in constructor for <code>ResolutionScaler</code>, and used by <code>selectForDisplay</code> function.
     */
    public static String[] resolutions = { "" };

    /**
     * <code>targetPackage</code> the name of the package containing the screen size activities
     */
    static String targetPackage;

    /**
     * <code>resolutionName</code> the resolution (WIDTHxHEIGHT) of the activity that is launched
     */
    public static String resolutionName = "";

    /**
     * <code>resourceDir</code> field initialized to empty in declaration, accessed in <code>launchCandidate</code> to set the name of the resource folder.
     */
    public static String resourceDir = "";

    /**
     * <code>selectedIndex</code> field set via <code>selectForDisplay</code>
     */
    public static int selectedIndex = 0;

    /**
     * <code>qualityScales</code> field set in constructor for <code>ResolutionScaler</code>
     */
    public static float[] qualityScales = new float[] { 0, 25, 50 };

}
