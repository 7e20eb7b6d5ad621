/*
 * Preference screen for choosing a VPN server. On creation it copies the list's current value and
 * entry into SetupVpnStatus and stores the server name and director IP. Each later change to the
 * list repeats this in onPreferenceChange. The director IP is looked up by the entry's position,
 * so the list order and the director table must line up.
 */
package com.melbevia.venuezone.vpn;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.melbevia.venuezone.R;
import com.melbevia.venuezone.utils.Utils;

public class SelectServerInitialInstall extends PreferenceFragment 
	implements Preference.OnPreferenceChangeListener {
	static final String logTag = "SERVER PREF";
	
	private SharedPreferences prefs;
	private CheckBoxPreference connectOnRebootPref;
	private ListPreference serverListPref;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.server_preference);
		
		connectOnRebootPref = 
			(CheckBoxPreference) findPreference(getString(R.string.prefConnectOnReboot));
		
		serverListPref = (ListPreference) findPreference(getString(R.string.prefVpnServerIp));
		serverListPref.setOnPreferenceChangeListener(this);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		// The current selection is published as soon as the screen is built, before the user
		// touches anything.
		SetupVpnStatus.vpnServerIp = serverListPref.getValue().toString();
		SetupVpnStatus.newVpnServerIp = SetupVpnStatus.vpnServerIp;
		SharedPreferences.Editor editor = prefs.edit();
		CharSequence serverName = serverListPref.getEntry();
		SetupVpnStatus.vpnServerName = serverName.toString();
		editor.putString(getString(R.string.prefVpnServerName), SetupVpnStatus.vpnServerName);

		// The position in the list, not the IP, selects the director.
		int index = serverListPref.findIndexOfValue(serverListPref.getValue());
		SetupVpnStatus.directorIp = Utils.getDirectorIp(getActivity(), index);
		editor.putString(getString(R.string.prefDirectorIp), SetupVpnStatus.directorIp);
		// commit writes synchronously, so the values are stored before onCreate returns.
		editor.commit();
		Log.d(logTag, "serverIp: " + serverListPref.getValue() +
					  " serverName: " + serverName +
					  " directorIp: " + SetupVpnStatus.directorIp);
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Only the server list is handled. Returning true lets the list save the new IP itself.
		if (preference == serverListPref) {
			String newServerIp = String.valueOf(newValue);
			int index = serverListPref.findIndexOfValue(newServerIp);
			// If newValue is not among the entry values, index is -1 and this throws
			// ArrayIndexOutOfBoundsException.
			String newServerName = serverListPref.getEntries()[index].toString();
			SetupVpnStatus.vpnServerIp = newServerIp;
			SetupVpnStatus.vpnServerName = newServerName;
			Log.d(logTag, "index: " + index + " newServerIp: " + newServerIp + " newServerName: " + newServerName);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(getString(R.string.prefVpnServerName), newServerName);
			
			SetupVpnStatus.directorIp = Utils.getDirectorIp(getActivity(), index);
			editor.putString(getString(R.string.prefDirectorIp), SetupVpnStatus.directorIp);
			editor.commit();
		}
        return true;
	}

}
