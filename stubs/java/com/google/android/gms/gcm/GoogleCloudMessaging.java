/*
 * Stand-in for Google Play services' GoogleCloudMessaging (the push service).
 * This is a plain stand-in, not the real library: nothing connects to Google.
 * A push is delivered with the static deliver(Context, Bundle), which a test or
 * a stand-in server calls; it sends the ordered broadcast that the platform sends
 * for a push (action com.google.android.c2dm.intent.RECEIVE, message_type "gcm",
 * the push data as extras, e.g. "message" and "push_messages_id") to the app's
 * own package, where GcmBroadcastReceiver receives it.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_MESSAGE_TYPE = "message_type";

    private static final GoogleCloudMessaging INSTANCE = new GoogleCloudMessaging();

    public static GoogleCloudMessaging getInstance(Context context) {
        return INSTANCE;
    }

    /** The type of a received push, or null when the intent is not a push. */
    public String getMessageType(Intent intent) {
        if (!ACTION_RECEIVE.equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }

    /** Delivers one push message with the given data to the app of context. */
    public static void deliver(Context context, Bundle data) {
        Intent intent = new Intent(ACTION_RECEIVE);
        intent.setPackage(context.getPackageName());
        intent.putExtras(data);
        intent.putExtra(EXTRA_MESSAGE_TYPE, MESSAGE_TYPE_MESSAGE);
        context.sendOrderedBroadcast(intent, null);
    }
}
