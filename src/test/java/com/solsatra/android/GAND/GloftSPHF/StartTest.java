/*
 * Checks which activity Start launches for a display given through Robolectric qualifiers. On
 * 480x320 and on 800x480, Start finishes itself and starts the S480x320 GloftSPHF activity with a
 * SCREEN_ORIENTATION extra of 0. On its own size it also sets ResolutionScaler's resolution name
 * and ResourceHolder's resource path.
 */
package com.solsatra.android.GAND.GloftSPHF;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.solsatra.android.startup.ResolutionScaler;
import com.solsatra.android.startup.ResourceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Intent launch() {
        // create() alone is enough: Start decides and finishes during creation, and the finishing
        // check comes before the started intent is read.
        Start start = Robolectric.buildActivity(Start.class).create().get();
        assertTrue(start.isFinishing());
        return shadowOf(start).getNextStartedActivity();
    }

    @Test
    @Config(qualifiers = "w480dp-h320dp-land-mdpi")
    public void startOnItsOwnSizeLaunchesTheS480x320ActivityInLandscape() {
        Intent intent = launch();
        assertEquals("com.solsatra.android.GAND.GloftSPHF.S480x320.GloftSPHF", intent.getComponent().getClassName());
        assertEquals(0, intent.getIntExtra("SCREEN_ORIENTATION", -1));
        // Only the exact-size case checks the resolution name and resource path; the larger
        // display is checked for the activity and orientation alone.
        assertEquals("480x320", ResolutionScaler.resolutionName);
        assertEquals("480x320/", ResourceHolder.resourcePath);
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp-land-mdpi")
    public void startOnALargerDisplayScalesTheOneBuiltSize() {
        Intent intent = launch();
        assertEquals("com.solsatra.android.GAND.GloftSPHF.S480x320.GloftSPHF", intent.getComponent().getClassName());
        assertEquals(0, intent.getIntExtra("SCREEN_ORIENTATION", -1));
    }
}
