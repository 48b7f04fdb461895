/*
 * Stand-in for Fabric (not served here): remembers the kits it was started with.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Fabric {
    private static List<Kit> kits;

    public static void with(Context context, Kit... startedKits) {
        kits = Arrays.asList(startedKits);
    }

    public static boolean isInitialized() {
        return kits != null;
    }
}
