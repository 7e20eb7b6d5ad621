/*
 * Runs one Host through successive splash launches. Offline, the negative button of the settings
 * dialog closes the splash. While DirectorServer answers registration with 503, backing out stops
 * retries, and a pause-to-resume cycle adds no second registration. With minimumAppVersion 3.0,
 * the update dialog sends a market intent. A first run then opens terms in WebviewActivity, and a
 * run with terms accepted reaches MainActivity. System properties steer DirectorServer and are
 * cleared in finally blocks.
 */
package com.melbevia.venuezone.jobs;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melbevia.venuezone.Host;
import com.melbevia.venuezone.R;
import com.melbevia.venuezone.activities.MainActivity;
import com.melbevia.venuezone.activities.SplashActivity;
import com.melbevia.venuezone.activities.WebviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import director.DirectorServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SplashTest {

    /** No connection, failed registration retried while the splash stays, rejected version, first run and accepted terms. */
    @Test
    public void splashChecksTheConnectionRegistersAndRoutes() {
        Host host = new Host("SplashTest-1");
        // With network -1 the splash starts offline, as the Settings dialog that follows shows.
        host.network(-1);
        SplashActivity offline = (SplashActivity) host.launch();
        MaterialDialog settings = (MaterialDialog) Host.dialog();
        assertEquals("Settings", settings.getActionButton(DialogAction.POSITIVE).getText().toString());
        settings.getActionButton(DialogAction.NEGATIVE).performClick();
        host.idle();
        // The negative button on the settings dialog must destroy the splash.
        assertTrue(offline.isDestroyed());

        host.network(ConnectivityManager.TYPE_MOBILE);
        // Set before the launch so every register call gets a 503 until the property is cleared.
        System.setProperty("director.maintenance", "true");
        try {
            // Left with the back key, the splash stops retrying.
            int left = failedRegistrations();
            host.launch();
            // The served count keeps growing across launches, so the wait compares it with the
            // baseline taken just before.
            assertTrue(host.runUntil(() -> failedRegistrations() > left, 15000));
            host.top().onBackPressed();
            host.idle();
            // Moving the clock 5 s gives any scheduled retry time to fire; the count staying at
            // left + 1 shows none ran after back.
            host.advance(5000);
            host.run(500);
            assertEquals(left + 1, failedRegistrations());

            // Away and back while the retry waits: no second registration starts beside it.
            int failures = failedRegistrations();
            host.launch();
            assertTrue(host.runUntil(() -> failedRegistrations() > failures, 15000));
            host.run(300);
            // The first activity in the stack goes through pause, stop, restart and resume while
            // the retry is waiting.
            host.stack.get(0).pause().stop().restart().resume();
            host.run(500);
            // Exactly one more failure means the resume did not start a registration beside the
            // waiting retry.
            assertEquals(failures + 1, failedRegistrations());
        } finally {
            System.clearProperty("director.maintenance");
        }
        System.setProperty("director.minimumAppVersion", "3.0");
        try {
            // No dialog appears when the property is set; the version rule shows only when the
            // pending retry runs after the clock advances.
            assertNull(Host.dialog());
            host.advance(5000);
            assertTrue(host.runUntil(() -> Host.dialog() != null, 15000));
        } finally {
            System.clearProperty("director.minimumAppVersion");
        }
        assertEquals(host.app.getString(R.string.need_to_update_app), Host.dialogText());
        ((MaterialDialog) Host.dialog()).getActionButton(DialogAction.POSITIVE).performClick();
        host.idle();
        Intent store = host.systemIntents.get(host.systemIntents.size() - 1);
        // The positive button sends the person to the store page for the app's package.
        assertEquals("market://details?id=com.melbevia.venuezone", store.getDataString());

        host.launch();
        // Without accepted terms the splash routes to WebviewActivity with the terms page in its
        // url extra.
        assertTrue(host.runUntil(() -> host.top() instanceof WebviewActivity, 15000));
        assertEquals("https://director.example/pages/terms", host.top().getIntent().getStringExtra("url"));
        host.acceptedTerms();
        host.launch();
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 15000));
    }

    private static int failedRegistrations() {
        // The count is cumulative across launches, which is why each check above compares against
        // a baseline.
        return DirectorServer.served("POST /Broadview/App/Users/register -> 503");
    }
}
