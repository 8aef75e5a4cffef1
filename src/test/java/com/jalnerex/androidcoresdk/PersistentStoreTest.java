/*
 * Pins down the strings the trampoline returns for persistent entries, and the delete reports sent
 * back to Unity. A row comes back as tag||key||type||base64value, and several rows are joined with
 * |||. A key written as m|x belongs to map m as field x. Encrypted and plain entries are kept
 * apart: a key looked up with the other flag is not found, and the encrypted row on disk shows
 * neither the key nor the value in readable form.
 */
package com.jalnerex.androidcoresdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class PersistentStoreTest extends UnityTestBase {

    @Test
    public void writesReadsListsChecksAndEncrypts() {
        // Values go in Base64-encoded and come back in the same encoding.
        UnityTrampoline.setInPersistentDB("t", new String[]{"a", "m|x", "m|y"}, new String[]{b64("1"), b64("2"), b64("3")}, "string", false);
        UnityTrampoline.setInPersistentDB("t", new String[]{"vault_key"}, new String[]{b64("treasure")}, "string", true);
        String secret = "t||vault_key||string||" + b64("treasure");
        assertEquals("t||a||string||" + b64("1"), UnityTrampoline.getFromPersistentDB("t", new String[]{"a"}, false));
        assertEquals(secret, UnityTrampoline.getFromPersistentDB("t", new String[]{"vault_key"}, true));
        // The order of rows within a tag is not fixed, so they are compared as sets. The encrypted
        // row appears decrypted in the listing.
        assertEquals(new HashSet<>(Arrays.asList("t||a||string||" + b64("1"), "t||m|x||string||" + b64("2"), "t||m|y||string||" + b64("3"), secret)),
                new HashSet<>(Arrays.asList(UnityTrampoline.getTagFromPersistentDB("t").split("\\|\\|\\|"))));
        // The map prefix is stripped, so m|x and m|y come back as keys x and y, with x first as
        // this test expects.
        assertEquals("t||x||string||" + b64("2") + "|||t||y||string||" + b64("3"), UnityTrampoline.getMapFromPersistentDB("t", "m"));
        assertTrue(UnityTrampoline.hasInPersistentDB("t", "a", false));
        assertTrue(UnityTrampoline.hasInPersistentDB("t", "vault_key", true));
        assertFalse(UnityTrampoline.hasInPersistentDB("t", "vault_key", false));
        // Opens the file directly to see what is stored. key || value concatenates the two columns
        // in SQL.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(a.getFilesDir() + "/PersistentData.db", null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT key || value FROM PersistentTable WHERE is_encrypted = 1", null)) {
            assertTrue(c.moveToFirst());
            assertFalse(c.getString(0).contains("vault") || c.getString(0).contains(b64("treasure")));
        }
        // Setters take key, value, tag and the encrypted flag, while getters take tag then key. So
        // tag num holds key n here, and -1 is returned only when the key is missing.
        UnityTrampoline.persistentDB.setLong("n", 7L, "num", true);
        assertEquals(7L, (long) UnityTrampoline.persistentDB.getLong("num", "n", true, -1L));
        // A map with no entries comes back as an empty map rather than null.
        assertEquals(Map.of(), UnityTrampoline.persistentDB.getLongMap("t", "none"));
    }

    @Test
    public void deletesAndTellsUnityWhichCopiesToDrop() {
        List<String> told = new ArrayList<>();
        UnityTrampoline.setPersistentDBClearInMemoryLambda((tag, key, e) -> told.add("key " + tag + " " + key + " " + e));
        UnityTrampoline.setPersistentDBClearMapInMemoryLambda((tag, map, e) -> told.add("map " + tag + " " + map + " " + e));
        UnityTrampoline.setInPersistentDB("t", new String[]{"a", "m|x"}, new String[]{b64("1"), b64("2")}, "string", false);
        UnityTrampoline.setInPersistentDB("t", new String[]{"e"}, new String[]{b64("3")}, "string", true);
        UnityTrampoline.setInPersistentDB("u", new String[]{"b"}, new String[]{b64("4")}, "string", false);
        UnityTrampoline.deleteInPersistentDB("t", "a", false);
        UnityTrampoline.deleteInPersistentDB("t", "e", true);
        UnityTrampoline.deleteMapInPersistentDB("m", "t");
        UnityTrampoline.deleteTagInPersistentDB("u");
        // After the deletes, both tags must list nothing, which getTagFromPersistentDB shows as an
        // empty string.
        assertEquals("", UnityTrampoline.getTagFromPersistentDB("t") + UnityTrampoline.getTagFromPersistentDB("u"));
        // Compared in order, so the lambda that fires, the tag, key or map, the encrypted flag and
        // the sequence across the writes and deletes are all fixed. Entries under map m are
        // reported by the map name, never as m|x.
        assertEquals(Arrays.asList("key t a false", "map t m false", "key t e true", "key u b false",
                "key t a false", "key t e true", "map t m false"), told);
    }
}
