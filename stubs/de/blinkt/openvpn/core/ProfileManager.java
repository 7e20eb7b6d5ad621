// Stand-in for the OpenVPN library's ProfileManager (de.blinkt.openvpn.core): keeps the VPN
// profiles across restarts in the app's private storage (each profile serialized to a file in
// getDir("vpnprofiles"), the list of them and the connected profile in SharedPreferences "VPNList").
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import de.blinkt.openvpn.VpnProfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ProfileManager {

    private static final String TAG = "ProfileManager";
    private static final String PREFS_NAME = "VPNList";
    private static final String KEY_PROFILES = "vpnlist";
    private static final String KEY_CONNECTED = "lastConnectedProfile";
    private static final String PROFILE_DIR = "vpnprofiles";
    private static final String PROFILE_SUFFIX = ".vp";

    private static ProfileManager instance;

    private final File dir;
    // by UUID
    private final Map<String, VpnProfile> profiles = new LinkedHashMap<String, VpnProfile>();

    private ProfileManager(Context context, File dir) {
        this.dir = dir;
        load(context);
    }

    // One per process. A different storage directory (a new application, as between
    // Robolectric tests) loads afresh.
    public static synchronized ProfileManager getInstance(Context context) {
        File dir = context.getDir(PROFILE_DIR, Context.MODE_PRIVATE);
        // The library's getInstance loads the list only once per process; this reload when the
        // directory changes is this stub's own behaviour.
        if (instance == null || !instance.dir.equals(dir)) {
            instance = new ProfileManager(context, dir);
        }
        return instance;
    }

    public synchronized VpnProfile getProfileByName(String name) {
        for (VpnProfile profile : profiles.values()) {
            if (profile.mName != null && profile.mName.equals(name)) {
                return profile;
            }
        }
        return null;
    }

    public synchronized void addProfile(VpnProfile profile) {
        profiles.put(profile.getUUIDString(), profile);
    }

    public synchronized void saveProfile(Context context, VpnProfile profile) {
        File file = new File(dir, profile.getUUIDString() + PROFILE_SUFFIX);
        FileOutputStream fileOut = null;
        try {
            fileOut = new FileOutputStream(file);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(profile);
            out.flush();
        } catch (IOException e) {
            VpnStatus.logException(e);
        } finally {
            close(fileOut);
        }
    }

    public synchronized void saveProfileList(Context context) {
        prefs(context).edit()
                .putStringSet(KEY_PROFILES, new HashSet<String>(profiles.keySet()))
                .commit();
    }

    public synchronized void removeProfile(Context context, VpnProfile profile) {
        profiles.remove(profile.getUUIDString());
        new File(dir, profile.getUUIDString() + PROFILE_SUFFIX).delete();
        saveProfileList(context);
        String connected = prefs(context).getString(KEY_CONNECTED, null);
        if (connected != null && connected.equals(profile.mName)) {
            setConntectedVpnProfileDisconnected(context);
        }
    }

    // No profile is connected any more.
    public static void setConntectedVpnProfileDisconnected(Context context) {
        prefs(context).edit().remove(KEY_CONNECTED).commit();
    }

    // Recorded by OpenVPNService when a profile's tunnel is up.
    static void setConnectedVpnProfile(Context context, String name) {
        prefs(context).edit().putString(KEY_CONNECTED, name).commit();
    }

    private void load(Context context) {
        Set<String> ids = prefs(context).getStringSet(KEY_PROFILES, Collections.<String>emptySet());
        for (String id : ids) {
            File file = new File(dir, id + PROFILE_SUFFIX);
            FileInputStream in = null;
            try {
                in = new FileInputStream(file);
                VpnProfile profile = (VpnProfile) new ObjectInputStream(in).readObject();
                profiles.put(profile.getUUIDString(), profile);
            } catch (IOException e) {
                Log.e(TAG, "Cannot load profile " + file, e);
            } catch (ClassNotFoundException e) {
                Log.e(TAG, "Cannot load profile " + file, e);
            } finally {
                close(in);
            }
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static void close(java.io.Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                Log.w(TAG, "close: " + e);
            }
        }
    }
}
