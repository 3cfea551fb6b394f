/*
 * On each broadcast it logs receipt, then logs a second message if SocialDistancingService appears
 * among the running services. It does not stop the service itself.
 */
package com.sydano.iworksafe.broadcast;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sydano.iworksafe.services.SocialDistancingService;

public class TimerBroadcast extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("Timer", "onReceive: " );

        if (isDistancingServiceRunning(context))
            Log.e("Timer", "onReceive: Killed");
    }
    /**
     * Scans ActivityManager's running services and compares class names. On Android O and later
     * this list covers only the app's own services, which is enough for this check.
     */
    private boolean isDistancingServiceRunning(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (SocialDistancingService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
