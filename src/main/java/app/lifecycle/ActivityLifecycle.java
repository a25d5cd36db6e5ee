/*
 * Static hooks that an activity calls from its own lifecycle callbacks. Only onCreate and
 * onNewIntent do anything. onCreate hands the activity from DeviceIdProvider to
 * PushNotificationReceiver and starts device registration. onNewIntent forwards each intent to the
 * same receiver. The other hooks are empty.
 */
package app.lifecycle;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.solsatra.android.startup.DeviceIdProvider;
import com.solsatra.android.GAND.GloftSPHF.PushNotification.PushNotificationReceiver;

public class ActivityLifecycle {

    public static void onStart(){
    }

    static void onStop(){}

    public static void onPause() {}

    public static void onDestroy() {
    }

    public static void onCreate(Bundle savedInstanceState) {
        // The receiver gets the activity here, before the device registration starts on the next
        // line.
        PushNotificationReceiver.initialize(DeviceIdProvider.getActivity());
        PushNotificationReceiver.startDeviceRegistration();
    }

    public static void onResume() {
    }

    public static void onSaveInstanceState(Bundle savedInstanceState) {
    }

    public static void onNewIntent(Intent intent) {
        // The intent goes to the receiver unchanged, with no filtering or null check here.
        PushNotificationReceiver.onNewIntent(intent);
    }

    public static void onRestart() {
    }

    public static void onConfigurationChanged(Configuration newConfig) {
    }

    public static void onWindowFocusChanged(boolean hasFocus) {
    }
}
