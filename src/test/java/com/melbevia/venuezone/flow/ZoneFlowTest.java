package com.melbevia.venuezone.flow;

import com.melbevia.venuezone.Host;
import com.melbevia.venuezone.R;
import com.melbevia.venuezone.activities.MainActivity;
import com.melbevia.venuezone.application.VenuApp;
import com.melbevia.venuezone.fragments.detail.EventDetailFragment;
import com.melbevia.venuezone.utils.Enums;
import com.melbevia.venuezone.utils.VpnFlowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ZoneFlowTest {

    @Test
    public void enteringAZoneLeadsToEligibilityAndTheConnectOffer() {
        Host host = new Host("zone-flow-1");
        host.acceptedTerms();
        host.fix(39.9750, -75.1250);
        host.launch();
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 15000));
        host.run(2000);
        host.fix(39.9510, -75.1500);
        assertTrue(host.runUntil(() -> VpnFlowManager.getInstance().getEligibilityState() == Enums.ELIGIBILITY_STATES.YES, 30000));
        host.run(1000);
        MainActivity main = host.top(MainActivity.class);
        EventDetailFragment detail = (EventDetailFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals("101", detail.eventItem.eventId);
        assertEquals("101", VenuApp.getInstance().getEvent().eventId);
    }
}
