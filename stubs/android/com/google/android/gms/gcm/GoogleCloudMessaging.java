/*
 * Stand-in for Google Play services' GoogleCloudMessaging, which cannot be had here. register
 * makes a registration id for this app, as the push service would, and keeps it.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging mInstance;
    private String registrationId;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new GoogleCloudMessaging();
        }
        return mInstance;
    }

    public synchronized String register(String... senderIds) throws IOException {
        if (registrationId == null) {
            registrationId = "APA91" + UUID.randomUUID().toString().replace("-", "");
        }
        return registrationId;
    }
}
