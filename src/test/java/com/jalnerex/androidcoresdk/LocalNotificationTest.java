/*
 * Follows a local notification from scheduling to display to cancellation.
 * scheduleLocalNotification registers one alarm per id. Firing that alarm's PendingIntent shows a
 * notification tagged local. cancelLocalNotification removes both the alarm and the shown
 * notification. Each stage is also checked in the NotificationTracker logs, which PushTest.logged
 * searches by id and event type.
 */
package com.jalnerex.androidcoresdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {

    /**
     * Returns the scheduled alarm whose saved intent carries the given id extra, or null if none
     * does. An intent without the extra counts as id 0.
     */
    private static ScheduledAlarm alarm(ShadowAlarmManager alarms, int id) {
        for (ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if (shadowOf(a.operation).getSavedIntent().getIntExtra("id", 0) == id) return a;
        }
        return null;
    }

    @Test
    public void scheduledShownWhenDueAndCancelled() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowNotificationManager shown = shadowOf(app.getSystemService(NotificationManager.class));
        // now is read before scheduling, and the trigger time is checked within one minute to
        // absorb the time spent in between.
        long now = System.currentTimeMillis();
        // The third argument counts days, so 2 gives a trigger 2 × INTERVAL_DAY after now. The
        // boolean after the message selects repeating: id 7 gets interval 0 and id 8 gets a daily
        // interval.
        UnityTrampoline.scheduleLocalNotification(7, "Title", 2, "Msg", "", false, "game://x");
        UnityTrampoline.scheduleLocalNotification(8, "Again", 1, "Msg", "", true, "");

        ScheduledAlarm once = alarm(alarms, 7);
        assertEquals(now + 2 * AlarmManager.INTERVAL_DAY, once.triggerAtTime, 60_000);
        assertEquals(0, once.interval);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm(alarms, 8).interval);
        // The payload extra is the id used in the tracker logs, and scheduling alone must already
        // have logged it as sent.
        String payload = shadowOf(once.operation).getSavedIntent().getStringExtra("payload");
        assertTrue(PushTest.logged(app, payload, "sent"));

        // Sending the operation directly fires the alarm without waiting. Idling the main looper
        // then lets the notification be built.
        once.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = shown.getNotification("local", 7);
        assertEquals("Title", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The tap intent must carry the payload as localNotificationID and the endpoint given when
        // scheduling.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(payload, open.getStringExtra("localNotificationID"));
        assertEquals("game://x", open.getStringExtra("appEndpoint"));
        assertTrue(PushTest.logged(app, payload, "delivered"));
        assertEquals(payload, NotificationTracker.getLocalFlag(app));

        // Cancelling 7 must leave 8 as the next scheduled alarm, so only the named id is removed.
        UnityTrampoline.cancelLocalNotification(7);
        assertNull(alarm(alarms, 7));
        assertNull(shown.getNotification("local", 7));
        assertEquals(8, shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getIntExtra("id", 0));
    }
}
