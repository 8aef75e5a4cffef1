/*
 * Builds every notification the SDK shows, from pushes and from local alarms. Both paths meet in
 * show(), which posts the notification under a tag ("push" or "local") and an id, attaches an open
 * intent to the activity and a delete intent to NotificationReceiver, and counts it on the badge.
 * Local notifications are scheduled as AlarmManager broadcasts to NotificationReceiver carrying
 * everything show() needs. When an alarm fires, the receiver shows the notification and logs its
 * delivery; the receiver also logs dismissals. Scheduling, delivery and dismissal are all logged
 * to NotificationTracker under one random payload.
 */
package com.jalnerex.androidcoresdk;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

/**
 * Shows pushes and local notifications with the custom views, counts each on the badge, logs its
 * dismissal, and schedules local notifications with AlarmManager.
 */
public class PushNotificationHandler {

    /**
     * Action of the alarm broadcast that makes NotificationReceiver show a scheduled local
     * notification.
     */
    static final String ACTION_SHOW_LOCAL = "com.jalnerex.androidcoresdk.SHOW_LOCAL_NOTIFICATION";
    /**
     * Action of the delete intent, sent when the user swipes a notification away.
     */
    static final String ACTION_DISMISSED = "com.jalnerex.androidcoresdk.NOTIFICATION_DISMISSED";
    static final String CHANNEL_ID = "default";

    /**
     * Created lazily by the synchronized getter below, so concurrent first calls get one instance.
     */
    private static PushNotificationHandler instance;

    public static synchronized PushNotificationHandler getInstance() {
        if (instance == null) {
            instance = new PushNotificationHandler();
        }
        return instance;
    }

    /**
     * A push opens the activity with its notificationID and, when it carries them, its appEndpoint,
     * data and analyticspayload. Its "group" extra becomes the notification's group.
     */
    public void showPushNotification(Context context, Bundle data) {
        String payload = data.getString("notificationID");
        Intent open = new Intent(context, UnityPlayerNativeActivity.class);
        for (String key : new String[]{"notificationID", "appEndpoint", "data", "analyticspayload"}) {
            if (data.containsKey(key)) open.putExtra(key, data.getString(key));
        }
        // The id is the hash of notificationID, or 0 when the push has none. Two pushes with the
        // same notificationID share tag and id, so the second replaces the first.
        show(context, "push", payload == null ? 0 : payload.hashCode(), payload, false,
                data.getString("title"), data.getString("message"), data.getString("group"), open);
    }

    public static void scheduleLocalNotification(Context context, int id, String title, int numOfDays, String message, String largeIcon, boolean repeats, String deeplink) {
        // Random 16-hex identifier that ties this notification's sent, delivered and dismissed
        // events together.
        String payload = NotificationTracker.randomHex(16);
        // The int day count is widened to long before multiplying, so 2 days gives 172,800,000 ms
        // without overflow. The same value is also the repeat interval below.
        long delay = numOfDays * AlarmManager.INTERVAL_DAY;
        PersistentStore store = new PersistentStore(context);
        String mmId = store.getString(PersistentStore.defaultTag, PersistentStore.mmIdKey, true);
        String buildVersion = store.getString(PersistentStore.defaultTag, PersistentStore.buildVersionKey, false);
        // The store is closed before logging, so it is not held open during the tracker call.
        store.close();
        // Times are in seconds, so a 2-day delay is logged as 172800.
        NotificationTracker.logSentEvent(context, id, payload, "local", mmId, "", context.getPackageName(), message, buildVersion, System.currentTimeMillis() / 1000L, true, delay / 1000L);

        // The extras carry everything NotificationReceiver needs to build the notification when
        // the alarm fires.
        Intent intent = alarmIntent(context)
                .putExtra("id", id).putExtra("title", title).putExtra("message", message)
                .putExtra("deeplink", deeplink).putExtra("payload", payload);
        // The id is the request code. Because intent matching ignores extras, scheduling the same
        // id again finds the earlier PendingIntent, FLAG_UPDATE_CURRENT replaces its extras, and
        // AlarmManager replaces its alarm.
        PendingIntent alarm = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long triggerAt = System.currentTimeMillis() + delay;
        if (repeats) {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerAt, delay, alarm);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, alarm);
        }
    }

    public static void cancelLocalNotification(Context context, int id) {
        // The matching intent is rebuilt without extras, since extras play no part in matching.
        // FLAG_NO_CREATE returns null when nothing with this id is scheduled, instead of creating
        // one.
        PendingIntent alarm = PendingIntent.getBroadcast(context, id, alarmIntent(context), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (alarm != null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarm);
            // Also voids the PendingIntent itself, so a later FLAG_NO_CREATE lookup for this id
            // finds nothing.
            alarm.cancel();
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel("local", id);
    }

    /**
     * Shared by scheduling and cancelling so that both produce the same action and component and
     * therefore match.
     */
    private static Intent alarmIntent(Context context) {
        return new Intent(context, NotificationReceiver.class).setAction(ACTION_SHOW_LOCAL);
    }

    private static void show(Context context, String tag, int id, String payload, boolean isLocal, String title, String message, String group, Intent open) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26, where a notification without one is not shown. Creating
        // an existing channel again is allowed.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The collapsed view shows only the title. The expanded view adds the background, the icon
        // and the message.
        RemoteViews collapsed = new RemoteViews(context.getPackageName(), R.layout.custom_notification);
        collapsed.setTextViewText(R.id.notification_title, title);
        RemoteViews expanded = new RemoteViews(context.getPackageName(), R.layout.custom_notification_expanded);
        expanded.setImageViewResource(R.id.notification_expanded_background, R.drawable.gradient);
        expanded.setImageViewResource(R.id.notification_expanded_icon, R.drawable.app_icon);
        expanded.setTextViewText(R.id.notification_expanded_title, title);
        expanded.setTextViewText(R.id.notification_expanded_subtitle, message);

        // SINGLE_TOP with CLEAR_TOP brings an already running activity to the front with this
        // intent instead of stacking a new instance.
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The delete intent carries the payload and the local flag so the receiver can log which
        // notification was dismissed.
        Intent dismissed = new Intent(context, NotificationReceiver.class).setAction(ACTION_DISMISSED)
                .putExtra("payload", payload).putExtra("isLocal", isLocal);
        // UPDATE_CURRENT refreshes the extras when a notification reuses an id. A mutability flag
        // is required when targeting API 31 and up.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.notif_go)
                .setColor(context.getResources().getColor(R.color.colorAccent))
                .setContentTitle(title)
                .setContentText(message)
                .setCustomContentView(collapsed)
                .setCustomBigContentView(expanded)
                .setGroup(group)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, open, flags))
                .setDeleteIntent(PendingIntent.getBroadcast(context, id, dismissed, flags))
                .build();
        // Tag and id together name the notification, so a push and a local notification with equal
        // ids do not replace each other.
        manager.notify(tag, id, notification);
        // The badge entry is keyed by tag and id, for example "local_7".
        new BadgeManager(context, notification).addNotification(1L, payload, tag + "_" + id);
    }

    /**
     * Shows a local notification when its alarm fires, and logs a notification's dismissal.
     */
    public static class NotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String payload = intent.getStringExtra("payload");
            // Event times are logged in seconds since the epoch.
            long now = System.currentTimeMillis() / 1000L;
            if (ACTION_SHOW_LOCAL.equals(intent.getAction())) {
                int id = intent.getIntExtra("id", 0);
                Intent open = new Intent(context, UnityPlayerNativeActivity.class).putExtra("localNotificationID", payload);
                String deeplink = intent.getStringExtra("deeplink");
                // An empty deeplink is left out, so the activity receives appEndpoint only when
                // there is a real target.
                if (deeplink != null && !deeplink.isEmpty()) open.putExtra("appEndpoint", deeplink);
                show(context, "local", id, payload, true, intent.getStringExtra("title"), intent.getStringExtra("message"), null, open);
                // Whether the activity is in the foreground at delivery is recorded with the
                // event.
                NotificationTracker.logDeliveredEvent(context, id, payload, UnityPlayerNativeActivity.isActivityResumed, now, true);
                NotificationTracker.setLocalFlag(context, payload);
            } else if (ACTION_DISMISSED.equals(intent.getAction())) {
                // A broadcast without the isLocal extra is treated as a push.
                NotificationTracker.logDismissedEvent(context, payload, intent.getBooleanExtra("isLocal", false), now);
            }
        }
    }
}
