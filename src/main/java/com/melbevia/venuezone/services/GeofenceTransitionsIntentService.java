package com.melbevia.venuezone.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.melbevia.venuezone.application.VenuApp;
import com.melbevia.venuezone.utils.Constants;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

/**
 * An {@link IntentService} that handles geofence transition events and
 * broadcasts the zone changes.
 */
public class GeofenceTransitionsIntentService extends IntentService {

    /**
     * The name is passed to IntentService, which uses it to name the worker thread.
     */
    public GeofenceTransitionsIntentService(String name) {
        super(name);
    }

    /**
     * The system creates services through a no-argument constructor, so this one must stay.
     */
    public GeofenceTransitionsIntentService() {
        super("GeofenceTransitionsIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        {
            // Reads the geofencing event that location services packed into the intent.
            GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

            // On error nothing is broadcast, so listeners see no zone change.
            if (geofencingEvent.hasError()) {
                geofencingEvent.getErrorCode();
            } else {


                int transitionType = geofencingEvent.getGeofenceTransition();
                // Only the first triggering geofence is reported. Its request id has the form
                // eventName_eventId, as built in GeofenceManager.
                String id = geofencingEvent.getTriggeringGeofences().get(0).getRequestId();
                int transition = geofencingEvent.getGeofenceTransition();

                // Enter and exit send the same action and differ only in the status extra, "enter"
                // or "exit". Any other transition broadcasts nothing.
                if (Geofence.GEOFENCE_TRANSITION_ENTER == transition) {
                    geofencingEvent.getTriggeringGeofences();
                    Log.e("Geofence", "Geofence - user entered + " + id);

                    Intent ourIntent = new Intent();
                    ourIntent.setAction(Constants.ACTION_ZONE_CHANGE);
                    ourIntent.putExtra(Constants.GEOFENCE_ZONE_ID, id);
                    ourIntent.putExtra(Constants.GEOFENCE_ZONE_STATUS, "enter");
                    sendBroadcast(ourIntent);

                } else if (Geofence.GEOFENCE_TRANSITION_EXIT == transition) {

                    Log.e("Geofence", "Geofence - user exited + " + id);

                    Intent ourIntent = new Intent();
                    ourIntent.setAction(Constants.ACTION_ZONE_CHANGE);
                    ourIntent.putExtra(Constants.GEOFENCE_ZONE_ID, id);
                    ourIntent.putExtra(Constants.GEOFENCE_ZONE_STATUS, "exit");
                    VenuApp.getInstance().sendBroadcast(ourIntent);

                }

                // One intent is handled at a time, so this spaces consecutive transitions at least
                // one second apart.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
