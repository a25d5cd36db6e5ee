package com.solsatra.android.GAND.GloftSPHF;

import com.solsatra.android.GAND.GloftSPHF.PushNotification.PushNotificationReceiver;
import com.solsatra.android.GAND.GloftSPHF.S480x320.GameEngine;
import com.solsatra.android.startup.ResolutionScaler;

import java.util.Hashtable;

/**
 * Forwards to exactly one handler, picked by the first size substring found in resolutionName,
 * tested in the order shown. If nothing matches, nothing is dispatched. S480x320's GameEngine is the
 * one size that is built, so it stands for every size; it sets its handler when it starts, and until
 * then nothing is dispatched to it (a notification's launch data waits in
 * PushNotificationReceiver.launchData, which the engine takes when it starts).
 */
public class ResolutionRouter {
    static GameEngine handler320x240;
    static GameEngine handler400x240;
    static GameEngine handler480x320;
    static GameEngine handler800x480;
    static GameEngine handler854x480;

    public static void setHandler480x320(GameEngine handler) {
        handler480x320 = handler;
    }

    public ResolutionRouter() {
        super();
    }

    public static void dispatchAll(Hashtable data) {
        if(ResolutionScaler.resolutionName.indexOf("320x240") > -1) {
            ResolutionRouter.handler320x240.dispatch(data);
        }
        else if(ResolutionScaler.resolutionName.indexOf("400x240") > -1) {
            ResolutionRouter.handler400x240.dispatch(data);
        }
        else if(ResolutionScaler.resolutionName.indexOf("480x320") > -1) {
            if(ResolutionRouter.handler480x320 != null) ResolutionRouter.handler480x320.dispatch(data);
        }
        else if(ResolutionScaler.resolutionName.indexOf("800x480") > -1) {
            ResolutionRouter.handler800x480.dispatch(data);
        }
        else if(ResolutionScaler.resolutionName.indexOf("854x480") > -1) {
            ResolutionRouter.handler854x480.dispatch(data);
        }

        // The launch flag is cleared after every dispatchAll, even when no size matched.
        // dispatchWithSize never clears it.
        PushNotificationReceiver.clearLaunchFlag();
    }

    public static void dispatchWithSize(int width, int height, Hashtable data) {
        if(ResolutionScaler.resolutionName.indexOf("320x240") > -1) {
            ResolutionRouter.handler320x240.dispatch(width, height, data);
        }
        else if(ResolutionScaler.resolutionName.indexOf("400x240") > -1) {
            ResolutionRouter.handler400x240.dispatch(width, height, data);
        }
        else if(ResolutionScaler.resolutionName.indexOf("480x320") > -1) {
            if(ResolutionRouter.handler480x320 != null) ResolutionRouter.handler480x320.dispatch(width, height, data);
        }
        else if(ResolutionScaler.resolutionName.indexOf("800x480") > -1) {
            ResolutionRouter.handler800x480.dispatch(width, height, data);
        }
        else if(ResolutionScaler.resolutionName.indexOf("854x480") > -1) {
            ResolutionRouter.handler854x480.dispatch(width, height, data);
        }
    }
}
