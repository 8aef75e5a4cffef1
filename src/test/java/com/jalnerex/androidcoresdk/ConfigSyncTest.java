/*
 * Exercises the config sync and asset-bundle pipeline against a mock game server. The dispatcher
 * answers each "/b/" path with a body that is the path itself, answers every other path with
 * whatever response the test last put in config, and cuts off the body of the single broken path.
 * Each test runs a sync, waits for the status the SDK writes to coma_load_op, then checks the
 * staged and live row counts, the pending URL maps, the downloaded files and the migration flag.
 */
package com.jalnerex.androidcoresdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

public class ConfigSyncTest extends UnityTestBase {
    /**
     * Bundle URL base. Requests under "/b/" are answered by the dispatcher's echo branch.
     */
    static final String BASE = "http://localhost:8089/b/";
    /**
     * Two bundles of four rows each, so a sync stages 8 rows. ui offers default and hd variants,
     * while fx offers only default.
     */
    static final String BUNDLES = "{\"success\":true,\"data\":[" + bundle("ui", "[default;hd]") + "," + bundle("fx", "[default]") + "]}";
    /**
     * Volatile because the test thread writes it and the server's dispatch thread reads it.
     */
    volatile MockResponse config;
    volatile String broken = "";

    @Before
    public void gameServer() throws Exception {
        serve();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                // Only the path named in broken gets a response that drops the connection
                // mid-body.
                if (r.getPath().equals(broken)) return answer(200, r.getPath()).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY);
                return r.getPath().startsWith("/b/") ? answer(200, r.getPath()) : config;
            }
        });
        // With Build_Variant set to hd, ui resolves to its hd URL and fx, lacking hd, falls back
        // to default.
        UnityTrampoline.setInPersistentDB("System_Variant", new String[]{"Build_Variant"}, new String[]{b64("hd")}, "string", false);
        // The sync request must carry this build_version, which the first test checks.
        UnityTrampoline.setInPersistentDB("DEFAULT", new String[]{"build_version"}, new String[]{b64("1.0")}, "string", false);
    }

    /** Encrypted as UrlDecryptor expects: each char XOR the key's chars in turn, then Base64. */
    static String row(String tag, String key, String type, String value) {
        char[] c = value.toCharArray();
        // The key's characters repeat, so with the three-letter key "url", value character 3 is
        // XORed with key character 0 again.
        for (int i = 0; i < c.length; i++) c[i] ^= key.charAt(i % key.length());
        String v = Base64.encodeToString(new String(c).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        return String.format("{\"tag\":\"%s\",\"key\":\"%s\",\"type\":\"%s\",\"default_value\":\"%s\",\"exp_value\":\"\","
                + "\"config_version\":3,\"exp_start_ts\":0,\"exp_end_ts\":0,\"min_build_version\":1}", tag, key, type, v);
    }

    static String bundle(String name, String variants) {
        // Sizes and hashes are listed one per variant, in the same order as the variant list.
        return row(name, "asset_bundle_url", "url", BASE) + "," + row(name, "variants_android", "string", variants) + ","
                + row(name, "size_in_bytes_android", "string", "[20;30]") + "," + row(name, "hash_android", "string", "[h0;h1]");
    }

    static int number(String tag, String key) {
        // Reads the stored value as a four-byte int in native byte order.
        return ByteBuffer.wrap(raw(tag, key)).order(ByteOrder.nativeOrder()).getInt();
    }

    int sync(int code, String body) throws Exception {
        return sync(answer(code, body));
    }

    int sync(MockResponse answer) throws Exception {
        config = answer;
        // Removing the old status first makes the await below wait for this sync's result rather
        // than the previous one.
        UnityTrampoline.deleteInPersistentDB("coma_load_op", "coma_sync_status", false);
        UnityTrampoline.triggerComaSync(5000);
        await(() -> raw("coma_load_op", "coma_sync_status") != null);
        // 1 means the sync succeeded and 0 means it failed, as the assertions below rely on.
        return number("coma_load_op", "coma_sync_status");
    }

    String tempAndConfigRows() {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(a.getFilesDir() + "/ConfigData.db", null, SQLiteDatabase.OPEN_READONLY)) {
            // Returned as "staged/live", for example "8/0" after a bundle sync and "0/8" after
            // migration.
            return DatabaseUtils.queryNumEntries(db, "TempTable") + "/" + DatabaseUtils.queryNumEntries(db, "ConfigTable");
        }
    }

    void download() throws Exception {
        sync(200, BUNDLES);
        UnityTrampoline.startAssetBundleDownload();
        // Done once migration is requested and map 1 holds both bundles.
        await(() -> Arrays.equals(new byte[]{1}, raw("coma_load_op", "need_to_migrate")) && AssetBundleManager.getAssetUrlMap(1).size() == 2);
    }

    String file(String path) throws Exception {
        return new String(Files.readAllBytes(new File(a.getFilesDir(), path).toPath()));
    }

    /** On a German device too: the server's Date header keeps its English names. */
    @Test
    @Config(qualifiers = "de")
    public void syncStagesBundleConfigsAndFailuresSetStatusZero() throws Exception {
        assertEquals(1, sync(200, BUNDLES));
        assertTrue(server.takeRequest().getBody().readUtf8().contains("\"build_version\":\"1.0\""));
        // All eight bundle rows wait in TempTable, and nothing is live yet.
        assertEquals("8/0", tempAndConfigRows());
        Map<String, String> pending = Map.of("ui", BASE + "Android/hd/ui", "fx", BASE + "Android/default/fx");
        assertEquals(pending, AssetBundleManager.getAssetUrlMap(0));
        // A sync without bundle rows leaves the pending bundle URLs as they were.
        assertEquals(1, sync(200, "{\"success\":true,\"data\":[" + row("game", "coins", "int", "5") + "]}"));
        assertEquals(pending, AssetBundleManager.getAssetUrlMap(0));
        // Each remaining case is a failure that yields 0: server error, success false, no Date
        // header, and a body cut off mid-stream.
        assertEquals(0, sync(500, "{}"));
        assertEquals(0, sync(200, "{\"success\":false}"));
        assertEquals(0, sync(answer(200, BUNDLES).removeHeader("Date")));
        assertEquals(0, sync(answer(200, BUNDLES).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY)));
    }

    @Test
    public void downloadWritesBothBundlesAndAsksForMigration() throws Exception {
        download();
        // Each file holds its own request path, because the dispatcher echoes it.
        assertEquals("/b/Android/hd/ui", file("tmp/Android/ui"));
        assertEquals("/b/Android/default/fx", file("tmp/Android/fx"));
        assertEquals(1, number("coma_load_op", "asset_download_status"));
        // The byte counts are the lengths of the echoed paths: "/b/Android/hd/ui" is 16 bytes and
        // "/b/Android/default/fx" is 21.
        assertEquals(Map.of("ui", 16L, "fx", 21L), UnityTrampoline.persistentDB.getLongMap("coma_load_op", "bytes_downloaded"));
        assertTrue(AssetBundleManager.getAssetUrlMap(0).isEmpty());
    }

    @Test
    public void bundleBrokenOffEndsTheRoundIdleWithoutMigration() throws Exception {
        broken = "/b/Android/default/fx";
        sync(200, BUNDLES);
        UnityTrampoline.startAssetBundleDownload();
        await(() -> number("coma_load_op", "asset_download_status") == 0);
        assertArrayEquals(new byte[]{0}, raw("coma_load_op", "need_to_migrate"));
        // The broken fx stays pending, so a later round can fetch it again.
        assertEquals(Map.of("fx", BASE + "Android/default/fx"), AssetBundleManager.getAssetUrlMap(0));
    }

    @Test
    public void migrationMovesRowsAndFilesThenAPlainSyncGoesStraightToConfig() throws Exception {
        download();
        UnityTrampoline.migrateAssetBundles();
        assertEquals("0/8", tempAndConfigRows());
        assertEquals("/b/Android/hd/ui", file("AssetBundles/Android/ui"));
        assertEquals("/b/Android/default/fx", file("AssetBundles/Android/fx"));
        assertFalse(new File(a.getFilesDir(), "tmp").exists());
        // Each migrated bundle's location is recorded under AssetBundlePath.
        assertEquals("RootDir RootDir", new String(raw("AssetBundlePath", "ui")) + " " + new String(raw("AssetBundlePath", "fx")));
        assertArrayEquals(new byte[]{0}, raw("coma_load_op", "need_to_migrate"));
        assertEquals(1, sync(200, "{\"success\":true,\"data\":[" + row("game", "coins", "int", "5") + "]}"));
        // With no pending migration, the new coins row goes straight to ConfigTable, making 9 live
        // rows.
        assertEquals("0/9", tempAndConfigRows());
    }
}
