// Stand-in for Google Play services' GCM network manager (not served). The service runs the task it
// is started with (its tag and extras, as GcmNetworkManager.schedule sends them) through onRunTask.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {

    public abstract int onRunTask(TaskParams params);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle extras = intent.getBundleExtra(GcmNetworkManager.EXTRA_EXTRAS);
            onRunTask(new TaskParams(intent.getStringExtra(GcmNetworkManager.EXTRA_TAG),
                    extras != null ? extras : new Bundle()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
