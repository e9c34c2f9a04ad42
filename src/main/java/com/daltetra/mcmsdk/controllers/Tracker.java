/*
 * Holds one process-wide instance that gathers application, system, device and user data and reads
 * the SDK's configuration switches. It also owns the shared helpers: the RequestMCM used for
 * server requests, the lifecycle controller and the exception controller. getInstance stores the
 * caller's context in a static field and builds the instance on first use, and the constructor
 * runs each init step in a fixed order inside one try block. Two results arrive later: the
 * transcoder configuration through onFinishParseTranscoder, and the advertising id, whose lookup
 * thread then triggers the lifecycle controller's start report. Notifications are read from the
 * mo2o_config preferences as Gson JSON.
 */
package com.daltetra.mcmsdk.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.gson.Gson;
import com.daltetra.mcmsdk.datamodel.AlertVersionData;
import com.daltetra.mcmsdk.datamodel.ApplicationClientData;
import com.daltetra.mcmsdk.datamodel.DeviceFeaturesData;
import com.daltetra.mcmsdk.datamodel.GCMData;
import com.daltetra.mcmsdk.datamodel.MobileSystemData;
import com.daltetra.mcmsdk.datamodel.NotificationMo2o;
import com.daltetra.mcmsdk.datamodel.UserData;
import com.daltetra.mcmsdk.interfaces.ITranscoderFinish;
import com.daltetra.mcmsdk.io.RequestMCM;
import com.daltetra.mcmsdk.tasks.TranscoderConfigurationTask;
import com.daltetra.mcmsdk.utils.Log;
import com.daltetra.mcmsdk.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Implementa las clases necesarias para la recolección de los datos, envío al servidor MCM_Server,
 * obtención y actualización de repositorios estáticos necesarios. Así como el lanzamiento de las task
 * para envío de las diferentes clases.
 * 
 */
public class Tracker implements ITranscoderFinish{
	
	public static final String TAG = Tracker.class.getSimpleName();
	
	private static Tracker mInstance;
	/**
	 * Static so getInstance can set it before the constructor's init steps read it; each call
	 * replaces it, so later reads use the most recent caller's context.
	 */
	private static Context mContext;
	private Context mWebNotifContext;
	private String mIdLastNotificationMo2o = "";
	private ApplicationClientData mApplication;
	private DeviceFeaturesData mDevice;
	private MobileSystemData mSystem;
	private UserData mUserData;
	
	private TranscoderConfigurationTask mTranscoderConfigurationTask;
	
	private RequestMCM mRequestTraffic;
	private ApplicationLifecycleController mApplicationLifecycle;
	private ExceptionController mExceptionController;	
	private GCMData mGCMData;
	
	private Date mStartDate;
	
	private boolean mActivateGAEvents;
    private boolean mActivateMO2OEvents;
    
    private GoogleAnalytics mTrackerGAEvents;
    private com.google.analytics.tracking.android.Tracker mTrackerGAViews;
    
    private boolean mConnectionsEnabled = true;
    
    private String mTranscoderURL;
    
    private boolean mIsActiveProxy = false;
    
    private String mProxyUrl;
    
    /**
     * Stays empty until the lookup thread in initAAID finishes; applicationStart treats empty as
     * not ready.
     */
    private String mAaid = "";
    
    /**
     * Set just before the start report goes out, so it is sent once while the flag stays true.
     */
    private boolean mAaidSended = false;
	
	
	/**
	 * This is an singleton object
	 */
	private Tracker() {
		try {
			Log.DEBUG_MODE =  Utils.getBoolean(mContext,"logcat_enabled", true);			
			mConnectionsEnabled = Utils.getBoolean(mContext, "connections_enabled", true);
			
			initProxy();
			initApplicationInfo();
			initSystemInfo();
			initDeviceInfo();
			initUserData();
            initModulesMCM();
            initAAID();
            initTranscoder();
            initGCMData();
			initTrackingOptions();
			
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}
	
	private void initProxy(){
		// Proxy values come from config here; setActiveProxy can replace them later.
		mIsActiveProxy = Utils.getBoolean(mContext, "proxy_enabled", false);
		mProxyUrl = Utils.getString(mContext, "proxy_url", null);
	}
	
	private void initTranscoder(){
		Log.d(TAG, "initTranscoder...");
		try {
            // Passes this instance as the callback; the URL and version alert return through
            // onFinishParseTranscoder.
            mTranscoderConfigurationTask = new TranscoderConfigurationTask(mContext, this);	
            mTranscoderConfigurationTask.execute();
		} catch (Exception e) {
		    e.printStackTrace();
		}
		
	}
	
	@Override
    public void onFinishParseTranscoder(String transcoder, AlertVersionData alert) {
	    Log.d(TAG, "onFinishParseTranscoder... "+transcoder);
	    mTranscoderURL = transcoder;
	    mApplication.setmAlertVersionData(alert);
	    if(alert != null){
	    	AlertVersionData alert1 = mApplication.getmAlertVersionData();
	    	if(alert1 !=null){
	    		boolean boolShowAlert = alert1.ismActive();
			    if(boolShowAlert){
			    	if(getmApplicationLifecycle().getmActivityPresent() != null){
			    		try{
			    			alert.showAlert(getmApplicationLifecycle().getmActivityPresent(),mContext);
			    		}catch(Exception e){
			    			Log.e(TAG, "ALERT VERSION EXCEPTION: "+Arrays.toString(e.getStackTrace()));
			    		}
			    	}
			    }
	    	}
	    }
	   
	}
	private void initModulesMCM() {
		Log.d(TAG, "initModulesMCM...");
		mRequestTraffic = new RequestMCM(mContext);
		mApplicationLifecycle = new ApplicationLifecycleController(mContext);
		mExceptionController = new ExceptionController(mContext, Utils.getBoolean(mContext, "crash_reporting_enabled", false));
	}
	
	/**
	 * Synchronized on the class, so the AAID thread's own getInstance call waits until the first
	 * construction returns and then sees the finished instance.
	 */
	public static synchronized Tracker getInstance(Context context) {
		mContext = context;
		if (mInstance==null) {
			mInstance = new Tracker();
			Log.d(TAG, "Multitracking started. Version 4.1.2");
		}
		return mInstance;
	}
	
	private void initApplicationInfo() throws PackageManager.NameNotFoundException {
		Log.d(TAG, "initApplicationInfo...");
		mApplication = new ApplicationClientData();
		
		// The app id is the entry of mo2o_api_keys at index mo2o_api_selected_key: keys [k0, k1]
		// with index 1 give k1. An index out of range throws and ends the remaining init steps.
		mApplication.setmAppId(Utils.getStringArray(mContext, "mo2o_api_keys")[Utils.getInteger(mContext, "mo2o_api_selected_key", 0)]);
		mApplication.setmAppPackage(mContext.getPackageName());
		mApplication.setmAppVersion("" + mContext.getPackageManager().getPackageInfo(mApplication.getmAppPackage(), 0).versionName);
		mApplication.setmAppName(Utils.getApplicationName(mContext));
		
		mApplication.setmContryCode(Locale.getDefault().getCountry());
		// Only the language is upper-cased, so es becomes ES; the country code is kept as Locale
		// returns it.
		mApplication.setmLanguageCode(Locale.getDefault().getLanguage().toUpperCase());
	}

	private void initSystemInfo() {
		Log.d(TAG, "initSystemInfo...");
		
		mSystem = new MobileSystemData();
		
		// Combines release and API level, so 4.4.2 and 19 give "4.4.2 (19)".
		mSystem.setmOSVersion(Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")");
		mSystem.setmOSKernel(System.getProperty("os.version"));
		mSystem.setmOSBuild(Build.ID);
		mSystem.setmOSLanguage(Locale.getDefault().getDisplayLanguage());
	}
	
	

	private void initDeviceInfo() {
		Log.d(TAG, "initDeviceInfo...");
		mDevice = new DeviceFeaturesData();
		
		Log.d(TAG, "UDID...");
		mDevice.setmDeviceUDID(Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
		Log.d(TAG, "BRAND....");
		mDevice.setmDeviceBrand(Build.BRAND);
		Log.d(TAG, "MANUFACTURER....");
		mDevice.setmDeviceManufacturer(Build.MANUFACTURER);
		Log.d(TAG, "MODEL....");
		mDevice.setmDeviceModel(Build.MODEL);
		Log.d(TAG, "MAC....");
		mDevice.setmDeviceMAC(Utils.getMacAddress(mContext));
		Log.d(TAG, "DEVICE ID....");
		mDevice.setmDeviceId(Utils.getDeviceId(mContext));
		Log.d(TAG, "MCC....");
		mDevice.setmMCC(Utils.getMCC(mContext));
		Log.d(TAG, "MCN....");
		mDevice.setmMNC(Utils.getMNC(mContext));
		Log.d(TAG, "IS WIFI CONECTED....");
		mDevice.setmWifiConnected(Utils.isWifiConnect(mContext));
		Log.d(TAG, "PIXEL WIDTH....");
		mDevice.setmPixelWidth(String.valueOf(Utils.getPixelWidth(mContext)));
		Log.d(TAG, "PIXEL HEIGHT....");
		mDevice.setmPixelHeight(String.valueOf(Utils.getPixelHeight(mContext)));
	}

	private void initTrackingOptions(){
		Log.d(TAG, "initTrackingOptions...");
		mActivateMO2OEvents = Utils.getBoolean(mContext, "mo2o_tracking_enabled", false);
		Log.d(TAG, "[initTrackingOptions] Tracker MO2O " + mActivateMO2OEvents);
      
        mActivateGAEvents = Utils.getBoolean(mContext, "ga_tracking_enabled", false);
        Log.d(TAG, "[initTrackingOptions] Tracker GA " + mActivateGAEvents);
        // The GA objects are only created when this switch is on, so getmTrackerGAViews returns
        // null otherwise; activityStart checks ismActivateGAEvents before using it.
        if (mActivateGAEvents)
        {
        	try{
	          String uaGA = Utils.getString(mContext, "ga_trackingId", "");
	          Log.d(TAG, "[initTrackingOptions] Tracker GA id " + uaGA);

	          mTrackerGAEvents = GoogleAnalytics.getInstance(mContext);
	          mTrackerGAViews = mTrackerGAEvents.getTracker(uaGA);
	          // 100 is the local dispatch period given to GAServiceManager; setDryRun(false) lets
	          // hits actually be sent.
	          GAServiceManager.getInstance().setLocalDispatchPeriod(100);
	          mTrackerGAEvents.setDryRun(false);
	          mTrackerGAEvents.getLogger().setLogLevel(Logger.LogLevel.INFO);
        	}catch(Exception e){
        	    Log.d(TAG, "[initTrackingOptions] Tracker GA Error " + e.getMessage());
        	}
        }
	}
	
	
	private void initUserData() {
		Log.d(TAG, "initUserData...");
		mUserData = new UserData(mContext, Utils.getBoolean(mContext, "location_tracking_enabled", false));
		mUserData.setmIPLocal(Utils.getLocalIpAddress());
		mUserData.setmUserAgent(Utils.getUA());
	}
	
	private void initGCMData(){
		Log.d(TAG, "initGCMData...");
		mGCMData = new GCMData();
	}
	
	private void initAAID(){
        Log.d(TAG, "initAAID...");
        // The advertising id lookup blocks, so it runs on its own thread.
        Thread thr = new Thread(new Runnable() {           
            @Override  
            public void run() {
            	AdvertisingIdClient.Info adInfo = null;
                try {  
	                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
                } catch (IllegalStateException iose){
                	Log.e("Not posible get AAID: IllegalStateException");
                } catch (GooglePlayServicesRepairableException gpsree){
                	Log.e("Not posible get AAID: GooglePlayServicesRepairableException");
                }
                catch (IOException ioe) {
                	Log.e("Not posible get AAID: old version of the service doesn't support getting AdvertisingId");
				} catch (GooglePlayServicesNotAvailableException e) {
					Log.e("Not posible get AAID: Google Play Services Not Available");
				} catch (Exception e) {
					Log.e("Can not get AAID: " + e.getMessage());
					e.printStackTrace();
				}  
               // Any failure above leaves adInfo null, which is stored as "0" rather than left
               // empty so applicationStart can still send.
               if(adInfo == null){
            	   mAaid = "0";
               }else{
            	   mAaid = adInfo.getId();
               }
   		       // The start report is tried here because activityStart may already have run while
   		       // the id was still empty.
   		       if (mApplicationLifecycle != null){
   		    	   mApplicationLifecycle.applicationStart();
   		       }	
    		}
        });
        thr.start();
	}
	


	public ApplicationClientData getmApplication() {
		return mApplication;
	}

	public MobileSystemData getmSystem() {
		return mSystem;
	}

	public DeviceFeaturesData getmDevice() {
		return mDevice;
	}

	public UserData getmUserData() {
		return mUserData;
	}

	public void setmUserData(UserData mUserData) {
		this.mUserData = mUserData;
	}

	public boolean ismActivateGAEvents() {
		return mActivateGAEvents;
	}

	public void setmActivateGAEvents(boolean mActivateGAEvents) {
		this.mActivateGAEvents = mActivateGAEvents;
	}

	public boolean ismActivateMO2OEvents() {
		return mActivateMO2OEvents;
	}

	public void setmActivateMO2OEvents(boolean mActivateMO2OEvents) {
		this.mActivateMO2OEvents = mActivateMO2OEvents;
	}

	public Date getmStartDate() {
		return mStartDate;
	}

	public void setmStartDate(Date mStartDate) {
		this.mStartDate = mStartDate;
	}

	

	public RequestMCM getmRequestTraffic() {
		return mRequestTraffic;
	}

	public void setmRequestTraffic(RequestMCM mRequestTraffic) {
		this.mRequestTraffic = mRequestTraffic;
	}

	public Context getWebNotifContext() {
		return mWebNotifContext;
	}

	public void setWebNotifContext(Context webNotifContext) {
		mWebNotifContext = webNotifContext;
	}

	public String getIdLastNotificationMo2o() {
		return mIdLastNotificationMo2o;
	}

	public void setIdLastNotificationMo2o(String mIdLastNotificationMo2o) {
		this.mIdLastNotificationMo2o = mIdLastNotificationMo2o;
	}

	public GCMData getmGCMData() {
		return mGCMData;
	}

	public void setmGCMData(GCMData mGCMData) {
		this.mGCMData = mGCMData;
	}
	
	public ApplicationLifecycleController getmApplicationLifecycle() {
		return mApplicationLifecycle;
	}
	
	public ExceptionController getmExceptionController() {
			return mExceptionController;
	}

	public GoogleAnalytics getmTrackerGAEvents() {
		return mTrackerGAEvents;
	}

	public void setmTrackerGAEvents(GoogleAnalytics mTrackerGAEvents) {
		this.mTrackerGAEvents = mTrackerGAEvents;
	}

	public com.google.analytics.tracking.android.Tracker getmTrackerGAViews() {
		return mTrackerGAViews;
	}

	public void setmTrackerGAViews(
			com.google.analytics.tracking.android.Tracker mTrackerGAViews) {
		this.mTrackerGAViews = mTrackerGAViews;
	}
	
	/**
	 * Reads the stored count notificationsIndex and deserializes notificationsRecord0 through
	 * notificationsRecord(count-1). Missing records are skipped, so the list can be shorter than
	 * the count. A new list is built on each call.
	 */
	public ArrayList<NotificationMo2o> getmNotifications() {
		ArrayList<NotificationMo2o> mNotifications = new ArrayList<NotificationMo2o>();
		SharedPreferences settings = mContext.getSharedPreferences("mo2o_config", Context.MODE_PRIVATE);
		int notificationsIndex = settings.getInt("notificationsIndex", 0);
		Gson gson = new Gson();
		for (int i = 0; i < notificationsIndex; i++) {
			NotificationMo2o mNotification = new NotificationMo2o();
			String jsonNotification = settings.getString("notificationsRecord" + i,null);
			if (jsonNotification != null) {
				mNotification = gson.fromJson(jsonNotification, NotificationMo2o.class);
				mNotifications.add(mNotification);
			}
		}
		return mNotifications;
	}
	
	public String getAaid(){
		return mAaid;
	}
	
	public boolean ismAaidSended() {
		return mAaidSended;
	}

	public void setmAaidSended(boolean mAaidSended) {
		this.mAaidSended = mAaidSended;
	}


	/**
	 * Each record key is removed with its own commit, but notificationsIndex is left as it is, so
	 * getmNotifications afterwards finds every slot empty and returns an empty list.
	 */
	public void deleteNotifications() {
		SharedPreferences settings = mContext.getSharedPreferences("mo2o_config", Context.MODE_PRIVATE);
		int notificationsIndex = settings.getInt("notificationsIndex", 0);
		for (int i = 0; i < notificationsIndex; i++) {
			settings.edit().remove("notificationsRecord"+i).commit();
		}
	}
	
	public String getMo2oTranscoderUrl() {
	    return mTranscoderURL;
	}
	
	/**
	 * For apps that do not feed activity callbacks. It still sends only when the AAID is known and
	 * has not been sent.
	 */
	public void registerHybridApplication() {
        getmApplicationLifecycle().applicationStart();
    }
	
	public void disableConnections()
	{
		// Only toggles the flag that isConnectionEnabled returns.
		mConnectionsEnabled = false;
	}
	
	public void enableConnections()
	{
		mConnectionsEnabled = true;
	}
	
	public boolean isConnectionEnabled()
	{
		return mConnectionsEnabled;
	}
	
	public void setActiveProxy(boolean activeProxy,String proxyUrl){
		mIsActiveProxy = activeProxy;
		mProxyUrl = proxyUrl;
	}
	
	public String getActiveProxy(){
		return mProxyUrl;
	}
	
	public boolean isProxyActive(){
		return mIsActiveProxy;
	}
}
