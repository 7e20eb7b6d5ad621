/*
 * Application singleton holding state shared across screens: the current event, cached server
 * responses, the device id, the carrier name and the VPN status string that isVpnConnected and
 * isVpnNotDisconnected read. onCreate starts Crashlytics, reads the device id, starts connecting a
 * Google Play services client for fused location, builds the web service and then publishes the
 * instance. The client's callbacks set isGoogleApiConnected, and the location getters and
 * startListeningLocationUpdates check that flag, so calls made before onConnected return zero or
 * register nothing. Other classes reach this state through getInstance, which returns null until
 * onCreate has assigned it.
 */
package com.melbevia.venuezone.application;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;
import com.melbevia.venuezone.network.models.responses.EligibilityResponse;
import com.melbevia.venuezone.network.models.responses.EventDetailResponse;
import com.melbevia.venuezone.network.models.responses.EventListResponse;
import com.melbevia.venuezone.network.models.submodels.SponsoredDataEvent;
import com.melbevia.venuezone.utils.Logger;
import com.melbevia.venuezone.utils.Utils;
import com.melbevia.venuezone.vpn.MainVpnActivity;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import de.blinkt.openvpn.core.VpnStatus;

import io.fabric.sdk.android.Fabric;

public class VenuApp extends Application implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static VenuApp instance;

    private static final String TAG = VenuApp.class.getSimpleName();

    /**
     * Current event; WebService reads its eventId for the eligibility, detail and VPN calls, so it
     * must be set before any of those run.
     */
    private SponsoredDataEvent event;
    private EventListResponse eventListResponse;
    private EligibilityResponse eligibilityResponse;
    private EventDetailResponse eventDetailResponse;

    private boolean isGoogleApiConnected;
    private LocationListener locationListener;
    public GoogleApiClient googleApiClient;

    public String udID;
    /**
     * Starts empty; isVpnNotDisconnected treats the empty value as not connected, and both VPN
     * checks compare it to VpnStatus level names ignoring case.
     */
    public String currentVpnStatus = "";
    private String localIp;

    public MaterialDialog popupServiceOkDialog;
    public Dialog popupServiceConnectDialog;

    public boolean vpnDisconnectedByVenueApp = false;
    public boolean vpnStartedByVenueApp = false;
    public MainVpnActivity mainVpnActivity;
    public boolean isInForegroundMode;
    public boolean canInitializeFlowManager = false;
    private boolean pendingFlag;
    public String carrierName = "";

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());

        // The device id goes with the event list, eligibility, detail and VPN requests in
        // WebService.
        this.udID = Utils.getUDID(this);
        initGoogleApiClient();
        WebService.init();
        // Assigned after WebService.init, so anything that calls getInstance before this line sees
        // null.
        instance = this;

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        carrierName = manager.getNetworkOperatorName();
        Logger.e("carrier name : " + carrierName);
    }

    public static synchronized VenuApp getInstance() {
        return instance;
    }

    /**
     * connect is asynchronous; the result comes back through onConnected or onConnectionFailed on
     * this object, which registered itself for both.
     */
    private synchronized void initGoogleApiClient() {

        googleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
        googleApiClient.connect();
    }

    public EventListResponse getEventListResponse() {
        return eventListResponse;
    }

    public void setEventListResponse(EventListResponse eventListResponse) {
        this.eventListResponse = eventListResponse;
    }

    public SponsoredDataEvent getEvent() {
        return event;
    }

    public void setEvent(SponsoredDataEvent event) {
        this.event = event;
    }

    public boolean isVpnConnected() {
        // toString on a String returns the same value, and once onCreate has run getInstance
        // returns this same object.
        String vpnStatus = VenuApp.getInstance().currentVpnStatus.toString();
        Log.d("VenuApp", "isVpnConnected vpnStatus = " + vpnStatus);
        // Any status other than the connected level, including the starting empty string, gives
        // false.
        return vpnStatus.equalsIgnoreCase(VpnStatus.ConnectionStatus.LEVEL_CONNECTED.toString()) ? true : false;
    }

    public boolean isVpnNotDisconnected() {
        String vpnStatus = VenuApp.getInstance().currentVpnStatus.toString();
        Log.e("VenuApp", "isVpnNotDisconnected vpnStatus = " + vpnStatus);
        // True when no status has been stored yet or the status matches LEVEL_NOTCONNECTED; every
        // other status, connected or in progress, gives false.
        return vpnStatus.isEmpty() ? true : vpnStatus.equalsIgnoreCase(VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED.toString()) ? true : false;
    }

    public EligibilityResponse getEligibilityResponse() {
        return eligibilityResponse;
    }

    public void setEligibilityResponse(EligibilityResponse eligibilityResponse) {
        this.eligibilityResponse = eligibilityResponse;
    }

    public String getLocalIp() {
        return localIp;
    }

    public void setLocalIp(String localIp) {
        this.localIp = localIp;
    }

    public EventDetailResponse getEventDetailResponse() {
        return eventDetailResponse;
    }

    public void setEventDetailResponse(EventDetailResponse eventDetailResponse) {
        this.eventDetailResponse = eventDetailResponse;
    }

    public void startListeningLocationUpdates(LocationListener locationListener) {
        // When the client is not connected the request is dropped without storing the listener, so
        // the caller gets no updates and a later stop call will not remove this listener.
        if (isGoogleApiConnected) {
            this.locationListener = locationListener;
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, createLocationRequest(), locationListener);
        }
    }

    public void stopListeningLocationUpdates() {
        // Removes only the listener stored by the last start made while connected; the field is
        // not cleared, so a repeated call passes the same listener again.
        if (googleApiClient != null && this.locationListener != null)
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this.locationListener);
    }

    /**
     * Returns 0 when no last location is known, or the client has not connected yet. Latitude,
     * longitude and accuracy each query separately, so a new fix between calls can mix their values.
     */
    public double getLatitudeFromGoogleApi() {
        Location location = isGoogleApiConnected ? LocationServices.FusedLocationApi.getLastLocation(googleApiClient) : null;
        double latitude = 0D;
        if (location != null) {
            latitude = location.getLatitude();
        }
        return latitude;
    }

    public double getLongitudeFromGoogleApi() {
        Location location = isGoogleApiConnected ? LocationServices.FusedLocationApi.getLastLocation(googleApiClient) : null;
        double longitude = 0D;
        if (location != null) {
            longitude = location.getLongitude();
        }
        return longitude;
    }

    public float getAccuracyFromGoogleApi() {
        Location location = isGoogleApiConnected ? LocationServices.FusedLocationApi.getLastLocation(googleApiClient) : null;
        float accuracy = 0f;
        if (location != null) {
            accuracy = location.getAccuracy();
        }
        return accuracy;
    }

    private LocationRequest createLocationRequest() {
        LocationRequest locationRequest = new LocationRequest();
        // Updates every 10 s but accepts them as often as every 5 s, at high accuracy, and only
        // after the device moves at least 5 m; intervals are in milliseconds and displacement in
        // metres.
        locationRequest.setInterval(10000L);
        locationRequest.setFastestInterval(5000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setSmallestDisplacement(5f);

        return locationRequest;
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Opens the gate for startListeningLocationUpdates and the three getters.
        isGoogleApiConnected = true;
    }

    @Override
    public void onConnectionSuspended(int i) {
        // After a suspension the getters return 0 until onConnected fires again; listeners already
        // registered are not removed here.
        isGoogleApiConnected = false;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        isGoogleApiConnected = false;
    }
}
