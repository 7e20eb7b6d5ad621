// Stand-in for the OpenVPN library's VPNLaunchHelper (de.blinkt.openvpn.core): starts
// OpenVPNService for a profile.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

import de.blinkt.openvpn.VpnProfile;

public class VPNLaunchHelper {

    public static void startOpenVpn(VpnProfile profile, Context context) {
        Intent intent = new Intent(context, OpenVPNService.class);
        intent.putExtra(OpenVPNService.EXTRA_PROFILE_NAME, profile.mName);
        context.startService(intent);
    }
}
