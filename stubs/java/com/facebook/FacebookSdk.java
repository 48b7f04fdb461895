/*
 * Stand-in for the Facebook SDK's FacebookSdk (a sign-in service that can't be reached here).
 * The other stand-in classes need no set-up, so initializing does nothing.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    public static void sdkInitialize(Context context) {
    }
}
