package it.selnenex.orabasta;

import android.app.Application;

import com.comscore.analytics.comScore;
import com.google.android.gcm.GCMRegistrar;
import com.daltetra.mcmsdk.controllers.Tracker;

/**
 * Application entry point: sets up push registration, crash tracking and comScore before any
 * activity starts.
 */
public class mb_Complaints extends Application {

    @Override
    public void onCreate() {
	super.onCreate();

	boolean mo2o_receive_notifications_enabled = getResources().getBoolean(R.bool.mo2o_receive_notifications_enabled);

	// Make sure the device has the proper dependencies and register it to
	// the Google application service.
	if (mo2o_receive_notifications_enabled) {
	    // Push registration runs only when the resource flag enables it; the sender id comes from
	    // resources.
	    GCMRegistrar.register(this, getString(R.string.gcm_push_sender));
	}

	boolean mo2o_advertise_tracker_enabled = getResources().getBoolean(R.bool.mo2o_advertise_tracker_enabled);

	// Mo2o tracking exception handler.
	if (mo2o_advertise_tracker_enabled) {
	    // Crash tracking is passed the home screen as the activity to restart when an uncaught
	    // exception occurs.
	    Tracker.getInstance(getApplicationContext()).getmExceptionController().setDefaultUncaughtExceptionHandler(A_home.class);
	}

	// Set the application context.
	comScore.setAppContext(this.getApplicationContext());

	// Set the publisher secret found in your Streaming Tag.
	comScore.setPublisherSecret(getApplicationContext().getResources().getString(R.string.comscore_publisher_secret));
	// Set the pixel URL.
	comScore.setPixelURL(getApplicationContext().getResources().getString(R.string.comscore_pixel_url));
	// Set the application name.
	comScore.setAppName(getApplicationContext().getResources().getString(R.string.app_name));

    }

}
