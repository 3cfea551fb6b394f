/*
 * Runs as a foreground service that turns BLE scan results into distance readings per device
 * address. The scan callback passes each result to onDeviceSeen. onDeviceSeen estimates metres
 * from RSSI, converts them to kilometres and averages the recent values. The first time a device's
 * mean falls within the session radius, it sends one report through SocialDistancingAsynTask and
 * posts an alert. The BluetoothBroadcastReceiver registered here reacts to adapter state changes.
 * onDestroy undoes the scan, the receiver and the foreground state.
 */
package com.sydano.iworksafe.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.sydano.iworksafe.R;
import com.sydano.iworksafe.activities.Web;
import com.sydano.iworksafe.async.SocialDistancingAsynTask;
import com.sydano.iworksafe.bean.DeviceBean;
import com.sydano.iworksafe.broadcast.BluetoothBroadcastReceiver;
import com.sydano.iworksafe.listeners.violation;
import com.sydano.iworksafe.utilities.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Foreground service that scans for Bluetooth LE devices, estimates each one's distance from its
 * signal strength and reports a device whose mean distance comes within the portal's radius.
 */
public class SocialDistancingService extends Service implements violation {

    private static final String TAG = "SocialDistancingService";
    /**
     * One channel serves both the ongoing foreground notification and the proximity alert.
     */
    private static final String CHANNEL_ID = "Social Distancing";
    /** Signal strength in dBm of a typical phone at one metre, and the free-space path loss exponent. */
    private static final int MEASURED_POWER = -59;
    private static final double PATH_LOSS = 2.0;
    /** How many recent distances are averaged per device. */
    private static final int RECENT_DISTANCES = 5;

    /**
     * Keyed by Bluetooth address. Entries are never removed, so isNotificationSent keeps each
     * device to one report for the life of this service instance.
     */
    private final HashMap<String, DeviceBean> devices = new HashMap<>();
    private final BluetoothBroadcastReceiver bluetoothReceiver = new BluetoothBroadcastReceiver();
    private SessionManager sessionManager;
    private BluetoothLeScanner scanner;

    /**
     * Forwards only the address and the RSSI. Every other field of the scan result is ignored.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onDeviceSeen(result.getDevice().getAddress(), result.getRssi());
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        sessionManager = new SessionManager(this);
        // ID 1 is the ongoing notification. Alerts use ID 3, so they appear beside it instead of
        // replacing it.
        startForeground(1, notification("Social distancing is on", "Scanning for nearby devices"));
        // The service test shows this receiver posting the Bluetooth-off notification, reporting
        // the state and stopping the service.
        registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter, or Bluetooth off, no scan starts and scanner stays null, which
        // onDestroy checks.
        if (adapter != null && adapter.isEnabled()) {
            scanner = adapter.getBluetoothLeScanner();
            scanner.startScan(scanCallback);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed. onCreate then
        // starts scanning again.
        return START_STICKY;
    }

    /**
     * Keeps the device's recent distances in kilometres, the unit of the stored radius, and reports
     * it once when their mean comes within the radius.
     */
    private void onDeviceSeen(String address, int rssi) {
        DeviceBean bean = devices.get(address);
        if (bean == null) {
            bean = new DeviceBean();
            bean.deviceID = address;
            bean.user = sessionManager.getUserID();
            bean.startTime = System.currentTimeMillis();
            bean.distances = new ArrayList<>();
            devices.put(address, bean);
        }
        // This is the log-distance model: d = 10^((P − RSSI)/(10n)) metres, divided by 1000. At
        // RSSI −59 the result is 10^0 = 1 m, or 0.001 km. At −90 it is 10^(31/20) ≈ 35.5 m, or
        // 0.0355 km.
        double distance = Math.pow(10, (MEASURED_POWER - rssi) / (10 * PATH_LOSS)) / 1000;
        bean.distances.add(distance);
        // Only the newest five readings are kept; the oldest is dropped first.
        if (bean.distances.size() > RECENT_DISTANCES) {
            bean.distances.remove(0);
        }
        bean.currentTime = System.currentTimeMillis();
        double mean = bean.getMeanDistance();
        bean.currDistance = String.valueOf(mean);
        // Averaging delays the decision. After one −90 reading and four −59 readings the mean is
        // about (0.0355 + 4 × 0.001)/5 ≈ 0.0079 km. Only when a sixth reading pushes the −90 out
        // does the mean fall to 0.001 km.
        if (!bean.isNotificationSent && mean <= sessionManager.getKeyRadius()) {
            // The flag is set before the report is built. A JSON error or a failed send is
            // therefore not retried for this device.
            bean.isNotificationSent = true;
            try {
                JSONObject report = new JSONObject();
                report.put("EmpID", bean.user);
                report.put("DeviceID", bean.deviceID);
                report.put("Distance", bean.currDistance);
                // The reply comes back to reportSocialDistancingViolation on this service.
                new SocialDistancingAsynTask(this, this).execute(report.toString());
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(3,
                    notification("Maintain social distance !", "A device is closer than the safe distance."));
        }
    }

    @Override
    public void reportSocialDistancingViolation(String response) {
        // The reply is only logged. Success or failure changes no state.
        Log.e(TAG, "reportSocialDistancingViolation: " + response);
    }

    private Notification notification(String title, String text) {
        // Notification channels exist only from Android 8. The channel is created before every
        // notification is built, so it exists before the first post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Social Distancing", NotificationManager.IMPORTANCE_HIGH);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Both notifications use request code 1 and the same Web intent, so they share one
        // PendingIntent that opens Web.
        PendingIntent open = PendingIntent.getActivity(this, 1, new Intent(this, Web.class), 0);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.new_icon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(open)
                .build();
    }

    @Override
    public void onDestroy() {
        // With Bluetooth already off the scan has ended, and stopScan would throw.
        if (scanner != null && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            scanner.stopScan(scanCallback);
        }
        // Pairs with the registration in onCreate. The receiver is unregistered whether or not a
        // scan ever started.
        unregisterReceiver(bluetoothReceiver);
        // Passing true also removes notification 1.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
