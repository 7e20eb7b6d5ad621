/*
 * Tests MainActivity's dialog rules on a running app under Host. launchWithEvent101 launches with
 * terms accepted at a fixed place, waits for the event list, selects event 101 with the details
 * from the events.json resource and marks the phone as inside the sponsored zone. One test sets
 * the private lastDialogType by reflection and calls shouldShowDialog for pairs of last and next
 * dialog; the other sets eligibility to NO with several reasons and reads the text of the dialog
 * that appears.
 */
package com.melbevia.venuezone.flow;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melbevia.venuezone.Host;
import com.melbevia.venuezone.R;
import com.melbevia.venuezone.activities.MainActivity;
import com.melbevia.venuezone.application.VenuApp;
import com.melbevia.venuezone.fragments.detail.EventDetailFragment;
import com.melbevia.venuezone.network.models.responses.EventDetailResponse;
import com.melbevia.venuezone.network.models.submodels.SponsoredDataEvent;
import com.melbevia.venuezone.utils.Enums;
import com.melbevia.venuezone.utils.VpnFlowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.InputStreamReader;

import de.blinkt.openvpn.core.VpnStatus;
import director.DirectorServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DialogRulesTest {

    // Rule: shouldShowDialog allows or refuses the next dialog by the last one; welcome-type ones in the foreground open the event page instead.
    @Test
    public void dialogSequence() {
        MainActivity main = launchWithEvent101(new Host("DialogRulesTest-sequence"));
        // Each row is last dialog, requested dialog, expected answer; e.g. an exit ack after an
        // entry ack is allowed, the reverse is not, and a second dataExceededDialog after one is
        // refused.
        String[][] transitions = {
                {"none", "denialNetworkDialog", "true"},
                {"sessionEntryAckDialog", "sessionExitAckDialog", "true"},
                {"sessionExitAckDialog", "sessionEntryAckDialog", "false"},
                {"welcomeWithoutWiFiDialog", "denialSponsorDialog", "false"},
                {"dataExceededDialog", "dataExceededDialog", "false"},
                {"denialSponsorDialog", "exitDialog", "true"},
        };
        for (String[] t : transitions) {
            ReflectionHelpers.setField(main, "lastDialogType", t[0]);
            boolean allowed = Boolean.parseBoolean(t[2]);
            assertEquals(t[0] + " -> " + t[1], allowed, shouldShow(main, t[1]));
            // lastDialogType moves to the requested dialog only when it is allowed; a refusal
            // leaves the earlier value.
            assertEquals(allowed ? t[1] : t[0], ReflectionHelpers.getField(main, "lastDialogType"));
        }

        ReflectionHelpers.setField(main, "lastDialogType", "exitDialog");
        // In the foreground the welcome dialog is refused, yet event 101's detail page goes into
        // the container and lastDialogType still becomes welcomeDialog.
        assertFalse(shouldShow(main, "welcomeDialog"));
        // The fragment replace is committed asynchronously, so pending transactions are run before
        // the container is read.
        main.getSupportFragmentManager().executePendingTransactions();
        EventDetailFragment detail = (EventDetailFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals("101", detail.eventItem.eventId);
        assertEquals("welcomeDialog", ReflectionHelpers.getField(main, "lastDialogType"));

        VenuApp.getInstance().isInForegroundMode = false;
        ReflectionHelpers.setField(main, "lastDialogType", "exitDialog");
        // With the app in the background, a welcome-type dialog after exitDialog is allowed.
        assertTrue(shouldShow(main, "sdWelcomeDialog"));
    }

    // Rule: eligibility NO picks the message for its reason; with the VPN up it appends the exit ack and stops the VPN; EventEnded drops the event.
    @Test
    public void eligibilityNoMessages() {
        Host host = new Host("DialogRulesTest-messages");
        MainActivity main = launchWithEvent101(host);
        assertEquals("The festival's sponsored data is fully booked.", refusal(main, "EventCapacityExceeded"));
        assertEquals("You have used all of your sponsored data.", refusal(main, "DataExceeded"));
        assertEquals("Your mobile network does not take part in this sponsorship.", refusal(main, "DenialNetwork"));
        // The eventNotStarted reason leads to no dialog.
        assertNull(refusal(main, "eventNotStarted"));

        // The status string alone marks the VPN as connected here; the exit ack line is appended
        // and the disconnect request for this device and event 101 has to reach DirectorServer
        // within 5 s.
        VenuApp.getInstance().currentVpnStatus = VpnStatus.ConnectionStatus.LEVEL_CONNECTED.toString();
        assertEquals("You have used all of your sponsored data.\nYour sponsored data session has ended.", refusal(main, "DataExceeded"));
        assertTrue(host.runUntil(() -> DirectorServer.served("POST /Broadview/App/Users/vpnDisconnect/DialogRulesTest-messages/101 -> 200") > 0, 5000));
        // Cleared so the next refusal runs with the VPN down.
        VenuApp.getInstance().currentVpnStatus = "";

        assertEquals("The Harbor Lights Festival has ended.\nThanks for visiting the Harbor Lights Festival.", refusal(main, "EventEnded"));
        // EventEnded also clears the selected event.
        assertNull(VenuApp.getInstance().getEvent());
    }

    private static MainActivity launchWithEvent101(Host host) {
        host.acceptedTerms();
        host.fix(39.9750, -75.1250);
        host.launch();
        // Waits up to 15 s for MainActivity to be on top with the event list loaded.
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity && VenuApp.getInstance().getEventListResponse() != null, 15000));
        for (SponsoredDataEvent event : VenuApp.getInstance().getEventListResponse().sponsoredDataEventList) {
            if (event.eventId.equals("101")) {
                VenuApp.getInstance().setEvent(event);
            }
        }
        // The details are read straight from the events.json resource beside DirectorServer's
        // class, not through a request.
        JsonObject data = new Gson().fromJson(new InputStreamReader(DirectorServer.class.getResourceAsStream("/director/events.json")), JsonObject.class);
        for (JsonElement event : data.getAsJsonArray("events")) {
            if (event.getAsJsonObject().get("eventId").getAsString().equals("101")) {
                VenuApp.getInstance().setEventDetailResponse(new Gson().fromJson(event.getAsJsonObject().get("details"), EventDetailResponse.class));
            }
        }
        VpnFlowManager.getInstance().setUserInSponsoredDataZone(true);
        return host.top(MainActivity.class);
    }

    private static boolean shouldShow(MainActivity main, String dialog) {
        // shouldShowDialog is private, so it is called by reflection with its one String
        // parameter.
        return ReflectionHelpers.callInstanceMethod(main, "shouldShowDialog", ClassParameter.from(String.class, dialog));
    }

    private static String refusal(MainActivity main, String reason) {
        // Reset to none before each reason so one refusal's dialog does not affect the next check;
        // null means no dialog shows after the state change.
        ReflectionHelpers.setField(main, "lastDialogType", "none");
        VpnFlowManager.getInstance().setEligibilityState(Enums.ELIGIBILITY_STATES.NO, reason);
        return Host.dialog() == null ? null : Host.dialogText();
    }
}
