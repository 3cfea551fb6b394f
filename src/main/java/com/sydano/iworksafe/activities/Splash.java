/*
 * Makes the launch decision from the single reply of UpdateAsynTask, delivered to
 * onResponseReceived. No layout is set. The next screen depends only on comparing the server's
 * number with the installed versionCode. A higher server number shows the update dialog. Anything
 * else, including a reply that is missing or not a number, goes to SessionManager.checkLogin,
 * which opens Login or Web.
 */
package com.sydano.iworksafe.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.sydano.iworksafe.R;
import com.sydano.iworksafe.async.UpdateAsynTask;
import com.sydano.iworksafe.listeners.versionresponse;
import com.sydano.iworksafe.utilities.MyAlertDialog;
import com.sydano.iworksafe.utilities.SessionManager;

/**
 * Launcher: checks the app version with the backend, then opens Login or Web. A newer version
 * offers the store page instead.
 */
public class Splash extends AppCompatActivity implements versionresponse {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new UpdateAsynTask(this, this).execute();
    }

    @Override
    public void onResponseReceived(String response) {
        // latest stays 0 when the reply is null (String.valueOf gives "null") or not an integer.
        // The comparison below then fails, and start-up continues as if the app were up to date.
        int latest = 0;
        try {
            latest = Integer.parseInt(String.valueOf(response).trim());
        } catch (NumberFormatException e) {
            Log.e("Splash", "Version check: " + response);
        }
        int current = 0;
        try {
            // current stays 0 only if the package lookup fails. A positive server version would
            // then always count as newer.
            current = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Splash", e.getMessage());
        }
        // If the server says "9" and the installed versionCode is below 9, the dialog is shown. An
        // equal or lower number proceeds to sign-in.
        if (latest > current) {
            // The dialog cannot be cancelled and has only the update button. Splash finishes after
            // the store page opens, so leaving it means going through the update.
            new AlertDialog.Builder(this)
                    .setMessage(R.string.update_available)
                    .setCancelable(false)
                    .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MyAlertDialog.viewInBrowser(Splash.this, "https://play.google.com/store/apps/details?id=" + getPackageName());
                            finish();
                        }
                    }).show();
        } else {
            new SessionManager(this).checkLogin();
        }
    }
}
