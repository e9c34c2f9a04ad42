package com.daltetra.mcmsdk.activities;

import android.app.ExpandableListActivity;
import android.content.Intent;
import android.os.Bundle;

import com.daltetra.mcmsdk.controllers.Tracker;
import com.daltetra.mcmsdk.handlers.NotificationsHandler;

public class TrackingExpandableListActivity extends ExpandableListActivity{

	private Tracker tracker;
	/**
	 * Static, so all instances of this class share it and each onCreate resets it for all of them.
	 */
	private static boolean doNotification = false;
	private static boolean isNewIntent = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.tracker = Tracker.getInstance(this);
		this.tracker.getmApplicationLifecycle().activityCreate(this);

		// With both flags false, the first onStart handles the launching intent's extras.
		doNotification = false;
		isNewIntent = false;
	}

	@Override
	protected void onStart() {
	    super.onStart();
	    this.tracker.getmApplicationLifecycle().activityStart(this);
	    
	    Intent intent = this.getIntent();
	    Bundle extras = intent.getExtras();
	    
	    // Example: a first start with extras handles them and sets doNotification; a later restart
	    // with extras present takes the else branch and clears it.
	    if (extras != null && !doNotification && !isNewIntent) {
	    	NotificationsHandler.treatNotification(this, extras);
	    	// Removes the "gcm" extra after handling.
	    	intent.removeExtra("gcm");
	    	doNotification = true;
	    }
	    else if (isNewIntent) {
	    	//We fall in onStart after onNewIntent
	    	isNewIntent = false;
	    }
	    else {
	    	//We can't use here the doNotification because it is set to do not processing the same notification when comeback from background
	    	doNotification = false;
	    }
	}
	
	@Override
	protected void onStop() {
	    super.onStop();
	    this.tracker.getmApplicationLifecycle().activityStop(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Set before handling so the following onStart takes the isNewIntent branch and only
		// resets it.
		isNewIntent = true;
		doNotification = false;
		
		Bundle extras = intent.getExtras();
		if (extras != null && !doNotification) {
	    	NotificationsHandler.treatNotification(this, extras);
	    	intent.removeExtra("gcm");
	    	doNotification = true;
	    }
	}
}
