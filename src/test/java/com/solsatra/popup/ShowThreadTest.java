/*
 * ShowThread runs on its own thread and posts the popup's dialog to the main looper instead of
 * showing it directly. The dialog therefore appears only when the test idles that looper, that is,
 * on the UI thread.
 */
package com.solsatra.popup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShowThreadTest {

    @Test
    public void thePopupsDialogIsShownOnTheUiThread() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog dialog = new Dialog(activity);
        ShowThread thread = new ShowThread(new PopupController(new PopupController.Popup(dialog)));
        thread.start();
        // After join the thread has finished, so a dialog not yet shown proves the show was posted
        // rather than run on that thread.
        thread.join();
        assertFalse(dialog.isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
    }
}
