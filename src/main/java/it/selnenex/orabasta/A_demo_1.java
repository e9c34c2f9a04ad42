/*
 * Shows the first demo page's layout on its own, as a plain activity without the pager.
 */
package it.selnenex.orabasta;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class A_demo_1 extends FragmentActivity {

	private static String CATTAG = "A_demo";
	private android.support.v4.view.ViewPager a_demo__view_pager;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.f_demo_1);
	}
}
