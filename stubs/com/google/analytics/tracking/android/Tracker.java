package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;

/** Stand-in for a Google Analytics tracker: logs each hit instead of sending it. */
public class Tracker {
    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Log.i("Tracker", trackingId + " send " + params);
    }
}
