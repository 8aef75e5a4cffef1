/*
 * Reacts to the unlock broadcast by reposting some of this app's active notifications through
 * NotificationManager, all within the single onReceive pass.
 */
package com.jalnerex.androidcoresdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.notification.StatusBarNotification;

public class UserPresentBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            // getActiveNotifications needs API level 23, so older devices return without doing
            // anything.
            if (Build.VERSION.SDK_INT < 23) {
                return;
            }
            NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Re-post active notifications whose group is "true" once the user unlocks the device
            StatusBarNotification[] sbns = mNotifyMgr.getActiveNotifications();
            for (int i = 0; i < sbns.length; i++) {
                Notification n = sbns[i].getNotification();
                String group = n.getGroup();
                if (group == null || !group.equals("true")) continue;
                String tag = sbns[i].getTag();
                int id = sbns[i].getId();
                // Reposting with the same tag and id replaces the existing notification instead of
                // adding a second one; an untagged notification is matched by id alone.
                if (tag != null) {
                    mNotifyMgr.notify(tag, id, n);
                } else {
                    mNotifyMgr.notify(id, n);
                }
            }
        }
    }
}
