package com.melbevia.venuezone.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.melbevia.venuezone.application.VenuApp;

import de.blinkt.openvpn.core.VpnStatus;

/**
 * Reacts only to the app's VPN_STATUS broadcast. Every other action is ignored.
 */
public class ConnectivityChangeReceiver extends BroadcastReceiver {
    static final String LOG_TAG = "CONN EVENT";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        // handle VPN status broadcasts
        if ("com.melbevia.openvpn.VPN_STATUS".equals(action)) {
            // The flag is cleared on every status broadcast and set again only for
            // LEVEL_CONNECTED, so any other status leaves it false.
            SetupVpnStatus.connectionUp = false;
            final String status = intent.getStringExtra("status");
            Log.d(LOG_TAG, "status: " + status);
            // The status extra holds the ConnectionStatus constant's name, which is why it is
            // compared with toString().
            if (status.equals(de.blinkt.openvpn.core.VpnStatus.ConnectionStatus.LEVEL_CONNECTED.toString())) {
                SetupVpnStatus.connectionUp = true;

                // try to dismiss the progress dialog after 200 ms
                if (VenuApp.getInstance().mainVpnActivity != null) {
                    Log.d(LOG_TAG, "Set VPN connected");
                    VenuApp.getInstance().mainVpnActivity.setConnected();

                    // The activity is marked connected at once and closed with onBackPressed 200
                    // ms later, unless it has been destroyed by then. The status part of the inner
                    // check repeats the outer test on the captured status, so it always holds.
                    new Handler().postDelayed(new Runnable () {
                        @Override
                        public void run() {
                            Log.d(LOG_TAG, "Dismiss progress dialog after delay");
                            if (status.equals(de.blinkt.openvpn.core.VpnStatus.ConnectionStatus.LEVEL_CONNECTED.toString())
                                    && VenuApp.getInstance().mainVpnActivity != null) {
                                VenuApp.getInstance().mainVpnActivity.onBackPressed();
                            }
                        }
                    }, 200);
                }

            } else if (status.equals(de.blinkt.openvpn.core.VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET.toString())
                    || status.equals(de.blinkt.openvpn.core.VpnStatus.ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED.toString())) {
                // nothing to do when VPN is connecting
            } else if (status.equals(VpnStatus.ConnectionStatus.LEVEL_AUTH_FAILED.toString())
                    || (status.equals(de.blinkt.openvpn.core.VpnStatus.ConnectionStatus.LEVEL_VPNPAUSED.toString()))
                    || status.equals(de.blinkt.openvpn.core.VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED.toString())) {

            } else if (status.equals(VpnStatus.ConnectionStatus.LEVEL_NONETWORK.toString())) {

            }
        }
    }
}
