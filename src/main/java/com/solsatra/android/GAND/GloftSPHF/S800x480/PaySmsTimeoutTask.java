/*
 * Works only on static state of PaySms: when its timer fires and PaySms.finished is still false,
 * it sets PaySms.timedOut and closes PaySms.connection. loadResource passes the path to
 * DeviceIdProvider.
 */
package com.solsatra.android.GAND.GloftSPHF.S800x480;

import com.solsatra.android.wrapper.DeviceIdProvider;
import java.io.InputStream;
import java.util.TimerTask;

final class PaySmsTimeoutTask extends TimerTask  // Closes the payment connection if the purchase has not finished when the timer fires
{
    public final static InputStream loadResource(Class cls, String path)
    {
        return DeviceIdProvider.getResourceAsStream(path );
    }

    @Override
    public final void run()
    {
        if(!PaySms.finished)
        {
            try
            {
                // Set before close(), so the flag is already true even if close() throws.
                PaySms.timedOut = true;
                PaySms.connection.close();
            }
            catch(Exception exception)
            {
                new StringBuffer().append("PaySMS.buy: Failed to close connection in timer. Exception: ").append(exception.toString());
            }
        }
    }
}
