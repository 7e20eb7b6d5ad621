// Stand-in for the OpenVPN library's OpenVPNService (de.blinkt.openvpn.core). The tunnel itself
// needs a device, so this service only plays its states: started with a profile it reports
// LEVEL_CONNECTING_NO_SERVER_REPLY_YET then LEVEL_CONNECTED, and stopVPN() reports
// LEVEL_NOTCONNECTED. Each state goes to VpnStatus's listeners and out as the app's
// com.melbevia.openvpn.VPN_STATUS broadcast.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.melbevia.venuezone.R;

import de.blinkt.openvpn.VpnProfile;

/**
 * Extends plain Service here, while the library's service is a VpnService that asks for VPN
 * consent and builds a tun interface; here no packet ever flows.
 */
public class OpenVPNService extends Service {

    private static final String TAG = "OpenVPNService";

    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    public static final String EXTRA_PROFILE_NAME = "de.blinkt.openvpn.PROFILE_NAME";
    public static final String VPN_STATUS_ACTION = "com.melbevia.openvpn.VPN_STATUS";
    public static final String EXTRA_STATUS = "status";

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Tunnel tunnel;

    @Override
    public IBinder onBind(Intent intent) {
        // Hands the local binder to any bind intent, whereas the library's service returns it only
        // for START_SERVICE binds and leaves others to VpnService.
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String name = intent == null ? null : intent.getStringExtra(EXTRA_PROFILE_NAME);
        if (name == null) {
            return START_NOT_STICKY;
        }
        VpnProfile profile = ProfileManager.getInstance(this).getProfileByName(name);
        if (profile == null || profile.checkProfile(this) != R.string.no_error_found) {
            Log.e(TAG, "No launchable profile named " + name);
            return START_NOT_STICKY;
        }
        connect(profile);
        return START_NOT_STICKY;
    }

    // The running tunnel, or null when no VPN runs.
    public OpenVPNManagement getManagement() {
        return tunnel;
    }

    @Override
    public void onDestroy() {
        if (tunnel != null) {
            tunnel = null;
            handler.removeCallbacksAndMessages(null);
            report(VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED, "NOPROCESS");
        }
        super.onDestroy();
    }

    // A start while a tunnel runs replaces it (a reconnect): the states start over.
    private void connect(final VpnProfile profile) {
        handler.removeCallbacksAndMessages(null);
        tunnel = new Tunnel();
        Log.d(TAG, "Connecting " + profile.mName + " to " + profile.mServerName + ":" + profile.mServerPort);
        post(VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET, "WAIT");
        handler.post(new Runnable() {
            @Override
            public void run() {
                ProfileManager.setConnectedVpnProfile(OpenVPNService.this, profile.mName);
                report(VpnStatus.ConnectionStatus.LEVEL_CONNECTED, "CONNECTED");
            }
        });
    }

    private void post(final VpnStatus.ConnectionStatus level, final String state) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                report(level, state);
            }
        });
    }

    private void report(VpnStatus.ConnectionStatus level, String state) {
        VpnStatus.updateState(state, "", 0, level);
        Intent intent = new Intent(VPN_STATUS_ACTION);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_STATUS, level.toString());
        sendBroadcast(intent);
    }

    private class Tunnel implements OpenVPNManagement {
        @Override
        public void stopVPN() {
            if (tunnel != this) {
                return;
            }
            tunnel = null;
            // a connect still pending is dropped
            handler.removeCallbacksAndMessages(null);
            post(VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED, "NOPROCESS");
            stopSelf();
        }
    }
}
