package com.sydano.iworksafe.utilities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class MyAlertDialog {

    /**
     * Opens the URL in whatever app handles it, usually the browser; with none, it is only logged.
     */
    public static void viewInBrowser(Context context, String url) {
        try {
            // Starting an activity from a context that is not an Activity needs
            // FLAG_ACTIVITY_NEW_TASK. The callers shown pass activities.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // The caller goes on either way. Splash still finishes after this.
            Log.e("MyAlertDialog", "No application to open URL: " + url);
        }
    }
}
