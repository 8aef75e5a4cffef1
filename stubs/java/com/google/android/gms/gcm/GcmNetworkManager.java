// Stand-in for Google Play services' GCM network manager (not served). schedule starts the task's
// service at once with the task's tag and extras; the device's scheduling window is not kept.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GcmNetworkManager {
    static final String EXTRA_TAG = "tag";
    static final String EXTRA_EXTRAS = "extras";

    private final Context context;

    private GcmNetworkManager(Context context) {
        this.context = context;
    }

    public static GcmNetworkManager getInstance(Context context) {
        return new GcmNetworkManager(context.getApplicationContext());
    }

    public void schedule(Task task) {
        Intent intent = new Intent(context, task.service);
        intent.putExtra(EXTRA_TAG, task.tag);
        intent.putExtra(EXTRA_EXTRAS, task.extras);
        context.startService(intent);
    }
}
