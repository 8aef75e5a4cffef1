// Stand-in for the Freshchat support-chat SDK (not served): the status of an asynchronous call.
package com.freshchat.consumer.sdk;

public enum FreshchatCallbackStatus {
    STATUS_SUCCESS,
    STATUS_ERROR
}
