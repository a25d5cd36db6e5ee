/*
 * Runs on the UI thread for SceneManager.setScene: shows the current scene's view, records it on
 * the activity, then sets sceneReady.
 */
package app.graphics;

class SceneSwitchTask implements Runnable {
    final SceneManager manager;

    SceneSwitchTask(SceneManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.activity.setContentView(SceneManager.currentScene.view);
        manager.activity.scene = SceneManager.currentScene;
        SceneManager.sceneReady = true;
    }
}
