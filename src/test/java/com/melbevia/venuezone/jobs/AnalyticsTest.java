/*
 * Checks analytics through ShadowLog. The crash reporting line must already be logged when Host is
 * built, before launch. Launch, popup, back and exit hits must then appear under the Analytics tag
 * as the app is launched at a fix, backed out of and finished.
 */
package com.melbevia.venuezone.jobs;

import com.melbevia.venuezone.Host;
import com.melbevia.venuezone.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AnalyticsTest {

    /** Crash reporting starts with the app; launch, dialog, back and exit hits reach the tracker. */
    @Test
    public void launchDialogBackAndExitHitsReachTheTracker() {
        Host host = new Host("AnalyticsTest-1");
        assertTrue(logged("Fabric", "Crash reporting started for com.melbevia.venuezone"));
        host.acceptedTerms();
        host.fix(39.9500, -75.1010);
        host.launch();
        // The DenialSponsor popup hit is the one the launch path waits on; the launch hit is
        // checked after it, by which time it must already be logged.
        assertTrue(host.runUntil(() -> logged("Analytics", "category=PUP: DenialSponsor, action=Event: Lakeside Food Truck Rally"), 40000));
        assertTrue(logged("Analytics", "category=Launch: Venue Zone, action=Android App Started, label=BVID: AnalyticsTest-1"));
        MainActivity main = host.top(MainActivity.class);
        main.onBackPressed();
        assertTrue(logged("Analytics", "category=OnBackPressed"));
        main.finish();
        host.idle();
        assertTrue(logged("Analytics", "category=App Exit: Venue Zone"));
    }

    private static boolean logged(String tag, String text) {
        // Matching is by substring, so the expected text may be only part of the logged message.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text));
    }
}
