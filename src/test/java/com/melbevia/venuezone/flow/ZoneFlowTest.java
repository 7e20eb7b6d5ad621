package com.melbevia.venuezone.flow;

import com.melbevia.venuezone.Host;
import com.melbevia.venuezone.R;
import com.melbevia.venuezone.activities.MainActivity;
import com.melbevia.venuezone.application.VenuApp;
import com.melbevia.venuezone.fragments.detail.EventDetailFragment;
import com.melbevia.venuezone.list.EventDetailTest;
import com.melbevia.venuezone.list.EventListTest;
import com.melbevia.venuezone.utils.Enums;
import com.melbevia.venuezone.utils.VpnFlowManager;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

import director.DirectorServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Geofence enter, zone reports, details, eligibility, then leaving the zone and the geofence, seen on the list. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ZoneFlowTest {

    /** Terms accepted earlier, the app started with the phone outside every zone. */
    private static Host startedOutsideEveryZone(String androidId) {
        Host host = new Host(androidId);
        host.acceptedTerms();
        host.fix(39.9750, -75.1250);
        host.launch();
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 15000));
        host.run(1000);
        return host;
    }

    @Test
    public void enteringAZoneLeadsToTheConnectOfferAndLeavingEndsIt() {
        Host host = startedOutsideEveryZone("zone-flow-1");
        assertNull(VenuApp.getInstance().getEvent());

        host.fix(39.9510, -75.1500);
        assertTrue(host.runUntil(() -> VpnFlowManager.getInstance().getEligibilityState() == Enums.ELIGIBILITY_STATES.YES, 30000));
        assertTrue(DirectorServer.served("GET /Broadview/App/Users/getEventDetails/zone-flow-1/101 -> 200") > 0);
        host.run(500);
        MainActivity main = host.top(MainActivity.class);
        EventDetailFragment detail = (EventDetailFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals("101", detail.eventItem.eventId);
        assertEquals("101", VenuApp.getInstance().getEvent().eventId);
        // On the list, the event's row shows its prominence page above the picture.
        EventDetailTest.backArrow(host, main);
        RecyclerView list = EventListTest.listShown(host, main);
        assertTrue(iconTopMargin(host, list) > 0);

        String exitMessage = VenuApp.getInstance().getEventDetailResponse().displayStrings.exit;
        // Still inside the geofence, out of the sponsored zone: the next report brings the exit message.
        host.fix(39.9580, -75.1500);
        assertTrue(host.runUntil(() -> !VpnFlowManager.getInstance().isUserInSponsoredDataZone(), 15000));
        host.run(300);
        assertEquals(exitMessage, Host.dialogText());

        // Out of the geofence: the reports stop and the event is dropped.
        host.fix(39.9750, -75.1250);
        assertTrue(host.runUntil(() -> VenuApp.getInstance().getEvent() == null, 15000));
        assertNull(VenuApp.getInstance().getEventDetailResponse());
        assertEquals(Enums.ELIGIBILITY_STATES.NONE, VpnFlowManager.getInstance().getEligibilityState());
        assertFalse(VpnFlowManager.getInstance().isUserInSponsoredDataZone());
        assertNull(ReflectionHelpers.getField(VpnFlowManager.getInstance(), "sendLocationTimer"));
        // The next location update redraws the list: the row is a plain one again.
        host.advance(10000);
        host.fix(39.9760, -75.1250);
        assertEquals(0, iconTopMargin(host, list));
    }

    private static int iconTopMargin(Host host, RecyclerView list) {
        return ((RelativeLayout.LayoutParams) EventListTest.row(host, list, 0).findViewById(R.id.imageViewEventIcon).getLayoutParams()).topMargin;
    }

    // Closing the app resets the flow; the event's details answering after that are dropped.
    @Test
    public void detailsArrivingAfterTheAppClosedDoNothing() throws InterruptedException {
        Host host = startedOutsideEveryZone("zone-flow-2");
        host.fix(39.9510, -75.1500);
        // One task at a time until the zone answer has asked for the details, which then stay unanswered.
        long end = System.currentTimeMillis() + 30000;
        while (!VpnFlowManager.getInstance().isUserInSponsoredDataZone() && System.currentTimeMillis() < end) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        while (DirectorServer.served("GET /Broadview/App/Users/getEventDetails/zone-flow-2/101") == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        host.top(MainActivity.class).finish();
        host.serve();
        host.run(1000);
        assertTrue(host.stack.isEmpty());
        assertNull(VenuApp.getInstance().getEvent());
        assertNull(VenuApp.getInstance().getEventDetailResponse());
        assertEquals(0, DirectorServer.served("GET /Broadview/App/Users/checkForEligibility/zone-flow-2"));
    }
}
