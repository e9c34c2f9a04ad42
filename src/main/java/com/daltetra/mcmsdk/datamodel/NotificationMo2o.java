package com.daltetra.mcmsdk.datamodel;

import java.util.HashMap;

/**
 * A received MCM push, stored with Gson in the "mo2o_config" preferences; the field names are the
 * JSON keys. params holds every intent extra, and after a round trip its values are Gson's types
 * (String, Double, maps) rather than the originals.
 */
public class NotificationMo2o {

    private String id;
    private String message;
    private String url;
    private long date;
    private HashMap<String, Object> params;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    /**
     * Once loaded back through Gson, numbers are Double, so casting a value to Integer or Long
     * throws.
     */
    public HashMap<String, Object> getParams() {
        return params;
    }

    /**
     * The map is kept by reference, so later changes made through the caller's map show up here.
     */
    public void setParams(HashMap<String, Object> params) {
        this.params = params;
    }
}
