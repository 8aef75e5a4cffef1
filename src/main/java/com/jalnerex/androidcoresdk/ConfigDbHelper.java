/*
 * Opens the config SQLite database at a fixed file under the app's files directory, at schema
 * version 2. It creates ConfigTable and a same-shaped staging table, TempTable, both keyed on
 * (tag, key). Upgrades and downgrades re-run creation and add a column only when the version
 * rises.
 */
package com.jalnerex.androidcoresdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ConfigDbHelper extends SQLiteOpenHelper
{
    public static final int DATABASE_VERSION = 2;
    public Context context;

    /**
     * Returns an absolute path, so the database lives at files/ConfigData.db. ConfigSync copies
     * its preset to this same path before opening the helper.
     */
    public static String getDbPath(Context context)
    {
        return  context.getFilesDir().getAbsolutePath() + "/ConfigData.db";
    }

    public ConfigDbHelper(Context context)
    {
        super(context, getDbPath(context), null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        Log.d("dbhelper","on create of config db helper is called");
        // IF NOT EXISTS makes this safe to run again from onUpgrade on a database whose tables
        // already exist.
        db.execSQL("CREATE TABLE IF NOT EXISTS ConfigTable (" +
                "tag TEXT NOT NULL," +
                "key TEXT NOT NULL," +
                "type TEXT NOT NULL," +
                "default_value TEXT NOT NULL," +
                "exp_value TEXT NOT NULL," +
                "config_version INTEGER NOT NULL," +
                "exp_start_ts INTEGER NOT NULL," +
                "exp_end_ts INTEGER NOT NULL," +
                "last_updated_ts INTEGER," +
                "min_build_version INTEGER," +
                "PRIMARY KEY (tag,key))");

        db.execSQL("CREATE TABLE IF NOT EXISTS TempTable (" +
                "tag TEXT NOT NULL," +
                "key TEXT NOT NULL," +
                "type TEXT NOT NULL," +
                "default_value TEXT NOT NULL," +
                "exp_value TEXT NOT NULL," +
                "config_version INTEGER NOT NULL," +
                "exp_start_ts INTEGER NOT NULL," +
                "exp_end_ts INTEGER NOT NULL," +
                "last_updated_ts INTEGER," +
                "min_build_version INTEGER," +
                "PRIMARY KEY (tag,key))");
    }

    /**
     * onCreate runs first so both tables are there before the ALTER. Tables that already exist are
     * left untouched.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int version)
    {
        onCreate(db);
        Log.d("dbhelper","on update of config db helper is called");
        // A downgrade routed through onDowngrade has version below oldVersion, so it only creates
        // missing tables and skips the ALTER.
        if(version > oldVersion)
        {
            String query =  "ALTER TABLE ConfigTable ADD COLUMN min_build_version INTEGER NOT NULL DEFAULT 1";
            Log.d("dbhelper","alter table query is " + query);
            db.execSQL(query);
        }
    }

    // Downgrades are handled the same way as upgrades
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        onUpgrade(db, oldVersion, newVersion);
    }
}
