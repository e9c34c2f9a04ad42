// Stand-in for the Facebook Android SDK 3: follows an activity's lifecycle to deliver the result
// of a share dialog call. No Facebook session is kept.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {

    private final Activity activity;
    private final Session.StatusCallback callback;
    private FacebookDialog.PendingCall pendingCall;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Opens no Facebook session and restores no pending call, unlike the SDK's helper, which does
     * both here.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    /** The tracked call is not saved: it does not survive the activity being recreated. */
    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
    }

    public void trackPendingDialogCall(FacebookDialog.PendingCall call) {
        pendingCall = call;
    }

    /**
     * Finishes the tracked call when the result has its request code (and its "call_id", if the
     * result carries one): RESULT_OK gives onComplete, anything else onError. Other results are
     * ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data,
            FacebookDialog.Callback dialogCallback) {
        FacebookDialog.PendingCall call = pendingCall;
        if (call == null || requestCode != call.getRequestCode()) {
            return;
        }
        Bundle extras = data != null && data.getExtras() != null ? data.getExtras() : new Bundle();
        String callId = extras.getString("call_id");
        if (callId != null && !callId.equals(call.getCallId())) {
            return;
        }
        pendingCall = null;
        if (dialogCallback == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            dialogCallback.onComplete(call, extras);
        } else {
            dialogCallback.onError(call, new Exception("Share dialog ended with result " + resultCode),
                    extras);
        }
    }
}
