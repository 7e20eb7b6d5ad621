/*
 * Shows a dialog over other apps in response to a start request, then opens MainActivity when the
 * user confirms. The start intent's "type" extra picks one of two dialogs, and its "msg" and
 * "eventName" extras supply the text and the event passed on. Both dialogs are stored in fields of
 * VenuApp, so a new connect dialog can replace one already showing and onDestroy can dismiss
 * whichever exist. Confirming or closing a dialog calls stopSelf, and the service's destruction
 * then dismisses the stored dialogs.
 */
package com.melbevia.venuezone.services;

import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.view.WindowManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.melbevia.venuezone.R;
import com.melbevia.venuezone.activities.MainActivity;
import com.melbevia.venuezone.application.VenuApp;
import com.melbevia.venuezone.utils.Constants;

public class PopupService extends Service {

    private Intent serviceIntent;
    public static final String INITIALIZE_FROM_POPUP_SERVICE = "INITIALIZE_FROM_POPUP_SERVICE";
    public static final String INITIALIZE_FROM_POPUP_SERVICE_OK_DIALOG = "INITIALIZE_FROM_POPUP_SERVICE_OK_DIALOG";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stored in a field, but each branch below reads the extras straight away, so a later
        // start request simply overwrites it.
        serviceIntent = intent;

        // A null intent, which the system can deliver when it restarts the service, shows no
        // dialog.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        } else {
            // A missing "type" defaults to 0, which equals OK_DIALOG_TYPE, so such a request shows
            // the OK dialog. A value that is neither type shows nothing and leaves the service
            // running.
            int type = serviceIntent.getIntExtra("type", 0);

            if (type == Constants.OK_DIALOG_TYPE) {
                showOkDialog(serviceIntent.getStringExtra("msg"), serviceIntent.getStringExtra("eventName"));
            } else if (type == Constants.CONNECT_DIALOG_TYPE) {
                showConnectDialog(serviceIntent.getStringExtra("msg"), serviceIntent.getStringExtra("eventName"));
            }

            return super.onStartCommand(intent, flags, startId);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    private void showConnectDialog(String msg, final String eventName) {
        // Only one connect dialog is kept on screen: a visible earlier one is dismissed before its
        // stored reference is replaced.
        if (VenuApp.getInstance().popupServiceConnectDialog != null && VenuApp.getInstance().popupServiceConnectDialog.isShowing()) {
            VenuApp.getInstance().popupServiceConnectDialog.dismiss();
        }

        // Clears the event's canShowConnectDialog flag before the dialog appears.
        VenuApp.getInstance().getEvent().canShowConnectDialog = false;

        SpannableString spanTxt = new SpannableString(msg);
        boolean haveSpecialText = false;
        int specialTextIndex = 0;
        // The quoted phrase is found case-insensitively, and its position in the lowercased text
        // is reused as an index into the original. For example, 'Tap "yellow data" now' gives
        // index 4, and the span then covers characters 4 to 17, since the quoted phrase is 13
        // characters long.
        if (msg.toLowerCase().contains("\"YELLOW DATA\"".toLowerCase())) {
            haveSpecialText = true;
            specialTextIndex = msg.toLowerCase().indexOf("\"YELLOW DATA\"".toLowerCase());
        }

        if (haveSpecialText) {
            // Every span is applied only when the phrase is present; otherwise the plain string is
            // used as the message.
            spanTxt.setSpan(new RelativeSizeSpan(1f), 0, spanTxt.length(), 0);
            spanTxt.setSpan(new ForegroundColorSpan(Color.WHITE), 0, spanTxt.length(), 0);

            Drawable d = ContextCompat.getDrawable(this, R.drawable.btn_connect_yellow_no_border);
            // Draws the button image at half its intrinsic width and height so it fits within a
            // line of text.
            d.setBounds(0, 0, d.getIntrinsicWidth() / 2, d.getIntrinsicHeight() / 2);
            ImageSpan imageSpan = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
            // The image span replaces the quoted phrase on screen, so the button picture shows in
            // place of those characters.
            spanTxt.setSpan(imageSpan, specialTextIndex, specialTextIndex + "\"YELLOW DATA\"".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.app_name));

        if (haveSpecialText) {
            alert.setMessage(spanTxt);
        } else {
            alert.setMessage(msg);
        }

        // The dialog cannot be cancelled, so OK is the only way to close it and start
        // MainActivity.
        alert.setCancelable(false);
        alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent myIntent = new Intent(PopupService.this, MainActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
                // service context, not from an activity.
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                // This extra key marks the connect dialog as the origin. The OK dialog uses
                // INITIALIZE_FROM_POPUP_SERVICE_OK_DIALOG, so the two origins can be told apart.
                myIntent.putExtra(INITIALIZE_FROM_POPUP_SERVICE, "flag");
                myIntent.putExtra("eventName", eventName);
                startActivity(myIntent);
                stopSelf();
            }
        });

        AlertDialog dialog = alert.create();
        // The dialog is built on a service context, which has no activity window, so it is given a
        // system window type before being shown.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
        dialog.show();
        VenuApp.getInstance().popupServiceConnectDialog = dialog;
    }

    private void showOkDialog(String msg, final String eventName) {
        // The dialog is built on the application context and can be cancelled. The dismiss
        // listener runs on any way of closing it, so the service stops even when the user closes
        // it without pressing a button.
        VenuApp.getInstance().popupServiceOkDialog = new MaterialDialog.Builder(VenuApp.getInstance())
                .title(getString(R.string.app_name))
                .content(msg)
                .positiveText(getString(R.string.ok))
                .theme(Theme.LIGHT)
                .positiveColor(getResources().getColor(R.color.colorAccent))
                .negativeColor(getResources().getColor(R.color.colorPrimary))
                .cancelable(true)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        Intent myIntent = new Intent(PopupService.this, MainActivity.class);
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                        myIntent.putExtra(INITIALIZE_FROM_POPUP_SERVICE_OK_DIALOG, "flag");
                        myIntent.putExtra("eventName", eventName);
                        startActivity(myIntent);
                        stopSelf();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        stopSelf();
                    }

                })
                .dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        stopSelf();
                    }
                })
                .build();

        VenuApp.getInstance().popupServiceOkDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);

        // If show() throws, no dialog appears, so the service stops here instead of through the
        // dialog callbacks.
        try {
            VenuApp.getInstance().popupServiceOkDialog.show();
        } catch (Exception ex) {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        // Both dialogs are dismissed when the service ends. The VenuApp fields still hold the
        // dismissed dialogs afterwards.
        if (VenuApp.getInstance().popupServiceOkDialog != null) {
            VenuApp.getInstance().popupServiceOkDialog.dismiss();
        }
        if (VenuApp.getInstance().popupServiceConnectDialog != null) {
            VenuApp.getInstance().popupServiceConnectDialog.dismiss();
        }

        super.onDestroy();
    }
}
