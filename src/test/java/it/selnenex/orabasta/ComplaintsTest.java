/*
 * Robolectric tests for browsing complaints: the recent, most-supported and nearby lists with
 * paging and filters, the filter screen with name suggestions and nearby places, a complaint's
 * page with comments, support, abuse reports, sharing and deletion, and posting a comment. The
 * four shadows registered on the class let the real TabHost run and start each tab's screen, with
 * TabScreens holding the one current tab controller and following the host's pause and resume.
 * Each test creates complaints, supporters and comments through the complaints API of the backend
 * started before it, walks the screens through the intents they start, and checks views, stored
 * provider rows, preferences and the backend's request log.
 */
package it.selnenex.orabasta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import backend.Backend;
import backend.ComplaintsApi;
import backend.ComplaintsApi.Complaint;

import com.daltetra.mcmsdk.controllers.Tracker;

import it.selnenex.orabasta.rest.GET_Complaints;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewGroup;

/** Browsing complaints (issue 5): lists, filters, a complaint's page, comments. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ComplaintsTest.RealTabHost.class, ComplaintsTest.RealTabSpec.class, ComplaintsTest.RealTabActivity.class, ComplaintsTest.TabScreens.class})
public class ComplaintsTest {

    // Robolectric fakes tab hosts and never starts a tab's screen: these let the real TabHost run,
    // and start each tab's screen as LocalActivityManager does, in step with the host's lifecycle.
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    // Empty, like RealTabHost: it replaces Robolectric's own TabSpec shadow, so the spec's real
    // methods run.
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    // Registered in place of Robolectric's TabActivity shadow; extending ShadowActivityGroup keeps
    // the activity-group shadow behaviour underneath.
    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivityGroup {
    }

    // Handles a tab host's local activities: it keeps only the latest tab screen's controller and
    // whether the host is resumed, state its four methods share.
    @Implements(LocalActivityManager.class)
    public static class TabScreens {
        /**
         * Controller of the tab screen started last; starting another only pauses this one.
         */
        ActivityController<? extends Activity> current;
        /**
         * Follows the host: set by dispatchResume, cleared by dispatchPause, and read when a new
         * tab starts.
         */
        boolean resumed;

        @Implementation
        protected Window startActivity(String id, Intent intent) throws Exception {
            // Pauses the shown screen only when it is resumed, so a screen is never paused twice.
            if (current != null && resumed) current.pause();
            // Builds the activity the manifest names for the tab's intent and takes it through
            // create, start and postCreate; resume follows only when the host is already resumed,
            // otherwise dispatchResume does it.
            current = Ui.track(Robolectric.buildActivity(Class.forName(screen(intent)).asSubclass(Activity.class), intent)).create().start().postCreate(null);
            if (resumed) current.resume();
            // TabHost shows the decor view of the returned window as the tab's content.
            return current.get().getWindow();
        }

        @Implementation
        protected Activity getCurrentActivity() {
            // null before any tab has been started.
            return current == null ? null : current.get();
        }

        @Implementation
        protected void dispatchResume() {
            resumed = true;
            // A host with no tab yet only records the state; the first tab then resumes as it
            // starts.
            if (current != null) current.resume();
        }

        @Implementation
        protected void dispatchPause(boolean finishing) {
            resumed = false;
            // The finishing flag is not used: the current tab is paused either way.
            if (current != null) current.pause();
        }
    }

    Backend backend;
    ComplaintsApi api;
    // Static, so it keeps counting across the tests of the class; user() uses it to make each
    // e-mail and nickname distinct.
    static int users;
    @Before
    public void setUp() throws Exception {
        backend = Backend.start();
        // The complaints API in ComplaintsApi.current after start; tests create complaints,
        // supporters and comments on it directly.
        api = ComplaintsApi.current;
        // the tracking library reports the app's start once, from its own start-up thread
        Ui.until("tracking start-up", () -> Tracker.getInstance(RuntimeEnvironment.getApplication()).ismAaidSended());
    }

    // ---- helpers ----------------------------------------------------------------------------

    static String screen(Intent intent) {
        // The class name the manifest gives the activity matching the intent; used to build tab
        // screens and to check what a screen started.
        return RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
    }

    Backend.User user(String name) {
        return backend.addUser(name + (++users) + "@example.org", "pw", name + users, true);
    }

    /** Home, once its start-up requests and loads have settled: each categories write reloads the spinners. */
    static A_home home() {
        A_home home = Ui.track(Robolectric.buildActivity(A_home.class)).setup().get();
        Ui.settle();
        return home;
    }

    /** Opens the screen the activity started last, as Android would. */
    static <T extends Activity> ActivityController<T> open(Activity from, Class<T> cls) {
        // Fails unless the last started intent resolves to the expected class, then builds that
        // class with the same intent so its extras reach the screen.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", i);
        assertEquals(cls.getName(), screen(i));
        return Ui.track(Robolectric.buildActivity(cls, i)).setup();
    }

    static ListView list(TabActivity host) {
        // The list of whichever screen the tab host holds as current; after a tab click this is
        // the tab's newly started screen.
        return (ListView) host.getLocalActivityManager().getCurrentActivity().findViewById(R.id.a_complaints_list__list);
    }

    static List<Long> rids(ListView lv) {
        List<Long> out = new ArrayList<>();
        // Column 1 of each row's cursor is read as the complaint's rid, for every adapter position
        // whether laid out or not.
        for (int i = 0; i < lv.getCount(); i++) out.add(((Cursor) lv.getItemAtPosition(i)).getLong(1));
        return out;
    }

    /** Taps the row of a complaint. */
    static void tap(ListView lv, long rid) {
        // Waits for the rid among the loaded rows, scrolls to it, then waits for its view; the
        // child index is the position minus the first visible one, e.g. position 25 with 20 first
        // visible is child 5.
        Ui.until("row " + rid, () -> rids(lv).contains(rid));
        int i = rids(lv).indexOf(rid);
        lv.setSelection(i);
        Ui.until("row laid out", () -> lv.getChildAt(i - lv.getFirstVisiblePosition()) != null);
        lv.performItemClick(lv.getChildAt(i - lv.getFirstVisiblePosition()), i, lv.getItemIdAtPosition(i));
    }

    /** From the home screen to a complaint's page, through the most recent complaints. */
    static ActivityController<A_complaint> complaint(long rid) {
        // Goes through home and all complaints and taps the row in the first tab, so the complaint
        // page gets the intent the list itself sends.
        A_home home = home();
        home.findViewById(R.id.a_home__all_complaints).performClick();
        A_all_complaints all = open(home, A_all_complaints.class).get();
        tap(list(all), rid);
        return open(all.getLocalActivityManager().getCurrentActivity(), A_complaint.class);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static int image(View root, int id) {
        // Resource id the ImageView's drawable was created from; a view without a drawable makes
        // the shadow lookup fail.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static AlertDialog dialog() {
        // Progress dialogs are AlertDialogs too, so they are skipped and only a question or
        // message dialog is returned.
        Ui.until("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(AlertDialog d, int button) {
        // Waiting until it has closed keeps a later dialog() call from returning this same dialog.
        d.getButton(button).performClick();
        Ui.until("dialog closed", () -> !d.isShowing());
    }

    static void setPosition(double lat, double lon) {
        Context app = RuntimeEnvironment.getApplication();
        // Grants both location permissions, then gives the GPS, network and passive providers the
        // same last known position stamped with the current time, so any provider the app reads
        // yields it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (String p : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
            Location l = new Location(p);
            l.setLatitude(lat);
            l.setLongitude(lon);
            l.setTime(System.currentTimeMillis());
            shadowOf(lm).setLastKnownLocation(p, l);
        }
    }

    /** An app on the device that takes Facebook shares. */
    static ComponentName installFacebook() throws Exception {
        // Registers an activity in the sharing app's package with a default-category filter for
        // its platform action, so share intents for that action resolve to it.
        ComponentName facebook = new ComponentName("com.facebook.katana", "com.facebook.katana.ProxyAuth");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(facebook);
        IntentFilter share = new IntentFilter("com.facebook.platform.PLATFORM_ACTIVITY");
        share.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(facebook, share);
        return facebook;
    }

    // ---- jobs -------------------------------------------------------------------------------

    @Test
    public void allComplaintsByDateBySupportsAndNearbyPageByPage() {
        // 21 complaints are one more than a first page of 20; the last one created gets two
        // supporters so it can head the most-supported tab.
        Backend.User u = user("lister"), fan1 = user("fan"), fan2 = user("fan");
        Complaint popular = null;
        // Every complaint uses the same arguments 3 and 31L, which the row check below shows as
        // the subject "Lost luggage".
        for (int i = 0; i < 21; i++) popular = api.create(u, "Paging Shop " + i, 3, 31L, null, "Bag number " + i + " never arrived.", "Gate " + i, null, null);
        popular.supporters.add(fan1.id);
        popular.supporters.add(fan2.id);
        A_home home = home();
        home.findViewById(R.id.a_home__all_complaints).performClick();
        A_all_complaints all = open(home, A_all_complaints.class).get();
        // Filters start off, shown by the filters_off icon in the tab host's window.
        assertEquals(R.drawable.filters_off, image(all.getWindow().getDecorView(), R.id.filters));

        ListView recent = list(all);
        Ui.until("first page", () -> recent.getCount() == 20 && recent.getChildCount() > 0);
        Complaint first = null;
        // Finds the API complaint whose id heads the list, to compare its date, place and
        // description with the row.
        for (Complaint c : api.complaints) if (c.id == rids(recent).get(0)) first = c;
        View row = recent.getChildAt(0);
        assertTrue(text(row, R.id.t_complaint__defendant).startsWith("Paging Shop "));
        assertEquals("Lost luggage", text(row, R.id.t_complaint__subject));
        assertEquals(u.nickname, text(row, R.id.t_complaint__plaintiff));
        // The row shows the created time in the default date format followed by the place in
        // brackets.
        assertEquals(DateFormat.getDateInstance().format(first.created) + " (" + first.place + ")", text(row, R.id.t_complaint__date));
        assertEquals(first.description, text(row, R.id.t_complaint__teaser));
        assertEquals("0", text(row, R.id.t_complaint__number_comments));
        assertEquals(R.drawable.default_avatar, image(row, R.id.t_complaint__plaintiff_forum_image));
        // Each poll scrolls to the last row until a second page arrives; exactly one request for
        // startIndex 20 must have been made.
        Ui.until("next page", () -> {
            recent.setSelection(recent.getCount() - 1);
            return recent.getCount() > 20;
        });
        assertEquals(1, backend.requests("GET /api/Complaints?startIndex=20&count=20&sortingStrategy=0&").size());

        // Tab 1 sorts by support: the complaint with two supporters comes first and shows 2.
        all.getTabWidget().getChildTabViewAt(1).performClick();
        ListView supported = list(all);
        Ui.until("most supported", () -> supported.getCount() > 0 && supported.getChildCount() > 0);
        assertEquals(popular.id, (long) rids(supported).get(0));
        assertEquals("2", text(supported.getChildAt(0), R.id.t_complaint__number_followers));

        // With no position known, the nearby tab asks whether GPS is on; the positive answer
        // finishes that tab's screen.
        all.getTabWidget().getChildTabViewAt(2).performClick();
        AlertDialog noPosition = dialog();
        assertEquals(all.getString(R.string.a_complaints_list__is_your_gps_activated), shadowOf(noPosition).getMessage().toString());
        press(noPosition, DialogInterface.BUTTON_POSITIVE);
        assertTrue(all.getLocalActivityManager().getCurrentActivity().isFinishing());

        // Once a position is set, switching to tab 0 and back starts the nearby screen again,
        // since the previous one finished.
        setPosition(45.4642, 9.1900);
        all.getTabWidget().getChildTabViewAt(0).performClick();
        all.getTabWidget().getChildTabViewAt(2).performClick();
        ListView nearby = list(all);
        Ui.until("nearby", () -> nearby.getCount() > 0 && nearby.getChildCount() > 0);
        // Complaint 101, already held by the backend, comes first at 0 m; the request carries the
        // coordinates, 9.1900 printed by Java as 9.19.
        assertEquals(101L, (long) rids(nearby).get(0));
        assertEquals("TeleNord (0 m)", text(nearby.getChildAt(0), R.id.t_complaint__defendant));
        assertTrue(backend.requests("GET /api/Complaints?startIndex=0&count=20&sortingStrategy=2&latitude=45.4642&longitude=9.19").size() > 0);
    }

    @Test
    public void myActivitiesShowMyComplaintsAndTheOnesISupportOnlyWhenLoggedIn() {
        // Logged out, My activities finishes at once and starts the home action.
        ActivityController<A_my_activities> out = Ui.track(Robolectric.buildActivity(A_my_activities.class)).setup();
        assertTrue(out.get().isFinishing());
        assertEquals("it.selnenex.orabasta.HOME", shadowOf((Activity) out.get()).getNextStartedActivity().getAction());

        Backend.User me = user("mine"), other = user("other");
        Complaint mine = api.create(me, "My Bank", 1, 12L, null, "My card was blocked for a week.", "", null, null);
        Complaint theirs = api.create(other, "Their Airline", 3, 31L, null, "Their bag was lost.", "", null, null);
        theirs.supporters.add(me.id);
        api.addComment(other, mine, "Same thing happened to me.");
        Ui.logIn(me);
        A_home home = home();
        home.findViewById(R.id.a_home__my_activities).performClick();
        A_my_activities my = open(home, A_my_activities.class).get();
        ListView created = list(my);
        // The first tab must list only my complaint, with its notification badge visible.
        Ui.until("my complaints, updated", () -> rids(created).equals(List.of(mine.id)) && created.getChildCount() > 0
                && created.getChildAt(0).findViewById(R.id.t_complaint__notification_badge).getVisibility() == View.VISIBLE);
        my.getTabWidget().getChildTabViewAt(1).performClick();
        ListView supported = list(my);
        Ui.until("complaints I support", () -> rids(supported).equals(List.of(theirs.id)));
    }

    // Receivers for "start_loading" must number exactly one while a tab host is shown and none
    // once it is destroyed, both for a single visit and after repeated trips away.
    @Test
    public void tabScreensHoldOneLoadingReceiverWhileShownAndNoneOnceLeft() {
        Ui.logIn(user("tabs"));
        A_home home = home();
        home.findViewById(R.id.a_home__all_complaints).performClick();
        ActivityController<A_all_complaints> all = open(home, A_all_complaints.class);
        assertEquals(1, loadingReceivers());
        // Back, then the remaining lifecycle down to destroy, in the order Android runs it.
        all.get().onBackPressed();
        all.pause().stop().destroy();
        assertEquals(0, loadingReceivers());

        home.findViewById(R.id.a_home__my_activities).performClick();
        ActivityController<A_my_activities> my = open(home, A_my_activities.class);
        // the user goes to another screen and comes back, twice
        for (int k = 0; k < 2; k++) my.pause().stop().restart().start().resume();
        assertEquals(1, loadingReceivers());
        my.get().onBackPressed();
        my.pause().stop().destroy();
        assertEquals(0, loadingReceivers());
    }

    static int loadingReceivers() {
        // Counts the application's registered receivers whose filters match the "start_loading"
        // action.
        return shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("start_loading")).size();
    }

    @Test
    public void filtersNarrowTheListsUntilResetAndTakeANearbyPlace() {
        A_home home = home();
        home.findViewById(R.id.a_home__all_complaints).performClick();
        ActivityController<A_all_complaints> all = open(home, A_all_complaints.class);
        // The host is paused before the filters screen is built, the order Android uses when one
        // screen covers another.
        all.get().findViewById(R.id.filters).performClick();
        all.pause();
        ActivityController<A_filters> filters = open(all.get(), A_filters.class);
        A_filters f = filters.get();
        f.findViewById(R.id.a_filters__checkbox).performClick();
        AutoCompleteTextView name = (AutoCompleteTextView) f.findViewById(R.id.a_filters__organization_name);
        // The name field is given window focus and view focus, and the test waits for both before
        // typing.
        filters.windowFocusChanged(true);
        name.requestFocus();
        Ui.until("focus", () -> name.hasWindowFocus() && name.hasFocus());
        name.setText("Banca d");
        // A prefix containing a space must still give its single suggestion; "Tele" then gives
        // two.
        Ui.until("suggestions for a prefix with a space", () -> name.getAdapter().getCount() == 1);
        name.setText("Tele");
        Ui.until("suggestions", () -> name.getAdapter().getCount() == 2);
        // Robolectric keeps the window's visibility at GONE, so the view leaves its drop-down shut
        if (!name.isPopupShowing()) name.showDropDown();
        // The drop-down's list is the content view of the latest popup window Robolectric
        // recorded.
        ListView suggestions = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        Ui.until("suggestions shown", () -> suggestions.getChildCount() == 2);
        assertEquals("TeleNord", ((TextView) suggestions.getChildAt(1)).getText().toString());
        // Picking the second suggestion fills the name and selects the defendant's category, which
        // offers three subjects.
        suggestions.performItemClick(suggestions.getChildAt(1), 1, suggestions.getItemIdAtPosition(1));
        assertEquals("TeleNord", name.getText().toString());
        Spinner category = (Spinner) f.findViewById(R.id.a_filters__category), subject = (Spinner) f.findViewById(R.id.a_filters__subject);
        Ui.until("category of the defendant", () -> "Telephone companies".equals(String.valueOf(category.getSelectedItem())) && subject.getCount() == 3);
        Ui.settle();
        // Subject index 1 is "Unrequested services"; settling before and after lets the spinners'
        // callbacks run.
        subject.setSelection(1);
        Ui.settle();
        assertEquals("Unrequested services", String.valueOf(subject.getSelectedItem()));
        f.findViewById(R.id.a_filters__apply_filters).performClick();
        // Applying finishes the screen and stores the picked defendant's rid, 3, in the "filters"
        // preferences.
        assertTrue(f.isFinishing());
        assertEquals(3, f.getSharedPreferences("filters", 0).getInt("selected_defendant_rid", 0));
        // Resuming the host shows the filters_on icon and a list narrowed to complaint 101; the
        // request carries the defendant name and the category and subject ids.
        all.resume();
        assertEquals(R.drawable.filters_on, image(all.get().getWindow().getDecorView(), R.id.filters));
        Ui.until("filtered list", () -> rids(list(all.get())).equals(List.of(101L)));
        assertTrue(backend.requests("GET /api/Complaints?startIndex=0&count=20&sortingStrategy=0&defendantName=TeleNord&categoryId=2&complaintSubjectId=21&").size() > 0);

        all.get().findViewById(R.id.filters).performClick();
        all.pause();
        f = open(all.get(), A_filters.class).get();
        // Reset then apply clears the filters, and after resuming the whole list, more than one
        // row, comes back.
        f.findViewById(R.id.a_filters__reset_filters).performClick();
        f.findViewById(R.id.a_filters__apply_filters).performClick();
        all.resume();
        Ui.until("whole list", () -> list(all.get()).getCount() > 1);

        // With a position set, the filters screen starts the place picker for a result.
        setPosition(45.4642, 9.1900);
        all.get().findViewById(R.id.filters).performClick();
        f = open(all.get(), A_filters.class).get();
        f.findViewById(R.id.a_filters__select_defendant_fs).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(f).getNextStartedActivityForResult();
        assertEquals(A_select_defendant_fs.class.getName(), screen(pick.intent));
        // The picker is built from a copy of the intent the filters screen asked for.
        A_select_defendant_fs places = Ui.track(Robolectric.buildActivity(A_select_defendant_fs.class, new Intent(pick.intent))).setup().get();
        ListView venues = (ListView) places.findViewById(R.id.a_select_defendant_fs__list);
        // Five places lie around the set position, the first shown by its name.
        Ui.until("places nearby", () -> venues.getCount() == 5 && venues.getChildCount() > 0);
        assertEquals("Bar Duomo", ((TextView) venues.getChildAt(0)).getText().toString());
        // Picking place 1 finishes the picker; its result is handed back to the filters screen,
        // which writes the place's name into the name field.
        venues.performItemClick(venues.getChildAt(1), 1, 1);
        assertTrue(places.isFinishing());
        shadowOf(f).receiveResult(pick.intent, shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
        assertEquals("TeleNord shop Cordusio", ((EditText) f.findViewById(R.id.a_filters__organization_name)).getText().toString());
    }

    // A place picked after a suggested defendant takes its place: the stored name is the place's
    // and the stored defendant rid is 0.
    @Test
    public void filtersTakeAPlaceAfterAPickedDefendant() {
        setPosition(45.4642, 9.1900);
        // Called only so home's start-up loads settle; the home screen itself is not used.
        home();
        // The filters screen is built directly, without a tab host behind it.
        ActivityController<A_filters> filters = Ui.track(Robolectric.buildActivity(A_filters.class)).setup();
        A_filters f = filters.get();
        Ui.settle();
        f.findViewById(R.id.a_filters__checkbox).performClick();
        AutoCompleteTextView name = (AutoCompleteTextView) f.findViewById(R.id.a_filters__organization_name);
        filters.windowFocusChanged(true);
        name.requestFocus();
        Ui.until("focus", () -> name.hasWindowFocus() && name.hasFocus());
        name.setText("Tele");
        Ui.until("suggestions", () -> name.getAdapter().getCount() == 2);
        if (!name.isPopupShowing()) name.showDropDown();
        ListView suggestions = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        Ui.until("suggestions shown", () -> suggestions.getChildCount() == 2);
        suggestions.performItemClick(suggestions.getChildAt(1), 1, suggestions.getItemIdAtPosition(1));
        Ui.settle();
        f.findViewById(R.id.a_filters__select_defendant_fs).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(f).getNextStartedActivityForResult();
        A_select_defendant_fs places = Ui.track(Robolectric.buildActivity(A_select_defendant_fs.class, new Intent(pick.intent))).setup().get();
        ListView venues = (ListView) places.findViewById(R.id.a_select_defendant_fs__list);
        Ui.until("places nearby", () -> venues.getCount() == 5 && venues.getChildCount() > 0);
        venues.performItemClick(venues.getChildAt(0), 0, 0);
        shadowOf(f).receiveResult(pick.intent, shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
        f.findViewById(R.id.a_filters__apply_filters).performClick();
        assertEquals("Bar Duomo", f.getSharedPreferences("filters", 0).getString("selected_defendant_name", ""));
        assertEquals(0, f.getSharedPreferences("filters", 0).getInt("selected_defendant_rid", 0));
    }

    // A later position must reload the places: five around the first position, one around the
    // second.
    @Test
    public void placesFollowALaterPositionWithFewerPlacesNearby() {
        setPosition(45.4642, 9.1900);
        A_select_defendant_fs places = Ui.track(Robolectric.buildActivity(A_select_defendant_fs.class, new Intent("it.selnenex.orabasta.SELECT_DEFENDANT_FS"))).setup().get();
        ListView venues = (ListView) places.findViewById(R.id.a_select_defendant_fs__list);
        Ui.until("places nearby", () -> venues.getCount() == 5);
        Ui.settle();
        LocationManager lm = (LocationManager) places.getSystemService(Context.LOCATION_SERVICE);
        // Every provider the manager lists reports the new location, so the update reaches the
        // screen whichever provider it listens to.
        for (String p : lm.getAllProviders()) {
            Location fiumicino = new Location(p);
            fiumicino.setLatitude(41.8003);
            fiumicino.setLongitude(12.2389);
            shadowOf(lm).simulateLocation(fiumicino);
        }
        Ui.settle();
        assertEquals(1, venues.getCount());
        assertEquals("Volare Air desk Fiumicino", ((TextView) venues.getChildAt(0)).getText().toString());
    }

    // A nearby list built straight from its intent registers itself for location updates and must
    // be gone from the listeners once destroyed.
    @Test
    public void nearbyListAsksForNoMorePositionsOnceClosed() {
        setPosition(45.4642, 9.1900);
        // The label and the parameters suffix that selects sorting strategy 2, the strategy the
        // nearby tab's requests carry.
        Intent nearby = new Intent("it.selnenex.orabasta.COMPLAINTS_LIST").putExtra("label", "NEARBY").putExtra("parameters", "&sortingStrategy=2");
        ActivityController<A_complaints_list> screen = Ui.track(Robolectric.buildActivity(A_complaints_list.class, nearby)).setup();
        LocationManager lm = (LocationManager) screen.get().getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(lm).getLocationUpdateListeners().contains(screen.get()));
        Ui.settle();
        screen.pause().stop().destroy();
        assertFalse(shadowOf(lm).getLocationUpdateListeners().contains(screen.get()));
    }

    @Test
    public void complaintShowsItsDetailsAndPagesItsComments() {
        Backend.User owner = user("owner"), other = user("talker");
        Complaint c = api.create(owner, "Dead Line Telecom", 2, 22L, null, "The line is dead since May.", "Bologna", null, null);
        for (int i = 0; i < 25; i++) api.addComment(other, c, "Comment number " + i);
        A_complaint page = complaint(c.id).get();
        ListView comments = (ListView) page.findViewById(R.id.a_complaint__comments_list);
        View header = comments.getChildAt(0);
        assertEquals("Dead Line Telecom", text(header, R.id.a_complaint_header__defendant));
        assertEquals("Line not working", text(header, R.id.a_complaint_header__subject));
        assertEquals(owner.nickname, text(header, R.id.a_complaint_header__plaintiff));
        assertEquals(DateFormat.getDateInstance().format(c.created) + " (Bologna)", text(header, R.id.a_complaint_header__date));
        assertEquals("The line is dead since May.", text(header, R.id.a_complaint_header__description));
        assertEquals("25 comments", text(header, R.id.a_complaint_header__comments));
        Ui.until("first page of comments", () -> comments.getCount() == 21 && comments.getChildCount() > 1);
        // Child 1, the first comment row, holds the last comment added, number 24.
        assertEquals("Comment number 24", text(comments.getChildAt(1), R.id.t_comment__description));
        assertEquals(other.nickname, text(comments.getChildAt(1), R.id.t_comment__nickname));
        // The comment row's date is expected to equal the complaint's modified time in the default
        // date format.
        assertEquals(DateFormat.getDateInstance().format(c.modified), text(comments.getChildAt(1), R.id.t_comment__date));

        Ui.until("next page of comments", () -> {
            comments.setSelection(comments.getCount() - 1);
            return comments.getCount() == 26;
        });
        // Exactly one request for the second page of comments was made.
        assertEquals(1, backend.requests("GET /api/Comment?startIndex=20&count=20&complaintId=" + c.id).size());
        // the short second page ends the paging: the end of the comments is not asked for again
        Ui.settle();
        assertEquals(0, backend.requests("GET /api/Comment?startIndex=25").size());
    }

    @Test
    public void supportReportAndShareAComplaintWhenLoggedIn() throws Exception {
        Backend.User owner = user("owner"), me = user("backer");
        Complaint c = api.create(owner, "Support Me Bank", 1, 11L, null, "A fee nobody told me about.", "", null, null);
        Ui.logIn(me);
        A_complaint page = complaint(c.id).get();
        Button support = (Button) page.findViewById(R.id.a_complaint_header__support);
        TextView followers = (TextView) page.findViewById(R.id.a_complaint_header__number_followers);
        Ui.settle();
        // The first support request is dropped: the progress dialog must close and the count stay
        // at 0.
        backend.drop("POST /api/SupportComplaint");
        support.performClick();
        Ui.settle();
        assertFalse("the spinner closes", ShadowDialog.getLatestDialog().isShowing());
        assertEquals("0", followers.getText().toString());
        // The next click supports, so the server records the user and both the count and the
        // button text change; a third click withdraws.
        support.performClick();
        Ui.settle();
        assertTrue(c.supporters.contains(me.id));
        assertEquals("1", followers.getText().toString());
        assertEquals(page.getString(R.string.a_complaint_header__unsupport), support.getText().toString());
        support.performClick();
        Ui.settle();
        assertTrue(c.supporters.isEmpty());
        assertEquals("0", followers.getText().toString());
        assertEquals(page.getString(R.string.a_complaint_header__support), support.getText().toString());

        // Three explanations in turn: too short, accepted, and a second report the server refuses,
        // each answered by its own dialog.
        for (String explanation : new String[] {"spam", "This is an advert, not a complaint.", "Still an advert, I insist."}) {
            page.findViewById(R.id.a_complaint_header__report_abuse).performClick();
            AlertDialog ask = dialog();
            ((EditText) ask.findViewById(R.id.d_justify_report_abuse__explanation)).setText(explanation);
            press(ask, DialogInterface.BUTTON_POSITIVE);
            AlertDialog answer = dialog();
            TextView ok = answer.findViewById(R.id.d_report_abuse_succeeded__text), refused = answer.findViewById(R.id.d_report_abuse_failed__text);
            // A too-short explanation gets a plain message; the other two fill the success or
            // failure text view of a custom layout.
            if (explanation.equals("spam")) assertEquals(page.getString(R.string.a_complaint__your_explanation_should_be_at_least), shadowOf(answer).getMessage().toString());
            else if (explanation.startsWith("This")) assertEquals(page.getString(R.string.a_complaint__your_report_has_been_forwarded), ok.getText().toString());
            else assertEquals("You have already reported this complaint.", refused.getText().toString());
            press(answer, DialogInterface.BUTTON_POSITIVE);
        }
        // Only the accepted explanation is stored, keyed by user id and complaint id.
        assertEquals("This is an advert, not a complaint.", api.abuseReports.get(me.id + "/" + c.id));

        // Without the sharing app installed, confirming the share shows an install prompt.
        page.findViewById(R.id.a_complaint_header__facebook).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog install = dialog();
        assertEquals(page.getString(R.string.facebook_please_install_on_device), shadowOf(install).getMessage().toString());
        press(install, DialogInterface.BUTTON_POSITIVE);
        ComponentName facebook = installFacebook();
        page.findViewById(R.id.a_complaint_header__facebook).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // With the app installed the share starts it for a result, carrying the name line, the
        // subject as caption, the description and the link resource.
        Intent post = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(facebook, post.getComponent());
        assertEquals(owner.nickname + " has created a complaint about Support Me Bank with the Ora Basta app", post.getStringExtra("name"));
        assertEquals("Hidden fees", post.getStringExtra("caption"));
        assertEquals("A fee nobody told me about.", post.getStringExtra("description"));
        assertEquals(page.getString(R.string.facebook_link_url), post.getStringExtra("link"));
    }

    @Test
    public void complaintsRequestedWithoutAQueryStillLoad() {
        Complaint c = api.create(user("owner"), "No Query Shop", 1, 11L, null, "Every complaint is asked for.", "", null, null);
        // Run directly on this thread with null and empty arguments, the request still stores the
        // complaint's row.
        new GET_Complaints(RuntimeEnvironment.getApplication(), null, 0, "", null).run();
        assertEquals(1, Ui.rows("complaints/" + c.id));
    }

    @Test
    public void shareAComplaintOpenedBeforeItsRowWasStored() throws Exception {
        Complaint c = api.create(user("owner"), "Late Row Shop", 3, 31L, null, "Opened before any list stored it.", "", null, null);
        Ui.logIn(user("sharer"));
        installFacebook();
        // The page is opened by intent, with the rid as an int, before any list stored the row;
        // once the row appears, sharing must take the description from it.
        Intent open = new Intent("it.selnenex.orabasta.COMPLAINT").putExtra("rid", (int) c.id);
        A_complaint page = Ui.track(Robolectric.buildActivity(A_complaint.class, open)).setup().get();
        Ui.until("complaint stored", () -> Ui.rows("complaints/" + c.id) == 1);
        Ui.settle();
        page.findViewById(R.id.a_complaint_header__facebook).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Opened before any list stored it.", shadowOf(page).getNextStartedActivityForResult().intent.getStringExtra("description"));
    }

    @Test
    public void deleteOwnComplaintOnlyWhileNobodyFollowsIt() {
        Backend.User me = user("deleter"), other = user("talker");
        Complaint followed = api.create(me, "Kept Shop", 3, 31L, null, "Someone commented on this one.", "", null, null);
        api.addComment(other, followed, "I agree.");
        Complaint alone = api.create(me, "Gone Shop", 3, 31L, null, "Nobody follows this one.", "", null, null);
        Ui.logIn(me);
        ActivityController<A_complaint> kept = complaint(followed.id);
        Ui.until("own complaint loaded", () -> Ui.rows("complaints/" + followed.id) == 1);
        // To its owner, a complaint that has a comment offers neither delete nor support.
        assertEquals(View.GONE, kept.get().findViewById(R.id.a_complaint_header__delete).getVisibility());
        assertEquals(View.GONE, kept.get().findViewById(R.id.a_complaint_header__support).getVisibility());

        A_complaint page = complaint(alone.id).get();
        View delete = page.findViewById(R.id.a_complaint_header__delete);
        // The complaint with no comments or supporters offers delete; confirming it finishes the
        // page and starts home.
        Ui.until("delete offered", () -> delete.getVisibility() == View.VISIBLE);
        delete.performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        Ui.until("deleted", () -> page.isFinishing());
        assertTrue(alone.deleted);
        assertEquals("it.selnenex.orabasta.HOME", shadowOf((Activity) page).getNextStartedActivity().getAction());
        A_home home = home();
        home.findViewById(R.id.a_home__all_complaints).performClick();
        ListView recent = list(open(home, A_all_complaints.class).get());
        // The wait needs the deleted complaint's row in the provider and the kept complaint in the
        // refreshed list; the list must still leave the deleted one out.
        Ui.until("list refreshed", () -> Ui.rows("complaints/" + alone.id) == 1 && rids(recent).contains(followed.id));
        assertFalse(rids(recent).contains(alone.id));
    }

    @Test
    public void loggedOutSupportReportAndCommentAskToLogInFirst() {
        Complaint c = api.create(user("owner"), "Anonymous Visit Ltd", 1, 12L, null, "Card blocked twice.", "", null, null);
        // For each of support, report and comment, a logged-out user is asked to log in; the share
        // button stays hidden throughout.
        for (int button : new int[] {R.id.a_complaint_header__support, R.id.a_complaint_header__report_abuse, R.id.a_complaint_header__post_comment}) {
            A_complaint page = complaint(c.id).get();
            assertEquals(View.GONE, page.findViewById(R.id.a_complaint_header__facebook).getVisibility());
            page.findViewById(button).performClick();
            press(dialog(), DialogInterface.BUTTON_POSITIVE);
            Intent login = shadowOf((Activity) page).getNextStartedActivity();
            assertEquals("it.selnenex.orabasta.LOGIN", login.getAction());
            // The log-in intent carries only the no-history flag, the "complaint" origin and the
            // complaint's rid, and the page finishes.
            assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY, login.getFlags());
            assertEquals("complaint", login.getStringExtra("origin"));
            assertEquals(c.id, login.getIntExtra("rid", 0));
            assertTrue(page.isFinishing());
        }
    }

    @Test
    public void postACommentThenSeeItOnTheComplaint() {
        Backend.User owner = user("owner"), me = user("commenter");
        Complaint c = api.create(owner, "Comment Here Srl", 2, 21L, null, "Services I never asked for.", "", null, null);
        Ui.logIn(me);
        A_complaint page = complaint(c.id).get();
        page.findViewById(R.id.a_complaint_header__post_comment).performClick();
        A_post_comment write = open(page, A_post_comment.class).get();
        EditText text = (EditText) write.findViewById(R.id.a_post_comment__description);
        // A 500-character text, built by replacing the NUL chars of a new 500-char array with 'x',
        // reaches the limit and raises its dialog.
        text.setText(new String(new char[500]).replace('\0', 'x'));
        AlertDialog limit = dialog();
        assertEquals("You reached the maximum length of 500 characters.", shadowOf(limit).getMessage().toString());
        press(limit, DialogInterface.BUTTON_POSITIVE);
        text.setText("Same here: two services I never asked for.");
        Ui.settle();
        // The first post is dropped: the spinner closes and the write screen stays open; the
        // second succeeds and starts the complaint screen.
        backend.drop("POST /api/Comment");
        write.findViewById(R.id.a_post_comment__post_comment).performClick();
        Ui.settle();
        assertFalse("the spinner closes", ShadowDialog.getLatestDialog().isShowing());
        assertFalse(write.isFinishing());
        write.findViewById(R.id.a_post_comment__post_comment).performClick();
        Ui.until("posted", () -> shadowOf((Activity) write).peekNextStartedActivity() != null);
        assertEquals("Same here: two services I never asked for.", api.comments.get(api.comments.size() - 1).text);
        assertTrue(write.isFinishing());

        // Built from the intent the write screen started, the page's header shows "1 comment" and
        // the new comment is the only row after it.
        A_complaint back = open(write, A_complaint.class).get();
        ListView comments = (ListView) back.findViewById(R.id.a_complaint__comments_list);
        assertEquals("1 " + back.getString(R.string.a_complaint__comment), text(comments.getChildAt(0), R.id.a_complaint_header__comments));
        Ui.until("comment listed", () -> comments.getCount() == 2 && comments.getChildCount() == 2);
        assertEquals("Same here: two services I never asked for.", text(comments.getChildAt(1), R.id.t_comment__description));
        assertEquals(me.nickname, text(comments.getChildAt(1), R.id.t_comment__nickname));
    }
}
