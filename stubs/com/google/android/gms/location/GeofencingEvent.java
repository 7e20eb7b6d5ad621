// Stand-in for Google Play services' GeofencingEvent: reads back a geofence transition from the
// extras the geofencing stand-in (GeofencingApi) puts on the app's PendingIntent.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GeofencingEvent {

    static final String EXTRA_TRANSITION = "com.google.android.gms.location.stand_in.GEOFENCE_TRANSITION";
    static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.stand_in.GEOFENCE_REQUEST_IDS";

    private static final int NO_ERROR = -1;

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggeringGeofences;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> triggeringGeofences) {
        this.errorCode = errorCode;
        this.transition = transition;
        this.triggeringGeofences = triggeringGeofences;
    }

    /**
     * An intent that carries no transition (one the stand-in did not send) reads as an error event
     * with GEOFENCE_NOT_AVAILABLE, so callers that check hasError skip it. Null gives null.
     */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        int errorCode = intent.hasExtra(EXTRA_TRANSITION) ? NO_ERROR : GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE;
        int transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        List<Geofence> geofences = new ArrayList<>();
        String[] ids = intent.getStringArrayExtra(EXTRA_REQUEST_IDS);
        if (ids != null) {
            for (String id : ids) {
                // Only the request id travels with the intent; the region is not rebuilt.
                geofences.add(new Geofence(id, 0, 0, 0, Geofence.NEVER_EXPIRE, transition));
            }
        }
        return new GeofencingEvent(errorCode, transition, Collections.unmodifiableList(geofences));
    }

    public boolean hasError() {
        return errorCode != NO_ERROR;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }
}
