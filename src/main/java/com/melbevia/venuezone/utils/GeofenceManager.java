package com.melbevia.venuezone.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.melbevia.venuezone.application.VenuApp;
import com.melbevia.venuezone.network.models.submodels.SponsoredDataEvent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages the geofence functionality.
 */
public class GeofenceManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status> {

    /**
     * A singleton. init() must run before any other call, since it supplies the context, the API
     * client and the list.
     */
    private static GeofenceManager instance;
    private static final String TAG = GeofenceManager.class.getSimpleName();
    private Context mContext;
    private PendingIntent geofencePendingIntent;
    private GoogleApiClient apiClient;
    private boolean geofencesRegistered = false;

    private List<Geofence> geofences;

    public static synchronized GeofenceManager getInstance() {
        if (instance == null) {
            instance = new GeofenceManager();
        }
        return instance;
    }

    /**
     * Repeated calls replace the context but keep the first API client and geofence list.
     */
    public void init(Context context) {
        this.mContext = context;

        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
        if (geofences == null) {
            geofences = new ArrayList<>();
        }
    }

    /**
     * Builds geofences for the listed events and registers them with the geofencing api.
     */
    public void initializeGeofenceForEvents() {
        // With location off, nothing is built or registered and the current list is kept.
        if (NetworkManager.isLocationEnabled()) {
            Log.d(TAG, "Starting all geofences...");
            // The list is rebuilt from scratch each call, even when no event list is loaded, so
            // dropped events stop being monitored.
            geofences = new ArrayList<>();

            if (VenuApp.getInstance().getEventListResponse() != null && VenuApp.getInstance().getEventListResponse().sponsoredDataEventList != null) {
                for (SponsoredDataEvent event : VenuApp.getInstance().getEventListResponse().sponsoredDataEventList) {
                    // Events lacking a latitude, longitude or radius are skipped. The values are
                    // strings, and a non-numeric one throws NumberFormatException.
                    if (event.zone2Location.latitude != null && event.zone2Location.longitude != null && event.zone2Location.radius != null) {

                        Log.d(TAG, "Starting geofence for " + event.eventName + "_" + event.eventId);

                        // The radius is in meters. The request id is eventName_eventId, for
                        // example "Concert_42", and it comes back as GEOFENCE_ZONE_ID.
                        Geofence.Builder builder = (new Geofence.Builder())
                                // Set the request ID of the geofence. This is a string to identify this geofence.
                                .setRequestId(event.eventName + "_" + event.eventId)
                                .setCircularRegion(Double.valueOf(event.zone2Location.latitude), Double.valueOf(event.zone2Location.longitude), Float.parseFloat(event.zone2Location.radius))
                                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT);

                        geofences.add(builder.build());
                    }
                }

                // If connected, registration happens now. Otherwise connect() leads to
                // onConnected, which registers the list built here.
                if (apiClient.isConnected()) {

                    // The flag is set even for an empty list, so removeAllGeofences still runs
                    // afterwards.
                    geofencesRegistered = true;

                    if (geofences.size() > 0) {
                        LocationServices.GeofencingApi.addGeofences(
                                apiClient,
                                buildGeofencingRequest(),
                                getGeofencePendingIntent()
                        ).setResultCallback(this); // Result processed in onResult().
                    }
                } else if (!apiClient.isConnecting()) {
                    apiClient.connect();
                }
            }
        }
    }

    /**
     * This acts only after a registration. It removes every geofence tied to the shared pending
     * intent; while the client is not connected the registration is kept for a later call.
     */
    public void removeAllGeofences() {
        Log.d("VpnFlowManager", "Removing all geofences...");
        if (geofencesRegistered) {
            geofences = new ArrayList<>();
            if (apiClient != null && apiClient.isConnected()) {
                geofencesRegistered = false;
                LocationServices.GeofencingApi.removeGeofences(apiClient, getGeofencePendingIntent()).setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        // Logger is silent, so this status is not visible anywhere.
                        Logger.e("Geofence api - remove geofence : " + status.getStatusCode() + " " + status.getStatusMessage());
                    }
                });
            }
        }
    }

    /**
     * Registers the pending geofences once the Google api client is connected.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "onConnected");

        // Registers whatever list was built before the connection completed. An empty list is
        // skipped.
        if (geofences.size() > 0) {
            geofencesRegistered = true;
            LocationServices.GeofencingApi.addGeofences(
                    apiClient,
                    buildGeofencingRequest(),
                    getGeofencePendingIntent()
            ).setResultCallback(this); // Result processed in onResult().

        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.e("Google api", "onConnectionSuspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e(TAG, "onConnectionFailed");
    }

    @Override
    public void onResult(Status status) {
        Log.d(TAG, "Geofence api : " + status.getStatusCode() + " " + status.getStatusMessage());

        // GEOFENCE_NOT_AVAILABLE is retried every 5 seconds for as long as that status keeps
        // coming back through onResult, and the list is still wanted and the client connected.
        if (status.getStatusCode() == GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE) {
            //retry after 5 seconds
            if (geofences.size() > 0) {
                // The Handler posts on the looper of the thread delivering the result.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (geofences.size() == 0 || !apiClient.isConnected()) {
                            return;
                        }
                        geofencesRegistered = true;
                        LocationServices.GeofencingApi.addGeofences(
                                apiClient,
                                buildGeofencingRequest(),
                                getGeofencePendingIntent()
                        ).setResultCallback(GeofenceManager.this); // Result processed in onResult().
                    }
                }, 5000);
            }

        }

    }

    /**
     * Builds and returns a GeofencingRequest. Specifies the list of geofences to be monitored.
     * Also specifies how the geofence notifications are initially triggered.
     */
    private GeofencingRequest buildGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // A device already inside a fence when it is added gets an immediate enter transition.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(geofences);
        return builder.build();
    }

    /**
     * Gets a PendingIntent to send with the request to add or remove Geofences. Location Services issues
     * the Intent inside this PendingIntent whenever a geofence transition occurs for the current list
     * of geofences.
     *
     * @return A broadcast PendingIntent for geofence transitions.
     */
    private PendingIntent getGeofencePendingIntent() {

        // Request code 0 and the same action yield an equal PendingIntent each call. That is what
        // lets remove match what add registered.
        PendingIntent pendingIntent;
        if (this.geofencePendingIntent != null) {

            pendingIntent = this.geofencePendingIntent;

        } else {
            Log.d(TAG, "ACTION_RECEIVE_GEOFENCE intent");
            Intent intent = new Intent("com.aol.android.geofence.ACTION_RECEIVE_GEOFENCE");
            pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pendingIntent;
    }
}
