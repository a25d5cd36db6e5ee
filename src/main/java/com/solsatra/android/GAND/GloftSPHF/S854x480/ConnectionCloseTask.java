/*
 * When the timer fires while Waypoint2.sendFinished is still false, sets Waypoint2.closedByTimer
 * and closes Waypoint2.smsConnection, cutting off an unfinished send; once sending has finished it
 * does nothing.
 */
package com.solsatra.android.GAND.GloftSPHF.S854x480;

import java.io.InputStream;
import java.util.TimerTask;

final class ConnectionCloseTask extends TimerTask {
    public static final InputStream loadResource(Class<?> resourceClass, String resourcePath) {
        return com.solsatra.android.platform.DeviceIdProvider.getResourceAsStream(resourcePath);
    }

    @Override
    public final void run() {
        if(!Waypoint2.sendFinished) {
            try {
                // Set before close, so the flag is already true even if close throws.
                Waypoint2.closedByTimer = true;
                Waypoint2.smsConnection.close();
            } catch (Exception e) {
                new StringBuffer().append("PaySMS.buy: Failed to close connection in timer. Exception: ").append(e.toString());
            }

        }
    }
}
