// Stand-in for the OpenVPN library's VpnStatus (de.blinkt.openvpn.core): the connection levels,
// the state listeners that OpenVPNService reports to, and exception logging.
package de.blinkt.openvpn.core;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {

    private static final String TAG = "VpnStatus";

    public enum ConnectionStatus {
        LEVEL_CONNECTED,
        LEVEL_VPNPAUSED,
        LEVEL_CONNECTING_SERVER_REPLIED,
        LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
        LEVEL_NONETWORK,
        LEVEL_NOTCONNECTED,
        LEVEL_AUTH_FAILED
    }

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);
    }

    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<StateListener>();

    public static void logException(Exception e) {
        Log.e(TAG, "Exception: " + e, e);
    }

    /**
     * Unlike the library's VpnStatus, which at once sends a newly added listener the last known
     * state, this stub keeps no state to replay.
     */
    public static void addStateListener(StateListener listener) {
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    static void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {
        Log.d(TAG, "state " + state + " level " + level);
        for (StateListener listener : stateListeners) {
            listener.updateState(state, logmessage, localizedResId, level);
        }
    }
}
