/*
 * Checks the information screens: the five-page demo pager with its two ways out to home, the
 * more-information screen with version and configuration values, and the privacy and terms pages.
 * The privacy and terms checks go through twice. It holds the backend's answer to the page
 * request, so the test can see what the screen shows from its stored copy before the served copy
 * arrives.
 */
package it.selnenex.orabasta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import backend.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InfoTest {

    Backend backend;

    @Before
    public void setUp() throws Exception {
        // Started before each test; twice depends on it to hold and then release the privacy and
        // terms requests.
        backend = Backend.start();
    }

    @Test
    public void demoSwipesFivePagesAndSkipOrUseAppGoHome() {
        // Built from the DEMO action intent and kept as a controller so the activity can be
        // recreated later in the test.
        ActivityController<A_demo> demo = Ui.track(Robolectric.buildActivity(A_demo.class, new Intent("it.selnenex.orabasta.DEMO"))).setup();
        A_demo a = demo.get();
        ViewPager pager = (ViewPager) a.findViewById(R.id.a_demo__view_pager);
        // Five pages: the first holds the skip button and the last holds the use-app button.
        assertEquals(5, pager.getAdapter().getCount());
        // The started intent is read off the shadow; the activity stays built, so its pages can
        // still be swiped afterwards.
        a.findViewById(R.id.f_demo_1__skip_intro_button).performClick();
        assertEquals("it.selnenex.orabasta.HOME", shadowOf(a).getNextStartedActivity().getAction());
        // Titles of pages two to five, so pager position i is checked against titles[i - 1]; for
        // example, position 4 uses the fifth page's title.
        int[] titles = {R.string.f_demo_2__title, R.string.f_demo_3__title, R.string.f_demo_4__title, R.string.f_demo_5__title};
        for (int i = 1; i < 5; i++) {
            pager.setCurrentItem(i);
            // Idling lets the pager attach the fragment for the new position before it is looked
            // up.
            shadowOf(Looper.getMainLooper()).idle();
            // The pager's pages are tagged android:switcher:<pager id>:<position>, so position 3
            // yields the fourth page's fragment.
            View page = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.a_demo__view_pager + ":" + pager.getCurrentItem()).getView();
            assertTrue(Ui.texts(page).contains(a.getString(titles[i - 1])));
        }
        // A rotation saves the pages and rebuilds them, the last one through its empty constructor.
        demo.recreate();
        // recreate replaces the activity instance, so the new one must be fetched before anything
        // is clicked.
        a = demo.get();
        shadowOf(Looper.getMainLooper()).idle();
        // The fifth page's button is found in the rebuilt activity, which shows that the restored
        // pager brought the last page back.
        a.findViewById(R.id.f_demo_5__use_app_button).performClick();
        assertEquals("it.selnenex.orabasta.HOME", shadowOf(a).getNextStartedActivity().getAction());

        // The first demo page is also opened as an activity of its own and must show the same
        // title.
        A_demo_1 one = Ui.track(Robolectric.buildActivity(A_demo_1.class)).setup().get();
        assertTrue(Ui.texts(one.getWindow().getDecorView()).contains(one.getString(R.string.f_demo_1__title)));
    }

    @Test
    public void moreInformationShowsVersionAndConfiguration() {
        A_more_information a = Ui.track(Robolectric.buildActivity(A_more_information.class, new Intent("it.selnenex.orabasta.MORE_INFORMATION"))).setup().get();
        assertEquals(a.getString(R.string.title_a_more_information), ((TextView) a.findViewById(R.id.title)).getText().toString());
        // The expected line is "Version: 1 (", then the dev version, then "_L" and the localized
        // version, then a closing bracket.
        assertEquals("Version: 1 (" + a.getString(R.string.app_dev_version) + "_L" + a.getString(R.string.app_localized_version) + ")",
                ((TextView) a.findViewById(R.id.tv_app_version)).getText().toString());
        // The configuration block is visible, and each row below it shows one value of the test
        // build's configuration.
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_app_config_details).getVisibility());
        assertEquals("http://127.0.0.1:8099", ((TextView) a.findViewById(R.id.tv_ws_url)).getText().toString());
        assertEquals("true", ((TextView) a.findViewById(R.id.tv_mo2o_receive_notifications_enabled)).getText().toString());
        assertEquals("local-app-key", ((TextView) a.findViewById(R.id.tv_mo2o_api_google_key)).getText().toString());
    }

    @Test
    public void privacyAndTermsShowServedHtmlAndKeepIt() {
        // Each call passes the screen, the request to hold, the spinner and content view ids, and
        // a phrase from the served text.
        twice(A_privacy.class, "GET /api/Privacy", R.id.a_privacy__progress, R.id.a_privacy__content, "We keep your email address");
        twice(A_user_terms.class, "GET /api/UserTerms", R.id.a_user_terms__progress, R.id.a_user_terms__content, "Post only facts");
    }

    /**
     * Opens the screen twice: a spinner, then the stored page, then the served one; the second time
     * the page is there as soon as the spinner goes. The served page comes once the stored one
     * shows: the loader watches for changes only after it has read the stored page, so a page
     * stored in between would show only at the next opening.
     */
    private void twice(Class<? extends Activity> cls, String request, int progress, int content, String text) {
        for (int opening = 0; opening < 2; opening++) {
            // The request is held before the activity exists, so the screen cannot receive the
            // served page first; running serve releases it.
            Runnable serve = backend.hold(request);
            // Only create runs here, so the spinner can be seen before the loader has had any
            // chance to finish.
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls).create();
            Activity a = c.get();
            View spinner = a.findViewById(progress);
            TextView tv = (TextView) a.findViewById(content);
            assertEquals(View.VISIBLE, spinner.getVisibility());
            // The remaining lifecycle steps are driven by hand, because setup would have run them
            // together with create.
            c.start().postCreate(null).resume().visible();
            Ui.until("stored page", () -> spinner.getVisibility() == View.GONE);
            if (opening == 1) assertTrue(tv.getText().toString().contains(text));
            serve.run();
            Ui.until("served page", () -> tv.getText().toString().contains(text));
            assertFalse(tv.getText().toString().contains("EuroConseurs"));
            // The activity is torn down fully, so the next opening starts over with a new spinner.
            c.pause().stop().destroy();
        }
    }
}
