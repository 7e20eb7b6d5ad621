/*
 * Checks the event detail screen reached from the event list: rows are found by name and tapped,
 * and the resulting EventDetailFragment is read through small helpers for its web page URL,
 * data-allowance text and connect image resource. backArrow and tapRow are reachable from other
 * tests in the package, and both lean on EventListTest to find the list, its rows and the fragment
 * in the container. The main test also follows a popup intent that opens another detail over the
 * current one. A second test pins how the not-in-zone exit message is looked up in the app-wide
 * details.
 */
package com.melbevia.venuezone.list;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.melbevia.venuezone.Host;
import com.melbevia.venuezone.R;
import com.melbevia.venuezone.activities.MainActivity;
import com.melbevia.venuezone.application.VenuApp;
import com.melbevia.venuezone.fragments.detail.EventDetailFragment;
import com.melbevia.venuezone.network.models.responses.EventDetailResponse;
import com.melbevia.venuezone.network.models.submodels.DisplayStrings;
import com.melbevia.venuezone.utils.Enums;
import com.melbevia.venuezone.utils.VpnFlowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import de.blinkt.openvpn.core.VpnStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class EventDetailTest {

    /**
     * Clicks every ImageButton child of the toolbar rather than looking one up by id, then idles
     * so the fragment change lands before the caller reads the container.
     */
    public static void backArrow(Host host, MainActivity main) {
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        host.idle();
    }

    static EventDetailFragment tapRow(Host host, MainActivity main, String name) {
        RecyclerView list = EventListTest.listShown(host, main);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = EventListTest.row(host, list, i);
            if (EventListTest.text(row, R.id.textViewEventName).equals(name)) {
                row.findViewById(R.id.rowContainer).performClick();
                host.idle();
                return (EventDetailFragment) EventListTest.shown(main);
            }
        }
        // When no row has that name the result is null, so a caller that dereferences it fails
        // with a NullPointerException rather than an assertion message.
        return null;
    }

    static String page(EventDetailFragment detail) {
        return shadowOf((WebView) detail.getView().findViewById(R.id.webview)).getLastLoadedUrl();
    }

    static String allowance(EventDetailFragment detail) {
        return ((TextView) detail.getView().findViewById(R.id.textviewDataDetailsView)).getText().toString();
    }

    static int connectImage(EventDetailFragment detail) {
        // Reads the resource id the ImageView's drawable was created from, so the button state is
        // compared by drawable resource rather than by pixels.
        return shadowOf(((ImageView) detail.getView().findViewById(R.id.imageviewConnect)).getDrawable()).getCreatedFromResId();
    }

    // A row opens the detail: its page with the device id, data allowance, directions, connect image; the arrow and the back key return.
    @Test
    public void rowOpensTheDetailOfTheEventAndBackReturns() {
        Host host = new Host("EventDetailTest-detail");
        // The size of the static VpnStatus listener list is taken before anything starts, and the
        // last assertion expects the same size, so listener registrations made while detail
        // screens were open must be balanced by the end.
        int stateListeners = ((List<?>) ReflectionHelpers.getStaticField(VpnStatus.class, "stateListeners")).size();
        host.acceptedTerms();
        host.fix(39.9510, -75.1500);
        host.launch();
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 15000));
        MainActivity main = host.top(MainActivity.class);
        host.fix(39.9510, -75.1500);
        // Being at the first event's location makes the app eligible. After a further second the
        // container already holds a detail fragment without any tap, so the arrow is needed to
        // reach the list.
        assertTrue(host.runUntil(() -> VpnFlowManager.getInstance().getEligibilityState() == Enums.ELIGIBILITY_STATES.YES, 30000));
        host.run(1000);
        assertTrue(EventListTest.shown(main) instanceof EventDetailFragment);
        backArrow(host, main);
        RecyclerView list = EventListTest.listShown(host, main);
        assertEquals("Harbor Lights Festival | In Zone", EventListTest.rows(host, list).get(0));

        EventDetailFragment detail = tapRow(host, main, "Harbor Lights Festival");
        assertEquals("101", detail.eventItem.eventId);
        assertEquals("https://director.example/pages/wallet?event=101&bvid=EventDetailTest-detail", page(detail));
        assertEquals("Unlimited free mobile data at the venue", allowance(detail));
        assertEquals(R.drawable.btn_connect_yellow_no_border, connectImage(detail));
        detail.getView().findViewById(R.id.imageviewDirections).performClick();
        host.idle();
        // The start is the fix as a double printed by Java, 39.9510 becoming 39.951 and -75.1500
        // becoming -75.15, while the destination keeps the event's own four-decimal strings.
        assertEquals("http://maps.google.com/maps?saddr=39.951,-75.15&daddr=39.9500,-75.1500",
                host.systemIntents.get(host.systemIntents.size() - 1).getDataString());
        backArrow(host, main);

        detail = tapRow(host, main, "Riverside Jazz Weekend");
        assertEquals("102", detail.eventItem.eventId);
        assertEquals("https://director.example/pages/sponsor?event=102&bvid=EventDetailTest-detail", page(detail));
        assertEquals("Sponsorship: 50MB mobile data at the venue", allowance(detail));
        assertEquals(R.drawable.btn_out_of_zone, connectImage(detail));

        // A tapped message opens the current event over it; the arrow brings Riverside's page back, the back key the list.
        host.app.startActivity(new Intent(host.app, MainActivity.class).putExtra("INITIALIZE_FROM_POPUP_SERVICE", "flag")
                .putExtra("eventName", "Harbor Lights Festival").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.idle();
        assertEquals("101", ((EventDetailFragment) EventListTest.shown(main)).eventItem.eventId);
        backArrow(host, main);
        // detail still refers to Riverside's fragment, so its page URL being the sponsor page
        // shows the arrow brought that page back.
        assertEquals("https://director.example/pages/sponsor?event=102&bvid=EventDetailTest-detail", page(detail));
        main.onBackPressed();
        host.idle();
        EventListTest.listShown(host, main);
        assertEquals(stateListeners, ((List<?>) ReflectionHelpers.getStaticField(VpnStatus.class, "stateListeners")).size());
    }

    // Rule: the NotInSponsoredZone message comes from the app-wide event details (case ignored, first match), "" when absent.
    @Test
    public void notInSponsoredZoneMessageComesFromTheAppWideDetails() {
        new Host("EventDetailTest-strings");
        DisplayStrings own = new Gson().fromJson("{sessionExitAckMsgList:[{reason:'NotInSponsoredZone',message:'own'}]}", DisplayStrings.class);
        VenuApp.getInstance().setEventDetailResponse(new Gson().fromJson("{displayStrings:{sessionExitAckMsgList:["
                + "{reason:'DataExceeded',message:'data'},{reason:'notinsponsoredzone',message:'left'},{reason:'NotInSponsoredZone',message:'second'}]}}",
                EventDetailResponse.class));
        // Although own carries its own NotInSponsoredZone entry, the getter answers from the
        // app-wide response: 'DataExceeded' is skipped, and 'notinsponsoredzone' matches with case
        // ignored and wins over the later exact match.
        assertEquals("left", own.getNotInSponsoredZoneMessage());
        VenuApp.getInstance().setEventDetailResponse(new Gson().fromJson("{displayStrings:{sessionExitAckMsgList:["
                + "{reason:'DataExceeded',message:'data'}]}}", EventDetailResponse.class));
        // With no matching reason in the app-wide list the result is the empty string, not own's
        // 'own' message.
        assertEquals("", own.getNotInSponsoredZoneMessage());
    }
}
