// Stand-in for the Freshchat support-chat SDK (not served; the chat service is not rebuilt).
// It keeps the user and the unread count on the device, gives a user identified without a restore id
// a new one (announced afterwards by the local broadcast UserRestoreIdGenerated), and opens its screens as
// activity intents.
package com.freshchat.consumer.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Freshchat {
    private static Freshchat instance;
    private final Context context;
    FreshchatConfig config;
    final FreshchatUser user = new FreshchatUser();
    public final Map<String, String> userProperties = new HashMap<>();
    public int unreadCount;

    private Freshchat(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized Freshchat getInstance(Context context) {
        if (instance == null) {
            instance = new Freshchat(context);
        }
        return instance;
    }

    public void init(FreshchatConfig config) {
        this.config = config;
    }

    public void identifyUser(String externalId, String restoreId) {
        user.externalId = externalId;
        if (restoreId != null) {
            user.restoreId = restoreId;
            return;
        }
        user.restoreId = UUID.randomUUID().toString();
        // The service answers later, as the real one does after its round trip.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                LocalBroadcastManager.getInstance(context)
                        .sendBroadcast(new Intent("com.freshchat.consumer.sdk.UserRestoreIdGenerated"));
            }
        });
    }

    public FreshchatUser getUser() {
        return user;
    }

    public void setUserProperty(String key, String value) {
        userProperties.put(key, value);
    }

    public void getUnreadCountAsync(UnreadCountCallback callback) {
        callback.onResult(FreshchatCallbackStatus.STATUS_SUCCESS, unreadCount);
    }

    public static void showConversations(Context context) {
        show(context, "com.freshchat.consumer.sdk.CONVERSATIONS");
    }

    public static void showFAQs(Context context) {
        show(context, "com.freshchat.consumer.sdk.FAQS");
    }

    private static void show(Context context, String screen) {
        context.startActivity(new Intent(screen).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
