/*
 * Stand-in for Google Cloud Messaging registration (not served here): register gives a new token
 * for this app and sender, as the real service does for a fresh install.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    public String register(String... senderIds) throws IOException {
        return context.getPackageName() + ":" + senderIds[0] + ":" + UUID.randomUUID();
    }
}
