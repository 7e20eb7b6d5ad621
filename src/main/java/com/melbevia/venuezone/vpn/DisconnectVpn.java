/*
 * Stops a running OpenVPN connection through a local binding to OpenVPNService. The constructor
 * starts the bind, and start asks the service's management interface to stop, then unbinds. If
 * start runs before the binding is up, onServiceConnected calls start again once the service
 * arrives.
 */
package com.melbevia.venuezone.vpn;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

public class DisconnectVpn {

    private static final String LOG_TAG = "DISCONNECT";
    private Context context;
    protected volatile OpenVPNService mService;
    private boolean stopPending = false;

    public DisconnectVpn(Context context) {
        this.context = context;

        Intent intent = new Intent(this.context, OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        this.context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }


    public void start() {

        // Runs on each call, so a deferred stop marks the profile twice: once before the binding
        // and once after.
        ProfileManager.setConntectedVpnProfileDisconnected(context);
        // Until onServiceConnected assigns mService from the binding made in the constructor, the
        // stop is left to it: it runs on the main thread, which must not wait here for it.
        if (mService == null) {
            Log.d(LOG_TAG, "null mService");
            stopPending = true;
            return;
        }
        if (mService.getManagement() == null) {
            Log.d(LOG_TAG, "null getManagement");
        }
        if (mService != null && mService.getManagement() != null) {
            Log.d(LOG_TAG, "Stopping VPN");
            mService.getManagement().stopVPN();
        }
        // Ends the binding from the constructor whether or not a stop was sent, so the object
        // holds no binding afterwards.
        context.unbindService(serviceConnection);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) service;
            mService = binder.getService();
            // Cleared before calling start, so the second pass finds mService set and stops and
            // unbinds instead of deferring again.
            if (stopPending) {
                stopPending = false;
                start();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared when the service goes away, so a later start defers its stop until a
            // reconnect.
            mService = null;
        }
    };
}
