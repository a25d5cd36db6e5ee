/*
 * Calls GLLib.tickSecond about once a second while GLLib.tickerRunning holds, and opens resources
 * by name through DeviceIdProvider.
 */
package com.solsatra.android.GAND.GloftSPHF.S854x480;

import com.solsatra.android.wrapper.DeviceIdProvider;
import java.io.InputStream;

final class FrameTask implements Runnable {
    @Override
    public void run() {
        while (GLLib.tickerRunning) {
            GLLib.tickSecond();

            try {
                // Interrupts are swallowed, so the loop ends only when tickerRunning becomes
                // false.
                Thread.sleep(1000L);
            } catch (Exception e) {
            }
        }
    }

    /**
     * The type argument is unused; lookup uses only the name.
     */
    public static final InputStream openResource(Class type, String name) {
        return DeviceIdProvider.getResourceAsStream(name);
    }
}
