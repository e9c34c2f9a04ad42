// Stand-in for the Google Analytics v3 SDK: builds hit parameter maps (Measurement Protocol keys).
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps come only from the three factories, because the constructor and put are private, unlike the
 * SDK's public constructor and set.
 */
public class MapBuilder {

    private final Map<String, String> map = new HashMap<String, String>();

    private MapBuilder() {
    }

    public static MapBuilder createAppView() {
        return new MapBuilder().put("&t", "appview");
    }

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        return new MapBuilder().put("&t", "event")
                .put("&ec", category).put("&ea", action).put("&el", label).put("&ev", value);
    }

    public static MapBuilder createTransaction(String transactionId, String affiliation,
            Double revenue, Double tax, Double shipping, String currencyCode) {
        return new MapBuilder().put("&t", "transaction")
                .put("&ti", transactionId).put("&ta", affiliation).put("&tr", revenue)
                .put("&tt", tax).put("&ts", shipping).put("&cu", currencyCode);
    }

    private MapBuilder put(String key, Object value) {
        if (value != null) {
            map.put(key, value.toString());
        }
        return this;
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(map);
    }
}
