/*
 * Builds a form, a list, a toast and a menu item inside an empty Platform activity and checks each
 * one through its own API and Robolectric's shadows. The menu check needs the form set as the
 * current scene, so that its menu item reaches the activity's options menu.
 */
package app.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.lifecycle.EmptyMidlet;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 3: a form with its items, a list, an alert, and menu items reaching their controller. */
@RunWith(RobolectricTestRunner.class)
public class LayerScreensTest {

    @Test
    public void formsListsAlertsAndMenusWork() {
        EmptyMidlet activity = Robolectric.buildActivity(EmptyMidlet.class).setup().get();

        TextPanel form = new TextPanel("Scores");
        form.appendText(": 3");
        // appendText adds to the text the form was created with.
        assertEquals("Scores: 3", form.textView.getText().toString());
        NumericField score = new NumericField("Score", "10", 5, NumericField.NUMERIC);
        DateField when = new DateField("When", DateField.DATE);
        when.setDate(new Date(0));
        form.insert(0, when);
        // Each insert at index 0 pushes the earlier items down, ending as name, score, date, so
        // the score is at 1.
        form.insert(0, score);
        form.insert(0, new TextItem("Ann", "Name"));
        assertEquals(3, form.size());
        assertEquals(1, form.indexOf(score));
        // Inserting "2" at position 0 of "10" gives "210".
        score.insertString("2", 0);
        assertEquals("210", ((NumericField) form.get(1)).getString());
        assertEquals("Score", form.get(1).getName());
        assertEquals(new Date(0), ((DateField) form.get(2)).getDate());
        assertEquals("Ann", ((TextItem) form.get(0)).getText());

        RecordList list = new RecordList("Level", RecordStore.STATE_1, new String[] {"a", "b", "c"}, null);
        list.setEnabled(2, true);
        // In this list's mode, enabling entry 1 turns entry 2 off, so only one entry is on at a
        // time.
        list.setEnabled(1, true);
        assertFalse(list.isRecordEnabled(2));
        boolean[] flags = new boolean[3];
        // Fills the flags array from the entries and returns how many are on: here one, entry 1.
        assertEquals(1, list.addRecordBits(flags));
        assertTrue(flags[1]);
        // Deleting the first entry shifts the rest down, so "b" moves to index 0.
        list.delete(0);
        assertEquals("b", list.getString(0));

        // Creating the message is enough to show the toast.
        new ToastMessage("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        MenuItem back = new MenuItem("Back", 2, 1);
        final StringBuilder chosen = new StringBuilder();
        form.setSource(back);
        form.setHandler((item, scene) -> chosen.append(item.getLabel()).append(scene == form));
        SceneManager.getInstance(activity).setScene(form);
        // Clicks the first options-menu item; the handler gets that item and the form, hence
        // "Backtrue".
        assertTrue(shadowOf(activity).clickMenuItem(0));
        assertEquals("Backtrue", chosen.toString());
    }
}
