/*
 * Drives VPN start-up in stages. onCreate reads the retry settings and asks for VPN permission.
 * Once permission is given, the flow goes to the server picker if profileName is null, or
 * otherwise starts a config download. The download reports back through
 * handleConfigDownloadReturn, which imports the .ovpn file into ProfileManager and then checks and
 * launches the profile. One handler timeout, rescheduled on every pass through
 * checkAndStartProfile, re-enters that method when it expires. Results are shared with the rest of
 * the app through the static SetupVpnStatus fields and VenuApp.
 */
package com.melbevia.venuezone.vpn;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.melbevia.venuezone.R;
import com.melbevia.venuezone.application.VenuApp;
import com.melbevia.venuezone.utils.Utils;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.activities.DisconnectVPN;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;

/*
	Activity to bring up VPN on app start up upon user's consent.
	If no profile is known yet, the server selection screen will be displayed. 
	Otherwise, the profile is checked and connection to VPN server is established. 
	Each step needs to complete successfully within a time limit, which is 
	defined in R.integer.connectTimeout.
	At any error, connection to server will be re-attempted. Maximum number
	of retries and interval between retries are read from the preferences.
	If after max retries a connection is still not possible, the activity
	finishes, after the duration defined in R.integer.showStatusDuration
	when a progress dialog is shown.
	MainActivity can check SetupVpnStatus.maxRetryReached to see if max retry is reached.
	When the VPN permission request is cancelled, SetupVpnStatus.numPermissionCancelled
	is increased by 1.
*/

public class MainVpnActivity extends Activity {
	/**
	 * Stage the activity is in. The timeout runnable reads it to tell a live connection, which
	 * counts as success, from a download that must be cancelled.
	 */
	enum VpnState {
		STATE_INIT,
		STATE_PREF_UI,
		STATE_DOWNLOAD_CONF,
		STATE_VPN }
	
	private static final String logTag = MainVpnActivity.class.getSimpleName();
	/**
	 * Request codes that let onActivityResult tell the permission dialog's result from the server
	 * picker's.
	 */
	private static final int vpnPermissionRequest = 5;
	private static final int selectServerRequest = 2;
	private VpnProfile vpnProfile = null;
	/**
	 * Set from the app's udID in onCreate. If it is null after permission is granted, the server
	 * picker opens instead of a download.
	 */
	private String profileName = null;
	private ConnectivityChangeReceiver connectivityReceiver = null;
	
	/**
	 * When true, finishing after giving up waits showStatusDuration so the status can stay
	 * visible.
	 */
	private boolean progressDialogShown = false;
	private Handler handler;
	private Runnable timeoutRunnable;
	/**
	 * retryInterval is in seconds and is multiplied by 1000 before posting, so 5 gives a 5000 ms
	 * wait.
	 */
	private int maxRetries, retryInterval;
	/**
	 * One counter for all three retry paths (download failure, bad profile, timeout), so failures
	 * of different kinds add up against maxRetries.
	 */
	private int retryCount = 0;
	private int maxPermissionCancelNeeded = 0;
	private VpnState state = VpnState.STATE_INIT;
	/**
	 * Created on the first download and reused by every later attempt; the timeout cancels it
	 * while a download is running.
	 */
	private DownloadVPNConfig configDownloader = null; 

	@InjectView(R.id.imageViewLayer) ImageView imgLayer;
	/**
	 * Makes the scale animation play at most once for each activity instance.
	 */
	private boolean layerAnimated = false;
				
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.activity_animation);
        ButterKnife.inject(this);
        VenuApp.getInstance().isInForegroundMode = true;
        VenuApp.getInstance().mainVpnActivity = this;
        // Preferences and the timeout runnable must exist before checkVpnPermission, because it
        // can call onActivityResult synchronously and go straight on to code that uses maxRetries
        // and the handler.
        loadPreferences();
        createTimeoutRunnable();
	        
		// prepare to connect VPN
		profileName = VenuApp.getInstance().udID;
		checkVpnPermission();
    }

    @Override
    protected void onResume() {
            super.onResume();
            VenuApp.getInstance().isInForegroundMode = true;
    }
    
    @Override
    protected void onPause() {
            super.onPause();
            VenuApp.getInstance().isInForegroundMode = false;
    }

	@Override
	public void onBackPressed(){
		// Back only leaves once the connection is up; before that it plays the layer animation and
		// setup goes on.
		if (SetupVpnStatus.connectionUp) {
			finish();
		} else {
			playLayerAnimation();
		}
	}
	
	private void playLayerAnimation() {
		if (!layerAnimated) {
			Animation loadAnim = AnimationUtils.loadAnimation(this, R.anim.scale_layer);
	        imgLayer.startAnimation(loadAnim);
	        layerAnimated = !layerAnimated;
		}
	}
	
    private void loadPreferences() {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	// Retry settings are stored as strings and parsed here, so a non-numeric stored value
    	// throws NumberFormatException.
    	maxRetries = Integer.valueOf(
    		prefs.getString(getString(R.string.prefMaxConnectRetries), 
    			getString(R.string.defaultMaxConnectRetries)));
    	retryInterval = Integer.valueOf(
    		prefs.getString(getString(R.string.prefConnectRetryInterval), 
    			getString(R.string.defaultConnectRetryInterval)));
    	Log.d(logTag, "maxRetries: " + maxRetries +
    			    " retryInterval: " + retryInterval);
    	
    	SetupVpnStatus.vpnServerIp = 
    			prefs.getString(getString(R.string.prefVpnServerIp), 
    				getString(R.string.defaultVpnServerIp));
		// The pending server IP starts equal to the current one.
		SetupVpnStatus.newVpnServerIp = SetupVpnStatus.vpnServerIp;
    	Log.d(logTag, "vpnServerIp: " + SetupVpnStatus.vpnServerIp);
    	// Clears the flag from any earlier run so that only this run's outcome is reported.
    	SetupVpnStatus.maxRetryReached = false;
    	
    	maxPermissionCancelNeeded = 
    		getResources().getInteger(R.integer.maxPermissionCancelNeeded);
	}
    
	/**
	 * Called by DownloadVPNConfig with its status. Both success codes drop the old profile and
	 * re-import it from the downloaded file before checking it. Any other code counts as a
	 * failure.
	 */
	public void handleConfigDownloadReturn(final int status) {
		if (status == DownloadVPNConfig.ALL_SUCCESS) { // success
			removeProfile(); 
			if (importProfile()) {
				checkAndStartProfile();
			}
		} else if (status == DownloadVPNConfig.ALL_SUCCESS_NO_UPDATE) {
			removeProfile();
			if (importProfile()) {
				checkAndStartProfile();
			}
		} else {// failure
			// retryCount goes up only when the delayed download actually starts. With maxRetries
			// 3, failures at counts 0, 1 and 2 are retried and the next one gives up.
			if (retryCount < maxRetries) {
		    	Log.e(logTag, "Failed with error code " + status);
				// Removes the pending timeout so it cannot start a second retry alongside this
				// one.
				cancelTimeout();
				// sleep for retryInterval secs
				new Handler().postDelayed(new Runnable() {
		            public void run() {
		            	Log.d(logTag, "Retry after download failure");
				        startConfigDownload();
		        		retryCount++;
		            }
		        }, retryInterval * 1000);
			} else {
				Log.e(logTag, "Reached max number of retries");
				cancelTimeout();
	        	if (progressDialogShown) {
	        		Log.d(logTag, "Dismiss progress dialog after max retries");
            		new Handler().postDelayed(new Runnable() {
	        	        public void run() {
	        	        	finish();
	        	        }
	        	    }, getResources().getInteger(R.integer.showStatusDuration));
	        	} else {
	        		finish();
	        	}
        		// Set whether finishing is immediate or delayed, so the caller can read it right
        		// away.
        		SetupVpnStatus.maxRetryReached = true;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent resultData) {
		super.onActivityResult(requestCode, resultCode, resultData);
		Log.d(logTag, "requestCode: " + requestCode + " resultCode: " + resultCode);
		
		// The picker's resultCode is ignored here; the permission flag and Utils.selectNoServer
		// decide whether to connect or finish.
		if (requestCode == selectServerRequest) { 
			if (SetupVpnStatus.permissionGranted) {
				profileName = Utils.getVPNProfileName(this);
				if (!Utils.selectNoServer(this, profileName))
					checkAndStartProfile();
				else
					finish(); // no server, no need for VPN
			} else
				finish();
		}
		else if (requestCode == vpnPermissionRequest) {
			// permission granted now
			if (resultCode == Activity.RESULT_OK) { 
				SetupVpnStatus.permissionGranted = true;
				SetupVpnStatus.numPermissionCancelled = 0;
				// A null profileName means no server is known yet, so the user must pick one
				// before anything can be downloaded.
				if (profileName == null)
					selectServer();
				else {
					startConfigDownload();
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// Counts each cancelled permission dialog. Result codes other than OK and CANCELED
				// neither count nor finish.
				++SetupVpnStatus.numPermissionCancelled;
				finish();
			}
		}
	}
	
	/**
	 * A missing profile triggers a download. A valid one is launched. An invalid one is removed
	 * and downloaded again after retryInterval, or the activity gives up once retries are used.
	 */
	private void checkAndStartProfile() {
		playLayerAnimation();
		ProfileManager vpl = ProfileManager.getInstance(getBaseContext());
		Log.d(logTag, "Checking profile " + profileName);
		vpnProfile = vpl.getProfileByName(profileName);
		if (vpnProfile == null) {
			startConfigDownload();
		} else {
			boolean profileOk = 
					vpnProfile.checkProfile(getApplicationContext()) == R.string.no_error_found;

			if (profileOk) {
				launchVpn();
			} else {
				// Retry download and import
				String errorMsg = getString(vpnProfile.checkProfile(getApplicationContext()));
				Log.e(logTag, "Error in profile: " + errorMsg);
				if (retryCount < maxRetries) {
	        		new Handler().postDelayed(new Runnable() {
	        	        public void run() {
		        			Log.d(logTag, "Retry...");
		        	        removeProfile();
		    				startConfigDownload();
		            		retryCount++;
	        	        }
	        	    }, retryInterval * 1000);
				} else {
	        		new Handler().postDelayed(new Runnable() {
	        	        public void run() {
		            		Log.d(logTag, "Dismiss progress dialog after max retries");
		        	        finish();
	        	        }
	        	    }, getResources().getInteger(R.integer.showStatusDuration));
	        		SetupVpnStatus.maxRetryReached = true;
				}
			}
		}
		// Cancelling before scheduling leaves exactly one pending timeout, restarted on every
		// pass, whichever branch ran above.
		cancelTimeout();
		scheduleTimeout();
	}
	
	/**
	 * Stops the timeout so disconnecting is not taken as a failed attempt; the caller starts the
	 * returned intent.
	 */
	public Intent disconnectVpn() {
		cancelTimeout();
    	return new Intent(this, DisconnectVPN.class);
	}
	
	/**
	 * Called once the connection is up; cancelling the timeout stops it from starting a retry.
	 */
	public void setConnected() {
		cancelTimeout();
	}
	
	/**
	 * Reads filesDir + prefix + udID + ".ovpn" into one string, adding "\n" after each line. It
	 * then parses and converts it and saves the profile under profileName. Returns false on read
	 * or parse errors, leaving vpnProfile unchanged.
	 */
	private boolean importProfile() {
        Utils.getUDID(this);        
        String filesDir = getFilesDir().getPath() + "/";
        String profilePrefix = Utils.getVpnProfileNamePrefix(filesDir, profileName);
        String filePath = profilePrefix + VenuApp.getInstance().udID + ".ovpn";
        InputStream inStream = null;
        InputStreamReader inReader = null;
        BufferedReader bufReader = null;
        boolean ok = true;
        	
        try {
        	Log.d(logTag, "Adding VPN profile: " + profileName);
			inStream = new FileInputStream(filePath);
			inReader = new InputStreamReader(inStream);
			bufReader = new BufferedReader(inReader);
			String line = "";
			String fileContent = "";
			while ((line = bufReader.readLine()) != null) {
				fileContent += line + "\n";
			}
			line = bufReader.readLine();
			
			// The parser gets the same prefix that was used to build the file path.
			ConfigParser cp = new ConfigParser(profilePrefix);
			cp.parseConfig(new StringReader(fileContent));
			VpnProfile vp = cp.convertProfile();
			
			// Renaming to profileName is what lets later getProfileByName lookups find this
			// import.
			vp.mName = this.profileName;
			vp.mProfileCreator = getApplicationContext().getPackageName();
			vp.mUserEditable = true;
			
			ProfileManager vpl = ProfileManager.getInstance(getBaseContext());
			vpl.addProfile(vp);
			vpl.saveProfile(this, vp);
			vpl.saveProfileList(this);
			
			vpnProfile = vp;
			inStream.close();
			inReader.close();
			bufReader.close();
		} catch (IOException e) {
			VpnStatus.logException(e);
			Log.e(logTag, e.toString());
			ok = false;
		} catch (ConfigParser.ConfigParseError e) {
			VpnStatus.logException(e);
			Log.e(logTag, e.toString());
			ok = false;
		} finally {
			// Runs on success and failure alike, closing whichever streams were opened.
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (inReader != null) {
				try {
					inReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (bufReader != null) {
				try {
					bufReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
        return ok;
	}
	
	/**
	 * The handler belongs to the thread that calls this, the UI thread from onCreate, so the
	 * timeout runs there.
	 */
	private void createTimeoutRunnable() {
		handler = new Handler();
		timeoutRunnable = new Runnable() {
            public void run() {	
            	Log.d(logTag, "Timeout");
            	// In STATE_VPN with the connection up, the timeout is treated as success and
            	// nothing is retried.
            	if (SetupVpnStatus.connectionUp && state == VpnState.STATE_VPN) {
            		Log.d(logTag, "Connection is just up");
            		return;
            	}

            	if (state == VpnState.STATE_DOWNLOAD_CONF &&
            		configDownloader != null) {
            		configDownloader.cancel();
            	}
            	
            	if (retryCount < maxRetries) {
            		// Two nested delays: retryInterval, then showStatusDuration. For example 5 s
            		// and 2000 ms give 7000 ms before checkAndStartProfile runs again.
            		new Handler().postDelayed(new Runnable() {
            	        public void run() {
            	        	Log.d(logTag, "Retry after timeout");
            	        	// wait showStatusDuration before starting the process again
            	        	new Handler().postDelayed(new Runnable() {
            	    	        public void run() {
            	    	        	checkAndStartProfile();
                	        		retryCount++;
            	    	        }
            	    	    }, getResources().getInteger(R.integer.showStatusDuration));
            	        }
            	    }, retryInterval * 1000);
            	} else {
            		Log.e(logTag, "Give up");
		        	if (progressDialogShown) {
			    		new Handler().postDelayed(new Runnable() {
			    	        public void run() {
			    	        	finish();
			    	        }
		    	    	}, getResources().getInteger(R.integer.showStatusDuration));
		        	} else {
		        		finish();
		        	}
            		SetupVpnStatus.maxRetryReached = true;
            	}
            }
        };
	}
	
	private void scheduleTimeout() {
		// connectTimeout is in milliseconds. It limits each stage, because every pass through
		// checkAndStartProfile reschedules it.
		handler.postDelayed(timeoutRunnable, getResources().getInteger(R.integer.connectTimeout));
	}
	
	private void cancelTimeout() {
		// Removes only this runnable from this handler. Retries posted on separate new Handler()
		// instances stay queued.
		handler.removeCallbacks(timeoutRunnable);
	}
	
	/**
	 * Does nothing if no profile has that name.
	 */
	private void removeProfile() {
		ProfileManager vpl = ProfileManager.getInstance(getBaseContext());
		VpnProfile vp = vpl.getProfileByName(profileName);
		if (vp != null) {
			vpl.removeProfile(this, vp);
			Log.d(logTag, "vpnProfileName: " + profileName + " removed");
		}
	}
	
	private void selectServer() {
		Log.d(logTag, "Selecting server");
		final Intent selectServerIntent = 
	    		new Intent(this, SelectServerInitialInstallActivity.class);
    	startActivityForResult(selectServerIntent, selectServerRequest);
    	// The stage is set after the picker starts; its result comes later through
    	// onActivityResult.
    	state = VpnState.STATE_PREF_UI;
	}
	
	private void startConfigDownload() {
		Log.d(logTag, "Starting download for " + profileName);
		playLayerAnimation();
		state = VpnState.STATE_DOWNLOAD_CONF;
		// The same downloader is started again on every attempt instead of a new one being built.
		if (configDownloader == null) {
			configDownloader = new DownloadVPNConfig(profileName, this);
		}
		configDownloader.start();
	}
	
	private void launchVpn() {
		Log.d(logTag, "Launching VPN");
		// The receiver is registered once, on the first launch, and unregistered in onDestroy.
		if (connectivityReceiver == null) {
			registerConnectivityReceiver();
		}
		VPNLaunchHelper.startOpenVpn(vpnProfile, getBaseContext());
		// STATE_VPN lets the timeout treat a connection that is already up as success.
		state = VpnState.STATE_VPN;
	}
	
	private void checkVpnPermission() {
		Log.d(logTag, "Check permission VPN");
		// The stage is set first, because the permission path below may run the whole next step
		// synchronously.
		state = VpnState.STATE_VPN;
		// prepare returns null when permission is already held. The code then feeds a synthetic
		// RESULT_OK with null data into onActivityResult.
		Intent intent = VpnService.prepare(this);
		if (intent != null) {
			Log.d(logTag, "Permission dialog shown by VpnService");
			try {
				startActivityForResult(intent, vpnPermissionRequest);
			} catch (ActivityNotFoundException ane) {
				Log.e(logTag, ane.toString());
				// With no activity to handle the permission intent, setup cannot go on, so the
				// activity closes.
				finish();
			}
		} else {
			Log.d(logTag, "Permission already granted");
			onActivityResult(vpnPermissionRequest, Activity.RESULT_OK, null);
		}
	}

	private void registerConnectivityReceiver() {
		Log.d(logTag, "Registering connectivity receiver");
		final IntentFilter ifilt = new IntentFilter();
		// Listens for the custom VPN status broadcast and for system connectivity changes on one
		// receiver.
		ifilt.addAction("com.melbevia.openvpn.VPN_STATUS");
		ifilt.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		connectivityReceiver = new ConnectivityChangeReceiver();
		registerReceiver(connectivityReceiver, ifilt);
	}
	
	@Override
	protected void onDestroy() {
		Log.d(logTag, "Destroying MainVpnActivity");
		super.onDestroy();
		cancelTimeout();
		VenuApp.getInstance().mainVpnActivity = null;
		
		// Resets the flag so the next instance starts clear.
		SetupVpnStatus.maxRetryReached = false;
		
		// Non-null only if launchVpn registered it.
		if (connectivityReceiver != null) {
			unregisterReceiver(connectivityReceiver); 
		}
	}
	
}
