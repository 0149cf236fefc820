// Stand-in for com.google.android.gms.analytics.Tracker (Google Analytics SDK, not served in a
// usable form). Keeps its settings; send() only logs the hit, nothing leaves the device.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private static final String TAG = "Tracker";

    private final String trackingId;
    private double sampleRate = 100;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        // Logs only; the real Tracker sends the hit.
        Log.v(TAG, trackingId + " screen=" + screenName + " " + params);
    }

    public void setSampleRate(double sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void enableAutoActivityTracking(boolean enabled) {
    }
}
