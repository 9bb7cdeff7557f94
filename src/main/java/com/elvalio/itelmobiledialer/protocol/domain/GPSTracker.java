/*
 * Keeps the latest device location in a field. The constructor asks the network provider and then
 * GPS for updates on the main looper, and seeds the field from a last known fix. onLocationChanged
 * replaces it with each new fix, and stopTracking ends the updates. Without location permission or
 * a location service, no updates are requested and getLocation stays null.
 */
package com.elvalio.itelmobiledialer.protocol.domain;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;

/**
 * Follows the device location while RootActivity lives (network provider, then GPS), when the
 * location permission is granted; stopTracking() ends the updates.
 */
public class GPSTracker implements LocationListener {
    private final LocationManager locationManager;
    private Location location;

    public GPSTracker(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either fine or coarse permission is enough to go on.
        boolean granted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (locationManager == null || !granted) {
            return;
        }
        try {
            for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
                if (locationManager.isProviderEnabled(provider)) {
                    // Asks for fixes at least 60 s and 100 m apart, delivered on the main looper.
                    locationManager.requestLocationUpdates(provider, 60000L, 100f, this, Looper.getMainLooper());
                    Location last = locationManager.getLastKnownLocation(provider);
                    // The first provider with a last known fix wins, so the network fix is kept
                    // over the GPS one when both exist.
                    if (last != null && location == null) {
                        location = last;
                    }
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    public Location getLocation() {
        return location;
    }

    public void stopTracking() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location l) {
        location = l;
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
