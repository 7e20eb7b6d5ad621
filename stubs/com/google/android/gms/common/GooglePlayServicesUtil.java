// Stand-in for Google Play services' GooglePlayServicesUtil: decides whether a connection error
// can be fixed by the user and builds the dialog that tells them about it.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

import com.melbevia.venuezone.R;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    /**
     * Any failure (a code other than 0, success) counts as one the user can deal with, since the
     * stand-in's only remedy is the dialog below.
     */
    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode != 0;
    }

    /**
     * A plain alert carrying the app's play_services_error text and an OK button. The stand-in has
     * nothing to install or update, so requestCode is not used.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage(R.string.play_services_error)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
