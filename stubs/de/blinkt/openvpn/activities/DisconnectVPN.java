// Stand-in for the OpenVPN library's DisconnectVPN activity (de.blinkt.openvpn.activities): asks
// whether to disconnect; yes stops the VPN through the app's DisconnectVpn and returns RESULT_OK,
// no or cancel returns RESULT_CANCELED.
package de.blinkt.openvpn.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.melbevia.venuezone.R;
import com.melbevia.venuezone.vpn.DisconnectVpn;

public class DisconnectVPN extends Activity
        implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

    private DisconnectVpn disconnectVpn;
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binds to OpenVPNService now, so the binding has arrived when the person answers.
        // DisconnectVpn never unbinds, so it gets the application context rather than this
        // activity.
        disconnectVpn = new DisconnectVpn(getApplicationContext());
        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.cancel_connection_query)
                .setPositiveButton(R.string.disconnect, this)
                .setNegativeButton(R.string.cancel, this)
                .setOnCancelListener(this)
                .create();
        dialog.show();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            disconnectVpn.start();
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onDestroy() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }
}
