/*
 * Shared setup for tests that call UnityTrampoline statics. Each test starts with a freshly
 * launched UnityPlayerNativeActivity. Helpers cover the mock server, Base64 values, reading stored
 * entries and waiting on asynchronous work.
 */
package com.jalnerex.androidcoresdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the launcher activity as Android does, so Unity's static calls reach this test's store. */
@RunWith(RobolectricTestRunner.class)
public abstract class UnityTestBase {
    ActivityController<UnityPlayerNativeActivity> activity;
    /**
     * The started activity instance, taken from the controller after setup.
     */
    UnityPlayerNativeActivity a;
    /**
     * Null unless serve() ran, and stopServer shuts it down after each test.
     */
    MockWebServer server;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
        a = activity.get();
    }

    @After
    public void stopServer() throws IOException {
        if (server != null) server.shutdown();
    }

    void serve() throws IOException {
        server = new MockWebServer();
        // The port is fixed at 8089, so only one server can be listening at a time.
        server.start(8089);
    }

    static String b64(String s) {
        // NO_WRAP keeps the encoding on one line, matching the values inside stored rows.
        return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
    }

    /** The decoded value Unity reads for one plain key, or null when there is none. */
    static byte[] raw(String tag, String key) {
        String row = UnityTrampoline.getFromPersistentDB(tag, new String[]{key}, false);
        // Rows are tag||key||type||value, so index 3 is the Base64 value, and an empty answer
        // means the key is absent.
        return row.isEmpty() ? null : Base64.decode(row.split("\\|\\|")[3], Base64.DEFAULT);
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 50 ms for up to ten seconds and drains the main looper each time so that
        // posted callbacks can make done true. It fails with "timed out" rather than hanging.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The game server's answers carry the Date header the code parses. */
    static MockResponse answer(int code, String body) {
        // An English locale and GMT keep the day and month names and the zone the same whatever
        // the machine's settings.
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss zzz", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return new MockResponse().setResponseCode(code).addHeader("Date", f.format(new Date())).setBody(body);
    }
}
