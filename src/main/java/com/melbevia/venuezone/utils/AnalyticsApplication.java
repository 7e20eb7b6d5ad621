/*
 * Adds to the application class one lazily created analytics tracker, held in a static field; the
 * synchronized getter builds it on first call and returns that same tracker afterwards.
 */
package com.melbevia.venuezone.utils;

import com.melbevia.venuezone.application.VenuApp;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsApplication extends VenuApp {

    public static Tracker mTracker;

    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker("UA-XXXXXXXX-X");
        }
        return mTracker;
    }
}
