/*
 * The main screen: it hosts the event list and event detail fragments, a right-side sliding menu,
 * and the dialogs and notifications that take a user through a sponsored-data VPN session. Three
 * broadcast receivers registered in onCreate (Wi-Fi, location services, VPN status) and the
 * VpnFlowManager callbacks for zone and eligibility changes write shared flags on the VenuApp
 * singleton, such as canInitializeFlowManager, vpnStartedByVenueApp and isInForegroundMode, and
 * from them decide whether to start the flow manager, stop the VPN or show a message. Most session
 * messages are gated by shouldShowDialog, whose lastDialogType field limits which popup may follow
 * which. While the activity is paused, the show methods post notifications instead of dialogs, and
 * onNewIntent turns a tapped notification back into the matching dialog or detail page. onDestroy
 * unregisters the receivers, unbinds the VPN service and clears the shared event data.
 */
package com.melbevia.venuezone.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.melbevia.venuezone.R;
import com.melbevia.venuezone.application.VenuApp;
import com.melbevia.venuezone.application.WebService;
import com.melbevia.venuezone.bases.BaseActivity;
import com.melbevia.venuezone.enums.AnimationType;
import com.melbevia.venuezone.enums.ServiceType;
import com.melbevia.venuezone.fragments.detail.EventDetailFragment;
import com.melbevia.venuezone.fragments.mainpage.EventListFragment;
import com.melbevia.venuezone.network.models.objects.FilterModel;
import com.melbevia.venuezone.network.models.requests.VPNConnectRequest;
import com.melbevia.venuezone.network.models.requests.VPNDisconnectRequest;
import com.melbevia.venuezone.network.models.responses.RegisterResponse;
import com.melbevia.venuezone.network.models.responses.VPNConnectResponse;
import com.melbevia.venuezone.network.models.responses.VPNDisconnectResponse;
import com.melbevia.venuezone.network.models.submodels.SessionExitAckMsg;
import com.melbevia.venuezone.network.models.submodels.SponsoredDataEvent;
import com.melbevia.venuezone.utils.AnalyticsApplication;
import com.melbevia.venuezone.utils.Constants;
import com.melbevia.venuezone.utils.Enums;
import com.melbevia.venuezone.utils.Logger;
import com.melbevia.venuezone.utils.NetworkManager;
import com.melbevia.venuezone.utils.PreferencesManager;
import com.melbevia.venuezone.utils.Utils;
import com.melbevia.venuezone.utils.VpnFlowManager;
import com.melbevia.venuezone.vpn.MainVpnActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.gson.Gson;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MainActivity extends BaseActivity implements VpnFlowManager.UserStatusChangeInterface {
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * All three codes are matched in the single switch in onActivityResult, so they must stay
     * distinct from each other and from Constants.REQUESTCODE_FILTER.
     */
    public static final int STOP_VPN_REQUEST_CODE = 10001;
    public static final int REQUEST_CHECK_LOCATION_SETTINGS = 10002;
    public static final int REQUEST_RESOLVE_GOOGLE_API_FAILED = 10003;
    /**
     * These fields are assigned by the generated injector inside ButterKnife.inject in onCreate.
     * Before that, or after reset, they are null, and the toolbar helpers below treat null as a
     * cue to restart from the splash screen.
     */
    @InjectView(R.id.toolbar)
    Toolbar mToolbar;
    @InjectView(R.id.textviewToolbarTitle)
    TextView textviewToolbarTitle;
    @InjectView(R.id.imageViewToggle)
    ImageView imageViewToggle;
    @InjectView(R.id.container)
    FrameLayout container;
    @InjectView(R.id.drawerLayout)
    RelativeLayout drawerLayout;
    @InjectView(R.id.textviewToolbarFilter)
    TextView textviewToolbarFilter;
    /**
     * The one listener told about Wi-Fi changes by wifiReceiver. It is replaced wholesale by
     * setOnWifiListener and may be null.
     */
    private WifiChange wifiChangeListener;
    private SlidingMenu slidingMenu;
    private GoogleApiClient googleApiClient;
    /**
     * Guards the high-accuracy location prompt. checkLocationSettings clears it when it launches
     * the system resolution dialog, and onActivityResult sets it back 2000 ms after that dialog
     * returns. Until then, onResume skips connectGoogleApiClient, so the prompt is not raised
     * again straight away.
     */
    private boolean highAccuracyPromptAllowed = true;
    private MaterialDialog noEligibilityDialog;
    private MaterialDialog vpnConnectedDialog;
    private MaterialDialog wifiDialog;
    private MaterialDialog locationServicesDialog;
    private MaterialDialog okDialog;
    private MaterialDialog eligibilityDeniedDialog;
    /**
     * A one-shot latch for the exit message in handleOutOfSponsoredZone. That method shows the
     * message only while this is true and then clears it. The Wi-Fi receiver, the location
     * receiver and the VPN connected status set it back to true.
     */
    private boolean sessionAckPending = true;
    /**
     * Set only when Google Play services reports a user-recoverable error. onResume dismisses it
     * once location is enabled.
     */
    private Dialog playServicesErrorDialog;

    /**
     * Name of the last popup admitted by shouldShowDialog. It starts as "none", which falls to
     * that method's final else, so the first request of any kind is allowed.
     * eligibilityStateChanged also reads it to choose the message text.
     */
    private String lastDialogType = "none";

    // Turning on : ACTION_WIFI_STATUS_UP
    // Turning off : ACTION_WIFI_STATUS_DOWN
    BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only "ACTION_WIFI_STATUS_UP" counts as connected. "ACTION_WIFI_STATUS_CHANGED" and
            // "ACTION_WIFI_STATUS_DOWN" are both treated as not connected.
            String action = intent.getAction();
            Log.d(TAG, "Inside wifiReceiver, action is  " + action);

            boolean isWiFiConnected = action.equals("ACTION_WIFI_STATUS_UP");

            // This branch runs only when Wi-Fi is down and location is on. Every other case takes
            // the else branch, which reports true to the listener even when the action was DOWN
            // but location is off.
            if (!isWiFiConnected && NetworkManager.isLocationEnabled()) {
                //WiFi is not up: initialize the flow manager
                VenuApp.getInstance().canInitializeFlowManager = true;
                Log.d(TAG, "init() from wifiReceiever");
                VpnFlowManager.getInstance().init(VenuApp.getInstance());
                if (wifiChangeListener != null)
                    wifiChangeListener.onWifiChanged(false);
            } else {
                // Outside the first branch, permission to start the flow manager simply follows
                // whether location services are on.
                if (!NetworkManager.isLocationEnabled())
                    VenuApp.getInstance().canInitializeFlowManager = false;
                else
                    VenuApp.getInstance().canInitializeFlowManager = true;

                // Re-arms the connect prompt on every listed event, so each one may offer it again
                // after this toggle. Nothing is done when the event list has not been loaded yet.
                if (VenuApp.getInstance().getEventListResponse() != null) {
                    for (SponsoredDataEvent e : VenuApp.getInstance().getEventListResponse().sponsoredDataEventList) {
                        e.canShowConnectDialog = true;
                    }
                }
                // Re-arms the exit-message latch so a later zone exit can show it again.
                sessionAckPending = true;

                //Handle WiFi Turned On Case
                Log.d(TAG, "Operator WiFi toggled checking if VPN is connected");
                // The VPN is torn down only when isVpnNotDisconnected() is false and an event
                // detail response exists, since its display strings supply the message.
                if (VenuApp.getInstance().isVpnNotDisconnected() || VenuApp.getInstance().getEventDetailResponse() == null) {
                    Log.d(TAG, "Operator WiFi toggled but VPN is not connected");
                } else {
                    // The message is the session exit acknowledgement, a blank line, then the
                    // Wi-Fi error string, for example "Thanks\n\nPlease turn off Wi-Fi".
                    String message = VenuApp.getInstance().getEventDetailResponse().displayStrings.sessionExitAck + "\n" + "\n" + getString(R.string.wifi_connected_error);
                    if (shouldShowDialog("sessionExitAckDialog")) {
                        showOkDialog(message);
                    }
                    Log.d(TAG, "Operator WiFi toggled when VPN was connected, taking down VPN");
                    // stopVpn runs even when shouldShowDialog refused the message.
                    stopVpn();
                }

                if (wifiChangeListener != null)
                    wifiChangeListener.onWifiChanged(true);
            }
        }
    };
    /**
     * Assigned in onCreate from the application's default tracker. sendAnalyticsEvent dereferences
     * it, so analytics must not be sent before onCreate has run.
     */
    private Tracker mTracker;

    /**
     * Callback for wifiReceiver's outcome: false when the flow manager was just started because
     * Wi-Fi is down with location on, true in every other case.
     */
    public interface WifiChange {
        void onWifiChanged(boolean turnedOn);
    }

    BroadcastReceiver locationServicesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This branch counts as "location off" whenever Wi-Fi is connected or location is
            // disabled. A location-on broadcast that arrives while on Wi-Fi therefore also lands
            // here.
            if (NetworkManager.isWifiConnected() || !NetworkManager.isLocationEnabled()) {
                // locationDialogAllowed is false for 10 s after the location dialog was shown.
                // Broadcasts during that window skip the whole block, including the flow manager
                // disconnect and the VPN stop.
                if (locationDialogAllowed) {
                    Logger.e("Location services turned off");
                    if (!NetworkManager.isLocationEnabled()) {
                        VenuApp.getInstance().canInitializeFlowManager = false;
                    } else {
                        VenuApp.getInstance().canInitializeFlowManager = true;
                    }
                    // The flow manager is disconnected before the connect prompts are re-armed and
                    // the dialog is shown. The VPN is stopped only if it is currently connected.
                    VpnFlowManager.getInstance().disconnect();
                    if (VenuApp.getInstance().getEventListResponse() != null) {
                        for (SponsoredDataEvent e : VenuApp.getInstance().getEventListResponse().sponsoredDataEventList) {
                            e.canShowConnectDialog = true;
                        }
                    }
                    sessionAckPending = true;

                    // showLocationServicesDialog posts a notification instead of a dialog when the
                    // activity is in the background.
                    showLocationServicesDialog();
                    if (VenuApp.getInstance().isVpnConnected()) {
                        stopVpn();
                    }
                }
            } else {
                Logger.e("Location services turned on");
                VenuApp.getInstance().canInitializeFlowManager = true;

                // Location is on and Wi-Fi is off: the dialog is dismissed, and the flow manager
                // is started 2000 ms later through a Handler on the main thread rather than inside
                // onReceive.
                dismissLocationServicesDialog();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "init() from locationServicesReceiver");
                        VpnFlowManager.getInstance().init(VenuApp.getInstance());
                    }
                }, 2000);

            }
        }
    };

    /**
     * Dismisses each of the six MaterialDialog fields that is currently showing. onNewIntent calls
     * it when a notification brings the app back, so stale popups from before do not stay on
     * screen. playServicesErrorDialog is not among them.
     */
    private void dismissAllAlertDialogs() {
        if (eligibilityDeniedDialog != null && eligibilityDeniedDialog.isShowing()) {
            eligibilityDeniedDialog.dismiss();
        }
        if (noEligibilityDialog != null && noEligibilityDialog.isShowing()) {
            noEligibilityDialog.dismiss();
        }
        if (vpnConnectedDialog != null && vpnConnectedDialog.isShowing()) {
            vpnConnectedDialog.dismiss();
        }
        if (locationServicesDialog != null && locationServicesDialog.isShowing()) {
            locationServicesDialog.dismiss();
        }
        if (wifiDialog != null && wifiDialog.isShowing()) {
            wifiDialog.dismiss();
        }
        if (okDialog != null && okDialog.isShowing()) {
            okDialog.dismiss();
        }

        Log.d(TAG, "Coming from BG, dismissed all previous alert dialogs");
    }

    /**
     * Tracks the OpenVPN connection state. The same status string drives the list refresh, the
     * session entry and exit popups, and the ongoing notification.
     */
    private BroadcastReceiver vpnStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter also carries CONNECTIVITY_ACTION, but only the VPN status action is
            // handled; connectivity broadcasts pass through with no effect.
            if ("com.melbevia.openvpn.VPN_STATUS".equals(intent.getAction())) {
                String status = intent.getStringExtra("status");

                // The raw status name is stored globally before any branching, so other screens
                // see every update, including connecting and paused states.
                VenuApp.getInstance().currentVpnStatus = status;
                Log.d("VPNSTATUS", "status: " + status);

                // The list fragment is refreshed on every status update, but only when it is the
                // fragment currently in the container.
                Fragment listFragment = getSupportFragmentManager().findFragmentById(R.id.container);

                if (listFragment != null && (listFragment instanceof EventListFragment)) {
                    ((EventListFragment) listFragment).refreshView();
                }

                // Statuses are compared by VpnStatus.ConnectionStatus name. Connected marks the
                // session as app-started and reports it to the server; the connecting, auth-failed
                // and paused states deliberately do nothing; not-connected and no-network are
                // handled below.
                if (status.equals(VpnStatus.ConnectionStatus.LEVEL_CONNECTED.toString())) {
                    //Show the session entry dialog after a short delay
                    VenuApp.getInstance().vpnStartedByVenueApp = true;
                    VenuApp.getInstance().vpnDisconnectedByVenueApp = false;
                    // requestVpnConnect returns without a server call when no current event is
                    // set.
                    requestVpnConnect();
                    // The session entry popup is offered 200 ms after the connect status, and the
                    // exit latch is re-armed in the same callback.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (shouldShowDialog("sessionEntryAckDialog")) {
                                showVpnConnectedDialog();
                            }
                            sessionAckPending = true;
                        }
                    }, 200);
                } else if (status.equals(VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET.toString()) ||
                        status.equals(VpnStatus.ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED.toString()) ||
                        status.equals(VpnStatus.ConnectionStatus.LEVEL_AUTH_FAILED.toString()) ||
                        status.equals(VpnStatus.ConnectionStatus.LEVEL_VPNPAUSED.toString())) {

                } else if (status.equals(VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED.toString())) {
                    // A drop the app asked for shows nothing. A drop of a session the app started
                    // shows the exit message, then clears both flags so the next not-connected
                    // status is ignored. A VPN started elsewhere leaves both flags alone.
                    if (VenuApp.getInstance().vpnDisconnectedByVenueApp) {
                        // Disconnect was initiated by the app; nothing to show here
                    } else if (VenuApp.getInstance().vpnStartedByVenueApp) {
                        // Uses the detail response's exit text when both the current event and its
                        // detail exist. Otherwise a fixed fallback sentence is used.
                        String sessionExitMessage = VenuApp.getInstance().getEvent() != null ? VenuApp.getInstance().getEventDetailResponse() != null ? VenuApp.getInstance().getEventDetailResponse().displayStrings.sessionExitAck : "Venue Zone appreciates your patronage.  Your sponsored data has now completed" : "Venue Zone appreciates your patronage.  Your sponsored data has now completed";
                        // The exit popup is skipped while on Wi-Fi or with no current event, but
                        // the two flags below are still reset.
                        if (VenuApp.getInstance().getEvent() != null && !NetworkManager.isWifiConnected()) {
                            if (shouldShowDialog("sessionExitAckDialog")) {
                                showSessionExitDialog(sessionExitMessage);
                            }
                        }

                        VenuApp.getInstance().vpnStartedByVenueApp = false;
                        VenuApp.getInstance().vpnDisconnectedByVenueApp = false;
                    }
                } else if (status.equals(VpnStatus.ConnectionStatus.LEVEL_NONETWORK.toString())) {
                    // Losing the network clears both ownership flags, so a later not-connected
                    // status is not treated as a drop of an app-started session.
                    VenuApp.getInstance().vpnStartedByVenueApp = false;
                    VenuApp.getInstance().vpnDisconnectedByVenueApp = false;
                }

                // Any status other than connected removes the ongoing session notification. This
                // check ignores case, whereas the branches above compare exactly.
                if (!status.equalsIgnoreCase(VpnStatus.ConnectionStatus.LEVEL_CONNECTED.toString())) {
                    Utils.cancelOngoingNotification(MainActivity.this);
                }
            }
        }
    };

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected. stopVpn checks it before
     * using the management interface.
     */
    protected OpenVPNService mService;
    /**
     * Receives the local binder of the OpenVPNService bound in onCreate and keeps the service in
     * mService for stopVpn.
     */
    private ServiceConnection vpnServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            OpenVPNService.LocalBinder binding = (OpenVPNService.LocalBinder) binder;
            mService = binding.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

    };
    /**
     * Throttle for the location services dialog: cleared when the dialog is shown and set again 10
     * s later. onResume forces it true whenever location is off, so the dialog appears on every
     * return.
     */
    private boolean locationDialogAllowed = true;

    /**
     * Setup order matters: views are injected before the toolbar and filter button use them, the
     * first list fragment is added before the menu and receivers go live, and the tracker is
     * fetched before the launch analytics event is sent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "In OnCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must come before setSupportActionBar and the filter listener, because the injected
        // fields are null until it runs.
        ButterKnife.inject(this);

        Intent serviceIntent = new Intent(this, OpenVPNService.class);
        serviceIntent.setAction("de.blinkt.openvpn.START_SERVICE");
        // BIND_AUTO_CREATE starts the service if needed. mService is filled in asynchronously, so
        // it can still be null the first time stopVpn runs.
        bindService(serviceIntent, vpnServiceConnection, Context.BIND_AUTO_CREATE);

        // Registers for the zone and eligibility callbacks handled below. onDestroy removes this
        // registration.
        VpnFlowManager.getInstance().addUserStatusChangeInterfaceListener(this);

        // The first list uses the filter saved in preferences under PREF_FILTER. The tag
        // "EventListFragment" is what refreshEventList looks up later.
        replaceFragment(EventListFragment.newInstance(PreferencesManager.getFilterOptions(Constants.PREF_FILTER)), "EventListFragment");
        setSupportActionBar(mToolbar);


        //Filter Button
        textviewToolbarFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The filter screen returns its choice to onActivityResult under
                // REQUESTCODE_FILTER.
                startActivityForResultWithAnimation(new Intent(MainActivity.this, FilterActivity.class), Constants.REQUESTCODE_FILTER, AnimationType.SLIDE_IN_BOTTOM);

                // The button is disabled for 1000 ms so a double tap does not open two filter
                // screens.
                textviewToolbarFilter.setClickable(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        textviewToolbarFilter.setClickable(true);
                    }
                }, 1000);

            }
        });

        setupSlidingMenu();

        // Obtain the shared Tracker instance.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        // Must be assigned before the mTracker.send below and before any sendAnalyticsEvent call.
        mTracker = application.getDefaultTracker();

        // Both receivers are registered here and unregistered in onDestroy, so they only receive
        // broadcasts while this activity exists.
        IntentFilter wifiStatusfilter = new IntentFilter();
        wifiStatusfilter.addAction("ACTION_WIFI_STATUS_CHANGED");
        wifiStatusfilter.addAction("ACTION_WIFI_STATUS_UP");
        wifiStatusfilter.addAction("ACTION_WIFI_STATUS_DOWN");
        registerReceiver(wifiReceiver, wifiStatusfilter);

        // Only the custom location status action is listened for; locationServicesReceiver
        // re-reads the actual state through NetworkManager.
        registerReceiver(locationServicesReceiver, new IntentFilter("ACTION_LOCATION_SERVICES_STATUS_CHANGED"));

        // VPN status and connectivity actions share one receiver; see vpnStatusReceiver for which
        // of the two is handled.
        IntentFilter vpnStatusFilter = new IntentFilter();
        vpnStatusFilter.addAction("com.melbevia.openvpn.VPN_STATUS");
        vpnStatusFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        registerReceiver(vpnStatusReceiver, vpnStatusFilter);


        // The device UDID is attached as the label of the launch event.
        String bvid = Utils.getUDID(MainActivity.this);
        String checkMsg ="Analytics onCreate: ELS " + bvid;
        Log.i(TAG, checkMsg);

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Launch: Venue Zone")
                .setAction("Android App Started")
                .setLabel("BVID: " + bvid)
                .build());
    }

    /**
     * Marks the activity as foreground, so the show methods build dialogs instead of
     * notifications. It then re-checks location and Wi-Fi, because either may have changed while
     * the app was away.
     */
    @Override
    protected void onResume() {
        Log.d(TAG, "In OnResume()");
        super.onResume();

        // onPause clears this flag. The pair decides dialog versus notification everywhere in this
        // class.
        VenuApp.getInstance().isInForegroundMode = true;

        // With location off, the throttle is reset so the dialog shows immediately, and the flow
        // manager is kept from starting.
        if (!NetworkManager.isLocationEnabled()) {
            locationDialogAllowed = true;
            showLocationServicesDialog();
            VenuApp.getInstance().canInitializeFlowManager = false;
        } else {
            // With location back on, any leftover Play services error dialog is closed before the
            // Google API client is tried again.
            if (playServicesErrorDialog != null) {
                playServicesErrorDialog.dismiss();
            }

            // connectGoogleApiClient leads to checkLocationSettings once connected. It is skipped
            // while a high-accuracy prompt is pending.
            if (highAccuracyPromptAllowed) {
                connectGoogleApiClient();
            }

            // Wi-Fi connected permits flow manager start-up here; otherwise only an open Wi-Fi
            // dialog is closed.
            if (NetworkManager.isWifiConnected()) {
                VenuApp.getInstance().canInitializeFlowManager = true;
            } else {
                dismissWifiDialog();
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Dispatches on the request code first, then on the result code. Unknown request codes go
        // to the superclass.
        switch (requestCode) {
            case Constants.REQUESTCODE_FILTER:
                switch (resultCode) {
                    case MainActivity.RESULT_OK:
                        // The filter screen returns its FilterModel as JSON in the
                        // "extra_filterModel" extra. The list fragment is then rebuilt with that
                        // filter.
                        Gson gson = new Gson();
                        FilterModel filterModel = gson.fromJson(data.getStringExtra("extra_filterModel"), FilterModel.class);
                        // The list fragment is rebuilt with the same "EventListFragment" tag, so
                        // refreshEventList can still find it.
                        replaceFragment(EventListFragment.newInstance(filterModel), false, true, "EventListFragment");
                        break;
                    case MainActivity.RESULT_CANCELED: // User clicked back pressed
                        break;
                }
                break;
            // RESULT_OK means the user confirmed the disconnect. Any other result leaves the
            // session untouched.
            case STOP_VPN_REQUEST_CODE://User clicked the disconnect button
                switch (resultCode) {
                    case MainActivity.RESULT_OK:
                        // The exit text is read before any teardown. It requires a non-null event
                        // detail response.
                        String sessionExitMessage = VenuApp.getInstance().getEventDetailResponse().displayStrings.sessionExitAck;
                        requestVpnDisconnect();
                        VpnFlowManager.getInstance().disconnect();
                        Log.d(TAG, "STOP_VPN_REQUEST_CODE, user clicked the disconnect button");
                        // onActivityResult runs before onResume, so the flag is set here to make
                        // showOkDialog build a dialog instead of posting a notification.
                        VenuApp.getInstance().isInForegroundMode = true;

                        // Uses its own dialog name, which shouldShowDialog admits after
                        // sessionEntryAckDialog among others.
                        if (shouldShowDialog("sessionExitAckManualVpnDisconnectDialog")) {
                            showSessionExitDialog(sessionExitMessage);
                        }

                        refreshEventList();
                        Log.d(TAG, "STOP_VPN_REQUEST_CODE done with renewing list");
                        break;
                }
                break;
            // Whether the user accepts or cancels the high-accuracy prompt, flow manager start-up
            // is allowed. init runs only when an event list is already loaded.
            case REQUEST_CHECK_LOCATION_SETTINGS:
                VenuApp.getInstance().canInitializeFlowManager = true;

                if (VenuApp.getInstance().getEventListResponse() != null) {
                    Log.d(TAG, "init() from REQUEST_CHECK_LOCATION_SETTINGS");
                    VpnFlowManager.getInstance().init(VenuApp.getInstance());
                }
                switch (resultCode) {
                    case MainActivity.RESULT_OK:
                        Logger.e("user accepted high accuracy");
                        break;
                    case MainActivity.RESULT_CANCELED:
                        Logger.e("user cancelled high accuracy");
                        break;
                }

                // Re-enabling the prompt 2000 ms later keeps the onResume that follows this result
                // from reconnecting and prompting again at once.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        highAccuracyPromptAllowed = true;
                    }
                }, 2000);

                break;
            // Both outcomes only log. Google API recovery is retried on the next onResume.
            case REQUEST_RESOLVE_GOOGLE_API_FAILED:
                switch (resultCode) {
                    case MainActivity.RESULT_OK:
                        Logger.e("user resolved the issue");
                        break;
                    case MainActivity.RESULT_CANCELED:
                        Logger.e("user resolved the issue");
                        break;
                }
                break;
            // Codes this class does not own are passed on, for example those of fragments started
            // through the activity.
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Handles taps on notifications posted while the activity was in the background. The extras
     * identify which dialog or page to restore.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "Inside onNewIntent");
        // Set here so the show methods called below produce dialogs. onResume runs after
        // onNewIntent.
        VenuApp.getInstance().isInForegroundMode = true;

        // This extra reopens the named event's detail page, or refreshes the list when the name
        // matches no event, then clears every old dialog.
        if (intent.hasExtra("INITIALIZE_FROM_POPUP_SERVICE_OK_DIALOG")) {
            String eventName = intent.getStringExtra("eventName");
            SponsoredDataEvent event = null;

            // Events are matched by name, ignoring case, and the first match wins. With no match,
            // event stays null.
            for (SponsoredDataEvent e : VenuApp.getInstance().getEventListResponse().sponsoredDataEventList) {
                if (e.eventName.equalsIgnoreCase(eventName)) {
                    event = e;
                    break;
                }
            }
            if (event != null) {
                replaceFragment(EventDetailFragment.newInstance(event), true);
                Log.d(TAG, "Coming back from BG, event name is: " + eventName + " last alert dialog displayed was due to: " + lastDialogType);
            } else {
                Log.d(TAG, "Coming back from BG, event is null.  Renewing List");
                refreshEventList();
            }

            // Runs after the page change, so only dialogs raised later stay visible.
            dismissAllAlertDialogs();
        }

        // This extra carries a screen name that is not used further; only the "eventName" extra
        // selects the detail page to open.
        if (intent.hasExtra("INITIALIZE_FROM_POPUP_SERVICE")) {
            String screenName = intent.getStringExtra("INITIALIZE_FROM_POPUP_SERVICE");

            if (intent.hasExtra("eventName")) {
                String eventName = intent.getStringExtra("eventName");
                SponsoredDataEvent event = null;

                for (SponsoredDataEvent e : VenuApp.getInstance().getEventListResponse().sponsoredDataEventList) {
                    if (e.eventName.equalsIgnoreCase(eventName)) {
                        event = e;
                        break;
                    }
                }
                if (event != null) {
                    replaceFragment(EventDetailFragment.newInstance(event), true);
                } else {
                    Log.e(TAG, "event is null for eventName: " + eventName);
                }
            } else {
                Log.e(TAG, "eventName missing from intent");
            }

        } else if (intent.hasExtra("pendingIntentReason")) {

            // Each reason string matches the one the show methods pass to
            // Utils.generateNotificationWithMessage. The checks are separate ifs, but one intent
            // carries a single reason. This reason also needs both the "message" and "eventName"
            // extras.
            if (intent.getStringExtra("pendingIntentReason").equals("SHOW_NO_ELIGIBILITY_MESSAGE") && intent.hasExtra("message") && intent.hasExtra("eventName")) {
                String message = intent.getStringExtra("message");
                String eventName = intent.getStringExtra("eventName");
                SponsoredDataEvent event = null;

                for (SponsoredDataEvent e : VenuApp.getInstance().getEventListResponse().sponsoredDataEventList) {
                    if (e.eventName.equalsIgnoreCase(eventName)) {
                        event = e;
                        break;
                    }
                }
                if (event != null) {
                    Log.d(TAG, "Inside onNewIntent, showNoEligibilityMessage() with message: " + message);
                    showNoEligibilityDialog(event, message);
                }
            }

            // This reason is spelled with three S's, exactly as in showOkDialog, so the two must
            // be changed together.
            if (intent.getStringExtra("pendingIntentReason").equals("SHOW_OK_DIALOG_WITH_MESSSAGE") && intent.hasExtra("message")) {
                String message = intent.getStringExtra("message");
                Log.d(TAG, "Inside onNewIntent, showOkDialogWithMessage() with message: " + message);
                showOkDialog(message);
            }

            // An unknown event name shows nothing.
            if (intent.getStringExtra("pendingIntentReason").equals("SHOW_CONNECT_DIALOG")) {
                Log.d(TAG, "Inside onNewIntent, showConnectDialog");
                String eventName = intent.getStringExtra("eventName");
                SponsoredDataEvent event = null;

                for (SponsoredDataEvent e : VenuApp.getInstance().getEventListResponse().sponsoredDataEventList) {
                    if (e.eventName.equalsIgnoreCase(eventName)) {
                        event = e;
                        break;
                    }
                }
                if (event != null) {
                    showConnectDialog(event);
                }
            }
            // Re-shows the session entry popup, which needs the event detail response to still
            // exist.
            if (intent.getStringExtra("pendingIntentReason").equals("SHOW_VPN_CONNECTED_SUCCESS_DIALOG_WITH_MESSAGE")) {
                Log.d(TAG, "Inside onNewIntent, showVpnConnectedSuccessDialogWithMessage");
                showVpnConnectedDialog();
            }

            // showLocationServicesDialog still applies its own already-showing and throttle
            // checks.
            if (intent.getStringExtra("pendingIntentReason").equals("SHOW_LOCATION_SERVICES_DIALOG")) {
                Log.d(TAG, "Inside onNewIntent, showLocationServicesDialog");
                showLocationServicesDialog();
            }
        }


    }

    /**
     * Tears down the session and shared state, so the next launch starts clean: the VPN is stopped
     * if it is up, callbacks and receivers are removed, the service is unbound, and the event data
     * on VenuApp is cleared.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "In OnDestroy()");

        // stopVpn also tells the server about the disconnect, which needs the current event to
        // still be set, so it runs before the event is cleared below.
        if (VenuApp.getInstance().isVpnConnected()) {

            if (VenuApp.getInstance().getEventDetailResponse() != null) {
                String sessionExitAck = VenuApp.getInstance().getEventDetailResponse().displayStrings.sessionExitAck;
            }
            stopVpn();
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

            }
        }, 4000);
        // Removes this activity from the flow manager's listeners, so no callback arrives after
        // destruction.
        VpnFlowManager.getInstance().removeUserStatusChangeInterfaceListener(this);

        // All three unregistrations share one try; if one throws, the ones after it in the block
        // are skipped.
        try {
            unregisterReceiver(wifiReceiver);
            unregisterReceiver(locationServicesReceiver);
            unregisterReceiver(vpnStatusReceiver);
        } catch (Exception e) {
            Log.e(TAG, "Exception occurred: " + e);
        }

        // After unbinding, mService is no longer updated by the service connection.
        unbindService(vpnServiceConnection);
        // Resetting the shared status and blocking start-up keeps other components from acting on
        // this session after the activity is gone.
        VenuApp.getInstance().currentVpnStatus = "NONE";
        VenuApp.getInstance().canInitializeFlowManager = false;
        VpnFlowManager.getInstance().disconnect();

        // Clears the list, the current event and the detail response. The sendAnalyticsEvent call
        // below then reports "Event Name Unknown".
        VenuApp.getInstance().setEventListResponse(null);
        VenuApp.getInstance().setEvent(null);
        Log.d(TAG, "OnDestroy() setting event to null");
        VenuApp.getInstance().setEventDetailResponse(null);
        Log.d(TAG, "onDestroy() NULL'ed out setEventDetailResponse");

        // The fragment is refreshed after the shared data is cleared, so it renders the cleared
        // state.
        Fragment listFragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (listFragment != null && (listFragment instanceof EventListFragment)) {
            ((EventListFragment) listFragment).refreshView();
        }

        // Removes the ongoing session notification even when no VPN was connected.
        Utils.cancelOngoingNotification(this);

        String checkMsg = "App Exit: Venue Zone";
        Log.i(TAG, "Analytics " + checkMsg);
        sendAnalyticsEvent(checkMsg);

        // The superclass call comes last, after all teardown that still uses this activity.
        super.onDestroy();
    }

    /**
     * The toolbar's up arrow, shown on the detail page, behaves like the back button. All other
     * items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isConsumed = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                isConsumed = super.onOptionsItemSelected(item);
                break;
        }
        return isConsumed;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    /**
     * From here on, the show methods post notifications instead of dialogs, until onResume or
     * onNewIntent sets the flag again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "In OnPause()");
        VenuApp.getInstance().isInForegroundMode = false;
    }


    /**
     * The analytics event is sent before the superclass handles back, which may finish the
     * activity.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG, "In OnBackPressed()");

        String checkMsg = "OnBackPressed";
        Log.i(TAG, "Analytics: " + checkMsg);
        sendAnalyticsEvent(checkMsg);
        super.onBackPressed();

    }


    /**
     * A null title view means the views were never injected or were reset, so the app restarts
     * from SplashActivity in a cleared task and this activity finishes.
     */
    public void setToolbarTitle(String title) {
        if (textviewToolbarTitle == null) {
            Intent i = new Intent(this, SplashActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            finish();
        } else {
            textviewToolbarTitle.setText(title);
        }
    }


    /**
     * Maps the saved filter type to a title string; for example, WEEK gives R.string.week_events.
     * Unhandled types give "Unknown". It only returns the title; callers must set it.
     */
    public String setElsTitleTextByFilterSetting() {
        FilterModel currentFilter = PreferencesManager.getFilterOptions(Constants.PREF_FILTER);
        String newTitle;

        // currentFilter is read from preferences on every call, so the title follows the last
        // saved filter, not the one the current list was built with.
        switch (currentFilter.filterType) {
            case NONE:
                newTitle = getString(R.string.all_events);
                break;
            case TODAY:
                newTitle = getString(R.string.today_events);
                break;
            case WEEK:
                newTitle = getString(R.string.week_events);
                break;
            case MONTH:
                newTitle = getString(R.string.month_events);
                break;
            default:
                newTitle = "Unknown";
                break;
        }
        return newTitle;
    }


    /**
     * List page: no up arrow, and the filter button is visible. The detail variant below does the
     * reverse. Both use the same splash restart when views are missing.
     */
    public void changeToolbarForListPage() {
        if (textviewToolbarFilter == null) {
            Intent i = new Intent(this, SplashActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            finish();
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            textviewToolbarFilter.setVisibility(View.VISIBLE);
        }


    }

    /**
     * Hides the filter and shows the up arrow, which onOptionsItemSelected maps to back.
     */
    public void changeToolbarForDetailPage() {
        if (textviewToolbarFilter == null) {
            Intent i = new Intent(this, SplashActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            finish();
        } else {
            textviewToolbarFilter.setVisibility(View.GONE);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }


    /**
     * Bound to the toggle image by the generated injector. The menu views are refreshed on each
     * toggle so the version text and links are current.
     */
    @OnClick(R.id.imageViewToggle)
    public void openMenu() {
        slidingMenu.toggle(true);
        updateMenuViews();
    }


    /**
     * Opens the VPN screen only when the flow manager reports eligibility YES. Every other state
     * does nothing.
     */
    private void startVpnActivityIfEligible() {
        if (VpnFlowManager.getInstance().getEligibilityState() == Enums.ELIGIBILITY_STATES.YES) {
            startActivity(new Intent(this, MainVpnActivity.class));
        }
    }

    /**
     * Builds the right-side menu, which can be dragged only from the screen margin, and fills its
     * views once.
     */
    private void setupSlidingMenu() {
        //Sliding Menu
        slidingMenu = new SlidingMenu(this);
        slidingMenu.setMode(SlidingMenu.RIGHT);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        slidingMenu.setFadeDegree(0.35f);
        // The behind offset is one fifth of the screen width. On a 1080 px wide screen that is 216
        // px, so the open menu leaves 216 px of content visible.
        slidingMenu.setBehindOffset(Utils.getScreenPoints(this).x / 5);
        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        slidingMenu.setMenu(R.layout.drawer_layout);

        // Must follow setMenu, because updateMenuViews looks its views up inside the menu layout.
        updateMenuViews();


    }

    /**
     * Looks up the menu's views on every call and sets their click listeners again, replacing the
     * previous ones. Callers include openMenu, the eligibility callback and the zone-exit handler.
     */
    private void updateMenuViews() {

        TextView leftMenuAboutTV = (TextView) slidingMenu.getMenu().findViewById(R.id.leftMenuAboutTV);

        final TextView textViewProductVersion = ((TextView) slidingMenu.getMenu().findViewById(R.id.textViewProductVersion));
        TextView leftMenuTermsTV = (TextView) slidingMenu.getMenu().findViewById(R.id.leftMenuTermsTV);
        TextView leftMenuHelpTV = (TextView) slidingMenu.getMenu().findViewById(R.id.leftMenuHelpTV);
        TextView leftMenuPolicyTV = (TextView) slidingMenu.getMenu().findViewById(R.id.leftMenuPolicyTV);

        LinearLayout developerLogoLayout = (LinearLayout) slidingMenu.getMenu().findViewById(R.id.leftMobvenLogo);
        ImageView vendorLogoView = (ImageView) slidingMenu.getMenu().findViewById(R.id.broadviewLogo);

        vendorLogoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://www.vendor.example/"));
                startActivity(i);
            }
        });
        // The product line shows only the first six characters of the device ID; "abcdef123"
        // becomes "abcdef". IDs of six characters or fewer are shown whole.
        if (VenuApp.getInstance().udID.length() > 6) {
            textViewProductVersion.setText("V 2.1.0 - " + VenuApp.getInstance().udID.substring(0, 6));
        } else {
            textViewProductVersion.setText("V 2.1.0 - " + VenuApp.getInstance().udID);
        }

        developerLogoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://developer.example/"));
                startActivity(i);
            }
        });

        leftMenuHelpTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(MainActivity.this, WalktroughActivity.class);
                i.putExtra("fromSplashActivity", false);
                startActivity(i);
            }
        });

        leftMenuTermsTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The terms URL comes from the registration response stored as JSON under
                // "REGISTER_RESPONSE_KEY". Without that entry, the tap does nothing.
                String RegisterResponseString = PreferencesManager.retrieveFromSharedPreferences("REGISTER_RESPONSE_KEY", null);
                if (RegisterResponseString != null) {
                    RegisterResponse registerResponse = new Gson().fromJson(RegisterResponseString, RegisterResponse.class);
                    Intent i = new Intent(MainActivity.this, WebviewActivity.class);
                    i.putExtra("url", registerResponse.termsOfUseUrl);
                    i.putExtra("fromSideMenu", true);
                    startActivity(i);
                }
            }
        });
        // Same lookup as the terms item, but it opens privacyPolicyUrl.
        leftMenuPolicyTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String RegisterResponseString = PreferencesManager.retrieveFromSharedPreferences("REGISTER_RESPONSE_KEY", null);
                if (RegisterResponseString != null) {
                    RegisterResponse registerResponse = new Gson().fromJson(RegisterResponseString, RegisterResponse.class);
                    Intent i = new Intent(MainActivity.this, WebviewActivity.class);
                    i.putExtra("url", registerResponse.privacyPolicyUrl);
                    i.putExtra("fromSideMenu", true);
                    startActivity(i);
                }
            }
        });
    }

    /**
     * Zone changes only matter when the user has left the zone, and handleOutOfSponsoredZone
     * handles that case.
     */
    @Override
    public void userInSponsoredDataZoneStatusChanged() {
        if (handleOutOfSponsoredZone())
            return;
    }

    /**
     * Called by the flow manager with a reason string. It marks the current event as entered, lets
     * a zone exit take precedence, and then handles YES or NO. For NO, the reason builds a message
     * and a dialog name, and later checks overwrite earlier ones.
     */
    @Override
    public void eligibilityStateChanged(String reason) {
        Enums.ELIGIBILITY_STATES state = VpnFlowManager.getInstance().getEligibilityState();

        // Marks the current event as being attended; handleOutOfSponsoredZone clears the mark when
        // the user leaves the zone.
        if (VenuApp.getInstance().getEvent() != null) {
            VenuApp.getInstance().getEvent().areWeInEvent = true;
            updateMenuViews();
            Log.d(TAG, "Inside eligibilityStateChanged Set areWeInEvent to true");
        } else {
            updateMenuViews();
            Log.e(TAG, "VenuApp.getInstance().getEvent()");
        }

        // When the user is outside the zone, the exit handling replaces all eligibility handling
        // below.
        if (handleOutOfSponsoredZone()) {
            return;
        }

        // Refreshes the list only when it is the visible fragment.
        Fragment listFragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (listFragment != null && (listFragment instanceof EventListFragment)) {
            ((EventListFragment) listFragment).refreshView();
        }

        // YES dismisses any denial popup. On this path the current event must be non-null, since
        // perUserDataLimit is read from it. Eligibility while on Wi-Fi is only logged.
        if (state == Enums.ELIGIBILITY_STATES.YES) {
            Log.d(TAG, "Eligibility state is YES");
            if (noEligibilityDialog != null) {
                noEligibilityDialog.dismiss();
            }

            if (NetworkManager.isWifiConnected())
                Log.e(TAG, "Error: Eligibility State Yes & WiFi is Connected");

            // A data limit of exactly "0" is excluded from the second log line.
            String perUserDataLimit = VenuApp.getInstance().getEvent().perUserDataLimit;
            if (NetworkManager.isWifiConnected() && !String.valueOf(0).equals(perUserDataLimit)) {
                Log.e(TAG, "Error: Eligibility State YES & WiFi Connected & SD");
            }

            // sdWelcomeDialog is a welcome type, so in the foreground shouldShowDialog itself may
            // open the detail page and always returns false. showConnectDialog is therefore
            // reached only in the background, where it posts a notification.
            if (shouldShowDialog("sdWelcomeDialog")) {
                SponsoredDataEvent event = null;
                for (SponsoredDataEvent e : VenuApp.getInstance().getEventListResponse().sponsoredDataEventList) {
                    if (e.eventId.equalsIgnoreCase(VenuApp.getInstance().getEvent().eventId)) {
                        event = e;
                        break;
                    }
                }
                if (event != null) {
                    showConnectDialog(event);
                }
            }

        } else if (state == Enums.ELIGIBILITY_STATES.NO) {
            // NO: first any open denial dialog is closed, then the message and the dialog name are
            // built from the reason.
            Log.d(TAG, "Eligibility state is NO");

            if (eligibilityDeniedDialog != null)
                eligibilityDeniedDialog.dismiss();

            String errorMessageToDisplay = "";
            String dialogName = "none";

            // With "EventCapacityExceeded" the sponsor denial text is used. This read requires the
            // detail response to be present.
            if (reason.equalsIgnoreCase("EventCapacityExceeded")) {
                errorMessageToDisplay = VenuApp.getInstance().getEventDetailResponse().displayStrings.denialSponsor;
                dialogName = "denialSponsorDialog";
            }
            // The first sessionExitAckMsg whose reason matches, ignoring case, supplies the
            // message. Only "DataExceeded" and "DenialNetwork" also change the dialog name.
            if (VenuApp.getInstance().getEventDetailResponse() != null) {
                for (SessionExitAckMsg s : VenuApp.getInstance().getEventDetailResponse().displayStrings.sessionExitAckMsgList) {
                    if (s.reason.equalsIgnoreCase(reason)) {
                        errorMessageToDisplay = s.message;
                        Log.d(TAG, "message is: " + errorMessageToDisplay);

                        if (reason.equalsIgnoreCase("DataExceeded")) {
                            dialogName = "dataExceededDialog";
                        } else if (reason.equalsIgnoreCase("DenialNetwork")) {
                            dialogName = "denialNetworkDialog";
                        }

                        break;
                    }
                }
            }


            // An ended event with no VPN up gets the exit text appended, for example "msg\nexit".
            if (reason.equalsIgnoreCase("EventEnded") && !VenuApp.getInstance().isVpnConnected()) {
                errorMessageToDisplay += "\n" + VenuApp.getInstance().getEventDetailResponse().displayStrings.exit;
                dialogName = "exitDialog";
            }

            // On Wi-Fi, the welcome text is left out when the last popup was the sdWelcome or the
            // manual disconnect one. Without Wi-Fi, it is prepended unless a welcomeDialog was
            // last shown.
            if (reason.equalsIgnoreCase("OperatorDisallowed")) {
                if (NetworkManager.isWifiConnected()) {
                    if (lastDialogType.equals("sdWelcomeDialog") || lastDialogType.equals("sessionExitAckManualVpnDisconnectDialog")) {
                        errorMessageToDisplay = getString(R.string.wifi_connected_error);
                    } else {
                        errorMessageToDisplay = VenuApp.getInstance().getEventDetailResponse().displayStrings.welcome + "\n" + "\n" + getString(R.string.wifi_connected_error);
                    }
                    Log.d(TAG, "Operator - WiFi Connected, OperatorDisallowed (ELIGIBILITY_NO)");
                    dialogName = "welcomeDialog";
                } else {

                    // The welcome text is not repeated right after a welcomeDialog.
                    if (!lastDialogType.equals("welcomeDialog"))
                        errorMessageToDisplay = VenuApp.getInstance().getEventDetailResponse().displayStrings.welcome + "\n" + "\n" + errorMessageToDisplay;
                    dialogName = "welcomeWithoutWiFiDialog";
                    Log.d(TAG, "Operator - WiFi Not Connected, OperatorDisallowed (ELIGIBILITY_NO)");
                }
            }

            // "NoSD" always prepends the welcome text with a blank line between and uses
            // welcomeDialog.
            if (reason.equalsIgnoreCase("NoSD")) {
                errorMessageToDisplay = VenuApp.getInstance().getEventDetailResponse().displayStrings.welcome + "\n" + "\n" + errorMessageToDisplay;
                dialogName = "welcomeDialog";
            }

            // When the VPN is up, this overrides the dialog name for every reason. For example,
            // "DataExceeded" gives "listMessage\nsessionExitAck" under sessionExitAckDialog, and
            // the VPN is stopped before the popup is offered.
            if (VenuApp.getInstance().isVpnConnected()) {
                errorMessageToDisplay += "\n" + VenuApp.getInstance().getEventDetailResponse().displayStrings.sessionExitAck;
                dialogName = "sessionExitAckDialog";
                Log.e(TAG, "Main : Eligibility is no, Vpn is connected -> Stopping vpn");
                stopVpn();
            }

            // "eventNotStarted" empties the message, so no foreground dialog is built. In the
            // foreground, showNoEligibilityDialog still closes any open dialogs.
            if (reason.equalsIgnoreCase("eventNotStarted")) {
                errorMessageToDisplay = "";
            }

            if (VenuApp.getInstance().getEventDetailResponse() != null) {
                if (reason.equalsIgnoreCase("EventEnded") || reason.equalsIgnoreCase("DataExceeded") || reason.equalsIgnoreCase("EventCapacityExceeded") || reason.equalsIgnoreCase("NoSD")) {
                    Log.d(TAG, "Eligibility response : " + reason + " -> Stopping everything");
                }
            }


            // If shouldShowDialog refuses the name, nothing below runs and lastDialogType stays as
            // it was.
            if (shouldShowDialog(dialogName)) {

                // Every reason except an ended event needs the current event in the loaded list,
                // matched by ID ignoring case.
                if (!reason.equalsIgnoreCase("EventEnded")) {

                    SponsoredDataEvent event = null;
                    for (SponsoredDataEvent e : VenuApp.getInstance().getEventListResponse().sponsoredDataEventList) {
                        if (e.eventId.equalsIgnoreCase(VenuApp.getInstance().getEvent().eventId)) {
                            event = e;
                            break;
                        }
                    }
                    if (event != null) {

                        // In the background the message becomes a notification. In the foreground
                        // a welcomeDialog opens the detail page instead of a popup.
                        if (!VenuApp.getInstance().isInForegroundMode) {
                            showNoEligibilityDialog(event, errorMessageToDisplay);
                        } else {
                            // Other dialog names show the popup, whose OK button also opens the
                            // detail page.
                            if (dialogName.equals("welcomeDialog")) {
                                replaceFragment(EventDetailFragment.newInstance(event), true);
                            } else {
                                showNoEligibilityDialog(event, errorMessageToDisplay);
                            }
                        }
                    }
                } else {
                    //event ended
                    Log.d(TAG, "Event ended, setting event to null");
                    // An ended event stops location reporting and clears the current event before
                    // the list reloads, so no later step treats the event as active.
                    VpnFlowManager.getInstance().stopSendingLocation();
                    Log.d(TAG, "Event ended, setting event to null");
                    VenuApp.getInstance().setEvent(null);
                    refreshEventList();
                    showOkDialog(errorMessageToDisplay);
                }
            }

        } else {
            // Any state other than YES or NO only closes the denial dialog.
            if (eligibilityDeniedDialog != null)
                eligibilityDeniedDialog.dismiss();

        }
    }


    /**
     * Reports a session start to the server with the local IP and the current time in milliseconds
     * as a string. Nothing is sent without a current event, and both the response and any failure
     * are ignored.
     */
    private void requestVpnConnect() {
        if (VenuApp.getInstance().getEvent() == null) {
            return;
        }

        final VPNConnectRequest request = new VPNConnectRequest();
        request.IPaddress = VenuApp.getInstance().getLocalIp();
        request.POSIXTime = String.valueOf(System.currentTimeMillis());

        WebService.call(ServiceType.VPN_CONNECT.initWith(request, new Callback<VPNConnectResponse>() {
            @Override
            public void success(VPNConnectResponse vpnConnectResponse, Response response) {
                // Response is not used
            }

            @Override
            public void failure(RetrofitError error) {
            }
        }));

    }

    /**
     * Reports a session end to the server. The ongoing notification is cancelled first, so it is
     * cleared even when there is no event and the call is skipped.
     */
    private void requestVpnDisconnect() {
        Utils.cancelOngoingNotification(this);
        if (VenuApp.getInstance().getEvent() == null) {
            return;
        }

        final VPNDisconnectRequest request = new VPNDisconnectRequest();
        request.POSIXTime = String.valueOf(System.currentTimeMillis());
        WebService.call(ServiceType.VPN_DISCONNECT.initWith(request, new Callback<VPNDisconnectResponse>() {
            @Override
            public void success(VPNDisconnectResponse vpnDisconnectResponse, Response response) {
                // Response is not used
            }

            @Override
            public void failure(RetrofitError error) {
            }
        }));
    }

    /**
     * Stops the session in three steps: server report, profile marked disconnected, then the
     * OpenVPN management interface.
     */
    private void stopVpn() {
        Utils.cancelOngoingNotification(this);
        requestVpnDisconnect();
        ProfileManager.setConntectedVpnProfileDisconnected(this);

        // While the service is unbound or has no management interface, only the first two steps
        // happen.
        if (mService != null && mService.getManagement() != null)
            mService.getManagement().stopVPN();
    }


    /**
     * Returns true when the user is outside the sponsored zone, after doing the leave-event work.
     * Callers return right away in that case. Returns false and changes nothing while the user is
     * inside.
     */
    private boolean handleOutOfSponsoredZone() {
        boolean isUserInSponsoredZone = VpnFlowManager.getInstance().isUserInSponsoredDataZone();
        if (!isUserInSponsoredZone)/*Leave event*/ {

            if (VenuApp.getInstance().getEvent() != null) {
                VenuApp.getInstance().getEvent().areWeInEvent = false;
                updateMenuViews();
                Log.d(TAG, "Setting areWeInEvent to false");
            } else {
                updateMenuViews();
                Log.e(TAG, "getEvent() in NUL");
            }

            if (VenuApp.getInstance().popupServiceConnectDialog != null) {
                VenuApp.getInstance().popupServiceConnectDialog.dismiss();
            }

            // Connected: the message is the not-in-zone text, a newline, then the exit
            // acknowledgement. It stays empty when the detail response or its display strings are
            // missing.
            if (VenuApp.getInstance().isVpnConnected()) {
                String message = "";
                if (VenuApp.getInstance().getEventDetailResponse() != null) {
                    if (VenuApp.getInstance().getEventDetailResponse().displayStrings != null) {
                        if (VenuApp.getInstance().getEventDetailResponse().displayStrings != null) {
                            message += VenuApp.getInstance().getEventDetailResponse().displayStrings.getNotInSponsoredZoneMessage();
                            message += "\n" + VenuApp.getInstance().getEventDetailResponse().displayStrings.sessionExitAck;
                        }
                    }
                }


                // The latch is cleared even if shouldShowDialog refuses the popup, so repeated
                // zone callbacks do not re-offer it until something re-arms it.
                if (sessionAckPending) {
                    sessionAckPending = false;

                    if (vpnConnectedDialog != null)
                        vpnConnectedDialog.dismiss();
                    if (shouldShowDialog("sessionExitAckDialog")) {
                        showOkDialog(message);
                    }

                    // The list reloads only when there was message text and the activity is
                    // visible.
                    if (message.length() > 0) {
                        if (VenuApp.getInstance().isInForegroundMode) {
                            refreshEventList();
                        }
                    }

                }
                // The VPN is stopped on every call made while it is connected, whether or not the
                // message was shown.
                stopVpn();


            } else {
                // Not connected: only the event exit text is offered, gated as exitDialog.
                if (VenuApp.getInstance().getEventDetailResponse() != null) {
                    if (VenuApp.getInstance().getEventDetailResponse().displayStrings != null) {
                        String message = VenuApp.getInstance().getEventDetailResponse().displayStrings.exit;
                        if (shouldShowDialog("exitDialog")) {
                            showOkDialog(message);
                        }


                    }
                }
            }
            // Reached on every out-of-zone call.
            return true;
        }

        return false;
    }

    /**
     * Builds a new location-services client on each call. Its connect callback chains into
     * checkLocationSettings. A recoverable Play services error shows the system dialog tied to
     * REQUEST_RESOLVE_GOOGLE_API_FAILED; any other error shows a toast.
     */
    private void connectGoogleApiClient() {
        googleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                Log.d(TAG, "Google api client connected.");
                checkLocationSettings();
            }

            @Override
            public void onConnectionSuspended(int i) {

            }
        }).addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                Log.e(TAG, "Google api client failed to connect. status : " + connectionResult.getErrorCode());

                // Only errors that GooglePlayServicesUtil calls user-recoverable get the
                // resolution dialog.
                if (GooglePlayServicesUtil.isUserRecoverableError(connectionResult.getErrorCode())) {
                    playServicesErrorDialog = GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(), MainActivity.this, REQUEST_RESOLVE_GOOGLE_API_FAILED);
                    playServicesErrorDialog.setCancelable(false);
                    playServicesErrorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showOkDialog(getString(R.string.venu_will_not_work_google_play_services));
                        }
                    });

                    if (playServicesErrorDialog != null) {
                        playServicesErrorDialog.show();
                    } else {
                        Toast.makeText(MainActivity.this, getString(R.string.play_services_error), Toast.LENGTH_LONG).show();
                        Log.e(TAG, "Google Play Service Error - 1: " + getString(R.string.play_services_error));
                    }
                } else {
                    Toast.makeText(MainActivity.this, getString(R.string.play_services_error), Toast.LENGTH_LONG).show();
                    Log.e(TAG, "Google Play Service Error - 2: " + getString(R.string.play_services_error));
                }
            }
        }).build();
        // Connecting is asynchronous; all further work happens in the callbacks above.
        googleApiClient.connect();
    }

    /**
     * Asks whether the device settings satisfy a high-accuracy location request. If they do, the
     * flow manager may start. If not, the system resolution dialog is shown once.
     */
    private void checkLocationSettings() {
        LocationRequest locationRequest = new LocationRequest();
        // The request asks for high accuracy, updates every 10000 ms, at most every 5000 ms, and
        // only after moving 5 m.
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setSmallestDisplacement(5.0f);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult locationSettingsResult) {
                final Status status = locationSettingsResult.getStatus();
                final LocationSettingsStates states = locationSettingsResult.getLocationSettingsStates();
                // Status codes other than SUCCESS and RESOLUTION_REQUIRED are ignored.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        Log.d(TAG, "user is using high accuracy mode already");
                        VenuApp.getInstance().canInitializeFlowManager = true;
                        if (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            if (VenuApp.getInstance().getEventListResponse() != null) {
                                VpnFlowManager.getInstance().init(VenuApp.getInstance());
                                Log.d(TAG, "init() from checkHighAccuracyMode()");
                            }
                        }
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // The flag is cleared before the prompt, so this path shows it once.
                        // onActivityResult sets the flag again.
                        if (highAccuracyPromptAllowed) {
                            highAccuracyPromptAllowed = false;
                            try {
                                Logger.e("user is not using high accuracy mode, show dialog");
                                status.startResolutionForResult(MainActivity.this, REQUEST_CHECK_LOCATION_SETTINGS);
                            } catch (IntentSender.SendIntentException e) {

                            }
                        }
                        break;
                }
            }
        });
    }

    /**
     * Asks the list fragment, found by its "EventListFragment" tag, to fetch the list again. Any
     * exception, such as a missing fragment, is swallowed, so the call then does nothing.
     */
    private void refreshEventList() {
        try {
            // The cast and the call sit inside the try, so a missing or differently typed fragment
            // ends up in the empty catch.
            EventListFragment eventListFragment = (EventListFragment) getSupportFragmentManager().findFragmentByTag("EventListFragment");
            eventListFragment.fetchEventList(true);
        } catch (Exception e) {

        }
    }


    /**
     * Does nothing while the VPN is up, without a detail response, or while on Wi-Fi. In the
     * background it posts a notification with the SHOW_CONNECT_DIALOG reason; in the foreground it
     * opens the event's detail page.
     */
    private void showConnectDialog(SponsoredDataEvent event) {

        if (VenuApp.getInstance().isVpnConnected())
            return;

        if (VenuApp.getInstance().getEventDetailResponse() == null)
            return;

        String msg = VenuApp.getInstance().getEventDetailResponse().displayStrings.sdWelcome;

        // The event argument is used only by the foreground branch; the notification takes its
        // title from the current event.
        if (!NetworkManager.isWifiConnected()) {
            if (!VenuApp.getInstance().isInForegroundMode) {
                // From API 23 on, the notification text is a fixed line instead of the sdWelcome
                // text.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    msg = "Click here to see more offers";
                }
                Utils.generateNotificationWithMessage(MainActivity.this, msg, VenuApp.getInstance().getEvent().eventName, "SHOW_CONNECT_DIALOG", Constants.CONNECT_DIALOG_TYPE);
            } else {
                replaceFragment(EventDetailFragment.newInstance(event), true);
            }

        }
    }


    /**
     * Shows the denial or welcome message as the only popup, or as a notification in the
     * background. The current event must be non-null, because its name is the title.
     */
    private void showNoEligibilityDialog(final SponsoredDataEvent event, String message) {

        // Dismisses four other dialogs first, so this one replaces them.
        if (noEligibilityDialog != null) {
            noEligibilityDialog.dismiss();
        }
        if (eligibilityDeniedDialog != null) {
            eligibilityDeniedDialog.dismiss();
        }
        if (vpnConnectedDialog != null) {
            vpnConnectedDialog.dismiss();
        }
        if (okDialog != null) {
            okDialog.dismiss();
        }


        // In both branches the current event's name is used as the title.
        String title = VenuApp.getInstance().getEvent().eventName;

        if (!VenuApp.getInstance().isInForegroundMode) {
            Utils.generateNotificationWithMessage(MainActivity.this, message, title, "SHOW_NO_ELIGIBILITY_MESSAGE", Constants.OK_DIALOG_TYPE);

        } else {
            // An empty message builds no dialog, so a foreground call with "" only dismisses the
            // dialogs above.
            if (!TextUtils.isEmpty(message)) {
                noEligibilityDialog = new MaterialDialog.Builder(this).title(getString(R.string.app_name)).content(message).positiveText("OK").positiveColor(getResources().getColor(R.color.colorAccent)).cancelable(true).callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {

                        // When a detail page is already showing, it is replaced without the extra
                        // flag. Otherwise the detail page is opened with true.
                        if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof EventDetailFragment) {
                            Log.d(TAG, "Calling replaceFragment (refresh page) for event Id: " + event.eventId);
                            replaceFragment(EventDetailFragment.newInstance(event));
                        } else {
                            Log.d(TAG, "Calling replaceFragment (true) for event Id: " + event.eventId);
                            replaceFragment(EventDetailFragment.newInstance(event), true);
                        }
                    }
                }).dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        dialogInterface.dismiss();
                    }
                }).build();

                if (VenuApp.getInstance().isInForegroundMode) {
                    noEligibilityDialog.show();
                }
            }
        }


    }

    /**
     * Clears the eligibility popups and then reuses the OK dialog, which handles the background
     * case.
     */
    private void showSessionExitDialog(String message) {
        if (eligibilityDeniedDialog != null) {
            eligibilityDeniedDialog.dismiss();
        }
        if (noEligibilityDialog != null) {
            noEligibilityDialog.dismiss();
        }

        showOkDialog(message);
    }

    private void dismissWifiDialog() {
        if (wifiDialog != null && wifiDialog.isShowing()) {
            wifiDialog.dismiss();
        }
    }

    /**
     * Returns early if the dialog is already up or was shown less than 10 s ago. In the background
     * it posts a notification and leaves the throttle untouched.
     */
    private void showLocationServicesDialog() {
        if (locationServicesDialog != null && locationServicesDialog.isShowing()) {
            return;
        }

        if (!locationDialogAllowed) {
            return;
        }
        String text = getString(R.string.location_services_error);

        // The notification title is the literal "n/a"; the reason string brings the user back here
        // through onNewIntent.
        if (!VenuApp.getInstance().isInForegroundMode) {
            Utils.generateNotificationWithMessage(MainActivity.this, text, "n/a", "SHOW_LOCATION_SERVICES_DIALOG", Constants.OK_DIALOG_TYPE);
        } else {
            locationServicesDialog = new MaterialDialog.Builder(this).title(getString(R.string.app_name)).content(text).positiveText(getString(R.string.generalsettings)).positiveColor(getResources().getColor(R.color.colorAccent)).cancelable(false).callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog dialog) {
                    //Open Location Services Settings
                    startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            }).build();

            locationServicesDialog.show();

            // Starts the 10 s window during which locationServicesReceiver and this method stay
            // quiet. The dialog cannot be cancelled, and its button opens the system location
            // settings.
            locationDialogAllowed = false;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    locationDialogAllowed = true;
                }
            }, 10000);
        }


    }

    private void dismissLocationServicesDialog() {
        if (locationServicesDialog != null && locationServicesDialog.isShowing()) {
            locationServicesDialog.dismiss();
        }
    }

    /**
     * Keeps at most one OK dialog: a visible one is dismissed and a new one built. In the
     * background a notification with the three-S reason is posted instead.
     */
    private void showOkDialog(String text) {
        if (!VenuApp.getInstance().isInForegroundMode) {
            Utils.generateNotificationWithMessage(MainActivity.this, text, "n/a", "SHOW_OK_DIALOG_WITH_MESSSAGE", Constants.OK_DIALOG_TYPE);
        } else {
            // Dismissing the old dialog first keeps two OK dialogs from stacking when messages
            // arrive in quick succession.
            if (okDialog != null && okDialog.isShowing()) {
                okDialog.dismiss();
            }

            okDialog = new MaterialDialog.Builder(this).title(getString(R.string.app_name)).content(text).positiveText(getString(R.string.ok)).positiveColor(getResources().getColor(R.color.colorAccent)).cancelable(true).callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog dialog) {
                }
            }).build();

            okDialog.show();
        }


    }

    /**
     * Needs the event detail response for its text. Without it, nothing happens, not even the
     * ongoing notification.
     */
    private void showVpnConnectedDialog() {

        if (vpnConnectedDialog != null) {
            vpnConnectedDialog.dismiss();
        }

        if (VenuApp.getInstance().getEventDetailResponse() != null) {
            Log.d(TAG, "Showing Z");
            // The ongoing notification is posted whether the activity is in the foreground or not.
            // Non-connected VPN statuses and stopVpn remove it.
            Utils.sendOngoingNotification(this);
            String text = VenuApp.getInstance().getEventDetailResponse().displayStrings.sessionEntryAck;
            if (!VenuApp.getInstance().isInForegroundMode) {
                Utils.generateNotificationWithMessage(MainActivity.this, text, "n/a", "SHOW_VPN_CONNECTED_SUCCESS_DIALOG_WITH_MESSAGE", Constants.OK_DIALOG_TYPE);

            } else {
                vpnConnectedDialog = new MaterialDialog.Builder(this).title(getString(R.string.app_name)).content(text).positiveText(getString(R.string.ok)).positiveColor(getResources().getColor(R.color.colorAccent)).cancelable(true).callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {

                        // OK opens the current event's detail page, unless a detail page for the
                        // same event ID, compared ignoring case, is already showing.
                        if (VenuApp.getInstance().getEvent() != null) {

                            Fragment listFragment = MainActivity.this.getSupportFragmentManager().findFragmentById(R.id.container);

                            if (listFragment instanceof EventDetailFragment) {
                                if (!((EventDetailFragment) listFragment).eventItem.eventId.equalsIgnoreCase(VenuApp.getInstance().getEvent().eventId)) {
                                    replaceFragment(EventDetailFragment.newInstance(VenuApp.getInstance().getEvent()));
                                }
                            } else {
                                replaceFragment(EventDetailFragment.newInstance(VenuApp.getInstance().getEvent()), true);
                            }
                        }
                    }
                }).build();
                vpnConnectedDialog.show();
            }
        }

    }


    /**
     * Only one listener is kept; a new call replaces the previous one, and null stops the
     * callbacks.
     */
    public void setOnWifiListener(WifiChange listener) {
        wifiChangeListener = listener;
    }

    /*
    Decides whether a dialog may be shown, based on the last dialog that was displayed.
    In the foreground, welcome type dialogs open the event detail page instead.
    */
    private boolean shouldShowDialog(String newDialog) {
        // Returns false unless the transition table below admits newDialog. An admitted name
        // becomes lastDialogType and is logged to analytics; a refused one changes nothing.
        boolean response = false;

        Log.d(TAG, "Current popup we want to display is: " + newDialog + " Last popup displayed was: " + lastDialogType);


        // In the foreground the three welcome types never return true. If the last popup was not
        // also a welcome type, the detail page for the current event opens and the name is
        // recorded. For example, after "exitDialog" a foreground "welcomeDialog" opens the page
        // and returns false. In the background these types use the table below.
        if ((newDialog.equals("welcomeDialog") || newDialog.equals("welcomeWithoutWiFiDialog") || newDialog.equals("sdWelcomeDialog")) && VenuApp.getInstance().isInForegroundMode) {
            if (!(lastDialogType.equals("welcomeDialog") || lastDialogType.equals("welcomeWithoutWiFiDialog") || lastDialogType.equals("sdWelcomeDialog"))) {
                SponsoredDataEvent event = null;
                for (SponsoredDataEvent e : VenuApp.getInstance().getEventListResponse().sponsoredDataEventList) {
                    if (e.eventId.equalsIgnoreCase(VenuApp.getInstance().getEvent().eventId)) {
                        event = e;
                        break;
                    }
                }
                if (event != null) {
                    lastDialogType = newDialog;
                    replaceFragment(EventDetailFragment.newInstance(event), true);
                }
            }
            return response;
        }


        // Each branch lists the popups allowed to follow the last one. For example, after
        // sessionExitAckDialog only sdWelcome and the two denial dialogs pass, so the same exit
        // acknowledgement is not shown twice in a row. After welcomeWithoutWiFiDialog, only
        // exitDialog passes.
        if (lastDialogType.equals("sdWelcomeDialog")) {
            if (newDialog.equals("exitDialog") || newDialog.equals("welcomeDialog") || newDialog.equals("sessionEntryAckDialog") || newDialog.equals("sessionExitAckDialog") || newDialog.equals("sessionExitAckManualVpnDisconnectDialog") || newDialog.equals("denialSponsorDialog") || newDialog.equals("denialNetworkDialog") || newDialog.equals("dataExceededDialog")) {
                response = true;
                lastDialogType = newDialog;
                Log.i(TAG, "Analytics: ShouldDialongBeDisplay: LastDialog sdWelcomeDialog nextDialog " + newDialog);
                logDialogAnalytics(newDialog);

            }
        } else if (lastDialogType.equals("welcomeDialog")) {
            if (newDialog.equals("sdWelcomeDialog") || newDialog.equals("welcomeWithoutWiFiDialog") || newDialog.equals("exitDialog") || newDialog.equals("denialSponsorDialog") || newDialog.equals("denialNetworkDialog")) {
                response = true;
                lastDialogType = newDialog;
                Log.i(TAG, "Analytics: ShouldDialongBeDisplay: LastDialog welcomeDialog nextDialog " + newDialog);
                logDialogAnalytics(newDialog);
            }
        } else if (lastDialogType.equals("welcomeWithoutWiFiDialog")) {
            if (newDialog.equals("exitDialog")) {
                response = true;
                lastDialogType = newDialog;
                Log.i(TAG, "Analytics: ShouldDialongBeDisplay: LastDialog  welcomeWithoutWiFiDialog nextDialog " + newDialog);
                logDialogAnalytics(newDialog);
            }
        } else if (lastDialogType.equals("exitDialog")) {
            if (newDialog.equals("sdWelcomeDialog") || newDialog.equals("welcomeDialog") || newDialog.equals("dataExceededDialog") || newDialog.equals("denialSponsorDialog") || newDialog.equals("denialNetworkDialog")) {
                response = true;
                lastDialogType = newDialog;
                Log.i(TAG, "Analytics: ShouldDialongBeDisplay: LastDialog exitDialog nextDialog " + newDialog);
                logDialogAnalytics(newDialog);
            }
        } else if (lastDialogType.equals("sessionEntryAckDialog")) {
            if (newDialog.equals("exitDialog") || newDialog.equals("sessionExitAckDialog") || newDialog.equals("sessionExitAckManualVpnDisconnectDialog") || newDialog.equals("dataExceededDialog") || newDialog.equals("denialNetworkDialog")) {
                response = true;
                lastDialogType = newDialog;
                Log.i(TAG, "Analytics: ShouldDialongBeDisplay: LastDialog sessionEntryAckDialog nextDialog " + newDialog);
                logDialogAnalytics(newDialog);
            }
        } else if (lastDialogType.equals("sessionExitAckDialog")) {
            if (newDialog.equals("sdWelcomeDialog") || newDialog.equals("denialSponsorDialog") || newDialog.equals("denialNetworkDialog")) {
                response = true;
                lastDialogType = newDialog;
                Log.i(TAG, "Analytics: ShouldDialongBeDisplay: LastDialog sessionExitAckDialog nextDialog " + newDialog);
                logDialogAnalytics(newDialog);
            }
        } else if (lastDialogType.equals("denialSponsorDialog")) {
            if (newDialog.equals("sdWelcomeDialog") || newDialog.equals("welcomeDialog") || newDialog.equals("exitDialog") || newDialog.equals("denialNetworkDialog")) {
                response = true;
                lastDialogType = newDialog;
                Log.i(TAG, "Analytics: ShouldDialongBeDisplay: LastDialog denialSponsorDialog nextDialog " + newDialog);
                logDialogAnalytics(newDialog);
            }
        } else if (lastDialogType.equals("denialNetworkDialog")) {
            if (newDialog.equals("sdWelcomeDialog") || newDialog.equals("welcomeDialog") || newDialog.equals("exitDialog") || newDialog.equals("denialSponsorDialog")) {
                response = true;
                lastDialogType = newDialog;
                Log.i(TAG, "Analytics: ShouldDialongBeDisplay: LastDialog denialNetworkDialog nextDialog " + newDialog);
                logDialogAnalytics(newDialog);
            }
        } else if (lastDialogType.equals("dataExceededDialog")) {
            if (newDialog.equals("exitDialog") || newDialog.equals("sessionExitAckDialog") || newDialog.equals("sessionExitAckManualVpnDisconnectDialog") || newDialog.equals("denialSponsorDialog") || newDialog.equals("denialNetworkDialog")) {
                response = true;
                lastDialogType = newDialog;
                Log.i(TAG, "Analytics: ShouldDialongBeDisplay: LastDialog dataExceededDialog nextDialog " + newDialog);
                logDialogAnalytics(newDialog);
            }
        } else if (lastDialogType.equals("sessionExitAckManualVpnDisconnectDialog")) {
            if (newDialog.equals("welcomeDialog") || newDialog.equals("exitDialog") || newDialog.equals("sessionEntryAckDialog") || newDialog.equals("dataExceededDialog") || newDialog.equals("denialSponsorDialog") || newDialog.equals("denialNetworkDialog")) {
                response = true;
                lastDialogType = newDialog;
                Log.i(TAG, "Analytics: ShouldDialongBeDisplay: LastDialog sessionExitAckManualVpnDisconnectDialog nextDialog " + newDialog);
                logDialogAnalytics(newDialog);
            }
        } else {
            // Any other last value, such as the initial "none", accepts every request.
            response = true;
            lastDialogType = newDialog;
            Log.i(TAG, "Analytics: ShouldDialongBeDisplay: LastDialog sessionExitAckManualVpnDisconnectDialog nextDialog " + newDialog);
            logDialogAnalytics(newDialog);
        }

        return response;
    }

    /**
     * Maps the admitted dialog name to an analytics category. For example, "dataExceededDialog"
     * becomes "PUP: DataExceeded" and "none" becomes "Unknown Category: none".
     */
    private void logDialogAnalytics(String newDialog) {
        String checkMsg = "NONE";
        switch (newDialog) {
            case "exitDialog":
                checkMsg = "PUP: EventEnded";
                break;
            case "welcomeDialog":
                checkMsg = "PUP: Welcome";
                break;
            case "sdWelcomeDialog":
                checkMsg = "PUP: sdWelcome";
                break;
            case "welcomeWithoutWiFiDialog":
                checkMsg = "PUP: OperatorDisallowed";
                break;
            case "sessionEntryAckDialog":
                checkMsg = "PUP: SessionEntryAck";
                break;
            case "sessionExitAckDialog":
                checkMsg = "PUP: SessionExitAck";
                break;
            case "sessionExitAckManualVpnDisconnectDialog":
                checkMsg = "PUP: Disconnect";
                break;
            case "denialSponsorDialog":
                checkMsg = "PUP: DenialSponsor";
                break;
            case "denialNetworkDialog":
                checkMsg = "PUP: DenialNetwork";
                break;
            case "dataExceededDialog":
                checkMsg = "PUP: DataExceeded";
                break;
            default:
                checkMsg = "Unknown Category: " + newDialog;
                Log.i(TAG, "Analytics: ShouldDialongBeDisplay: " + checkMsg);
        }
        sendAnalyticsEvent(checkMsg);
    }

    /**
     * Sends one analytics event with the given category, the current event name as the action and
     * the device ID as the label. Empty values get fallback text. With no current event and ID
     * "abc", the action is "Event: Event Name Unknown" and the label is "BVID: abc".
     */
    private void sendAnalyticsEvent(String checkMsg) {
        if (checkMsg.isEmpty()) {
            checkMsg = "Unknown Category";
        }
        String eventName = "Event Name Unknown";
        if (VenuApp.getInstance().getEvent() != null) {
            eventName = VenuApp.getInstance().getEvent().eventName;
            if (eventName.isEmpty()) {
                eventName = "Event Name Unknown";
            }
        }
        eventName = "Event: " + eventName;

        String bvid = Utils.getUDID(MainActivity.this);
        if (bvid.isEmpty()) {
            bvid = "Unknown BVID";
        }
        bvid = "BVID: " + bvid;

        // Requires mTracker, so this must not run before onCreate has assigned it.
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(checkMsg)
                .setAction(eventName)
                .setLabel(bvid)
                .build());
    }


}
