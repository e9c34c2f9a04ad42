/*
 * Drives the make-complaint flow through the real screens under Robolectric against a local
 * backend, then checks the summary screen, the complaint lists and what reached the backend. Each
 * test first logs in a new user through logIn. The make helper walks from home to the
 * make-complaint screen, fills it, posts it and returns the summary screen that opens. The backend
 * and api fields are set afresh in setUp, and api.complaints is read after posting to find the
 * complaint just made. Screen helpers such as home, open, list, rids, text, dialog and press are
 * shared with ComplaintsTest.
 */
package it.selnenex.orabasta;

import static it.selnenex.orabasta.ComplaintsTest.dialog;
import static it.selnenex.orabasta.ComplaintsTest.home;
import static it.selnenex.orabasta.ComplaintsTest.list;
import static it.selnenex.orabasta.ComplaintsTest.open;
import static it.selnenex.orabasta.ComplaintsTest.press;
import static it.selnenex.orabasta.ComplaintsTest.rids;
import static it.selnenex.orabasta.ComplaintsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import backend.Backend;
import backend.ComplaintsApi;
import backend.ComplaintsApi.Complaint;

import com.daltetra.mcmsdk.controllers.Tracker;

import java.text.DateFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Making a complaint, then its summary (issue 6). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ComplaintsTest.RealTabHost.class, ComplaintsTest.RealTabSpec.class, ComplaintsTest.RealTabActivity.class, ComplaintsTest.TabScreens.class})
public class MakeComplaintTest {

    // Backend started afresh for each test in setUp; its request log is counted in the
    // missing-field test.
    Backend backend;
    ComplaintsApi api;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start();
        api = ComplaintsApi.current;
        // Ui.until polls until the tracker's ismAaidSended() is true, so no test step runs before
        // that start-up work is done.
        Ui.until("tracking start-up", () -> Tracker.getInstance(RuntimeEnvironment.getApplication()).ismAaidSended());
    }

    Backend.User logIn(String name) {
        // The address is built from the name, and the same name becomes the nickname that the
        // first test expects to see as plaintiff on the summary.
        Backend.User u = backend.addUser(name + "@example.org", "pw", name, true);
        Ui.logIn(u);
        return u;
    }

    /** Fills the make-complaint screen from home and sends it; the summary it opens. */
    A_complaint_summary make(String defendant, int category, int subject, String freeSubject, String description) {
        A_home home = home();
        home.findViewById(R.id.a_home__make_complaint).performClick();
        A_make_complaint make = open(home, A_make_complaint.class).get();
        Spinner categories = (Spinner) make.findViewById(R.id.a_make_complaint__category), subjects = (Spinner) make.findViewById(R.id.a_make_complaint__subject);
        // Settling lets the spinners load: before a category is chosen there are 4 categories and
        // a single subject row.
        Ui.settle();
        assertEquals(4, categories.getCount());
        assertEquals(1, subjects.getCount());
        ((EditText) make.findViewById(R.id.a_make_complaint__defendant)).setText(defendant);
        // Choosing a category reloads the subject spinner, so more than one row must appear before
        // a subject index can be selected.
        categories.setSelection(category);
        Ui.settle();
        assertTrue(subjects.getCount() > 1);
        subjects.setSelection(subject);
        Ui.settle();
        // Confirms that the subject choice survived the reload triggered by the category change.
        assertEquals(subject, subjects.getSelectedItemPosition());
        ((EditText) make.findViewById(R.id.a_make_complaint__free_subject)).setText(freeSubject);
        ((EditText) make.findViewById(R.id.a_make_complaint__place)).setText("Gate B12");
        ((EditText) make.findViewById(R.id.a_make_complaint__description)).setText(description);
        make.findViewById(R.id.a_make_complaint__post).performClick();
        // Posting is asynchronous, so this waits until the make screen has queued the start of the
        // next activity, which is then opened as the summary.
        Ui.until("made", () -> shadowOf((Activity) make).peekNextStartedActivity() != null);
        return open(make, A_complaint_summary.class).get();
    }

    @Test
    public void makeComplaintsWithAListedAndAFreeSubjectThenFindThem() {
        Backend.User me = logIn("maker");
        ComplaintsTest.setPosition(41.9028, 12.4964);
        // Category 3, subject 1 and an empty free subject: the listed subject "Lost luggage" is
        // used, so the label becomes "Summary Air - Lost luggage".
        A_complaint_summary summary = make("Summary Air", 3, 1, "", "My bag flew to Oslo without me.");
        // Takes the last stored complaint as the one just posted, which assumes the backend
        // appends in order of creation.
        Complaint made = api.complaints.get(api.complaints.size() - 1);
        assertEquals(made.id, summary.getIntent().getIntExtra("complaint_rid", 0));
        assertEquals("Summary Air - Lost luggage", summary.getIntent().getStringExtra("defendant_and_subject"));
        // The position set just before posting is stored with the complaint and compared to within
        // 0.0001.
        assertEquals(41.9028, made.latitude, 0.0001);
        View card = summary.getWindow().getDecorView();
        Ui.until("summary", () -> text(card, R.id.a_complaint_summary__defendant).equals("Summary Air"));
        assertEquals("Lost luggage", text(card, R.id.a_complaint_summary__subject));
        assertEquals(me.nickname, text(card, R.id.a_complaint_summary__plaintiff));
        // The date row is the platform's default date format applied to the stored creation time,
        // followed by the place in parentheses, for example "(Gate B12)".
        assertEquals(DateFormat.getDateInstance().format(made.created) + " (Gate B12)", text(card, R.id.a_complaint_summary__date));
        assertEquals("My bag flew to Oslo without me.", text(card, R.id.a_complaint_summary__description));
        // For this category and subject the my-rights button stays hidden; the third test shows it
        // becoming visible for category 1, subject 11.
        assertEquals(View.GONE, card.findViewById(R.id.a_complaint_summary__my_rights).getVisibility());

        A_home home = home();
        home.findViewById(R.id.a_home__all_complaints).performClick();
        ListView recent = list(open(home, A_all_complaints.class).get());
        // Lists load asynchronously, so the test polls until the new complaint's id is the first
        // row, first in the most recent list and then in my activities.
        Ui.until("first in most recent", () -> !rids(recent).isEmpty() && rids(recent).get(0) == made.id);
        home.findViewById(R.id.a_home__my_activities).performClick();
        ListView mine = list(open(home, A_my_activities.class).get());
        Ui.until("first in my complaints", () -> !rids(mine).isEmpty() && rids(mine).get(0) == made.id);

        // Subject 0 combined with free text: the free text replaces the subject in both the label
        // and the summary.
        summary = make("Summary Bank", 1, 0, "The cash machine kept my card", "It kept the card and no one called back.");
        assertEquals("Summary Bank - The cash machine kept my card", summary.getIntent().getStringExtra("defendant_and_subject"));
        View second = summary.getWindow().getDecorView();
        Ui.until("second summary", () -> text(second, R.id.a_complaint_summary__subject).equals("The cash machine kept my card"));
        assertEquals("It kept the card and no one called back.", text(second, R.id.a_complaint_summary__description));
    }

    @Test
    public void makeComplaintRefusesWhatIsMissingAndPostsNothing() {
        logIn("forgetful");
        A_home home = home();
        home.findViewById(R.id.a_home__make_complaint).performClick();
        A_make_complaint make = open(home, A_make_complaint.class).get();
        Spinner categories = (Spinner) make.findViewById(R.id.a_make_complaint__category), subjects = (Spinner) make.findViewById(R.id.a_make_complaint__subject);
        Ui.until("categories", () -> categories.getCount() == 4);
        // Baseline count of complaint POSTs; the final assertion shows that no refused attempt
        // reached the backend.
        int posts = backend.requests("POST /api/Complaints").size();
        int[] missing = {R.string.a_make_complaint__missing_defendant, R.string.a_make_complaint__missing_category,
            R.string.a_make_complaint__missing_subject, R.string.a_make_complaint__missing_description};
        // Each pass fills one more field and expects the next refusal. Pass 0 has nothing filled
        // and expects missing defendant; pass 1 adds the defendant and expects missing category;
        // pass 2 selects category 2 and expects missing subject; pass 3 picks subject 2 of its
        // three rows and expects missing description, because the description is never filled.
        for (int i = 0; i < missing.length; i++) {
            if (i == 1) ((EditText) make.findViewById(R.id.a_make_complaint__defendant)).setText("Half Done Spa");
            if (i == 2) categories.setSelection(2);
            if (i == 3) {
                Ui.until("subjects", () -> subjects.getCount() == 3);
                subjects.setSelection(2);
            }
            Ui.settle();
            make.findViewById(R.id.a_make_complaint__post).performClick();
            android.app.AlertDialog refused = dialog();
            assertEquals(make.getString(missing[i]), shadowOf(refused).getMessage().toString());
            // Dismisses the refusal so that the next pass finds its own dialog.
            press(refused, DialogInterface.BUTTON_POSITIVE);
        }
        assertEquals(posts, backend.requests("POST /api/Complaints").size());
    }

    @Test
    public void summaryOpensMyRightsAndTheLawyersAndShares() throws Exception {
        Backend.User me = logIn("summarised");
        // Creates the complaint directly through the api with category 1 and subject 11, without
        // using the screens; these ids reappear in the first-help intent.
        Complaint c = api.create(me, "Rights Bank", 1, 11L, null, "A fee hidden in the small print.", "", null, null);
        home();
        // Builds the summary intent by hand with the same extras that make's summary received.
        Intent shown = new Intent("it.selnenex.orabasta.COMPLAINT_SUMMARY").putExtra("complaint_rid", (int) c.id).putExtra("defendant_and_subject", "Rights Bank - Hidden fees");
        A_complaint_summary summary = Ui.track(Robolectric.buildActivity(A_complaint_summary.class, shown)).setup().get();
        View rights = summary.findViewById(R.id.a_complaint_summary__my_rights);
        // The my-rights button becomes visible only after a wait, so the test polls for it.
        Ui.until("my rights offered", () -> rights.getVisibility() == View.VISIBLE);
        rights.performClick();
        Intent help = shadowOf((Activity) summary).getNextStartedActivity();
        assertEquals("it.selnenex.orabasta.FIRST_HELP", help.getAction());
        assertEquals(1, help.getIntExtra("category_rid", 0));
        assertEquals(11, help.getIntExtra("subject_rid", 0));

        summary.findViewById(R.id.a_complaint_summary__50_lawyers).performClick();
        Intent lawyers = shadowOf((Activity) summary).getNextStartedActivity();
        assertEquals("it.selnenex.orabasta.50_LAWYERS", lawyers.getAction());
        // The lawyers screen receives the same complaint id and label that the summary was opened
        // with.
        assertEquals(c.id, lawyers.getIntExtra("complaint_rid", 0));
        assertEquals("Rights Bank - Hidden fees", lawyers.getStringExtra("defendant_and_subject"));

        ComplaintsTest.installFacebook();
        summary.findViewById(R.id.a_complaint_summary__facebook).performClick();
        // Sharing first asks for confirmation; the positive button starts the share activity for a
        // result.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        Intent post = shadowOf((Activity) summary).getNextStartedActivityForResult().intent;
        // The name embeds the defendant, the caption is the subject part of the label, and the
        // description is the complaint's text.
        assertEquals("I created a complaint about Rights Bank with the Ora Basta app", post.getStringExtra("name"));
        assertEquals("Hidden fees", post.getStringExtra("caption"));
        assertEquals("A fee hidden in the small print.", post.getStringExtra("description"));
        assertEquals(summary.getString(R.string.facebook_picture_url), post.getStringExtra("picture"));
    }
}
