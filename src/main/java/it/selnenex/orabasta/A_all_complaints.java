/*
 * Hosts three tabs that each open the same complaints-list activity with a different
 * sortingStrategy value (0, 1 and 2), and restyles the tab headers whenever the selection changes.
 * onCreate installs the custom title bar and then calls setup_tabs, which builds the tabs,
 * attaches the change listener and registers two broadcast receivers that show or hide the loading
 * wheel. Each tab change writes the selected index into saved_instance_state, and onResume reads
 * it back into current_tab. onResume also shows the filters icon in its on or off form, depending
 * on the stored preference. onDestroy unregisters both receivers.
 */
package it.selnenex.orabasta;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

/**
 * The activity that shows all complaints
 */
public class A_all_complaints extends TabActivity {
    
    private static String CATTAG = "A_all_complaints";

	ProgressBar loading_wheel;
	/**
	 * Index of the tab to select in setup_tabs; while setup_tabs runs from onCreate, this still
	 * holds its initial value 0.
	 */
	int current_tab = 0;
	ImageView filters;
	/** Receivers that switch the loading icon on and off; registered at create, unregistered at destroy. */
	BroadcastReceiver start_loading, stop_loading;
	/**
	 * Holds the selected tab under "current_tab". It is the restored bundle when onCreate gets one
	 * and a fresh empty bundle otherwise, so it is never null after onCreate.
	 */
	Bundle saved_instance_state;
	    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState); 
    	
    	// Bundle to save the orientation changes
    	if ( savedInstanceState == null ) {
        	saved_instance_state = new Bundle();
    	} else {
    		saved_instance_state = savedInstanceState;
    	}

    	// The custom title feature must be requested before setContentView, or the framework
    	// throws. setFeatureInt then installs the bar layout that holds the title and filters
    	// views.
    	this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.a_all_complaints);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_action_bar);
        ((TextView) findViewById(R.id.title)).setText(R.string.title_a_all_complaints);

        // Initialize the filters icon for the action bar
        filters = (ImageView) findViewById(R.id.filters);
        
        // Must run after setContentView, because it looks up the loading wheel and the tab widget.
        setup_tabs();
    }

    private void setup_tabs(){
    	
    	LinearLayout.LayoutParams l;
        View vg;
        LayoutInflater inflater;
        Intent intent;
        TabHost.TabSpec spec; 
    	
        loading_wheel = (ProgressBar) findViewById(R.id.loading_wheel);
        // Weight 0.34 gives each of the three headers about a third of the row. This one params
        // object is shared by all three views.
        l = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.34f);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TabHost tab_host = getTabHost();       
        tab_host.setCurrentTab(0);
        // Removes any existing tabs so the three below are not added on top of earlier ones.
        tab_host.clearAllTabs();
        
        // tab 1
        vg = inflater.inflate(R.layout.tabs_1, getTabWidget(), false);                                    
        // The first tab starts in the selected style with its divider shown, matching tab 0 being
        // current.
        vg.setLayoutParams(l);
        TextView tv = (TextView) vg.findViewById(R.id.tabs_1__label);
        tv.setText(getResources().getString(R.string.a_all_complaints__most_recent));
        tv.setBackgroundColor(getResources().getColor(R.color.background_color_tab_selected));
        tv.setTextColor(getResources().getColor(R.color.foreground_color_tab_selected));
        vg.findViewById(R.id.tabs_1__selected_divider).setVisibility(View.VISIBLE); 
        intent = new Intent("it.selnenex.orabasta.COMPLAINTS_LIST");
        // CLEAR_TOP is set on every tab intent, each launching the same list action with different
        // extras.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle b = new Bundle();
        b.putString("parameters", "&sortingStrategy=0");
        b.putString("label", "MOST_RECENT");
        intent.putExtras(b);
        // The tag "MOST_RECENT" is matched by string in the tab change listener below.
        spec = tab_host.newTabSpec("MOST_RECENT").setIndicator(vg).setContent(intent);
        tab_host.addTab(spec);        
                        
        // tab 2
        vg = inflater.inflate(R.layout.tabs_1, getTabWidget(), false);
        vg.setLayoutParams(l);
        tv = (TextView) vg.findViewById(R.id.tabs_1__label);
        tv.setText(getResources().getString(R.string.a_all_complaints__most_supported));
        // Tabs 2 and 3 start in the unselected colours.
        tv.setBackgroundColor(getResources().getColor(R.color.background_color_tab_unselected));
        tv.setTextColor(getResources().getColor(R.color.foreground_color_tab_unselected)); 
        intent = new Intent("it.selnenex.orabasta.COMPLAINTS_LIST");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        b = new Bundle();
        b.putString("parameters", "&sortingStrategy=1");
        b.putString("label", "MOST_SUPPORTED");
        intent.putExtras(b);
        spec = tab_host.newTabSpec("MOST_SUPPORTED").setIndicator(vg).setContent(intent);
        tab_host.addTab(spec);
        
        // tab 3
        vg = inflater.inflate(R.layout.tabs_1, getTabWidget(), false);
        vg.setLayoutParams(l);
        tv = (TextView) vg.findViewById(R.id.tabs_1__label);
        tv.setText(getResources().getString(R.string.a_all_complaints__nearby));
        tv.setBackgroundColor(getResources().getColor(R.color.background_color_tab_unselected));
        tv.setTextColor(getResources().getColor(R.color.foreground_color_tab_unselected));
        intent = new Intent("it.selnenex.orabasta.COMPLAINTS_LIST");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        b = new Bundle();
        b.putString("parameters", "&sortingStrategy=2");
        b.putString("label", "NEARBY");
        intent.putExtras(b);
        spec = tab_host.newTabSpec("NEARBY").setIndicator(vg).setContent(intent);
        tab_host.addTab(spec);
        
        // Change style when user changes tab
    	tab_host.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
    		// Resets every header, then maps the tag to child index 0, 1 or 2, which follows the
    		// order of addTab above. It highlights that header and stores the current index.
    		public void onTabChanged(String tabId) {
    			clearTabStyles();
    			View vg = null;
    			if ( tabId.equals("MOST_RECENT") ) {
    				vg = getTabWidget().getChildAt(0);
    			} else if ( tabId.equals("MOST_SUPPORTED") ) {
    				vg = getTabWidget().getChildAt(1);
    			} else if ( tabId.equals("NEARBY") ) {
    				vg = getTabWidget().getChildAt(2);
    			}
    			vg.findViewById(R.id.tabs_1__selected_divider).setVisibility(View.VISIBLE);          
    			TextView tv = ( (TextView) vg.findViewById(R.id.tabs_1__label) );
    			tv.setBackgroundColor(getResources().getColor(R.color.background_color_tab_selected));
    			tv.setTextColor(getResources().getColor(R.color.foreground_color_tab_selected));
    			saved_instance_state.putInt("current_tab", getTabHost().getCurrentTab());
    		}
    	});
        
        // Applies current_tab. Any tab change fires the listener above, which restyles the
        // headers.
        getTabHost().setCurrentTab(current_tab);
        
        // Function to switch on the loading icon
 		// (in case many async calls need to be done)
 		registerReceiver(start_loading = new BroadcastReceiver() {
 			@Override
 			public void onReceive(Context context, Intent intent) {
 				loading_wheel.setVisibility(View.VISIBLE);
 			}
 		}, new IntentFilter("start_loading"));
 		
 		// Function to switch off the loading icon
		registerReceiver(stop_loading = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {					
				loading_wheel.setVisibility(View.GONE);
			}
		}, new IntentFilter("stop_loading"));
    }
    
    @Override
    protected void onStart(){

    	super.onStart();
    }

    @Override
    protected void onRestart(){

    	super.onRestart();
    }
      
    @Override
	protected void onResume(){
    	
    	super.onResume();  

    	// Remember the last selected tab
    	current_tab = saved_instance_state.getInt("current_tab");

    	// Get the filters
    	SharedPreferences prefs = getSharedPreferences("filters", Context.MODE_PRIVATE);  
    	boolean filters_activated = false;
		// The icon reflects the "checkbox" flag of the "filters" preferences, which defaults to
		// off.
		if ( prefs != null ) { 
			filters_activated = prefs.getBoolean("checkbox", false);
		}
		filters.setVisibility(View.VISIBLE);
		if ( filters_activated ) {
			filters.setImageResource(R.drawable.filters_on);
		} else {
			filters.setImageResource(R.drawable.filters_off);
		}
    }

    @Override
    protected void onPause(){
	
    	super.onPause();
    }

    @Override 
    protected void onStop(){

    	super.onStop(); 
    }
    
    @Override 
    protected void onDestroy(){

    	// Pairs with the two registerReceiver calls in setup_tabs so the receivers do not outlive
    	// the activity.
    	unregisterReceiver(start_loading);
    	unregisterReceiver(stop_loading);
    	super.onDestroy(); 
    }
    
    /**
     * Puts every header back to the unselected colours and hides its divider. The listener calls
     * this first so that only the newly chosen tab appears selected.
     */
    private void clearTabStyles(){
        
    	for ( int i = 0; i < getTabWidget().getChildCount(); i++ ) {
    		View vg = getTabWidget().getChildAt(i);
            vg.findViewById(R.id.tabs_1__selected_divider).setVisibility(View.GONE);          
            ((TextView)(vg.findViewById(R.id.tabs_1__label))).setBackgroundColor(getResources().getColor(R.color.background_color_tab_unselected));
            ((TextView)(vg.findViewById(R.id.tabs_1__label))).setTextColor(getResources().getColor(R.color.foreground_color_tab_unselected));
    	}
    }
    
    /**
     * Public with a View parameter so it can serve as a layout click handler. It passes this
     * screen's own action under "calling_intent".
     */
    public void filtersClicked(View v){
		
		Intent i = new Intent("it.selnenex.orabasta.FILTERS");
		Bundle b = new Bundle();
		b.putString("calling_intent", "it.selnenex.orabasta.ALL_COMPLAINTS");
		i.putExtras(b);
		startActivity(i);
    }
    
    public void ocuClicked(View v){	

		Intent i = new Intent ("it.selnenex.orabasta.HOME");
	    // CLEAR_TOP makes an existing home screen in the task come forward and closes the
	    // activities above it, instead of stacking a new one.
	    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
    }
}
