/*
 * Runs a real Platform activity under Robolectric and records every J2ME callback its GameCanvas
 * receives in one string, so a single assertion checks both order and values. GameActivity makes
 * the canvas in startApp and makes it the current scene; the test then sends Android key, touch,
 * focus and layout events to the activity and to the canvas's view.
 */
package app.graphics;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import app.lifecycle.Platform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Keys, touches, focus and size changes reach a game canvas's J2ME callbacks. */
@RunWith(RobolectricTestRunner.class)
public class LayerInputTest {

    public static class GameActivity extends Platform {
        RecordingCanvas canvas;

        @Override
        protected void startApp() {
            // startApp runs again on each resume, so the guard keeps the first canvas instead of
            // replacing it.
            if (canvas == null) {
                canvas = new RecordingCanvas();
                SceneManager.getInstance(this).setScene(canvas);
            }
        }

        @Override
        protected void pauseApp() {
        }

        @Override
        protected void destroyApp(boolean unconditional) {
        }
    }

    static class RecordingCanvas extends GameCanvas {
        final StringBuilder calls = new StringBuilder();

        @Override
        protected void paint(Graphics g) {
        }

        @Override
        protected void keyPressed(int key) {
            calls.append("press ").append(key).append(' ');
        }

        @Override
        protected void keyReleased(int key) {
            calls.append("release ").append(key).append(' ');
        }

        @Override
        protected void pointerPressed(int x, int y) {
            calls.append("down ").append(x).append(',').append(y).append(' ');
        }

        @Override
        protected void pointerDragged(int x, int y) {
            calls.append("drag ").append(x).append(',').append(y).append(' ');
        }

        @Override
        protected void pointerReleased(int x, int y) {
            calls.append("up ").append(x).append(',').append(y).append(' ');
        }

        @Override
        protected void hideNotify() {
            calls.append("hide ");
        }

        @Override
        protected void showNotify() {
            calls.append("show ");
        }

        @Override
        protected void sizeChanged(int width, int height) {
            calls.append("size ").append(width).append('x').append(height).append(' ');
        }
    }

    @Test
    public void androidInputArrivesInTheGamesTerms() {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        RecordingCanvas canvas = activity.canvas;
        // Drops anything recorded while the activity was set up, so only the test's own events are
        // compared.
        canvas.calls.setLength(0);

        for (int code : new int[] {KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_7,
                KeyEvent.KEYCODE_POUND, KeyEvent.KEYCODE_BACK}) {
            // Directions become negative game codes, digits and pound their character codes (55 is
            // '7', 35 is '#'), and Back keeps its Android code.
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        }
        // A release with no matching press still reaches keyReleased, as -3.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        long t = SystemClock.uptimeMillis();
        GameSurface view = canvas.getView();
        // Touch coordinates reach the pointer callbacks unchanged, as the expected string shows.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 30, 40, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 30, 40, 0));
        // Each focus change gives one call: gaining focus gives show and losing it gives hide.
        view.onWindowFocusChanged(true);
        view.onWindowFocusChanged(false);
        view.onWindowFocusChanged(true);
        // A layout to a new size gives sizeChanged with the view's width and height.
        view.layout(0, 0, 200, 100);

        assertEquals("press -1 press -5 press 55 press 35 press 4 release -3 "
                + "down 10,20 drag 30,40 up 30,40 show hide show size 200x100 ", canvas.calls.toString());
    }
}
