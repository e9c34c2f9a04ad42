/*
 * Robolectric tests of the actions screens: the hub and its badges, the paged report list and a
 * report's web page, and the proposal list and a proposal's support button, each run against a
 * backend started before every test. The open helper resolves each intent through the manifest and
 * builds the named activity, so every screen is reached the way Android would reach it. Tests pass
 * conditions to Ui.until, read rows, drawables and dialogs back out of the views, and count the
 * backend's recorded requests to see when a page or a check was fetched.
 */
package it.selnenex.orabasta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;

import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.URL;
import java.text.DateFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ActionsTest {

    /**
     * Prefix of the app's intent actions; a screen name is appended to it, as in APP + "ACTIONS".
     */
    static final String APP = "it.selnenex.orabasta.";
    /**
     * Replaced in setUp before each test; the paging and sync checks count requests in this
     * backend's log.
     */
    Backend backend;

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so the request counts the tests compare come from the backend
        // started here.
        backend = Backend.start();
    }

    /**
     * Logs in a new user, checks both hub badges (9-plus for reports, 3 for proposals), then taps
     * each entry and builds the screen the hub started; the reports list must hold its first page
     * of 20 and the proposals list all 3, on screen.
     */
    @Test
    public void hubShowsNewBadgesAndOpensReportsAndProposals() {
        Ui.logIn(newUser());
        A_actions hub = open(new Intent(APP + "ACTIONS"));
        assertBadge(R.drawable.badge_9plus, hub.findViewById(R.id.a_actions__action_reports_badge));
        assertBadge(R.drawable.badge_3, hub.findViewById(R.id.a_actions__action_proposals_badge));
        hub.findViewById(R.id.a_actions__action_reports).performClick();
        // getNextStartedActivity returns the intent the click recorded; open builds that screen so
        // its list can load.
        ListView reports = open(shadowOf(hub).getNextStartedActivity()).findViewById(R.id.a_action_reports__list);
        hub.findViewById(R.id.a_actions__action_proposals).performClick();
        ListView proposals = open(shadowOf(hub).getNextStartedActivity()).findViewById(R.id.a_action_proposals__list);
        Ui.until("both lists", () -> reports.getCount() == 20 && proposals.getCount() == 3 && proposals.isShown());
    }

    @Test
    @Config(qualifiers = "h800dp") // a screen tall enough for more than 5 rows
    public void reportsPageOnScrollOpenAReportAndBadgesCountDown() {
        Ui.logIn(newUser());
        A_action_reports list = open(new Intent(APP + "ACTION_REPORTS"));
        ListView lv = list.findViewById(R.id.a_action_reports__list);
        // getChildCount() > 1 requires rows to be laid out, not only present in the adapter,
        // before row views are read.
        Ui.until("first page", () -> lv.getCount() == 20 && lv.getChildCount() > 1);
        View first = lv.getChildAt(0);
        assertEquals("Flight delays: the results", text(first, R.id.t_action_report__title));
        // The report's timestamp is formatted with the default date format, the same one the row
        // uses, so the check holds in any locale.
        assertEquals(DateFormat.getDateInstance().format(1769904000000L), text(first, R.id.t_action_report__date));
        assertEquals(View.VISIBLE, first.findViewById(R.id.t_action_report__notification_badge).getVisibility());
        // Only the first report carries its own icon; the second falls back to the default
        // drawable.
        assertNotEquals(R.drawable.default_action_report, drawableOf(first.findViewById(R.id.t_action_report__icon)));
        assertEquals(R.drawable.default_action_report, drawableOf(lv.getChildAt(1).findViewById(R.id.t_action_report__icon)));

        // How many times the first-page request has been made so far; the loop below stops as soon
        // as a scroll adds one more.
        int pages = backend.requests("GET /api/ActionReport?includeDeleted=true&startIndex=0&count=30").size();
        // Moves the selection down one row at a time, at most 20 rows, idling the main looper
        // after each so scroll callbacks run; it ends early once the logged count of that request
        // changes.
        for (int k = 0; k < 20 && backend.requests("GET /api/ActionReport?includeDeleted=true&startIndex=0&count=30").size() == pages; k++) {
            lv.setSelection(k);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After the second load the list holds 24 rows, the 20 of the first page plus 4 more.
        Ui.until("next page", () -> lv.getCount() == 24);

        lv.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Back at the top, clicking row 0 starts the screen of the first report.
        lv.performItemClick(lv.getChildAt(0), 0, lv.getItemIdAtPosition(0));
        WebView page = open(shadowOf(list).getNextStartedActivity()).findViewById(R.id.a_action_report__content);
        // getLastLoadDataWithBaseURL stays null until the activity hands the report's content to
        // the WebView.
        Ui.until("report page", () -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Airlines paid back 340 passengers"));

        // every report has now been sent: the home badge keeps the 3 proposals, the hub hides its
        // reports badge and the list marks nothing as new any more
        ImageView home = Ui.track(Robolectric.buildActivity(A_home.class)).setup().get().findViewById(R.id.a_home__our_actions_badge);
        Ui.until("home badge", () -> drawableOf(home) == R.drawable.badge_3);
        A_actions hub = open(new Intent(APP + "ACTIONS"));
        assertEquals(View.INVISIBLE, hub.findViewById(R.id.a_actions__action_reports_badge).getVisibility());
        // The cast fixes open's type parameter to Activity so findViewById can be called on the
        // result.
        ListView again = ((Activity) open(new Intent(APP + "ACTION_REPORTS"))).findViewById(R.id.a_action_reports__list);
        Ui.until("reports no longer new", () -> again.getChildCount() > 0
                && again.getChildAt(0).findViewById(R.id.t_action_report__notification_badge).getVisibility() == View.INVISIBLE);
    }

    /**
     * Checks the end-of-list trigger alone: after settling the list still holds 20 rows, and only
     * selecting the last one, index 19, brings it to 24.
     */
    @Test
    public void reportsLoadTheNextPageWhenScrolledToTheListsEnd() {
        Ui.logIn(newUser());
        ListView lv = ((Activity) open(new Intent(APP + "ACTION_REPORTS"))).findViewById(R.id.a_action_reports__list);
        Ui.until("first page", () -> lv.getCount() == 20 && lv.getChildCount() > 1);
        // Settling before the first assert shows that showing the first page does not by itself
        // fetch a second one.
        Ui.settle();
        assertEquals(20, lv.getCount());
        lv.setSelection(19);
        Ui.settle();
        assertEquals(24, lv.getCount());
    }

    @Test
    public void supportAsksToLogInWhenLoggedOutThenSupportAndWithdraw() {
        // No log-in here: the proposal list loads for a logged-out user.
        A_action_proposals list = open(new Intent(APP + "ACTION_PROPOSALS"));
        ListView lv = list.findViewById(R.id.a_action_proposals__list);
        Ui.until("proposals", () -> lv.getCount() == 3 && lv.getChildCount() == 3);
        // The first proposal shows 41 supporters and its timestamp in the default date format.
        assertEquals("41", text(lv.getChildAt(0), R.id.t_action_proposal__number_followers));
        assertEquals(DateFormat.getDateInstance().format(1772323200000L), text(lv.getChildAt(0), R.id.t_action_proposal__date));
        lv.performItemClick(lv.getChildAt(0), 0, lv.getItemIdAtPosition(0));
        A_action_proposal p = open(shadowOf(list).getNextStartedActivity());
        Ui.until("proposal page", () -> text(p, R.id.a_action_proposal__number_followers).equals("41"));
        p.findViewById(R.id.a_action_proposal__support).performClick();
        // Answering yes to the dialog raised by Support starts the log-in screen and finishes the
        // proposal.
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent login = shadowOf(p).getNextStartedActivity();
        assertEquals(APP + "LOGIN", login.getAction());
        // The log-in intent names its origin and, used below, the proposal's rid.
        assertEquals("action_proposal", login.getStringExtra("origin"));
        assertTrue(p.isFinishing());

        // log-in succeeds; the log-in screen then returns to the proposal it was given
        Ui.logIn(newUser());
        // Opens the proposal by the rid the log-in intent carried, as the log-in screen would
        // after success.
        A_action_proposal back = open(new Intent(APP + "ACTION_PROPOSAL").putExtra("rid", login.getIntExtra("rid", 0)));
        TextView count = back.findViewById(R.id.a_action_proposal__number_followers);
        Ui.until("proposal page", () -> count.getText().toString().equals("41"));
        // With the next support request dropped by the backend, the first click leaves the count
        // at 41 and the progress dialog closed.
        backend.drop("POST /api/SupportActionProposal");
        back.findViewById(R.id.a_action_proposal__support).performClick();
        Ui.settle();
        assertFalse("the spinner closes", ShadowDialog.getLatestDialog().isShowing());
        assertEquals("41", count.getText().toString());
        back.findViewById(R.id.a_action_proposal__support).performClick();
        // The second click succeeds: the count rises to 42 and the button now offers to withdraw.
        Ui.until("supported", () -> count.getText().toString().equals("42") && text(back, R.id.a_action_proposal__support).equals("Withdraw support"));
        // serverSupports(0) reads the first proposal's count straight from the server, so the
        // change is checked on both sides.
        assertEquals(42, serverSupports(0));
        back.findViewById(R.id.a_action_proposal__support).performClick();
        Ui.until("withdrawn", () -> count.getText().toString().equals("41") && text(back, R.id.a_action_proposal__support).equals("Support"));
        assertEquals(41, serverSupports(0));

        // a logged-in sync brings the server's counts but marks only the opened proposal viewed
        int checks = backend.requests("GET /api/IsActionProposalSupported?actionProposalId=3").size();
        open(new Intent(APP + "ACTION_PROPOSALS"));
        Ui.until("sync", () -> backend.requests("GET /api/IsActionProposalSupported?actionProposalId=3").size() > checks);
        // Column 6 of the first 20 stored proposals, read in provider order; only the opened
        // proposal's row holds 1.
        assertEquals("1,0,0", column("action_proposals?startIndex=0&count=20", 6));
    }

    @Test
    public void noNetworkAndUnconfirmedRegistrationAreTold() {
        Backend.User u = newUser();
        Ui.logIn(u);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the app see no connection; the original info is kept to
        // restore it below.
        shadowOf(cm).setActiveNetworkInfo(null);
        open(new Intent(APP + "ACTION_REPORTS"));
        Ui.until("no network dialog", () -> dialogSays(R.string.common__no_network_connection));
        // Clears the recorded dialogs so the next wait can't match the first no-network dialog.
        ShadowAlertDialog.reset();
        A_action_proposal p = open(new Intent(APP + "ACTION_PROPOSAL").putExtra("rid", 1));
        p.findViewById(R.id.a_action_proposal__support).performClick();
        Ui.until("no network dialog", () -> dialogSays(R.string.common__no_network_connection));

        shadowOf(cm).setActiveNetworkInfo(online);
        // The backend user becomes unconfirmed, so with the network back the proposal list shows
        // the unconfirmed-registration dialog.
        u.confirmed = false;
        A_action_proposals list = open(new Intent(APP + "ACTION_PROPOSALS"));
        Ui.until("not confirmed dialog", () -> dialogSays(R.string.a_login__you_did_not_confirm_your_registration));
        // The negative answer removes the stored user row and sends the app to the home screen.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, Ui.rows("user"));
        assertEquals(A_home.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingBeforeTheNoNetworkAnswerShowsNoDialog() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        for (String screen : new String[] {"ACTION_REPORTS", "ACTION_PROPOSALS"}) {
            Intent i = new Intent(APP + screen);
            // Resolves the screen class through the manifest as open does, but builds it step by
            // step so it can leave before the main looper runs.
            Class<? extends Activity> cls = Class.forName(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(i, 0).activityInfo.name).asSubclass(Activity.class);
            // the answer waits on the main looper, which create, start and resume leave still
            Ui.track(Robolectric.buildActivity(cls, i)).create().start().resume().get().onBackPressed();
            // Settling after back lets the pending no-network answer run; a screen that is leaving
            // must show no alert dialog.
            Ui.settle();
            assertNull(screen, ShadowAlertDialog.getLatestAlertDialog());
        }
    }

    // ---- helpers ------------------------------------------------------------------------------

    Backend.User newUser() {
        // System.nanoTime keeps each e-mail distinct, so several users can be added in one test.
        return backend.addUser("actions" + System.nanoTime() + "@example.org", "pass-word", "Acting", true);
    }

    /** Starts the activity the manifest names for the intent, as Android does. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent i) {
        // resolveActivity matches the intent against the manifest; an intent no activity takes
        // leaves a null here and the test fails.
        String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(i, 0).activityInfo.name;
        try {
            // setup runs create, start, postCreate, resume and visible; every built controller
            // goes through Ui.track.
            return Ui.track(Robolectric.buildActivity((Class<T>) Class.forName(name), i)).setup().get();
        } catch (ClassNotFoundException e) {
            // A manifest name with no loadable class fails the test as an assertion.
            throw new AssertionError(e);
        }
    }

    static String text(Object parent, int id) {
        // Takes either an activity or a view as the parent, so whole screens and list rows share
        // one helper.
        View v = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    static int drawableOf(View v) {
        ImageView iv = (ImageView) v;
        // 0 for an empty ImageView, otherwise the resource id Robolectric recorded when the
        // drawable was created, which is what the badge checks compare.
        return iv.getDrawable() == null ? 0 : shadowOf(iv.getDrawable()).getCreatedFromResId();
    }

    static void assertBadge(int drawable, View badge) {
        // Checks visibility as well as the image, since a hidden badge can still hold a drawable.
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals(drawable, drawableOf(badge));
    }

    static void answer(int button) {
        // Clicks a button of the newest alert dialog and idles the main looper so its handler
        // runs; throws if no alert dialog has been shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean dialogSays(int message) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // True only for a dialog that is still showing and whose message equals the given string
        // resource.
        return d != null && d.isShowing() && RuntimeEnvironment.getApplication().getString(message).equals(shadowOf(d).getMessage().toString());
    }

    /** The values of one column of the provider's rows, comma separated. */
    static String column(String path, int col) {
        StringBuilder sb = new StringBuilder();
        // Queries the app's content provider by path; rows are read in the order it returns them
        // and the cursor is closed by try-with-resources.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse("content://it.selnenex.orabasta/" + path), null, null, null, null)) {
            while (c.moveToNext()) sb.append(sb.length() > 0 ? "," : "").append(c.getString(col));
        }
        return sb.toString();
    }

    /** The support count the server gives a proposal, by its place in the list. */
    static int serverSupports(int index) {
        // Reads the proposal list from the backend over HTTP; any failure, in reading or parsing,
        // becomes an AssertionError.
        try (InputStreamReader in = new InputStreamReader(new URL(Backend.BASE + "/api/ActionProposal").openStream())) {
            return JsonParser.parseReader(in).getAsJsonArray().get(index).getAsJsonObject().get("NbrOfTimesSupported").getAsInt();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
