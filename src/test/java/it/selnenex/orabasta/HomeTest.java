/*
 * Drives the home activity under Robolectric against a backend started before each test, and
 * checks how the grid of cells changes with the log-in state. Logged out, the log-in button shows,
 * cell 5 is hidden and the actions block sits in cell 2. Logged in, the log-in button hides, the
 * settings block sits in cell 6 and notification counts turn into badge images. The logout test
 * keeps one home activity and moves it through pause, stop, restart and resume around a settings
 * activity.
 */
package it.selnenex.orabasta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import backend.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    Backend backend;

    @Before
    public void setUp() throws Exception {
        // Started before every test. Request counts are still read relative to a value taken
        // within the test, not assumed to begin at zero.
        backend = Backend.start();
    }

    @Test
    public void startShowsLoggedOutGridAfterStartUpRequests() {
        A_home a = Ui.track(Robolectric.buildActivity(A_home.class)).setup().get();
        // The grid is checked only once three category rows are stored and the lawyers data is in,
        // which the start-up requests provide.
        Ui.until("categories and lawyers data", () -> Ui.rows("defendant_categories") == 3 && StartApp.lawyersData());
        assertEquals(View.VISIBLE, a.findViewById(R.id.a_home__log_in).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.a_home__cell_5).getVisibility());
        assertEquals(a.findViewById(R.id.a_home__cell_2), a.findViewById(R.id.a_home__block_actions).getParent());
        assertEquals(View.VISIBLE, a.findViewById(R.id.a_home__more_information).getVisibility());
        // Only two of the three stored categories have help.
        assertEquals(2, Ui.rows("defendant_categories/help"));
    }

    @Test
    public void makeComplaintLoggedOutAsksToLogInAndCancelCloses() {
        A_home a = Ui.track(Robolectric.buildActivity(A_home.class)).setup().get();
        a.findViewById(R.id.a_home__make_complaint).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper lets the dismissal run before the test checks that the dialog
        // closed and that no activity was started.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void loggedInHomeShowsBadgesFromNotificationCounts() {
        // Logging in before the activity is built makes it come up in the logged-in layout.
        Ui.logIn("marco.verdi@example.org", "marco-pass");

        // Counting notification requests first lets the wait below require a fresh fetch made by
        // this activity.
        int before = backend.requests("GET /api/Notification").size();
        A_home a = Ui.track(Robolectric.buildActivity(A_home.class)).setup().get();
        ImageView badge = (ImageView) a.findViewById(R.id.a_home__our_actions_badge);
        Ui.until("notifications", () -> backend.requests("GET /api/Notification").size() > before && badge.getVisibility() == View.VISIBLE);
        // The badge is identified by the resource its drawable was created from, the 9-plus image.
        assertEquals(R.drawable.badge_9plus, shadowOf(badge.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, a.findViewById(R.id.a_home__log_in).getVisibility());
        assertEquals(a.findViewById(R.id.a_home__cell_6), a.findViewById(R.id.a_home__block_settings).getParent());
        // The badge is INVISIBLE rather than GONE, so it is hidden but still takes its place in
        // the layout.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.a_home__my_activities_badge).getVisibility());
    }

    @Test
    public void backHomeAfterLoggingOutInSettingsShowsTheLoggedOutGrid() {
        Ui.logIn("marco.verdi@example.org", "marco-pass");
        // The controller is kept so that this same activity instance can later be restarted and
        // resumed.
        ActivityController<A_home> c = Ui.track(Robolectric.buildActivity(A_home.class)).setup();
        A_home a = c.get();
        Ui.settle();
        a.findViewById(R.id.a_home__settings).performClick();
        Intent settings = shadowOf(a).getNextStartedActivity();
        // Pausing and stopping home puts it in the background while settings is in front.
        c.pause().stop();
        A_settings s = Ui.track(Robolectric.buildActivity(A_settings.class, settings)).setup().get();
        s.findViewById(R.id.a_settings__logout).performClick();
        // Confirms the logout dialog; idling then lets the logout run so that settings finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(s.isFinishing());
        c.restart().resume(); // Back from the home screen the log-out started returns to this one
        Ui.settle();
        // The same activity instance, now resumed, must show the logged-out grid again.
        assertEquals(View.VISIBLE, a.findViewById(R.id.a_home__log_in).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.a_home__cell_5).getVisibility());
        assertEquals(a.findViewById(R.id.a_home__cell_2), a.findViewById(R.id.a_home__block_actions).getParent());
    }
}
