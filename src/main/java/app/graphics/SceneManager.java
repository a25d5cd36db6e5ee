/*
 * Holds the current Scene in a static field and swaps it on the UI thread. setScene stores the
 * scene and posts a SceneSwitchTask, which shows the view and sets sceneReady. Until then,
 * postToScene keeps only the latest runnable in pendingRunnable instead of posting it.
 */
package app.graphics;

import android.os.Vibrator;
import app.lifecycle.Platform;
import com.solsatra.android.startup.DeviceIdProvider;

public class SceneManager {
    
	private static Vibrator vibrator;
	
    public static boolean sceneReady = false;
    
    Platform activity;
    static Scene currentScene = null;
    private static SceneManager instance = null;
    public static Runnable pendingRunnable = null;

    /**
     * One shared instance is kept, but each call replaces its activity with the one passed in.
     */
    public static SceneManager getInstance(Platform activity) {
        if (instance == null) {
            instance = new SceneManager();
        }
        instance.activity = activity;
        return instance;
    }

    /**
     * A null scene leaves the current one in place, yet the options menu is still closed when a
     * scene was already set.
     */
    public void setScene(Scene scene) {
        Scene previousScene = currentScene;
        if (scene != null) {
            currentScene = scene;
            activity.runOnUiThread(new SceneSwitchTask(this));
        }
        if (previousScene != null) {
            ((Platform) DeviceIdProvider.getContext()).closeOptionsMenu();
        }
    }

    public void postToScene(Runnable runnable) {
        if (sceneReady) {
            if (currentScene != null) {
                currentScene.post(runnable);
            }
        } else {
            pendingRunnable = runnable;
        }
    }
    
    public boolean vibrate(int t) {
    	if (vibrator == null) {
			vibrator = (Vibrator) DeviceIdProvider.getContext().getSystemService("vibrator");
    	}
		vibrator.vibrate(t);
		return true;
    }
    
    public boolean isVibrating(int millis) {
    	return false;
    }

    public Scene getScene() {
        return currentScene;
    }
}
