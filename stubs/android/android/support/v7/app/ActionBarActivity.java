// Stand-in for the appcompat-v7 support library: ActionBarActivity as a plain FragmentActivity.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

/**
 * No support action bar here, unlike appcompat's, which offers getSupportActionBar().
 */
public class ActionBarActivity extends FragmentActivity {
}
