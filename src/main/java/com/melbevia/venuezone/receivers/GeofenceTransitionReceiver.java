/*
 * Turns geofence events from Google Play services into app-level broadcasts. For an enter or exit
 * transition, it takes the first triggering geofence's request id as the zone id. It then sends an
 * ACTION_ZONE_CHANGE intent carrying that id and the status "enter" or "exit". An error event or
 * any other transition type produces no broadcast.
 */
package com.melbevia.venuezone.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.melbevia.venuezone.application.VenuApp;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

/**
 * Receives geofence transitions and rebroadcasts them as zone changes.
 */
public class GeofenceTransitionReceiver extends BroadcastReceiver {

    /**
     * Holds the context passed to the most recent onReceive call; each broadcast overwrites it.
     */
    Context context;
    Intent unusedIntent = new Intent();
    private static final String TAG = GeofenceTransitionReceiver.class.getSimpleName();
    @Override
    public void onReceive(Context context, Intent intent) {

        this.context = context;
        Log.d(TAG, "GeofenceTransitionReceiver onReceive()");

        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // On an error event the receiver broadcasts nothing.
        if (event.hasError()) {
            event.getErrorCode();
        } else {

            event.getGeofenceTransition();
            String logMessage = "";

            // Only the first triggering geofence is used; its request id becomes the zone id sent
            // onward.
            Geofence triggeringGeofence = event.getTriggeringGeofences().get(0);
            String zoneId = triggeringGeofence.getRequestId();

            int transitionType = event.getGeofenceTransition();

            // Broadcast the zone change for entering or leaving the geofence.
            if(Geofence.GEOFENCE_TRANSITION_ENTER == transitionType) {
                event.getTriggeringGeofences();
                logMessage = "Geofence - user entered + " + zoneId;
                Log.d(TAG, logMessage);
                Intent zoneChangeIntent = new Intent();
                zoneChangeIntent.setAction("ACTION_ZONE_CHANGE");
                zoneChangeIntent.putExtra("GEOFENCE_ZONE_ID", zoneId);
                zoneChangeIntent.putExtra("GEOFENCE_ZONE_STATUS", "enter");
                // An enter is sent through the receiver's context, while an exit is sent through
                // the application instance; both intents carry the same action and extras.
                context.sendBroadcast(zoneChangeIntent);

            } else if(Geofence.GEOFENCE_TRANSITION_EXIT == transitionType) {

                logMessage = "Geofence - user exited + " + zoneId;
                Log.d(TAG, logMessage);
                Intent zoneChangeIntent = new Intent();
                zoneChangeIntent.setAction("ACTION_ZONE_CHANGE");
                zoneChangeIntent.putExtra("GEOFENCE_ZONE_ID", zoneId);
                zoneChangeIntent.putExtra("GEOFENCE_ZONE_STATUS", "exit");
                VenuApp.getInstance().sendBroadcast(zoneChangeIntent);

            } else {
                // Other transition types, such as dwell, are only logged.
                Log.d(TAG, "GeofenceTransitionReceiver transitionType = " + transitionType);
            }



            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
    }

}
