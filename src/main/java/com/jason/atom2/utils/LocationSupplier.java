/*
 * Keeps the most recent Location in a volatile field that the listener updates on the main looper
 * and getLocation reads from any thread. initLocationSupplier first removes the earlier
 * registration, then seeds the field with the newest last-known fix of the enabled providers, and
 * then requests updates from each of them. freeLocationListeners stops the updates but leaves the
 * stored location in place.
 */
package com.jason.atom2.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

/**
 * Last known position for the GPS tags of photos; null when none is known or not permitted.
 */
public class LocationSupplier {
    private static final String TAG = "LocationSupplier";

    private static LocationSupplier mInstance;

    private LocationManager locationManager;
    /**
     * Volatile, so a thread calling getLocation sees the latest fix that the main-looper listener
     * wrote.
     */
    private volatile Location location;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location loc) {
            location = loc;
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
    };

    public static LocationSupplier getInstance() {
        if (mInstance == null) {
            synchronized (LocationSupplier.class) {
                if (mInstance == null) mInstance = new LocationSupplier();
            }
        }
        return mInstance;
    }

    /**
     * Listens to the network and GPS providers that are enabled.
     */
    public void initLocationSupplier(Context context) {
        if (context == null) return;
        // Removing the previous registration first means repeated init calls replace the listener
        // instead of adding to it.
        freeLocationListeners();
        // The application context is used, so the manager does not keep the passed activity alive.
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) return;
        String[] providers = {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER};
        for (String provider : providers) {
            try {
                if (!locationManager.isProviderEnabled(provider)) continue;
                Location last = locationManager.getLastKnownLocation(provider);
                // A provider's last fix replaces the stored one only when its timestamp is later,
                // so an older GPS fix does not override a newer network fix.
                if (last != null && (location == null || last.getTime() > location.getTime())) {
                    location = last;
                }
                // Updates arrive at most once per 1000 ms with no minimum distance, and they are
                // delivered on the main looper.
                locationManager.requestLocationUpdates(provider, 1000, 0, locationListener, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                Log.e(TAG, "initLocationSupplier: " + provider + " " + e);
            }
        }
    }

    public void freeLocationListeners() {
        if (locationManager != null) {
            try {
                locationManager.removeUpdates(locationListener);
            } catch (Exception e) {
                Log.e(TAG, "freeLocationListeners: " + e);
            }
        }
    }

    public Location getLocation() {
        return location;
    }
}
