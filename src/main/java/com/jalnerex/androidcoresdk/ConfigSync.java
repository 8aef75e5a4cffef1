/*
 * Keeps the app's server-driven config in the SQLite database from ConfigDbHelper, in a static
 * helper shared by all methods. The constructor must run first, because it seeds the database file
 * from a preset stream when none exists yet, and it opens the helper. settings must be assigned
 * before the constructor runs when the file is new, and before any sync call. syncData writes
 * server rows straight into ConfigTable, or stages them in TempTable while asset bundles download
 * or older staged rows remain. commitSync later promotes the staged rows and records bundle paths.
 * Sync status and bundle paths are stored through PersistentStore.
 */
package com.jalnerex.androidcoresdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigSync
{

    /**
     * Set only by the constructor. Every static method dereferences it, so calling any of them
     * before a ConfigSync is built throws NullPointerException.
     */
    private static ConfigDbHelper dbHelper;
    private static String LOG_TAG ="ConfigDB";
    public static PersistentStore settings;
    /**
     * The preset stream is read only when no database file exists yet. After copying,
     * getWritableDatabase opens the file, running onCreate or onUpgrade as needed.
     */
    public ConfigSync(InputStream presetPathInputStream, Context context) {
        byte [] b = ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putLong(10l).array();
        long nl = ByteBuffer.wrap(b).order(ByteOrder.nativeOrder()).getLong();
        Log.d("download","get long value of:"+nl);
        byte[] bt = {(byte) 0x01};
        Log.d("download","true ka bytearray:"+Base64.encodeToString(bt, Base64.DEFAULT));
        Long timetaken = System.currentTimeMillis();
        Log.d("download","Constructor called");
        Log.d(LOG_TAG, "Constructor called for creation of coma DB with preset Values");
        String dbPath = ConfigDbHelper.getDbPath(context);
        Log.d(LOG_TAG, "dbPath is " + dbPath);
        boolean file_exists_already = true;

        File f = new File(dbPath);
        Log.d("download","starting transfer of ConfigDb");
        // An existing database is kept as it is, so a preset stream passed here is ignored.
        if(f.exists())
        {
            Log.d(LOG_TAG, "File exists at dbPath. presetPath will not be used.");

        }
        else
        {
            Log.d(LOG_TAG, "dbPath is not created yet. copying presetPath to dbPath.");
            file_exists_already = false;
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(f);
                ReadableByteChannel rbc = Channels.newChannel(presetPathInputStream);
                final FileChannel outputChannel = out.getChannel();

                long offset = 0;
                long bytesTransferred = 0;
                // transferFrom may move fewer than 4096 bytes from a stream channel, so the loop
                // advances offset by the actual count and stops on the first 0. For example, a
                // 10000-byte preset goes 4096, 4096, 1808, 0.
                do {
                    bytesTransferred =
                            outputChannel.transferFrom(rbc, offset, 4096);
                    offset += bytesTransferred;
                } while (bytesTransferred > 0);
                long diff = System.currentTimeMillis() -timetaken;
                Log.d("download","time taken for configDb move:"+diff);
            }
            catch (IOException e)
            {
                Log.e(LOG_TAG, "Exception while copying presetPath to dbPath");
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    if (out != null) out.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        dbHelper = new ConfigDbHelper(context);
        dbHelper.getWritableDatabase();
        // Only a freshly seeded database gets its bundle paths set to StreamingAssets. An existing
        // one keeps the paths already stored.
        if(!file_exists_already)
        {
            setDefaultBundlePaths();
        }
    }

    /**
     * Expects {"success": bool, "data": [config rows]}. A missing field or bad row type raises
     * JSONException, which records a failed sync status instead of propagating.
     */
    public static void syncData(JSONObject jsonObject)
    {
        Log.d("download","SyncData called");
        try
        {
            if(jsonObject.getBoolean("success"))
            {
                JSONArray jsonData = jsonObject.getJSONArray("data");
                Log.d("download","GETMAX Config before anything:"+getMaxConfigVersion());
                // prepareDownloadMap decides from the rows whether any asset bundle must be
                // fetched. enabled is reset to true for the new batch, and BundleDownloadTask
                // clears it when a bundle fails before the last one.
                boolean needToDownload = AssetBundleManager.prepareDownloadMap(jsonData);
                AssetBundleManager.enabled = true;

                if(needToDownload)//new download case
                {
                    Log.d("download","GETMAX Config for needToDownload - true:"+getMaxConfigVersion());
                    storeTempConfigs(jsonData);
                    Log.d("download","GETMAX Config for needToDownload - true after temporary write:"+getMaxConfigVersion());
                    AssetBundleManager.setNeedToDownloadAssets(true);
                    setSyncStatusSuccess();
                }
                else//no asset bundles to download
                {
                    // Rows are staged whenever older staged rows are still waiting. Writing
                    // straight into ConfigTable here would let the later INSERT OR REPLACE commit
                    // overwrite them with the older staged values for the same (tag, key).
                    if(!isTempTableEmpty())
                    {
                        Log.d("download","GETMAX Config for needToDownload - false but Temp table is not empty:"+getMaxConfigVersion());
                        storeTempConfigs(jsonData);
                        Log.d("download","GETMAX Config for needToDownload - true but Temp table not empty , after temporary write to temp table"+getMaxConfigVersion());
                        AssetBundleManager.setNeedToMigrate(true);
                        setSyncStatusSuccess();
                    }
                    else
                    {
                        Log.d("download","temp table is empty");
                        storeConfigs(jsonData);
                        Log.d("download","GETMAX Config for needToDownload - false but Temp table is empty:"+getMaxConfigVersion());
                        AssetBundleManager.setNeedToMigrate(false);
                        AssetBundleManager.setNeedToDownloadAssets(false);
                        setSyncStatusSuccess();
                    }
                }
            }
            else
            {
                Log.e("Coma", "Error in reading response in syncdata , response was " + jsonObject);
                setSyncStatusFailure();
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            Log.e("CoMa", "Error while parsing json" + e);
            setSyncStatusFailure();
        }
    }

    /**
     * Each row needs key, tag, config_version, type, default_value, exp_value, exp_start_ts,
     * exp_end_ts and min_build_version. There is no transaction, so a row that fails to parse
     * stops the loop with the earlier rows already written.
     */
    private static void storeConfigs(JSONArray jsonData)
    {
        Log.d("download","write to ConfigDb as no asset bundles to download");
        try
        {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            for (int i = 0; i < jsonData.length(); i++)
            {
                JSONObject config = jsonData.getJSONObject(i);
                ContentValues cv = new ContentValues();
                cv.put("key", config.getString("key"));
                cv.put("tag", config.getString("tag"));
                cv.put("config_version", config.getInt("config_version"));
                cv.put("type", config.getString("type"));
                cv.put("default_value", config.getString("default_value"));
                cv.put("exp_value", config.getString("exp_value"));
                cv.put("exp_start_ts", config.getLong("exp_start_ts"));
                cv.put("exp_end_ts", config.getLong("exp_end_ts"));
                // Stored in whole seconds: 5500 ms becomes 5.
                cv.put("last_updated_ts", System.currentTimeMillis() / 1000);
                cv.put("min_build_version",config.getInt("min_build_version"));
                // CONFLICT_REPLACE replaces any existing row with the same (tag, key), so
                // resending a config updates it rather than failing.
                db.insertWithOnConflict("ConfigTable", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }
            Log.d("download","writing to ConfigDb successful given no asset bundles to download");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            Log.e("CoMa", "Error while parsing json" + e);
        }
        catch (SQLException e)
        {
            Log.e("CoMa", "Error while executing coma sync query in android" + e);
        }
    }

    /**
     * The order matters. Staged rows reach ConfigTable before the bundle paths are recorded, and
     * the success map is read by setDownloadedBundlePaths before the download keys are reset.
     */
    public static void commitSync()
    {
        moveTempToConfig();
        AssetBundleManager.moveTriggeredBundles();
        setDownloadedBundlePaths();//write local paths of the downloaded asset bundles to the settings
        AssetBundleManager.resetDownloadKeys();
        AssetBundleManager.setNeedToMigrate(false);
    }

    /**
     * Same row layout as storeConfigs, but written to TempTable. A later row for the same (tag,
     * key) replaces the staged one. The build-version setting is written only if every row parsed
     * and inserted.
     */
    public static void storeTempConfigs(JSONArray jsonData)
    {
        Log.d("download","starting storage of all configs temporarily");
        try
        {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            for (int i = 0; i < jsonData.length(); i++)
            {
                JSONObject config = jsonData.getJSONObject(i);
                ContentValues cv = new ContentValues();
                cv.put("key", config.getString("key"));
                cv.put("tag", config.getString("tag"));
                cv.put("config_version", config.getInt("config_version"));
                cv.put("type", config.getString("type"));
                cv.put("default_value", config.getString("default_value"));
                cv.put("exp_value", config.getString("exp_value"));
                cv.put("exp_start_ts", config.getLong("exp_start_ts"));
                cv.put("exp_end_ts", config.getLong("exp_end_ts"));
                cv.put("last_updated_ts", System.currentTimeMillis() / 1000);
                cv.put("min_build_version",config.getInt("min_build_version"));
                db.insertWithOnConflict("TempTable", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }
            // Remember the build version current at the time of the temporary write
            settings.setString("old_temp_build_version",
                    settings.getString(PersistentStore.defaultTag, PersistentStore.buildVersionKey, false),
                    "coma_load_op", false);
            Log.d("download","stored all configs temporarily successfully");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            Log.e("download", "Error while parsing json" + e);
        }
        catch (SQLException e)
        {
            Log.e("download", "Error while executing coma sync query in android" + e);
        }
    }

    /**
     * The copy and the clearing of TempTable run in one transaction. If either statement throws,
     * endTransaction rolls both back and the exception propagates. SELECT * depends on both tables
     * having the same column order.
     */
    public static void moveTempToConfig()
    {
        Log.d("download","moving configs from Temp to Config db");
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try
        {
            db.beginTransaction();
            db.execSQL("INSERT OR REPLACE INTO ConfigTable SELECT * FROM TempTable");
            Log.d("download","completed moving configs from Temp to Config db and starting truncate on tmp table");
            db.execSQL("DELETE FROM TempTable");
            Log.d("download","copying and truncate successful");
            db.execSQL("INSERT OR REPLACE INTO ConfigTable SELECT * FROM TempTable");
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
        Log.d("download","GETMAX Config after moving from temp to configdb:"+getMaxConfigVersion());
    }

    /**
     * count(*) always yields exactly one row, so moveToFirst needs no check.
     */
    public static boolean isTempTableEmpty()
    {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String count = "SELECT count(*) FROM TempTable";
        Cursor mcursor = db.rawQuery(count, null);
        mcursor.moveToFirst();
        int icount = mcursor.getInt(0);
        mcursor.close();
        if(icount>0)
            return false;
        else
            return true;
    }

    /**
     * MAX over an empty table gives NULL, which getInt reads as 0. The result is the larger of the
     * two tables: 7 in ConfigTable and 9 staged returns 9.
     */
    public static int getMaxConfigVersion()
    {
        int configDbResult=0;
        int tempDbResult=0;
        String query = "SELECT MAX(config_version) from ConfigTable;";
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(query,null);
        // Getting maximum value from ConfigTable
        if(cursor.moveToFirst())
        {
            do
            {
                configDbResult = cursor.getInt(0);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // Getting maximum value from TempTable
        query = "SELECT MAX(config_version) from TempTable;";
        cursor = dbHelper.getReadableDatabase().rawQuery(query,null);
        if(cursor.moveToFirst())
        {
            do
            {
                tempDbResult = cursor.getInt(0);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // Picking up the maximum version from the configDb and TempDb
        Log.d("download","configDbResult:"+configDbResult+" tempDbResult"+tempDbResult);
        Log.d("download","maxConfig:"+Math.max(configDbResult,tempDbResult));
        return Math.max(configDbResult,tempDbResult);
    }

    //-----------------------------------------Asset Bundle Functions-----------------------------------------

    public String[] getAssetBundleUrls()
    {
        // Returns the tag column, not a URL, from rows marked as asset bundle URLs, leaving out
        // tags that match the "%_tg" pattern.
        String assetBundleUrlQuery = "SELECT tag FROM ConfigTable " +
                "WHERE type = \"url\" AND key = \"asset_bundle_url\" and tag NOT LIKE \"%_tg\"";
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(assetBundleUrlQuery, null);

        ArrayList<String> urlArray = new ArrayList<String>();
        if (cursor.moveToFirst())
        {
            do
            {
                urlArray.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return urlArray.toArray(new String[urlArray.size()]);
    }

    /**
     * Decodes each default_value from Base64, reads it as UTF-8 and passes it with its key to
     * UrlDecryptor.decrypt. A row whose decoding throws UnsupportedEncodingException is left out
     * of the map.
     */
    public static HashMap<String, String> getBundleConfigs(String bundleName)
    {
        HashMap<String, String> resultBundleMap = new HashMap<>();

        String query = "SELECT key, default_value FROM ConfigTable " +
                "WHERE tag = ?";
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(query, new String[]{bundleName});
        if (cursor.moveToFirst())
        {
            do
            {
                String temp_key = cursor.getString(0);
                try {
                    resultBundleMap.put(temp_key, UrlDecryptor.decrypt(
                            new String(Base64.decode(cursor.getString(1), Base64.DEFAULT), "UTF-8"),
                            temp_key));
                } catch (UnsupportedEncodingException e) {
                    Log.d("download","error during base64 decoding default value after decryption");
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        // TempTable is read second, so a staged value replaces the committed value for the same
        // key in the returned map.
        query = "SELECT key, default_value FROM TempTable " +
                "WHERE tag = ?";
        cursor = dbHelper.getReadableDatabase().rawQuery(query, new String[]{bundleName});
        if (cursor.moveToFirst())
        {
            do
            {
                String temp_key = cursor.getString(0);
                try {
                    resultBundleMap.put(temp_key, UrlDecryptor.decrypt(
                            new String(Base64.decode(cursor.getString(1), Base64.DEFAULT), "UTF-8"),
                            temp_key));
                } catch (UnsupportedEncodingException e) {
                    Log.d("download","error during base64 decoding default value after decryption");
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        Log.d("download","bundleName:"+bundleName+" map:"+resultBundleMap);
        return resultBundleMap;
    }

    public static void setDownloadedBundlePaths()
    {
        Log.d("download","setting local path for DOWNLOADED asset bundles");
        // Uses only the bundle names from the success map. The two arrays are parallel, with index
        // i pairing a name with its path.
        HashMap<String, String> map = AssetBundleManager.getAssetUrlMap(1); //1 is for the download success map
        String[] bundlenames = new String[map.size()];
        String[] bundlepaths = new String[map.size()];
        int i=0;
        for (Map.Entry<String, String> entry : map.entrySet())
        {
            bundlenames[i] = entry.getKey();
            // Every successfully downloaded bundle is pointed at the root directory, where
            // downloads are kept after the move.
            bundlepaths[i] = "RootDir";
            Log.d("download","setting local path as RootDir for:"+bundlenames[i]);
            i++;
        }
        settings.setStrings(bundlenames, bundlepaths, "AssetBundlePath", false);
        Log.d("download","local path for DOWNLOADED asset bundles has been set");
    }

    /**
     * Called from the constructor only for a freshly seeded database. It marks every bundle tag
     * from getAssetBundleUrls as shipped in StreamingAssets.
     */
    public void setDefaultBundlePaths()
    {
        Log.d("download","setting local path for DEFAULT asset bundles");
        String[] bundles = getAssetBundleUrls();
        String[] paths = new String[bundles.length];
        for(int i=0; i<bundles.length; i++)
        {
            paths[i] = "StreamingAssets";
            Log.d("download","default bundles:"+bundles[i]);
        }
        settings.setStrings(bundles, paths, "AssetBundlePath", false);
        Log.d("download","local path for DEFAULT asset bundles has been set");
    }


    /**
     * Stores 1 for success and 0 for failure under coma_sync_status in the coma_load_op group.
     */
    public static void setSyncStatusSuccess()
    {
        settings.setInt("coma_sync_status", 1, "coma_load_op", false);
    }

    public static void setSyncStatusFailure()
    {
        settings.setInt("coma_sync_status", 0, "coma_load_op", false);
    }
}
