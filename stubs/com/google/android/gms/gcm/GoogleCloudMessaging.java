/*
 * Stand-in for Google Play services' GoogleCloudMessaging (a push service that can't be had here):
 * it gives this installation a registration id, reaching no push service, and reads a received
 * push's type the way the service marks it.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /** This installation's registration id, made at its first registration and kept since. */
    public String register(String... senderIds) throws IOException {
        // The sender ids are ignored and nothing here throws IOException, unlike the real call,
        // which registers with the push service for those senders.
        SharedPreferences prefs = context.getSharedPreferences(GoogleCloudMessaging.class.getName(), Context.MODE_PRIVATE);
        String id = prefs.getString("registrationId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("registrationId", id).commit();
        }
        return id;
    }

    /** The type of a push received as com.google.android.c2dm.intent.RECEIVE; "gcm" for a plain message. */
    public String getMessageType(Intent intent) {
        if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
