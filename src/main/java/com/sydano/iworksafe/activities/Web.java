/*
 * Hosts the portal's pages in a WebView and turns certain portal navigations into native actions:
 * logging out, starting or stopping SocialDistancingService, leaving the app, or opening another
 * app. Every navigation goes through CustomWebViewClient.shouldOverrideUrlLoading. It records
 * currentUrl, which onBackPressed reads to decide between going home, going back or asking to log
 * out. Starting tracking goes through a consent dialog, a location permission request, a Bluetooth
 * check and then validScanning, in that order. The showDiscl value in the MyPermDiscl preferences
 * decides whether the consent dialog comes first. onCreate registers the messaging token, builds
 * the location API client, asks for location permission and loads the first page.
 */
package com.sydano.iworksafe.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.sydano.iworksafe.R;
import com.sydano.iworksafe.async.FirebaseAsynTask;
import com.sydano.iworksafe.async.GetAddressEmusterAsyncTask;
import com.sydano.iworksafe.broadcast.TimerBroadcast;
import com.sydano.iworksafe.listeners.geotagging;
import com.sydano.iworksafe.services.SocialDistancingService;
import com.sydano.iworksafe.utilities.MyAlertDialog;
import com.sydano.iworksafe.utilities.SessionManager;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Implementing geotagging lets this activity receive a response string through
 * onGeoTaggingResponse.
 */
public class Web extends AppCompatActivity implements geotagging {

    private static final String TAG = Web.class.getName();
    /**
     * Disclosure text shown by both GPS dialog methods below; it is assigned in onCreate, so it is
     * null before that runs.
     */
    private String message;
    AlertDialog.Builder builder;

    WebView mWebView;
    ProgressBar progressBar;
    CustomWebViewClient customWebViewClient;
    /**
     * currentUrl starts empty and is written by shouldOverrideUrlLoading and onBackPressed; with
     * an empty value neither back-press prefix test matches. previousUrl is only initialised to
     * empty.
     */
    String intentUrl, currentUrl, previousUrl;
    private SessionManager sessionManager;

    /**
     * Kept as a field so the consent button's click handler can dismiss the dialog that was built
     * after the handler was attached; it is replaced each time the consent dialog is built.
     */
    private android.app.AlertDialog discl_alertDialog;

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume called ");
    }

    @SuppressLint({"SetJavaScriptEnabled", "WrongViewCast", "JavascriptInterface"})
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        mWebView = findViewById(R.id.main_webview);
        progressBar = findViewById(R.id.main_progressBar);
        sessionManager = new SessionManager(this);
        message = "This application collects location data to alert users on violation of " +
                "social distancing norms even if the application is closed or not in use.";

        // Runs asynchronously. On failure it logs and stops, so no topic subscription and no token
        // upload happen for this launch. On success it subscribes to the "all" topic and passes
        // the user id, then the token, to FirebaseAsynTask.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                if (!task.isSuccessful()) {
                    Log.e(TAG, "getInstanceId FCM Failed", task.getException());
                    return;
                }
                String token = task.getResult().getToken();
                FirebaseMessaging.getInstance().subscribeToTopic("all");
                new FirebaseAsynTask(Web.this).execute(sessionManager.getUserID(), token);
                Log.e(TAG, "FCM Token =========>" + token);
            }
        });

        builder = new AlertDialog.Builder(this);
        previousUrl = "";
        currentUrl = "";

        // enableAutoManage ties the client's connect and disconnect to this activity's lifecycle.
        // The client is later handed to locationChecker once permission is granted; its connection
        // callbacks have no statements.
        mGoogleApiClient = new GoogleApiClient.Builder(Web.this)
                .enableAutoManage(Web.this, 34992, new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                    }
                })
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(@Nullable Bundle bundle) {
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                    }
                }).build();

        // Whenever fine location is not yet granted, the flag is forced back to "true", so the
        // next tracking request shows the consent dialog again before the permission prompt.
        if (ContextCompat.checkSelfPermission(Web.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            SharedPreferences disclosurePrefs = getSharedPreferences("MyPermDiscl", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = disclosurePrefs.edit();
            editor.putString("showDiscl", "true");
            editor.commit();
        }

        // Asks for location permission before the WebView is configured, so the permission prompt
        // can appear while the first page is still loading.
        permissionSetup();
        // Cache and back history are cleared on every creation, so each launch starts without
        // pages from an earlier session.
        mWebView.clearCache(true);
        customWebViewClient = new CustomWebViewClient();
        mWebView.setWebViewClient(customWebViewClient);
        mWebView.clearHistory();
        // JavaScript is on and may open windows; the three zoom settings together turn off pinch
        // zoom and the zoom buttons.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.getSettings().setSupportZoom(false);
        // When a notification extra carries NOTIFICATION_ID 2, the tracking-on page is opened. The
        // page is also passed straight to shouldOverrideUrlLoading, because a loadUrl call made
        // from code does not reach that callback. That call loads the page a second time and runs
        // the radius, consent and service steps. Without extras, or with any other id, getInt
        // yields something other than 2 and the home page opens.
        if (getIntent().getExtras() != null && getIntent().getExtras().getInt("NOTIFICATION_ID") == 2) {
            mWebView.loadUrl("https://portal.example/iworksafe/IworkSafe/RequestStatus.aspx?msg=ON&key=".concat(sessionManager.getUserID()));
            customWebViewClient.shouldOverrideUrlLoading(mWebView, "https://portal.example/iworksafe/IworkSafe/RequestStatus.aspx?msg=ON&key=".concat(sessionManager.getUserID()));
        } else {
            mWebView.loadUrl("https://portal.example/iworksafe/IworkSafe/HomePage.aspx?key=".concat(sessionManager.getUserID()));
        }

        // The bar stays visible for any progress below 100 and hides at exactly 100, so it
        // reappears each time a new load starts.
        mWebView.setWebChromeClient(new WebChromeClient() {  //Web View Progress Bar
            public void onProgressChanged(WebView view, int progress) {
                progressBar.setProgress(progress);
                if (progress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    /**
     * Logs the response; the null checks keep equalsIgnoreCase from running on null, and matching
     * "Success" or "location_fail" ignores case.
     */
    @Override
    public void onGeoTaggingResponse(String response) {
        Log.e(TAG, "onGeoTaggingResponse: " + response);
        if (response != null && response.equalsIgnoreCase("Success")) {

        } else if (response != null && response.equalsIgnoreCase("location_fail")) {

        }
    }

    /**
     * Walks the running-service list and returns true on the first entry whose class name equals
     * SocialDistancingService's fully qualified name; it returns false if nothing matches.
     * Integer.MAX_VALUE asks for the whole list. On newer Android versions this list holds only
     * the caller's own services, which still includes this one.
     */
    private boolean isDistancingServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (SocialDistancingService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a two-button dialog from a custom layout each time it is called. Yes closes every
     * activity in the task (finishAffinity on Jelly Bean and later, otherwise only this one); No
     * only dismisses. Touches outside do not close it, but the back key still can.
     */
    private void logoutDialog() {
        final ViewGroup viewGroup = findViewById(android.R.id.content);
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.custom_logout_dialog, viewGroup, false);
        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setView(dialogView);

        final android.app.AlertDialog mDialog = builder.create();
        Button logout_no_btn = dialogView.findViewById(R.id.custom_dialog_no_btn);
        Button logout_yes_btn = dialogView.findViewById(R.id.custom_dialog_yes_btn);

        logout_yes_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    finishAffinity();
                } else {
                    finish();
                }
            }
        });

        logout_no_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.show();
    }

    /**
     * With history available, a tracking-status page sends the user home, the home page asks to
     * log out, and any other page goes back one step. With no history, it always asks to log out.
     * For example, a currentUrl of ".../RequestStatus.aspx?msg=OFF" goes home, while an empty
     * currentUrl just calls goBack.
     */
    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            if (currentUrl.startsWith("https://portal.example/iworksafe/IworkSafe/RequestStatus.aspx?")) {
                // Loads the home page without the key parameter. currentUrl is set by hand because
                // this loadUrl does not pass through shouldOverrideUrlLoading; the next back press
                // then matches the home-page prefix and shows the logout dialog.
                mWebView.loadUrl("https://portal.example/iworksafe/IworkSafe/HomePage.aspx");
                currentUrl = "https://portal.example/iworksafe/IworkSafe/HomePage.aspx";
                mWebView.clearHistory();
            } else if (currentUrl.startsWith("https://portal.example/iworksafe/IworkSafe/HomePage.aspx")) {
                logoutDialog();
            } else {
                mWebView.goBack();
            }
        } else {
            logoutDialog();
        }
    }

    /**
     * Built in onCreate before permissionSetup can use it, and passed to locationChecker after
     * permission is granted.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * Routes every page navigation the WebView reports, and is also called directly from onCreate,
     * from the delayed Bluetooth retries and from serviceSetup.
     */
    private class CustomWebViewClient extends WebViewClient {

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            if (!isPortalUrl(url)) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "No application to open URL: " + url);
                }
                return true;
            }
            view.loadUrl(url);
            Log.e("WEBVIEW Activity", "Current URL: " + url);
            // Recorded before any branch so onBackPressed sees the page even when a branch later
            // stops loading or leaves the screen.
            currentUrl = url;
            // Exact match only, so a login URL with a query string is loaded as an ordinary page.
            // stopLoading cancels the load just started above before the logout dialog opens.
            if (url.equals("https://portal.example/iworksafe/IworkSafe/Login.aspx")) {
                mWebView.stopLoading();
                logoutDialog();
            } else if (url.startsWith("https://portal.example/iworksafe/IworkSafe/RequestStatus.aspx?msg=ON")) {
                // The value becomes a decimal fraction: radius=25 gives "0.25" and 0.25f, and
                // radius=5 gives 0.5f. A value that does not parse, such as "abc", is caught and
                // leaves the stored radius unchanged; no radius parameter stores nothing.
                String radiusFrag = Uri.parse(url).getQueryParameter("radius");
                if (radiusFrag != null) {
                    try {
                        sessionManager.putRadius(Float.parseFloat("0." + radiusFrag));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // "true" or a missing key (read as "") shows the consent dialog first, and "false"
                // goes straight to the permission check. Only a granted permission writes "false",
                // and every denial writes "true" again.
                SharedPreferences disclosurePrefs = Web.this.getSharedPreferences("MyPermDiscl", MODE_PRIVATE);
                String showDiscl = disclosurePrefs.getString("showDiscl", "");
                if (showDiscl.equals("true") || showDiscl.equals("")) {
                    final ViewGroup dscl_viewGroup = findViewById(android.R.id.content);
                    final View dscl_dialogView = LayoutInflater.from(Web.this).inflate(R.layout.activity_user_consent, dscl_viewGroup, false);
                    final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(Web.this);
                    builder.setView(dscl_dialogView);
                    // Pressing agree starts the permission check and then dismisses the dialog at
                    // once; the grant or deny callbacks arrive later.
                    Button uc_btn = dscl_dialogView.findViewById(R.id.uc_iagree_btn);

                    uc_btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // From Android 10 background location is requested along with fine and
                            // coarse; older versions get only fine and coarse through the
                            // permission array.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                Permissions.check(/*context*/Web.this, permission2/*permissions*/, "Location Service is required Always !", /*options*/ null, new PermissionHandler() {
                                    @Override
                                    public void onGranted() {
                                        SharedPreferences disclosurePrefs = getSharedPreferences("MyPermDiscl", MODE_PRIVATE);
                                        SharedPreferences.Editor editor = disclosurePrefs.edit();
                                        editor.putString("showDiscl", "false");
                                        editor.commit();
                                        // Three outcomes: no adapter shows a toast and stops; an
                                        // adapter that is off is switched on and the URL is
                                        // retried after 3000 ms; an adapter already on goes
                                        // straight to validScanning.
                                        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                                        if (bluetoothAdapter == null) {
                                            Toast.makeText(Web.this, "Bluetooth not available !", Toast.LENGTH_SHORT).show();
                                        } else if (!bluetoothAdapter.isEnabled()) {
                                            bluetoothAdapter.enable();
                                            Toast.makeText(Web.this, "Turning the Bluetooth On.", Toast.LENGTH_SHORT).show();
                                            Log.e(TAG, "validScanning: " + currentUrl);
                                            // The retry runs the whole tracking branch again for
                                            // the same URL, including loading the page. showDiscl
                                            // is "false" by then, so the second pass skips the
                                            // consent dialog and goes straight to the permission
                                            // check.
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Bluetooth was only just asked to turn on, so after
                                                    // 3000 ms the same URL is handled again. By then the
                                                    // adapter is expected to be enabled and the else
                                                    // branch reaches validScanning. If it is still off,
                                                    // the user is asked to turn it on instead.
                                                    if (bluetoothAdapter.isEnabled()) {
                                                        shouldOverrideUrlLoading(view, url);
                                                    } else {
                                                        Toast.makeText(Web.this, "Turn on Bluetooth !", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            }, 3000);
                                        } else {
                                            validScanning();
                                        }


                                    }

                                    @Override
                                    public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                                        // Denial writes "true" so the next tracking request shows
                                        // the consent dialog again.
                                        super.onDenied(context, deniedPermissions);
                                        SharedPreferences disclosurePrefs = getSharedPreferences("MyPermDiscl", MODE_PRIVATE);
                                        SharedPreferences.Editor editor = disclosurePrefs.edit();
                                        editor.putString("showDiscl", "true");
                                        editor.commit();
                                    }
                                });
                            } else {
                                Permissions.check(/*context*/Web.this, permission/*permissions*/, "GPS Permission is required !", /*options*/ null, new PermissionHandler() {

                                    @Override
                                    public void onGranted() {
                                        SharedPreferences disclosurePrefs = getSharedPreferences("MyPermDiscl", MODE_PRIVATE);
                                        SharedPreferences.Editor editor = disclosurePrefs.edit();
                                        editor.putString("showDiscl", "false");
                                        editor.commit();
                                        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                                        if (bluetoothAdapter == null) {
                                            Toast.makeText(Web.this, "Bluetooth not available !", Toast.LENGTH_SHORT).show();
                                        } else if (!bluetoothAdapter.isEnabled()) {
                                            bluetoothAdapter.enable();
                                            Toast.makeText(Web.this, "Turning the Bluetooth On.", Toast.LENGTH_SHORT).show();

                                            Log.e(TAG, "validScanning: " + currentUrl);
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (bluetoothAdapter.isEnabled()) {
                                                        shouldOverrideUrlLoading(view, url);
                                                    } else {
                                                        Toast.makeText(Web.this, "Turn on Bluetooth !", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            }, 3000);

                                        } else {
                                            validScanning();
                                        }

                                    }

                                    @Override
                                    public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                                        super.onDenied(context, deniedPermissions);
                                        SharedPreferences disclosurePrefs = getSharedPreferences("MyPermDiscl", MODE_PRIVATE);
                                        SharedPreferences.Editor editor = disclosurePrefs.edit();
                                        editor.putString("showDiscl", "true");
                                        editor.commit();
                                    }
                                });
                            }

                            discl_alertDialog.dismiss();
                        }
                    });

                    // Created only after the click listener is attached; the listener reads this
                    // field when pressed, by which time it holds this dialog.
                    discl_alertDialog = builder.create();
                    discl_alertDialog.setCanceledOnTouchOutside(false);
                    discl_alertDialog.show();

                } else {
                    // Consent already given: the same permission and Bluetooth flow runs without a
                    // dialog.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        Permissions.check(/*context*/Web.this, permission2/*permissions*/, "Location Service is required Always !", /*options*/ null, new PermissionHandler() {
                            @Override
                            public void onGranted() {
                                SharedPreferences disclosurePrefs = getSharedPreferences("MyPermDiscl", MODE_PRIVATE);
                                SharedPreferences.Editor editor = disclosurePrefs.edit();
                                editor.putString("showDiscl", "false");
                                editor.commit();
                                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                                if (bluetoothAdapter == null) {
                                    Toast.makeText(Web.this, "Bluetooth not available !", Toast.LENGTH_SHORT).show();
                                } else if (!bluetoothAdapter.isEnabled()) {
                                    bluetoothAdapter.enable();
                                    Toast.makeText(Web.this, "Turning the Bluetooth On.", Toast.LENGTH_SHORT).show();
                                    Log.e(TAG, "validScanning: " + currentUrl);
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (bluetoothAdapter.isEnabled()) {
                                                shouldOverrideUrlLoading(view, url);
                                            } else {
                                                Toast.makeText(Web.this, "Turn on Bluetooth !", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }, 3000);
                                } else {
                                    validScanning();
                                }
                            }

                            @Override
                            public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                                super.onDenied(context, deniedPermissions);
                                SharedPreferences disclosurePrefs = getSharedPreferences("MyPermDiscl", MODE_PRIVATE);
                                SharedPreferences.Editor editor = disclosurePrefs.edit();
                                editor.putString("showDiscl", "true");
                                editor.commit();
                            }
                        });
                    } else {
                        Permissions.check(/*context*/Web.this, permission/*permissions*/, "GPS Permission is required !", /*options*/ null, new PermissionHandler() {

                            @Override
                            public void onGranted() {
                                SharedPreferences disclosurePrefs = getSharedPreferences("MyPermDiscl", MODE_PRIVATE);
                                SharedPreferences.Editor editor = disclosurePrefs.edit();
                                editor.putString("showDiscl", "false");
                                editor.commit();
                                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                                if (bluetoothAdapter == null) {
                                    Toast.makeText(Web.this, "Bluetooth not available !", Toast.LENGTH_SHORT).show();
                                } else if (!bluetoothAdapter.isEnabled()) {
                                    bluetoothAdapter.enable();
                                    Toast.makeText(Web.this, "Turning the Bluetooth On.", Toast.LENGTH_SHORT).show();

                                    Log.e(TAG, "validScanning: " + currentUrl);
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (bluetoothAdapter.isEnabled()) {
                                                shouldOverrideUrlLoading(view, url);
                                            } else {
                                                Toast.makeText(Web.this, "Turn on Bluetooth !", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }, 3000);

                                } else {
                                    validScanning();
                                }

                            }

                            @Override
                            public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                                super.onDenied(context, deniedPermissions);
                                SharedPreferences disclosurePrefs = getSharedPreferences("MyPermDiscl", MODE_PRIVATE);
                                SharedPreferences.Editor editor = disclosurePrefs.edit();
                                editor.putString("showDiscl", "true");
                                editor.commit();
                            }
                        });
                    }
                }


            } else if (url.equals("https://portal.example/iworksafe/IworkSafe/InvalidUser.aspx?msg=Sessionout")) {
                Toast.makeText(Web.this, "Your session has been logged out. Restart the App !", Toast.LENGTH_SHORT).show();
                finish();
                System.exit(0);
            } else if (url.equals("https://portal.example/iworksafe/IworkSafe/InvalidUser.aspx?msg=Invalied")) {
                Toast.makeText(Web.this, "UserId is Invalid !", Toast.LENGTH_SHORT).show();
                sessionManager.clearSession();
                Web.this.startActivity(new Intent(Web.this, Login.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
            } else if (url.equals("https://portal.example/iworksafe/IworkSafe/RequestStatus.aspx?msg=OFF")) {

                if (isDistancingServiceRunning(Web.this)) {
                    stopService(new Intent(Web.this, SocialDistancingService.class));
                    Log.e(TAG, "Killing Service On Toggle");
                }


            } else if (url.contains("https://portal.example/iworksafe/IworkSafe/RedirectOutsideApp.aspx?msg=")) {
                mWebView.stopLoading();
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } else if (url.contains("/HomePage.aspx?Open=Arogysetu")) {

                String appPackage = "nic.goi.aarogyasetu";
                if (appInstalledOrNot(appPackage)) {
                    startActivity(getPackageManager().getLaunchIntentForPackage(appPackage));
                    Log.e(TAG, "Application is already installed.");
                } else {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=" + appPackage));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        MyAlertDialog.viewInBrowser(Web.this, "https://play.google.com/store/apps/details?id=" + appPackage);
                    }
                    Log.e(TAG, "Application is not currently installed.");
                }
            }

            // Always true, for the same reason as the early return above: loading is driven only
            // by the explicit loadUrl.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.e(TAG, "URL Started Loading: " + url);

        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);

        }
    }

    private boolean isPortalUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri target = Uri.parse(url);
        return "https".equalsIgnoreCase(target.getScheme()) && "portal.example".equalsIgnoreCase(target.getHost());
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package the package manager cannot see,
     * which is turned into false.
     */
    private boolean appInstalledOrNot(String packageName) {
        try {
            getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    /**
     * Does nothing but show a toast unless the GPS provider is on. Otherwise it starts
     * GetAddressEmusterAsyncTask. On API 21 and above, with Bluetooth LE present, it stops any
     * running SocialDistancingService and starts it again, so each call leaves one freshly started
     * instance. Devices without LE, or older than API 21, get only the async task.
     */
    private void validScanning() {
        Log.e(TAG, "validScanning: ");
        final LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);

        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Toast.makeText(this, "Turn on Location !", Toast.LENGTH_SHORT).show();
        } else {
            new GetAddressEmusterAsyncTask(this, this).execute();

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                // Use this check to determine whether BLE is supported on the device.

                if (isDistancingServiceRunning(this)) {
                    stopService(new Intent(this, SocialDistancingService.class));
                    Log.e(TAG, "Killing Service On Toggle");
                }

                // From Android 8 a service started this way must be a foreground service, so
                // startForegroundService is used there and plain startService is used on older
                // versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(new Intent(this, SocialDistancingService.class));
                } else {
                    startService(new Intent(this, SocialDistancingService.class));
                }
            }
        }
    }

    /**
     * Schedules TimerBroadcast for the next 18:00:00 local time. First it builds a PendingIntent
     * with FLAG_CANCEL_CURRENT and passes it to cancel, logging any exception, and then sets the
     * new alarm with request code 0.
     */
    public void setSocialDistancingStopTimer() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Before 18:00 the alarm is today: 14:30 gives today at 18:00:00. From 18:00 on it moves
        // to tomorrow: 18:00 or 19:10 gives the next day at 18:00:00. Milliseconds keep the
        // current time's value.
        if (calendar.get(Calendar.HOUR_OF_DAY) < 18) {
            calendar.set(Calendar.HOUR_OF_DAY, 18);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
        } else {
            calendar.add(Calendar.DATE, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 18);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
        }
        Log.e(TAG, "setSocialDistancingStopTimer: " + calendar.getTimeInMillis() + " " + System.currentTimeMillis());
        final AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        PendingIntent pends;
        try {

            pends = PendingIntent.getService(
                    Web.this,
                    0,
                    new Intent(getApplicationContext(), TimerBroadcast.class),
                    PendingIntent.FLAG_CANCEL_CURRENT
            );
            alarmManager.cancel(pends);

        } catch (Exception e) {
            Log.e(TAG, "setSocialDistancingStopTimer: " + e.getMessage());
        }

        PendingIntent pend = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(this, TimerBroadcast.class), 0);

        // Chooses the most exact alarm call the running API level offers, all using wall-clock
        // time with wake-up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Wakes up the device in Doze Mode
            alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pend);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Wakes up the device in Idle Mode
            alarmManager.setExact(
                    AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pend);
        } else {
            // Old APIs
            alarmManager.set(
                    AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pend);
        }

    }

    /**
     * Static so any activity can check location settings with its own client. The request is high
     * accuracy, every 30000 ms and no faster than every 5000 ms, and is used only to describe the
     * needed settings; no updates are requested here. Only RESOLUTION_REQUIRED leads to action:
     * the system settings dialog opens on the given activity with request code 1000. Any other
     * status code, and a failed send, does nothing.
     */
    public static void locationChecker(GoogleApiClient mGoogleApiClient, final Activity activity) {

        // Create the location request to start receiving updates
        LocationRequest mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(30 * 1000);
        mLocationRequest.setFastestInterval(5 * 1000);

        // Create LocationSettingsRequest object using location request
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        builder.setAlwaysShow(true);
        LocationSettingsRequest locationSettingsRequest = builder.build();

        // Check whether location settings are satisfied
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, locationSettingsRequest);
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {

            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            status.startResolutionForResult(activity, 1000);
                        } catch (IntentSender.SendIntentException e) {
                        }
                        break;

                }
            }
        });
    }

    /**
     * Both arrays are instance fields set during construction, so they are ready before onCreate
     * calls permissionSetup. permission2 adds background location and is used only on Android 10
     * and later.
     */
    final String[] permission = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    final String[] permission2 = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};

    /**
     * Asks for fine and coarse location on every version; only the rationale text differs between
     * Android 10 and later and older versions. On grant it checks location settings with the
     * shared client. Denial falls back to the library's default handling.
     */
    private void permissionSetup() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Permissions.check(this/*context*/, permission/*permissions*/, "Location Service is required Always !!", null/*options*/, new PermissionHandler() {
                @Override
                public void onGranted() {
                    locationChecker(mGoogleApiClient, Web.this);
                }

                @Override
                public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                    super.onDenied(context, deniedPermissions);
                }
            });
        } else {
            Permissions.check(this/*context*/, permission/*permissions*/, "GPS Permission is required !", null/*options*/, new PermissionHandler() {
                @Override
                public void onGranted() {
                    locationChecker(mGoogleApiClient, Web.this);
                }

            });
        }
    }


    /**
     * OK opens the system location source settings from the given activity and then dismisses;
     * Cancel only cancels.
     */
    public void displayPromptForEnablingGPS(final Activity activity) {

        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity, R.style.MyAlertDialogTheme);
        final String action = Settings.ACTION_LOCATION_SOURCE_SETTINGS;

        builder.setMessage(message).setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int id) {
                        activity.startActivity(new Intent(action));
                        d.dismiss();
                    }
                }).setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int id) {
                        d.cancel();
                    }
                });

        builder.create().show();

    }

    /**
     * Shows the disclosure text with a single OK button that runs permissionSetup again, so the
     * permission request follows the disclosure.
     */
    public void displayDsclForEnablingGPS(final Activity activity) {

        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity, R.style.MyAlertDialogTheme);
        builder.setMessage(message).setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int id) {
                        permissionSetup();
                        d.dismiss();
                    }
                });

        builder.create().show();

    }

    /**
     * Runs the same permission and Bluetooth steps as the tracking branch but leaves showDiscl
     * untouched. Its delayed retry calls the given client's shouldOverrideUrlLoading after 3000 ms
     * without first checking that Bluetooth came on, so the retry itself decides again.
     */
    private void serviceSetup(final CustomWebViewClient customWebViewClient, final WebView view, final String url) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Permissions.check(Web.this/*context*/, permission2/*permissions*/, "Location Service is required Always !", null/*options*/, new PermissionHandler() {
                @Override
                public void onGranted() {
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (bluetoothAdapter == null) {
                        Toast.makeText(Web.this, "Bluetooth not available !", Toast.LENGTH_SHORT).show();
                    } else if (!bluetoothAdapter.isEnabled()) {
                        bluetoothAdapter.enable();
                        Toast.makeText(Web.this, "Turning the Bluetooth On.", Toast.LENGTH_SHORT).show();
                        Log.e(TAG, "validScanning: " + currentUrl);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                customWebViewClient.shouldOverrideUrlLoading(view, url);
                            }
                        }, 3000);
                    } else {
                        validScanning();
                    }
                }

            });
        } else {
            Permissions.check(Web.this/*context*/, permission/*permissions*/, "GPS Permission is required !", null/*options*/, new PermissionHandler() {
                @Override
                public void onGranted() {
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (bluetoothAdapter == null) {
                        Toast.makeText(Web.this, "Bluetooth not available !", Toast.LENGTH_SHORT).show();
                    } else if (!bluetoothAdapter.isEnabled()) {
                        bluetoothAdapter.enable();
                        Toast.makeText(Web.this, "Turning the Bluetooth On.", Toast.LENGTH_SHORT).show();
                        Log.e(TAG, "validScanning: " + currentUrl);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                customWebViewClient.shouldOverrideUrlLoading(view, url);
                            }
                        }, 3000);
                    } else {
                        validScanning();
                    }
                }

            });
        }

    }
}
