/*
 * A plain mutable holder: each setter stores its argument as given, with no check or copy, and
 * each field stays null until its setter is called.
 */
package com.daltetra.mcmsdk.datamodel;

/**
 * Host application details: MCM app id, package, version, name, locale codes and the version alert
 * from the remote configuration (null until it is parsed).
 */
public class ApplicationClientData {

    /**
     * The MCM app id, kept exactly as passed to setmAppId and null before that.
     */
    private String mAppId;
    private String mAppPackage;
    private String mAppVersion;
    private String mAppName;
    /**
     * Read and written only through getmContryCode and setmContryCode; whatever code format the
     * caller passes is kept unchanged.
     */
    private String mContryCode;
    private String mLanguageCode;
    /**
     * Held by reference, so later changes made to the same AlertVersionData object show through
     * getmAlertVersionData.
     */
    private AlertVersionData mAlertVersionData;

    public String getmAppId() {
        return mAppId;
    }

    public void setmAppId(String mAppId) {
        this.mAppId = mAppId;
    }

    public String getmAppPackage() {
        return mAppPackage;
    }

    public void setmAppPackage(String mAppPackage) {
        this.mAppPackage = mAppPackage;
    }

    public String getmAppVersion() {
        return mAppVersion;
    }

    public void setmAppVersion(String mAppVersion) {
        this.mAppVersion = mAppVersion;
    }

    public void setmAppName(String mAppName) {
        this.mAppName = mAppName;
    }

    public String getmContryCode() {
        return mContryCode;
    }

    public void setmContryCode(String mContryCode) {
        this.mContryCode = mContryCode;
    }

    public String getmLanguageCode() {
        return mLanguageCode;
    }

    public void setmLanguageCode(String mLanguageCode) {
        this.mLanguageCode = mLanguageCode;
    }

    public AlertVersionData getmAlertVersionData() {
        return mAlertVersionData;
    }

    public void setmAlertVersionData(AlertVersionData mAlertVersionData) {
        this.mAlertVersionData = mAlertVersionData;
    }
}
