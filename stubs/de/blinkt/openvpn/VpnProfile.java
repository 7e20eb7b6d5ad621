// Stand-in for the OpenVPN library's VpnProfile (de.blinkt.openvpn): one VPN profile as read
// from an .ovpn file, serializable so ProfileManager can keep it in the app's private storage.
package de.blinkt.openvpn;

import android.content.Context;

import com.melbevia.venuezone.R;

import java.io.Serializable;
import java.util.UUID;

public class VpnProfile implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String DEFAULT_PORT = "1194";

    // Set by the app after import.
    public String mName;
    public String mProfileCreator;
    public boolean mUserEditable = true;

    // Filled by ConfigParser.
    public boolean mClient;
    public String mServerName;
    public String mServerPort = DEFAULT_PORT;
    public String mProto = "udp";
    public String mDevice = "tun";
    public String mCaContent;
    public String mCertContent;
    public String mKeyContent;

    // Names the profile's file in ProfileManager's storage.
    private final String mUuid = UUID.randomUUID().toString();

    public String getUUIDString() {
        return mUuid;
    }

    // R.string.no_error_found when the profile can be launched, else the id of a string that
    // says what is missing.
    public int checkProfile(Context context) {
        if (mServerName == null || mServerName.trim().isEmpty()) {
            return R.string.no_remote_defined;
        }
        return R.string.no_error_found;
    }

    @Override
    public String toString() {
        return mName;
    }
}
