package com.daltetra.mcmsdk.datamodel;

/**
 * Operating system details. The platform is fixed to "Android" and never null, since it is URL
 * encoded and written as an XML attribute without a null check.
 */
public class MobileSystemData {

    /**
     * Final, and there is no setter, so every instance reports the same platform.
     */
    private final String mOSPlatform = "Android";
    /**
     * Utils.createJsonParams sends this as the "version" parameter. When it is null, the key is
     * left out of the JSON.
     */
    private String mOSVersion;
    private String mOSKernel;
    private String mOSBuild;
    private String mOSLanguage;

    public String getmOSPlatform() {
        return mOSPlatform;
    }

    public String getmOSVersion() {
        return mOSVersion;
    }

    public void setmOSVersion(String mOSVersion) {
        this.mOSVersion = mOSVersion;
    }

    public String getmOSKernel() {
        return mOSKernel;
    }

    public void setmOSKernel(String mOSKernel) {
        this.mOSKernel = mOSKernel;
    }

    public String getmOSBuild() {
        return mOSBuild;
    }

    public void setmOSBuild(String mOSBuild) {
        this.mOSBuild = mOSBuild;
    }

    public String getmOSLanguage() {
        return mOSLanguage;
    }

    public void setmOSLanguage(String mOSLanguage) {
        this.mOSLanguage = mOSLanguage;
    }
}
