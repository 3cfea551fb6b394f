/*
 * Tests the Web activity under Robolectric with E1001 signed in. Each test opens Web through open,
 * then feeds portal URLs to its WebViewClient and checks what follows: loaded pages, started
 * activities and services, dialogs, toasts, alarms and backend records. readyToScan sets up
 * location permissions, Bluetooth, GPS with a known position and a geocoder answer. Setup that Web
 * reads while starting, such as installed packages, disclosure preferences or notification extras,
 * must come before open.
 */
package com.sydano.iworksafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import backend.CompanyBackend;

import com.sydano.iworksafe.activities.Login;
import com.sydano.iworksafe.activities.Web;
import com.sydano.iworksafe.broadcast.TimerBroadcast;
import com.sydano.iworksafe.services.SocialDistancingService;
import com.sydano.iworksafe.utilities.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Web, the portal screen, opened as the app opens it, with its navigation rules and dialogs. */
@Config(shadows = WebTest.FixedGeocoder.class)
public class WebTest extends BackendTest {
    /**
     * Every expected URL is built on this base, so it must match the address Web loads.
     */
    private static final String PORTAL = "https://portal.example/iworksafe/IworkSafe/";
    /**
     * Granted together by readyToScan. Web is expected to ask for fine location first when it
     * opens.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};

    /** Robolectric's Geocoder answers per instance; the app makes its own, so this one answers for all. */
    @Implements(Geocoder.class)
    public static class FixedGeocoder {
        /**
         * Static, so one answer serves every Geocoder instance the app creates. It stays null
         * until readyToScan sets it.
         */
        static List<Address> addresses;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Ignores the coordinates and maxResults and returns the prepared list.
            return addresses;
        }
    }

    private Application app;
    private Web web;
    private WebView webView;

    @Before
    public void signIn() {
        app = RuntimeEnvironment.getApplication();
        // The userid written here appears as key=E1001 in the portal URLs.
        app.getSharedPreferences("IWORKSAFE_SP", Context.MODE_PRIVATE).edit()
                .putBoolean("IsLoggedIn", true).putString("userid", "E1001").commit();
    }

    private void open(Intent intent) throws Exception {
        // Idling the looper runs work posted during start-up. finishTasks lets start-up tasks,
        // such as push token registration, reach the backend.
        web = Robolectric.buildActivity(Web.class, intent).setup().get();
        webView = web.findViewById(R.id.main_webview);
        shadowOf(Looper.getMainLooper()).idle();
        finishTasks();
    }

    private boolean follow(String url) {
        // Calls Web's client directly. A true result means Web handled the URL itself instead of
        // letting the WebView load it.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        return client.shouldOverrideUrlLoading(webView, url);
    }

    /** Permissions granted, Bluetooth on, GPS on with a fix and an address for it. */
    private void readyToScan() {
        shadowOf(app).grantPermissions(LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(19.07);
        fix.setLongitude(72.87);
        // The last known GPS position is where GPSTracker takes its first position, so the geotag
        // carries LAT 19.07.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, "Bandra Kurla Complex, Mumbai");
        // This line becomes the geotag's Address field.
        FixedGeocoder.addresses = Collections.singletonList(address);
    }

    private View exitDialogButton(int id) {
        // The exit dialog uses a custom layout, so its buttons are looked up by ID.
        return ShadowAlertDialog.getLatestAlertDialog().findViewById(id);
    }

    @Test
    public void openingLoadsHomePageAndRegistersThePushToken() throws Exception {
        open(new Intent(app, Web.class));
        assertEquals(PORTAL + "HomePage.aspx?key=E1001", shadowOf(webView).getLastLoadedUrl());
        Map<String, String> token = CompanyBackend.records("FirebaseInsert").get(0);
        assertEquals("E1001", token.get("EmpID"));
        assertFalse(token.get("FirebaseID").isEmpty());
        assertTrue(shadowOf(web).getLastRequestedPermission().requestedPermissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION));
        View progress = web.findViewById(R.id.main_progressBar);
        // Progress below 100 keeps the bar visible; 100 hides it.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void linksGoOutOrEndTheSessionAsThePortalSays() throws Exception {
        open(new Intent(app, Web.class));
        // A link outside the portal is handed to another app as a VIEW intent for the same URL.
        assertTrue(follow("https://example.org/news"));
        assertEquals("https://example.org/news", shadowOf(app).getNextStartedActivity().getDataString());

        // RedirectOutsideApp.aspx is opened outside as the whole portal URL, not just the msg
        // value.
        follow(PORTAL + "RedirectOutsideApp.aspx?msg=https://example.org/form");
        Intent out = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals(PORTAL + "RedirectOutsideApp.aspx?msg=https://example.org/form", out.getDataString());

        // Without the named app installed, the request opens that package's market page.
        follow(PORTAL + "HomePage.aspx?Open=Arogysetu");
        assertEquals("market://details?id=nic.goi.aarogyasetu", shadowOf(app).getNextStartedActivity().getDataString());

        // Reaching the portal's Login page offers the exit dialog instead of navigating.
        follow(PORTAL + "Login.aspx");
        assertNotNull(exitDialogButton(R.id.custom_dialog_yes_btn));

        // InvalidUser with a message other than Sessionout clears the session and returns to
        // Login.
        follow(PORTAL + "InvalidUser.aspx?msg=Invalied");
        assertEquals(Login.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(new SessionManager(web).isLoggedIn());
    }

    @Test
    public void aarogyaSetuOpensWhenInstalled() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("nic.goi.aarogyasetu");
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = "nic.goi.aarogyasetu";
        shadowOf(app.getPackageManager()).installPackage(info);
        // Registers a launcher activity for the package, so the launch intent resolves and the app
        // itself opens instead of the market page.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, new android.content.pm.ResolveInfo() {{
            activityInfo = new android.content.pm.ActivityInfo();
            activityInfo.packageName = "nic.goi.aarogyasetu";
            activityInfo.name = "nic.goi.aarogyasetu.Main";
        }});
        open(new Intent(app, Web.class));
        follow(PORTAL + "HomePage.aspx?Open=Arogysetu");
        assertEquals("nic.goi.aarogyasetu", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void sessionOutEndsTheApp() throws Exception {
        open(new Intent(app, Web.class));
        SecurityManager none = System.getSecurityManager();
        // Turns System.exit into a SecurityException that carries its status. The empty
        // checkPermission lets every other check pass. The earlier manager is restored in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        String exited = null;
        try {
            follow(PORTAL + "InvalidUser.aspx?msg=Sessionout");
        } catch (SecurityException e) {
            exited = e.getMessage();
        } finally {
            System.setSecurityManager(none);
        }
        // A session-out must finish Web and exit with status 0.
        assertEquals("exit 0", exited);
        assertTrue(web.isFinishing());
    }

    @Test
    public void requestStatusOnAfterConsentGeotagsAndStartsTheService() throws Exception {
        readyToScan();
        open(new Intent(app, Web.class));
        // The radius is divided by 100 when stored: radius=25 becomes 0.25, the value the service
        // compares its mean distance against.
        follow(PORTAL + "RequestStatus.aspx?msg=ON&radius=25&key=E1001");
        assertEquals(0.25f, new SessionManager(web).getKeyRadius(), 0.0001f);
        // The consent button on the disclosure dialog continues the start.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.uc_iagree_btn).performClick();
        finishTasks();
        assertEquals(SocialDistancingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Map<String, String> geotag = CompanyBackend.records("IworkSafe_GeoTagging").get(0);
        assertEquals("E1001", geotag.get("EmpID"));
        assertEquals("19.07", geotag.get("LAT"));
        assertEquals("Bandra Kurla Complex, Mumbai", geotag.get("Address"));
        // After consent showDiscl becomes "false", so later requests skip the disclosure.
        assertEquals("false", app.getSharedPreferences("MyPermDiscl", Context.MODE_PRIVATE).getString("showDiscl", ""));
    }

    @Test
    public void requestStatusOnWithoutGpsOrPermissionsDoesNotScan() throws Exception {
        readyToScan();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, consent only shows "Turn on Location !" and starts no service.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        open(new Intent(app, Web.class));
        follow(PORTAL + "RequestStatus.aspx?msg=ON");
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.uc_iagree_btn).performClick();
        assertEquals("Turn on Location !", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        // With background location denied, nothing starts and showDiscl is left at "true", so the
        // disclosure comes back.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        follow(PORTAL + "RequestStatus.aspx?msg=ON");
        finishTasks();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("true", app.getSharedPreferences("MyPermDiscl", Context.MODE_PRIVATE).getString("showDiscl", ""));
    }

    @Test
    public void bluetoothNotificationOpensRequestStatusOn() throws Exception {
        readyToScan();
        // Marks the disclosure as accepted, so opening Web can go straight to starting the
        // service.
        app.getSharedPreferences("MyPermDiscl", Context.MODE_PRIVATE).edit().putString("showDiscl", "false").commit();
        // ID 2 is the extra carried by the Bluetooth-off notification. Opening Web with it loads
        // RequestStatus ON and starts scanning again.
        open(new Intent(app, Web.class).putExtra("NOTIFICATION_ID", 2));
        assertEquals(PORTAL + "RequestStatus.aspx?msg=ON&key=E1001", shadowOf(webView).getLastLoadedUrl());
        assertEquals(SocialDistancingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void bluetoothThatStaysOffIsNotRetriedForever() throws Exception {
        readyToScan();
        app.getSharedPreferences("MyPermDiscl", Context.MODE_PRIVATE).edit().putString("showDiscl", "false").commit();
        open(new Intent(app, Web.class));
        // Bluetooth is switched off after start-up, so the ON request has to try enabling it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        follow(PORTAL + "RequestStatus.aspx?msg=ON");
        assertEquals("Turning the Bluetooth On.", ShadowToast.getTextOfLatestToast());
        // Holds the adapter off in case the enable request turned the shadow adapter on. After
        // three seconds the app gives up with a toast and starts nothing.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertEquals("Turn on Bluetooth !", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void requestStatusOffStopsTheRunningService() throws Exception {
        open(new Intent(app, Web.class));
        android.app.ActivityManager.RunningServiceInfo running = new android.app.ActivityManager.RunningServiceInfo();
        running.service = new android.content.ComponentName(app, SocialDistancingService.class);
        // Lists the service as running, which is what the OFF request checks before stopping it.
        shadowOf((android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        follow(PORTAL + "RequestStatus.aspx?msg=OFF");
        assertEquals(SocialDistancingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void backGoesHomeFromRequestStatusThenOffersExit() throws Exception {
        open(new Intent(app, Web.class));
        // These history entries let onBackPressed find RequestStatus. Back from it loads
        // HomePage.aspx without a key and leaves no history. The next back offers the exit dialog,
        // where No only dismisses it and Yes finishes Web.
        shadowOf(webView).pushEntryToHistory(PORTAL + "HomePage.aspx?key=E1001");
        follow(PORTAL + "RequestStatus.aspx?msg=OFF");
        shadowOf(webView).pushEntryToHistory(PORTAL + "RequestStatus.aspx?msg=OFF");
        web.onBackPressed();
        assertEquals(PORTAL + "HomePage.aspx", shadowOf(webView).getLastLoadedUrl());
        assertFalse(webView.canGoBack());

        web.onBackPressed();
        exitDialogButton(R.id.custom_dialog_no_btn).performClick();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(web.isFinishing());

        web.onBackPressed();
        exitDialogButton(R.id.custom_dialog_yes_btn).performClick();
        assertTrue(web.isFinishing());
    }

    @Test
    public void stopTimerAndLocationPromptsWorkWhenCalled() throws Exception {
        open(new Intent(app, Web.class));
        // The alarm must fire at the next 18:00 within a day. At 19:30 that is 18:00 the next day,
        // 22.5 hours ahead. It is a broadcast to TimerBroadcast.
        web.setSocialDistancingStopTimer();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(18, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        assertTrue(alarm.getTriggerAtMs() - System.currentTimeMillis() <= 24 * 3600 * 1000L);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(TimerBroadcast.class.getName(), fired.getComponent().getClassName());
        assertTrue(shadowOf(alarm.operation).isBroadcastIntent());

        // The positive button opens the system location settings.
        web.displayPromptForEnablingGPS(web);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // The disclosure's positive button must send a new permission request, which assertNotSame
        // shows by comparing it with the one made at start-up.
        Object askedAtStart = shadowOf(web).getLastRequestedPermission();
        web.displayDsclForEnablingGPS(web);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(askedAtStart, shadowOf(web).getLastRequestedPermission());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(web).getLastRequestedPermission().requestedPermissions[0]);
    }
}
