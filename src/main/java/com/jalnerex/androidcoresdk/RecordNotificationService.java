/*
 * Uploads stored notification delivery logs as a GCM network task. onRunTask reads the endpoint
 * that buildEndpointBundle put into the task extras. It wraps every log string from
 * NotificationTracker in one JSON body, together with a client timestamp and two values read from
 * PersistentStore, and POSTs it asynchronously with OkHttp. The response callback saves the server
 * clock through DeltaTimer and clears the logs only when the server answers with success true, so
 * after any failure the logs stay for a later run.
 */
package com.jalnerex.androidcoresdk;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordNotificationService extends GcmTaskService {
    public static String logTag = "Rec/Notif";

    /**
     * Builds the extras used when scheduling this task; onRunTask reads the same "endpoint" key
     * back, so the two must stay in step.
     */
    public static Bundle buildEndpointBundle(String endpoint) {
        Bundle bundle = new Bundle();
        Log.d("Jordan", "endpoint is " + endpoint);
        bundle.putString("endpoint", endpoint);
        return bundle;
    }

    @Override
    public int onRunTask(TaskParams taskParams) {
        String endpoint = taskParams.getExtras().getString("endpoint");
        final ArrayList<String> logsAsString = NotificationTracker.getLogs(getApplicationContext());
        // With no logs there is nothing to send, and the method falls through to the result 2.
        if (logsAsString.size() > 0) {
            JSONObject json = new JSONObject();
            try {
                PersistentStore db = new PersistentStore(getApplicationContext());
                json.put("client_api_ts", System.currentTimeMillis() / 1000);
                JSONArray logs = new JSONArray();
                for (int i = 0; i < logsAsString.size(); i++) {
                    // Each stored log must itself be a JSON object string; one malformed entry
                    // throws JSONException, which skips the whole upload and returns 2.
                    logs.put(new JSONObject(logsAsString.get(i)));
                }
                json.put("notification_data", logs);
                json.put("mm_id", db.getString(PersistentStore.defaultTag, PersistentStore.mmIdKey, true));
                json.put("game_name", db.getString(PersistentStore.defaultTag, PersistentStore.gameNameKey, false));
                OkHttpClient client = new OkHttpClient();
                // The endpoint is used as the base, so an endpoint "E" posts to
                // "E/mmaadhar/recordNotifications".
                String recordNotificationUrl = endpoint + "/mmaadhar/recordNotifications";
                RequestBody body = RequestBody.create(MediaType.parse("application/json"), json.toString());
                Request request = new Request.Builder().url(recordNotificationUrl).method("POST", body).build();
                // This store is closed before the call is queued, so the callback, which runs
                // later on an OkHttp thread, opens its own store.
                db.close();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e(RecordNotificationService.logTag, "Failure while recording logs for notifications " + e);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            if (response != null && response.body() != null) {
                                //This is the date header for the response that we got from the server;
                                //a missing one reads as "", which fails to parse
                                String responseDate = response.header("Date", "");
                                // The pattern follows the HTTP Date header layout with English day
                                // and month names, which is why Locale.US is set; a zone name in
                                // the header text decides the parsed instant.
                                SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss zzz", Locale.US);
                                format.setTimeZone(TimeZone.getDefault());
                                Date serverDate = format.parse(responseDate);
                                PersistentStore db = new PersistentStore(getApplicationContext());
                                DeltaTimer dt = new DeltaTimer(db);
                                // The clock is saved before the body is read, so a ParseException
                                // here skips the success check and leaves the logs in place for
                                // the next run.
                                dt.saveDeltaTime(serverDate.getTime());
                                db.close();

                                JSONObject json = new JSONObject(response.body().string());
                                // getBoolean throws JSONException when "success" is missing; that
                                // exception is caught below, and the logs are kept.
                                boolean success = json.getBoolean("success");
                                if (success) {
                                    NotificationTracker.clearLogs(getApplicationContext());
                                    Log.d(logTag, "Successfully uploaded notification logs and deleted log entries");
                                } else {
                                    Log.e(logTag, "Response for uploading notification logs is false");
                                }
                            } else {
                                Log.e(logTag, "Uploading notification logs failed");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(logTag, "JSON Exception" + e);
                        } catch (ParseException p) {
                            p.printStackTrace();
                            Log.e(logTag, "DateTime Parse exception" + p);
                        }
                    }
                });
                // Returns as soon as the request is queued, before any server answer; the upload
                // outcome only decides whether the logs are cleared.
                return 0;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Reached when there are no logs or when building the JSON body threw.
        return 2;
    }
}
