/*
 * Drives the push-notification side. MyGcmListenerService is started with a built message intent.
 * The test then checks the shown notification, the NotificationTracker logs and flags, and the
 * badge count kept in PersistentStore. It also covers log upload through RecordNotificationService
 * and what opening, dismissing and unlocking do. Robolectric only records service starts, so
 * started() pulls a queued intent and the test builds and runs the service itself. Whether the
 * activity is paused or resumed decides whether a push is shown, so each test sets that state
 * before pushing.
 */
package com.jalnerex.androidcoresdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

public class PushTest extends UnityTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Pops started-service intents in order until one targets cls. Intents for other services are
     * consumed on the way, and null means none matched.
     */
    static Intent started(Application app, Class<?> cls) {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (i.getComponent().getClassName().equals(cls.getName())) return i;
        }
        return null;
    }

    /**
     * Scans the tracker's JSON log lines for one whose notification_id and type both match. It is
     * static so that LocalNotificationTest can reuse it.
     */
    static boolean logged(Application app, String id, String type) throws Exception {
        for (String log : NotificationTracker.getLogs(app)) {
            JSONObject o = new JSONObject(log);
            if (id.equals(o.optString("notification_id")) && type.equals(o.optString("type"))) return true;
        }
        return false;
    }

    /**
     * Builds a push from key/value pairs, with placementid always 1. The extras must come in
     * pairs, or extras[k + 1] runs past the end.
     */
    private void push(String... extras) {
        Intent i = new Intent(app, MyGcmListenerService.class).putExtra("placementid", "1");
        for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
        Robolectric.buildService(MyGcmListenerService.class, i).create().startCommand(0, 1);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(NotificationManager.class));
    }

    /**
     * The default of -10 sets a missing badge count apart from any real count.
     */
    private long badge() {
        return new PersistentStore(app).getLong("Badge", "BadgeCount", false, -10L);
    }

    @Test
    public void registerForGCMReachesBridge() throws Exception {
        List<String> got = new CopyOnWriteArrayList<>();
        UnityTrampoline.SetUnityBridge(new UnityTrampoline.UnityBridge() {
            public void OnGCMToken(String token) { got.add(token); }
            public void OnGCMTokenFailed() { got.add("failed"); }
            public void OnInterrupt(String reason) { }
        });
        // In two rounds, a non-empty sender gives a token ending in :GCM:sender, and an empty one
        // gives OnGCMTokenFailed. n waits for one more entry each round.
        for (String sender : new String[]{"sender", ""}) {
            UnityTrampoline.registerForGCM(sender);
            Intent i = started(app, RegistrationIntentService.class);
            Robolectric.buildService(RegistrationIntentService.class, i).create().startCommand(0, 1);
            int n = sender.isEmpty() ? 2 : 1;
            await(() -> got.size() == n);
        }
        assertTrue(got.get(0).endsWith(":GCM:sender"));
        assertEquals("failed", got.get(1));
    }

    @Test
    public void pushShownOnlyInBackgroundAndNotWhenSilent() throws Exception {
        // Paused, so the app is in the background and the push must be shown with tag push and id
        // "n1".hashCode().
        activity.pause();
        push("notificationID", "n1", "title", "Hi", "message", "There");
        Notification n = notifications().getNotification("push", "n1".hashCode());
        assertEquals("Hi", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("There", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(logged(app, "n1", "delivered"));
        assertEquals("n1", NotificationTracker.getNotificationFlag(app));
        assertNotNull(started(app, RecordNotificationService.class));

        // A silent push adds no notification and leaves the flag on n1.
        push("notificationID", "n2", "title", "S", "message", "S", "is_silent", "true");
        assertEquals(1, notifications().size());
        assertEquals("n1", NotificationTracker.getNotificationFlag(app));

        // A message without placementid is still shown, which raises the count to 2.
        Intent noPlacement = new Intent(app, MyGcmListenerService.class).putExtra("notificationID", "n4").putExtra("title", "P");
        Robolectric.buildService(MyGcmListenerService.class, noPlacement).create().startCommand(0, 1);
        assertEquals(2, notifications().size());

        // In the foreground, the count drops to 0 and n3 is not posted, yet its delivery is still
        // logged.
        activity.resume();
        push("notificationID", "n3", "title", "F", "message", "F");
        assertEquals(0, notifications().size());
        assertTrue(logged(app, "n3", "delivered"));
    }

    private void upload() {
        // scheduleTracking only queues RecordNotificationService, so the test runs the queued
        // intent itself.
        NotificationTracker.scheduleTracking(app, app.getString(R.string.endpoint));
        Intent task = started(app, RecordNotificationService.class);
        Robolectric.buildService(RecordNotificationService.class, task).create().startCommand(0, 1);
    }

    @Test
    public void logsUploadedAndClearedOnlyOnSuccess() throws Exception {
        PersistentStore store = new PersistentStore(app);
        // The mm id is stored encrypted and the game name plain, both under DEFAULT. Both must
        // appear in the uploaded body.
        store.setString(PersistentStore.mmIdKey, "mm7", "DEFAULT", true);
        store.setString(PersistentStore.gameNameKey, "golf", "DEFAULT", false);
        store.close();
        // One open event gives the upload a single notification_data entry.
        NotificationTracker.logOpenedEvent(app, "n1", true, false, 5);
        try (MockWebServer server = new MockWebServer()) {
            // The first upload gets success false and the second success true, served in that
            // order.
            server.enqueue(answer(200, "{\"success\": false}"));
            server.enqueue(answer(200, "{\"success\": true}"));
            server.start(8089);
            upload();
            JSONObject sent = new JSONObject(server.takeRequest(10, TimeUnit.SECONDS).getBody().readUtf8());
            assertEquals("n1", sent.getJSONArray("notification_data").getJSONObject(0).getString("notification_id"));
            assertEquals("mm7", sent.getString("mm_id"));
            assertEquals("golf", sent.getString("game_name"));
            // The failure shows only in the service's log, so the test waits for a line containing
            // "is false" before checking that the logs were kept.
            await(() -> ShadowLog.getLogsForTag(RecordNotificationService.logTag).stream()
                    .anyMatch(l -> l.msg.contains("is false")));
            assertFalse(NotificationTracker.getLogs(app).isEmpty());

            upload();
            assertEquals("/mmaadhar/recordNotifications", server.takeRequest(10, TimeUnit.SECONDS).getPath());
            // After the successful upload, the logs must be cleared.
            await(() -> NotificationTracker.getLogs(app).isEmpty());
        }
    }

    @Test
    public void openingLogsOpenAndStoresReferral() throws Exception {
        activity.pause();
        push("notificationID", "n1", "title", "T", "message", "M", "appEndpoint", "game://shop",
                "data", "{\"item\":5}", "analyticspayload", "camp=1");
        Notification tapped = notifications().getNotification("push", "n1".hashCode());
        // Delivering the tapped notification's saved intent as a new intent and then resuming
        // records an open.
        activity.newIntent(shadowOf(tapped.contentIntent).getSavedIntent()).resume();
        assertTrue(logged(app, "n1", "open"));
        NotificationTracker.clearLogs(app);
        // A second pause and resume without that intent must not log the open again.
        activity.pause().resume();
        assertFalse(logged(app, "n1", "open"));
        // The push extras are saved as referral data: appEndpoint as the URL, the data JSON as a
        // map, and analyticspayload unchanged.
        PersistentStore store = new PersistentStore(app);
        assertEquals("game://shop", store.getString("Internal_referrer", "Referral_url", false));
        assertEquals("5", store.getStringMap("Internal_referrer", "Referral_params").get("item"));
        assertEquals("camp=1", store.getString("Internal_referrer", "Referral_analytics_data", false));

        Intent open = new Intent(app, UnityPlayerNativeActivity.class);
        // An intent carrying localNotificationID logs an open for that local id.
        activity.pause().newIntent(new Intent(open).putExtra("localNotificationID", "l1")).resume();
        assertTrue(logged(app, "l1", "open"));

        activity.pause();
        push("notificationID", "n2", "title", "T", "message", "M");
        // A plain launch intent after a shown push still logs n2 as opened, and it resets the
        // notification flag to na.
        activity.newIntent(open).resume();
        assertTrue(logged(app, "n2", "open"));
        assertEquals("na", NotificationTracker.getNotificationFlag(app));
    }

    @Test
    public void dismissLogsAndLowersBadge() throws Exception {
        activity.pause();
        push("notificationID", "n1", "title", "A", "message", "M");
        push("notificationID", "n2", "title", "B", "message", "M");
        assertEquals(2L, badge());
        // Sending the delete intent acts as a swipe-away. The badge drops from 2 to 1.
        notifications().getNotification("push", "n1".hashCode()).deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged(app, "n1", "dismiss"));
        assertEquals(1L, badge());
    }

    @Test
    public void unlockRepostsGroupTrueOnly() throws Exception {
        activity.pause();
        push("notificationID", "g", "title", "G", "message", "M", "group", "true");
        push("notificationID", "o", "title", "O", "message", "M", "group", "other");
        // Takes the first active notification's post time, then moves the clock a minute on so
        // that a repost gets a later time.
        long posted = notifications().getActiveNotifications()[0].getPostTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // On ACTION_USER_PRESENT, only the notification pushed with group=true is reposted, so
        // only its post time passes posted.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        StatusBarNotification[] active = notifications().getActiveNotifications();
        assertEquals(2, active.length);
        for (StatusBarNotification s : active) {
            assertEquals(s.getId() == "g".hashCode(), s.getPostTime() > posted);
        }
    }
}
