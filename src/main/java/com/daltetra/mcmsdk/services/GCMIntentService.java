/*
 * Handles push messages and registration callbacks from the GCM base service. onMessage checks
 * stored flags, can record messages that carry a "data.n" id in the "mo2o_config" preferences, and
 * then shows a system notification. The tap intent comes from getNotificationIntent, which reuses
 * a running task of the configured activity or else launches that activity by its configured
 * package and class. Both intent builders copy extras from mExtras, so showNotification must
 * assign it before building the pending intent. onRegistered hands the registration id to the
 * Tracker singleton and sends a GCM_REGISTER request.
 */
package com.daltetra.mcmsdk.services;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.gson.Gson;
import com.daltetra.mcmsdk.controllers.Tracker;
import com.daltetra.mcmsdk.datamodel.GCMData;
import com.daltetra.mcmsdk.datamodel.NotificationMo2o;
import com.daltetra.mcmsdk.utils.Constants;
import com.daltetra.mcmsdk.utils.Log;
import com.daltetra.mcmsdk.utils.Utils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Receives the messages sent from GCM.
 * 
 */
public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * Class tag name
	 */
	public static final String TAG = GCMIntentService.class.getSimpleName();	
	
	/**
	 * Notifications preferences name
	 */
	private static final String PREF_NOTIF_DATA = "notif_data";
	
	/**
	 * Notifications preferences id name
	 */
	private static final String NOTIF_ID = "notif_id";

	/**
	 * Shared preferences
	 */
	private SharedPreferences notifPreferences;

	/**
	 * Debug data
	 */
	private boolean mMO2ODebug = true;
	
	/**
	 * Tracker to launch request to server
	 */
	private Tracker mTracker;
	
	/**
	 * Extra data
	 */
	private Bundle mExtras;
	
	/**
	 * Context
	 */
	private Context mContext;
	
	/**
	 * Constructor
	 */
	public GCMIntentService() {
		super("");
	}
	
    /**
     * Process Error
     */
	@Override
    protected void onError(Context context, String errorId) { 
		
    	// mMO2ODebug starts true and is not changed anywhere in this class, so this logging and
    	// every other debug-guarded log here always runs.
    	if (mMO2ODebug)
    		Log.e(TAG, "REGISTRATION: Error -> " + errorId);       
    }


    /**
     * Process and show Message
     */
    @Override
    protected void onMessage(Context context, Intent intent) {
		// si esta Habilitado el envio de notificaciones
		boolean notificationEnabled = Utils.getBoolean(context,
				"notifications_enabled", true);
	
		// When notifications are disabled the message is dropped entirely: nothing is saved and
		// nothing is shown. An unset setting counts as enabled.
		if (notificationEnabled) {
			// The title comes from a stored setting, not from the message, and is empty when the
			// setting is unset.
			String appName = Utils.getString(context,
					"notif_title", "");
			
			// The text is taken from the "message" extra; if that key is absent the null value is
			// passed on unchanged to saving and display.
			String message = intent.getExtras().getString("message");
			
			if (mMO2ODebug)
				Log.d(TAG, "Notification Menssage: " + message);				
			
			//check if we have to treat the notification
			boolean showNotification = true;
			// Messages are filtered by id and recorded only when this flag is set; otherwise every
			// enabled message is shown as is.
			boolean checkMCMNotification = Utils.getBoolean(context, "mo2o_notifications_check", false);
		
			//Treat notification
			if (checkMCMNotification) {
				
				String notificationId = intent.getExtras().getString("data.n");
				
				//Old notification type
				if (notificationId == null){
					// While checking is on, a message without a "data.n" id is neither saved nor
					// shown.
					showNotification = false;
					Log.d(TAG, "NOTIFICATION NOT TREATED ");
				}
				//New Notification Type
				else{						
				
					String url = intent.getExtras().getString( "data.url");

					//always save the notification
					NotificationMo2o notification = new NotificationMo2o();
					notification.setDate(new Date().getTime());
					notification.setId(notificationId);
					notification.setMessage(message);
					notification.setUrl(url);

					// Copies every extra, including "message", "data.n" and "data.url", so the
					// saved record keeps the full payload alongside the picked-out fields.
					HashMap<String, Object> params = new HashMap<String, Object>();
					Set<String> keys = intent.getExtras().keySet();

					for (String key : keys) {
						Object value = intent.getExtras().get(key);
						params.put(key, value);
					}

					notification.setParams(params);
					// Saving also sets the tracker's last-notification id; the show path below
					// sets it again to the same value.
					saveNotification(context, notification);
				}
			}
			
			if (showNotification){
				
				// The id is read again because this path also runs when checking is off, where it
				// was never read; when present it becomes the tracker's last notification id.
				String notificationId = intent.getExtras().getString("data.n");
				if (notificationId != null)
					Tracker.getInstance(context).setIdLastNotificationMo2o(notificationId);
				
				showNotification(intent, context, appName, message);
			}
		} 	
    }
 
    /**
     * Check the running tasks and return the intent for the configured activity
     * 
     * @param context
     */
    private Intent getNotificationIntent(Context context) {
        // aqui se esta detectando el elemento en primer plano para abrir la misma
        //instancia sin matar la app ya abierta
    	Intent in = null;
    	
        try {
            ActivityManager actMang = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> listTaskInfo = actMang.getRunningTasks(20);
            
            String packageConfigurated = Utils.getString(context,"notification_activity_2_launch_package", "");
            String classNameConfigurated = Utils.getString(context,"notification_activity_2_launch", "");
            
            ActivityManager.RunningTaskInfo topActivity = null;
            
            // Takes the first of up to 20 running tasks that matches the configured package and
            // class, and reopens that task's top activity so an instance that is already open is
            // reused.
            for(int i = 0; i< listTaskInfo.size();i++)
            {  
            	topActivity = listTaskInfo.get(i);                     	
                
            	if(isActivityConfiguratedForGCM(topActivity, packageConfigurated, classNameConfigurated))
                {
            		in = configureIntentToLaunchBackground(context,topActivity);            		
            		break;
                }          	
            }
            
        }       
        catch (Exception e) {       
        	// Any failure, such as the top activity's class not loading, is logged and handled
        	// like no match, so the foreground intent below is used.
        	Log.d(TAG,"getNotificationIntent error activity");
        	e.printStackTrace();     
        }
        
        //App Not running
        if (in == null)
        	in = configureIntentToLaunchForeground(context);
        
        return in;
    }

    /**
     * Check if the given task is the activity configurated
     * 
     * @param taskInfo
     * @param packageName
     * @param className
     * @return
     */
    private boolean isActivityConfiguratedForGCM(ActivityManager.RunningTaskInfo taskInfo, String packageName, String className){
        // The package test ignores case, but the class test is a substring match on the top
        // activity, so a configured "Home" matches "a.b.Home". An empty configured class matches
        // any top activity.
        return taskInfo.baseActivity.getPackageName().equalsIgnoreCase(packageName) &&
        taskInfo.numActivities != 0 && taskInfo.topActivity.getClassName().contains(className);
    }
    
    /**
     * Build an intent for the top activity of the given task
     * 
     * @param context
     * @param taskInfo
     * @return
     * @throws ClassNotFoundException
     */
    private Intent configureIntentToLaunchBackground(Context context, ActivityManager.RunningTaskInfo taskInfo) throws ClassNotFoundException{

    	ComponentName componentInfo = null;
    	        
        componentInfo = taskInfo.topActivity;
        
        if (mMO2ODebug)
        	Log.d("Lanzar desde Background: " + componentInfo.getClassName());
        
        // A ClassNotFoundException from Class.forName propagates to getNotificationIntent, which
        // then falls back to the foreground intent.
        Intent in = new Intent(context, Class.forName(componentInfo.getClassName())); 
        // Marks the intent with "gcm" set to true and copies the message extras from mExtras,
        // which showNotification assigns before calling this.
        in.putExtra("gcm", true);
        in.putExtras(mExtras);
        in.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);        
        return in;
    }
    
    /**
     * Configure Intent to resume app
     * 
     * @param context
     * @return
     */
    private Intent configureIntentToLaunchForeground(Context context){
    	
    	String mPackage = Utils.getString(context,"notification_activity_2_launch_package", "");
        String mClass = Utils.getString(context,"notification_activity_2_launch", "");
        
        // Qualifies a short class name with the package. For package "a.b", both "Home" and
        // ".Home" become "a.b.Home", while a class that already starts with "a.b" is left
        // unchanged.
        if (!mClass.startsWith(mPackage)){
        	if (!mClass.contains("."))
        		mClass = "." + mClass;
        	
        	mClass =  mPackage + mClass;
        }
        
        if (mMO2ODebug)
        	Log.d("Lanzar desde Foreground: " + mPackage + " - " + mClass);
        
        Intent in = new Intent();
		    in.setComponent(new ComponentName(mPackage,mClass));  
		    in.putExtra("gcm", true);
		    in.putExtras(mExtras);
		    in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    
		    return in;
    }

    /**
     * Show Notification 
     * 
     * @param intent
     * @param context
     * @param appName
     * @param message
     */
    @SuppressLint("NewApi") 
    private void showNotification(Intent intent, Context context, String appName, String message){	
		
		// Must be set before getNotificationIntent runs, because both intent builders copy these
		// extras.
		mExtras = intent.getExtras();			 
        // The current time truncated to int serves as the request code. Successive pending intents
        // therefore get distinct codes, and FLAG_UPDATE_CURRENT does not overwrite the extras of
        // an earlier notification's intent.
        int requestID = (int) System.currentTimeMillis();
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, requestID, getNotificationIntent(context),PendingIntent.FLAG_UPDATE_CURRENT); 
        
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        
        Notification notification;

        // Below Jelly Bean the compat builder shows only the collapsed text. From Jelly Bean on,
        // BigTextStyle shows the full message when the notification is expanded.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        	
        	NotificationCompat.Builder mBuilder =
	    		new NotificationCompat.Builder(context)
	        		.setSmallIcon(getStatusBarIcon(context))
	        		.setContentTitle(appName)
	        		.setContentText(message);
        	
	        mBuilder.setContentIntent(resultPendingIntent);
	        mBuilder.setAutoCancel(true);
	        mBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);

        notification = mBuilder.getNotification();
        } 
        else {
            
        	Notification.Builder builder = new Notification.Builder(context);
            
            builder.setContentTitle(appName)
            	.setContentText(message)
            	.setSmallIcon(getStatusBarIcon(context))
            	.setContentIntent(resultPendingIntent)
            	.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND)
            	.setAutoCancel(true);
            
            Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle(builder);
            notification = bigTextStyle.bigText(message).build();
        }
    
        // With enqueueing off, every notification uses id 0, so each new one replaces the previous
        // one. With it on, ids come from a counter in "notif_data": a stored 3 posts id 3 and
        // stores 4.
        int notifID = 0;
        
		if (Utils.getBoolean(context,"mo2o_notifications_enqueue",false)) {
			notifPreferences = getSharedPreferences(PREF_NOTIF_DATA, Context.MODE_PRIVATE);
			notifID = notifPreferences.getInt(NOTIF_ID, 0);
		    SharedPreferences.Editor editor = notifPreferences.edit();
		    editor.putInt(NOTIF_ID, notifID + 1);
		    editor.commit();
		}		
        
        mNotifyMgr.notify(notifID, notification);     
    }
    
    /**
     * Get the icon for notifications
     * 
     * @param context
     * @return Id of the icon
     */
    private int getStatusBarIcon(Context context){
    	
    	//First try with status bar icon naming convention
    	int id = context.getResources().getIdentifier("mt_status_bar_icon", "drawable", context.getPackageName());
    	
    	// getIdentifier returns 0 for a missing resource, and the id stays 0 if neither drawable
    	// exists.
    	if (id == 0)	
    		id = context.getResources().getIdentifier("status_bar_icon", "drawable", context.getPackageName());
    	
    	return id;
    }
    
    /**
     * Process Reg id.
     */
    @Override
    protected void onRegistered(Context context, String regId) {    	
    	if (mMO2ODebug){
    		// mContext is assigned only inside this debug branch. The flag starts true and is
    		// never cleared, so mContext is set before getInstance below uses it.
    		mContext = context;
    		Log.i(TAG, "REGISTRATION: Registrado OK. " + " Token: \n" + regId);
    	}
    	    	
    	// The registration id is stored on the tracker before the GCM_REGISTER request is sent
    	// through the tracker's request traffic.
    	mTracker = Tracker.getInstance(mContext);
    	GCMData gcmData = new GCMData();
    	gcmData.setRegId(regId);
    	mTracker.setmGCMData(gcmData);
    	
    	//Simple Update Request
    	mTracker.getmRequestTraffic().sendRequest(Constants.TYPE_REQUEST.GCM_REGISTER, null);    	    	    	    	
    	
    }


    @Override
    protected void onUnregistered(Context context, String regId) {
        if (mMO2ODebug)
        	Log.d(TAG, "REGISTRATION: Desregistrado OK.");           
    }
    
    private static void saveNotification(Context context,
			NotificationMo2o notification) {
    	
    	SharedPreferences prefs = context.getSharedPreferences("mo2o_config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
    	// Records are appended under "notificationsRecord" plus a running index. With index 2 the
    	// JSON goes to "notificationsRecord2" and the index becomes 3. Nothing here removes old
    	// records.
    	int index = prefs.getInt("notificationsIndex", 0);
    	
    	Gson gson = new Gson();
		String jsonNotification = gson.toJson(notification);
		editor.putString("notificationsRecord" + index, jsonNotification).commit();
		index++;
		editor.putInt("notificationsIndex", index).commit();
		
		Tracker.getInstance(context).setIdLastNotificationMo2o(notification.getId());
		
	}   
}
