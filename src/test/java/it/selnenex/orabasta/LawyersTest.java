/*
 * Walks the lawyers flows: the my-rights lists from category to subject to the first-help page and
 * its call prompt, the fifty-lawyers carousel, and the call-back form with its checks and the
 * server's answers. Each screen's data is fetched first by running the matching request class on a
 * plain thread and waiting for its rows or data. Screens are chained by clicking or keying in one
 * activity, taking the intent it started from its shadow and building the next activity from that
 * intent. The call-back tests read both the backend's request log and the stored requests in
 * LawyersApi.callBacks.
 */
package it.selnenex.orabasta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import backend.Backend;
import backend.LawyersApi;

import com.google.gson.JsonObject;

import it.selnenex.orabasta.rest.GET_Defendant_categories;
import it.selnenex.orabasta.rest.GET_Lawyers_data;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LawyersTest {

    Backend backend;

    @Before
    public void setUp() throws Exception {
        // Started before each test. Counts of requests and stored call-backs are still taken
        // relative to a value read within the test.
        backend = Backend.start();
    }

    @Test
    public void myRightsLeadsFromCategoryAndSubjectToFirstHelpAndAsksBeforeCalling() {
        // The categories request runs on its own thread, and the list opens only once two
        // categories with help are stored.
        new Thread(new GET_Defendant_categories(RuntimeEnvironment.getApplication())).start();
        Ui.until("categories", () -> Ui.rows("defendant_categories/help") == 2);
        A_my_rights_cats cats = Ui.track(Robolectric.buildActivity(A_my_rights_cats.class)).setup().get();
        ListView list = (ListView) cats.findViewById(R.id.a_my_rights_cats__list);
        // Idling lets the list lay out its rows so that getChildAt can find them.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list.getCount()); // the header and the two categories with help
        // Child 2 is the second category, after the header at 0 and the first category at 1.
        View row = list.getChildAt(2);
        assertEquals("Telephone companies", ((TextView) row.findViewById(R.id.t_defendant_category__name)).getText().toString());
        ImageView icon = (ImageView) row.findViewById(R.id.t_defendant_category__icon);
        // The icon is matched by the file its bitmap was decoded from, which ends with the
        // category's id, here 2.
        assertTrue(shadowOf(((BitmapDrawable) icon.getDrawable()).getBitmap()).getCreatedFromPath().endsWith("category_2.png"));

        // click returns the intent started by the row click, and the subjects screen is built from
        // it.
        A_my_rights_subs subs = Ui.track(Robolectric.buildActivity(A_my_rights_subs.class, click(cats, list, 2))).setup().get();
        ListView subjects = (ListView) subs.findViewById(R.id.a_my_rights_subs__list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Telephone companies", ((TextView) subs.findViewById(R.id.a_my_rights_subs_header__cat_name)).getText().toString());
        // Three rows: the header and two subjects, so position 2 is the second subject.
        assertEquals(3, subjects.getCount());
        Intent help = click(subs, subjects, 2);
        // The help intent carries the category's id 2 and the chosen subject's id 22.
        assertEquals(2, help.getIntExtra("category_rid", 0));
        assertEquals(22, help.getIntExtra("subject_rid", 0));

        A_first_help page = Ui.track(Robolectric.buildActivity(A_first_help.class, help)).setup().get();
        ShadowWebView web = shadowOf((WebView) page.findViewById(R.id.a_first_help__html));
        // The page reaches the web view through loadDataWithBaseURL once its help is fetched, so
        // the test waits for the first such load.
        Ui.until("first help", () -> web.getLastLoadDataWithBaseURL() != null);
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("<h1>Line not working</h1>"));

        page.findViewById(R.id.a_first_help__pub_info).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        // Nothing is started until the user confirms the dialog.
        assertNull(shadowOf(page).getNextStartedActivity());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The number comes from a string resource and is passed as a tel: URI with the call
        // action.
        assertEquals("tel:" + page.getString(R.string.a_first_help__rabbicat_number), call.getDataString());
    }

    @Test
    public void myRightsSelectKeyOnEnteringTheListsChoosesTheFirstRowNotTheHeader() {
        new Thread(new GET_Defendant_categories(RuntimeEnvironment.getApplication())).start();
        Ui.until("categories", () -> Ui.rows("defendant_categories/help") == 2);
        A_my_rights_cats cats = Ui.track(Robolectric.buildActivity(A_my_rights_cats.class)).setup().get();
        // With the keyboard, the selected row is the first category, so the select key starts
        // subjects for it and not for the header.
        Intent subjects = select(cats, R.id.a_my_rights_cats__list);
        assertEquals("Banks", subjects.getStringExtra("defendant_category"));
        A_my_rights_subs subs = Ui.track(Robolectric.buildActivity(A_my_rights_subs.class, subjects)).setup().get();
        Intent help = select(subs, R.id.a_my_rights_subs__list);
        // Subject 11 is the first subject of the first category, just as 22 was the second subject
        // of the second.
        assertEquals(11, help.getIntExtra("subject_rid", 0));
    }

    @Test
    public void fiftyLawyersShowsCarouselAndTextsAndOpensCallBackWithComplaint() {
        // Lawyers data is fetched on its own thread, and the screen opens only once
        // StartApp.lawyersData reports it present.
        new Thread(new GET_Lawyers_data(RuntimeEnvironment.getApplication())).start();
        Ui.until("lawyers data", StartApp::lawyersData);
        // The complaint id and label given here must reach the call-back screen unchanged.
        Intent in = new Intent("it.selnenex.orabasta.50_LAWYERS").putExtra("complaint_rid", 42).putExtra("defendant_and_subject", "Acme - Hidden fees");
        A_50_lawyers a = Ui.track(Robolectric.buildActivity(A_50_lawyers.class, in)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Fifty lawyers across Italy, ready to help you assert your rights.", ((TextView) a.findViewById(R.id.text_carousel)).getText().toString());
        assertEquals("The first consultation is free of charge.", ((TextView) a.findViewById(R.id.text_warning)).getText().toString());
        // Bold runs are compared as a sorted list, so their order in the text does not matter.
        assertEquals("[Ask, a free call-back: a]", styled(a, R.id.text_privacy, Typeface.BOLD).toString());
        assertEquals("[first consultation]", styled(a, R.id.text_warning, Typeface.ITALIC).toString());

        Gallery gallery = (Gallery) a.findViewById(R.id.gallery);
        // Three carousel images, so bullets 1 to 3 show and bullet 4 stays hidden.
        assertEquals(3, gallery.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            // Each page's view is built straight from the adapter to reach its bitmap.
            Bitmap page = ((BitmapDrawable) ((ImageView) gallery.getAdapter().getView(i, null, gallery)).getDrawable()).getBitmap();
            assertEquals(32, page.getWidth()); // the 64-pixel image, decoded at half size
        }
        assertEquals(View.VISIBLE, a.findViewById(R.id.bullet_3).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.bullet_4).getVisibility());
        // Bullet 1 marks the first image, which is the gallery's initial selection.
        assertTrue(bullet(a, R.id.bullet_1, R.drawable.bullet_selected));
        gallery.setSelection(1);
        // Idling runs the queued selection work before the bullets are checked again.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bullet(a, R.id.bullet_2, R.drawable.bullet_selected));
        assertTrue(bullet(a, R.id.bullet_1, R.drawable.bullet_unselected));

        a.findViewById(R.id.a_50_lawyers__number).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        // The call-back screen receives the same complaint id and label that this screen was
        // given.
        assertEquals("it.selnenex.orabasta.50_LAWYERS_CALLBACK", next.getAction());
        assertEquals(42, next.getIntExtra("complaint_rid", 0));
        assertEquals("Acme - Hidden fees", next.getStringExtra("defendant_and_subject"));
    }

    @Test
    public void callBackRequestFilledInIsStoredAndReceived() {
        // A user is added and logged in, so the form comes prefilled with that user's email.
        backend.addUser("giulia.callback@example.org", "giulia-pass", "giulia", true);
        Ui.logIn("giulia.callback@example.org", "giulia-pass");
        A_50_lawyers_callback a = callBackScreen();
        assertEquals("giulia.callback@example.org", field(a, R.id.a_50_lawyers_callback__email).getText().toString());
        assertEquals("Acme - Hidden fees", ((TextView) a.findViewById(R.id.a_50_lawyers_callback__issue)).getText().toString());

        // Stored call-backs are counted first, so the new one is read at index before.
        int before = LawyersApi.callBacks.size();
        // Sending the empty form gives the fill-in-every-field message, and the later count of
        // before + 1 shows that nothing was stored.
        send(a);
        assertEquals(a.getString(R.string.a_50_lawyers_callback__fill_in_every_field), message());

        // fill returns the chosen day, one day ahead here, from which the expected slot is worked
        // out.
        LocalDate day = fill(a, "+39 333 1000001", 1);
        send(a);
        Ui.until("answer", () -> message().startsWith("Your request was received"));
        assertEquals(before + 1, LawyersApi.callBacks.size());
        JsonObject stored = LawyersApi.callBacks.get(before);
        assertEquals(42, stored.get("ComplaintId").getAsInt());
        assertEquals("Acme - Hidden fees", stored.get("Issue").getAsString());
        // Gender 2 matches the female choice that fill clicks.
        assertEquals(2, stored.get("Gender").getAsInt());
        assertEquals("Rossi", stored.get("LastName").getAsString());
        assertEquals("Ora Basta", stored.get("AppName").getAsString());
        assertEquals("1.0", stored.get("AppVersion").getAsString());
        // the local wall-clock time of the slot, in seconds
        assertEquals(day.atTime(10, 30).toEpochSecond(ZoneOffset.UTC), stored.get("Slot").getAsLong());

        // Confirming the answer dialog leads to the HOME action.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("it.selnenex.orabasta.HOME", shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void callBackMistakesSendNothingAndRefusalShowsFailure() {
        A_50_lawyers_callback a = callBackScreen();
        // Requests are counted before the bad sends, so the check below shows that none of them
        // reached the backend.
        int before = backend.requests("POST /api/callmeback").size();
        fill(a, "+39 333 1000002", 2);
        // An address with nothing after the at sign is rejected before any request is made.
        field(a, R.id.a_50_lawyers_callback__email).setText("anna.rossi@");
        send(a);
        assertEquals(a.getString(R.string.a_50_lawyers_callback__invalid_email), message());
        // -1 days puts the 10:30 slot on yesterday, which gives the slot-in-the-past message.
        fill(a, "+39 333 1000002", -1);
        send(a);
        assertEquals(a.getString(R.string.a_50_lawyers_callback__slot_in_the_past), message());
        assertEquals(before, backend.requests("POST /api/callmeback").size());

        // the same phone at the same slot twice: the second is refused
        fill(a, "+39 333 1000002", 2);
        send(a);
        Ui.until("first answer", () -> message().startsWith("Your request was received"));
        send(a);
        // The second send, with the same phone at the same slot, gets the common failure message.
        Ui.until("second answer", () -> message().equals(a.getString(R.string.common__failed)));
        // Two requests reached the backend: the accepted one and the refused one.
        assertEquals(before + 2, backend.requests("POST /api/callmeback").size());
    }

    private static String message() {
        // The latest dialog's message, or an empty string when it has none, so the startsWith and
        // equals checks never meet null.
        CharSequence m = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
        return m == null ? "" : m.toString();
    }

    private static Intent click(Activity a, ListView list, int position) {
        // Clicks the row view with its adapter id, as a touch would. getChildAt counts only
        // laid-out rows, so the position must be on screen.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        return shadowOf(a).getNextStartedActivity();
    }

    /** Moves the focus into a list with the keyboard, presses the select key and returns what it starts. */
    private static Intent select(Activity a, int list) {
        View v = a.findViewById(list);
        // Taking focus must succeed, or the key events below would not reach the list.
        assertTrue(v.requestFocusFromTouch());
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        // Idling runs any work queued by the key events before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(a).getNextStartedActivity();
    }

    /** The stretches of a text view's text drawn in the given style, sorted. */
    private static List<String> styled(Activity a, int id, int style) {
        Spanned text = (Spanned) ((TextView) a.findViewById(id)).getText();
        List<String> out = new ArrayList<>();
        // Spans are gathered as CharacterStyle and unwrapped through getUnderlying, so a StyleSpan
        // wrapped in another span still counts.
        for (CharacterStyle span : text.getSpans(0, text.length(), CharacterStyle.class)) {
            if (span.getUnderlying() instanceof StyleSpan && ((StyleSpan) span.getUnderlying()).getStyle() == style) {
                out.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
            }
        }
        // Sorting makes the result independent of the order of the spans.
        Collections.sort(out);
        return out;
    }

    private static boolean bullet(Activity a, int id, int drawable) {
        // Drawables are compared by constant state, which drawables loaded from the same resource
        // share.
        return ((ImageView) a.findViewById(id)).getDrawable().getConstantState().equals(a.getResources().getDrawable(drawable).getConstantState());
    }

    private static A_50_lawyers_callback callBackScreen() {
        // Opens the call-back form with complaint 42 and the issue label that the tests check
        // against.
        Intent in = new Intent("it.selnenex.orabasta.50_LAWYERS_CALLBACK").putExtra("complaint_rid", 42).putExtra("defendant_and_subject", "Acme - Hidden fees");
        return Ui.track(Robolectric.buildActivity(A_50_lawyers_callback.class, in)).setup().get();
    }

    private static EditText field(Activity a, int id) {
        return (EditText) a.findViewById(id);
    }

    /** Fills the form as Ms Anna Rossi, to be called at 10:30 the given number of days from today. */
    private static LocalDate fill(Activity a, String phone, int days) {
        a.findViewById(R.id.a_50_lawyers_callback__female).performClick();
        field(a, R.id.a_50_lawyers_callback__first_name).setText("Anna");
        field(a, R.id.a_50_lawyers_callback__last_name).setText("Rossi");
        field(a, R.id.a_50_lawyers_callback__email).setText("anna.rossi@example.org");
        field(a, R.id.a_50_lawyers_callback__phone).setText(phone);
        // The day is today's local date plus the offset; DatePicker months start at 0, so the
        // month is shifted down by one below.
        LocalDate day = LocalDate.now().plusDays(days);
        ((DatePicker) a.findViewById(R.id.a_50_lawyers_callback__day)).updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        TimePicker hour = (TimePicker) a.findViewById(R.id.a_50_lawyers_callback__hour);
        // The time is set in 24-hour terms, giving the 10:30 slot that the stored Slot is checked
        // against.
        hour.setHour(10);
        hour.setMinute(30);
        return day;
    }

    private static void send(Activity a) {
        a.findViewById(R.id.a_50_lawyers_callback__send).performClick();
        // Idling runs the click's queued work so that its dialog exists when message reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

}
