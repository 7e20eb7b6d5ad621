/*
 * Shows one sponsored-data event: a WebView with either a wallet page or the sponsor landing page,
 * a connect button whose image reflects zone, eligibility and VPN state, and a line of data used
 * against the per-user limit. The event arrives as JSON in the arguments from newInstance and is
 * decoded in onCreate. VPN status broadcasts and VpnFlowManager zone and eligibility callbacks
 * feed updateConnectionState, which picks the button image, may switch the page to the landing
 * page, and starts or stops a Timer that refreshes the data text. Wifi callbacks from MainActivity
 * go to onWifiChanged, which only changes the image. The receiver, listeners, loadedState and
 * timer are each set up in one lifecycle step and torn down in a matching later one.
 */
package com.melbevia.venuezone.fragments.detail;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.melbevia.venuezone.R;
import com.melbevia.venuezone.activities.MainActivity;
import com.melbevia.venuezone.application.VenuApp;
import com.melbevia.venuezone.bases.BaseFragment;
import com.melbevia.venuezone.fragments.mainpage.EventListFragment;
import com.melbevia.venuezone.network.models.submodels.SponsoredDataEvent;
import com.melbevia.venuezone.utils.Enums;
import com.melbevia.venuezone.utils.Logger;
import com.melbevia.venuezone.utils.NetworkManager;
import com.melbevia.venuezone.utils.VpnFlowManager;
import com.melbevia.venuezone.vpn.MainVpnActivity;
import com.google.gson.Gson;

import de.blinkt.openvpn.activities.DisconnectVPN;
import de.blinkt.openvpn.core.VpnStatus;

import java.util.Timer;
import java.util.TimerTask;

import static de.blinkt.openvpn.core.VpnStatus.ConnectionStatus.LEVEL_AUTH_FAILED;
import static de.blinkt.openvpn.core.VpnStatus.ConnectionStatus.LEVEL_CONNECTED;
import static de.blinkt.openvpn.core.VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET;
import static de.blinkt.openvpn.core.VpnStatus.ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED;
import static de.blinkt.openvpn.core.VpnStatus.ConnectionStatus.LEVEL_NONETWORK;
import static de.blinkt.openvpn.core.VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED;
import static de.blinkt.openvpn.core.VpnStatus.ConnectionStatus.LEVEL_VPNPAUSED;

/**
 * WifiChange receives wifi callbacks from MainActivity, registered in onViewCreated.
 * UserStatusChangeInterface receives zone and eligibility callbacks from VpnFlowManager,
 * registered in onResume.
 */
public class EventDetailFragment extends BaseFragment implements MainActivity.WifiChange, VpnFlowManager.UserStatusChangeInterface
{
    /**
     * Decoded in onCreate. The view setup, the timer task and the text helpers dereference it
     * without a check, so it must be set before the view is created.
     */
    public SponsoredDataEvent eventItem;
    private static final String TAG = EventDetailFragment.class.getSimpleName();
    private MainActivity mainActivity;
    private boolean inSponsoredDataZone;
    /**
     * Cached by updateConnectionState and read by onWifiChanged, so a wifi change uses the
     * eligibility seen at the last update.
     */
    private Enums.ELIGIBILITY_STATES eligibilityState;
    /**
     * Set to true only when this event is decided, the user is in zone, eligible and not
     * connected; a tap on the connect button then opens MainVpnActivity. It is cleared when
     * connected, out of zone, or when another event is decided.
     */
    private boolean vpnConnectRequested = false;
    private Enums.CONNECTION_STATUS_TYPES connectionStatus = Enums.CONNECTION_STATUS_TYPES.OUT_OF_RANGE;
    private boolean shouldReload = true;
    /**
     * Non-null exactly while polling is active. Both start and stop key off this null check.
     */
    private Timer dataUsedTimer;
    /**
     * Kind of page last loaded into the current WebView. Null means nothing has been loaded into
     * it yet.
     */
    private Enums.WEBVIEW_LOADED_STATES loadedState;
    /**
     * Kept so that onDestroyView removes the same instance that onViewCreated added.
     */
    private VpnStatus.StateListener stateListener;

    @InjectView(R.id.imageviewConnect)
    ImageView imageviewConnect;
    @InjectView(R.id.imageviewDirections)
    ImageView imageviewDirections;
    @InjectView(R.id.webview)
    WebView webview;
    @InjectView(R.id.progressBar)
    ProgressBar progressBar;
    @InjectView(R.id.textviewDataDetailsView)
    TextView textViewDataDetailsView;

    /**
     * The event travels as a Gson JSON string under the key that onCreate reads back.
     * SponsoredDataEvent must stay Gson-serialisable, and the two keys must match.
     */
    public static EventDetailFragment newInstance(SponsoredDataEvent eventItem)
    {
        EventDetailFragment eventDetailFragment = new EventDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putString("SponsoredDataEventListItem", new Gson().toJson(eventItem));
        eventDetailFragment.setArguments(bundle);
        return eventDetailFragment;
    }    

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);             
        // Requires creation through newInstance; otherwise there is no arguments bundle to read
        // from.
        eventItem = new Gson().fromJson(this.getArguments().getString("SponsoredDataEventListItem"), SponsoredDataEvent.class);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.melbevia.openvpn.VPN_STATUS");
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on the activity rather than the fragment. onDestroy and onDetach both
        // unregister it; the empty catches absorb the failure of whichever call runs second.
        this.getActivity().registerReceiver(vpnStatusReceiver, filter);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_event_detail, null);
        // Fills the @InjectView fields through the generated injector. These fields are null
        // before this call and again after onDestroyView.
        ButterKnife.inject(this, v);
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // startDataUsedTimer does nothing while dataUsedTimer is non-null. Clearing any timer
        // left from an earlier view lets a fresh one start for this view.
        stopDataUsedTimer();
        // Asks for the wallet page; loadWebView falls back to the sponsor landing page when there
        // is no event detail response or this event is not the decided one.
        loadWebView(Enums.WEBVIEW_LOADED_STATES.WALLET_URL);
        String dataUsed = "0.00MB";
        if (VenuApp.getInstance().getEligibilityResponse() != null)
        {
            try
            {
                // dataUsed is a byte count turned into megabytes with two decimals: for example
                // "1572864" / 1048576 = 1.5, which gives "1.50MB". A null or non-numeric value
                // throws inside the try and leaves "0.00MB".
                dataUsed = String.format("%.2f", Double.valueOf(VenuApp.getInstance().getEligibilityResponse().dataUsed) / (1024 * 1024)) + "MB";
            }
            catch (Exception ignored)
            {
            }
        }        
        String sponsorshipDataLimit = "";
        
        // A limit of "0" leaves the text empty, and the unlimited string, compared without case,
        // gives the unlimited text. Any other limit is joined with its units, e.g. "500" and "MB"
        // give "500MB mobile data at the venue", with "Sponsorship: " in front only while no data
        // has been used.
        if (eventItem.perUserDataLimit != null && eventItem.perUserDataLimit.length() != 0)
        {
            if (eventItem.perUserDataLimit.equals("0"))
            {
                sponsorshipDataLimit = "";
            }
            else
            {
                // user has unlimited data.
                if (eventItem.perUserDataLimit.equalsIgnoreCase(getString(R.string.unlimited)))
                {
                    sponsorshipDataLimit = getString(R.string.unlimited_free_data);
                }
                // user has data limit.
                else
                {
                    if (dataUsed.equals("0.00MB"))
                    {
                        sponsorshipDataLimit = "Sponsorship: " + eventItem.perUserDataLimit + eventItem.perUserDataLimitUnits + " mobile data at the venue";
                    }
                    else
                    {
                        sponsorshipDataLimit = eventItem.perUserDataLimit + eventItem.perUserDataLimitUnits + " mobile data at the venue";
                    }
                }
            }
        }
        // The host must be MainActivity, because the toolbar calls and the wifi listener need it.
        mainActivity = (MainActivity) getActivity();

        if (eventItem == null)
        {
            mainActivity.setToolbarTitle(mainActivity.setElsTitleTextByFilterSetting());
        }
        else
        {
            mainActivity.setToolbarTitle(eventItem.sponsorName);
        }

        mainActivity.changeToolbarForDetailPage();

        // With data used, e.g. "1.50MB", the text reads "1.50MB of 500MB mobile data at the venue
        // given."; otherwise it shows the limit alone.
        if (dataUsed.equals("0.00MB"))
        {
            textViewDataDetailsView.setText(sponsorshipDataLimit);
        }
        else
        {
            if (dataUsed != null && sponsorshipDataLimit != null)
            {
                textViewDataDetailsView.setText(dataUsed + " of " + sponsorshipDataLimit + " given.");
            }
        }

        // Runs after the text and the WebView are set up, because it may overwrite the text,
        // switch the page to the landing page or start the timer.
        updateConnectionState();

        this.imageviewDirections.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Nothing happens when no current location is known.
                Location loc = NetworkManager.getInstance().getCurrentLocation();

                if (loc != null)
                {
                    openDirections(String.valueOf(loc.getLatitude()), String.valueOf(loc.getLongitude()), eventItem.zone2Location.latitude, eventItem.zone2Location.longitude);
                }
            }
        });
        //connect image view
        imageviewConnect.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The button acts only when this fragment's event is the one VenuApp has decided,
                // with ids compared without case; otherwise taps are ignored.
                if (VenuApp.getInstance().getEvent() != null && VenuApp.getInstance().getEvent().eventId.equalsIgnoreCase(eventItem.eventId))
                {
                    if (VenuApp.getInstance().isVpnConnected())
                    {
                        VenuApp.getInstance().vpnDisconnectedByVenueApp = true;

                        Intent disconnectIntent;
                        if (VenuApp.getInstance().mainVpnActivity != null)
                        {
                            // Uses the disconnect intent that the live VPN activity supplies when
                            // there is one, and falls back to DisconnectVPN otherwise.
                            disconnectIntent = VenuApp.getInstance().mainVpnActivity.disconnectVpn();
                        }

                        else
                        {
                            disconnectIntent = new Intent(EventDetailFragment.this.getActivity(), DisconnectVPN.class);
                        }

                        // Started from the activity, so request code STOP_VPN_REQUEST_CODE is delivered to the
                        // activity's onActivityResult rather than this fragment's.
                        EventDetailFragment.this.getActivity().startActivityForResult(disconnectIntent, MainActivity.STOP_VPN_REQUEST_CODE);
                    }
                    else
                    {
                        // When not connected, a tap opens MainVpnActivity only if
                        // updateConnectionState last found the user in zone and eligible.
                        if (vpnConnectRequested)
                        {
                            Intent vpnActivityIntent = new Intent(EventDetailFragment.this.getActivity(), MainVpnActivity.class);
                            EventDetailFragment.this.startActivity(vpnActivityIntent);
                        }
                    }
                }
            }
        });

        // This listener only logs state changes. It is added on every onViewCreated and removed
        // in onDestroyView.
        VpnStatus.addStateListener(stateListener = new VpnStatus.StateListener()
        {
            @Override
            public void updateState(String state, String logmessage, int localizedResId, VpnStatus.ConnectionStatus level)
            {
                Logger.e("VpnStatus : " + state + "-" + logmessage + "-");
            }
        });

        // Polling starts only in the foreground. startDataUsedTimer also checks this itself.
        if (VenuApp.getInstance().isInForegroundMode)
        {
            startDataUsedTimer();
        }
        else
        {
            stopDataUsedTimer();
        }
        // From here on, MainActivity delivers wifi changes to onWifiChanged.
        mainActivity.setOnWifiListener(this);
    }

    /**
     * Configures the WebView, the back key and the toolbar navigation on every call, then chooses
     * the URL for the requested kind. Nothing happens while the view is not bound.
     */
    private void loadWebView(Enums.WEBVIEW_LOADED_STATES state)
    {
        Log.d(TAG, "Loading webView: " + state);
        if (webview != null)
        {
            webview.getSettings().setJavaScriptEnabled(true);
            webview.getSettings().setLoadWithOverviewMode(true);
            webview.getSettings().setUseWideViewPort(true);
            webview.getSettings().setSupportZoom(true);
            webview.getSettings().setBuiltInZoomControls(true);
            webview.getSettings().setDisplayZoomControls(false);
            webview.setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    // The back key walks the page history first. Returning false once there is no
                    // history lets normal back handling run.
                    if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack())
                    {
                        webview.goBack();
                        return true;
                    }
                    return false;
                }
            });

            // Replaces the navigation handler of the activity's toolbar, so the up arrow also goes
            // back in the page history before popping this fragment.
            Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (webview.canGoBack())
                    {
                        webview.goBack();
                    }
                    else
                    {
                        getFragmentManager().popBackStack();
                    }
                }
            });

            webview.setWebViewClient(new WebViewClient()
            {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    // Every link loads inside the same WebView, and returning true keeps it from
                    // being handed to another app.
                    if (webview != null)
                    {
                        Log.d(TAG, "shouldOverrideUrlLoading loading URL: " + url);
                        webview.loadUrl(url);
                    }
                    return true;
                }

                public void onPageStarted(WebView view, String url, Bitmap favicon)
                {
                    if (progressBar != null)
                    {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    Log.d(TAG, "onPageStarted loading URL: " + url);
                    super.onPageStarted(view, url, favicon);
                }

                public void onPageFinished(WebView view, String url)
                {
                    if (progressBar != null)
                    {
                        progressBar.setVisibility(View.GONE);
                    }
                    Log.d(TAG, "onPageFinished loading URL: " + url);
                    super.onPageFinished(view, url);
                }
            });
            String webviewURL = "";

            // SPONSOR_LANDING_PAGE_URL always uses the event's own landing page.
            if (state == Enums.WEBVIEW_LOADED_STATES.SPONSOR_LANDING_PAGE_URL)
            {
                webviewURL = eventItem.sponsorLandingPageURL;
            }

            if (state == Enums.WEBVIEW_LOADED_STATES.WALLET_URL)
            {
                // WALLET_URL gives the wallet page only when an event detail response exists and
                // this event is the decided one; otherwise it gives the landing page.
                if (VenuApp.getInstance().getEventDetailResponse() != null)
                {
                    if (eventItem.eventId.equals(VenuApp.getInstance().getEvent().eventId))
                    {
                        webviewURL = VenuApp.getInstance().getEventDetailResponse().walletURL;
                        Log.e(TAG, "Loading Wallet URL: " + webviewURL);
                    }
                    else
                    {
                        webviewURL = eventItem.sponsorLandingPageURL;
                        Log.e(TAG, "Loading Sponsor Loading Page: " + webviewURL);
                    }
                }
                else
                {
                    webviewURL = eventItem.sponsorLandingPageURL;
                    Log.e(TAG, "Loading Sponsor Loading Page: " + webviewURL);
                }
            }
            if (VenuApp.getInstance().udID != null)
            {
                // The id is appended after an ampersand, so the chosen URL needs an existing query
                // string for it to form a parameter: e.g. "…?a=1" becomes "…?a=1&bvid=<id>".
                webviewURL = webviewURL + "&bvid=" + VenuApp.getInstance().udID;
            }
            Log.d(TAG, "webView URL: " + webviewURL);
            // The page is loaded only when the requested kind differs from the last one loaded
            // into this view. The frequent updateConnectionState calls therefore don't reload the
            // page or lose its navigation.
            if (loadedState != state)
            {
                Log.d(TAG, "loadUrl loading URL: " + webviewURL);
                webview.loadUrl(webviewURL);
                loadedState = state;
            }
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        // onAttach runs before onCreate, so on first attach eventItem is still null and the
        // filter-based title is used. onViewCreated sets the title again once the event has been
        // decoded.
        super.onAttach(activity);

        if (eventItem == null)
        {
            ((MainActivity) activity).setToolbarTitle(((MainActivity) activity).setElsTitleTextByFilterSetting());
        }
        else
        {
            ((MainActivity) activity).setToolbarTitle(eventItem.sponsorName);
        }

        ((MainActivity) activity).changeToolbarForDetailPage();
    }

    @Override

    public void onResume()
    {
        // Adds the listener on every resume. It is removed only in onDetach and onDestroy, not in
        // onPause.
        super.onResume();
        VpnFlowManager.getInstance().addUserStatusChangeInterfaceListener(this);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        try
        {
            // onDetach runs after onDestroy, so this repeats the cleanup done there.
            this.getActivity().unregisterReceiver(vpnStatusReceiver);
        }
        catch (Exception e)
        {
        }
        VpnFlowManager.getInstance().removeUserStatusChangeInterfaceListener(this);
        // Stops polling and resets the data text to the limit alone.
        clearDataUsedText();
    }

    @Override
    public void onDestroy()
    {
        // Runs before onDetach. It unregisters the receiver and the VpnFlowManager listener here,
        // and onDetach repeats the same cleanup.
        super.onDestroy();

        try
        {
            this.getActivity().unregisterReceiver(vpnStatusReceiver);
        }
        catch (Exception e)
        {
        }
        VpnFlowManager.getInstance().removeUserStatusChangeInterfaceListener(this);
        clearDataUsedText();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // After reset the view fields are null, so the receiver, the timer task and the other
        // callbacks skip UI work.
        ButterKnife.reset(this);
        // Also removes the log listener that onViewCreated added for this view.
        VpnStatus.removeStateListener(stateListener);
        // The next view has a new WebView, which loads its page afresh.
        loadedState = null;
    }

    private void openDirections(String fromLat, String fromLng, String toLat, String toLng)
    {
        // Builds a directions URL from the start and end coordinates and hands it to whichever app
        // handles ACTION_VIEW.
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse("http://maps.google.com/maps?saddr=" + fromLat + "," +
                        fromLng + "&daddr=" + toLat + "," + toLng));
        startActivity(intent);
    }

    /**
     * Connectivity broadcasts also match the filter but fall through here without any action; only
     * the VPN status action is handled.
     */
    private BroadcastReceiver vpnStatusReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if ("com.melbevia.openvpn.VPN_STATUS".equals(intent.getAction()))
            {
                try
                {
                    // The connect image is set first, and the empty catch covers a button that is
                    // already gone. updateConnectionState may then replace it, and a connected
                    // status finally sets the disconnect image.
                    imageviewConnect.setImageResource(R.drawable.btn_connect_yellow_no_border);
                }
                catch (Exception ignored)
                {
                }
                
                String status = intent.getStringExtra("status");
                // The status is stored on VenuApp before updateConnectionState runs.
                VenuApp.getInstance().currentVpnStatus = status;
                updateConnectionState();
                Log.d(TAG, "Event detail : VPNSTATUS : status: " + status);

                // Statuses arrive as ConnectionStatus names, compared through toString(). Only the
                // connected status changes anything here; the other listed levels reach empty
                // branches.
                if (LEVEL_CONNECTED.toString().equals(status))
                {
                    if (imageviewConnect != null)
                    {
                        imageviewConnect.setImageResource(R.drawable.btn_disconnect);
                    }
                }
                else if (LEVEL_CONNECTING_NO_SERVER_REPLY_YET.toString().equals(status) || LEVEL_CONNECTING_SERVER_REPLIED.toString().equals(status) ||
                        LEVEL_AUTH_FAILED.toString().equals(status) || LEVEL_VPNPAUSED.toString().equals(status) || LEVEL_NOTCONNECTED.toString().equals(status))
                {

                }
                else if (LEVEL_NONETWORK.toString().equals(status))
                {

                }
            }
        }
    };

    /**
     * Derives the button image, data text, timer and page from three inputs: whether this event is
     * the decided one, whether the user is in the sponsored zone, and the eligibility state. For
     * example, decided, in zone, YES and connected gives the disconnect image and starts polling
     * when the fragment is visible and the app is in the foreground. Decided, out of zone and YES
     * gives the out-of-zone image, stops polling and switches to the landing page.
     */
    private void updateConnectionState()
    {
        boolean inSponsoredDataZone = VpnFlowManager.getInstance().isUserInSponsoredDataZone();
        eligibilityState = VpnFlowManager.getInstance().getEligibilityState();

        if (VenuApp.getInstance().getEvent() != null && VenuApp.getInstance().getEvent().eventId.equalsIgnoreCase(eventItem.eventId))
        {
            // event is decided


            if (inSponsoredDataZone)
            {
                Log.d(TAG, "User in sponsored data zone");
                if (eligibilityState == Enums.ELIGIBILITY_STATES.YES)
                {
                    // user is eligible

                    if (!VenuApp.getInstance().isVpnConnected())
                    {
                        // user is not connected to VPN


                        clearDataUsedText();

                        if (imageviewConnect != null)
                        {

                            // The connect image is set here only when wifi is off; with wifi on,
                            // the image already shown is left as it is.
                            if (!NetworkManager.isWifiConnected())
                            {
                                // wifi is disconnected
                                imageviewConnect.setImageResource(R.drawable.btn_connect_yellow_no_border);
                            }
                        }

                        vpnConnectRequested = true;
                    }
                    else
                    {
                        // user is connected to the VPN
                        if (isVisible() && VenuApp.getInstance().isInForegroundMode)
                        {
                            // user is on event detail page and on screen.
                            Log.d(TAG, "EventDetailFragment is visible on screen");
                            // startDataUsedTimer does nothing when a timer is already running, so
                            // these frequent calls never stack timers.
                            startDataUsedTimer();
                        }
                        else
                        {
                            // event detail page is not visible or we are in the background (another page on foreground).
                            Log.d(TAG, "EventDetailFragment is not visible or in the foreground");
                            stopDataUsedTimer();
                        }

                        if (imageviewConnect != null)
                        {
                            imageviewConnect.setImageResource(R.drawable.btn_disconnect);
                        }

                        vpnConnectRequested = false;
                    }
                }
                else if (eligibilityState == Enums.ELIGIBILITY_STATES.NO)
                {
                    // user is not eligible

                    if (imageviewConnect != null)
                    {
                        imageviewConnect.setImageResource(R.drawable.btn_in_zone);
                    }
                }
                else if (eligibilityState == Enums.ELIGIBILITY_STATES.NONE)
                {
                    if (imageviewConnect != null)
                    {
                        imageviewConnect.setImageResource(R.drawable.btn_in_zone);
                    }
                }
            }

            else
            {
                Log.d(TAG, "User not in sponsored data zone");
                // Out of zone, eligibility NO shows the in-zone image and leaves polling
                // untouched. Any other eligibility shows the out-of-zone image and stops polling.
                // Both branches switch to the landing page and ask the event list to reload.
                if (eligibilityState == Enums.ELIGIBILITY_STATES.NO)
                {
                    if (imageviewConnect != null)
                    {
                        imageviewConnect.setImageResource(R.drawable.btn_in_zone);
                        refreshEventList();
                    }

                    Log.d(TAG, "webViewSetup eligibility NO, loading SPONSOR_LANDING_PAGE_URL");
                    // Because of the loadedState check, this reloads only the first time the page
                    // kind changes to the landing page.
                    loadWebView(Enums.WEBVIEW_LOADED_STATES.SPONSOR_LANDING_PAGE_URL);
                    refreshEventList();
                }
                else
                {
                    clearDataUsedText();

                    vpnConnectRequested = false;

                    if (imageviewConnect != null)
                    {
                        imageviewConnect.setImageResource(R.drawable.btn_out_of_zone);
                    }

                    // load landing page for eligibility YES etc
                    Log.d(TAG, "webViewSetup eligibility YES, loading SPONSOR_LANDING_PAGE_URL");
                    loadWebView(Enums.WEBVIEW_LOADED_STATES.SPONSOR_LANDING_PAGE_URL);
                    refreshEventList();
                }
            }
        }
        else
        {
            // decided event is different. 

            vpnConnectRequested = false;

            // Another event, or none, is decided: connecting is disabled, the out-of-zone image is
            // shown and polling stops.
            if (imageviewConnect != null)
            {
                imageviewConnect.setImageResource(R.drawable.btn_out_of_zone);
            }
            clearDataUsedText();
        }
    }

    /**
     * Polls only when this event is the decided one, the VPN is connected and the app is in the
     * foreground. A call while a timer already exists does nothing.
     */
    private void startDataUsedTimer()
    {
        if (VenuApp.getInstance().getEvent() != null && VenuApp.getInstance().isVpnConnected() && eventItem.eventId.equalsIgnoreCase(VenuApp.getInstance().getEvent().eventId))
        {
            if (!VenuApp.getInstance().isInForegroundMode)
            {
                Log.d(TAG, "startDataUsedTimer() app in BG returning");
                stopDataUsedTimer();
            }
            else
            {
                if (dataUsedTimer == null)
                {
                    dataUsedTimer = new Timer();
                    // The first run comes after 100 ms and later runs every 5000 ms, all on the
                    // Timer's own background thread. The text is therefore set through
                    // runOnUiThread.
                    dataUsedTimer.schedule(new TimerTask()
                    {
                        @Override
                        public void run()
                        {
                            String dataUsed = "0.00MB";

                            if (VenuApp.getInstance().getEligibilityResponse() != null)
                            {
                                try
                                {
                                    // Same conversion as in onViewCreated: "1572864" bytes gives
                                    // "1.50MB", and a bad value keeps "0.00MB".
                                    dataUsed = String.format("%.2f", Double.valueOf(VenuApp.getInstance().getEligibilityResponse().dataUsed) / (1024 * 1024)) + "MB";
                                }
                                catch (Exception e)
                                {
                                }
                            }
                            String sponsorshipDataLimit = "";
                            if (eventItem.perUserDataLimit != null && eventItem.perUserDataLimit.length() != 0)
                            {
                                // The text here never has the "Sponsorship: " prefix, so a limit
                                // of 500 MB reads "0.00MB of 500MB mobile data at the venue
                                // given." before any use. A "0" limit leaves the limit part empty.
                                if (eventItem.perUserDataLimit.equals("0"))
                                {

                                }

                                else if (eventItem.perUserDataLimit.equalsIgnoreCase(getString(R.string.unlimited)))
                                {
                                    sponsorshipDataLimit = getString(R.string.unlimited_free_data);
                                }
                                else
                                {
                                    sponsorshipDataLimit = eventItem.perUserDataLimit + eventItem.perUserDataLimitUnits + " mobile data at the venue";
                                }

                            }
                            final String finalDataUsed = dataUsed;
                            final String finalSponsorshipDataLimit = sponsorshipDataLimit;

                            // getActivity() is null once the fragment is detached; the tick then
                            // does nothing.
                            if (getActivity() != null)
                            {
                                getActivity().runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // Checked again on the UI thread, because the view can be
                                        // reset between posting and running.
                                        if (textViewDataDetailsView != null)
                                        {
                                            if (finalDataUsed != null && finalSponsorshipDataLimit != null)
                                            {
                                                textViewDataDetailsView.setText(finalDataUsed + " of " + finalSponsorshipDataLimit + " given.");
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }, 100, 5000);
                }
            }
        }
    }

    /**
     * Stops polling the same way stopDataUsedTimer does, then replaces the text with the limit
     * alone, e.g. "Sponsorship: 500MB mobile data at the venue".
     */
    private void clearDataUsedText()
    {
        if (dataUsedTimer != null)
        {
            dataUsedTimer.cancel();
            dataUsedTimer.purge();
            dataUsedTimer = null;
        }
        if (textViewDataDetailsView != null)
        {
            // Posted through runOnUiThread, so callers on any thread may use it.
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    String sponsorshipDataLimit = "";
                    if (eventItem.perUserDataLimit != null && eventItem.perUserDataLimit.length() != 0)
                    {
                        if (eventItem.perUserDataLimit.equals("0"))
                        {
                            sponsorshipDataLimit = "";
                        }
                        else
                        {
                            if (eventItem.perUserDataLimit.equalsIgnoreCase(getString(R.string.unlimited)))
                            {
                                sponsorshipDataLimit = getString(R.string.unlimited_free_data);
                            }
                            else
                            {
                                sponsorshipDataLimit = "Sponsorship: " + eventItem.perUserDataLimit + eventItem.perUserDataLimitUnits + " mobile data at the venue";
                            }
                        }
                    }
                    textViewDataDetailsView.setText(sponsorshipDataLimit);
                }
            });
        }
    }

    /**
     * A cancelled java.util.Timer cannot be scheduled again. Nulling the field is what lets
     * startDataUsedTimer create a new one later.
     */
    private void stopDataUsedTimer()
    {
        if (dataUsedTimer != null)
        {
            dataUsedTimer.cancel();
            dataUsedTimer.purge();
            dataUsedTimer = null;
        }
    }

    @Override
    public void userInSponsoredDataZoneStatusChanged()
    {
        // Both VpnFlowManager callbacks recompute the whole state; the status string passed to
        // eligibilityStateChanged is not read.
        updateConnectionState();
    }

    @Override
    public void eligibilityStateChanged(String status)
    {
        updateConnectionState();
    }

    @Override
    public void onWifiChanged(boolean isWifiConnected)
    {
        // This field is separate from the local of the same name in updateConnectionState. It is
        // refreshed only here, on every wifi change.
        inSponsoredDataZone = VpnFlowManager.getInstance().isUserInSponsoredDataZone();

        // Only the button image changes here; the timer, the page and vpnConnectRequested are left
        // alone. Without wifi the image depends on the zone alone. With wifi it follows the zone
        // and eligibility choices of updateConnectionState, using the cached eligibility.
        if (!isWifiConnected)
        {
            if (inSponsoredDataZone)
            {
                if (imageviewConnect != null)
                {
                    imageviewConnect.setImageResource(R.drawable.btn_in_zone);
                }
            }
            else
            {
                if (imageviewConnect != null)
                {
                    imageviewConnect.setImageResource(R.drawable.btn_out_of_zone);
                }
            }
        }
        else
        {
            if (inSponsoredDataZone)
            {
                if (eligibilityState == Enums.ELIGIBILITY_STATES.YES)
                {
                    if (!VenuApp.getInstance().isVpnConnected())
                    {
                        if (imageviewConnect != null)
                        {

                            if (!NetworkManager.isWifiConnected())
                            {
                                imageviewConnect.setImageResource(R.drawable.btn_connect_yellow_no_border);
                            }
                        }
                    }
                    else
                    {
                        if (imageviewConnect != null)
                        {
                            imageviewConnect.setImageResource(R.drawable.btn_disconnect);
                        }
                    }
                }
                else if (eligibilityState == Enums.ELIGIBILITY_STATES.NO)
                {
                    if (imageviewConnect != null)
                    {
                        imageviewConnect.setImageResource(R.drawable.btn_in_zone);
                    }
                }
                else if (eligibilityState == Enums.ELIGIBILITY_STATES.NONE)
                {
                    if (imageviewConnect != null)
                    {
                        imageviewConnect.setImageResource(R.drawable.btn_in_zone);
                    }
                }
            }

            else
            {

                if (eligibilityState == Enums.ELIGIBILITY_STATES.NO)
                {
                    if (imageviewConnect != null)
                    {
                        imageviewConnect.setImageResource(R.drawable.btn_in_zone);
                    }
                }
                else
                {
                    if (imageviewConnect != null)
                    {
                        imageviewConnect.setImageResource(R.drawable.btn_out_of_zone);
                    }
                }
            }
        }
    }

    private void refreshEventList()
    {
        try
        {
            // Looks up the list fragment by its tag and asks it to fetch events again. If the
            // fragment is absent or the activity is gone, the exception is swallowed and nothing
            // happens.
            final EventListFragment eventListFragment = (EventListFragment) getActivity().getSupportFragmentManager().findFragmentByTag("EventListFragment");
            eventListFragment.fetchEventList(true);
        }
        catch (Exception e){}
        
    }    

}
