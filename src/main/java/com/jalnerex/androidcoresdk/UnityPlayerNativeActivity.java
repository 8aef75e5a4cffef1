/*
 * Main activity for a Unity app built on BranchUnityActivity. It bridges the Unity layer to
 * Android services, Freshchat support chat and a backend reached at the `endpoint` string
 * resource. onCreate builds one PersistentStore and hands it to ConfigSync, AssetBundleManager and
 * UnityTrampoline through their static fields, so all of them share a single store; it also loads
 * the bundled ConfigData.db and starts ListenerService. Each onResume logs notification opens
 * through NotificationTracker, saves referral and analytics extras, and clears notifications and
 * the badge. The network calls post JSON with OkHttp and save server time from the Date header
 * through DeltaTimer. Their outcome reaches ConfigSync or a UnityTrampoline callback on an OkHttp
 * thread.
 */
package com.jalnerex.androidcoresdk;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;

import com.freshchat.consumer.sdk.Freshchat;
import com.freshchat.consumer.sdk.FreshchatCallbackStatus;
import com.freshchat.consumer.sdk.FreshchatConfig;
import com.freshchat.consumer.sdk.UnreadCountCallback;

import io.branch.unity.BranchUnityActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Many public methods read persistentDb, which is assigned only in onCreate, so they need onCreate
 * to have run first. UnityTrampoline keeps a static reference to the instance.
 */
public class UnityPlayerNativeActivity extends BranchUnityActivity {

    /**
     * Static, so it is shared by every instance of the activity. onCreate and onResume set it true
     * and onPause sets it false.
     */
    static public boolean isActivityResumed = false;

    /**
     * Opened in onCreate and closed in onStop. The same object is handed to ConfigSync,
     * AssetBundleManager and UnityTrampoline.
     */
    PersistentStore persistentDb ;

    /**
     * Both ids are set by identifyFreshchatUser. When no restore id is passed, the restore id is
     * filled in later by restoreIdReceiver.
     */
    public String freshchatUserId = "";
    public String freshchatRestoreId = "";
    ConfigSync configManager;
    /**
     * Replaced on each call to setMessageCountCallback. unreadCountReceiver skips forwarding while
     * it is null.
     */
    public UnityTrampoline.UnityLambdaHolder_Float messageCountCallback = null;
    /**
     * Stays null unless identifyFreshchatUser was called with an empty restore id. onDestroy
     * unregisters it.
     */
    public BroadcastReceiver restoreIdReceiver = null;
    /**
     * Only the most recently started upload and download tasks are kept, and these are the ones
     * onDestroy cancels.
     */
    PdbUploadTask pdbUploadTask ;
    PdbDownloadTask pdbDownloadTask;

    /**
     * Rebuilt on every onResume before the badge is cleared.
     */
    BadgeManager badgeManager ;
    public static UnityTrampoline.UnityLambdaHolder screenOffCallback = null;
    public static UnityTrampoline.UnityLambdaHolder screenOnCallback = null;

    /**
     * Static, so Unity can set it without a reference to the instance. It receives every window
     * focus change as a boolean.
     */
    public static UnityTrampoline.UnityLambdaHolder_Bool focusCallback = null;

    @Override
    protected void onResume() {
        Log.e("CoreSDK/Main","on resume called");
        long time = System.currentTimeMillis();
        super.onResume();
        isActivityResumed = true;
        // Set only when an open was logged during this resume. It gates the tracking upload near
        // the end of the method.
        boolean logFlag = false;

            /*If a notification opened this Activity, and was a remote push notification
            extract the ID, log notification opened and open app event ,
            then clear notificationID flag and extra, so a later resume does not log it again */
        if (getIntent().hasExtra("notificationID")){
            String notificationID = getIntent().getStringExtra("notificationID");
            getIntent().removeExtra("notificationID");
            // Across the four calls in this method, the third argument is true for an open read
            // from the intent and false for one recovered from a stored flag. The fourth argument
            // is true for a local notification and false for a remote one. For example, a stored
            // local flag is logged with (false, true).
            NotificationTracker.logOpenedEvent(this, notificationID,true,false, System.currentTimeMillis()/1000);
            NotificationTracker.clearNotificationFlag(this);
            logFlag = true;
        }
            /*If a notification opened this Activity, and was a local push notification
            extract the ID, log notification opened and open app event , then clear localID flag and extra */
        else if (getIntent().hasExtra("localNotificationID")){
            String notificationID = getIntent().getStringExtra("localNotificationID");
            getIntent().removeExtra("localNotificationID");
            NotificationTracker.logOpenedEvent(this, notificationID,true,true, System.currentTimeMillis()/1000);
            NotificationTracker.clearLocalFlag(this);
            logFlag = true;
        }

            /*If this is just an app open, but we have some records of a notification opened
            offline, but not logged, log save notification IDs with open app event , as
            open app time is unknown, the moment of resuming the app is taken.*/
        else {
            // A stored value of null or "na" both mean that no pending open is recorded. The
            // remote and local flags are checked independently, so one resume can log both.
            String notificationID = NotificationTracker.getNotificationFlag(this);
            if (notificationID != null && !notificationID.equals("na")) {
                logFlag = true;
                NotificationTracker.logOpenedEvent(this, notificationID,false,false, System.currentTimeMillis() / 1000);
                NotificationTracker.clearNotificationFlag(this);
            }
            String localNotificationID = NotificationTracker.getLocalFlag(this);
            if (localNotificationID != null && !localNotificationID.equals("na")){
                logFlag = true;
                NotificationTracker.logOpenedEvent(this, localNotificationID,false,true, System.currentTimeMillis() / 1000);
                NotificationTracker.clearLocalFlag(this);
            }
        }

            /*Internal Referral, if URL is found, go to internal referral method*/
        if (getIntent().hasExtra("appEndpoint")){
            handleReferralIntent(getIntent());
        }
        else{
            Log.e("CoreSDK/Main","No app endpoint present");
        }

            /*Handle analytics data payload */
        if (getIntent().hasExtra("analyticspayload")){
            handleAnalyticsIntent(getIntent());
        }

        //If there are opened logs and they have not been logged
        if (logFlag && NotificationTracker.getLogs(this).size() > 0 ){
            NotificationTracker.scheduleTracking(this,getString(R.string.endpoint));
        }

        // Removes every notification this app has posted, each time the activity resumes. onStart
        // does the same.
        NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();

        badgeManager = new BadgeManager(UnityPlayerNativeActivity.this);
        badgeManager.clearBadge();

        Log.e("CoreSDK/Main","on resume took " + (System.currentTimeMillis() -time)) ;

    }

    @Override
    public void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onStart(){
        Log.e("CoreSDK/Main","onstart called");
        long time = System.currentTimeMillis();
        super.onStart();
        //Close any remaining notifications
        NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
        Log.e("CoreSDK/Main","on start took " + (System.currentTimeMillis() -time)) ;
    }

    @Override
    protected void onStop() {
        // Closes the store that onCreate opened, before handing off to the superclass.
        persistentDb.close();
        Log.d("pdb", "Android layer sqlite closed successfully");
        super.onStop();
    }

    @Override
    protected void onPause() {
        Log.d("Coresdk", "on pause is called on activity");
        super.onPause();
        isActivityResumed = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        Log.e("CoreSDK/Main","On create started");
        long time = System.currentTimeMillis();
        super.onCreate(savedInstanceState);
        UnityTrampoline.myActivity = this;
        UnityTrampoline.myContext= getApplicationContext();
        persistentDb = new PersistentStore(UnityPlayerNativeActivity.this);
        ConfigSync.settings = persistentDb;
        AssetBundleManager.store = persistentDb;
        UnityTrampoline.persistentDB = persistentDb;
        Freshchat.getInstance(getApplicationContext()).init(new FreshchatConfig(getString(R.string.freshchatappid), getString(R.string.freshchatappkey)));
        AssetManager assets = getAssets();
        // If ConfigData.db cannot be opened or read, the IOException is only printed and
        // configManager stays null.
        try{
            InputStream configDbInputStream = assets.open("ConfigData.db");
            Log.d("download","opened ConfigDB file");
            configManager = new ConfigSync(configDbInputStream,UnityPlayerNativeActivity.this);
            configDbInputStream.close();
        }catch (IOException e) {
            e.printStackTrace();
        }
        // Set here as well, so the flag is already true before the first onResume runs.
        isActivityResumed = true;
        // Started on each create and stopped in onDestroy.
        Intent listeningService = new Intent(this,ListenerService.class);
        startService(listeningService);
        Log.e("CoreSDK/Main","Time taken for on create "  + (System.currentTimeMillis()-time)) ;
    }

    /**
     * The positive button finishes this activity and the negative button only dismisses the
     * dialog. A null title or message is simply not set, while the button labels are passed
     * through unchanged.
     */
    public void showAlertDialog(String title, String message, String positiveButton, String negativeButton){
        AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayerNativeActivity.this,R.style.AppCompatAlertDialogStyle);
        if (title != null) builder.setTitle(title);
        if (message != null) builder.setMessage(message);

        builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                UnityPlayerNativeActivity.this.finish();
            }
        });

        builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Copies an APK asset to a file path and truncates any existing file. Failures are only
     * printed, so the caller gets no signal of success or failure.
     */
    public void copyAssetToFile(String streamingAssetName, String persistentFilePath) {
        Log.d("alexr"," copying file from streaming asset utility called");
        AssetManager assets = getAssets();
        InputStream assetInputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            assetInputStream = assets.open(streamingAssetName);
            fileOutputStream = new FileOutputStream(persistentFilePath);
            ReadableByteChannel src = Channels.newChannel(assetInputStream);
            FileChannel dest = fileOutputStream.getChannel();
            long offset = 0;
            while (true) {
                // The copy moves at most 4096 bytes per call, at an offset that grows each time.
                // For a 10000-byte asset the calls move 4096, 4096 and 1808 bytes, then 0, which
                // ends the loop.
                long transferredBytes = dest.transferFrom(src, offset, 1024 * 4);
                if (transferredBytes <= 0) {
                    break;
                }
                offset += transferredBytes;
            }
            Log.d("alexr"," copying file from streaming asset utility finished");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fileOutputStream != null) fileOutputStream.close();
                if (assetInputStream != null) assetInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Stores the appEndpoint extra under key Referral_url, tag Internal_referrer. If a "data"
     * extra is present it must be a JSON object. Each of its values is stored as its string form,
     * so {"a":1,"b":"x"} becomes a:"1", b:"x", and a nested object becomes its JSON text.
     */
    public void handleReferralIntent(Intent i){
        try{
            Log.d("CoreSDK/Main","Setting internal referral intent inside Unity Player native activity" + i.getStringExtra("appEndpoint"));
            persistentDb.setString("Referral_url", i.getStringExtra("appEndpoint"), "Internal_referrer",false);
            if (i.hasExtra("data")){
                JSONObject dataObj = new JSONObject(i.getStringExtra("data"));
                HashMap <String,String> paramMap = new HashMap<>();
                Iterator<String> keyIterator = dataObj.keys();
                while(keyIterator.hasNext()) {
                    String key = keyIterator.next();
                    paramMap.put(key,dataObj.get(key).toString());
                }
                persistentDb.setStringMap(paramMap,"Referral_params","Internal_referrer");
            }
        }catch (JSONException e){
            Log.e("CoreSDK/Main","Issue while setting internal referer, exception is " + e);
            e.printStackTrace();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        // Forwards each focus change only when Unity has registered a callback.
        if(focusCallback!=null)focusCallback.execute(hasFocus);
    }

    public void handleAnalyticsIntent(Intent intent){
        // Overwrites any earlier payload under the same key and tag.
        persistentDb.setString("Referral_analytics_data",intent.getStringExtra("analyticspayload"),"Internal_referrer",false);
    }

    /**
     * Returns the larger of the stored temp and stored old build versions, with either one
     * defaulting to "0.0" when missing. A tie returns the temp value. String.compareTo compares
     * character by character rather than numerically. For example, old "1.2" and temp "1.3" give
     * "1.3".
     */
    public String getOldBuildVersion(){
        String tempBuildVersion = persistentDb.getString("coma_load_op", "old_temp_build_version",false );
        if (tempBuildVersion == null) {
            tempBuildVersion="0.0";
        }
        String oldBuildVersion = persistentDb.getString("coma_load_op","old_build_version",false);
        if (oldBuildVersion == null) {
            oldBuildVersion = "0.0";
        }
        if (oldBuildVersion.compareTo(tempBuildVersion) <= 0) {
            return tempBuildVersion;
        }

        return oldBuildVersion;
    }

    /**
     * Returns as soon as the request is enqueued. The timeout, in milliseconds, is applied only as
     * the read timeout. The posted JSON carries the stored identity and secret, the game and build
     * fields, ConfigSync's highest config version and the result of getOldBuildVersion.
     */
    public void fetchComaConfig(int timeout){
        Log.d("CoreSDK/Main","Trigger initiated from android");
        String endpoint = getResources().getString(R.string.endpoint);
        String mmID = persistentDb.getString(PersistentStore.defaultTag,PersistentStore.mmIdKey,true);
        String mmSecret = persistentDb.getString(PersistentStore.defaultTag,PersistentStore.mmSecretKey,true);
        String buildVersion = persistentDb.getString(PersistentStore.defaultTag,PersistentStore.buildVersionKey,false);
        String gameName = persistentDb.getString(PersistentStore.defaultTag,PersistentStore.gameNameKey,false);
        String oldBuildVersion = getOldBuildVersion();
        try{
            OkHttpClient client = new OkHttpClient().newBuilder().readTimeout(timeout,TimeUnit.MILLISECONDS).build();
            JSONObject jsonParam = new JSONObject();
            MediaType mediaType = MediaType.parse("application/json");
            jsonParam.put("mm_id",mmID);
            jsonParam.put("mm_secret",mmSecret);
            jsonParam.put("game_name",gameName);
            jsonParam.put("build_version",buildVersion);
            jsonParam.put("config_version",ConfigSync.getMaxConfigVersion());
            jsonParam.put("old_build_version", oldBuildVersion);
            String url = endpoint + "/mmaadhar/getComaConfig";
            RequestBody body = RequestBody.create(mediaType, jsonParam.toString());
            Request request = new Request.Builder()
                    .url(url)
                    .method("POST",body)
                    .build();
            // OkHttp runs these callbacks on its own background thread after fetchComaConfig has
            // returned. Every failure path here, including a non-200 code, a JSON error, a Date
            // parse error or a body read error, ends in ConfigSync.setSyncStatusFailure.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d("Coma","on failure is called");
                    ConfigSync.setSyncStatusFailure();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try{
                        Log.d("Coma","on response is called");
                        // Only a 200 response with a body counts as success. Any other code, or a
                        // null response, is reported as a failure below.
                        if (response != null && response.body() != null && response.code() == 200){
                            // A missing Date header reads as "", which fails to parse.
                            String strDate = response.header("Date", "");
                            // The pattern follows the HTTP Date header, where kk is the hour 1-24;
                            // its day and month names are English whatever the device's language.
                            // Because zzz parses the zone written in the header, the parsed
                            // instant does not depend on the default zone set on the next line.
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss zzz", Locale.US);
                            simpleDateFormat.setTimeZone(TimeZone.getDefault());
                            Date date = simpleDateFormat.parse(strDate);
                            // Server time is saved before the body is parsed, so it is kept even
                            // when the JSON that follows fails.
                            DeltaTimer deltaTimer = new DeltaTimer(UnityTrampoline.persistentDB);
                            deltaTimer.saveDeltaTime(date.getTime());
                            // The body can be read only once, so the whole response is parsed here
                            // in one step.
                            JSONObject jsonResult = new JSONObject(response.body().string());
                            ConfigSync.syncData(jsonResult);
                        }
                        else{
                            if (response!=null ){
                                Log.e("Coma", "Response was a failure with status code " + response.code());
                            }
                            else {
                                Log.e("Coma","Response from coma is null ! ");
                            }
                            ConfigSync.setSyncStatusFailure();
                        }
                    }catch (JSONException j){
                        j.printStackTrace();
                        Log.e("CoreSDK/Main","JSON Exception" + j);
                        ConfigSync.setSyncStatusFailure();
                    }
                    catch (ParseException ex){
                        ex.printStackTrace();
                        Log.e("CoreSDK/Main","DateTime Parse exception" + ex);
                        ConfigSync.setSyncStatusFailure();
                    }
                    catch (IOException io){
                        io.printStackTrace();
                        Log.e("CoreSDK/Main","IO exception" + io);
                        ConfigSync.setSyncStatusFailure();
                    }
                }
            });
        }
        catch (JSONException e){
            e.printStackTrace();
            Log.e("CoreSDK/Main","JSON Exception" + e);
            ConfigSync.setSyncStatusFailure();
        }

    }


    /**
     * Returns List.toString output, such as "[a.b, c.d]", or "[]" when nothing is listed.
     */
    public String getInstalledPackageNames(){
        List<String> packageNames = new ArrayList<>();
        PackageManager pm = getPackageManager();
        List<ApplicationInfo> installedApps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for(ApplicationInfo info: installedApps){
            packageNames.add(info.packageName);
        }

        return packageNames.toString();
    }

    /**
     * Any package that getPackageInfo cannot resolve counts as not installed.
     */
    public boolean isPackageInstalled(String packageName) {
        PackageManager packageManager = getPackageManager();
        boolean isInstalled;
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            isInstalled = false;
        }
        return isInstalled;
    }

    public void openAppSettings(){
        // Opens the system details screen for this app. NEW_TASK starts that screen in its own
        // task.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public boolean areNotificationsEnabled(){
        return NotificationManagerCompat.from(this).areNotificationsEnabled();
    }

    /**
     * Returns -1 when the com.google.android.gms package is not installed. Otherwise it returns
     * that package's versionCode.
     */
    public int getGmsVersionCode(){
        int versionCode;
        PackageManager pm = getPackageManager();
        try{
            PackageInfo info = pm.getPackageInfo("com.google.android.gms",0);
            versionCode = info.versionCode;
        }
        catch (PackageManager.NameNotFoundException e){
            versionCode = -1;
            Log.d("CoreSDK/Main","google play service package name not found");
        }
        return versionCode;
    }

    @Override
    protected void onDestroy() {
        if(pdbUploadTask!=null) pdbUploadTask.cancel(true);
        if(pdbDownloadTask!=null) pdbDownloadTask.cancel(true);
        Intent intent = new Intent(this, ListenerService.class);
        stopService(intent);
        // Drops the unread-count receiver, because the broadcast manager lives at application
        // scope and would otherwise keep holding this activity.
        getLocalBroadcastManager(getApplicationContext()).unregisterReceiver(unreadCountReceiver);
        // Likewise for a restore-id receiver still waiting for its broadcast.
        getLocalBroadcastManager(getApplicationContext()).unregisterReceiver(restoreIdReceiver);
        super.onDestroy();
    }

    /**
     * With an empty restore id, the user is identified without one. The restore id that Freshchat
     * then generates is captured from its broadcast, used to identify the user again, and saved
     * under key freshchat_restore_id, tag freshchat. With a non-empty id, identification is direct
     * and nothing is saved. A null restore_id does not equal "", so it takes the direct path.
     */
    public void identifyFreshchatUser(String reference_id, String restore_id) {
        if ("".equals(restore_id)) {
            Freshchat.getInstance(getApplicationContext()).identifyUser(reference_id,null);
            freshchatUserId = reference_id;
            restoreIdReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d("CoreSDK/Main", "Fresh chat restore id onreceive called");
                    freshchatRestoreId = Freshchat.getInstance(getApplicationContext()).getUser().getRestoreId();
                    Log.d("CoreSDK/Main", "restore id after the onreceive called is " + freshchatRestoreId);
                    // The receiver unregisters itself, so it handles only the first restore-id
                    // broadcast.
                    LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(restoreIdReceiver);
                    Freshchat.getInstance(getApplicationContext()).identifyUser(freshchatUserId, freshchatRestoreId);
                    persistentDb.setString("freshchat_restore_id", freshchatRestoreId, "freshchat", false);
                }
            };
            IntentFilter intentFilter = new IntentFilter("com.freshchat.consumer.sdk.UserRestoreIdGenerated");
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(restoreIdReceiver, intentFilter);
        } else {
            Freshchat.getInstance(getApplicationContext()).identifyUser(reference_id, restore_id);
            freshchatRestoreId = restore_id;
            freshchatUserId = reference_id;
        }
    }

    public void setFreshchatUserProperty(String key, String value){
        Log.d("CoreSDK/Main","set meta data is called");
        // Passes the key and value straight to Freshchat for the identified user.
        Freshchat.getInstance(getApplicationContext()).setUserProperty(key,value);
    }

    public void showFreshchatConversations(){
        Log.d("CoreSDK/Main","Showing fresh chat conversation ");
        Freshchat.showConversations(getApplicationContext());
    }

    public void showFreshchatFaqs() {
        Log.d("CoreSDK/Main", "Showing fresh chat faqs");
        Freshchat.showFAQs(getApplicationContext());
    }

    /**
     * Always resolves the manager from the application context, so callers can pass any Context
     * and still get the same process-wide manager.
     */
    public static LocalBroadcastManager getLocalBroadcastManager (Context context) {
        return LocalBroadcastManager.getInstance(context.getApplicationContext());
    }

    /**
     * Compresses files/PersistentData.db into files/TempPDB.db.gz and uploads it. The thread-pool
     * executor lets the task run alongside other AsyncTasks instead of queuing on the serial
     * default executor. Each call replaces the field, so onDestroy can cancel only the latest
     * task.
     */
    public void uploadPersistentDb(){
        pdbUploadTask = new PdbUploadTask(UnityPlayerNativeActivity.this, getFilesDir().getAbsolutePath() + "/PersistentData.db" , getFilesDir().getAbsolutePath()+"/TempPDB.db.gz");
        pdbUploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * The temp gz path is passed before the store path, which matches PdbDownloadTask's
     * constructor order. The callback receives true only after the store file has been rewritten.
     */
    public void downloadPdb(UnityTrampoline.UnityLambdaHolder_Bool callback){
        pdbDownloadTask = new PdbDownloadTask(UnityPlayerNativeActivity.this, getFilesDir().getAbsolutePath() + "/TempPDB.db.gz", getFilesDir().getAbsolutePath()+"/PersistentData.db",callback);
        pdbDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    //Function to share text
    public void shareText(String textToShare, String appName){
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
        shareIntent.setType("text/plain");
        if ((appName == null) || appName.isEmpty()){
            startActivity(Intent.createChooser(shareIntent,"Select app to share"));
        }
        else{
            PackageManager packageManager = getPackageManager();
            try {
                switch (appName) {
                    case "whatsapp":
                        packageManager.getPackageInfo("com.whatsapp",PackageManager.GET_META_DATA);
                        shareIntent.setPackage("com.whatsapp");
                        startActivity(shareIntent);
                        break;
                    case  "facebook":
                        packageManager.getPackageInfo("com.facebook.katana", PackageManager.GET_META_DATA);
                        shareIntent.setPackage("com.facebook.katana");
                        startActivity(shareIntent);
                        break;

                    default:
                        startActivity(Intent.createChooser(shareIntent, "Select app to share"));

                }
            }
            catch (PackageManager.NameNotFoundException e){
                Log.d("social","package not found");
                e.printStackTrace();
            }

        }
    }

    public void getUnreadCount(UnityTrampoline.UnityLambdaHolder_Float callback){
        // The count is forwarded whatever status Freshchat reports. The callback runs wherever
        // Freshchat delivers its result.
        Freshchat.getInstance(getApplicationContext()).getUnreadCountAsync(new UnreadCountCallback() {
            @Override
            public void onResult(FreshchatCallbackStatus status, int count) {
                callback.execute(count);
            }
        });
    }

    /**
     * Each call replaces the callback and registers unreadCountReceiver for Freshchat's
     * message-count broadcast. onDestroy unregisters it.
     */
    public void setMessageCountCallback(UnityTrampoline.UnityLambdaHolder_Float callback) {
        messageCountCallback = callback;
        IntentFilter intentFilter = new IntentFilter("com.freshchat.consumer.sdk.MessageCountChanged");
        getLocalBroadcastManager(getApplicationContext()).registerReceiver(unreadCountReceiver, intentFilter);

    }

    /**
     * On each count-change broadcast, the unread count is fetched again asynchronously rather than
     * read from the intent.
     */
    private BroadcastReceiver unreadCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            Freshchat.getInstance(getApplicationContext()).getUnreadCountAsync(new UnreadCountCallback() {
                @Override
                public void onResult(FreshchatCallbackStatus status, int count) {
                    if(messageCountCallback != null) messageCountCallback.execute(count);
                }
            });
        }
    };


    //Async task to upload persistent store
    private class PdbUploadTask extends AsyncTask {

        String persistentPath, tempGzPath;
        Context context ;

        /**
         * Gzips the store file to the temp path, Base64-encodes the whole gz file, and posts it
         * with the stored id and secret as type PDB. The response only updates server time and is
         * logged; nothing is reported back to the caller.
         */
        protected Void compressAndUploadPdb(Void ...voids){
            try{
                FileInputStream pdbInputStream = new FileInputStream(persistentPath);
                FileOutputStream gzOutputStream = new FileOutputStream(tempGzPath,false);
                GZIPOutputStream compressingStream = new GZIPOutputStream(gzOutputStream);
                byte[] buf = new byte[1024];
                int len;
                while ((len = pdbInputStream.read(buf)) != -1) {
                    compressingStream.write(buf, 0, len);
                }
                // Closing the gzip stream writes its trailer, so the gz file is complete before
                // its length is read below.
                compressingStream.close();
                gzOutputStream.close();
                pdbInputStream.close();
                File compressedFile = new File(tempGzPath);

                //Get MMID and Mm secret
                String mmID = persistentDb.getString(PersistentStore.defaultTag,PersistentStore.mmIdKey,true);
                String mmSecret = persistentDb.getString(PersistentStore.defaultTag,PersistentStore.mmSecretKey,true);
                String endpoint = getResources().getString(R.string.endpoint);
                String uploadEndpoint = endpoint + "/dbGodsView/upload";

                //convert gzipped file to Base64
                FileInputStream gzInputStream = new FileInputStream(compressedFile);
                // The array is sized from the finished gz file's length, so one read is expected
                // to fill it.
                byte[] gzBytes = new byte[(int)compressedFile.length()];
                gzInputStream.read(gzBytes);
                gzInputStream.close();
                // NO_WRAP keeps the Base64 text on a single line with no line breaks, suitable for
                // a JSON string value.
                String base64GzString = Base64.encodeToString(gzBytes,Base64.NO_WRAP);
                OkHttpClient client = new OkHttpClient().newBuilder().readTimeout(10000, TimeUnit.MILLISECONDS).build();
                JSONObject jsonParam = new JSONObject();
                MediaType mediaType = MediaType.parse("application/json");
                jsonParam.put("mmid",mmID);
                jsonParam.put("mmsecret",mmSecret);
                jsonParam.put("type","PDB");
                jsonParam.put("data",base64GzString);

                RequestBody body = RequestBody.create(mediaType, jsonParam.toString());
                Request request = new Request.Builder()
                        .url(uploadEndpoint)
                        .method("POST", body)
                        .build();

                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.d("CoreSDK/Main","on failure of PDB upload is called");
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try{
                            // Unlike fetchComaConfig, the status code is not checked here. Any
                            // response with a body goes on to Date and JSON parsing.
                            if (response != null && response.body() != null ){
                                String strDate = response.header("Date", "");
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss zzz", Locale.US);
                                simpleDateFormat.setTimeZone(TimeZone.getDefault());
                                Date date = simpleDateFormat.parse(strDate);
                                DeltaTimer deltaTimer = new DeltaTimer(UnityTrampoline.persistentDB);
                                deltaTimer.saveDeltaTime(date.getTime());
                                JSONObject jsonResult = new JSONObject(response.body().string());
                                // A missing "success" field throws a JSONException, which the
                                // catch below logs.
                                if (jsonResult.getBoolean("success")){
                                    Log.d("CoreSDK/Main","Response for uploading pdb is success");
                                }
                                else{
                                    Log.e("CoreSDK/Main","Response for uploading pdb is false" + response.body().toString());
                                }
                            }
                            else{
                                Log.e("CoreSDK/Main","Uploading pdb failed");
                            }
                        }catch (JSONException j){
                            j.printStackTrace();
                            Log.e("CoreSDK/Main","JSON Exception" + j);
                        }
                        catch (ParseException ex){
                            ex.printStackTrace();
                            Log.e("CoreSDK/Main","DateTime Parse exception" + ex);
                        }
                    }
                });
            }catch (FileNotFoundException f){
                f.printStackTrace();
                Log.e("CoreSDK/Main","gzipped file not found" + f);
            }catch (IOException i ){
                i.printStackTrace();
                Log.e("CoreSDK/Main","exception " + i);
            }
            catch (JSONException j){
                j.printStackTrace();
                Log.e("CoreSDK/Main","json exception" + j);
            }
            return null;
        }

        public PdbUploadTask (Context context, String pdbPath, String gzPath){
            super();
            this.context = context;
            this.persistentPath = pdbPath;
            this.tempGzPath = gzPath;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return compressAndUploadPdb((Void[])objects);
        }
    }

    //Async task to download persistent store
    private class PdbDownloadTask extends AsyncTask {

        String persistentPath, tempGzPath;
        UnityTrampoline.UnityLambdaHolder_Bool callback;

        Context context ;

        /**
         * Builds and enqueues the request, then returns null. The file work happens later in
         * onResponse.
         */
        protected Void downloadAndExtractPdb(Void ...voids){
            try{
                //Get MMID and Mm secret
                String mmID = persistentDb.getString(PersistentStore.defaultTag,PersistentStore.mmIdKey,true);
                String mmSecret = persistentDb.getString(PersistentStore.defaultTag,PersistentStore.mmSecretKey,true);
                String endpoint = getResources().getString(R.string.endpoint);
                String downloadEndpoint = endpoint + "/dbGodsView/prepareAssetBundlesForDownload";
                //download pdb
                OkHttpClient client = new OkHttpClient().newBuilder().readTimeout(10000, TimeUnit.MILLISECONDS).build();
                JSONObject jsonParam = new JSONObject();
                MediaType mediaType = MediaType.parse("application/json");
                jsonParam.put("mmid",mmID);
                jsonParam.put("mmsecret",mmSecret);
                jsonParam.put("type","PDB");
                RequestBody body = RequestBody.create(mediaType, jsonParam.toString());
                Request request = new Request.Builder()
                        .url(downloadEndpoint)
                        .method("POST", body)
                        .build();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.d("CoreSDK/Main","on failure of PDB prepareAssetBundlesForDownload is called");
                        // A network failure reports false with no retry.
                        callback.execute(false);
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try{
                            if (response != null && response.body() != null ){
                                String strDate = response.header("Date", "");
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss zzz", Locale.US);
                                simpleDateFormat.setTimeZone(TimeZone.getDefault());
                                Date date = simpleDateFormat.parse(strDate);
                                DeltaTimer deltaTimer = new DeltaTimer(UnityTrampoline.persistentDB);
                                deltaTimer.saveDeltaTime(date.getTime());
                                JSONObject jsonResult = new JSONObject(response.body().string());
                                if (jsonResult.getBoolean("success")){
                                    Log.d("CoreSDK/Main","Response for prepareAssetBundlesForDownload pdb is success");

                                    // The server returns the gz bytes as a Base64 string in
                                    // "data". The decode is the inverse of the NO_WRAP encoding
                                    // used on upload.
                                    String downloadedDataString = jsonResult.getString("data");
                                    //decode base 64 string to byte array
                                    byte[] gzByteArray = Base64.decode(downloadedDataString, Base64.NO_WRAP);
                                    //stream byte arrays to file
                                    FileOutputStream gzFileOutputStream = new FileOutputStream(tempGzPath,false);
                                    gzFileOutputStream.write(gzByteArray);
                                    gzFileOutputStream.close();

                                    //Stream from gz file and decompress to the persistent store file
                                    FileInputStream gzFileInputStream = new FileInputStream(tempGzPath);
                                    GZIPInputStream decompressingStream = null;
                                    FileOutputStream pdbOutputStream = null;
                                    // Corrupt or truncated data throws here; the streams are still
                                    // closed and the callback is told false below.
                                    try {
                                        decompressingStream = new GZIPInputStream(gzFileInputStream);
                                        // Opened without append, so the existing store file is
                                        // truncated as soon as decompression starts.
                                        pdbOutputStream = new FileOutputStream(persistentPath,false);

                                        byte[] buf = new byte[1024];
                                        int len;
                                        while ((len = decompressingStream.read(buf)) != -1) {
                                            pdbOutputStream.write(buf, 0, len);
                                        }
                                    } finally {
                                        gzFileInputStream.close();
                                        if (pdbOutputStream != null) pdbOutputStream.close();
                                        if (decompressingStream != null) decompressingStream.close();
                                    }

                                    // Reached only after the finally block has closed all three
                                    // streams, so Unity sees a fully written file.
                                    callback.execute(true);
                                }
                                else{
                                    Log.e("CoreSDK/Main","Response for prepareAssetBundlesForDownload pdb is false" + response.body().toString());
                                    callback.execute(false);
                                }
                            }
                            else{
                                Log.e("CoreSDK/Main","Downloading pdb failed");
                                callback.execute(false);
                            }
                        }catch (JSONException j){
                            j.printStackTrace();
                            Log.e("CoreSDK/Main","JSON Exception" + j);
                            callback.execute(false);
                        }
                        catch (ParseException ex){
                            ex.printStackTrace();
                            Log.e("CoreSDK/Main","DateTime Parse exception" + ex);
                            callback.execute(false);
                        }
                        catch (IOException io){
                            io.printStackTrace();
                            Log.e("CoreSDK/Main","IO exception" + io);
                            callback.execute(false);
                        }
                    }
                });
            }catch (JSONException j){
                j.printStackTrace();
                Log.e("CoreSDK/Main","json exception" + j);
                callback.execute(false);
            }
            return null;
        }


        /**
         * The gz path comes before the store path here, which is the reverse of PdbUploadTask's
         * constructor.
         */
        public PdbDownloadTask (Context context, String gzPath, String pdbPath, UnityTrampoline.UnityLambdaHolder_Bool callback_){
            super();
            this.context = context;
            this.persistentPath = pdbPath;
            this.tempGzPath = gzPath;
            callback = callback_;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return downloadAndExtractPdb((Void[])objects);
        }
    }
}
