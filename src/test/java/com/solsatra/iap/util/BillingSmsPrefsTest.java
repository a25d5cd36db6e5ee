/*
 * Checks what SmsPrefs reads back from the preferences reachable through DeviceIdProvider's
 * context. Flags, the currency type and the stored pair are written with savePref and savePair.
 * The game lock is written straight into the "SMSWrapperPreferences" file, and the test checks
 * that changing that file changes isGameLocked. With the context cleared, reads fail, and a failed
 * read reports the game as locked with a null value10.
 */
package com.solsatra.iap.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.solsatra.android.startup.DeviceIdProvider;
import com.solsatra.iap.IapConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingSmsPrefsTest {

    @Test
    public void flagsAndTheGameLockReadAsStoredAndAReadFailureCountsAsLocked() {
        Context context = RuntimeEnvironment.getApplication();
        DeviceIdProvider.setContext(context);

        assertFalse(SmsPrefs.isFlag0Set());
        SmsPrefs.savePref(IapConfig.RMS_KEYS[0], "1");
        SmsPrefs.savePref(IapConfig.RMS_KEYS[4], "true");
        // A stored "1" makes flag 0 read as set.
        assertTrue(SmsPrefs.isFlag0Set());
        // A stored "true" does not make flag 4 read as set.
        assertFalse(SmsPrefs.isFlag4Set());
        SmsPrefs.savePref(IapConfig.RMS_KEYS[6], "Gold");
        // A "Gold" saved under key 6 still reads back as an empty currency type.
        assertEquals("", SmsPrefs.getCurrencyType());
        SmsPrefs.savePair("a", "b_c");
        assertEquals("a", SmsPrefs.getFirstPart());
        // The second part keeps its underscore whole.
        assertEquals("b_c", SmsPrefs.getSecondPart());

        assertFalse(SmsPrefs.isGameLocked());
        context.getSharedPreferences("SMSWrapperPreferences", 0).edit().putBoolean("PREFERENCES_GAME_UNLOCKED", false).commit();
        // With nothing stored the game reads as unlocked, and a false stored under
        // PREFERENCES_GAME_UNLOCKED makes it locked.
        assertTrue(SmsPrefs.isGameLocked());

        DeviceIdProvider.setContext(null);
        // The results are kept and asserted only after the context is restored, so a failing
        // assertion cannot leave the context null for later tests.
        boolean lockedWhenUnreadable = SmsPrefs.isGameLocked();
        String value10WhenUnreadable = SmsPrefs.getValue10();
        DeviceIdProvider.setContext(context);
        assertTrue(lockedWhenUnreadable);
        assertNull(value10WhenUnreadable);
    }
}
