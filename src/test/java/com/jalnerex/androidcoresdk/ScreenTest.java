/*
 * Checks that screen and focus events reach Unity. Screen-off reaches both the bridge's
 * OnInterrupt, with screen_off, and the off handler. Screen-on reaches the on handler, and losing
 * window focus reaches the focus handler. ListenerService, which the activity starts, is built
 * here from its queued intent. Once it is destroyed, a later screen-off must report nothing.
 */
package com.jalnerex.androidcoresdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Test
    public void screenAndFocusReachUnity() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<UnityPlayerNativeActivity> activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
        List<String> got = new ArrayList<>();
        UnityTrampoline.SetUnityBridge(new UnityTrampoline.UnityBridge() {
            public void OnGCMToken(String token) { }
            public void OnGCMTokenFailed() { }
            public void OnInterrupt(String reason) { got.add(reason); }
        });
        UnityTrampoline.setScreenOffHandler(() -> got.add("off"));
        UnityTrampoline.setScreenOnHandler(() -> got.add("on"));
        UnityTrampoline.setOnFocusChangedHandler(focus -> got.add("focus " + focus));
        ServiceController<ListenerService> listener =
                Robolectric.buildService(ListenerService.class, PushTest.started(app, ListenerService.class)).create();

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Broadcasts are only delivered when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        activity.windowFocusChanged(false);
        listener.destroy();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        // The exact list shows the order of delivery and that the screen-off sent after destroy
        // produced nothing.
        assertEquals(Arrays.asList("screen_off", "off", "on", "focus false"), got);
    }
}
