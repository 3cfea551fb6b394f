/*
 * Stand-in for the com.nabinbhandari.android permissions library (not served by any registry
 * here): answers from the current grant state; asking the user is the host system's part.
 */
package com.nabinbhandari.android.permissions;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class Permissions {

    /** Options for the rationale and settings dialogs; callers here pass null. */
    public static class Options {
    }

    /**
     * Calls onGranted when every permission is granted, else onDenied with the ones that are not.
     */
    public static void check(Context context, String[] permissions, String rationale, Options options, PermissionHandler handler) {
        ArrayList<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            handler.onGranted();
        } else {
            handler.onDenied(context, denied);
        }
    }
}
