/*
 * An Android View that hosts one Scene and forwards its draw, touch, focus and size callbacks to
 * it; key events arrive through handleKeyEvent. The static pauseGame and resumeGame relay to a
 * canvas's hideNotify and showNotify and do nothing when given null.
 */
package app.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.solsatra.android.startup.DeviceIdProvider;

@SuppressWarnings("UnusedDeclaration")
public class GameSurface extends View {

    private Scene scene;

    /**
     * The scene is fixed here and used on every callback, so it must not be null.
     */
    public GameSurface(Context context, Scene scene) {
        super(context);
        this.scene = scene;
    }

    public static void pauseGame(GameCanvas instance) {
        if(instance != null) {
            instance.hideNotify();
        } else {
            if(DeviceIdProvider.DEBUG) {

            }
        }
    }

    public static void resumeGame(GameCanvas instance) {
        if(instance != null) {
            instance.showNotify();
        } else {
            if(DeviceIdProvider.DEBUG) {

            }
        }
    }

    public boolean handleKeyEvent(KeyEvent event) {
        // Returns the scene's answer on whether the key was consumed.
        return scene.handleKey(event);
    }

    /**
     * For a GameCanvas, onResize refreshes the screen size and back buffer before calling
     * sizeChanged.
     */
    public void onSizeChanged(int width, int height){
        scene.onResize(width, height);
    }

    /**
     * The framework's size change reaches the scene.
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        onSizeChanged(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        scene.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return scene.onTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        scene.onWindowFocusChanged(hasWindowFocus);
    }
}
