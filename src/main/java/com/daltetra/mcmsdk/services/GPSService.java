/*
 * Supplies the device position as latitude and longitude strings by registering itself as a
 * LocationListener with the system LocationManager. Although it extends Service, it is built
 * directly with a Context and a flag, and when the flag is true the constructor calls getLocation
 * at once. getLocation prefers the network provider and turns to GPS only when no network fix was
 * found; afterwards, onLocationChanged keeps mLocation and the cached strings current. Callers
 * read results through getLatitude, getLongitude and canGetLocation, and must call stopUsingGPS to
 * end updates.
 */
package com.daltetra.mcmsdk.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.daltetra.mcmsdk.utils.Constants;
import com.daltetra.mcmsdk.utils.Log;

public class GPSService extends Service implements LocationListener {
	/**
	 * Class name tag
	 */
    public static final String TAG = GPSService.class.getSimpleName();
    
    // Flag for GPS status
    private boolean mIsGPSEnabled = false;
 
    // Flag for network status
    private boolean mIsNetworkEnabled = false;
 
    // Flag for location availability
    private boolean mCanGetLocation = false;
    
    // Flag for desired GPS ACTIVATE
    private boolean mGPSActivate = false;
    
    /**
     * Holds the last fix from a provider or from the listener, and stays null when no provider has
     * a known location yet.
     */
    private Location mLocation; // location
    /**
     * Empty strings mean there is no fix yet or both providers were found disabled.
     */
    private String mLatitude = ""; // latitude
    private String mLongitude = ""; // longitude
 
    // Declaring a Location Manager
    private LocationManager mLocationManager;
	
    private final Context mContext;
 
    /**
     * With gpsActivate false, nothing is requested until getLocation is called explicitly.
     */
    public GPSService(Context context, boolean gpsActivate) {
    	mContext = context;
    	mGPSActivate = gpsActivate;
    	if(mGPSActivate)
    	{
    		getLocation();
    	}
    }
 
    /**
     * Function to get the user's current location
     * 
     * @return
     */
    public Location getLocation() {
        try {    	
            mLocationManager = (LocationManager) mContext.getSystemService(LOCATION_SERVICE);
 
            // Getting GPS status
            mIsGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
 
            // Getting network status
            mIsNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
 
            // If neither provider is enabled, canGetLocation becomes false and the cached strings
            // are cleared, but mLocation keeps any earlier fix.
            if (mIsGPSEnabled || mIsNetworkEnabled) {
                this.mCanGetLocation = true;
                
                // First get location from Network Provider
                if (mIsNetworkEnabled) {
                   
                    // Updates every minute or every 10 meters
                    mLocationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            Constants.GPS.MIN_TIME_BW_UPDATES,
                            Constants.GPS.MIN_DISTANCE_CHANGE_FOR_UPDATES, this,Looper.getMainLooper());
                    
                    if (mLocationManager != null) {
                        mLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (mLocation != null) {
                            mLatitude = String.valueOf(mLocation.getLatitude());
                            mLongitude = String.valueOf(mLocation.getLongitude());
                        }
                    }
                }
 
                // if GPS Enabled get lat/long using GPS Services
                if (mIsGPSEnabled) {
                    // GPS updates are requested only when the network provider gave no last known
                    // fix. With both providers enabled and a network fix available, only network
                    // updates are registered.
                    if (mLocation == null) {
                        
                    	mLocationManager.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER,
                                Constants.GPS.MIN_TIME_BW_UPDATES,
                                Constants.GPS.MIN_DISTANCE_CHANGE_FOR_UPDATES, this,Looper.getMainLooper());
                        
                        if (mLocationManager != null) {
                            mLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            if (mLocation != null) {
                                mLatitude = String.valueOf(mLocation.getLatitude());
                                mLongitude = String.valueOf(mLocation.getLongitude());
                            }
                        }
                    }
                }
            }else
            {
            	this.mCanGetLocation = false;
            	mLatitude = "";
                mLongitude = "";
            }
 
        } catch (Exception e) {
            // Exceptions, such as a SecurityException when location permission is missing, are
            // printed, and the current mLocation, possibly null, is returned.
            e.printStackTrace();
        }
 
        return mLocation;
    }
     
    /**
     * Function to stop the GPS
     */
    public void stopUsingGPS(){
        if(mLocationManager != null){
            // Unregisters this listener from every provider it was registered with; without this
            // call, updates keep arriving on the main looper.
            mLocationManager.removeUpdates(GPSService.this);
        }       
    }
     
    /**
     * Function to get latitude
     */
    public String getLatitude(){
        // Refreshes from mLocation whenever one exists, so an earlier fix still yields values even
        // after the disabled-provider branch cleared the strings.
        if(mLocation != null)
            mLatitude = String.valueOf(mLocation.getLatitude());
         
        return mLatitude;
    }
     
    /**
     * Function to get longitude
     */
    public String getLongitude(){
        if(mLocation != null)
            mLongitude = String.valueOf(mLocation.getLongitude());
         
        return mLongitude;
    }    
     
    /**
     * Function to check GPS/wifi enabled
     * 
     * @return boolean
     */
    public boolean canGetLocation() {
        return this.mCanGetLocation;
    }    
    

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means this service cannot be bound.
		return null;
	}
	
	//Location Listener Implemented
	@Override
	public void onLocationChanged(Location location) {
		// Runs on the main looper passed at registration, and replaces both the stored fix and the
		// cached strings.
		mLocation = location;
		mLatitude = String.valueOf(mLocation.getLatitude());
        mLongitude = String.valueOf(mLocation.getLongitude());		
		Log.d(TAG, "onLocationChanged Latitude: " + mLatitude + " Longitude " + mLongitude);
	}

	/**
	 * Provider enable and disable events are ignored, so canGetLocation is recomputed only by
	 * getLocation.
	 */
	@Override
	public void onProviderDisabled(String provider) {
		
	}
	@Override
	public void onProviderEnabled(String provider) {
		
	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
		
	}	
}
