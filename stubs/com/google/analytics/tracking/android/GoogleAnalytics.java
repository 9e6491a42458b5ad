package com.google.analytics.tracking.android;

import android.content.Context;

/** Stand-in for the Google Analytics tracking SDK: trackers log what they would send. */
public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker getTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
