/*
 * Watches network state changes and broadcasts Wi-Fi up or down, but only when the active network
 * type differs from the last one seen. The last type lives in a static field shared by every
 * instance, so repeated events with the same type send nothing.
 */
package com.melbevia.venuezone.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

public class WifiReceiver extends BroadcastReceiver {

    private static final String TAG = WifiReceiver.class.getSimpleName();
    /**
     * Last network type seen; a broadcast goes out only when a new reading differs from this
     * value.
     */
    private static int mWifiState = 101;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "action = " + action);
        // Stays 0 when there is no active network; 0 equals ConnectivityManager.TYPE_MOBILE, so no
        // network and mobile read the same, both count as down, and a switch between them sends
        // nothing.
        int wifiState = 0;

        if( action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)){

            ConnectivityManager conman = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = conman.getActiveNetworkInfo();
            if(netInfo!=null) {
                wifiState = netInfo.getType();
            }
            Log.d(TAG, "wifiState is " + wifiState + " mWifiState is " + mWifiState);

            // For example, going from Wi-Fi (1) to mobile (0) sends DOWN once, and a second mobile
            // event then matches the stored 0 and sends nothing.
            if(wifiState != mWifiState) {
                Intent statusIntent = new Intent();
                if (wifiState == ConnectivityManager.TYPE_WIFI) {
                    Log.d(TAG,"Have Wifi Connection");
                    statusIntent.setAction("ACTION_WIFI_STATUS_UP");
                } else {
                    Log.d(TAG,"Don't have Wifi Connection");
                    statusIntent.setAction("ACTION_WIFI_STATUS_DOWN");
                }
                mWifiState = wifiState;
                Log.d(TAG, "****** Broadcast WiFi state of " + wifiState);
                context.sendBroadcast(statusIntent);
            }
        }

    }

}
