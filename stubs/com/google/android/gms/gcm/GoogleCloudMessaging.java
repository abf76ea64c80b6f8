// Stand-in for Google Cloud Messaging (play-services-gcm), which no registry serves. It hands out a
// registration id, kept for the app until unregister, and delivers nothing itself: push messages
// reach the app through its receiver, as the platform hands them in.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static final String PREFS = "com.google.android.gms.gcm";
    private static final String KEY_REGISTRATION_ID = "registration_id";

    private static GoogleCloudMessaging instance;

    private final SharedPreferences prefs;

    private GoogleCloudMessaging(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context);
        }
        return instance;
    }

    public synchronized String register(String... senderIds) throws IOException {
        String registrationId = prefs.getString(KEY_REGISTRATION_ID, null);
        if (registrationId == null) {
            registrationId = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_REGISTRATION_ID, registrationId).commit();
        }
        return registrationId;
    }

    public synchronized void unregister() throws IOException {
        prefs.edit().remove(KEY_REGISTRATION_ID).commit();
    }

    /** The type a GCM intent carries in its "message_type" extra; a plain message has none. */
    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra("message_type");
        return messageType != null ? messageType : "gcm";
    }
}
