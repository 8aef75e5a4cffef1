// Stand-in for the Freshchat support-chat SDK (not served): answer of getUnreadCountAsync.
package com.freshchat.consumer.sdk;

public interface UnreadCountCallback {
    void onResult(FreshchatCallbackStatus status, int count);
}
