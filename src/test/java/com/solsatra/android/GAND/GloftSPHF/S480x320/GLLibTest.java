/*
 * Writes a save file's bytes through GLLib and reads them back, after giving DeviceIdProvider the
 * application context.
 */
package com.solsatra.android.GAND.GloftSPHF.S480x320;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import com.solsatra.android.startup.DeviceIdProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The game's save: GLLib keeps a file's bytes in record 1 of a record store of that name. */
@RunWith(RobolectricTestRunner.class)
public class GLLibTest {

    @Test
    public void savedBytesComeBackAndALaterSaveReplacesThem() {
        DeviceIdProvider.setContext(RuntimeEnvironment.getApplication());
        // Before any write, the name holds nothing and the read returns null.
        assertNull(GLLib.readFileBytes("save"));

        GLLib.writeFileBytes("save", new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3}, GLLib.readFileBytes("save"));

        GLLib.writeFileBytes("save", new byte[] {9, 8});
        // The shorter second save comes back as exactly its two bytes, so a write replaces the
        // stored bytes rather than overwriting their start.
        assertArrayEquals(new byte[] {9, 8}, GLLib.readFileBytes("save"));
    }
}
