/*
 * Returns a device identifier and works it out only once, caching it through SessionManager so
 * that later calls, even after a restart, return the stored value. On Android 10 and above it
 * reads the ANDROID_ID setting. On older releases it prefers the telephony device ID and falls
 * back to ANDROID_ID when that is null or the call throws.
 */
package com.sydano.iworksafe.utilities;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

public class GetImeiNumber {
    private TelephonyManager telephonyManager;
    private String TAG = "IMEI NUMBER method";
    private Context context;

    public GetImeiNumber(Context context){
        this.context = context;
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public String getIMEI(){

        SessionManager session = new SessionManager(context);

        // Nothing saved reads as an empty string, which triggers a fresh lookup.
        if(session.getImei().isEmpty()){
            String deviceId;
            try{
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q){
                    deviceId = Settings.Secure.getString(context.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                } else {
                    if (telephonyManager.getDeviceId() != null) {
                        deviceId = telephonyManager.getDeviceId();
                    }  else
                        deviceId = Settings.Secure.getString(context.getContentResolver(),
                                Settings.Secure.ANDROID_ID);
                }
            }catch (Exception e){
                // An exception from the telephony call, such as a SecurityException when the
                // phone-state permission is missing, leads to the ANDROID_ID fallback.
                Log.e(TAG,e.getMessage());
                deviceId = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            }
            Log.d(TAG,deviceId);
            // Saving here fixes the source chosen on the first call until preferences are cleared.
            session.saveIMEI(deviceId);
            return deviceId;
        }else {
            Log.e(TAG,"getIMEI: from SP");
            return session.getImei();
        }
    }
}
