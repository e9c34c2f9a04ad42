/*
 * Plain holder for a push registration id, together with the tracking id, notification id, message
 * and optional URL that come with a notification.
 */
package com.daltetra.mcmsdk.datamodel;

public class GCMData {

    private String mRegId;
    private String mTrackingId;
    private String mNotificationId;
    private String mMessage;
    private String mURL;
    /**
     * This flag is set separately from mURL, and nothing here ties it to whether mURL is null.
     * Whoever fills the object must keep the two consistent.
     */
    private boolean containsURL;

    public String getRegId() {
        return mRegId;
    }

    public void setRegId(String regId) {
        this.mRegId = regId;
    }

    public String getmTrackingId() {
        return mTrackingId;
    }

    public void setmTrackingId(String mTrackingId) {
        this.mTrackingId = mTrackingId;
    }

    public String getmNotificationId() {
        return mNotificationId;
    }

    public void setmNotificationId(String mNotificationId) {
        this.mNotificationId = mNotificationId;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        this.mMessage = message;
    }

    public boolean isContainsURL() {
        return containsURL;
    }

    public void setContainsURL(boolean containsURL) {
        this.containsURL = containsURL;
    }

    public String getmURL() {
        return mURL;
    }

    public void setmURL(String mURL) {
        this.mURL = mURL;
    }


}
