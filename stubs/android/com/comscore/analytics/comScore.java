// Stand-in for the comScore analytics SDK: keeps the configuration it is given and sends nothing.
package com.comscore.analytics;

import android.content.Context;

import java.util.HashMap;

public final class comScore {

    private static Context appContext;
    private static String publisherSecret;
    private static String pixelURL;
    private static String appName;

    private comScore() {
    }

    public static void setAppContext(Context context) {
        appContext = context;
    }

    public static void setPublisherSecret(String secret) {
        publisherSecret = secret;
    }

    public static void setPixelURL(String url) {
        pixelURL = url;
    }

    public static void setAppName(String name) {
        appName = name;
    }

    /** Would report a page view with the given labels; here it does nothing. */
    public static void view(HashMap<String, String> labels) {
    }
}
