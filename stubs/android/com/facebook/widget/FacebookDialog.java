// Stand-in for the Facebook Android SDK 3: the native share dialog, handed to whatever app on
// the device takes the "com.facebook.platform.PLATFORM_ACTIVITY" intent.
package com.facebook.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import java.util.UUID;

/**
 * Puts the builder's fields into a bundle. On present, it starts whatever activity takes the
 * platform share intent, passing those fields, a random call id and one fixed request code.
 * UiLifecycleHelper matches the result on both when it comes back.
 */
public class FacebookDialog {

    private static final String ACTION_PLATFORM_ACTIVITY = "com.facebook.platform.PLATFORM_ACTIVITY";
    private static final int REQUEST_CODE = 0xFB01;

    public enum ShareDialogFeature { SHARE_DIALOG }

    public interface Callback {
        void onError(PendingCall pendingCall, Exception error, Bundle data);

        void onComplete(PendingCall pendingCall, Bundle data);
    }

    /** A share handed to the other app, matched again by request code and call id. */
    public static class PendingCall {
        private final String callId;
        private final int requestCode;

        PendingCall(String callId, int requestCode) {
            this.callId = callId;
            this.requestCode = requestCode;
        }

        public String getCallId() {
            return callId;
        }

        public int getRequestCode() {
            return requestCode;
        }
    }

    public static class ShareDialogBuilder {
        private final Activity activity;
        private final Bundle post = new Bundle();

        public ShareDialogBuilder(Activity activity) {
            this.activity = activity;
        }

        public ShareDialogBuilder setName(String name) {
            post.putString("name", name);
            return this;
        }

        public ShareDialogBuilder setCaption(String caption) {
            post.putString("caption", caption);
            return this;
        }

        public ShareDialogBuilder setDescription(String description) {
            post.putString("description", description);
            return this;
        }

        public ShareDialogBuilder setLink(String link) {
            post.putString("link", link);
            return this;
        }

        public ShareDialogBuilder setPicture(String picture) {
            post.putString("picture", picture);
            return this;
        }

        public FacebookDialog build() {
            return new FacebookDialog(activity, new Bundle(post));
        }
    }

    private final Activity activity;
    private final Bundle post;

    private FacebookDialog(Activity activity, Bundle post) {
        this.activity = activity;
        this.post = post;
    }

    /** True when some activity on the device takes the platform share intent. */
    public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
        // The features are ignored, so any activity that takes the intent counts; the SDK also
        // checks that the installed Facebook app supports them.
        return resolve(context) != null;
    }

    /**
     * Starts the resolved activity for result with the post ("link", "name", "caption",
     * "description", "picture") and "call_id" as extras.
     */
    public PendingCall present() {
        ResolveInfo target = resolve(activity);
        if (target == null) {
            throw new ActivityNotFoundException("No app takes " + ACTION_PLATFORM_ACTIVITY);
        }
        PendingCall call = new PendingCall(UUID.randomUUID().toString(), REQUEST_CODE);
        Intent intent = platformIntent();
        if (target.activityInfo != null) {
            intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        }
        intent.putExtras(post);
        intent.putExtra("call_id", call.getCallId());
        activity.startActivityForResult(intent, call.getRequestCode());
        return call;
    }

    private static ResolveInfo resolve(Context context) {
        return context.getPackageManager().resolveActivity(platformIntent(), 0);
    }

    private static Intent platformIntent() {
        Intent intent = new Intent(ACTION_PLATFORM_ACTIVITY);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
