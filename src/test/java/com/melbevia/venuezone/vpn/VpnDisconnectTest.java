/*
 * Robolectric tests of the three ways a VPN session ends: the disconnect button with its confirm
 * dialog, a location fix outside the zone, and finishing the main activity. Each test uses a Host
 * named after itself and connects at the same eligible point through Steps. It then checks
 * VenuApp's connection flag, the dialog text and the disconnect POST that the director server
 * recorded under that name.
 */
package com.melbevia.venuezone.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ImageView;

import com.melbevia.venuezone.Host;
import com.melbevia.venuezone.Steps;
import com.melbevia.venuezone.R;
import com.melbevia.venuezone.activities.MainActivity;
import com.melbevia.venuezone.application.VenuApp;
import com.melbevia.venuezone.network.models.responses.EventListResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import de.blinkt.openvpn.activities.DisconnectVPN;
import de.blinkt.openvpn.core.OpenVPNService;
import director.DirectorServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class VpnDisconnectTest {

    // The disconnect button asks; "no" keeps the VPN, "yes" stops it, reports it, shows the exit message, refreshes the list.
    @Test
    public void disconnectButtonAsksThenStopsReportsAndRefreshes() {
        Host host = new Host("VpnDisconnectTest-button");
        MainActivity main = Steps.eligibleAt(host, 39.9510, -75.1500);
        Steps.connect(host, main);
        // Confirms the starting state: once connected, the connect image must show btn_disconnect
        // before the dialog is tried.
        assertTrue(shows(main, R.drawable.btn_disconnect));

        Activity screen = tapAndAnswer(host, main, DialogInterface.BUTTON_NEGATIVE);
        // Answering no must finish DisconnectVPN with RESULT_CANCELED and leave MainActivity on
        // top; the run of 300 gives a wrong stop time to happen before the flag is checked.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertSame(main, host.top());
        host.run(300);
        assertTrue(VenuApp.getInstance().isVpnConnected());

        // Kept by reference, so the last check detects a refresh as a new response object rather
        // than changed content.
        EventListResponse list = VenuApp.getInstance().getEventListResponse();
        screen = tapAndAnswer(host, main, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("Your sponsored data session has ended.", Host.dialogText());
        // The stop, the report and the refresh are polled together, since they may complete in any
        // order within the 10000 limit.
        assertTrue(host.runUntil(() -> !VenuApp.getInstance().isVpnConnected()
                && served("vpnDisconnect/VpnDisconnectTest-button/101")
                && VenuApp.getInstance().getEventListResponse() != list, 10000));
    }

    // Leaving the sponsored zone takes the VPN down (Wi-Fi coming up: WifiChangeTest).
    @Test
    public void leavingTheZoneTakesTheVpnDown() {
        Host host = new Host("VpnDisconnectTest-zone");
        MainActivity main = Steps.eligibleAt(host, 39.9510, -75.1500);
        Steps.connect(host, main);
        // Moves the fix 0.0070 degrees north (about 780 m) with the same longitude, which the test
        // expects to be outside the zone.
        host.fix(39.9580, -75.1500);
        assertTrue(host.runUntil(() -> !VenuApp.getInstance().isVpnConnected(), 30000));
        assertEquals("You have left the sponsored zone of the Harbor Lights Festival.\nYour sponsored data session has ended.", Host.dialogText());
        assertTrue(host.runUntil(() -> served("vpnDisconnect/VpnDisconnectTest-zone/101"), 10000));
    }

    // Closing the app takes the VPN down and reports it.
    @Test
    public void closingTheAppTakesTheVpnDown() {
        Host host = new Host("VpnDisconnectTest-close");
        MainActivity main = Steps.eligibleAt(host, 39.9510, -75.1500);
        Steps.connect(host, main);
        // Taken before finishing, so its management handle can still be checked after the activity
        // is gone.
        OpenVPNService vpn = (OpenVPNService) host.services.get(OpenVPNService.class).get();
        main.finish();
        host.idle();
        assertTrue(host.runUntil(() -> vpn.getManagement() == null && served("vpnDisconnect/VpnDisconnectTest-close/101"), 10000));
        // No notification with id 7896 may remain once the VPN is down.
        assertNull(shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7896));
    }

    /**
     * A missing view gives false instead of throwing; otherwise it compares the resource the
     * drawable was created from.
     */
    private static boolean shows(MainActivity main, int drawable) {
        ImageView button = (ImageView) main.findViewById(R.id.imageviewConnect);
        return button != null && shadowOf(button.getDrawable()).getCreatedFromResId() == drawable;
    }

    /**
     * Idles after the tap so DisconnectVPN is on top and its dialog exists, and idles after the
     * answer; returns that activity for its result code.
     */
    private static Activity tapAndAnswer(Host host, MainActivity main, int which) {
        main.findViewById(R.id.imageviewConnect).performClick();
        host.idle();
        Activity screen = host.top(DisconnectVPN.class);
        ((AlertDialog) Host.dialog()).getButton(which).performClick();
        host.idle();
        return screen;
    }

    private static boolean served(String call) {
        // For example, "zone/101" becomes "POST
        // /Broadview/App/Users/vpnDisconnect/VpnDisconnectTest-zone/101 -> 200"; any count above
        // zero is true.
        return DirectorServer.served("POST /Broadview/App/Users/" + call + " -> 200") > 0;
    }
}
