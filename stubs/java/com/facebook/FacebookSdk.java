/*
 * Stand-in for the Facebook SDK's FacebookSdk (a sign-in service that can't be reached here).
 * It only keeps the application context that the other stand-in classes post their callbacks with.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static boolean isInitialized() {
        return applicationContext != null;
    }
}
