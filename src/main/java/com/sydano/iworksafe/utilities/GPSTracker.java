package com.sydano.iworksafe.utilities;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

/**
 * Keeps the latest location from the GPS and network providers. Updates arrive on the main looper,
 * so the getters may be read from a background thread; without a fix they return 0.
 */
public class GPSTracker implements LocationListener {
    private static final String TAG = "GPSTracker";
    private final LocationManager locationManager;
    private volatile Location location;

    public GPSTracker(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        getLocation();
    }

    /**
     * Asks every enabled provider for updates and takes its last known fix, if it has one.
     */
    public Location getLocation() {
        // GPS is tried first. If the network provider also has a last location, it overwrites the
        // GPS one.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                if (locationManager.isProviderEnabled(provider)) {
                    // Updates at most once a second with no minimum distance. Calling this again
                    // with the same listener replaces the earlier request.
                    locationManager.requestLocationUpdates(provider, 1000, 0, this, Looper.getMainLooper());
                    Location last = locationManager.getLastKnownLocation(provider);
                    if (last != null) {
                        location = last;
                    }
                }
            } catch (SecurityException e) {
                // Without location permission the provider is skipped, and location keeps its
                // previous value, which may be null.
                Log.e(TAG, "getLocation: " + e.getMessage());
            }
        }
        // Null when no provider is enabled and no update has arrived yet.
        return location;
    }

    public double getLatitude() {
        // Copied once so the null check and the read use the same location.
        Location l = location;
        // A missing location reads as 0, the same as a real position at 0, 0.
        return l == null ? 0 : l.getLatitude();
    }

    public double getLongitude() {
        Location l = location;
        return l == null ? 0 : l.getLongitude();
    }

    @Override
    public void onLocationChanged(Location location) {
        // The newest update from either provider wins, whatever its accuracy.
        this.location = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
