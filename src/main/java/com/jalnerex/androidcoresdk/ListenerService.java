/*
 * A started service that relays screen-state broadcasts for as long as it lives: onCreate
 * registers one receiver for both screen-off and screen-on, and onDestroy unregisters it.
 * Screen-off always reaches Unity's bridge as an interrupt and then runs the activity's optional
 * screen-off callback; screen-on only runs the optional screen-on callback.
 */
package com.jalnerex.androidcoresdk;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * While it runs, tells Unity when the screen goes off and on.
 */
public class ListenerService extends Service {

    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                UnityTrampoline.bridge.OnInterrupt("screen_off");
                // Both activity callbacks are static fields that may be unset, hence the null
                // checks.
                if (UnityPlayerNativeActivity.screenOffCallback != null) UnityPlayerNativeActivity.screenOffCallback.execute();
            } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                if (UnityPlayerNativeActivity.screenOnCallback != null) UnityPlayerNativeActivity.screenOnCallback.execute();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // Screen on/off broadcasts are delivered only to receivers registered at runtime, so this
        // cannot be declared in the manifest.
        registerReceiver(screenReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate; without it the receiver would outlive the
        // service.
        unregisterReceiver(screenReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service unbindable, so it only runs when started.
        return null;
    }
}
