/*
 * Launcher activity that sets the engine's global rendering and Platform flags, then builds a
 * ResolutionScaler and calls ResolutionScaler.selectForDisplay with the package manager and
 * default display. Platform.launchGameForResult picks the path: when false, onCreate does this and
 * finishes at once; when true, onResume does it after a one-second pause, and result code 274 is
 * set from onActivityResult and onDestroy. Platform.startCreated is set at the end of onCreate on
 * both paths.
 */
package com.solsatra.android.GAND.GloftSPHF;

import app.graphics.GameCanvas;
import app.graphics.Image;
import app.lifecycle.Platform;
import com.solsatra.android.startup.ResolutionScaler;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

public class Start extends Activity {
    /**
     * Acts only in launch-for-result mode: a 274 request is answered with result 274 and that
     * child closed, and any returning activity then finishes this one.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(Platform.launchGameForResult) {
            // 274 is the request code of the launched game activity
            if(requestCode == 274) {
                this.setResult(274);
                this.finishActivity(274);
            }

            this.finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameCanvas.setScale(1f, 1f);
        GameCanvas.setBitmapFilter(false);
        GameCanvas.setDithering(false);
        // 0x100000 and 0x200000 are 1,048,576 and 2,097,152, the minimum and maximum cache sizes
        // handed to GameCanvas.
        GameCanvas.setMinCacheSize(0x100000);
        GameCanvas.setMaxCacheSize(0x200000);
        Image.setOptions(false, false);
        Platform.enableLogs = false;
        Platform.enableProfiler = false;
        Platform.useFullScreen = true;
        Platform.keepScreenOn = false;
        Platform.enableMultitouch = false;
        Platform.enableSound = true;
        Platform.enableMusic = true;
        Platform.enableVibration = false;
        Platform.enableAccelerometer = false;
        Platform.pauseOnFocusLoss = true;
        Platform.resumeOnFocusGain = true;
        Platform.splashScreen = null;
        Platform.useVirtualKeyboard = false;
        Platform.enableTouch = true;
        Platform.showLoadingIndicator = true;
        Platform.enableTrackball = false;
        Platform.enableOrientationChange = false;
        Platform.checkResolution = true;
        Platform.platformCode = "GAND";
        Platform.gameCode = "SPHF";
        Platform.VERSION = "120";
        // Without launch-for-result the scaler runs here and the activity finishes immediately;
        // with it, the same setup waits for onResume.
        if(!Platform.launchGameForResult) {
            ResolutionScaler.scalingEnabled = true;
            // The second list holds 17 values, 0 to 400 in steps of 25.
            new ResolutionScaler(this, 0.01f, "0,25,50,75,100,125,150,175,200,225,250,275,300,325,350,375,400".split(","), "Nexus One,HTC Glacier,DROIDX,DROID X2,R800i,D930,GT-I5510,GT-I5510M,GT-I5800,GT-I5801,HTC Wildfire S A510e,P500,M860,GT-I5700,DROID3,XT860,HTC Wildfire,XT300,Vodafone 858,HTC Hero S,LG-P880,LG P990,Desire HD,HTC Desire,PC36100,MB886,HUAWEI-M835,ST25i,LG-MS910,LG-P990,HTC Desire HD A9191,MB860,GT540".split(","), "${env.RESOLUTION_OPTIMIZE}".split(","), "com.solsatra.android.GAND.GloftSPHF");
            ResolutionScaler.selectForDisplay(this.getPackageManager(), ((WindowManager)this.getSystemService("window")).getDefaultDisplay());
            this.finish();
        }

        // Set on both paths, after finish() has already been requested on the first.
        Platform.startCreated = true;
    }

    @Override
    protected void onDestroy() {
        // Reports 274 on destroy too, covering exits that don't pass through onActivityResult.
        if(Platform.launchGameForResult) {
            this.setResult(274);
            this.finishActivity(274);
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Sleeps one second on the thread running onResume; an interruption is ignored.
            Thread.sleep(1000);
        }
        catch(Exception ignored) {
        }

        if(Platform.launchGameForResult) {
            // A finishing activity, e.g. after onActivityResult called finish(), skips the scaler,
            // so it is not rebuilt on the way out.
            if(!this.isFinishing()) {
                ResolutionScaler.scalingEnabled = true;
                new ResolutionScaler(this, 0.01f, "0,25,50,75,100,125,150,175,200,225,250,275,300,325,350,375,400".split(","), "Nexus One,HTC Glacier,DROIDX,DROID X2,R800i,D930,GT-I5510,GT-I5510M,GT-I5800,GT-I5801,HTC Wildfire S A510e,P500,M860,GT-I5700,DROID3,XT860,HTC Wildfire,XT300,Vodafone 858,HTC Hero S,LG-P880,LG P990,Desire HD,HTC Desire,PC36100,MB886,HUAWEI-M835,ST25i,LG-MS910,LG-P990,HTC Desire HD A9191,MB860,GT540".split(","), "${env.RESOLUTION_OPTIMIZE}".split(","), "com.solsatra.android.GAND.GloftSPHF");
                ResolutionScaler.selectForDisplay(this.getPackageManager(), ((WindowManager)this.getSystemService("window")).getDefaultDisplay());
            }
        }
    }
}
