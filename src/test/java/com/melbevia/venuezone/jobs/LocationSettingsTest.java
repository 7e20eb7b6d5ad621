/*
 * Launches with the network provider off. The app must open the location source settings screen
 * without starting geofences; enabling the provider and answering RESULT_OK starts them once. The
 * test then gives GeofenceManager a GEOFENCE_NOT_AVAILABLE status and switches services off,
 * expecting the location error dialog. Switching them back on must remove the dialog, and a second
 * start follows 2 s later. Starts are counted from GeofenceManager's log line.
 */
package com.melbevia.venuezone.jobs;

import android.app.Activity;
import android.location.LocationManager;
import android.provider.Settings;

import com.melbevia.venuezone.Host;
import com.melbevia.venuezone.R;
import com.melbevia.venuezone.application.VenuApp;
import com.melbevia.venuezone.utils.GeofenceManager;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.GeofenceStatusCodes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LocationSettingsTest {

    /** The high-accuracy check asks for location settings, provider switches show the dialog or restart the flow. */
    @Test
    public void locationSettingsAreAskedForAndProviderSwitchesAreFollowed() {
        Host host = new Host("LocationSettingsTest-1");
        host.acceptedTerms();
        host.fix(39.9750, -75.1250);
        // Only the network provider is turned off, so the check must fail even with GPS still on.
        shadowOf(host.locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        host.launch();
        assertTrue(host.runUntil(() -> VenuApp.getInstance().getEventListResponse() != null, 20000));
        host.run(1000);
        // The latest outside intent must be the location source settings screen.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, host.systemIntents.get(host.systemIntents.size() - 1).getAction());
        assertEquals(0, flowStarts());
        shadowOf(host.locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        host.answer(Activity.RESULT_OK);
        // Exactly one start after the answer shows that the flow waited for the settings result.
        assertEquals(1, flowStarts());

        // Play services answers that geofencing is not available; its retry finds the fences removed.
        GeofenceManager.getInstance().onResult(new Status(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE, "GEOFENCE_NOT_AVAILABLE"));
        host.locationServices(false);
        assertEquals(host.app.getString(R.string.location_services_error), Host.dialogText());
        // The clock moves 5 s with services off; the start count is checked only after re-enabling
        // and a further 2 s.
        host.advance(5000);
        host.locationServices(true);
        assertNull(Host.dialog());
        host.advance(2000);
        assertEquals(2, flowStarts());
    }

    private static long flowStarts() {
        // Counts exact message matches, so each run of the start path adds one.
        return ShadowLog.getLogsForTag("GeofenceManager").stream().filter(log -> log.msg.equals("Starting all geofences...")).count();
    }
}
