/*
 * Each Android lifecycle callback runs the matching MIDlet hook and flag update, then forwards to
 * ActivityLifecycle. Resume clears suspended, calls startApp and resumes the game surface. Pause
 * calls pauseApp, pauses the surface and then sets suspended. Destroy passes isFinishing to
 * destroyApp. Keys go first to the current scene's view. The options menu is rebuilt from the
 * scene's menu items each time it opens, and each item id is its list index, so a selection maps
 * back to the same MenuItem. The public statics are configuration shared with the rest of the
 * game.
 */
package app.lifecycle;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;

import app.graphics.GameCanvas;
import app.graphics.GameSurface;
import app.graphics.MenuItem;
import app.graphics.Scene;
import app.sound.MediaPlayerWrapper;

import com.solsatra.android.startup.DeviceIdProvider;
import com.solsatra.android.startup.ResolutionScaler;
import com.solsatra.android.startup.ResourceHolder;

/**
 * The J2ME MIDlet on an Android activity: each size activity extends it and gets startApp,
 * pauseApp and destroyApp from the activity's resume, pause and destroy. Start writes the static
 * settings before the size activity is launched.
 */
public abstract class Platform extends Activity {

    public static boolean enableLogs;
    public static boolean enableProfiler;
    public static boolean useFullScreen;
    public static boolean keepScreenOn;
    public static boolean enableMultitouch;
    public static boolean enableSound;
    public static boolean enableMusic;
    public static boolean enableVibration;
    public static boolean enableAccelerometer;
    public static boolean pauseOnFocusLoss;
    public static boolean resumeOnFocusGain;
    public static Object splashScreen;
    public static boolean useVirtualKeyboard;
    public static boolean enableTouch;
    public static boolean showLoadingIndicator;
    public static boolean enableTrackball;
    public static boolean enableOrientationChange;
    public static boolean checkResolution;
    public static String platformCode;
    public static String gameCode;
    /**
     * GameEngine passes this and gameCode to its event tracker when it is built.
     */
    public static String VERSION;
    /** The game is started for a result (request 274) and hands it back to Start. */
    public static boolean launchGameForResult;
    public static boolean startCreated;

    /** From the IS_DEMO and BLOCK_RECORD extras: the record store refuses writes in demo mode. */
    public static boolean demoMode;
    public static boolean demoSaveDisabled;
    /** Nothing is drawn while the activity is paused. */
    public static boolean suspended;
    /** Focus changes are ignored while the activity is stopped. */
    public static boolean detached;
    public static boolean focusLost;
    public static boolean volumeLocked;

    /** The scene on screen; keys go to it. */
    public Scene scene;

    /**
     * startApp runs on every resume and, with resumeOnFocusGain, on every focus gain as well, so
     * it must tolerate being called again while already running.
     */
    protected abstract void startApp();

    protected abstract void pauseApp();

    protected abstract void destroyApp(boolean unconditional);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The device-id provider gets its context before anything can ask for the id,
        // getAppProperty included.
        DeviceIdProvider.setContext(this);
        // Sound temp files of an earlier run would be reused under the same names.
        MediaPlayerWrapper.cleanTempFiles(this);
        Intent intent = getIntent();
        // Only the presence of each extra matters; its text is never read.
        demoMode = intent.getStringExtra("IS_DEMO") != null;
        demoSaveDisabled = intent.getStringExtra("BLOCK_RECORD") != null;
        // Any SCREEN_ORIENTATION other than 1 means landscape, and a missing extra reads as 0, so
        // that is landscape too.
        setRequestedOrientation(intent.getIntExtra("SCREEN_ORIENTATION", 0) == 1
                ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // requestWindowFeature only takes effect before content is set, so the full-screen choice
        // must be made here in onCreate, from the static Start has already written.
        if (useFullScreen) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Started without Start in this process (restored after the process died): the
        // resolution is the one in this activity's class name.
        if (ResourceHolder.resourcePath.length() == 0) {
            String name = getClass().getName();
            // The resolution is rebuilt from two numbers parsed out of the class name and joined
            // with "x"; for example 480 and 320 give resolutionName "480x320" and resourcePath
            // "480x320/".
            ResolutionScaler.resolutionName = ResolutionScaler.parseDimension(name, true) + "x" + ResolutionScaler.parseDimension(name, false);
            ResourceHolder.resourcePath = ResolutionScaler.resolutionName + "/";
        }
        ActivityLifecycle.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        detached = false;
        ActivityLifecycle.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        ActivityLifecycle.onRestart();
    }

    @Override
    protected void onStop() {
        // The flag is set before ActivityLifecycle and super run, so it is already true for the
        // rest of the stop.
        detached = true;
        ActivityLifecycle.onStop();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // suspended is cleared before startApp so drawing is allowed by the time the game resumes.
        // onPause mirrors this order: it pauses first and sets suspended last.
        suspended = false;
        startApp();
        GameSurface.resumeGame(GameCanvas.instance);
        ActivityLifecycle.onResume();
    }

    @Override
    protected void onPause() {
        pauseApp();
        GameSurface.pauseGame(GameCanvas.instance);
        suspended = true;
        ActivityLifecycle.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // isFinishing is true when the activity is going away for good, for example after
        // notifyDestroyed. It is false when Android destroys the activity to recreate it, such as
        // on a configuration change.
        destroyApp(isFinishing());
        ActivityLifecycle.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        ActivityLifecycle.onWindowFocusChanged(hasFocus);
        // With both flags off, focus changes reach ActivityLifecycle only. Focus is also gained
        // right after onResume, so with resumeOnFocusGain set, startApp can run twice in a row.
        if (hasFocus && resumeOnFocusGain) {
            startApp();
        } else if (!hasFocus && pauseOnFocusLoss) {
            pauseApp();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ActivityLifecycle.onNewIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ActivityLifecycle.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ActivityLifecycle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A view that handles the event ends dispatch here. Otherwise the activity's default
        // handling runs, which includes BACK.
        if (scene != null && scene.getView() != null && scene.getView().handleKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /** The scene's menu items, shown as the options menu. */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and refilled each time it opens, so item changes on the scene show
        // at once. Returning false when the scene has no items keeps Android from showing an empty
        // menu.
        menu.clear();
        if (scene != null) {
            for (int i = 0; i < scene.menuItems.size(); i++) {
                MenuItem item = (MenuItem) scene.menuItems.get(i);
                // The Android item id is the index into scene.menuItems, which
                // onOptionsItemSelected uses to fetch the same MenuItem. The item's priority sets
                // its order.
                menu.add(Menu.NONE, i, item.getPriority(), item.getLabel());
            }
        }
        return menu.size() > 0;
    }

    /** A chosen menu item reaches the scene's controller. */
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem selected) {
        // The size check rejects an id from a menu built while the scene had more items than it
        // has now.
        if (scene == null || scene.controller == null || selected.getItemId() >= scene.menuItems.size()) {
            return false;
        }
        scene.controller.commandAction((MenuItem) scene.menuItems.get(selected.getItemId()), scene);
        return true;
    }

    /** The JAD properties the game asks for; null for any other. */
    public String getAppProperty(String key) {
        // Any other key, null included, gives null; calling equals on the literal never throws.
        if ("DeviceID".equals(key)) {
            return DeviceIdProvider.getDeviceId();
        }
        return null;
    }

    /** Opens the URL in a viewer; the game never has to exit for it. */
    public boolean platformRequest(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        // The result is false whatever the URL was.
        return false;
    }

    public void notifyDestroyed() {
        // finish leads through onPause and onDestroy, so pauseApp runs and then destroyApp with
        // true.
        finish();
    }
}
