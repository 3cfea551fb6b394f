/*
 * Wraps one private SharedPreferences file that holds the login flag, user ID, device identifier
 * and a distancing radius, and sends the user to the Login or Web activity. All writes go through
 * a single editor created in the constructor. Most writers commit at once, while clearSession uses
 * apply. The navigation methods cast the context to AppCompatActivity so they can finish it, which
 * means they need an activity context.
 */
package com.sydano.iworksafe.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;

import com.sydano.iworksafe.activities.Login;
import com.sydano.iworksafe.activities.Web;

public class SessionManager {

    public static final String KEY_ID = "userid";
    public static final String KEY_IMEI = "device_id";
    public static final String KEY_RADIUS = "social_distancing_radius";

    private static final String PREF_NAME = "IWORKSAFE_SP";
    private static final String IS_LOGIN = "IsLoggedIn";
    private static final String PREF_IMEI = "DeviceApp";
    int PRIVATE_MODE = Context.MODE_PRIVATE;
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    Context _context;

    public SessionManager(Context context) {
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    //Login Session
    public void createLoginSession(String emp_id) {
        // Stores the flag and ID before starting Web, then finishes the calling activity.
        editor.putBoolean(IS_LOGIN, true);
        editor.putString(KEY_ID, emp_id);
        editor.commit();
        Intent i = new Intent(_context, Web.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        _context.startActivity(i);
        ((AppCompatActivity)_context).finish();
    }

    //IMEI
    public void saveIMEI(String id) {

        editor.putString(KEY_IMEI, id);
        editor.commit();
    }

    public String getImei() {
        return pref.getString(KEY_IMEI, "");
    }

    public String getUserID() {
        return pref.getString(KEY_ID, "");
    }

    public void putRadius(float r){
        editor.putFloat(KEY_RADIUS, r);
        editor.commit();
    }

    public float getKeyRadius(){
        // A radius that was never saved reads as 0.002.
        return pref.getFloat(KEY_RADIUS, 0.002f);
    }

    public void checkLogin() {
        Intent i;
        // Either branch starts the chosen activity with the same flags and then finishes the
        // current activity.
        if(!this.isLoggedIn()) {
          i = new Intent(_context, Login.class);
        }else {

            i = new Intent(_context, Web.class);
        }
        // Closing all the Activities from stack
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Add new Flag to start new Activity
        _context.startActivity(i);

        ((AppCompatActivity) _context).finish();

    }

    public void logoutUser() {
        // clear removes every key in the file, including the saved device identifier, so
        // GetImeiNumber will look it up again.
        editor.clear();
        editor.commit();

        Intent i = new Intent(_context, Login.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        _context.startActivity(i);

        ((AppCompatActivity) _context).finish();
    }

    public boolean isLoggedIn() {
        return pref.getBoolean(IS_LOGIN, false);
    }

    public void clearSession(){
        // Unlike logoutUser, this keeps the device identifier and radius and does not navigate.
        editor.putBoolean(IS_LOGIN, false);
        editor.putString(KEY_ID, "");
        editor.apply();
    }
}
