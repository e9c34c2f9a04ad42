/*
 * Turns activity lifecycle callbacks into application-level states and reports each transition to
 * the server through the Tracker singleton. Two counters drive it. mNumActivities counts
 * activities that have started and not stopped, and decides when the app goes to background.
 * mNumActivitiesAlive counts activities that have been created and not destroyed, and decides when
 * it is finished. activityStart chooses between a start and a restart report from the current
 * status, and the transition methods send an MO2O_TRACK request with an empty JSON object through
 * the Tracker's RequestMCM.
 */
package com.daltetra.mcmsdk.controllers;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;

import com.google.analytics.tracking.android.MapBuilder;
import com.daltetra.mcmsdk.io.RequestMCM;
import com.daltetra.mcmsdk.utils.Constants;
import com.daltetra.mcmsdk.utils.Log;
import com.daltetra.mcmsdk.utils.Utils;

import java.util.Date;

import org.json.JSONObject;

/**
 * Controlador para almacenar el estado de la aplicación
 * 
 */
public class ApplicationLifecycleController {
	
	public static final String TAG = ApplicationLifecycleController.class.getSimpleName();
	
	public enum Status{
		start, stop, background, foreground, notifReceived, destroy, pageview, namepageview, sell, search,tap, custom
	}
	
	/**
	 * Starts as stop; applicationStart leaves it unchanged when the AAID is not ready, so the next
	 * activityStart tries the start again.
	 */
	private Status mApplicationStatus;
	private Context mContext;
	private Activity mActivityPresent;
	private int mNumActivitiesAlive;
	private int mNumActivities;
	
	private Tracker mTracker;
	
	public ApplicationLifecycleController(Context context){
		mContext = context;
		mNumActivitiesAlive = 0;
		mNumActivities = 0;
		mApplicationStatus = Status.stop;
	}

	

	public Status getmApplicationStatus() {
		return mApplicationStatus;
	}

	public void setmApplicationStatus(Status appStatus) {
		this.mApplicationStatus = appStatus;
	}
	
	/**
	 * Reports only when the Tracker has a non-empty advertising id and the sent flag is still
	 * false. The flag is set before sending, so a later call from activityStart, or from the
	 * lookup thread in Tracker, finds it set and does nothing. When the check fails nothing
	 * changes, including the status.
	 */
	public void applicationStart(){
		mTracker = Tracker.getInstance(mContext);
		
		if(!mTracker.getAaid().equals("") && !mTracker.ismAaidSended()){
			mTracker.setmAaidSended(true);
			mTracker.setmRequestTraffic(new RequestMCM(mContext));
			mTracker.setmStartDate(new Date());
					
			Log.d(TAG,"APPLICATION STARTED");
			mApplicationStatus = Status.start;
			mTracker.getmRequestTraffic().sendRequest(Constants.TYPE_REQUEST.MO2O_TRACK, new JSONObject().toString());
		}
	}
	
	/**
	 * Reached from background. Unlike applicationStart it keeps the existing RequestMCM and skips
	 * the AAID check.
	 */
	public void applicationRestart(){
		mTracker = Tracker.getInstance(mContext);
		mTracker.setmStartDate(new Date());
		Log.d(TAG,"APPLICATION FOREGROUND");
		mApplicationStatus = Status.foreground;
		mTracker.getmRequestTraffic().sendRequest(Constants.TYPE_REQUEST.MO2O_TRACK, new JSONObject().toString());
	}
	
	/**
	 * Location tracking stops before the report, and the last notification id is cleared after it.
	 */
	public void applicationStop(){
		mTracker = Tracker.getInstance(mContext);
		mTracker.getmUserData().stopTrackingLocation();
		mApplicationStatus = Status.background;
		Log.d(TAG,"APPLICATION BACKGROUND");
		mTracker.getmRequestTraffic().sendRequest(Constants.TYPE_REQUEST.MO2O_TRACK, new JSONObject().toString());	
		mTracker.setIdLastNotificationMo2o("");
	}
	
	public void applicationDestroy(){
		mTracker = Tracker.getInstance(mContext);
		mTracker.getmUserData().stopTrackingLocation();
		mApplicationStatus = Status.destroy;
		Log.d(TAG,"APPLICATION FINISHED");
		mTracker.getmRequestTraffic().sendRequest(Constants.TYPE_REQUEST.MO2O_TRACK, new JSONObject().toString());
	}
	
	public void activityCreate(Activity activity){
		mTracker = Tracker.getInstance(mContext);
		mNumActivitiesAlive++;
		Log.i(TAG, "Activity created: " + activity.getClass().getSimpleName() + "  mNumActivities: " + mNumActivities);
	}
	
	
	/**
	 * The activity is stored first so Tracker can show the version alert on it. Example: status
	 * stop leads to applicationStart; after the last stop the status is background, and the next
	 * start leads to applicationRestart; from start or foreground neither runs.
	 */
	public void activityStart(Activity activity){
		mActivityPresent = activity;
		mTracker = Tracker.getInstance(mContext);
		mNumActivities++;
		Log.i(TAG, "Activity started: " + activity.getClass().getSimpleName() + "  mNumActivities: " + mNumActivities);
		if(mApplicationStatus.equals(Status.stop) || mApplicationStatus.equals(Status.destroy)){
			applicationStart();
		}else if(mApplicationStatus.equals(Status.background)){
			applicationRestart();
		}
		if(mTracker.ismActivateMO2OEvents()){
			TrackingEventFactory.initWithPage(activity.getClass().getName(), mContext).execute();
		}
		if(Tracker.getInstance(mContext).ismActivateGAEvents()){
			Tracker.getInstance(mContext).getmTrackerGAViews().set("&cd", activity.getClass().getName());
	        Tracker.getInstance(mContext).getmTrackerGAViews().send(MapBuilder.createAppView().build());
		}
	}
	
	public void activityStop(Activity activity){	
		mTracker = Tracker.getInstance(mContext);
		// When the count drops from 1 to 0 the app counts as backgrounded; moving between
		// activities keeps it above zero because the new one starts before the old one stops.
		mNumActivities--;
		if(mNumActivities == 0){
			applicationStop();
		}
		Log.i(TAG, "Activity stopped: " + activity.getClass().getSimpleName() + "  mNumActivities: " + mNumActivities);
	}
	
	public void activityDestroy(Activity activity){
		mTracker = Tracker.getInstance(mContext);
		mNumActivitiesAlive--;
		Log.i(TAG, "Activity destroyed: " + activity.getClass().getSimpleName() + "  mNumActivities: " + mNumActivities);
		// Independent of the started count; after destroy, the next activityStart goes through
		// applicationStart again.
		if(mNumActivitiesAlive == 0){
			applicationDestroy();
		}
	}
	
	public void fragmentStart(Fragment fragment){
		mTracker = Tracker.getInstance(mContext);

		// The name is resolved through Utils.getString with the simple class name as the fallback
		// argument, and is only logged.
		String fragmentName = Utils.getString(mContext, fragment.getClass().getName(), fragment.getClass().getSimpleName());
				
		if(mContext != null){
			Log.i(TAG, "Fragment started: " + fragmentName);
		}		
	}
	
	public void fragmentStart(android.support.v4.app.Fragment fragment){
        mTracker = Tracker.getInstance(mContext);

        String fragmentName = Utils.getString(mContext, fragment.getClass().getName(), fragment.getClass().getSimpleName());
                
        if(mContext != null){
            Log.i(TAG, "Fragment started: " + fragmentName);
        }       
    }

	public Activity getmActivityPresent() {
		return mActivityPresent;
	}

	public void setmActivityPresent(Activity mActivityPresent) {
		this.mActivityPresent = mActivityPresent;
	}
	
	
	/**
	 * Needs an activity to have started first, since mActivityPresent stays null until then.
	 */
	public void finishApplication() {
		mActivityPresent.finish();
	}
	
	
	
}
