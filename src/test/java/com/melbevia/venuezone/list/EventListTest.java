/*
 * Exercises the event list: what its rows show before and after a location fix, pull-to-refresh,
 * failed or empty fetches, and a late answer after the app closes. Two rules are also checked on
 * their own, the ordering of EventComparator and the radius and date filter. The static helpers
 * are shared with the detail and filter tests: listShown waits for the list fragment and its
 * adapter, row scrolls until a position is laid out, and rows turns each row into "name |
 * proximity". The filter rule calls the fragment's private filterEvents by reflection on a fresh
 * fragment, with dates built relative to today.
 */
package com.melbevia.venuezone.list;

import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melbevia.venuezone.Host;
import com.melbevia.venuezone.R;
import com.melbevia.venuezone.activities.MainActivity;
import com.melbevia.venuezone.application.VenuApp;
import com.melbevia.venuezone.comparators.EventComparator;
import com.melbevia.venuezone.enums.FilterType;
import com.melbevia.venuezone.fragments.mainpage.EventListFragment;
import com.melbevia.venuezone.network.models.objects.FilterModel;
import com.melbevia.venuezone.network.models.responses.EventListResponse;
import com.melbevia.venuezone.network.models.submodels.SponsoredDataEvent;
import com.melbevia.venuezone.utils.NetworkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import director.DirectorServer;
import retrofit.client.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class EventListTest {

    /**
     * Goes through row for each position so that off-screen rows are scrolled into view before
     * being read; the proximity text is kept as shown, trailing space included.
     */
    static List<String> rows(Host host, RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(host, list, i);
            rows.add(text(row, R.id.textViewEventName) + " | " + text(row, R.id.textViewEventProximity));
        }
        return rows;
    }

    static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    public static RecyclerView listShown(Host host, MainActivity main) {
        // All three parts are needed, because the fragment can be in the container before its list
        // view exists or before the adapter is set.
        assertTrue(host.runUntil(() -> shown(main) instanceof EventListFragment && main.findViewById(R.id.recyclerViewEventList) != null
                && ((RecyclerView) main.findViewById(R.id.recyclerViewEventList)).getAdapter() != null, 15000));
        return (RecyclerView) main.findViewById(R.id.recyclerViewEventList);
    }

    // A list that answers late replaces the adapter, which scrolls back to the top: the scroll is repeated until the row shows.
    public static View row(Host host, RecyclerView list, int position) {
        assertTrue(host.runUntil(() -> {
            list.scrollToPosition(position);
            host.idle();
            return list.getLayoutManager().findViewByPosition(position) != null;
        }, 5000));
        return list.getLayoutManager().findViewByPosition(position);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static void pullToRefresh(Host host, MainActivity main) {
        View swipe = main.findViewById(R.id.swipeRefreshLayout);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        host.idle();
    }

    // The list without a fix, then filtered and sorted by distance once one comes; pull to refresh, a failed fetch, no events.
    @Test
    public void listShowsDistancesOnceAFixComesAndRefreshes() {
        Host host = new Host("EventListTest-list");
        host.acceptedTerms();
        host.launch();
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 15000));
        MainActivity main = host.top(MainActivity.class);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recyclerViewEventList);
        assertTrue(host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 15000));
        // Before any fix, every proximity reads Calculating and the rows keep the order the list
        // arrived in.
        assertEquals(Arrays.asList("Harbor Lights Festival | Calculating", "Riverside Jazz Weekend | Calculating",
                "Spring Night Market | Calculating", "Autumn Marathon Expo | Calculating",
                "Lakeside Food Truck Rally | Calculating"), rows(host, list));
        assertEquals("Three nights of light shows along the harbor walk.", text(row(host, list, 0), R.id.textViewEventDescription));
        assertTrue(host.runUntil(() -> ((ImageView) row(host, list, 0).findViewById(R.id.imageViewEventIcon)).getDrawable() != null, 10000));

        // Once a fix arrives, the same list is sorted by distance; Spring Night Market and
        // Lakeside Food Truck Rally tie at 2.99 mi.
        host.fix(39.9300, -75.1500);
        List<String> sorted = Arrays.asList("Harbor Lights Festival | 1.38 mi ", "Autumn Marathon Expo | 2.07 mi ",
                "Spring Night Market | 2.99 mi ", "Lakeside Food Truck Rally | 2.99 mi ", "Riverside Jazz Weekend | 4.83 mi ");
        assertEquals(sorted, rows(host, list));

        RecyclerView.Adapter<?> before = list.getAdapter();
        pullToRefresh(host, main);
        // A refresh counts as done only when the adapter is a new object, since the same rows come
        // back.
        assertTrue(host.runUntil(() -> list.getAdapter() != before, 15000));
        assertEquals(sorted, rows(host, list));
        // While director.maintenance is set, the refresh fails and the test expects a toast
        // reading HTTP; the finally block clears the property so later steps fetch normally even
        // if the wait fails.
        System.setProperty("director.maintenance", "true");
        try {
            pullToRefresh(host, main);
            assertTrue(host.runUntil(() -> "HTTP".equals(ShadowToast.getTextOfLatestToast()), 15000));
        } finally {
            System.clearProperty("director.maintenance");
        }

        // A pulled list that comes back without events says so and stops the refresh.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipeRefreshLayout);
        swipe.setRefreshing(true);
        // handleSuccess is private, so it is reached by reflection with an empty response, a null
        // Response and true for a pulled refresh.
        ReflectionHelpers.callInstanceMethod(shown(main), "handleSuccess", ClassParameter.from(EventListResponse.class, new EventListResponse()),
                ClassParameter.from(Response.class, null), ClassParameter.from(boolean.class, true));
        assertEquals(main.getString(R.string.no_event_could_be_found), ShadowToast.getTextOfLatestToast());
        assertFalse(swipe.isRefreshing());

        // The app closes while a list is on its way: the list that comes after is dropped.
        EventListFragment fragment = (EventListFragment) shown(main);
        main.finish();
        host.idle();
        // This is the baseline of list requests served so far; the wait below passes only once the
        // fetch started after finish has reached the server.
        int lists = DirectorServer.served("GET /Broadview/App/Users/listOfAllSponsoredEvents");
        fragment.fetchEventList(true);
        assertTrue(host.runUntil(() -> DirectorServer.served("GET /Broadview/App/Users/listOfAllSponsoredEvents") > lists, 10000));
        // Extra run time lets the late answer be handled, and it must leave no stored list and no
        // distance listener on NetworkManager.
        host.run(300);
        assertNull(VenuApp.getInstance().getEventListResponse());
        assertNull(ReflectionHelpers.getField(NetworkManager.getInstance(), "distanceListener"));
    }

    /**
     * Builds a bare event with only the id, distance and dates set, all as strings, as the model
     * holds them.
     */
    static SponsoredDataEvent event(String id, String miles, String startDate, String endDate) {
        SponsoredDataEvent event = new SponsoredDataEvent();
        event.eventId = id;
        event.distanceInMiles = miles;
        event.startDate = startDate;
        event.endDate = endDate;
        return event;
    }

    static String ids(List<SponsoredDataEvent> events) {
        StringBuilder ids = new StringBuilder();
        for (SponsoredDataEvent event : events) {
            // Ids are joined by single spaces with no leading space, so an empty list gives the
            // empty string.
            ids.append(ids.length() == 0 ? "" : " ").append(event.eventId);
        }
        return ids.toString();
    }

    // Rule: EventComparator orders by distance as a number, then by start date; short or missing dates count as 01-01-1980.
    @Test
    public void comparatorOrdersByDistanceThenStartDate() {
        List<SponsoredDataEvent> events = new ArrayList<>(Arrays.asList(event("far", "10.2", "01-01-2000", null),
                event("mar16", "2", "03-15-2016", null), event("short", "2", "5-1-16", null), event("dec15", "2", "12-01-2015", null),
                event("near", "1.5", "01-01-2020", null), event("none", "2", null, null), event("y1979", "2", "06-30-1979", null)));
        Collections.sort(events, new EventComparator());
        // As strings, "10.2" would sort before "2", yet far comes last, so distance is compared as
        // a number. Within distance 2, y1979 (06-30-1979) comes before the two dates counted as
        // 01-01-1980, followed by dec15 and mar16.
        assertEquals("near y1979 short none dec15 mar16 far", ids(events));
        // Index 2 is the event given "5-1-16", and its startDate now holds 01-01-1980, so sorting
        // rewrote that field in place.
        assertEquals("01-01-1980", events.get(2).startDate);
    }

    // Rule: the list keeps events within the radius (inclusive) and the today/week/month window; radius 0 keeps none.
    @Test
    public void filterKeepsTheRadiusAndDateWindow() {
        ArrayList<SponsoredDataEvent> events = new ArrayList<>(Arrays.asList(event("now", "1", day(-1), day(1)),
                event("endsToday", "1", day(-2), day(0)), event("endedYesterday", "1", day(-3), day(-1)),
                event("in3", "2", day(3), day(5)), event("in8", "2", day(8), day(9)), event("in40", "2", day(40), day(41)),
                event("edge", "4", day(-1), day(1)), event("beyond", "4.01", day(-1), day(1))));
        // At radius 4, edge (4) stays and beyond (4.01) goes. TODAY keeps the events running
        // today, endsToday included and endedYesterday not. WEEK adds in3 but not in8, MONTH adds
        // in8 but not in40, and NONE keeps even the ended event.
        assertEquals("now endsToday edge", ids(filter(events, FilterType.TODAY, 4)));
        assertEquals("now endsToday in3 edge", ids(filter(events, FilterType.WEEK, 4)));
        assertEquals("now endsToday in3 in8 edge", ids(filter(events, FilterType.MONTH, 4)));
        assertEquals("now endsToday endedYesterday in3 in8 in40 edge", ids(filter(events, FilterType.NONE, 4)));
        // Radius 0 drops every event, since the smallest distance here is 1.
        assertEquals("", ids(filter(events, FilterType.NONE, 0)));
    }

    static String day(int offset) {
        // Dates are relative to the clock when the test runs and use the MM-dd-yyyy pattern of the
        // events' own dates.
        return LocalDate.now().plusDays(offset).format(DateTimeFormatter.ofPattern("MM-dd-yyyy"));
    }

    static List<SponsoredDataEvent> filter(ArrayList<SponsoredDataEvent> events, FilterType type, int radius) {
        FilterModel model = new FilterModel();
        model.filterType = type;
        model.radius = radius;
        return ReflectionHelpers.callInstanceMethod(new EventListFragment(), "filterEvents",
                ClassParameter.from(ArrayList.class, events), ClassParameter.from(FilterModel.class, model));
    }
}
