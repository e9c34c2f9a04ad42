package it.selnenex.orabasta;

import android.provider.Settings;

/**
 * The application Robolectric creates for every test in place of mb_Complaints (its "Test" +
 * name convention). Robolectric's device has no ANDROID_ID, which a real device always has and
 * the tracking library sends as the device's udid; it gets one (unless a test set its own)
 * before the app's own start-up. Robolectric ends it after every test, before it resets the
 * device: the test's screens end then, and its requests finish ({@link Ui#endScreens()}).
 */
public class Testmb_Complaints extends mb_Complaints {

    @Override
    public void onCreate() {
        if (Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID) == null) {
            // A fixed value, so every test that sets none reports the same udid.
            Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "9f8e7d6c5b4a3928");
        }
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        // The screens end before super.onTerminate runs, so their requests finish first.
        Ui.endScreens();
        super.onTerminate();
    }
}
