package com.melbevia.venuezone.vpn;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the server selection. MainVpnActivity reads the stored server once the person leaves.
 */
public class SelectServerInitialInstallActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new SelectServerInitialInstall()).commit();
	}
}
