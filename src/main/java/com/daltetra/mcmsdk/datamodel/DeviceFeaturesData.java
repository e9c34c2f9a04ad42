/*
 * Carries the device's identifiers and its hardware, carrier and screen details as strings, plus a
 * wifi flag. Three raw identifiers, the UDID, the MAC and the device id, each have MD5 and SHA-1
 * companions. Their setters fill these by hashing the raw value through Utils.md5 and Utils.sha1.
 * The hash fields also have their own setters, but a value written there lasts only until the
 * matching raw setter runs again and overwrites it. Every other field is plain, with no checks.
 */
package com.daltetra.mcmsdk.datamodel;

import com.daltetra.mcmsdk.utils.Utils;

public class DeviceFeaturesData {

    /**
     * This is the source for mDeviceUDIDSHA1 and mDeviceUDIDMD5. Set it through its setter to keep
     * the three values in step.
     */
    private String mDeviceUDID;
    private String mDeviceUDIDSHA1;
    private String mDeviceUDIDMD5;
    private String mDeviceBrand;
    private String mDeviceManufacturer;
    private String mDeviceModel;
    private String mDeviceMAC;
    private String mDeviceMACSHA1;
    private String mDeviceMACMD5;
    private String mDeviceId;
    private String mDeviceIdSHA1;
    private String mDeviceIdMD5;
    private String mSIMSerial;
    private String mNetworkInterface;
    private String mMCC;
    private String mMNC;
    /**
     * Screen dimensions are kept as strings, so callers must convert them before doing arithmetic.
     */
    private String mPixelWidth;
    private String mPixelHeight;
    private boolean mWifiConnected;

    public String getmDeviceUDID() {
        return mDeviceUDID;
    }

    /**
     * Storing the UDID also rewrites both of its hashes, so any hash set earlier by hand is lost.
     * For a null UDID, the hashes are whatever Utils.md5 and Utils.sha1 return for null.
     */
    public void setmDeviceUDID(String mDeviceUDID) {
        this.mDeviceUDID = mDeviceUDID;
        this.mDeviceUDIDMD5 = Utils.md5(this.mDeviceUDID);
        this.mDeviceUDIDSHA1 = Utils.sha1(this.mDeviceUDID);
    }

    public String getmDeviceBrand() {
        return mDeviceBrand;
    }

    public void setmDeviceBrand(String mDeviceBrand) {
        this.mDeviceBrand = mDeviceBrand;
    }

    public String getmDeviceManufacturer() {
        return mDeviceManufacturer;
    }

    public void setmDeviceManufacturer(String mDeviceManufacturer) {
        this.mDeviceManufacturer = mDeviceManufacturer;
    }

    public String getmDeviceModel() {
        return mDeviceModel;
    }

    public void setmDeviceModel(String mDeviceModel) {
        this.mDeviceModel = mDeviceModel;
    }

    public String getmDeviceUDIDSHA1() {
        return mDeviceUDIDSHA1;
    }

    public void setmDeviceUDIDSHA1(String mDeviceUDIDSHA1) {
        this.mDeviceUDIDSHA1 = mDeviceUDIDSHA1;
    }

    public String getmDeviceUDIDMD5() {
        return mDeviceUDIDMD5;
    }

    public void setmDeviceUDIDMD5(String mDeviceUDIDMD5) {
        this.mDeviceUDIDMD5 = mDeviceUDIDMD5;
    }

    public String getmDeviceMAC() {
        return mDeviceMAC;
    }

    /**
     * This follows the UDID pattern: the MAC's SHA-1 and MD5 are recomputed on every call.
     */
    public void setmDeviceMAC(String mDeviceMAC) {
        this.mDeviceMAC = mDeviceMAC;
        this.mDeviceMACSHA1 = Utils.sha1(this.mDeviceMAC);
        this.mDeviceMACMD5 = Utils.md5(this.mDeviceMAC);
    }

    public String getmDeviceMACSHA1() {
        return mDeviceMACSHA1;
    }

    public void setmDeviceMACSHA1(String mDeviceMACSHA1) {
        this.mDeviceMACSHA1 = mDeviceMACSHA1;
    }

    public String getmDeviceMACMD5() {
        return mDeviceMACMD5;
    }

    public void setmDeviceMACMD5(String mDeviceMACMD5) {
        this.mDeviceMACMD5 = mDeviceMACMD5;
    }

    public String getmDeviceId() {
        return mDeviceId;
    }

    /**
     * The device id hashes are recomputed on each call, replacing any values set through
     * setmDeviceIdSHA1 or setmDeviceIdMD5.
     */
    public void setmDeviceId(String mDeviceId) {
        this.mDeviceId = mDeviceId;
        this.mDeviceIdSHA1 = Utils.sha1(this.mDeviceId);
        this.mDeviceIdMD5 = Utils.md5(this.mDeviceId);
    }

    public String getmDeviceIdMD5() {
        return mDeviceIdMD5;
    }

    public void setmDeviceIdMD5(String mDeviceIdMD5) {
        this.mDeviceIdMD5 = mDeviceIdMD5;
    }

    public String getmDeviceIdSHA1() {
        return mDeviceIdSHA1;
    }

    public void setmDeviceIdSHA1(String mDeviceIdSHA1) {
        this.mDeviceIdSHA1 = mDeviceIdSHA1;
    }

    public String getmSIMSerial() {
        return mSIMSerial;
    }

    public void setmSIMSerial(String mSIMSerial) {
        this.mSIMSerial = mSIMSerial;
    }

    public String getmNetworkInterface() {
        return mNetworkInterface;
    }

    public void setmNetworkInterface(String mNetworkInterface) {
        this.mNetworkInterface = mNetworkInterface;
    }

    public String getmMCC() {
        return mMCC;
    }

    public void setmMCC(String mMCC) {
        this.mMCC = mMCC;
    }

    public String getmMNC() {
        return mMNC;
    }

    public void setmMNC(String mMNC) {
        this.mMNC = mMNC;
    }

    public String getmPixelWidth() {
        return mPixelWidth;
    }

    public void setmPixelWidth(String mPixelWidth) {
        this.mPixelWidth = mPixelWidth;
    }

    public String getmPixelHeight() {
        return mPixelHeight;
    }

    public void setmPixelHeight(String mPixelHeight) {
        this.mPixelHeight = mPixelHeight;
    }

    public boolean ismWifiConnected() {
        return mWifiConnected;
    }

    public void setmWifiConnected(boolean mWifiConnected) {
        this.mWifiConnected = mWifiConnected;
    }


}
