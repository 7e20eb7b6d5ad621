/*
 * Covers the filter screen opened from the main screen's toolbar and how its choice reaches the
 * event list and title. openFilter advances the host clock, taps the toolbar filter link and
 * checks the slide-in animation before returning the FilterActivity on top. tabs packs the Today,
 * Week and Month selection flags and the radius label into one string such as "falsetruefalse 3
 * Miles". Saving stores a FilterModel under Constants.PREF_FILTER, which the list and title follow
 * on the same run and again on the next start.
 */
package com.melbevia.venuezone.list;

import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melbevia.venuezone.Host;
import com.melbevia.venuezone.R;
import com.melbevia.venuezone.activities.FilterActivity;
import com.melbevia.venuezone.activities.MainActivity;
import com.melbevia.venuezone.enums.FilterType;
import com.melbevia.venuezone.network.models.objects.FilterModel;
import com.melbevia.venuezone.utils.Constants;
import com.melbevia.venuezone.utils.PreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FilterTest {

    static FilterActivity openFilter(Host host, MainActivity main) {
        host.advance(1000);
        main.findViewById(R.id.textviewToolbarFilter).performClick();
        host.idle();
        assertEquals(R.anim.slide_in_from_bottom, shadowOf(main).getPendingTransitionEnterAnimationResourceId());
        return host.top(FilterActivity.class);
    }

    static void tap(Host host, FilterActivity filter, int id) {
        filter.findViewById(id).performClick();
        host.idle();
    }

    static String tabs(FilterActivity filter) {
        return "" + filter.findViewById(R.id.textViewToday).isSelected() + filter.findViewById(R.id.textViewWeek).isSelected()
                + filter.findViewById(R.id.textViewMonth).isSelected() + " " + ((TextView) filter.findViewById(R.id.textViewRadiusValue)).getText();
    }

    static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.textviewToolbarTitle)).getText().toString();
    }

    // The filter screen's tabs, radius, reset, save (stored; list and title follow) and close (nothing stored).
    @Test
    public void savedFilterIsStoredAndTheListFollowsIt() {
        Host host = new Host("FilterTest-filter");
        host.acceptedTerms();
        host.launch();
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 15000));
        MainActivity main = host.top(MainActivity.class);
        EventListTest.listShown(host, main);
        host.fix(39.9300, -75.1500);
        assertEquals("All Events", title(main));

        FilterActivity filter = openFilter(host, main);
        // Nothing is stored yet: no tab is selected and the radius label reads 3000 Miles.
        assertEquals("falsefalsefalse 3000 Miles", tabs(filter));
        tap(host, filter, R.id.textViewMonth);
        ((SeekBar) filter.findViewById(R.id.seekBarRange)).setProgress(10);
        // Setting the SeekBar progress to 10 updates the label to 10 Miles without a tap, and
        // Month is the only tab selected.
        assertEquals("falsefalsetrue 10 Miles", tabs(filter));
        tap(host, filter, R.id.textViewReset);
        // Reset clears the tab selection and puts the radius back to 3000.
        assertEquals("falsefalsefalse 3000 Miles", tabs(filter));
        tap(host, filter, R.id.textViewWeek);
        ((SeekBar) filter.findViewById(R.id.seekBarRange)).setProgress(3);
        assertEquals("falsetruefalse 3 Miles", tabs(filter));
        tap(host, filter, R.id.textViewSave);
        assertTrue(host.runUntil(() -> host.top() == main, 5000));
        RecyclerView list = EventListTest.listShown(host, main);
        FilterModel stored = PreferencesManager.getFilterOptions(Constants.PREF_FILTER);
        assertEquals(FilterType.WEEK + " 3", stored.filterType + " " + stored.radius);
        assertEquals("This Week's Events", title(main));
        // At radius 3, Riverside Jazz Weekend (4.83 mi) is dropped, and Spring Night Market,
        // though at 2.99 mi, falls outside this week.
        assertEquals(Arrays.asList("Harbor Lights Festival | 1.38 mi ", "Autumn Marathon Expo | 2.07 mi ", "Lakeside Food Truck Rally | 2.99 mi "),
                EventListTest.rows(host, list));

        filter = openFilter(host, main);
        // The screen reopens on the stored choice rather than on the defaults.
        assertEquals("falsetruefalse 3 Miles", tabs(filter));
        tap(host, filter, R.id.textViewToday);
        tap(host, filter, R.id.filterCloser);
        assertTrue(host.top() == main);
        stored = PreferencesManager.getFilterOptions(Constants.PREF_FILTER);
        // Closing after tapping Today leaves the stored filter and the title as they were.
        assertEquals(FilterType.WEEK + " 3", stored.filterType + " " + stored.radius);
        assertEquals("This Week's Events", title(main));
    }

    // A new start builds the first list with the filter saved on an earlier run, as the title does.
    @Test
    public void filterSavedOnAnEarlierRunShapesTheFirstList() {
        Host host = new Host("FilterTest-stored");
        host.acceptedTerms();
        FilterModel saved = new FilterModel();
        saved.filterType = FilterType.TODAY;
        saved.radius = 3;
        // The filter is saved before launch, so the very first list is already shaped by it.
        PreferencesManager.saveFilterOptions(Constants.PREF_FILTER, saved);
        host.launch();
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 15000));
        MainActivity main = host.top(MainActivity.class);
        RecyclerView list = EventListTest.listShown(host, main);
        host.fix(39.9300, -75.1500);
        assertEquals("Today's Events", title(main));
        // Today at radius 3 keeps two of the three events the week filter kept; Autumn Marathon
        // Expo, at 2.07 mi, is dropped by its dates.
        assertEquals(Arrays.asList("Harbor Lights Festival | 1.38 mi ", "Lakeside Food Truck Rally | 2.99 mi "), EventListTest.rows(host, list));
    }
}
