/*
 * An IntentService that fetches a GCM token on its worker thread for the "senderID" in the intent.
 * It then reports either the token or the failure to UnityTrampoline's bridge, so Unity hears back
 * in both cases.
 */
package com.jalnerex.androidcoresdk;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

/**
 * Gets a GCM token for the "senderID" extra and hands it to Unity's bridge.
 */
public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        // IntentService requires a name, which it gives to its worker thread.
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // onHandleIntent runs on the worker thread, so the blocking token request does not
            // stall the main thread.
            String token = InstanceID.getInstance(this).getToken(intent.getStringExtra("senderID"), GoogleCloudMessaging.INSTANCE_ID_SCOPE);
            UnityTrampoline.bridge.OnGCMToken(token);
        } catch (Exception e) {
            // Any exception ends in the failure callback after the log line, so Unity is never
            // left waiting.
            Log.e(UnityTrampoline.TAG, "GCM registration failed " + e);
            UnityTrampoline.bridge.OnGCMTokenFailed();
        }
    }
}
