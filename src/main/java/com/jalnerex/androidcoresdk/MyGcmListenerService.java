/*
 * Handles each incoming GCM push message. It records a delivery event with NotificationTracker
 * when the payload carries a notificationID. For non-silent pushes it also sets the notification
 * flag, schedules a log upload and passes the bundle to PushNotificationHandler for display.
 */
package com.jalnerex.androidcoresdk;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

public class MyGcmListenerService extends GcmListenerService {


    @Override
    public void onMessageReceived(String from, Bundle data) {
        final Context context = getApplicationContext();

        // Silent only when "is_silent" holds exactly the string "true"; any other value, or no
        // key, gives a visible push.
        boolean isSilent = data.containsKey("is_silent") && data.getString("is_silent").equals("true");

        // While the activity is resumed nothing is shown, but the delivery is still logged, with
        // the fourth argument true rather than false.
        if (UnityPlayerNativeActivity.isActivityResumed) {
            Log.d("URP/GCMListenerSvc", "Ignored push notification because app is foregrounded");
            if (data.containsKey("notificationID")) {
                NotificationTracker.logDeliveredEvent(context, data.get("placementid"), data.getString("notificationID"), true, System.currentTimeMillis() / 1000L, false);
            }
            return;
        }

        boolean scheduleTracking = false;

        Log.d("URP/GCMListenerSvc", "Received push notification");

        if (data.containsKey("notificationID")) {
            scheduleTracking = true;
            NotificationTracker.logDeliveredEvent(context, data.get("placementid"), data.getString("notificationID"), false, System.currentTimeMillis() / 1000L, false);
            if (!isSilent) {
                NotificationTracker.setNotificationFlag(context, data.getString("notificationID"));
            }
        }

        if (!isSilent) {
            // An upload is scheduled only for pushes that carry an ID and only when stored logs
            // exist, so an empty log never starts a task.
            if (scheduleTracking && NotificationTracker.getLogs(context).size() > 0) {
                NotificationTracker.scheduleTracking(context, getString(R.string.endpoint));
            }
            PushNotificationHandler.getInstance().showPushNotification(context, data);
        }
    }
}
