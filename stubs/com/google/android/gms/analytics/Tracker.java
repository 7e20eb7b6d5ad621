// Stand-in for Google Analytics' Tracker: logs each hit it is sent (tag "Analytics") and sends
// nothing anywhere.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private static final String TAG = "Analytics";

    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> hit) {
        Log.i(TAG, "Hit for " + trackingId
                + ": category=" + hit.get(HitBuilders.CATEGORY)
                + ", action=" + hit.get(HitBuilders.ACTION)
                + ", label=" + hit.get(HitBuilders.LABEL));
    }
}
