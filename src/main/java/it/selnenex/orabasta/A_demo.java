/*
 * Shows five demo pages as swipeable fragments. onCreate gives the ViewPager a DemoAdapter, which
 * builds F_demo_1 to F_demo_5 for positions 0 to 4.
 */
package it.selnenex.orabasta;

import android.os.Bundle;

import com.daltetra.mcmsdk.activities.TrackingFragmentActivity;

public class A_demo extends TrackingFragmentActivity {

	private static String CATTAG = "A_demo";
	private android.support.v4.view.ViewPager a_demo__view_pager;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_demo);
        
        //--- Display the demo pages ---
        a_demo__view_pager = (android.support.v4.view.ViewPager) findViewById(R.id.a_demo__view_pager);
        a_demo__view_pager.setAdapter(new DemoAdapter(getSupportFragmentManager()));
	}
	
	/**
	 * FragmentPagerAdapter calls getItem only for a page its fragment manager does not already
	 * hold.
	 */
	class DemoAdapter extends android.support.v4.app.FragmentPagerAdapter {
		public DemoAdapter(android.support.v4.app.FragmentManager fm) {
			super(fm);
		}

		@Override
		public android.support.v4.app.Fragment getItem(int position) {
			android.support.v4.app.Fragment fragment;
			switch(position){
		        case 0:
					fragment = new F_demo_1();
					break;
		        case 1:
					fragment = new F_demo_2();
					break;
		        case 2:
					fragment = new F_demo_3();
					break;
		        case 3:
					fragment = new F_demo_4();
					break;
		        case 4:
					// Only the last page reads the activity, when it is attached to it.
					fragment = new F_demo_5();
					break;
				default:
		        	fragment = null;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// Keeps positions within 0 to 4, so the null default in getItem is never reached.
			return 5;
		}
	}
}
