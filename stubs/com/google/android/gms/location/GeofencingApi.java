// Stand-in for Google Play services' GeofencingApi: follows location fixes from the framework's
// GPS and network providers, keeps whether the phone is inside each added geofence, and sends the
// app's PendingIntent on each enter or exit.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingApi {

    private static final String TAG = "GeofencingApi";
    private static final int SUCCESS = 0;

    /**
     * One added geofence, the PendingIntent it reports to, and whether the phone is inside it.
     */
    private static class Watch {
        final Geofence geofence;
        final PendingIntent pendingIntent;
        final long expiresAt;
        boolean inside;

        Watch(Geofence geofence, PendingIntent pendingIntent, long expiresAt) {
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
            this.expiresAt = expiresAt;
        }
    }

    private final List<Watch> watches = new ArrayList<>();
    private final List<android.location.LocationListener> fixListeners = new ArrayList<>();
    private LocationManager manager;
    private Context context;

    GeofencingApi() {
    }

    /**
     * Adds the request's geofences (replacing any with the same request id). With
     * INITIAL_TRIGGER_ENTER, geofences the last known fix is already inside get an enter at once.
     * Gives GEOFENCE_NOT_AVAILABLE, adding nothing, when neither GPS nor network location is on.
     */
    public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        LocationManager clientManager = FusedLocationProviderApi.locationManager(client);
        if (!clientManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !clientManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return new PendingResult<>(new Status(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE, "GEOFENCE_NOT_AVAILABLE"));
        }
        if (manager != clientManager) {
            // A different LocationManager means a new process state (e.g. a new test); drop the old one.
            stopFollowingFixes();
            watches.clear();
            manager = clientManager;
        }
        context = client.getContext();

        Location last = FusedLocationProviderApi.newestLastKnownLocation(manager);
        long now = SystemClock.elapsedRealtime();
        List<Watch> entered = new ArrayList<>();
        for (Geofence geofence : request.geofences) {
            removeWatch(geofence.getRequestId());
            long expiresAt = geofence.expirationDuration < 0 ? Long.MAX_VALUE : now + geofence.expirationDuration;
            Watch watch = new Watch(geofence, pendingIntent, expiresAt);
            watch.inside = last != null && isInside(geofence, last);
            if (watch.inside && (request.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0) {
                entered.add(watch);
            }
            watches.add(watch);
        }
        followFixes();
        send(entered, Geofence.GEOFENCE_TRANSITION_ENTER);
        return new PendingResult<>(new Status(SUCCESS, "SUCCESS"));
    }

    /**
     * Stops every geofence that reports to this PendingIntent.
     */
    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        Iterator<Watch> it = watches.iterator();
        while (it.hasNext()) {
            if (it.next().pendingIntent.equals(pendingIntent)) {
                it.remove();
            }
        }
        if (watches.isEmpty()) {
            stopFollowingFixes();
        }
        return new PendingResult<>(new Status(SUCCESS, "SUCCESS"));
    }

    private synchronized void onFix(Location location) {
        long now = SystemClock.elapsedRealtime();
        List<Watch> entered = new ArrayList<>();
        List<Watch> exited = new ArrayList<>();
        Iterator<Watch> it = watches.iterator();
        while (it.hasNext()) {
            Watch watch = it.next();
            if (now >= watch.expiresAt) {
                it.remove();
                continue;
            }
            boolean inside = isInside(watch.geofence, location);
            if (inside != watch.inside) {
                watch.inside = inside;
                (inside ? entered : exited).add(watch);
            }
        }
        send(entered, Geofence.GEOFENCE_TRANSITION_ENTER);
        send(exited, Geofence.GEOFENCE_TRANSITION_EXIT);
        if (watches.isEmpty()) {
            stopFollowingFixes();
        }
    }

    /**
     * Sends one intent per PendingIntent, listing the geofences that made this transition and
     * whose transition types include it.
     */
    private void send(List<Watch> triggered, int transition) {
        Map<PendingIntent, List<String>> idsByIntent = new LinkedHashMap<>();
        for (Watch watch : triggered) {
            if ((watch.geofence.transitionTypes & transition) == 0) {
                continue;
            }
            List<String> ids = idsByIntent.get(watch.pendingIntent);
            if (ids == null) {
                ids = new ArrayList<>();
                idsByIntent.put(watch.pendingIntent, ids);
            }
            ids.add(watch.geofence.getRequestId());
        }
        for (Map.Entry<PendingIntent, List<String>> entry : idsByIntent.entrySet()) {
            Intent fillIn = new Intent();
            fillIn.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
            fillIn.putExtra(GeofencingEvent.EXTRA_REQUEST_IDS, entry.getValue().toArray(new String[0]));
            try {
                entry.getKey().send(context, 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                Log.w(TAG, "Geofence PendingIntent was cancelled: " + entry.getValue());
            }
        }
    }

    private static boolean isInside(Geofence geofence, Location location) {
        float[] distance = new float[1];
        Location.distanceBetween(geofence.latitude, geofence.longitude, location.getLatitude(), location.getLongitude(), distance);
        return distance[0] <= geofence.radius;
    }

    private void removeWatch(String requestId) {
        Iterator<Watch> it = watches.iterator();
        while (it.hasNext()) {
            if (it.next().geofence.getRequestId().equals(requestId)) {
                it.remove();
            }
        }
    }

    /**
     * Listens to every fix of the GPS and network providers, once.
     */
    private void followFixes() {
        if (!fixListeners.isEmpty()) {
            return;
        }
        for (String provider : FusedLocationProviderApi.availableProviders(manager)) {
            android.location.LocationListener listener = location -> onFix(location);
            manager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper());
            fixListeners.add(listener);
        }
    }

    private void stopFollowingFixes() {
        if (manager != null) {
            for (android.location.LocationListener listener : fixListeners) {
                manager.removeUpdates(listener);
            }
        }
        fixListeners.clear();
    }
}
