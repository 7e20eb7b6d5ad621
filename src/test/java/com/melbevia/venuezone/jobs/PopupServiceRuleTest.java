/*
 * Starts PopupService directly with msg and eventName extras and a chosen type, after setting an
 * event in VenuApp. A missing type or 0 must give a MaterialDialog with the text, and 1 must give
 * an AlertDialog with it. A type of 2 must leave the number of shown dialogs unchanged.
 */
package com.melbevia.venuezone.jobs;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.afollestad.materialdialogs.MaterialDialog;
import com.melbevia.venuezone.Host;
import com.melbevia.venuezone.application.VenuApp;
import com.melbevia.venuezone.network.models.submodels.SponsoredDataEvent;
import com.melbevia.venuezone.services.PopupService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PopupServiceRuleTest {

    /** Rule: PopupService's "type" extra picks the OK dialog (0 or missing), the connect dialog (1) or none. */
    @Test
    public void typeExtraPicksTheDialog() {
        Host host = new Host("PopupServiceRuleTest-1");
        SponsoredDataEvent event = new SponsoredDataEvent();
        event.eventName = "Harbor Lights Festival";
        // A named event is set in VenuApp before any start.
        VenuApp.getInstance().setEvent(event);

        start(host, null, "missing");
        assertTrue(Host.dialog() instanceof MaterialDialog);
        assertEquals("missing", Host.dialogText());
        start(host, 0, "zero");
        assertEquals("zero", Host.dialogText());
        start(host, 1, "connect");
        AlertDialog connect = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(connect.isShowing());
        assertEquals("connect", shadowOf(connect).getMessage().toString());
        // Shown dialogs are counted before type 2 so the check compares totals rather than the
        // latest dialog.
        int shown = ShadowDialog.getShownDialogs().size();
        start(host, 2, "other");
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    private static void start(Host host, Integer type, String msg) {
        Intent intent = new Intent(host.app, PopupService.class).putExtra("msg", msg).putExtra("eventName", "Harbor Lights Festival");
        // A null type leaves the extra out entirely, which is the missing case.
        if (type != null) {
            intent.putExtra("type", type.intValue());
        }
        // Builds a new service on each call and runs onCreate, then onStartCommand with flags 0
        // and startId 1.
        Robolectric.buildService(PopupService.class, intent).create().startCommand(0, 1);
        // Idling the main looper runs the dialog work the service posted before the assertions
        // read it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
