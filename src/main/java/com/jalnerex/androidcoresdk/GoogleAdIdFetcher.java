package com.jalnerex.androidcoresdk;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class GoogleAdIdFetcher {

    public interface Callback {
        void OnGoogleAIDFetched(String aid, boolean isLimitAdTrackingEnabled);

        void OnError(String err);
    }

    /**
     * Asks Play services off the main thread, where it must be asked, and answers the callback from
     * that thread.
     */
    public static void fetch(final Callback callback, final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    callback.OnGoogleAIDFetched(info.getId(), info.isLimitAdTrackingEnabled());
                } catch (Exception e) {
                    callback.OnError(e.getMessage());
                }
            }
        }).start();
    }
}
