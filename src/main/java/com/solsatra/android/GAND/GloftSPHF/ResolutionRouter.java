package com.solsatra.android.GAND.GloftSPHF;

import com.solsatra.android.GAND.GloftSPHF.PushNotification.PushNotificationReceiver;
import com.solsatra.android.GAND.GloftSPHF.S320x240.GameWorld;
import com.solsatra.android.GAND.GloftSPHF.S480x320.GameEngine;
import com.solsatra.android.GAND.GloftSPHF.S854x480.GameCore;
import com.solsatra.android.startup.DeviceIdProvider;

import java.util.Hashtable;

/**
 * Forwards to exactly one handler, picked by the first size substring found in resolutionName,
 * tested in the order shown. If nothing matches, nothing is dispatched. The handler for the
 * matching size must already be set, or the call throws.
 */
public class ResolutionRouter {
    static GameWorld handler320x240;
    static com.solsatra.android.GAND.GloftSPHF.S400x240.GameWorld handler400x240;
    static GameEngine handler480x320;
    static com.solsatra.android.GAND.GloftSPHF.S800x480.GameWorld handler800x480;
    static GameCore handler854x480;

    public ResolutionRouter() {
        super();
    }

    public static void dispatchAll(Hashtable data) {
        if(DeviceIdProvider.resolutionName.indexOf("320x240") > -1) {
            ResolutionRouter.handler320x240.dispatch(data);
        }
        else if(DeviceIdProvider.resolutionName.indexOf("400x240") > -1) {
            ResolutionRouter.handler400x240.dispatch(data);
        }
        else if(DeviceIdProvider.resolutionName.indexOf("480x320") > -1) {
            ResolutionRouter.handler480x320.dispatch(data);
        }
        else if(DeviceIdProvider.resolutionName.indexOf("800x480") > -1) {
            ResolutionRouter.handler800x480.dispatch(data);
        }
        else if(DeviceIdProvider.resolutionName.indexOf("854x480") > -1) {
            ResolutionRouter.handler854x480.dispatch(data);
        }

        // The launch flag is cleared after every dispatchAll, even when no size matched.
        // dispatchWithSize never clears it.
        PushNotificationReceiver.clearLaunchFlag();
    }

    public static void dispatchWithSize(int width, int height, Hashtable data) {
        if(DeviceIdProvider.resolutionName.indexOf("320x240") > -1) {
            ResolutionRouter.handler320x240.dispatch(width, height, data);
        }
        else if(DeviceIdProvider.resolutionName.indexOf("400x240") > -1) {
            ResolutionRouter.handler400x240.dispatch(width, height, data);
        }
        else if(DeviceIdProvider.resolutionName.indexOf("480x320") > -1) {
            ResolutionRouter.handler480x320.dispatch(width, height, data);
        }
        else if(DeviceIdProvider.resolutionName.indexOf("800x480") > -1) {
            ResolutionRouter.handler800x480.dispatch(width, height, data);
        }
        else if(DeviceIdProvider.resolutionName.indexOf("854x480") > -1) {
            ResolutionRouter.handler854x480.dispatch(width, height, data);
        }
    }
}
