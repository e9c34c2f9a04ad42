// Stand-in for the Google Cloud Messaging client library (gcm.jar): registration is answered
// locally, with no push service involved.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

public final class GCMRegistrar {

    private static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String EXTRA_REGISTRATION_ID = "registration_id";

    private GCMRegistrar() {
    }

    /**
     * Sends the app's own GCM receiver a REGISTRATION broadcast whose "registration_id" is
     * "reg-" + sender ids (comma separated) + "-" + package name.
     */
    public static void register(Context context, String... senderIds) {
        String packageName = context.getPackageName();
        String senders = senderIds == null ? "" : String.join(",", senderIds);
        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.setPackage(packageName);
        intent.addCategory(packageName);
        intent.putExtra(EXTRA_REGISTRATION_ID, "reg-" + senders + "-" + packageName);
        context.sendBroadcast(intent);
    }
}
