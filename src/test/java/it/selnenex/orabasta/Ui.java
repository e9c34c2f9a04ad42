package it.selnenex.orabasta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.Backend;

import it.selnenex.orabasta.rest.POST_Authentication;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/** Test support: waits on the app's background requests, reads and captures screens. */
public final class Ui {

    private Ui() {
    }

    /** Idles the main looper until the condition holds, failing after 20 seconds. */
    public static void until(String what, BooleanSupplier condition) {
        // The deadline is checked only after the condition, so the condition is tested at least
        // once however slow the first pass.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Background requests post their results to the main looper; without idling it here
            // the condition could never change.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                // The pause lets the app's background threads run between checks.
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Every screen a test started, to be ended after it. */
    static final List<ActivityController<?>> screens = new ArrayList<>();

    /** Keeps a screen the test builds, so that it is ended after the test (see {@link #endScreens()}). */
    public static <T extends Activity> ActivityController<T> track(ActivityController<T> c) {
        screens.add(c);
        return c;
    }

    /**
     * Ends every screen the test started, last first, then waits until no thread runs the app's
     * code or a loader's load. Robolectric calls it through the test application's onTerminate,
     * before it resets the content resolver: a request or load still running after that reset
     * would create the app's provider anew, tied to this test's application and database, and
     * the next test would read this test's data through it.
     */
    static void endScreens() {
        // The last screen started ends first.
        for (int i = screens.size() - 1; i >= 0; i--) {
            try {
                // A controller already past one of these states throws; the rest of the list is
                // still ended.
                screens.get(i).pause().stop().destroy();
            } catch (RuntimeException ended) {
                // already past that state
            }
        }
        // The list is static, so it is emptied for the next test.
        screens.clear();
        // The main looper stays still, so the ended screens' queued messages start nothing new.
        quiet(false, "still running after the test: ");
    }

    /**
     * Waits until the screens have settled, as a person waits before acting or reading them: no
     * thread runs the app's requests or a loader's load, and the main looper has delivered their
     * results, which may start new ones.
     */
    public static void settle() {
        quiet(true, "timed out waiting for the screen to settle: ");
    }

    /**
     * Waits until no thread runs the app's code or a loader's load, delivering the main looper's
     * messages between checks when asked to; fails after 20 seconds naming what is busy. Quiet
     * twice in a row, so that a thread started just before a check, and running no code yet,
     * counts too. Not until(): this one names what is busy, and can leave the main looper still.
     */
    private static void quiet(boolean deliver, String failure) {
        long end = System.currentTimeMillis() + 20000;
        // quiet counts calm checks in a row and drops to zero on any busy one; two in a row, 25 ms
        // apart, end the wait.
        for (int quiet = 0; quiet < 2; ) {
            if (deliver) shadowOf(Looper.getMainLooper()).idle();
            String busy = busyThread();
            // Delivering messages may queue new ones, which still count as busy.
            if (busy == null && deliver && !shadowOf(Looper.getMainLooper()).isIdle()) busy = "main looper's messages";
            quiet = busy == null ? quiet + 1 : 0;
            // The deadline fails only while something is busy; a calm check never fails.
            if (busy != null && System.currentTimeMillis() > end) fail(failure + busy);
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A thread other than this one that runs the app's code or a loader's load, or null. */
    private static String busyThread() {
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            // The calling thread is skipped: its own stack always holds this class, which is in
            // the app's package.
            if (t.getKey() == Thread.currentThread()) continue;
            for (StackTraceElement frame : t.getValue()) {
                String c = frame.getClassName();
                // Any frame counts, not just the top one, so a thread waiting inside the app's
                // code is busy too.
                if (c.startsWith("it.selnenex.orabasta.") || c.startsWith("com.daltetra.") || c.startsWith("android.support.v4.content.")) {
                    return t.getKey().getName() + " at " + frame;
                }
            }
        }
        return null;
    }

    /**
     * Sends a change notice only once no loader is reading (robolectric.properties names it for
     * every test). A loader watches its rows for changes only after it has read them, so a change
     * written and noticed in between is lost, and the screen keeps the rows it read until it is
     * opened again. On a device the server's answer comes long after that read; the stand-in
     * answers at once, so the tests keep the device's order.
     */
    @Implements(ContentResolver.class)
    public static class NoticeAfterLoads extends ShadowContentResolver {
        @Implementation
        @Override
        protected void notifyChange(Uri uri, ContentObserver observer, int flags) {
            long end = System.currentTimeMillis() + 20000;
            // After 20 seconds the notice is sent anyway, without failing.
            while (loading() && System.currentTimeMillis() < end) {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            super.notifyChange(uri, observer, flags);
        }

        private static boolean loading() {
            // Every thread counts, the caller's own too: a notice sent from inside a load waits
            // the full 20 seconds.
            for (StackTraceElement[] frames : Thread.getAllStackTraces().values()) {
                for (StackTraceElement frame : frames) {
                    if (frame.getClassName().equals("android.support.v4.content.CursorLoader") && frame.getMethodName().equals("loadInBackground")) return true;
                }
            }
            return false;
        }
    }

    /** Logs in through the app's own request, leaving on the device what log-in leaves. */
    public static void logIn(String email, String password) {
        // A one-element array, so the handler can hand its result to the waiting lambda.
        final Bundle[] result = new Bundle[1];
        // Bound to the main looper: the reply arrives only when until() idles it.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                result[0] = msg.getData();
            }
        };
        new Thread(new POST_Authentication(RuntimeEnvironment.getApplication(), handler, email, password)).start();
        until("log-in", () -> result[0] != null);
        // Any status other than "SUCCESS" fails the test.
        assertEquals("SUCCESS", result[0].getString("status"));
    }

    public static void logIn(Backend.User u) {
        logIn(u.email, u.password);
    }

    /** Number of rows the app's provider answers for a path under its authority. */
    public static int rows(String path) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse("content://it.selnenex.orabasta/" + path), null, null, null, null);
        try {
            // A null cursor counts as no rows.
            return c == null ? 0 : c.getCount();
        } finally {
            if (c != null) c.close();
        }
    }

    /** The texts of the visible text views under a view, one a line. */
    public static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // A view that is not visible hides its whole subtree, children included.
        if (v.getVisibility() != View.VISIBLE) return;
        // Empty texts are left out, so no blank lines appear.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), sb);
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity a, String path) throws Exception {
        View root = a.getWindow().getDecorView();
        // A window never laid out has zero size, which createBitmap rejects; 320 by 480 is used
        // then.
        Bitmap bm = Bitmap.createBitmap(root.getWidth() > 0 ? root.getWidth() : 320, root.getHeight() > 0 ? root.getHeight() : 480, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bm));
        // The folder of the path must exist, or FileOutputStream throws.
        try (FileOutputStream o = new FileOutputStream(path)) {
            // PNG is lossless, so the quality 100 is ignored.
            bm.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }
}
