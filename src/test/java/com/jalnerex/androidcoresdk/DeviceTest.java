/*
 * Exercises UnityTrampoline's device-facing static calls against the activity that UnityTestBase
 * launches. Robolectric shadows fake the installed packages, notification settings, connectivity,
 * dialogs and started activities. Most tests assert once before and once after install registers a
 * package, which shows that the call reads the package manager each time. Asynchronous answers are
 * read from a blocking queue with a ten-second poll. idle drains the main looper so that posted
 * work and local broadcasts run before the next assertion. Each started activity is popped from
 * the shadow activity in order, one per call.
 */
package com.jalnerex.androidcoresdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.freshchat.consumer.sdk.Freshchat;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

public class DeviceTest extends UnityTestBase {

    /**
     * Registers a package under the given name in the shadow package manager with versionCode 7.
     * The 7 is the number playServicesAvailabilityAndVersion expects back after Google Play
     * services is installed.
     */
    void install(String name) {
        PackageInfo p = new PackageInfo();
        p.packageName = name;
        p.versionCode = 7;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = name;
        shadowOf(a.getPackageManager()).installPackage(p);
    }

    /**
     * Runs everything queued on the main looper, so handler posts and local broadcasts made during
     * a test are delivered before the next check.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void advertisingIdReachesTheCallback() throws Exception {
        BlockingQueue<String> told = new LinkedBlockingQueue<>();
        // The callback's three values are joined with "|". With no Google Play services package,
        // the pattern needs an empty id, a non-empty error and limited=false.
        UnityTrampoline.fetchGoogleAID((aid, err, limited) -> told.add(aid + "|" + err + "|" + limited));
        // poll returns null after ten seconds, and matches then throws, so a missing answer fails
        // the test instead of hanging it.
        assertTrue(told.poll(10, TimeUnit.SECONDS).matches("\\|.+\\|false"));
        install("com.google.android.gms");
        UnityTrampoline.fetchGoogleAID((aid, err, limited) -> told.add(aid + "|" + err + "|" + limited));
        // Once the package is installed, the id must be non-empty and the error empty (not null),
        // with limited still false.
        assertTrue(told.poll(10, TimeUnit.SECONDS).matches(".+\\|\\|false"));
    }

    @Test
    public void playServicesAvailabilityAndVersion() {
        // Before the install, availability is false and the version is -1. After it, the installed
        // versionCode of 7 is reported.
        assertFalse(UnityTrampoline.isGooglePlayServicesAvailable());
        assertEquals(-1, UnityTrampoline.getGooglePlayServiceVersion());
        install("com.google.android.gms");
        assertTrue(UnityTrampoline.isGooglePlayServicesAvailable());
        assertEquals(7, UnityTrampoline.getGooglePlayServiceVersion());
    }

    @Test
    public void streamingAssetIsCopiedToAPath() throws Exception {
        File to = new File(a.getCacheDir(), "copy.db");
        UnityTrampoline.copyFileFromStreamingAssetsToPath("ConfigData.db", to.getPath());
        // The copy is compared byte for byte with the asset read straight from the AssetManager,
        // so any truncation or change of content fails.
        assertArrayEquals(a.getAssets().open("ConfigData.db").readAllBytes(), Files.readAllBytes(to.toPath()));
    }

    @Test
    public void installedAppsAreCheckedAndListed() {
        assertFalse(UnityTrampoline.getIfAppIsInstalledOrNot("com.whatsapp"));
        install("com.whatsapp");
        assertTrue(UnityTrampoline.getIfAppIsInstalledOrNot("com.whatsapp"));
        assertTrue(UnityTrampoline.getListOfInstalledApps().contains("com.whatsapp"));
    }

    @Test
    public void settingsOpenAndNotificationsEnabledIsReported() {
        UnityTrampoline.OpenPhoneSettings();
        // OpenPhoneSettings must start the app-details settings screen for this package, addressed
        // by a package: URI.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        assertEquals("package:" + a.getPackageName(), i.getDataString());
        // Notifications start enabled in the shadow manager. Turning them off there must flip the
        // answer, so the value is read on each call.
        assertTrue(UnityTrampoline.checkIfNotificationEnabled());
        shadowOf(a.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertFalse(UnityTrampoline.checkIfNotificationEnabled());
    }

    @Test
    public void supportChatIdentifiesShowsAndCountsUnread() {
        // getInstance keeps one shared instance, so the test reads the same user, properties and
        // unread count that the trampoline's calls reach.
        Freshchat chat = Freshchat.getInstance(a);
        UnityTrampoline.setFreshChatUserId("player-1", "");
        // identifyUser posts its restore-id broadcast to the main looper, so that queue is drained
        // before the saved restore id is checked.
        idle();
        // The restore id must be saved in the persistent store under tag freshchat. raw decodes it
        // from Base64.
        assertEquals(chat.getUser().getRestoreId(), new String(raw("freshchat", "freshchat_restore_id")));
        UnityTrampoline.setUserMetaData("level", "12");
        assertEquals("12", chat.userProperties.get("level"));
        UnityTrampoline.showFreshChatConversations();
        assertEquals("com.freshchat.consumer.sdk.CONVERSATIONS", shadowOf(a).getNextStartedActivity().getAction());
        UnityTrampoline.showFreshChatFAQs();
        assertEquals("com.freshchat.consumer.sdk.FAQS", shadowOf(a).getNextStartedActivity().getAction());
        List<Float> counts = new ArrayList<>();
        // getFreshChatUnreadCount answers once with the current 3. The handler set next must then
        // report 4 when MessageCountChanged arrives, which gives [3.0, 4.0] as floats.
        chat.unreadCount = 3;
        UnityTrampoline.getFreshChatUnreadCount(counts::add);
        UnityTrampoline.setFreshChatUnreadCountHandler(counts::add);
        chat.unreadCount = 4;
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("com.freshchat.consumer.sdk.MessageCountChanged"));
        idle();
        assertEquals(Arrays.asList(3f, 4f), counts);

        String kept = new String(raw("freshchat", "freshchat_restore_id"));
        UnityTrampoline.setFreshChatUserId("player-2", "");
        // After a second identify, the activity is torn down and the looper drained. The stored
        // restore id must still be the one saved for player-1.
        activity.pause().stop().destroy();
        idle();
        assertEquals(kept, new String(raw("freshchat", "freshchat_restore_id")));
    }

    @Test
    public void exitDialogNegativeOnlyClosesPositiveFinishes() {
        // The negative button must only dismiss the dialog and leave the activity running.
        UnityTrampoline.showExitDialog("Quit?", "Sure?", "Yes", "No");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(d.isShowing());
        assertFalse(a.isFinishing());
        // A null title and message still produce a dialog, and its positive button finishes the
        // activity.
        UnityTrampoline.showExitDialog(null, null, "Yes", "No");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void networkTypeOnWifiAndWithNone() {
        ShadowConnectivityManager cm = shadowOf(a.getApplicationContext().getSystemService(ConnectivityManager.class));
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("wifi", UnityTrampoline.getNetworkConnectionType());
        // A null active network must yield "none" rather than an error.
        cm.setActiveNetworkInfo(null);
        assertEquals("none", UnityTrampoline.getNetworkConnectionType());
    }

    @Test
    public void shareGoesToTheChooserOrToWhatsAppOnlyWhenInstalled() {
        // An empty target goes through a chooser, and the text travels as EXTRA_TEXT on the intent
        // the chooser wraps.
        UnityTrampoline.share("hi", "");
        Intent c = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, c.getAction());
        assertEquals("hi", c.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        // Targeting whatsapp before that package exists starts nothing. After the install, the
        // intent is addressed straight to com.whatsapp.
        UnityTrampoline.share("hi", "whatsapp");
        assertNull(shadowOf(a).getNextStartedActivity());
        install("com.whatsapp");
        UnityTrampoline.share("hi", "whatsapp");
        Intent w = shadowOf(a).getNextStartedActivity();
        assertEquals("com.whatsapp", w.getPackage());
        assertEquals("hi", w.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void androidIdAndRootDir() {
        // A known id is written into the shadow secure settings first so the result can be
        // compared with it. The root dir must equal the files directory's absolute path.
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", UnityTrampoline.getAndroidId());
        assertEquals(a.getFilesDir().getAbsolutePath(), UnityTrampoline.getRootDir());
    }
}
