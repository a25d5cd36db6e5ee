/*
 * Wraps one Android Toast shared by all instances. The one-argument constructor creates it on
 * first use, later only swaps its text, and shows it at once. Timeout and duration calls act on
 * that shared Toast, while the other members keep nothing.
 */
package app.graphics;

import android.content.Context;
import android.widget.Toast;

import com.solsatra.android.startup.DeviceIdProvider;

@SuppressWarnings("UnusedDeclaration")
public class ToastMessage extends Widget {

    public static final int TIME_INFINITE = -2;
    /**
     * Created by the first one-argument constructor call and reused after that; null until then.
     */
    public static Toast currentToast = null;

    public static final MenuItem NONE = null;

    public ToastMessage(String text) {
        Context context = DeviceIdProvider.getContext();
        if (currentToast == null) {
            // The first message creates the Toast with the short duration.
            currentToast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        } else {
            currentToast.setText(text);
        }
        currentToast.show();
    }

    public ToastMessage(String text, String name, Image layout, Filter filter) {
    }

    public void setFilter(Filter filter) {
    }

    @Override
    public void setSource(MenuItem item) {
    }

    @Override
    public void setHandler(Controller handler) {
    }

    public void setRenderer(TextItem2 renderer) {
    }

    @Override
    public void setTarget(MenuItem target) {
    }

    public void setLayout(Image layout) {
    }

    public String getString() {
        return null;
    }

    public void setString(String text) {
    }

    /**
     * Negative delays, TIME_INFINITE among them, cancel the shared Toast; any other value is
     * passed to setDuration.
     */
    public void setTimeout(int delay) {
        if(delay < 0) {
            currentToast.cancel();
        } else {
            currentToast.setDuration(delay);
        }
    }

    public int getAlignment() {
        return 0;
    }

    public int getDuration() {
        return currentToast.getDuration();
    }

    public Filter getFilter() {
        return null;
    }

    public Image getLayout() {
        return null;
    }

    public TextItem2 getRenderer() {
        return null;
    }
}
