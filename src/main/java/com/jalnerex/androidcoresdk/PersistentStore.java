/*
 * Stores typed values in PersistentTable, one row per tag and key, each value Base64-encoded from
 * its bytes: string text, an 8-byte long or 4-byte int in native byte order, or one byte for a
 * boolean. Optional encryption through StringCipher replaces the key with its ciphertext and the
 * value with the ciphertext of "<key>##<base64>", which getString checks on read. Maps are
 * flattened into rows keyed "<mapKey>|<entry>", and multi-row reads return "tag||key||type||value"
 * rows joined by "|||". Writes go through insertRows, which then signals the Unity in-memory
 * caches. Readable and writable handles open lazily and stay open until close.
 */
package com.jalnerex.androidcoresdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PersistentStore{


  /**
   * Joins the plain key and the encoded value before encryption. encodeRow and getString cut or
   * split on it, so changing it makes existing encrypted rows unreadable.
   */
  public static String separator="##";
  public static String mmIdKey= "mmaadhar-mm-id";
  public static String mmSecretKey="mmaadhar-mm-secret";
  public static String buildVersionKey="build_version";
  public static String gameNameKey="game_name";
  public static String defaultTag="DEFAULT";
  private SQLiteStatement statement;
  /**
   * Opened on first use by getReadableDb and getWritableDb and reset to null by close, so a closed
   * store reopens on its next call.
   */
  private SQLiteDatabase readableDb;
  private SQLiteDatabase writableDb;
  private PersistentDbHelper dbHelper;

  /**
   * These stay null unless a caller assigns them, and clearInMemory skips a null callback. The map
   * callback receives the map key; the other receives the full row key.
   */
  public UnityTrampoline.UnityLambdaHolder_StringStringBool clearInMemoryCallback;
  public UnityTrampoline.UnityLambdaHolder_StringStringBool clearMapInMemoryCallback;

  /**
   * Creates only the helper; no database is opened until the first read or write.
   */
  public PersistentStore(Context context){
    this.statement=null;
    this.readableDb=null;
    this.writableDb=null;
    this.clearInMemoryCallback=null;
    this.clearMapInMemoryCallback=null;
    dbHelper=new PersistentDbHelper(context);
  }

  private SQLiteDatabase getReadableDb(){
    if(readableDb==null){
      readableDb=dbHelper.getReadableDatabase();
      Log.d("download","Read db is getting made " + readableDb.toString());
    }
    return readableDb;
  }

  private SQLiteDatabase getWritableDb(){
    if(writableDb==null){
      writableDb=dbHelper.getWritableDatabase();
      Log.d("download","Write db is getting made " + writableDb.toString());
    }
    return writableDb;
  }

  /**
   * Passes all entries to insertRows in one call, so two or more are written in one transaction,
   * and an empty map writes nothing and fires no callback. Values must be non-null. Example:
   * mapKey "cfg" with entry "lang" to "en" becomes the row key "cfg|lang".
   */
  public boolean setStringMap(HashMap<String,String> mapval, String mapKey, String tag){
    Log.d("download","set string map is called from native for " + mapKey);
    int keySize = mapval.size();
    String[] keys=new String[keySize];
    String[] valuesArray=new String[keySize];
    int i=0;
    for (Map.Entry<String,String> mapEntry : mapval.entrySet()) {
      keys[i]=mapKey + "|" + mapEntry.getKey();
      String baseVal=Base64.encodeToString((mapEntry.getValue()).getBytes(),Base64.DEFAULT);
      valuesArray[i]=baseVal;
      i++;
    }
    insertRows(tag,keys,valuesArray,"string",false);
    return true;
  }

  /**
   * Unlike setStringMap, each entry is a separate setLong call, so entries are written one at a
   * time outside a shared transaction, and each fires its own map callback.
   */
  public boolean setLongMap(HashMap<String,Long> mapval, String mapKey, String tag){
    Log.d("download","set long map is called from native for " + mapKey);
    for (Map.Entry<String,Long> mapEntry : mapval.entrySet() ) {
      String key = (mapKey + "|" + mapEntry.getKey());
      Long value = (mapEntry.getValue());
      setLong(key,value,tag,false);
    }
    return true;
  }

  public boolean setStringMapValue(String mapKey, String entryKey, String entryVal, String tag){
    Log.d("download","set string map value is called from native for " + mapKey + ","  + entryKey);
    String[] key=new String[1];
    key[0]=mapKey + "|" + entryKey;
    String val=Base64.encodeToString((entryVal).getBytes(),Base64.DEFAULT);
    String[] value=new String[1];
    value[0]=val;
    insertRows(tag,key,value,"string",false);
    return true;
  }

  /**
   * Uses the same 8-byte native-order encoding as setLong, so getLongMap can decode it.
   */
  public boolean setLongMapValue(String mapKey, String entryKey, Long entryVal, String tag){
    Log.d("download","set long map value is called from native for " + mapKey + ","  + entryKey);
    String[] key=new String[1];
    key[0]=mapKey + "|" + entryKey;
    String val=Base64.encodeToString(ByteBuffer.allocate(Long.SIZE / Byte.SIZE).order(ByteOrder.nativeOrder()).putLong(entryVal).array(),Base64.DEFAULT);
    String[] value=new String[1];
    value[0]=val;
    insertRows(tag,key,value,"long",false);
    return true;
  }

  /**
   * value must be non-null. With encrypted true, insertRows stores the ciphertext of the key and
   * of "key##base64". The row can then be read back only with the same flag.
   */
  public boolean setString(String key, String value, String tag, boolean encrypted){
    Log.d("download","set string is called from native for " + key);
    String base=Base64.encodeToString(value.getBytes(),Base64.DEFAULT);
    String[] vals=new String[1];
    vals[0]=base;
    String[] keys=new String[1];
    keys[0]=key;
    insertRows(tag,keys,vals,"string",encrypted);
    return true;
  }

  public boolean setLong(String key, Long value, String tag, boolean encrypted){
    Log.d("download","set long is called from native for " + key);
    String val=Base64.encodeToString(ByteBuffer.allocate(Long.SIZE / Byte.SIZE).order(ByteOrder.nativeOrder()).putLong(value).array(),Base64.DEFAULT);
    String[] value_=new String[1];
    value_[0]=val;
    String[] key_=new String[1];
    key_[0]=key;
    insertRows(tag,key_,value_,"long",encrypted);
    return true;
  }


  /**
   * Stored as 4 bytes typed "int". getInt decodes this, but getLong on the same row would throw
   * BufferUnderflowException for lack of 8 bytes.
   */
  public boolean setInt(String key, int value, String tag, boolean encrypted){
    Log.d("download","set int  is called from native for " + key);
    String val=Base64.encodeToString(ByteBuffer.allocate(Integer.SIZE / Byte.SIZE).order(ByteOrder.nativeOrder()).putInt(value).array(),Base64.DEFAULT);
    String[] value_=new String[1];
    value_[0]=val;
    String[] key_=new String[1];
    key_[0]=key;
    insertRows(tag,key_,value_,"int",encrypted);
    return true;
  }

  /**
   * Encoded as a single byte, 1 for true and 0 for false, typed "boolean".
   */
  public boolean setBool(String key, boolean value, String tag, boolean encrypted){
    Log.d("download","set bool is called from native for " + key);
    byte byteval=(byte)(value ? 1 : 0);
    String val=Base64.encodeToString(new byte[]{byteval},Base64.DEFAULT);
    String[] value_=new String[1];
    value_[0]=val;
    String[] key_=new String[1];
    key_[0]=key;
    insertRows(tag,key_,value_,"boolean",encrypted);
    return true;
  }


  /**
   * Overwrites the caller's values array in place with Base64 text. The loop runs over
   * keys.length, so values needs at least as many entries as keys.
   */
  public boolean setStrings(String[] keys, String[] values, String tag, boolean encrypted){
    Log.d("download","set string multiple is called from native for " + tag);
    for (int i=0;i < keys.length;i++) {
      values[i] = Base64.encodeToString(values[i].getBytes(),Base64.DEFAULT);
    }
    insertRows(tag,keys,values,"string",encrypted);
    return true;
  }

  /**
   * Takes the key prefix first and the tag second, the reverse of getValuesByPrefix. Returns
   * decoded values only, skipping rows that do not split into exactly 4 fields.
   */
  public ArrayList<String> getValues(String key, String tag){
    String data=getValuesByPrefix(tag,key);
    ArrayList<String> retval=new ArrayList<String>();
    // Base64 text contains no '|', so values cannot break this split. Example:
    // "T||a||string||aGk=|||T||b||string||eW8=" splits into two four-column rows, yielding "hi"
    // and "yo".
    String[] rows=data.split("\\|\\|\\|");
    for (int i=0;i < rows.length;i++) {
      String[] cols=rows[i].split("\\|\\|");
      if(cols.length==4){
        retval.add(new String(Base64.decode(cols[3],Base64.DEFAULT)));
      }
    }
    return retval;
  }

  public void insertRows(String tag, String[] keys, String[] values, String type, boolean encrypted){
    // When encrypted, the caller's keys and values arrays are overwritten with ciphertext, so
    // plainKeys keeps the originals for the cache callbacks. An entry whose encryption throws
    // keeps the key and value it was given.
    String[] plainKeys=keys.clone();
    if(encrypted){
      for (int i=0;i < keys.length;i++) {
        try {
          values[i]=StringCipher.encrypt(keys[i] + separator + values[i]);
          keys[i]=StringCipher.encrypt(keys[i]);
        }
        catch (Exception e){
          e.printStackTrace();
        }
      }
    }

    SQLiteDatabase sqLiteDatabase = getWritableDb();
    // Two or more rows share one transaction, so they are committed together or not at all; a
    // single row is inserted directly, and an empty array writes nothing.
    if(keys.length > 1){
      try {
        sqLiteDatabase.beginTransaction();
        for (int i = 0; i < keys.length; i++){
          ContentValues contentValues=new ContentValues();
          contentValues.put("tag",tag);
          contentValues.put("key",keys[i]);
          contentValues.put("value",values[i]);
          contentValues.put("type",type);
          contentValues.put("is_encrypted", encryptedFlag(encrypted));
          // The timestamp is in whole seconds since the epoch.
          contentValues.put("last_updated_ts", System.currentTimeMillis() / 1000);
          // CONFLICT_REPLACE on the (tag, key) primary key makes every write an upsert that
          // overwrites the earlier value and timestamp.
          sqLiteDatabase.insertWithOnConflict("PersistentTable",null,contentValues,SQLiteDatabase.CONFLICT_REPLACE);
        }
        sqLiteDatabase.setTransactionSuccessful();
      }
      finally{
        sqLiteDatabase.endTransaction();
      }
    }
    else if(keys.length == 1){
      ContentValues contentValues=new ContentValues();
      contentValues.put("tag",tag);
      contentValues.put("key",keys[0]);
      contentValues.put("value",values[0]);
      contentValues.put("type",type);
      contentValues.put("is_encrypted", encryptedFlag(encrypted));
      contentValues.put("last_updated_ts", System.currentTimeMillis() / 1000);
      sqLiteDatabase.insertWithOnConflict("PersistentTable",null,contentValues,SQLiteDatabase.CONFLICT_REPLACE);
    }
    // Callbacks run only after the rows are written, once per key, with the plain keys.
    for (String key : plainKeys) {
      clearInMemory(tag,key,encrypted);
    }
  }

  /**
   * Tells Unity to drop its in-memory copy of a written or deleted row: a map row
   * ("<mapKey>|<entry>") through clearMapInMemoryCallback with its map key, any other row through
   * clearInMemoryCallback.
   */
  private void clearInMemory(String tag, String key, boolean encrypted){
    // Example: "cfg|lang" sends "cfg" to the map callback with encrypted false, while "score" goes
    // to the other callback with the caller's flag.
    int bar=key.indexOf('|');
    if(bar >= 0){
      if(clearMapInMemoryCallback!=null) clearMapInMemoryCallback.execute(tag,key.substring(0,bar),false);
    }
    else if(clearInMemoryCallback!=null){
      clearInMemoryCallback.execute(tag,key,encrypted);
    }
  }

  /**
   * The joined keys are bound as one "?" parameter, so a row matches only when its key equals that
   * whole string. getLong and getInt pass a single key.
   */
  public String getValuesForKeys(String tag, String[] keys, boolean encrypted){
    // With encrypted true, the caller's keys array is replaced by ciphertext in place, and
    // encodeRow decrypts each returned row.
    if(encrypted){
      for (int i=0;i < keys.length;i++) {
        try {
          keys[i]=StringCipher.encrypt(keys[i]);
        }
        catch (Exception e){
          e.printStackTrace();
        }
      }
    }

    SQLiteDatabase db=getReadableDb();
    String commaSeparatedKeys="";
    for (int i=0;i < keys.length;i++) {
      commaSeparatedKeys+=keys[i] + ",";
    }
    // Drops the trailing comma, so "a,b," becomes "a,b"; with no keys the string stays empty.
    commaSeparatedKeys = commaSeparatedKeys.length() > 0 ? commaSeparatedKeys.substring(0, commaSeparatedKeys.length() - 1) : commaSeparatedKeys;
    String[] args=new String[2];
    args[0]=tag;
    args[1]=commaSeparatedKeys;
    Cursor cursor=db.rawQuery("SELECT tag,key,type,value FROM PersistentTable WHERE tag = ? and key in (?) ",args);
    String retval="";
    if(cursor.moveToFirst()){
      do {
        retval+=encodeRow(cursor.getString(0),cursor.getString(1),cursor.getString(2),cursor.getString(3),encrypted) + "|||";
      }
      while(cursor.moveToNext());
    }
    cursor.close();
    // Rows are joined by "|||" with the final separator trimmed, so no match yields "" and a
    // single match has no separator.
    return retval.equals("") ? retval : retval.substring(0,retval.length() - 3);
  }

  public String getAllValues(String tag){
    SQLiteDatabase db=getReadableDb();
    String[] args=new String[1];
    args[0]=tag;
    Cursor cursor=db.rawQuery("SELECT tag,key,type,value,is_encrypted FROM PersistentTable WHERE tag = ? ",args);

    String retval="";
    if(cursor.moveToFirst()){
      do {
        // Each row is decrypted according to its own is_encrypted column, so one tag can mix plain
        // and encrypted rows. Values stay as Base64 text.
        boolean isEncrypted= cursor.getInt(4) == 1;
        retval+=encodeRow(cursor.getString(0),cursor.getString(1),cursor.getString(2),cursor.getString(3),isEncrypted) + "|||";
      }
      while(cursor.moveToNext());
    }
    cursor.close();
    return retval.equals("") ? retval : retval.substring(0,retval.length() - 3);
  }

  public String getString(String tag, String key, boolean encrypted){
    Cursor cursor;
    // Returns null when the row is missing, when the check fails, or when decryption throws.
    String retval=null;
    String realkey=key;
    if(encrypted){
      try {
        realkey=StringCipher.encrypt(key);
      }
      catch (Exception e){
        e.printStackTrace();
      }
    }

    SQLiteDatabase db=getReadableDb();
    if(encrypted){
      cursor=db.rawQuery("SELECT value FROM PersistentTable WHERE tag = ? and key = ? ",new String[]{tag,realkey});
    }
    else {
      cursor=db.rawQuery("SELECT value FROM PersistentTable WHERE tag = ? and key = ? ",new String[]{tag,key});
    }

    if(cursor.moveToFirst()){
      if(encrypted){
        try {
          String decrypted=StringCipher.decrypt(cursor.getString(0));
          String[] data=decrypted.split(separator);
          // The decrypted text must split into exactly two parts around "##", the first equal to
          // the requested plain key, so a value that decrypts to another key's text reads as null.
          // A key that itself contains "##" splits into extra parts and also reads as null.
          if(data.length == 2){
            if(data[0].equals(key)){
              retval=new String(Base64.decode(data[1],Base64.DEFAULT));
            }
            else {
              retval=null;
              Log.e("PERSISTENTDB","Value seems to have been tampered with");
            }
          }
          else {
            retval=null;
            Log.e("PERSISTENTDB","Value seems to have been tampered with");
          }

        }
        catch (Exception e){
          retval=null;
          Log.e("PERSISTENTDB","Error with persistent get internal " + e);
        }
      }
      else {
        retval=new String(Base64.decode(cursor.getString(0),Base64.DEFAULT));
      }
    }
    cursor.close();
    return retval;
  }

  public String getValuesByPrefix(String tag, String key){
    SQLiteDatabase db=getReadableDb();
    String[] args=new String[2];
    args[0]=tag;
    // LIKE treats '%' and '_' inside key as wildcards too, and SQLite compares ASCII letters
    // case-insensitively here.
    args[1]=key + "|%";
    Cursor cursor=db.rawQuery("SELECT tag,key,type,value FROM PersistentTable WHERE tag = ? and key like ? ",args);

    String retval="";
    if(cursor.moveToFirst()){
      do {
        // The key is cut to the part between the first and second '|', so "cfg|lang" gives "lang".
        // Rows are never decrypted on this path.
        String[] keyParts=cursor.getString(1).split("\\|");
        retval+=encodeRow(cursor.getString(0),keyParts[1],cursor.getString(2),cursor.getString(3),false) + "|||";
      }
      while(cursor.moveToNext());
    }
    cursor.close();
    return retval.equals("") ? retval : retval.substring(0,retval.length() - 3);
  }

  public HashMap<String,String> getStringMap(String tag, String key){
    HashMap<String,String> retval=new HashMap<String,String>();
    String rows_string=getValuesByPrefix(tag,key);
    // Returns null, not an empty map, when no entry exists; getOverrideId relies on that null.
    // Values decode as UTF-8.
    if(rows_string.equals("")){
      return null;
    }
    String[] rows=rows_string.split("\\|\\|\\|");
    for (int i=0;i < rows.length;i++) {
      String[] cols=rows[i].split("\\|\\|");
      String entryKey=cols[1];
      String base;
      String entryValue;
      try {
        base = cols[3];
        entryValue = new String(Base64.decode(base,Base64.DEFAULT),"UTF-8");
      } catch (UnsupportedEncodingException e) {
        entryValue=null;
        e.printStackTrace();
      }
      retval.put(entryKey,entryValue);
    }
    return retval;
  }

  /**
   * Each value is expected to be 8 bytes written by setLong or setLongMapValue. Returns an empty
   * map when no entries exist.
   */
  public HashMap<String,Long> getLongMap(String tag, String key){
    HashMap<String,Long> retval=new HashMap<String,Long>();
    String rows_string=getValuesByPrefix(tag,key);
    if(rows_string.equals("")){
      return retval;
    }
    String[] rows=rows_string.split("\\|\\|\\|");
    for (int i=0;i < rows.length;i++) {
      String[] cols=rows[i].split("\\|\\|");
      String entryKey=cols[1];
      String base=cols[3];
      byte[] decoded=Base64.decode(base,Base64.DEFAULT);
      // A value shorter than 8 bytes, such as one written by setInt, makes getLong throw
      // BufferUnderflowException.
      Long entryValue=ByteBuffer.wrap(decoded).order(ByteOrder.nativeOrder()).getLong();
      retval.put(entryKey,entryValue);
    }
    return retval;
  }

  public Long getLong(String tag, String key, boolean encrypted, long defaultvalue){
    String rows=getValuesForKeys(tag,new String[]{key},encrypted);
    String base;
    Long value;
    // defaultvalue is used only when no row is found. An existing row is decoded without checking
    // its column count, unlike getInt.
    if(rows.equals("")){
      value=defaultvalue;
    }
    else {
      base=rows.split("\\|\\|")[3];
      byte[] decoded=Base64.decode(base,Base64.DEFAULT);
      value=ByteBuffer.wrap(decoded).order(ByteOrder.nativeOrder()).getLong();
    }
    return value;
  }

  public int getInt(String tag, String key, boolean encrypted, int defaultvalue){

    String rows=getValuesForKeys(tag,new String[]{key},encrypted);
    String base;
    int value=defaultvalue;
    if(rows.equals("")){
      value=defaultvalue;
    }
    else {
      String[] rowValues=rows.split("\\|\\|");
      // Any row that does not split into exactly 4 columns leaves defaultvalue in place.
      if(rowValues.length==4){
        base=rowValues[3];
        byte[] decoded=Base64.decode(base,Base64.DEFAULT);
        value=ByteBuffer.wrap(decoded).order(ByteOrder.nativeOrder()).getInt();
      }
    }
    return value;
  }

  public Long decrementLong(String tag, String key, boolean encrypted, long n, long defaultvalue){
    Long newValue;
    SQLiteDatabase sqLiteDatabase = getWritableDb();
    // Reads, clamps at zero and writes back inside one transaction on the writable handle.
    // Example: stored 10 with n 4 gives 6; stored 3 with n 5 gives 0.
    sqLiteDatabase.beginTransaction();
    try {
      Long value=getLong(tag,key,encrypted,defaultvalue);
      // value is unboxed here, so this compares numbers. A missing key, or a stored value equal to
      // defaultvalue, counts as 0.
      if(value == defaultvalue){
        value=0L;
      }
      if(value - n < 0){
        value=0L;
      } else {
        value=value - n;
      }
      setLong(key,value,tag,encrypted);
      newValue=value;
      Log.d("download","decremented value by n:" + newValue);
      sqLiteDatabase.setTransactionSuccessful();
    }
    finally{
      sqLiteDatabase.endTransaction();
    }
    return newValue;
  }


  public Long incrementLong(String tag, String key, boolean encrypted, long n, long defaultvalue){
    Long newValue;
    SQLiteDatabase sqLiteDatabase = getWritableDb();
    // Uses the same read-modify-write transaction as decrementLong, but with no floor. Example:
    // key absent, defaultvalue -1, n 5: getLong returns -1, which is reset to 0, giving 5. A sum
    // past Long.MAX_VALUE wraps negative.
    sqLiteDatabase.beginTransaction();
    try {
      Long value=getLong(tag,key,encrypted,defaultvalue);
      Log.d("download","current value:" + value);
      if(value == defaultvalue){
        value=0L;
      }
      value=value+n;
      setLong(key,value,tag,encrypted);
      newValue=value;
      Log.d("download","incremented value by n:" + newValue);
      sqLiteDatabase.setTransactionSuccessful();
    }
    finally{
      sqLiteDatabase.endTransaction();
    }
    return newValue;
  }

  public Long incrementLongByOne(String tag, String key, boolean encrypted, long defaultvalue){
    Long newValue;
    SQLiteDatabase sqLiteDatabase = getWritableDb();
    // Works like incrementLong with n fixed at 1, so an absent key yields 1.
    sqLiteDatabase.beginTransaction();
    try {
      Long value=getLong(tag,key,encrypted,defaultvalue);
      Log.d("download","current value:" + value);
      if(value == defaultvalue){
        value=0L;
      }
      value=value+1;
      setLong(key,value,tag,encrypted);
      newValue=value;
      Log.d("download","incremented value:" + newValue);
      sqLiteDatabase.setTransactionSuccessful();
    }
    finally{
      sqLiteDatabase.endTransaction();
    }
    return newValue;
  }



  public boolean containsKey(String tag, String key, boolean encrypted){
    // Matches on tag and key only, ignoring is_encrypted. With encrypted true, the key is looked
    // up by its ciphertext.
    if(encrypted){
      try {
        key=StringCipher.encrypt(key);
      }
      catch (Exception e){
        e.printStackTrace();
      }
    }
    SQLiteDatabase db=getReadableDb();
    Cursor cursor=db.rawQuery("SELECT * FROM PersistentTable WHERE tag = ? and key = ? ",new String[]{tag,key});
    boolean found=cursor.moveToFirst();
    cursor.close();
    return found;
  }

  public void deleteKey(String tag, String key, boolean encrypted){
    String plainKey=key;
    if(encrypted){
      try {
        key=StringCipher.encrypt(key);
      }
      catch (Exception e){
        e.printStackTrace();
      }
    }

    SQLiteDatabase sqLiteDatabase = getWritableDb();
    // Also requires is_encrypted to match the flag, so a row written encrypted survives a plain
    // delete of the same key, and the reverse. The callback gets the plain key.
    sqLiteDatabase.delete("PersistentTable","tag=? and key =? and is_encrypted=" + encryptedFlag(encrypted),new String[]{tag,key});
    clearInMemory(tag,plainKey,encrypted);
  }

  public void deleteTag(String tag){
    SQLiteDatabase sqLiteDatabase = getWritableDb();
    // Removes every row of the tag without calling either in-memory callback.
    sqLiteDatabase.delete("PersistentTable","tag=?",new String[]{tag});
  }

  public void deleteByPrefix(String tag, String key){
    try {
      SQLiteDatabase sqLiteDatabase = getWritableDb();
      // Uses the same wildcard rules as getValuesByPrefix. Passing the pattern itself to
      // clearInMemory routes it to the map callback with key as the map key.
      String keyPattern = key + "|%";
      sqLiteDatabase.delete("PersistentTable", "tag = ? and key like ?", new String[]{tag, keyPattern});
      clearInMemory(tag,keyPattern,false);
    }
    catch (Exception e){
      e.printStackTrace();
      Log.d("deletemap excep", tag + " " + key + " " + e.getMessage());
    }

  }

  public void deletePrefixedKey(String tag,String prefix, String key){
    SQLiteDatabase sqLiteDatabase = getWritableDb();
    // Deletes exactly one entry, "<prefix>|<key>", with no wildcards, then signals the map
    // callback for prefix. logDeliveredEvent uses this to drop a NotifOverwrite id.
    key = prefix + "|" + key;
    sqLiteDatabase.delete("PersistentTable", "tag = ? and key = ?", new String[]{tag, key});
    clearInMemory(tag,key,false);
  }

  /**
   * Produces one "tag||key||type||value" row. An encrypted value decrypts to "<key>##<value>", so
   * the key and separator are cut off. If decryption throws, it falls back to the stored text as is.
   */
  public String encodeRow(String tag, String key, String type, String value, boolean encrypted){
    if(encrypted){
      try {
        String plainKey=StringCipher.decrypt(key);
        // Example: key "k" with decrypted value "k##aGk=" gives "aGk=" after skipping the 1 + 2
        // characters of the key and separator.
        return tag + "||" + plainKey + "||" + type + "||" + StringCipher.decrypt(value).substring(plainKey.length() + separator.length());
      }
      catch (Exception e){
        e.printStackTrace();
      }
    }
    return tag + "||" + key + "||" + type + "||" + value;
  }

  public int encryptedFlag(boolean encrypted){
    // This value is stored in is_encrypted and matched by deleteKey.
    return (!encrypted) ? 0 : 1;
  }

  /**
   * Closes both handles and nulls them, so later calls reopen lazily. NotificationTracker closes
   * each store it creates; DeltaTimer leaves closing to whoever passed it the store.
   */
  public void close(){
    if(writableDb!=null){
      writableDb.close();
      writableDb=null;
    }
    if(readableDb!=null){
      readableDb.close();
      readableDb=null;
    }
  }
}
