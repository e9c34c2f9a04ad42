/*
 * Exercises the tracking and push library embedded in the app under Robolectric. Each test starts
 * the app as a process with its own device id through startApp, then drives screens, events,
 * crashes, push messages or config. It checks which requests reached the backend's tracking sink,
 * read from CoreApi.tracked and filtered through sent and arrived. Because sent matches on the
 * device id, distinct ids keep one test's requests apart from another's. Push tests broadcast
 * receive intents and then run the GCM service by hand, because Robolectric only records service
 * starts and does not run them.
 */
package it.selnenex.orabasta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.TextView;

import backend.Backend;
import backend.CoreApi;

import com.daltetra.mcmsdk.activities.TrackingActionBarActivity;
import com.daltetra.mcmsdk.activities.TrackingExpandableListActivity;
import com.daltetra.mcmsdk.activities.TrackingFragmentActivity;
import com.daltetra.mcmsdk.activities.TrackingListActivity;
import com.daltetra.mcmsdk.activities.TrackingMapActivity;
import com.daltetra.mcmsdk.activities.TrackingPreferenceActivity;
import com.daltetra.mcmsdk.activities.WebActivity;
import com.daltetra.mcmsdk.controllers.ApplicationLifecycleController;
import com.daltetra.mcmsdk.controllers.Tracker;
import com.daltetra.mcmsdk.controllers.TrackingEventFactory;
import com.daltetra.mcmsdk.fragments.TrackingListFragmentV4;
import com.daltetra.mcmsdk.services.GCMIntentService;
import com.daltetra.mcmsdk.views.TrafficNotificationDialog;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The tracking and push library at work in the app, against the backend stand-in's /mcm/ sink. */
@RunWith(RobolectricTestRunner.class)
public class McmsdkTest {

    /**
     * Robolectric's application for the current test, replaced for each test.
     */
    Application app;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * A process start on a device with this id (Robolectric's device has no ANDROID_ID): the
     * tracker singleton outlives Robolectric's per-test application, so it is dropped first; then
     * the app's own start-up runs, and its one tracker sends the start request.
     */
    private Tracker startApp(String deviceId) throws Exception {
        // The id written here is what the requests carry as udid, as the first test checks.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
        Field instance = Tracker.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Counts the start requests already logged for this id, so the wait below detects this
        // start even when an earlier start with the same id is already in the list.
        int starts = sent(deviceId, "status=start").size();
        app.onCreate();
        Tracker tracker = Tracker.getInstance(app);
        Ui.until("start request", () -> sent(deviceId, "status=start").size() > starts);
        // Confirms that onCreate and later callers share one tracker instance.
        assertSame(tracker, Tracker.getInstance(app));
        return tracker;
    }

    /** Tracking requests that arrived for this device (decoded target URLs) holding every part. */
    private static List<String> sent(String deviceId, String... parts) {
        List<String> out = new ArrayList<>();
        for (String t : CoreApi.tracked) {
            // Stored targets are URL-encoded; decoding them lets JSON fragments such as "pagename"
            // be matched literally.
            String u = URLDecoder.decode(t, StandardCharsets.UTF_8);
            // A request counts only if it holds the device id and every part; with no parts given,
            // this filters on the device alone.
            boolean all = u.contains(deviceId);
            for (String p : parts) all &= u.contains(p);
            if (all) out.add(u);
        }
        return out;
    }

    private static boolean arrived(String deviceId, String... parts) {
        return !sent(deviceId, parts).isEmpty();
    }

    /** Runs the GCM service with the last intent the app's GCM receiver handed on. */
    private void runGcmService() {
        // Idling the main looper delivers the pending broadcast so that the receiver can start the
        // service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent last = null;
        // Drains every recorded service start and keeps the last one; if there is none, last stays
        // null and the next line fails.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) last = i;
        assertEquals(GCMIntentService.class.getName(), last.getComponent().getClassName());
        // Runs the service's intent handling on this thread, so its effects exist when this method
        // returns.
        Robolectric.buildIntentService(GCMIntentService.class, last).create().handleIntent();
    }

    private void push(String... extras) {
        Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).setPackage(app.getPackageName());
        // Extras are given as key/value pairs; an odd count throws on the last key.
        for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
        app.sendBroadcast(i);
        runGcmService();
    }

    @Test
    public void lifecycleScreensAndEventsAreTrackedAndNothingWithConnectionsOff() throws Exception {
        String dev = "0a1b2c3d4e5f0001";
        startApp(dev);
        String start = sent(dev, "status=start").get(0);
        // The first start carries the app key, aaid=0 and udid equal to the device id.
        assertTrue(start, start.contains("stats.vendor.example/app/?id=local-app-key&aaid=0&udid=" + dev + "&device="));
        // On a first run, runningSecs is 0 and isFirstRun=1 appears both in the query and in the
        // json payload.
        assertTrue(start, start.contains("&runningSecs=0&appVersion=1.0&") && start.contains("&isFirstRun=1&json={\"isFirstRun\":1"));

        ActivityController<A_home> home = Ui.track(Robolectric.buildActivity(A_home.class)).setup();
        // A page view is named by the activity's fully qualified class name.
        Ui.until("page view", () -> arrived(dev, "status=pageview", "\"pagename\":\"" + A_home.class.getName() + "\""));
        // Pausing and stopping the only screen sends a background request with runningSecs;
        // starting and resuming it sends foreground.
        home.pause().stop();
        Ui.until("background", () -> arrived(dev, "status=background&", "runningSecs="));
        home.start().resume();
        Ui.until("foreground", () -> arrived(dev, "status=foreground&"));

        // Four kinds of events: custom (share/facebook/complaint), search with additional JSON,
        // tap, and transaction. The transaction's 10.0 cost arrives as 10, with currency EUR.
        TrackingEventFactory.initWithName("share", "facebook", "complaint", null, app).execute();
        TrackingEventFactory.initWithSearchTerm("noise", new JSONObject().put("page", 2), app).execute();
        TrackingEventFactory.initWithTappedAction("make_complaint", null, app).execute();
        TrackingEventFactory.initWithTransactionWithId("T-1", 0.5, 10.0, null, "shop", null, app).execute();
        Ui.until("custom event", () -> arrived(dev, "status=share&", "\"action\":\"facebook\"", "\"label\":\"complaint\""));
        Ui.until("search event", () -> arrived(dev, "status=search&", "\"searchterm\":\"noise\"", "\"additional\":{\"page\":2}"));
        Ui.until("tap event", () -> arrived(dev, "status=tap&", "\"tapelement\":\"make_complaint\""));
        Ui.until("transaction event", () -> arrived(dev, "status=sell&", "\"trackid\":\"T-1\"", "\"currency\":\"EUR\"", "\"cost\":10"));

        Tracker.getInstance(app).disableConnections();
        Thread.sleep(300); // a sender thread started before keeps walking its queue: let it end
        // An event sent after disableConnections must not arrive within the 500 ms wait that
        // follows.
        TrackingEventFactory.initWithTappedAction("while_off", null, app).execute();
        Thread.sleep(500);
        assertFalse(arrived(dev, "while_off"));

        // the next process start on this device is no longer a first run
        startApp(dev);
        // Two starts now exist for this id, so the later one is taken.
        List<String> starts = sent(dev, "status=start");
        String again = starts.get(starts.size() - 1);
        assertTrue(again, !again.contains("&isFirstRun=1") && again.contains("\"isFirstRun\":0"));
    }

    @Test
    public void uncaughtExceptionIsReportedAndHomeScreenScheduledToRestart() throws Exception {
        String dev = "0a1b2c3d4e5f0002";
        // The previous default handler is restored in finally, so later tests do not keep this
        // recording handler.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> platform = new ArrayList<>(); // stands in for the platform's handler, which would close the app
        // Records the exceptions the library hands on to the handler that was installed before it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> platform.add(e));
        try {
            startApp(dev);
            IllegalStateException crash = new IllegalStateException("mcmsdk test crash");
            // Throwing on a separate thread sends the exception to the default uncaught handler
            // instead of failing the test.
            Thread crashing = new Thread(() -> {
                throw crash;
            });
            crashing.start();
            crashing.join();
            // The report is XML in the query and carries the app id, the exception class name and
            // its message.
            Ui.until("exception report", () -> arrived(dev, "api.vendor.example/apps/exceptions/?e=<?xml", "<app id=\"local-app-key\"",
                    "name=\"java.lang.IllegalStateException\"", "<message>mcmsdk test crash</message>"));
            AlarmManager alarms = (AlarmManager) app.getSystemService(AlarmManager.class);
            // The library schedules an alarm whose pending intent restarts A_home.
            Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
            assertEquals(A_home.class.getName(), restart.getComponent().getClassName());
            // Exactly one entry: the crash was passed on to the previous handler once.
            assertEquals(Arrays.asList(crash), platform);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void registrationSendsDeviceWithPositionAndPushOpensDialogOrWebPage() throws Exception {
        String dev = "0a1b2c3d4e5f0003";
        // Location permissions are granted before start-up so that registration can include the
        // position.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        startApp(dev);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.5);
        here.setLongitude(9.25);
        here.setTime(System.currentTimeMillis());
        // The simulated fix of 45.5, 9.25 must appear in the register-device request.
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(here);
        // No push has been sent yet; this runs the GCM service intent that start-up already
        // queued, which leads to the register-device request.
        runGcmService();
        Ui.until("register-device", () -> arrived(dev, "api.vendor.example/appPushNotifications/register-device.php?udid=" + dev,
                "&token=reg-100000000001-it.selnenex.orabasta&appId=local-app-key", "&deviceOS=Android", "&latitude=45.5&longitude=9.25"));

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // data.n is the notification id; it comes back as notificationId=77 in the notifReceived
        // event.
        push("message", "Your complaint has an answer", "data.n", "77");
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Ora Basta", shadowOf(n).getContentTitle());
        assertEquals("Your complaint has an answer", shadowOf(n).getContentText());
        // Opening the notification's content intent into A_home shows the push message in a
        // TrafficNotificationDialog.
        ActivityController<A_home> fromPush = Ui.track(Robolectric.buildActivity(A_home.class, shadowOf(n.contentIntent).getSavedIntent())).setup();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof TrafficNotificationDialog && d.isShowing());
        assertEquals("Your complaint has an answer", ((TextView) d.findViewById(R.id.dialog_message)).getText().toString());
        d.findViewById(R.id.ok).performClick();
        assertFalse(d.isShowing());
        for (int back = 0; back < 2; back++) { // to the background and back, twice: the notification is not shown again
            fromPush.pause().stop();
            fromPush.start().resume();
            Ui.settle();
            // The same dialog instance is still the latest, so no new dialog was shown.
            assertSame(d, ShadowDialog.getLatestDialog());
        }
        Ui.until("notification received", () -> arrived(dev, "status=notifReceived&", "&notificationId=77"));

        String page = Backend.BASE + "/news/1";
        // With data.url set, opening the notification makes A_home start WebActivity, which loads
        // that page.
        push("message", "Read our news", "data.n", "78", "data.url", page);
        Notification web = shadowOf(nm).getAllNotifications().get(0);
        A_home home = Ui.track(Robolectric.buildActivity(A_home.class, shadowOf(web.contentIntent).getSavedIntent())).setup().get();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), open.getComponent().getClassName());
        WebActivity w = Ui.track(Robolectric.buildActivity(WebActivity.class, open)).setup().get();
        WebView view = (WebView) w.findViewById(R.id.vista1);
        assertEquals(page, shadowOf(view).getLastLoadedUrl());
        // Loading this URL finishes the web screen.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "mo2o://closewebview");
        assertTrue(w.isFinishing());
    }

    @Test
    public void activeAlertInConfigShowsVersionAlertWhoseUpdateOpensTheUrl() throws Exception {
        // Mutates the shared app config; finally restores activeAlert and appVersion but leaves
        // the other added properties in place.
        JsonObject alert = CoreApi.appConfig.getAsJsonObject("app").getAsJsonObject("alert");
        PausedExecutorService background = new PausedExecutorService();
        // Background AsyncTask work is held on a paused executor until runAll, so it runs only
        // once home has been set up.
        ShadowPausedAsyncTask.overrideExecutor(background);
        try {
            alert.addProperty("activeAlert", 1);
            // The config version 2.0 differs from the app's 1.0, which the start request reports.
            alert.addProperty("appVersion", "2.0");
            alert.addProperty("messageAlert", "A new version is available");
            alert.addProperty("activeButtonUpdate", 1);
            alert.addProperty("urlUpdate", Backend.BASE + "/update");
            startApp("0a1b2c3d4e5f0004");
            A_home home = Ui.track(Robolectric.buildActivity(A_home.class)).setup().get();
            background.runAll();
            Ui.until("version alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("A new version is available", shadowOf(d).getMessage().toString());
            // In this alert the negative button is the update button: it opens urlUpdate with
            // ACTION_VIEW and finishes home.
            d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent update = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, update.getAction());
            assertEquals(Backend.BASE + "/update", update.getDataString());
            assertTrue(home.isFinishing());
        } finally {
            alert.addProperty("activeAlert", 0);
            alert.addProperty("appVersion", "1.0");
        }
    }

    @Test
    public void otherBaseScreensAndListFragmentReportTheirLifecycle() throws Exception {
        String dev = "0a1b2c3d4e5f0005";
        Tracker tracker = startApp(dev);
        // For each of the five base activities, a page view named after the class must arrive;
        // after pause and stop, the tracker's lifecycle status is background.
        for (Class<? extends Activity> c : Arrays.asList(TrackingListActivity.class, TrackingExpandableListActivity.class,
                TrackingPreferenceActivity.class, TrackingActionBarActivity.class, TrackingMapActivity.class)) {
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(c).setup();
            Ui.until(c.getSimpleName() + " page view", () -> arrived(dev, "status=pageview", "\"pagename\":\"" + c.getName() + "\""));
            screen.pause().stop();
            assertEquals(ApplicationLifecycleController.Status.background, tracker.getmApplicationLifecycle().getmApplicationStatus());
        }
        Ui.until("background", () -> arrived(dev, "status=background&"));

        TrackingFragmentActivity host = Ui.track(Robolectric.buildActivity(TrackingFragmentActivity.class)).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new TrackingListFragmentV4()).commit();
        // Executing the transaction at once lets the fragment start, and the lifecycle controller
        // logs that start under its tag.
        host.getSupportFragmentManager().executePendingTransactions();
        assertTrue(ShadowLog.getLogsForTag(ApplicationLifecycleController.TAG).stream().anyMatch(l -> l.msg.equals("Fragment started: TrackingListFragmentV4")));
    }
}
