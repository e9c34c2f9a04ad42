/*
 * Drives the account screens under Robolectric against a test backend: sign-up, log-in, nickname
 * choice, password reset, and the settings screen with its image change and log-out. Each test
 * opens activities from the intents the previous screen started, types into fields, presses
 * buttons and waits for the resulting alert dialog, whose message it compares with a string
 * resource. Results are checked on screen, in the backend's state (stored users, recorded mails,
 * dropped requests) and in the locally stored user. A per-test suffix keeps emails and nicknames
 * from colliding with accounts made by other tests.
 */
package it.selnenex.orabasta;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import backend.AccountApi;
import backend.Backend;

import it.selnenex.orabasta.utils.ImageManager;
import it.selnenex.orabasta.utils.LoginManager;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Every custom intent action is this package prefix plus a screen name such as LOGIN or
     * SETTINGS.
     */
    static final String APP = "it.selnenex.orabasta.";
    Backend backend;
    String n;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start();
        // Suffix for unique emails and nicknames: the nanosecond clock modulo 10^8, so at most
        // eight digits; a clock of 123456789012 gives "56789012".
        n = Long.toString(System.nanoTime() % 100000000L);
    }

    @Test
    public void signUpFromHomeWelcomesThenShowsTheDemo() {
        A_home home = Ui.track(Robolectric.buildActivity(A_home.class)).setup().get();
        A_login login = open(A_login.class, next(home, R.id.a_home__log_in, "LOGIN"));
        A_signup s = open(A_signup.class, next(login, R.id.a_login__sign_up, "SIGNUP"));
        next(s, R.id.a_signup__privacy_policy, "PRIVACY");
        next(s, R.id.a_signup__terms_of_use, "USER_TERMS");
        String email = "new" + n + "@example.org";
        fill(s, email, "secret", "secret", "Newbie" + n);
        // Signup stays disabled until the terms box is ticked, so this click must come before
        // pressing it.
        s.findViewById(R.id.a_signup__terms_conditions_accepted).performClick();
        AlertDialog d = dialog(s, R.id.a_signup__signup, s.getString(R.string.a_signup__welcome) + ", Newbie" + n + "!");
        ok(d);
        Intent demo = shadowOf(s).getNextStartedActivity();
        assertEquals(APP + "DEMO", demo.getAction());
        // CLEAR_TOP is tested as a single bit of the flags, since other flags may be set alongside
        // it.
        assertTrue((demo.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // A new account starts unconfirmed, and a confirmation mail goes to its address, whose
        // first line names the recipient.
        assertFalse(backend.userByEmail(email).confirmed);
        assertTrue(lastMail().startsWith("To: " + email + "\n"));
    }

    @Test
    public void signUpRefusesWhatItsCodeChecks() {
        A_signup s = open(A_signup.class, new Intent(APP + "SIGNUP"));
        View signup = s.findViewById(R.id.a_signup__signup);
        assertFalse(signup.isEnabled());
        s.findViewById(R.id.a_signup__terms_conditions_accepted).performClick();
        assertTrue(signup.isEnabled());
        // Each row changes one field of an otherwise valid form and names the expected message. A
        // four-letter nickname fails the length check, an underscore fails the pattern, and the
        // seeded address and nickname are already taken. Each dialog is dismissed before the next
        // row, since dialog() looks only at the latest one.
        Object[][] cases = {
            {"not-an-email", "secret", "secret", "Nick" + n, R.string.a_signup__you_did_not_enter_a_valid_email},
            {"a" + n + "@example.org", "s", "s", "Nick" + n, R.string.a_signup__password_is_too_short},
            {"a" + n + "@example.org", "secret", "secreT", "Nick" + n, R.string.a_signup__password_mismatch},
            {"a" + n + "@example.org", "secret", "secret", "Nick", R.string.a_signup__nickname_is_invalid_length},
            {"a" + n + "@example.org", "secret", "secret", "Nick_" + n, R.string.a_signup__nickname_is_invalid_regex},
            {"giulia.bianchi@example.org", "secret", "secret", "Nick" + n, R.string.a_signup__already_visitor},
            {"a" + n + "@example.org", "secret", "secret", "GiuliaB", R.string.a_signup__nickname_already_in_use},
        };
        for (Object[] c : cases) {
            fill(s, (String) c[0], (String) c[1], (String) c[2], (String) c[3]);
            ok(dialog(s, R.id.a_signup__signup, s.getString((Integer) c[4])));
        }
        fill(s, "a" + n + "@example.org", "secret", "secret", "Nick" + n);
        // With every field valid, dropping the registration request must end in the generic
        // failure message and leave no account behind.
        backend.drop("POST /api/Registration");
        ok(dialog(s, R.id.a_signup__signup, s.getString(R.string.common__failed)));
        assertNull(backend.userByEmail("a" + n + "@example.org"));
    }

    @Test
    public void logInBeforeConfirmingResendsTheMailThenTheLinkLetsItIn() throws Exception {
        String email = "wait" + n + "@example.org";
        backend.addUser(email, "secret", "Waiting" + n, false);
        A_login login = open(A_login.class, new Intent(APP + "LOGIN"));
        AlertDialog d = logIn(login, email, "secret", login.getString(R.string.a_login__you_did_not_confirm_your_registration));
        // Counted before OK is pressed, because pressing it is what sends the new confirmation
        // mail.
        int mails = AccountApi.mails.size();
        ok(d);
        d = dialog(login.getString(R.string.a_login__new_confirmation_email_sent));
        assertEquals(mails + 1, AccountApi.mails.size());
        ok(d);
        // After the notice the app returns home still logged out, so the log-in button is visible.
        A_home home = open(A_home.class, shadowOf(login).getNextStartedActivity());
        assertEquals(View.VISIBLE, home.findViewById(R.id.a_home__log_in).getVisibility());

        String mail = lastMail();
        assertTrue(mail.startsWith("To: " + email + "\n"));
        // The confirmation link is the mail's last line. It is opened with a real HTTP request and
        // must answer 200 before log-in can succeed.
        HttpURLConnection link = (HttpURLConnection) new URL(mail.substring(mail.lastIndexOf('\n') + 1)).openConnection();
        assertEquals(200, link.getResponseCode());
        login = open(A_login.class, new Intent(APP + "LOGIN"));
        ok(logIn(login, email, "secret", login.getString(R.string.a_login__welcome_back) + ", Waiting" + n + "..."));
        Intent toHome = shadowOf(login).getNextStartedActivity();
        assertEquals(A_home.class.getName(), toHome.getComponent().getClassName());
        home = open(A_home.class, toHome);
        assertEquals(View.GONE, home.findViewById(R.id.a_home__log_in).getVisibility());
        // Once logged in, the home screen hides the log-in button and puts the settings block
        // inside a_home__cell_6.
        assertEquals(home.findViewById(R.id.a_home__cell_6), home.findViewById(R.id.a_home__block_settings).getParent());
    }

    @Test
    public void logInRefusesEmptyShortOrWrongCredentials() {
        A_login login = open(A_login.class, new Intent(APP + "LOGIN"));
        // Checks go in order: empty email, empty password, a two-character password, then a wrong
        // password that the backend rejects. None of them may start another activity.
        String[][] cases = {
            {"", "secret", login.getString(R.string.a_login__email_address_field_empty)},
            {"giulia.bianchi@example.org", "", login.getString(R.string.a_login__password_field_is_empty)},
            {"giulia.bianchi@example.org", "gp", login.getString(R.string.a_login__password_is_too_short)},
            {"giulia.bianchi@example.org", "wrong-pass", login.getString(R.string.a_login__could_not_log_you_in)},
        };
        for (String[] c : cases) ok(logIn(login, c[0], c[1], c[2]));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void logInTakesAPasswordBeyondLatin1() {
        String email = "utf" + n + "@example.org";
        // The password mixes Cyrillic letters and the euro sign, none of which fit ISO-8859-1, and
        // log-in must still succeed.
        backend.addUser(email, "пароль-€" + n, "Utf" + n, true);
        A_login login = open(A_login.class, new Intent(APP + "LOGIN"));
        ok(logIn(login, email, "пароль-€" + n, login.getString(R.string.a_login__welcome_back) + ", Utf" + n + "..."));
    }

    @Test
    public void logInWithoutNicknameChoosesOneThenGoesBackWhereLogInWasAsked() {
        String email = "nonick" + n + "@example.org";
        backend.addUser(email, "secret", null, true);
        // The origin and rid extras set here must reappear as the COMPLAINT action and rid 7 on
        // the intent that leaves the nickname screen.
        A_login login = open(A_login.class, new Intent(APP + "LOGIN").putExtra("origin", "complaint").putExtra("rid", 7));
        type(login, R.id.a_login__email, email);
        type(login, R.id.a_login__password, "secret");
        login.findViewById(R.id.a_login__login).performClick();
        Intent[] started = new Intent[1];
        // Log-in finishes in the background, so the started intent is polled for; the one-element
        // array lets the lambda hand it out.
        Ui.until("the nickname screen", () -> (started[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(A_enter_nickname.class.getName(), started[0].getComponent().getClassName());
        A_enter_nickname nick = open(A_enter_nickname.class, started[0]);
        // Three-letter names are too short, the seeded nickname is taken, and only the third try
        // is stored.
        String[][] tries = {
            {"abc", nick.getString(R.string.a_enter_nickname__too_short)},
            {"GiuliaB", nick.getString(R.string.a_enter_nickname__not_available)},
            {"Chosen" + n, nick.getString(R.string.a_enter_nickname__welcome_to_complaints) + ", Chosen" + n + "..."},
        };
        for (String[] t : tries) {
            type(nick, R.id.a_enter_nickname__nickname, t[0]);
            ok(dialog(nick, R.id.a_enter_nickname__submit, t[1]));
        }
        Intent back = shadowOf(nick).getNextStartedActivity();
        assertEquals(APP + "COMPLAINT", back.getAction());
        assertEquals(7, back.getIntExtra("rid", 0));
        assertEquals("Chosen" + n, backend.userByEmail(email).nickname);
    }

    @Test
    public void logInAndNicknameOpenedWithOnlyARidGoHomeAfterProceed() {
        String email = "rid" + n + "@example.org";
        backend.addUser(email, "secret", null, true);
        A_login login = open(A_login.class, new Intent(APP + "LOGIN").putExtra("rid", 7));
        type(login, R.id.a_login__email, email);
        type(login, R.id.a_login__password, "secret");
        login.findViewById(R.id.a_login__login).performClick();
        // This only waits for the nickname screen to be started. It is then opened with an
        // explicit intent carrying rid but no origin, which must lead home.
        Ui.until("the nickname screen", () -> shadowOf(login).getNextStartedActivity() != null);
        A_enter_nickname nick = open(A_enter_nickname.class, new Intent(RuntimeEnvironment.getApplication(), A_enter_nickname.class).putExtra("rid", 7));
        type(nick, R.id.a_enter_nickname__nickname, "Rid" + n);
        ok(dialog(nick, R.id.a_enter_nickname__submit, nick.getString(R.string.a_enter_nickname__welcome_to_complaints) + ", Rid" + n + "..."));
        assertEquals(A_home.class.getName(), shadowOf(nick).getNextStartedActivity().getComponent().getClassName());

        // Now that the account has a nickname, a second log-in with the same extras skips the
        // nickname screen and also goes home.
        A_login again = open(A_login.class, new Intent(APP + "LOGIN").putExtra("rid", 7));
        ok(logIn(again, email, "secret", again.getString(R.string.a_login__welcome_back) + ", Rid" + n + "..."));
        assertEquals(A_home.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resetPasswordSendsTheMailToAKnownAddress() {
        String email = "reset" + n + "@example.org";
        backend.addUser(email, "secret", "Resetter" + n, true);
        A_login login = open(A_login.class, new Intent(APP + "LOGIN"));
        A_reset_password r = open(A_reset_password.class, next(login, R.id.a_login__forgotten_password, "RESET_PASSWORD"));
        // The empty address and an address without a domain are refused with the log-in screen's
        // messages; each dialog is dismissed before the next try.
        String[][] cases = {
            {"", r.getString(R.string.a_login__email_address_field_empty)},
            {"reset" + n, r.getString(R.string.a_login__you_did_not_enter_a_valid_email)},
        };
        for (String[] c : cases) {
            type(r, R.id.a_reset_password__email_address, c[0]);
            ok(dialog(r, R.id.a_reset_password__reset_password, c[1]));
        }
        type(r, R.id.a_reset_password__email_address, email);
        ok(dialog(r, R.id.a_reset_password__reset_password, r.getString(R.string.a_reset_password__success_text)));
        assertTrue(lastMail().startsWith("To: " + email + "\n"));
        // The reset mail carries a link with a code parameter; afterwards the screen starts the
        // home action.
        assertTrue(lastMail().contains("/account/reset?code="));
        assertEquals(APP + "HOME", shadowOf(r).getNextStartedActivity().getAction());
    }

    @Test
    public void resetPasswordOfAnUnconfirmedAccountOffersTheConfirmationMail() {
        String email = "unconf" + n + "@example.org";
        backend.addUser(email, "secret", "Unconf" + n, false);
        A_reset_password r = open(A_reset_password.class, new Intent(APP + "RESET_PASSWORD"));
        type(r, R.id.a_reset_password__email_address, email);
        AlertDialog d = dialog(r, R.id.a_reset_password__reset_password, r.getString(R.string.a_login__you_did_not_confirm_your_registration));
        // The request is dropped after the dialog appears but before OK, so the resend that OK
        // triggers fails and must end in the generic failure message.
        backend.drop("POST /api/ResendConfirmationEmail");
        ok(d);
        ok(dialog(r.getString(R.string.common__failed)));
    }

    @Test
    public void settingsShowsTheRefreshedProfileChangesTheImageFromTheGalleryAndLogsOut() {
        String email = "set" + n + "@example.org";
        Backend.User u = backend.addUser(email, "secret", "Before" + n, true);
        Ui.logIn(email, "secret");
        // The nickname changes on the backend after log-in. The settings screen therefore shows
        // the stored email at once but must refresh to show the new nickname.
        u.nickname = "After" + n;
        A_home home = Ui.track(Robolectric.buildActivity(A_home.class)).setup().get();
        A_settings s = open(A_settings.class, next(home, R.id.a_home__settings, "SETTINGS"));
        assertEquals(email, text(s, R.id.a_settings__email_address));
        Ui.until("the refreshed nickname", () -> text(s, R.id.a_settings__nickname).equals("After" + n));

        // Without a registered crop activity the screen does not crop, so one is registered before
        // picking.
        cropApp();
        // Item 1 of the change-image dialog opens the gallery through a chooser; item 0 opens the
        // camera.
        IntentForResult pick = choose(s, 1);
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/" + n);
        shadowOf(s).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        IntentForResult crop = shadowOf(s).getNextStartedActivityForResult();
        assertEquals("com.example.crop.Crop", crop.intent.getComponent().getClassName());
        assertEquals(picked, crop.intent.getData());
        Bitmap photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // The crop result carries the bitmap in the data extra, and the image view must show that
        // same instance.
        shadowOf(s).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        assertSame(photo, ((BitmapDrawable) ((ImageView) s.findViewById(R.id.a_settings__image)).getDrawable()).getBitmap());
        // The upload counts as done once the backend has an image name, a local file with that
        // name exists, and the locally stored user records it as forum_image.
        Ui.until("the upload", () -> u.image != null && ImageManager.fileExists(s, u.image)
                && u.image.equals(LoginManager.get_user(s.getContentResolver()).getString("forum_image")));

        A_settings again = open(A_settings.class, new Intent(APP + "SETTINGS"));
        ImageView image = (ImageView) again.findViewById(R.id.a_settings__image);
        // A fresh settings screen loads the saved image instead of the default avatar resource.
        assertNotEquals(R.drawable.default_avatar, shadowOf(image.getDrawable()).getCreatedFromResId());
        again.findViewById(R.id.a_settings__logout).performClick();
        ok(ShadowAlertDialog.getLatestAlertDialog());
        // Confirming log-out clears the stored user, finishes settings and returns to a home
        // screen showing the log-in button.
        assertNull(LoginManager.get_user(again.getContentResolver()));
        assertTrue(again.isFinishing());
        home = open(A_home.class, shadowOf(again).getNextStartedActivity());
        assertEquals(View.VISIBLE, home.findViewById(R.id.a_home__log_in).getVisibility());
    }

    @Test
    public void settingsCameraPictureNeedsACropApp() {
        String email = "cam" + n + "@example.org";
        backend.addUser(email, "secret", "Camera" + n, true);
        Ui.logIn(email, "secret");
        A_settings s = open(A_settings.class, new Intent(APP + "SETTINGS"));
        IntentForResult camera = choose(s, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera returns no data intent. With no crop app registered, the screen shows a toast
        // and starts nothing.
        shadowOf(s).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals(s.getString(R.string.a_settings__cannot_find_image_crop_app), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(s).getNextStartedActivityForResult());

        cropApp();
        camera = choose(s, 0);
        shadowOf(s).receiveResult(camera.intent, Activity.RESULT_OK, null);
        IntentForResult crop = shadowOf(s).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals("file", crop.intent.getData().getScheme());
        assertTrue(crop.intent.getData().getLastPathSegment().startsWith("tmp_"));
        // Dropping the upload makes it fail, and the progress dialog shown for it must still be
        // closed once the looper settles.
        backend.drop("POST /api/ProfileImage");
        shadowOf(s).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
        Ui.settle();
        assertFalse("the upload's spinner closes", ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void settingsCropsTheCameraPictureAfterRecreationAndKeepsAPickedFile() throws Exception {
        String email = "shot" + n + "@example.org";
        backend.addUser(email, "secret", "Shot" + n, true);
        Ui.logIn(email, "secret");
        cropApp();
        ActivityController<A_settings> c = Ui.track(Robolectric.buildActivity(A_settings.class, new Intent(APP + "SETTINGS"))).setup();
        IntentForResult camera = choose(c.get(), 0);
        // The result reaches the new instance, which must still know the tmp_ output file to hand
        // to the crop activity.
        A_settings s = c.recreate().get(); // the system recreates the screen while the camera is open
        shadowOf(s).receiveResult(camera.intent, Activity.RESULT_OK, null);
        IntentForResult crop = shadowOf(s).getNextStartedActivityForResult();
        assertEquals("file", crop.intent.getData().getScheme());
        File shotFile = new File(crop.intent.getData().getPath());
        assertTrue(shotFile.getName().startsWith("tmp_"));
        // The file is created by hand so that its deletion after cropping can be observed.
        shotFile.getParentFile().mkdirs();
        shotFile.createNewFile(); // the picture the camera wrote
        assertTrue(shotFile.exists());
        Bitmap photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        shadowOf(s).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        // The temporary camera file is deleted once the crop result arrives.
        assertFalse(shotFile.exists());
        Ui.settle();

        // A file the user picked from storage is cropped too, but it must be left in place.
        File mine = new File(Environment.getExternalStorageDirectory(), "holiday" + n + ".jpg");
        assertTrue(mine.createNewFile());
        IntentForResult pick = choose(s, 1);
        shadowOf(s).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(mine)));
        crop = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(Uri.fromFile(mine), crop.intent.getData());
        shadowOf(s).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        assertTrue(mine.exists());
    }

    // ---- helpers ----------------------------------------------------------------------------

    static void ok(AlertDialog d) {
        // Presses the positive button, then runs the main looper's pending tasks so that whatever
        // the click posted has happened before the test goes on.
        d.getButton(BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds the activity with the intent, takes it through setup and returns it; every screen in
     * these tests is opened this way.
     */
    static <T extends Activity> T open(Class<T> c, Intent i) {
        return Ui.track(Robolectric.buildActivity(c, i)).setup().get();
    }

    /** Clicks a view and returns the intent it starts, which must carry the given action. */
    static Intent next(Activity a, int id, String action) {
        // If the click started nothing, getAction is called on null and the test fails with an
        // exception.
        a.findViewById(id).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(APP + action, i.getAction());
        return i;
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Fills all four sign-up fields in one go, so no value leaks from the previous case.
     */
    static void fill(A_signup s, String email, String p1, String p2, String nickname) {
        type(s, R.id.a_signup__email, email);
        type(s, R.id.a_signup__password_1, p1);
        type(s, R.id.a_signup__password_2, p2);
        type(s, R.id.a_signup__nickname, nickname);
    }

    /**
     * Types both credentials and presses log-in, returning the dialog once its message has been
     * checked.
     */
    static AlertDialog logIn(A_login login, String email, String password, String expected) {
        type(login, R.id.a_login__email, email);
        type(login, R.id.a_login__password, password);
        return dialog(login, R.id.a_login__login, expected);
    }

    /** Clicks a button, then waits for the dialog it leads to and checks its message. */
    static AlertDialog dialog(Activity a, int button, String message) {
        a.findViewById(button).performClick();
        return dialog(message);
    }

    /**
     * Polls until the latest alert dialog is showing and is not a progress dialog. A
     * ProgressDialog is also an AlertDialog and would otherwise match while a request runs.
     */
    static AlertDialog dialog(String message) {
        Ui.until("a dialog", () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && !(d instanceof ProgressDialog);
        });
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(d).getMessage().toString());
        return d;
    }

    /** Picks a choice of the change-image dialog and returns the activity started for a result. */
    static IntentForResult choose(A_settings s, int which) {
        // The provider is registered under the media store authority before the click, so the
        // screen's media store lookups reach it.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        s.findViewById(R.id.a_settings__change_image).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        return shadowOf(s).getNextStartedActivityForResult();
    }

    /** The device's media store as far as these screens reach it: the type of a picked image and
     *  the scan Android runs on the camera's output file. */
    public static class Media extends ContentProvider {
        /**
         * getType answers image/jpeg for any URI, and call answers with the same fixed content URI
         * every time; query and insert return null, and delete and update change nothing.
         */
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return "image/jpeg"; }
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    static void cropApp() {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.example.crop";
        ri.activityInfo.name = "com.example.crop.Crop";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent("com.android.camera.action.CROP").setType("image/*"), ri);
    }

    static String lastMail() {
        // Returns the most recent mail; with none recorded, get(-1) throws.
        return AccountApi.mails.get(AccountApi.mails.size() - 1);
    }
}
