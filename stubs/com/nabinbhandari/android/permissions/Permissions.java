/*
 * Stand-in for the com.nabinbhandari.android permissions library (not served by any registry
 * here): answers from the current grant state at once, and asks the system for the missing ones;
 * the user's answer counts from the next check on.
 */
package com.nabinbhandari.android.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class Permissions {

    /** Options for the rationale and settings dialogs; callers here pass null. */
    public static class Options {
    }

    /**
     * Calls onGranted when every permission is granted, else asks for the missing ones and calls
     * onDenied with them.
     */
    public static void check(Context context, String[] permissions, String rationale, Options options, PermissionHandler handler) {
        // Rationale and options go unused here; the library shows the rationale before asking.
        ArrayList<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            handler.onGranted();
        } else {
            if (context instanceof Activity) {
                ActivityCompat.requestPermissions((Activity) context, denied.toArray(new String[0]), 0);
            }
            handler.onDenied(context, denied);
        }
    }
}
