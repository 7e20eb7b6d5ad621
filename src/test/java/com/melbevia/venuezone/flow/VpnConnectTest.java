/*
 * Drives the full connect path. An eligible MainActivity at a zone fix gets a click on the connect
 * image, MainVpnActivity takes the first configured server IP, and the test answers RESULT_OK. It
 * then waits until MainActivity is back on top with the VPN connected. Finally it checks the
 * downloaded .ovpn file, DirectorServer's 200 answer to the vpnConnect POST, the sponsor dialog
 * and notification 7896.
 */
package com.melbevia.venuezone.flow;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;

import com.melbevia.venuezone.Host;
import com.melbevia.venuezone.Steps;
import com.melbevia.venuezone.R;
import com.melbevia.venuezone.activities.MainActivity;
import com.melbevia.venuezone.application.VenuApp;
import com.melbevia.venuezone.vpn.MainVpnActivity;
import com.melbevia.venuezone.vpn.SetupVpnStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;

import director.DirectorServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The connect button, VPN consent, profile download, import and launch. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class VpnConnectTest {

    @Test
    public void connectDownloadsImportsAndLaunchesTheProfile() {
        Host host = new Host("vpn-connect-1");
        // Steps.eligibleAt puts the phone at this fix and returns a MainActivity that is already
        // eligible, so the connect click acts.
        MainActivity main = Steps.eligibleAt(host, 39.9510, -75.1500);
        main.findViewById(R.id.imageviewConnect).performClick();
        host.idle();
        assertTrue(host.top() instanceof MainVpnActivity);
        // SetupVpnStatus.vpnServerIp is static and is set from index 0 of vpnServerIpList before
        // the answer is given.
        assertEquals(host.app.getResources().getStringArray(R.array.vpnServerIpList)[0], SetupVpnStatus.vpnServerIp);
        host.answer(Activity.RESULT_OK);

        // Both conditions are needed, because MainActivity can be on top before the tunnel is up;
        // 20 s caps the wait.
        assertTrue(host.runUntil(() -> host.top() == main && VenuApp.getInstance().isVpnConnected(), 20000));
        host.run(500);
        // The profile file name repeats the android id twice, followed by .ovpn.
        assertTrue(new File(host.app.getFilesDir(), "vpn-connect-1.vpn-connect-1.ovpn").exists());
        assertTrue(host.runUntil(() -> DirectorServer.served("POST /Broadview/App/Users/vpnConnect/vpn-connect-1/101 -> 200") > 0, 10000));
        assertEquals("Your data is now sponsored by Bayside Coffee.", Host.dialogText());
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(7896));
    }
}
