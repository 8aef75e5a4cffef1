/*
 * Static entry points that the Unity side calls into. Each method forwards to the
 * UnityPlayerNativeActivity in myActivity, the Context in myContext, the PersistentStore in
 * persistentDB, or another helper class. The nested callback interfaces carry results and events
 * back to Unity. The three static references start null and are not assigned here, so they must be
 * set before any method that uses them is called. The screen, focus and store-clearing setters
 * each assign the given callback to a single field, so a later call replaces the earlier one.
 */
package com.jalnerex.androidcoresdk;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.common.GoogleApiAvailability;

public class UnityTrampoline {
    /**
     * Used to build intents, check Play services, fetch the ad ID, and read the Android ID and
     * network type; those calls throw NullPointerException while it is null.
     */
    public static Context myContext = null;
    public static UnityPlayerNativeActivity myActivity = null;

    /**
     * Backs every method whose name mentions PersistentDB; those calls throw NullPointerException
     * while it is null.
     */
    public static PersistentStore persistentDB = null;

    public static String TAG = "MM/TRAMP";

    /**
     * Events sent toward Unity: the default in bridge only logs them, and SetUnityBridge swaps in
     * another implementation.
     */
    public interface UnityBridge {
        void OnGCMToken(String gcm_token);

        void OnGCMTokenFailed();

        void OnInterrupt(String reason);
    }

    /**
     * Callback shapes passed in from Unity; each suffix names the parameter types of its execute
     * method, and this one takes none.
     */
    public interface UnityLambdaHolder {
        void execute();
    }

    public interface UnityLambdaHolder_Float {
        void execute(float value);
    }

    public interface UnityLambdaHolder_Bool {
        void execute(boolean value);
    }

    public interface UnityLambdaHolder_BoolLong {
        void execute(boolean value, long serverTimestamp);
    }

    public interface UnityLambdaHolder_StringStringBool {
        void execute(String first, String second, boolean flag);
    }

    /**
     * Default bridge that only writes to the log, so events that arrive before SetUnityBridge is
     * called have no other effect.
     */
    public static UnityBridge bridge = new UnityBridge() {
        @Override
        public void OnGCMToken(String gcm_token) {
            Log.d(UnityTrampoline.TAG, "OnGCMToken called with " + gcm_token);
        }

        @Override
        public void OnGCMTokenFailed() {
            Log.d(UnityTrampoline.TAG, "OnGCMTokenFailed called");
        }

        @Override
        public void OnInterrupt(String reason) {
            Log.d(UnityTrampoline.TAG, "OnInterrupt called");
        }
    };

    public static String getFromPersistentDB(String tag, String[] fields, boolean isEncrypted) {
        return persistentDB.getValuesForKeys(tag, fields, isEncrypted);
    }

    public static String getTagFromPersistentDB(String tag) {
        return persistentDB.getAllValues(tag);
    }

    public static String getMapFromPersistentDB(String tag, String key) {
        return persistentDB.getValuesByPrefix(tag, key);
    }

    public static boolean hasInPersistentDB(String tag, String key, boolean isEncrypted) {
        return persistentDB.containsKey(tag, key, isEncrypted);
    }

    public static void deleteInPersistentDB(String tag, String field, boolean isEncrypted) {
        persistentDB.deleteKey(tag, field, isEncrypted);
    }

    public static void deleteTagInPersistentDB(String tag) {
        persistentDB.deleteTag(tag);
    }

    /**
     * The arguments are reordered on the way: tag goes first and mapkey becomes the prefix for
     * deleteByPrefix.
     */
    public static void deleteMapInPersistentDB(String mapkey, String tag) {
        persistentDB.deleteByPrefix(tag, mapkey);
    }

    public static void triggerComaSync(int timeout) {
        // The timeout is passed unchanged to the activity's fetchComaConfig.
        myActivity.fetchComaConfig(timeout);
    }

    public static void setPersistentDBClearInMemoryLambda(UnityLambdaHolder_StringStringBool lambda) {
        persistentDB.clearInMemoryCallback = lambda;
    }

    public static void setPersistentDBClearMapInMemoryLambda(UnityLambdaHolder_StringStringBool lambda) {
        persistentDB.clearMapInMemoryCallback = lambda;
    }

    public static void setScreenOffHandler(UnityLambdaHolder lambda) {
        UnityPlayerNativeActivity.screenOffCallback = lambda;
    }

    public static void setScreenOnHandler(UnityLambdaHolder lambda) {
        UnityPlayerNativeActivity.screenOnCallback = lambda;
    }

    public static void setOnFocusChangedHandler(UnityLambdaHolder_Bool lambda) {
        UnityPlayerNativeActivity.focusCallback = lambda;
    }

    /**
     * Normalises both outcomes to (id, error, limitAdTracking). Success gives (aid, "", flag), and
     * any failure gives ("", message, false), with a fixed message when the fetcher supplies no ID
     * or no error text.
     */
    public static void fetchGoogleAID(final UnityLambdaHolder_StringStringBool callback) {
        GoogleAdIdFetcher.fetch(new GoogleAdIdFetcher.Callback() {
            @Override
            public void OnGoogleAIDFetched(String aid, boolean isLimitAdTrackingEnabled) {
                if (aid != null) {
                    callback.execute(aid, "", isLimitAdTrackingEnabled);
                } else {
                    callback.execute("", "Could not get Google AID", false);
                }
            }

            @Override
            public void OnError(String err) {
                if (err != null) {
                    callback.execute("", err, false);
                } else {
                    callback.execute("", "Could not get Google AID - Error", false);
                }
            }
        }, myContext);
    }

    public static void setInPersistentDB(String tag, String[] keys, String[] values, String type, boolean encrypt) {
        persistentDB.insertRows(tag, keys, values, type, encrypt);
    }

    public static boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(myContext);
        // Zero is ConnectionResult.SUCCESS; any other code makes the method return false after
        // logging whether the user could resolve it.
        boolean success = resultCode == 0;
        if (!success) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                Log.d(TAG, "UserResolvableError encountered in checking for google play services.");
            } else {
                Log.d(TAG, "This device is not supported.");
            }
        }
        return success;
    }

    public static void copyFileFromStreamingAssetsToPath(String fileName, String path) {
        myActivity.copyAssetToFile(fileName, path);
    }

    public static boolean getIfAppIsInstalledOrNot(String appName) {
        return myActivity.isPackageInstalled(appName);
    }

    public static void OpenPhoneSettings() {
        myActivity.openAppSettings();
    }

    public static boolean checkIfNotificationEnabled() {
        return myActivity.areNotificationsEnabled();
    }

    /**
     * The service start is posted to myActivity's UI thread while the intent is built from
     * myContext, so both must be set; the sender ID travels as the "senderID" extra.
     */
    public static void registerForGCM(final String senderID) {
        myActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(UnityTrampoline.myContext, RegistrationIntentService.class);
                intent.putExtra("senderID", senderID);
                UnityTrampoline.myContext.startService(intent);
            }
        });
    }

    /**
     * Only adds myContext; the scheduling itself is done by PushNotificationHandler.
     */
    public static void scheduleLocalNotification(int id, String title, int numOfDays, String message, String largeIcon, boolean repeats, String deeplink) {
        PushNotificationHandler.scheduleLocalNotification(myContext, id, title, numOfDays, message, largeIcon, repeats, deeplink);
    }

    public static void cancelLocalNotification(int id) {
        PushNotificationHandler.cancelLocalNotification(myContext, id);
    }

    public static void SetUnityBridge(UnityBridge unBridge) {
        // Replaces the logging default; every later event goes to the given bridge.
        bridge = unBridge;
    }

    public static String getRootDir() {
        return myActivity.getFilesDir().getAbsolutePath();
    }

    public static void gzipAndUploadPersistent() {
        myActivity.uploadPersistentDb();
    }

    public static void downloadAndUnzipPersistent(UnityLambdaHolder_Bool callback) {
        myActivity.downloadPdb(callback);
    }

    public static String getAndroidId() {
        return Settings.Secure.getString(myContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static void setFreshChatUserId(String referenceId, String restoreId) {
        myActivity.identifyFreshchatUser(referenceId, restoreId);
    }

    public static void showFreshChatConversations() {
        myActivity.showFreshchatConversations();
    }

    public static void showFreshChatFAQs() {
        myActivity.showFreshchatFaqs();
    }

    public static void setFreshChatUnreadCountHandler(UnityLambdaHolder_Float ulhf) {
        myActivity.setMessageCountCallback(ulhf);
    }

    public static void getFreshChatUnreadCount(UnityLambdaHolder_Float ulhf) {
        myActivity.getUnreadCount(ulhf);
    }

    public static void setUserMetaData(String key, String value) {
        myActivity.setFreshchatUserProperty(key, value);
    }

    public static void showExitDialog(String title, String message, String leftButton, String rightButton) {
        myActivity.showAlertDialog(title, message, leftButton, rightButton);
    }

    public static String getNetworkConnectionType() {
        return NetworkInfoHelper.getConnectionType(myContext);
    }

    public static void share(String sharebody, String appName) {
        myActivity.shareText(sharebody, appName);
    }

    public static String getListOfInstalledApps() {
        return myActivity.getInstalledPackageNames();
    }

    public static int getGooglePlayServiceVersion() {
        return myActivity.getGmsVersionCode();
    }

    /**
     * Despite its name, this only calls ConfigSync.commitSync.
     */
    public static void migrateAssetBundles() {
        ConfigSync.commitSync();
    }

    public static void startAssetBundleDownload() {
        AssetBundleManager.startDownload();
    }
}
