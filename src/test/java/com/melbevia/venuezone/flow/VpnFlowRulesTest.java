/*
 * Records, in order, what VpnFlowManager's singleton tells a listener while a phone launches at a
 * fix in an ended event's zone. The test checks the first three entries: a zone change, PENDING
 * with an empty reason, then NO with reason EventEnded.
 */
package com.melbevia.venuezone.flow;

import com.melbevia.venuezone.Host;
import com.melbevia.venuezone.utils.VpnFlowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class VpnFlowRulesTest {

    // Rule: Pending asks again before the next zone report; No reaches the listeners with its reason (an ended event).
    @Test
    public void pendingAsksAgainAndNoCarriesItsReason() {
        Host host = new Host("VpnFlowRulesTest-103");
        // Each entry is the eligibility state read at callback time joined to the reason, or
        // "zone" for a zone change.
        List<String> heard = new ArrayList<>();
        VpnFlowManager flow = VpnFlowManager.getInstance();
        flow.addUserStatusChangeInterfaceListener(new VpnFlowManager.UserStatusChangeInterface() {
            @Override
            public void eligibilityStateChanged(String reason) {
                heard.add(flow.getEligibilityState() + ":" + reason);
            }

            @Override
            public void userInSponsoredDataZoneStatusChanged() {
                heard.add("zone");
            }
        });
        host.acceptedTerms();
        host.fix(39.9500, -75.2010);
        host.launch();
        // Waits up to 30 s for three entries; later ones are ignored by the subList comparison.
        assertTrue(host.runUntil(() -> heard.size() >= 3, 30000));
        assertEquals(Arrays.asList("zone", "PENDING:", "NO:EventEnded"), heard.subList(0, 3));
    }
}
