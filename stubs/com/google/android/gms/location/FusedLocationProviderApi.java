// Stand-in for Google Play services' FusedLocationProviderApi: last location and location
// updates taken from the framework's GPS and network providers.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderApi {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    // Each app listener maps to the framework listeners registered for it, one per provider.
    private final Map<LocationListener, List<android.location.LocationListener>> registrations = new HashMap<>();

    FusedLocationProviderApi() {
    }

    /**
     * The newest (by fix time) last known location of the enabled providers, or null.
     */
    public Location getLastLocation(GoogleApiClient client) {
        return newestLastKnownLocation(locationManager(client));
    }

    /**
     * Registers the listener with the GPS and network providers, using the request's interval
     * and smallest displacement. A listener registered again replaces its earlier registration.
     * Fixes arrive on the main looper.
     */
    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        LocationManager manager = locationManager(client);
        removeLocationUpdates(client, listener);
        List<android.location.LocationListener> listeners = new ArrayList<>();
        for (String provider : availableProviders(manager)) {
            android.location.LocationListener forwarder = location -> listener.onLocationChanged(location);
            manager.requestLocationUpdates(provider, request.interval, request.smallestDisplacement, forwarder, Looper.getMainLooper());
            listeners.add(forwarder);
        }
        registrations.put(listener, listeners);
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        List<android.location.LocationListener> listeners = registrations.remove(listener);
        if (listeners != null) {
            LocationManager manager = locationManager(client);
            for (android.location.LocationListener forwarder : listeners) {
                manager.removeUpdates(forwarder);
            }
        }
    }

    static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The GPS and network providers that this LocationManager has.
     */
    static List<String> availableProviders(LocationManager manager) {
        List<String> all = manager.getAllProviders();
        List<String> providers = new ArrayList<>();
        for (String provider : PROVIDERS) {
            if (all.contains(provider)) {
                providers.add(provider);
            }
        }
        return providers;
    }

    static Location newestLastKnownLocation(LocationManager manager) {
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }
}
