// Stand-in for the Freshchat support-chat SDK (not served): the identified user.
package com.freshchat.consumer.sdk;

public class FreshchatUser {
    String externalId;
    String restoreId;

    public String getRestoreId() {
        return restoreId;
    }
}
