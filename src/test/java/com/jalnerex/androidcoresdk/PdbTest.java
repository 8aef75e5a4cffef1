/*
 * Tests the upload and restore of PersistentData.db against a MockWebServer. Upload must send the
 * file's exact bytes, gzipped and Base64-encoded, in the data field of a JSON body. Restore must
 * answer false for a reply with success false or with data that is not gzip. It answers true only
 * once the unzipped bytes have been written over the store.
 */
package com.jalnerex.androidcoresdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;

public class PdbTest extends UnityTestBase {

    File store() {
        return new File(a.getFilesDir(), "PersistentData.db");
    }

    @Test
    public void uploadSendsTheGzippedStore() throws Exception {
        serve();
        server.enqueue(answer(200, "{\"success\":true}"));
        // One value is written first so the store file exists and has content before its bytes are
        // captured.
        UnityTrampoline.setInPersistentDB("t", new String[]{"k"}, new String[]{b64("v")}, "string", false);
        byte[] before = Files.readAllBytes(store().toPath());
        UnityTrampoline.gzipAndUploadPersistent();
        RecordedRequest r = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/dbGodsView/upload", r.getPath());
        // The data field is Base64 of gzip, so it is decoded and unzipped before being compared
        // with the file as it was before the upload.
        byte[] gz = Base64.decode(new JSONObject(r.getBody().readUtf8()).getString("data"), Base64.NO_WRAP);
        assertArrayEquals(before, new GZIPInputStream(new ByteArrayInputStream(gz)).readAllBytes());
        // After a successful upload, a DELTA_TIME entry must appear under DEFAULT. It is awaited
        // because the reply is handled asynchronously.
        await(() -> raw("DEFAULT", "DELTA_TIME") != null);
    }

    @Test
    public void restoreAnswersFalseOnFailureThenWritesTheSentStore() throws Exception {
        serve();
        byte[] sent = "restored store".getBytes();
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream(gz)) {
            z.write(sent);
        }
        // Three replies are served in order, one per download call: success false, then success
        // with text that is not gzip, then real gzip of sent.
        server.enqueue(answer(200, "{\"success\":false}"));
        server.enqueue(answer(200, "{\"success\":true,\"data\":\"" + b64("not gzip") + "\"}"));
        server.enqueue(answer(200, "{\"success\":true,\"data\":\"" + Base64.encodeToString(gz.toByteArray(), Base64.NO_WRAP) + "\"}"));
        BlockingQueue<Boolean> told = new LinkedBlockingQueue<>();
        UnityTrampoline.downloadAndUnzipPersistent(told::add);
        assertEquals(false, told.poll(10, TimeUnit.SECONDS));
        UnityTrampoline.downloadAndUnzipPersistent(told::add);
        assertEquals(false, told.poll(10, TimeUnit.SECONDS));
        UnityTrampoline.downloadAndUnzipPersistent(told::add);
        assertEquals(true, told.poll(10, TimeUnit.SECONDS));
        // Only the third call may touch the file, and it must hold exactly the unzipped bytes.
        assertArrayEquals(sent, Files.readAllBytes(store().toPath()));
    }
}
