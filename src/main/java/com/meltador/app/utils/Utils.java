package com.meltador.app.utils;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.util.UUID;

/**
 * Small helpers for storage, device identity, the keyboard and the launcher badge.
 */
public class Utils {

    /**
     * Makes the directory and its parents; with bClear the files already in it are deleted.
     */
    public static boolean CreateWorkDirectories(String path, boolean bClear) {
        File dir = new File(path);
        if (bClear && dir.isDirectory()) {
            File[] files = dir.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                files[i].delete();
            }
        }
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * A stable id for this device, made from its Android id.
     */
    public static String getDeviceUUID(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return UUID.nameUUIDFromBytes(String.valueOf(androidId).getBytes()).toString();
    }

    public static void showKeyboard(Context context, boolean bShow, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (bShow) {
            view.requestFocus();
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Announces the count to the launcher with the badge broadcast that launchers listen for.
     */
    public static void setBadgeToAppIcon(Context context, int count) {
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launcher != null && launcher.getComponent() != null) {
            intent.putExtra("badge_count_class_name", launcher.getComponent().getClassName());
        }
        context.sendBroadcast(intent);
    }
}
