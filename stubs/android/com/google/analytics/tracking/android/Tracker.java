// Stand-in for the Google Analytics v3 SDK: keeps its fields, sends no hits anywhere.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final String trackingId;
    private final Map<String, String> fields = new HashMap<String, String>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void set(String key, String value) {
        fields.put(key, value);
    }

    /** Would send the hit to the analytics service; here it does nothing. */
    public void send(Map<String, String> params) {
    }
}
