/*
 * Tests SocialDistancingService under Robolectric against the company backend. The @Before signs
 * in E1001, switches the shadow Bluetooth adapter on and creates the service, so each test starts
 * with one live scan callback. seen() pushes fake scan results through that callback. Reports,
 * which go out through AsyncTasks, are checked after finishTasks. bluetoothTurnedOff drives the
 * registered receiver through a real state-change broadcast.
 */
package com.sydano.iworksafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import backend.CompanyBackend;

import com.sydano.iworksafe.activities.Web;
import com.sydano.iworksafe.broadcast.BluetoothBroadcastReceiver;
import com.sydano.iworksafe.services.SocialDistancingService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** The distancing service and the Bluetooth-off receiver that it registers. */
public class ServiceTest extends BackendTest {
    private Application app;
    private BluetoothAdapter adapter;
    private ServiceController<SocialDistancingService> service;

    @Before
    public void startService() {
        app = RuntimeEnvironment.getApplication();
        // The stored user ID is copied into every report's EmpID.
        app.getSharedPreferences("IWORKSAFE_SP", Context.MODE_PRIVATE).edit()
                .putBoolean("IsLoggedIn", true).putString("userid", "E1001").commit();
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth must be on before create(), or onCreate starts no scan and scans() would be
        // empty.
        shadowOf(adapter).setEnabled(true);
        service = Robolectric.buildService(SocialDistancingService.class).create();
    }

    /**
     * The callbacks registered with the shadow scanner. After create() this set holds exactly the
     * service's own callback.
     */
    private Set<ScanCallback> scans() {
        return shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks();
    }

    private void seen(String address, int rssi) {
        // Builds a scan result for the address and RSSI and hands it to the service's callback, as
        // a real scan would.
        scans().iterator().next().onScanResult(0, new ScanResult(adapter.getRemoteDevice(address), null, rssi, 0));
    }

    private boolean receiverRegistered() {
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver instanceof BluetoothBroadcastReceiver) {
                return true;
            }
        }
        return false;
    }

    private void bluetoothTurnedOff() throws Exception {
        // The adapter is disabled before the broadcast, so any code that checks the adapter sees
        // it off. The looper is idled to deliver the broadcast, and finishTasks lets the status
        // report reach the backend.
        shadowOf(adapter).setEnabled(false);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        finishTasks();
    }

    @Test
    public void runsInTheForegroundAndScans() {
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertEquals(1, scans().size());
        assertTrue(receiverRegistered());
    }

    @Test
    public void aDeviceWithinTheRadiusIsReportedOnceAndAlerted() throws Exception {
        seen("AA:BB:CC:DD:EE:01", -59);
        seen("AA:BB:CC:DD:EE:02", -90);
        // The second −59 reading from 01 comes after its report, so the flag blocks a second one.
        // Device 02 at −90 averages about 0.0355 km and is not reported.
        seen("AA:BB:CC:DD:EE:01", -59);
        finishTasks();
        List<Map<String, String>> reports = CompanyBackend.records("getDistances");
        assertEquals(1, reports.size());
        assertEquals("E1001", reports.get(0).get("EmpID"));
        assertEquals("AA:BB:CC:DD:EE:01", reports.get(0).get("DeviceID"));
        // A −59 reading is 1 metre, recorded as 0.001 km.
        assertEquals(0.001, Double.parseDouble(reports.get(0).get("Distance")), 1e-9);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(3));
    }

    @Test
    public void theMeanOfRecentDistancesDecides() throws Exception {
        // A mean of about 0.018 km from one far and one near reading is not reported.
        seen("AA:BB:CC:DD:EE:03", -90);
        seen("AA:BB:CC:DD:EE:03", -59);
        finishTasks();
        assertTrue(CompanyBackend.records("getDistances").isEmpty());
        // The fifth added reading pushes the −90 out of the five kept, and only then does the mean
        // reach 0.001 km.
        for (int i = 0; i < 5; i++) {
            seen("AA:BB:CC:DD:EE:03", -59);
        }
        finishTasks();
        assertEquals(1, CompanyBackend.records("getDistances").size());
    }

    @Test
    public void bluetoothOffNotifiesReportsAndStopsTheService() throws Exception {
        bluetoothTurnedOff();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification off = shadowOf(notifications).getNotification(2);
        assertEquals("Bluetooth turned off!", shadowOf(off).getContentTitle());
        Intent reopen = shadowOf(off.contentIntent).getSavedIntent();
        assertEquals(Web.class.getName(), reopen.getComponent().getClassName());
        assertEquals(2, reopen.getIntExtra("NOTIFICATION_ID", 0));
        assertEquals("OFF", CompanyBackend.records("BluetoothStatus").get(0).get("statusofdevice"));
        // The receiver stops the whole service, not just the scan.
        assertEquals(SocialDistancingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void bluetoothOffIsNotReportedForASignedOutUser() throws Exception {
        // Clearing the preferences signs the user out. Bluetooth-off must then stop the service
        // without reporting.
        app.getSharedPreferences("IWORKSAFE_SP", Context.MODE_PRIVATE).edit().clear().commit();
        bluetoothTurnedOff();
        assertTrue(CompanyBackend.records("BluetoothStatus").isEmpty());
        assertNotNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void stoppingEndsTheScanAndUnregistersTheReceiver() {
        // Bluetooth is still on here, so onDestroy takes the stopScan branch.
        service.destroy();
        assertTrue(scans().isEmpty());
        assertFalse(receiverRegistered());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }
}
