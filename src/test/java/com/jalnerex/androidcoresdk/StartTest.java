/*
 * Checks what a launch does: ConfigData.db is copied into the files directory, ConfigSync starts
 * at config version 0, and ListenerService is the first service started.
 */
package com.jalnerex.androidcoresdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launchCopiesPresetAndStartsListener() {
        UnityPlayerNativeActivity activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
        assertTrue(new File(activity.getFilesDir(), "ConfigData.db").exists());
        assertEquals(0, ConfigSync.getMaxConfigVersion());
        // getNextStartedService returns the earliest start, so the listener must come before any
        // other service.
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(ListenerService.class.getName(), started.getComponent().getClassName());
    }
}
