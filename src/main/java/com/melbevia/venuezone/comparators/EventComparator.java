/*
 * Orders events by distance, nearest first, and breaks ties on start date, earliest first.
 */
package com.melbevia.venuezone.comparators;

import com.melbevia.venuezone.network.models.submodels.SponsoredDataEvent;

import java.util.Comparator;

public class EventComparator implements Comparator<SponsoredDataEvent> {

    @Override
    public int compare(SponsoredDataEvent lhs, SponsoredDataEvent rhs) {

        int result = 0;

        // Distances are compared as strings first, so "1.0" and "1" are not equal here; they go to
        // the numeric branch, which finds them equal and returns 0 without looking at the dates.
        if (lhs.distanceInMiles.equals(rhs.distanceInMiles)) {

            // A missing or short date is replaced by the default and written back into the event,
            // so sorting changes the events' data.
            if (lhs.startDate == null || lhs.startDate.length() < 10)
                lhs.startDate = "01-01-1980";

            if (rhs.startDate == null || rhs.startDate.length() < 10)
                rhs.startDate = "01-01-1980";

            // Move the year to the front so the dates compare as strings
            String one = lhs.startDate.substring(6) + "-" + lhs.startDate.substring(0, 5);
            String two = rhs.startDate.substring(6) + "-" + rhs.startDate.substring(0, 5);

            // Example: "03-15-2020" becomes "2020-03-15", which sorts after the default's
            // "1980-01-01".
            result = one.compareTo(two);
        } else {
            // A distance that is not a number makes parseDouble throw NumberFormatException out of
            // the sort.
            double one = Double.parseDouble(lhs.distanceInMiles);
            double two = Double.parseDouble(rhs.distanceInMiles);

            result = Double.compare(one, two);
        }
        return result;
    }
}
