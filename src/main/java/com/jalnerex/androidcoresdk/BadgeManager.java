/*
 * Keeps a launcher badge count in PersistentStore and mirrors it onto the app icon through
 * ShortcutBadger. addNotification raises the count once per new notification tag and records the
 * tag, setBadgeCount lowers it and drops the matching record, and clearBadge wipes both. Each of
 * these store accesses opens and closes its own PersistentStore. refreshBadge turns the stored
 * count into a badge: the -10 default means no value, positive counts are shown, and zero or other
 * negatives clear everything.
 */
package com.jalnerex.androidcoresdk;

import android.app.Notification;
import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

public class BadgeManager {
    Notification notification = null;
    Context context;
    PersistentStore store;
    /**
     * Passed as the flag to every badge-count store call.
     */
    boolean persist = false;

    public BadgeManager(Context context) {

        this.context = context;
    }

    public BadgeManager(Context context, Notification notification) {

        this.context = context;
        this.notification = notification;
    }

    private void refreshBadge() {
        PersistentStore store = new PersistentStore(context);
        long badgeState = store.getLong("Badge", "BadgeCount", persist, -10L);
        store.close();
        //persistent store returns -10 if there is no value for such key

        if (badgeState == -10L) {
            removeBadge();
        } else if (badgeState > 0) {
            // If applying the count fails and a notification was supplied, the count is attached
            // to that notification instead; exceptions from that path are only logged.
            if (!ShortcutBadger.applyCount(context, (int)badgeState)) {
                if (notification != null) {
                    try {
                        ShortcutBadger.applyNotification(context, notification, (int)badgeState);
                    } catch (Exception e) {
                        Log.d("badger mi exception", String.valueOf(e.getMessage()));
                    }
                }
            }
        } else {
            // A count of zero or below, other than the -10 default, clears the stored count and
            // all notification records, not just the icon.
            clearBadge();
        }
    }

    private void removeBadge() {
        ShortcutBadger.removeCount(context);
    }

    public void addNotification(long increment, String storeId, String notifTag) {
        store = new PersistentStore(context);
        HashMap<String, String> eventsList = store.getStringMap("NotificationEvents", "NotifIds");
        // A tag already present in the events map is not counted again, but its record is still
        // rewritten below with the new storeId.
        if (eventsList == null || !eventsList.containsKey(notifTag)) {
            // increment badge count because the notification uuid is not already in the persistent store
            store.incrementLong("Badge", "BadgeCount", persist, increment, -10L);
            refreshBadge();
        }
        store.close();
        putNotificationEvent(context, storeId, notifTag, "NotifIds", "NotificationEvents");
    }

    public void setBadgeCount(long decrement, String dataToAdd) {
        store = new PersistentStore(context);
        // The decrement also passes -10 as the default for a missing count.
        store.decrementLong("Badge", "BadgeCount", persist, decrement, -10L);
        store.close();
        removeNotificationEvent(context, dataToAdd, "NotifIds", "NotificationEvents");
        refreshBadge();
    }

    public void clearBadge() {
        store = new PersistentStore(context);
        store.deleteKey("Badge", "BadgeCount", persist);
        store.deleteByPrefix("NotificationEvents", "NotifIds");
        store.close();
        removeBadge();
    }

    /**
     * Stores data under the key built as key|mapKey in mapName; with the callers' arguments, a tag
     * t becomes NotifIds|t holding the storeId.
     */
    private static void putNotificationEvent(Context context, String data, String mapKey, String key, String mapName) {
        PersistentStore store = new PersistentStore(context);
        store.setString(key + "|" + mapKey, data, mapName, false);
        store.close();
    }


    /**
     * Finds the map key whose value equals data, taking the last match if several share it, and
     * deletes that entry.
     */
    private static void removeNotificationEvent(Context context, String data, String key, String mapName) {
        PersistentStore store = new PersistentStore(context);
        HashMap<String, String> eventsList = store.getStringMap(mapName, key);
        String mapKey = null;
        if (eventsList != null) {
            for (Map.Entry<String, String> entry : eventsList.entrySet()) {
                String mKey = entry.getKey();
                String value = entry.getValue();
                if (value.equals(data)) {
                    mapKey = mKey;
                }
            }
        }
        store.deletePrefixedKey(mapName, key, mapKey);
        store.close();
    }
}
