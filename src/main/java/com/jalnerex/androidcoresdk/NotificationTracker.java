/*
 * Builds JSON tracking records for push notifications as they are sent, delivered, opened and
 * dismissed, and keeps each one as a row in PersistentStore under the "NotificationEvents" tag
 * until getLogs reads them back and clearLogs removes them. Sent events also record which payload
 * last used each numeric notification id, so a later send on that id can report the payload it
 * replaced; delivery removes that mapping. Separate flag rows hold the current remote and local
 * notification payloads, and scheduleTracking queues a one-off network task. Every helper opens
 * its own store and closes it before returning.
 */
package com.jalnerex.androidcoresdk;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationTracker {

  public static String logTag = "NotifTr";

  public static void logSentEvent(Context context, int id, String payload, String campaignName, String mmId, String reserved, String bundleIdentifier, String notificationPayload, String sdkVersion, long clientTs, boolean isLocal, long delay){
    try {
      JSONObject notificationTrack = new JSONObject();
      notificationTrack.put("notification_id", payload);
      notificationTrack.put("type", "sent");
      notificationTrack.put("campaign_name", campaignName);
      notificationTrack.put("mm_id", mmId);
      notificationTrack.put("platform", "GCM");
      notificationTrack.put("bundle_identifier", bundleIdentifier);
      notificationTrack.put("message_payload", notificationPayload);
      notificationTrack.put("is_local", isLocal);
      notificationTrack.put("app_version", sdkVersion);
      notificationTrack.put("client_ts", clientTs);
      // The override id must be read before storeEvent below records this payload for the id; in
      // the other order the lookup would find this payload itself and report "-".
      notificationTrack.put("override_notification_id", getOverrideId(context,payload ,Integer.toString(id)));
      storeEvent(context, payload, Integer.toString(id), "NotifOverwrite", "NotificationEvents");
      JSONObject extSent = new JSONObject();
      // Only local notifications carry a delay; remote ones send an empty object as client_ext.
      if(isLocal){
        extSent.put("delay", delay);
      }
      // client_ext holds the nested object serialized to a string, not a JSON object.
      notificationTrack.put("client_ext", extSent.toString());
      Log.d("Kestrel", "logging : " + notificationTrack.toString());
      // The key is payload plus "sent", e.g. "NotifLogs|p1sent" for payload "p1", so a second sent
      // event for the same payload replaces the earlier row through the (tag, key) primary key.
      storeLogEntry(context,notificationTrack.toString(), payload + "sent");
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public static void logDeliveredEvent(Context context, Object id, String payload,  boolean isAppForegrounded, long clientTs, boolean isLocal){
    try {
      JSONObject notificationTrack = new JSONObject();
      notificationTrack.put("notification_id", payload);
      notificationTrack.put("client_ts", clientTs);
      notificationTrack.put("type", "delivered");
      notificationTrack.put("is_app_foreground", isAppForegrounded);
      notificationTrack.put("is_local", isLocal);
      JSONObject extRecieved = new JSONObject();
      notificationTrack.put("client_ext", extRecieved.toString());
      Log.d("Kestrel", "logging : " + notificationTrack.toString());
      storeLogEntry(context,notificationTrack.toString(), payload + "delivered");
      PersistentStore store = new PersistentStore(context);
      // Drops the id-to-payload mapping so a later send on this id reports no override; a push
      // without a placement id has none. id.toString() must produce the same text as
      // Integer.toString(id) in logSentEvent, or the row is not found.
      if (id != null) store.deletePrefixedKey("NotificationEvents", "NotifOverwrite", id.toString());
      store.close();
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns "-" when id has no mapping or already maps to this payload, otherwise the payload
   * stored earlier. Example: id "7" mapped to "abc"; sending "xyz" on 7 yields "abc", sending
   * "abc" again yields "-". getStringMap returns null when the map has no rows, hence the null
   * check.
   */
  private static String getOverrideId(Context context, String payload, String id){
    PersistentStore store =  new PersistentStore(context);
    HashMap<String, String> idMap=store.getStringMap("NotificationEvents","NotifOverwrite");
    store.close();
    String val = "-";
    if(idMap != null){
      if(idMap.containsKey(id)){
        if(idMap.get(id).equals(payload)){
          val = "-";
        }
        else {
          val = idMap.get(id);
        }
      }
    }

    return val;
  }

  public static void logOpenedEvent(Context context,String payload, boolean isAppClicked, boolean isLocal, long clientTs){
    try {
      JSONObject notificationTrack = new JSONObject();
      notificationTrack.put("notification_id", payload);
      notificationTrack.put("type", "open");
      notificationTrack.put("client_ts", clientTs);
      notificationTrack.put("is_clicked", isAppClicked);
      notificationTrack.put("is_local", isLocal);
      JSONObject extOpened = new JSONObject();
      notificationTrack.put("client_ext", extOpened.toString());
      Log.d("Kestrel", "logging : " + notificationTrack.toString());
      storeLogEntry(context,notificationTrack.toString(), payload + "opened");
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public static void logDismissedEvent(Context context, String payload, boolean isLocal, long clientTs){
    try {
      JSONObject notificationTrack = new JSONObject();
      notificationTrack.put("notification_id", payload);
      notificationTrack.put("type", "dismiss");
      notificationTrack.put("client_ts", clientTs);
      notificationTrack.put("is_local", isLocal);
      JSONObject extDismiss = new JSONObject();
      notificationTrack.put("client_ext", extDismiss.toString());
      Log.d("Kestrel", "logging :" + notificationTrack.toString());
      storeLogEntry(context, notificationTrack.toString(), payload + "dismissed");
      BadgeManager badgeManager = new BadgeManager(context);
      badgeManager.setBadgeCount(1L, payload);

    } catch (JSONException e) {
      e.printStackTrace();
    }
  }


  /**
   * Queues a one-off task for RecordNotificationService with the endpoint in the extras built by
   * buildEndpointBundle. The task runs only on a connected network, within 0 to 86400 seconds (one
   * day) of scheduling. The fixed tag "NOTIFTRACKING" identifies it to GcmNetworkManager.
   */
  public static void scheduleTracking(Context context, String endpoint){
    Log.d("Kestrel", "task scheduled");
    Bundle extras = RecordNotificationService.buildEndpointBundle(endpoint);
    OneoffTask myTask = new OneoffTask.Builder()
      .setService(RecordNotificationService.class)
      .setExtras(extras)
      .setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)
      .setTag("NOTIFTRACKING")
      .setExecutionWindow(0, 86400)
      .build();


    GcmNetworkManager mGcmNetworkManager = GcmNetworkManager.getInstance(context);
    mGcmNetworkManager.schedule(myTask);

  }

  /**
   * Flags live unencrypted in the "NotificationFlags" tag. Clearing writes the marker "na" instead
   * of deleting the row, so the getter returns "na" after a clear, and null only if the flag was
   * never written.
   */
  public static void setNotificationFlag(Context context, String notificationPayload){
    setFlagValue(context, "NotificationFlag", "NotificationFlags", notificationPayload);
  }

  public static void clearNotificationFlag(Context context){
    setFlagValue(context, "NotificationFlag", "NotificationFlags", "na");
  }

  public static String getNotificationFlag(Context context){
    return getFlagValue(context, "NotificationFlag", "NotificationFlags");
  }

  /**
   * Uses the same scheme as the notification flag, under the key "LocalFlag".
   */
  public static void setLocalFlag(Context context, String notificationPayload){
    setFlagValue(context, "LocalFlag", "NotificationFlags", notificationPayload);
  }

  public static void clearLocalFlag(Context context){
    setFlagValue(context, "LocalFlag", "NotificationFlags", "na");
  }

  public static String getLocalFlag(Context context){
    return getFlagValue(context, "LocalFlag", "NotificationFlags");
  }

  /**
   * Appends the hex text of random ints until there are at least size characters, then cuts to
   * exactly size. Integer.toHexString drops leading zeros, so each int adds 1 to 8 characters. A
   * size of 0 gives "", and a negative size makes substring throw.
   */
  public static String randomHex(int size) {
    Random random = new Random();
    StringBuffer buffer = new StringBuffer();
    while (buffer.length() < size) {
      buffer.append(Integer.toHexString(random.nextInt()));
    }
    return buffer.toString().substring(0, size);
  }

  /**
   * Spans the full int range, negative values included.
   */
  public static int randomInt(){
    Random random = new Random();
    return random.nextInt();
  }



  /**
   * Note that getString takes the tag before the key, the reverse of setString's order of key,
   * value, tag.
   */
  private static void setFlagValue(Context context, String key, String tag, String payload){
    PersistentStore store = new PersistentStore(context);
    store.setString(key, payload, tag, false);
    store.close();
  }

  private static String getFlagValue(Context context, String key, String tag){
    PersistentStore store = new PersistentStore(context);
    String val = store.getString(tag, key, false);
    store.close();
    return val;
  }

  /**
   * The "NotifLogs|" prefix is what getLogs and clearLogs match; a row written without it is
   * invisible to both.
   */
  private static void storeLogEntry(Context context, String value, String key) {
    PersistentStore store =  new PersistentStore(context);
    store.setString("NotifLogs|" + key, value, "NotificationEvents", false);
    store.close();
  }

  /**
   * getValues takes the prefix first, then the tag. It returns the decoded JSON strings in the
   * order the query yields rows, or an empty list when there are none.
   */
  public static ArrayList<String> getLogs(Context context){
    PersistentStore store =  new PersistentStore(context);
    ArrayList<String> list = store.getValues("NotifLogs", "NotificationEvents");
    store.close();
    return list;
  }

  /**
   * Removes only the rows whose key starts with "NotifLogs|", leaving the NotifOverwrite id
   * mappings in place.
   */
  public static void clearLogs(Context context){
    PersistentStore store =  new PersistentStore(context);
    store.deleteByPrefix("NotificationEvents","NotifLogs");
    store.close();
  }

  /**
   * Stores value under key "<accessPrefix>|<key>" in tag.
   */
  private static void storeEvent(Context context, String value, String key, String accessPrefix, String tag){
    // Holds the NotifOverwrite id-to-payload map, which getOverrideId reads back through
    // getStringMap with the same prefix.
    PersistentStore store = new PersistentStore(context);
    store.setString(accessPrefix + "|" + key, value, tag, false);
    store.close();
  }
}
