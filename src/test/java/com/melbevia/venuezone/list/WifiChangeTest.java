/*
 * Follows Wi-Fi and location changes through the app. With a VPN session up, Wi-Fi ends the
 * session and losing Wi-Fi brings the zone state back; switches are also made before any list has
 * loaded. Steps.eligibleAt and Steps.connect bring the host to a connected detail screen. The last
 * test checks the rule by which the Wi-Fi receiver sends its status broadcasts, reading them back
 * from the shadow application.
 */
package com.melbevia.venuezone.list;

import android.content.Intent;
import android.net.wifi.WifiManager;

import com.melbevia.venuezone.Host;
import com.melbevia.venuezone.Steps;
import com.melbevia.venuezone.R;
import com.melbevia.venuezone.activities.MainActivity;
import com.melbevia.venuezone.application.VenuApp;
import com.melbevia.venuezone.fragments.detail.EventDetailFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import director.DirectorServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class WifiChangeTest {

    // Wi-Fi coming up takes the connected VPN down with the exit message; Wi-Fi going down resumes the zone flow.
    @Test
    public void wifiUpTakesTheVpnDownAndWifiDownResumes() {
        Host host = new Host("WifiChangeTest-wifi");
        MainActivity main = Steps.eligibleAt(host, 39.9510, -75.1500);
        Steps.connect(host, main);
        EventDetailFragment detail = (EventDetailFragment) EventListTest.shown(main);
        // Once connected, the detail on top shows the disconnect image, which is the state Wi-Fi
        // must break.
        assertEquals(R.drawable.btn_disconnect, EventDetailTest.connectImage(detail));

        host.wifi(true);
        assertTrue(host.runUntil(() -> !VenuApp.getInstance().isVpnConnected(), 10000));
        assertEquals("Your sponsored data session has ended.\n\n" + main.getString(R.string.wifi_connected_error), Host.dialogText());
        // The server must record the disconnect for this host id and event 101.
        assertTrue(host.runUntil(() -> DirectorServer.served("POST /Broadview/App/Users/vpnDisconnect/WifiChangeTest-wifi/101") > 0, 10000));

        host.wifi(false);
        // This is checked straight after Wi-Fi goes down, with no wait.
        assertEquals(R.drawable.btn_in_zone, EventDetailTest.connectImage(detail));
    }

    // Wi-Fi coming up and location going off before any event list has loaded: the location dialog, no crash.
    @Test
    public void switchesBeforeTheListHasLoaded() {
        Host host = new Host("WifiChangeTest-early");
        // With director.maintenance set, the list fetch fails, shown by the HTTP toast, so no
        // event list is loaded when the switches come; the finally block clears the property.
        System.setProperty("director.maintenance", "true");
        try {
            host.app.startActivity(new Intent(host.app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            host.idle();
            assertTrue(host.runUntil(() -> "HTTP".equals(ShadowToast.getTextOfLatestToast()), 15000));
        } finally {
            System.clearProperty("director.maintenance");
        }
        host.wifi(true);
        host.locationServices(false);
        assertEquals(host.app.getString(R.string.location_services_error), Host.dialogText());
    }

    // Rule: WifiReceiver broadcasts UP or DOWN only when the active network's type changes (no network counts as mobile).
    @Test
    public void wifiReceiverBroadcastsOnlyOnAChangeOfNetworkType() {
        Host host = new Host("WifiChangeTest-receiver");
        host.wifi(false);
        host.wifi(false);
        host.wifi(true);
        host.wifi(true);
        // network(-1) leaves no active network, and the explicit broadcast makes the receiver look
        // again.
        host.network(-1);
        host.app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        host.idle();
        host.wifi(false);
        host.network(-1);
        host.app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        host.idle();
        StringBuilder sent = new StringBuilder();
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (intent.getAction().startsWith("ACTION_WIFI_STATUS_")) {
                // "ACTION_WIFI_STATUS_" is 19 characters long, so the substring keeps only UP or
                // DOWN.
                sent.append(intent.getAction().substring(19)).append(' ');
            }
        }
        // Traced: the first false sends DOWN and its repeat nothing, true sends UP and its repeat
        // nothing, and no network counts as mobile and sends DOWN. The later false and the second
        // no-network are no change.
        assertEquals("DOWN UP DOWN ", sent.toString());
    }
}
