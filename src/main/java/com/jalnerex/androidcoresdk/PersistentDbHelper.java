/*
 * Opens the SQLite file PersistentData.db in the app's files directory at schema version 1 and
 * creates PersistentTable, the one table PersistentStore reads and writes. The (tag, key) primary
 * key makes each pair unique, so replacing inserts overwrite earlier rows.
 */
package com.jalnerex.androidcoresdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PersistentDbHelper extends SQLiteOpenHelper {

  public PersistentDbHelper(Context context) {
    super(context, context.getFilesDir().getAbsolutePath() + "/PersistentData.db", null, 1);
  }

  @Override
  public void onConfigure(SQLiteDatabase db) {
    super.onConfigure(db);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE IF NOT EXISTS PersistentTable (" +
      "tag TEXT," +
      "key TEXT," +
      "type TEXT," +
      "value TEXT," +
      "is_encrypted INTEGER," +
      "last_updated_ts INTEGER," +
      "PRIMARY KEY (tag,key)" +
      ")");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // no migrations: only makes sure the table exists
    onCreate(db);
  }

  @Override
  public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Without this override, SQLiteOpenHelper throws when the file carries a newer version; here a
    // downgrade only makes sure the table exists.
    onUpgrade(db, oldVersion, newVersion);
  }
}
