package com.daltetra.mcmsdk.receivers;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

/**
 * Class extended of GCMBroadcastReceiver provided by google.
 * We need to specify in our manifest the GCMIntentService.
 * 
 */
public class GCMReceiver extends GCMBroadcastReceiver {
	
    @Override
    protected String getGCMIntentServiceClassName(Context context) {    	
       // Must match the fully qualified name of the service declared in the manifest, or GCM
       // messages go nowhere.
       return "com.daltetra.mcmsdk.services.GCMIntentService";
    }
}
