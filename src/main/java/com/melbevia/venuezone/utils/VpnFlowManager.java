/*
 * Drives the sponsored-data flow. Geofence broadcasts and periodic location checks decide whether
 * the user is near or inside an event zone, and those answers pick the event, fetch its details,
 * check eligibility and tell listeners. The geofence receiver and the server's zone response both
 * read and change shared state: the zone-2 flag, the sponsored-zone flag, the eligibility state,
 * the current event held by VenuApp and one location timer. init must run first so geofences and
 * the receiver exist. Each zone response then decides the next timer period, or stops the timer.
 */
package com.melbevia.venuezone.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.Toast;

import com.melbevia.venuezone.application.VenuApp;
import com.melbevia.venuezone.application.WebService;
import com.melbevia.venuezone.enums.ServiceType;
import com.melbevia.venuezone.network.models.requests.SponsoredDataZoneRequest;
import com.melbevia.venuezone.network.models.responses.EligibilityResponse;
import com.melbevia.venuezone.network.models.responses.EventDetailResponse;
import com.melbevia.venuezone.network.models.responses.SponsoredDataZoneResponse;
import com.melbevia.venuezone.network.models.submodels.MyLocation;
import com.melbevia.venuezone.network.models.submodels.SponsoredDataEvent;
import com.melbevia.venuezone.network.models.submodels.ZoneTimers;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class VpnFlowManager {

    /**
     * Lazily created by getInstance and kept for the life of the process.
     */
    private static VpnFlowManager instance;

    private static final String TAG = VpnFlowManager.class.getSimpleName();

    /**
     * Set on every init call and used to unregister the receiver, read the device id and show
     * failure toasts.
     */
    private Context mContext;

    //State variables
    private boolean inZone2 = false;
    /**
     * Changed only through setEligibilityState while a check chain runs; reset to NONE whenever
     * the flow resets or the user leaves zone 2 outside a sponsored zone.
     */
    private Enums.ELIGIBILITY_STATES eligibilityState = Enums.ELIGIBILITY_STATES.NONE;
    /**
     * Mirrors the server's latest inSponsoredDataEvent answer; the geofence exit path reads it to
     * decide whether location sending must continue.
     */
    private boolean inSponsoredDataZone = false;

    /**
     * Guards the one-time geofence setup and receiver registration in init; resetFields clears it,
     * so a later init repeats that setup.
     */
    private boolean initialized = false;

    /**
     * Holds at most one running Timer; null means no location checks are scheduled.
     */
    private Timer sendLocationTimer;

    /**
     * Period in seconds of the running timer; -1 until the first start, so the first request is
     * never seen as unchanged.
     */
    private int currentPeriod = -1;

    private ArrayList<UserStatusChangeInterface> listeners = new ArrayList<UserStatusChangeInterface>();

    /**
     * Zone ids arrive as eventName + "_" + eventId, the same form built from the event list below.
     * If no event is selected yet, every id is accepted; if the list has no events, the broadcast
     * is dropped.
     */
    BroadcastReceiver geofenceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String eventIdForZone2 = intent.getStringExtra("GEOFENCE_ZONE_ID");
            String zonestatus = intent.getStringExtra("GEOFENCE_ZONE_STATUS");

            Log.d(TAG, "Geofence for event: " + eventIdForZone2 + " with status of: " + zonestatus);

            if (VenuApp.getInstance().getEventListResponse().sponsoredDataEventList != null) {
                if (VenuApp.getInstance().getEvent() != null) {
                    SponsoredDataEvent event = VenuApp.getInstance().getEvent();
                    Log.d(TAG, "eventId is: " + eventIdForZone2 + " current event Id is: " + event.eventId);
                    String sponsoredDataEventId = event.eventName + "_" + event.eventId;
                    // Skip if event is not same as selected.
                    if (!eventIdForZone2.equalsIgnoreCase(sponsoredDataEventId)) {
                        return;
                    }
                }
            } else {
                // There is no data case
                return;
            }

            // check if user is in zone2 or out of it
            if (zonestatus.equalsIgnoreCase("enter")) {

                Log.d(TAG, "Geofence for event: " + eventIdForZone2 + " user is in zone2 with status of: " + zonestatus);
                // Picks the event whose composite id matches and clears any cached details, so
                // details for the new event are fetched later.
                for (SponsoredDataEvent tempEvent : VenuApp.getInstance().getEventListResponse().sponsoredDataEventList) {
                    String sponsoredDataEventId = tempEvent.eventName + "_" + tempEvent.eventId;
                    // Check which event we are in by comparing ids
                    if (eventIdForZone2.equals(sponsoredDataEventId)) {
                        VenuApp.getInstance().setEventDetailResponse(null);  // NULL out event details on new event selected
                        Log.d(TAG, "zone2Receiver() NULL'ed out setEventDetailResponse");
                        VenuApp.getInstance().setEvent(tempEvent);
                    }
                }
                inZone2 = true;
                // First check after 1 second, then every zone2Timer seconds; for example "50"
                // schedules at 1000 ms and then every 50000 ms.
                startSendingLocation(1, Integer.parseInt(VenuApp.getInstance().getEvent().zoneTimers.zone2Timer));
            } else { // user is out of zone2

                Log.d(TAG, "Geofence : user is out of zone2");

                // Enable showing of eligibility dialog again, because we reached
                // the end of the event.
                for (SponsoredDataEvent tempEvent : VenuApp.getInstance().getEventListResponse().sponsoredDataEventList) {
                    // Leaving zone 2 ends the event for the user, so the connect dialog may show
                    // again for every listed event.
                    tempEvent.canShowConnectDialog = true;
                }

                inZone2 = false;
                // User is out of zone2
                if (inSponsoredDataZone == false) {
                    Log.d(TAG, "Geofence : user is out of zone2, amIInSponsoredDataZone is false");
                    eligibilityState = Enums.ELIGIBILITY_STATES.NONE;
                    stopSendingLocation();
                    resetFields();
                } else {
                    Log.d(TAG, "Geofence : user is out of zone2, amIInSponsoredDataZone is true, keep sending locations");

                }
            }
        }
    };


    public static synchronized VpnFlowManager getInstance() {
        if (null == instance) {
            instance = new VpnFlowManager();
        }
        return instance;
    }

    public void init(Context context) {
        mContext = context;
        Log.d(TAG, "VpnFlowManager : init...");
        if (initialized) {
            Log.d(TAG, "VpnFlowManager : Already initialized...");
            return;
        }
        GeofenceManager.getInstance().init(mContext);
        GeofenceManager.getInstance().initializeGeofenceForEvents();
        context.registerReceiver(geofenceReceiver, new IntentFilter("ACTION_ZONE_CHANGE"));
        initialized = true;
    }


    /**
     * Clears the selected event and its details in VenuApp and every local flag. Callbacks still
     * in flight see the null event and stop.
     */
    private void resetFields() {
        VenuApp.getInstance().setEventDetailResponse(null);
        VenuApp.getInstance().setEvent(null);

        Log.d(TAG, "resetFields() NULL'ed out setEventDetailResponse");

        inZone2 = false;
        eligibilityState = Enums.ELIGIBILITY_STATES.NONE;
        inSponsoredDataZone = false;
        initialized = false;
    }

    /**
     * Timer first, so no further check starts after the fields are cleared. Unregistering a
     * receiver that is not registered throws; the exception is ignored, so disconnect may be
     * called more than once.
     */
    public void disconnect() {
        Log.d(TAG, "VpnFlowManager : Disconnecting Manager...");
        stopSendingLocation();
        GeofenceManager.getInstance().removeAllGeofences();
        resetFields();
        try {
            mContext.unregisterReceiver(geofenceReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * Runs on the Timer's background thread at each tick. With no internet the tick is skipped,
     * but the timer stays scheduled.
     */
    private void sendLocation() {
        if (!NetworkManager.isInternetAvailable()) {
            Log.e(TAG, "internet is not available. stopping send location timer...");
            return;
        }

        NetworkManager netManager = NetworkManager.getInstance();

        netManager.getCurrentLocation();
        final SponsoredDataZoneRequest request = new SponsoredDataZoneRequest();
        MyLocation myLocation = new MyLocation();

        // Reads the position VenuApp holds; a zero in latitude, longitude or accuracy means no
        // usable fix, so that tick sends nothing.
        double latitude = VenuApp.getInstance().getLatitudeFromGoogleApi();
        double longitude = VenuApp.getInstance().getLongitudeFromGoogleApi();
        float accuracy = VenuApp.getInstance().getAccuracyFromGoogleApi();

        if (latitude == 0 || longitude == 0 || accuracy == 0)
            return;

        myLocation.latitude = String.valueOf(latitude);
        myLocation.longitude = String.valueOf(longitude);
        myLocation.accuracy = String.valueOf(accuracy);

        // The request pairs the device id with the position; the server answers whether it lies
        // inside a sponsored event.
        request.uniqueId = Utils.getUDID(mContext);
        request.myLocation = myLocation;

        WebService.call(ServiceType.CHECK_ZONE.initWith(request, new Callback() {
            @Override
            public void success(Object o, Response response) {
                handleZoneResponse((SponsoredDataZoneResponse) o, response);
            }

            public void handleZoneResponse(SponsoredDataZoneResponse response, Response rawResponse) {


                // Listeners hear the zone status before any event switch or timer change below.
                setUserInSponsoredDataZone(response.inSponsoredDataEvent);

                if (response.inSponsoredDataEvent) {
                    Log.e(TAG, "amIInSponsoredDataEvent is true, change timer to zone1Timer");
                    // With no selected event, only the flag above changes; nothing is fetched and
                    // the timer is left alone.
                    if (VenuApp.getInstance().getEvent() != null) {
                        // Only the first event in the server's list is used; a different id means
                        // the user moved to another event, so cached details are dropped.
                        if (!VenuApp.getInstance().getEvent().eventId.equalsIgnoreCase(response.sponsoredDataEventList.get(0).eventId)) {
                            VenuApp.getInstance().setEventDetailResponse(null);  // NULL out event details on new event selected
                            Log.d(TAG, "sendLocation() NULL'ed out setEventDetailResponse");

                            SponsoredDataEvent e = null;
                            for (SponsoredDataEvent evt : VenuApp.getInstance().getEventListResponse().sponsoredDataEventList) {
                                if (evt.eventId.equalsIgnoreCase(response.sponsoredDataEventList.get(0).eventId)) {
                                    e = evt;
                                    break;
                                }
                            }
                            if (e != null)
                                VenuApp.getInstance().setEvent(e);
                            else {
                                // An event the server knows but the local list lacks gets a
                                // placeholder with default timers of 30 seconds in zone 1 and 50
                                // in zone 2.
                                e = new SponsoredDataEvent();
                                e.eventId = response.sponsoredDataEventList.get(0).eventId;
                                e.eventName = response.sponsoredDataEventList.get(0).eventName;
                                e.zoneTimers = new ZoneTimers();
                                e.zoneTimers.zone1Timer = String.valueOf(30);
                                e.zoneTimers.zone2Timer = String.valueOf(50);
                                VenuApp.getInstance().setEvent(e);
                            }
                        }
                        // Delay and period are both zone1Timer; for example "30" first fires after
                        // 30000 ms and then every 30000 ms. If the period is unchanged, the
                        // running timer is kept.
                        startSendingLocation(Integer.parseInt(VenuApp.getInstance().getEvent().zoneTimers.zone1Timer), Integer.parseInt(VenuApp.getInstance().getEvent().zoneTimers.zone1Timer));

                        // Fetch the event details first if they are missing
                        if (VenuApp.getInstance().getEventDetailResponse() != null && VenuApp.getInstance().getEventDetailResponse().displayStrings != null) {
                            checkEligibility(VenuApp.getInstance().getEvent());
                        } else {
                            getEventDetails(VenuApp.getInstance().getEvent());
                        }
                    }
                } else { // amIInSponsoredDataEvent == false

                    // Allow the connect dialog again for every event.
                    for (SponsoredDataEvent tempEvent : VenuApp.getInstance().getEventListResponse().sponsoredDataEventList) {
                        tempEvent.canShowConnectDialog = true;
                    }

                    // Still inside the geofence, so checks go on at the slower zone-2 rate;
                    // outside it, checks stop until the next geofence entry.
                    if (inZone2) {
                        Log.d(TAG, "amIInSponsoredDataEvent is false, geofence : user is still in zone2 -> change timer to zone2Timer");
                        startSendingLocation(Integer.parseInt(VenuApp.getInstance().getEvent().zoneTimers.zone2Timer), Integer.parseInt(VenuApp.getInstance().getEvent().zoneTimers.zone2Timer));
                    } else {
                        Log.e(TAG, "amIInSponsoredDataEvent is false, geofence : user is out of zone2, stop timer");
                        stopSendingLocation();
                        if (VenuApp.getInstance().getEvent() != null) {
                            // Set check to true to allow the network dialog to show on the next connection
                            VenuApp.getInstance().getEvent().canShowConnectDialog = true;
                        }
                    }
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Toast.makeText(mContext,
                        retrofitError.getKind().toString(),
                        Toast.LENGTH_SHORT).show();
            }
        }));

    }

    /**
     * Sends a request with no body, then maps the server's "Yes", "No" and "Pending" answers to
     * states; any other text maps to NONE.
     */
    private void checkEligibility(final SponsoredDataEvent event) {
        WebService.call(ServiceType.CHECK_ELIGIBILITY.initWith(new Callback() {
            @Override
            public void success(Object o, Response response) {
                handleEligibilityResponse((EligibilityResponse) o, response);
            }

            public void handleEligibilityResponse(EligibilityResponse response, Response rawResponse) {
                // If the flow was reset while the request was out, the result is dropped and the
                // state stays as the reset left it.
                if (VenuApp.getInstance().getEvent() == null) return;  // the flow was reset meanwhile

                VenuApp.getInstance().setEligibilityResponse(response);
                if (response.eligible.equalsIgnoreCase("Yes")) {
                    setEligibilityState(Enums.ELIGIBILITY_STATES.YES, "");
                } else if (response.eligible.equalsIgnoreCase("No")) {
                    setEligibilityState(Enums.ELIGIBILITY_STATES.NO, response.reason);
                } else if (response.eligible.equalsIgnoreCase("Pending")) {
                    setEligibilityState(Enums.ELIGIBILITY_STATES.PENDING, "");
                    // A pending answer re-sends the request at once, so the chain runs until a
                    // final answer, a failure or a reset.
                    checkEligibility(event);
                } else {
                    setEligibilityState(Enums.ELIGIBILITY_STATES.NONE, "");
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Toast.makeText(mContext,
                        retrofitError.getKind().toString(),
                        Toast.LENGTH_SHORT).show();
            }
        }));
    }

    /**
     * Stores the event details, then starts the eligibility check for the same event, so listeners
     * see the details before any eligibility change.
     */
    private void getEventDetails(final SponsoredDataEvent event) {
        Logger.e("VpnFlowManager : Calling event detial service...");
        WebService.call(ServiceType.GET_EVENT_DETAILS.initWith(new Callback() {
            @Override
            public void success(Object o, Response response) {
                handleEventDetailResponse((EventDetailResponse) o, response);
            }

            public void handleEventDetailResponse(EventDetailResponse response, Response rawResponse) {
                // A reset during the request leaves the details unset and starts no eligibility
                // check.
                if (VenuApp.getInstance().getEvent() == null) return;  // the flow was reset meanwhile
                VenuApp.getInstance().setEventDetailResponse(response);
                Log.d("VpnFlowManager", "setEventDetailResponse called with " + response.toString());
                checkEligibility(event);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Toast.makeText(mContext,
                        retrofitError.getKind().toString(),
                        Toast.LENGTH_SHORT).show();
            }
        }));
    }

    /**
     * Delay and period are in seconds and converted to milliseconds for Timer.schedule.
     */
    private void startSendingLocation(final int delay, final int period) {

        Log.d(TAG, "VpnFlowManager : Trying to start send location timer with period :" + period + ", delay : " + delay);

        // A repeat request with the same period keeps the current schedule, so zone responses
        // arriving each tick do not keep restarting it; a new period such as 30 to 50 cancels and
        // reschedules.
        if (sendLocationTimer != null && currentPeriod == period) {
            Logger.e("VpnFlowManager : Period did not changed.Skip...");
            return;
        }
        stopSendingLocation();
        currentPeriod = period;

        if (sendLocationTimer != null)
            return;

        Logger.e("VpnFlowManager : Starting send location timer...");
        sendLocationTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                sendLocation();

            }
        };

        sendLocationTimer.schedule(task, delay * 1000, period * 1000);
    }

    /**
     * A cancelled Timer cannot be reused, so the field is cleared and startSendingLocation creates
     * a new one. currentPeriod is kept.
     */
    public void stopSendingLocation() {

        Logger.e("VpnFlowManager : Stopping send location timer...");
        if (sendLocationTimer != null) {
            sendLocationTimer.cancel();
            sendLocationTimer.purge();
            sendLocationTimer = null;
        }
    }

    public Enums.ELIGIBILITY_STATES getEligibilityState() {
        return eligibilityState;
    }

    /**
     * Each listener gets the message: the server's reason for NO, an empty string for every other
     * state.
     */
    public void setEligibilityState(Enums.ELIGIBILITY_STATES eligibilityState, String message) {
        this.eligibilityState = eligibilityState;
        if (listeners != null) {
            for (UserStatusChangeInterface listener : listeners) {
                listener.eligibilityStateChanged(message);
            }
        }
    }

    public boolean isUserInSponsoredDataZone() {
        return inSponsoredDataZone;
    }

    /**
     * Notifies on every server response, even when the value has not changed.
     */
    public void setUserInSponsoredDataZone(boolean inSponsoredDataZone) {
        this.inSponsoredDataZone = inSponsoredDataZone;
        if (listeners != null) {
            for (UserStatusChangeInterface listener : listeners) {
                listener.userInSponsoredDataZoneStatusChanged();
            }
        }
    }

    /**
     * Callbacks are made from whichever thread delivers the server response;
     * eligibilityStateChanged gets the message passed to setEligibilityState.
     */
    public interface UserStatusChangeInterface {
        void eligibilityStateChanged(String message);

        void userInSponsoredDataZoneStatusChanged();
    }

    /**
     * Creates the list if it is null. The same listener added twice is stored twice and called
     * twice.
     */
    public void addUserStatusChangeInterfaceListener(UserStatusChangeInterface listener) {
        if (listeners == null) {
            listeners = new ArrayList<UserStatusChangeInterface>();
        }
        listeners.add(listener);
    }

    /**
     * Removes one occurrence of the listener; calling with a listener that was never added changes
     * nothing.
     */
    public void removeUserStatusChangeInterfaceListener(UserStatusChangeInterface listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }
}
