/*
 * Shared keys and values: preference and extra names, broadcast actions, dialog identifiers and
 * the two popup dialog types. Most string constants hold their own name as their value.
 */
package com.melbevia.venuezone.utils;

/**
 * Constants used in venuezone.
 */
public class Constants {
    //preferences
    public static String PREF_FILTER = "preferences_filter";
    //extras
    public static final String EXTRA_FILTERMODEL = "extra_filterModel";
    /**
     * Extras on the ACTION_ZONE_CHANGE broadcast sent by the geofence transition service. The
     * status is "enter" or "exit", and the id is the geofence request id.
     */
    public static final String GEOFENCE_ZONE_STATUS = "GEOFENCE_ZONE_STATUS";
    public static final String GEOFENCE_ZONE_ID = "GEOFENCE_ZONE_ID";

    /**
     * Intent key names whose values equal the names themselves.
     */
    public static final String SHOW_VPN_CONNECTED_SUCCESS_DIALOG_WITH_MESSAGE = "SHOW_VPN_CONNECTED_SUCCESS_DIALOG_WITH_MESSAGE";
    public static final String SHOW_OK_DIALOG_WITH_MESSSAGE = "SHOW_OK_DIALOG_WITH_MESSSAGE";
    public static final String SHOW_CONNECT_DIALOG = "SHOW_CONNECT_DIALOG";
    public static final String SHOW_LOCATION_SERVICES_DIALOG = "SHOW_LOCATION_SERVICES_DIALOG";
    public static final String SHOW_NO_ELIGIBILITY_MESSAGE = "SHOW_NO_ELIGIBILITY_MESSAGE";

//    broadcasts
    public static final String ACTION_ZONE_CHANGE = "ACTION_ZONE_CHANGE";
    /**
     * Broadcast by NetworkManager whenever the GPS provider is turned on or off.
     */
    public static final String ACTION_LOCATION_SERVICES_STATUS_CHANGED =
            "ACTION_LOCATION_SERVICES_STATUS_CHANGED";
    public static final String ACTION_WIFI_STATUS_CHANGED = "ACTION_WIFI_STATUS_CHANGED";
    public static final String ACTION_WIFI_STATUS_UP = "ACTION_WIFI_STATUS_UP";
    public static final String ACTION_WIFI_STATUS_DOWN = "ACTION_WIFI_STATUS_DOWN";

    //request codes && other stuff
    public static final int REQUESTCODE_FILTER = 1001;
    public static final int SPLASH_SLEEP_TIME = 1000;



    public static final String MOBVEN_URL = "http://studio.example/";

    public static final String BROADVIEW_URL = "http://www.operator.example/";
    /**
     * The unit of this limit is not stated here; check where it is compared before changing it.
     */
    public static final int MAX_EVENT_RADIUS = 3000;

    /**
     * Dialog identifiers whose string values match their field names, so the two can be changed
     * only together.
     */
    public static final String welcomeDialog = "welcomeDialog";
    public static final String welcomeWithoutWiFiDialog = "welcomeWithoutWiFiDialog";
    public static final String exitDialog = "exitDialog";
    public static final String denialSponsorDialog = "denialSponsorDialog";
    public static final String denialNetworkDialog = "denialNetworkDialog";
    public static final String dataExceededDialog = "dataExceededDialog";
    public static final String sessionEntryAckDialog = "sessionEntryAckDialog";
    public static final String sessionExitAckDialog = "sessionExitAckDialog";
    public static final String sessionExitAckManualVpnDisconnectDialog = "sessionExitAckManualVpnDisconnectDialog";
    public static final String prominenceUrlNotPresnet = "prominenceUrlNotPresnet";
    public static final String sdWelcomeDialog = "sdWelcomeDialog";

    /**
     * Read by PopupService from the "type" extra. OK_DIALOG_TYPE is 0, so it is also what an
     * intent without that extra resolves to.
     */
    public static final int OK_DIALOG_TYPE = 0;
    public static final int CONNECT_DIALOG_TYPE = 1;


}
