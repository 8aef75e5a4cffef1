// Stand-in for the game's server, where R.string.endpoint points (http://localhost:8089, loopback
// only); not compiled into the library. It answers the library's calls from what it is sent and the
// data files beside it: config.json (config rows, values plain; "{base}" stands for this server's
// base URL) and bundles/Android/<variant>/<bundle>. JDK's HttpServer adds the Date header that the
// library reads to every answer. example/UnityExample starts it.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves bundle files straight from dir and answers the other calls from JSON request bodies;
 * uploads live only in memory, so they are gone once the process ends.
 */
public class GameServer {

    public static final int PORT = 8089;
    public static final String BASE = "http://localhost:" + PORT;

    /**
     * Folder holding config.json and the bundles tree; request paths under /bundles/ are resolved
     * against it.
     */
    private final File dir;
    private final HttpServer http;
    /**
     * Last uploaded Base64 data per mmid; a second upload for the same mmid replaces the first.
     */
    private final Map<String, String> uploads = new HashMap<>();
    private final JSONArray notificationLogs = new JSONArray();
    // Answers given so far and when the last one went out, for those waiting on them.
    public volatile int answered;
    /**
     * Written before answered is raised, so a waiter that sees the count grow also sees this time.
     */
    public volatile long lastAnswerAt;

    public GameServer(File dir) throws IOException {
        this.dir = dir;
        // Bound to the loopback address only; backlog 0 lets the system pick the queue length.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        http.createContext("/", this::handle);
    }

    public void start() {
        http.start();
    }

    public void stop() {
        // Delay 0 closes the listener without waiting for exchanges still in progress.
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] out = null;
        String told;
        try {
            // A path under /bundles/ that holds ".." is not read as a file but falls to the JSON
            // branch, and ends in a 404 either way.
            if (path.startsWith("/bundles/") && !path.contains("..")) {
                File file = new File(dir, path.substring(1));
                // Example: /bundles/Android/v1/ui resolves to dir/bundles/Android/v1/ui; a folder
                // or missing file leaves out null.
                out = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
                told = out == null ? "no such file" : out.length + " bytes";
            } else {
                // Every other call needs a JSON object body; an empty or non-object body throws
                // and is logged as a bad request.
                JSONObject asked = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                JSONObject answer = answer(path, asked);
                out = answer == null ? null : answer.toString().getBytes(StandardCharsets.UTF_8);
                told = answer == null ? "unknown call" : "success " + answer.getBoolean("success");
            }
        } catch (Exception e) {
            told = "bad request: " + e;
        }
        System.out.println("server: " + exchange.getRequestMethod() + " " + path + " -> " + told);
        // A missing file, an unknown call and a bad request all end here as a 404, where -1 means
        // no response body.
        if (out == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/bundles/") ? "application/octet-stream" : "application/json");
            // The length must be sent before the body is written, and closing the exchange
            // finishes the response.
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
        }
        exchange.close();
        lastAnswerAt = System.currentTimeMillis();
        answered++;
    }

    /**
     * Synchronized so calls handled at once do not touch uploads or notificationLogs together;
     * each answer starts with success true.
     */
    private synchronized JSONObject answer(String path, JSONObject asked) throws Exception {
        JSONObject answer = new JSONObject().put("success", true);
        switch (path) {
            case "/mmaadhar/getComaConfig":
                // Rows newer than the asked version, default_value encrypted under its key.
                JSONArray rows = new JSONArray(new String(Files.readAllBytes(new File(dir, "config.json").toPath()), StandardCharsets.UTF_8));
                JSONArray data = new JSONArray();
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    // A missing config_version counts as 0; asked above 3 with rows at 2, 3 and 5,
                    // only the row at 5 goes back.
                    if (row.getInt("config_version") > asked.optInt("config_version")) {
                        String plain = row.getString("default_value").replace("{base}", BASE);
                        // The copy keeps every other field of the row, key included, and swaps in
                        // the encrypted default_value.
                        data.put(new JSONObject(row.toString()).put("default_value", encrypt(plain, row.getString("key"))));
                    }
                }
                System.out.println("server: " + asked.optString("mm_id", "someone") + " asks above config_version "
                        + asked.optInt("config_version") + ": " + data.length() + " rows");
                return answer.put("data", data);
            case "/dbGodsView/upload":
                uploads.put(asked.getString("mmid"), asked.getString("data"));
                System.out.println("server: kept " + asked.getString("data").length() + " Base64 characters for " + asked.getString("mmid"));
                return answer;
            case "/dbGodsView/prepareAssetBundlesForDownload":
                // Only a PDB request for an mmid that has uploaded gets the kept data back;
                // anything else gets success false.
                String kept = "PDB".equals(asked.optString("type")) ? uploads.get(asked.optString("mmid")) : null;
                return kept == null ? answer.put("success", false) : answer.put("data", kept);
            case "/mmaadhar/recordNotifications":
                JSONArray logs = asked.getJSONArray("notification_data");
                for (int i = 0; i < logs.length(); i++) {
                    notificationLogs.put(logs.get(i));
                }
                System.out.println("server: notification logs of " + asked.optString("mm_id") + ": " + logs);
                return answer;
            default:
                // Null makes handle answer 404 and log the call as unknown.
                return null;
        }
    }

    // As UrlDecryptor expects: each character XOR the key's characters in turn, then Base64.
    static String encrypt(String plain, String key) {
        // Example: plain "ab" with key "k" gives characters 0x0A and 0x09 (0x61^0x6B, 0x62^0x6B),
        // which encode as "Cgk="; characters above 0x7F become several UTF-8 bytes before Base64.
        StringBuilder text = new StringBuilder(plain.length());
        for (int i = 0; i < plain.length(); i++) {
            text.append((char) (plain.charAt(i) ^ key.charAt(i % key.length())));
        }
        return Base64.getEncoder().encodeToString(text.toString().getBytes(StandardCharsets.UTF_8));
    }
}
