/*
 * Holds the user's location, local IP and user agent. Latitude and longitude are read live from a
 * GPSService built with the context and GPS flag given to the constructor.
 */
package com.daltetra.mcmsdk.datamodel;

import android.content.Context;

import com.daltetra.mcmsdk.services.GPSService;

public class UserData {

    private Context mContext;
    private GPSService mGPSService;
    private boolean mGPSActivate;
    private String mLatitude;
    private String mLongitude;
    private String mIPLocal;
    private String mUserAgent;

    public UserData(Context context, boolean GPSActivate){
        mContext = context;
        this.mGPSActivate = GPSActivate;
        mGPSService = new GPSService(mContext, mGPSActivate);
    }

    /**
     * Each call asks the GPS service again and caches the answer in mLatitude. getLongitude works
     * the same way.
     */
    public String getLatitude() {
        mLatitude = mGPSService.getLatitude();
        return mLatitude;
    }

    public String getLongitude() {
        mLongitude = mGPSService.getLongitude();
        return mLongitude;
    }

    /**
     * This only stops the current service. The location getters keep querying that same instance
     * afterwards.
     */
    public void stopTrackingLocation(){
        mGPSService.stopUsingGPS();
    }

    /**
     * Builds a new service instead of restarting the old one, then reads a first position into the
     * cached fields.
     */
    public void startTrackigLocation(){
        mGPSService = new GPSService(mContext, mGPSActivate);
        mLatitude = mGPSService.getLatitude();
        mLongitude = mGPSService.getLongitude();
    }

    public String getmIPLocal() {
        return mIPLocal;
    }

    public void setmIPLocal(String mIPLocal) {
        this.mIPLocal = mIPLocal;
    }

    public String getmUserAgent() {
        return mUserAgent;
    }

    public void setmUserAgent(String mUserAgent) {
        this.mUserAgent = mUserAgent;
    }
}
