/*
 * Tracks the device's latest location and answers questions about connectivity and location
 * settings. getCurrentLocation stays null until initializeLocationListener has run and a fix has
 * arrived. That method registers a listener through VenuApp that stores each fix and, when an
 * event list and a distance listener exist, notifies the listener. It also requests GPS updates
 * only so that turning a provider on or off broadcasts ACTION_LOCATION_SERVICES_STATUS_CHANGED.
 * The static checks query the system services on every call and cache nothing.
 */
package com.melbevia.venuezone.utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.melbevia.venuezone.application.VenuApp;
import com.melbevia.venuezone.interfaces.DistanceInterface;
import com.google.android.gms.location.LocationListener;

/**
 * Provides api for location, wifi and internet state
 */
public class NetworkManager {

    /**
     * Created on first getInstance call and kept for the life of the process, so the location and
     * listener below persist across screens.
     */
    private static NetworkManager instance;
    private static final String TAG = NetworkManager.class.getSimpleName();
    /**
     * Written only by the location callback, and read through getCurrentLocation.
     */
    private Location currentLocation;
    /**
     * Holds at most one listener; each add replaces the previous one.
     */
    private DistanceInterface distanceListener;

    /**
     * Singleton
     */
    public static synchronized NetworkManager getInstance() {
        if (instance == null) {
            instance = new NetworkManager();
        }
        return instance;
    }

    /**
     * Returns the current location
     */
    public Location getCurrentLocation() {
        // Returns the stored fix as is, so the result is null before the first update.
        return currentLocation != null ? currentLocation : null;
    }

    /**
     * Initializes a location listener for updating the users current location.
     */
    public void initializeLocationListener(Context context) {

        // Without the fine location permission there is nothing to listen to.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Returning here registers nothing, so the method must be called again after the
            // permission is granted.
            return;
        }

        VenuApp.getInstance().startListeningLocationUpdates(new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // The fix is stored even when it is null, so a null update clears the previously
                // known location.
                currentLocation = location;


                if (location != null) {
                    // Listeners are only told that the distance may have changed; they read the
                    // new position through getCurrentLocation.
                    if (VenuApp.getInstance().getEventListResponse() != null && distanceListener != null) {
                        // Fires only when a location, an event list and a listener are present.
                        distanceListener.onDistanceChange();
                    }
                }
            }
        });

        // Uses the application context, so the listeners below are not tied to the caller's
        // context.
        LocationManager locationManager = (LocationManager) VenuApp.getInstance().getSystemService(Context.LOCATION_SERVICE);

        // Only the started and stopped events are logged; first fix and satellite status events
        // are ignored.
        locationManager.addGpsStatusListener(new GpsStatus.Listener() {
            @Override
            public void onGpsStatusChanged(int event) {
                switch (event) {
                    case GpsStatus.GPS_EVENT_FIRST_FIX:
                        break;
                    case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                        break;
                    case GpsStatus.GPS_EVENT_STARTED:
                        Log.d(TAG, "GPS_EVENT_STARTED");
                        break;
                    case GpsStatus.GPS_EVENT_STOPPED:
                        Log.d(TAG, "GPS_EVENT_STOPPED");
                        break;
                }
            }
        });

        // Broadcasts location provider enable/disable changes; updates at most every 15 minutes or 1000 m.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 900000, 1000, new android.location.LocationListener() {

            @Override
            public void onLocationChanged(Location location) {

            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {
                // The broadcast carries no extras, and enabling and disabling send the same
                // action, so receivers must query isLocationEnabled or the provider checks to
                // learn the new state.
                Intent ourIntent = new Intent();
                ourIntent.setAction(Constants.ACTION_LOCATION_SERVICES_STATUS_CHANGED);
                VenuApp.getInstance().sendBroadcast(ourIntent);

            }

            @Override
            public void onProviderDisabled(String provider) {
                Intent ourIntent = new Intent();
                ourIntent.setAction(Constants.ACTION_LOCATION_SERVICES_STATUS_CHANGED);
                VenuApp.getInstance().sendBroadcast(ourIntent);

            }
        });
    }

    /**
     * Returns a bool whether the phone has a wifi connection.
     */
    public static boolean isWifiConnected() {
        boolean connected = false;
        ConnectivityManager connManager = (ConnectivityManager) VenuApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();

        // Only the active network counts. If Wi-Fi is associated but another network is the active
        // one, this returns false.
        if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            //wifi connected
            Log.d(TAG, "Have Wifi Connection");
            connected = true;

        } else {
            Log.d(TAG, "Don't have Wifi Connection");
        }

        return connected;
    }

    /**
     * Returns a bool whether the user has enabled gps
     */
    public static boolean isGpsEnabled() {
        final LocationManager manager = (LocationManager) VenuApp.getInstance().getSystemService(Context.LOCATION_SERVICE);

        // Reflects the location setting only, not whether a fix is available or the permission is
        // granted.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Returns whether the user has enabled Network Location service
     */
    public static boolean isNetworkEnabled() {
        final LocationManager manager = (LocationManager) VenuApp.getInstance().getSystemService(Context.LOCATION_SERVICE);

        return manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Returns whether the users location is enabled.
     */
    public static boolean isLocationEnabled() {
        // GPS is checked first; the network provider is queried only when GPS is off.
        return isGpsEnabled() || isNetworkEnabled();
    }

    /**
     * Returns whether there is internet connection.
     */
    public static boolean isInternetAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) VenuApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // No active network, or a network that is still connecting, both give false.
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();

        return isConnected;
    }

    /**
     * Sets the distance listener
     */
    public void addDistanceListener(DistanceInterface distanceListener) {
        // Overwrites any earlier listener without notifying it.
        this.distanceListener = distanceListener;
    }

    /**
     * Clears the distance listener, unless another one has replaced it since.
     */
    public void removeDistanceListener(DistanceInterface distanceListener) {
        if (this.distanceListener == distanceListener) {
            this.distanceListener = null;
        }
    }
}
