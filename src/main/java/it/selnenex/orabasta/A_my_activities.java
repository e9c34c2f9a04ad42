/*
 * Shows the user's own activity as two tabs. Both tabs host the same COMPLAINTS_LIST screen but
 * pass it different query parameters. onCreate and onResume check for a logged-in user and send
 * anyone not logged in to HOME. Every onResume rebuilds the tabs and reselects the tab index that
 * the change listener stored in saved_instance_state. setup_tabs also registers two receivers that
 * show and hide a loading wheel when "start_loading" and "stop_loading" broadcasts arrive. onPause
 * unregisters them, so each resume and pause pair registers and removes them once.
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

import it.selnenex.orabasta.utils.LoginManager;

public class A_my_activities extends TabActivity {

    private static String CATTAG="A_my_activities";
    
    ImageView filters;
    /**
     * This holds either the bundle Android passed to onCreate or a new empty one. The tab listener
     * writes the selected index into it, and onResume reads it back.
     */
    Bundle saved_instance_state;
    ProgressBar loading_wheel;
    /**
     * This is the tab index to select after the tabs are rebuilt. It is 0, the MY_COMPLAINTS tab,
     * unless a tab change was recorded earlier.
     */
    int current_tab=0;
    // Receivers that switch the loading icon on and off; registered at resume, unregistered at pause.
    BroadcastReceiver start_loading, stop_loading;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // CONFIG
        
        // get contents from the saved instance state, create a new Bundle if null
        if (savedInstanceState == null) {
            saved_instance_state = new Bundle();
        }
        else {
            saved_instance_state = savedInstanceState;
        }
        
        // request custom actionbar title
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        
        // load the layout
        setContentView(R.layout.a_my_activities);
        
        // set the custom actionbar title
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_action_bar);
        TextView title=(TextView)findViewById(R.id.title);
        title.setText(R.string.title_a_my_activities);
        
        filters = (ImageView)findViewById(R.id.filters);
        
        // login control
        Bundle user_bundle=LoginManager.get_user(getContentResolver());
        // With no user bundle the screen opens HOME and finishes. The return skips any further
        // setup, and tabs are only built later in onResume.
        if (user_bundle==null) {
                startActivity(new Intent("it.selnenex.orabasta.HOME"));
                finish();
                return;
        }
    }

    private void setup_tabs() {
        
        // The filter icon reflects the boolean "checkbox" in the private "filters" preferences. A
        // missing key counts as false and shows filters_off.
        SharedPreferences preferences = getSharedPreferences("filters", MODE_PRIVATE);
        boolean filters_activated =false;
        if (preferences!=null)
            filters_activated=preferences.getBoolean("checkbox", false);

        filters.setVisibility(View.VISIBLE);
        
        if (filters_activated)
        {
            filters.setImageResource(R.drawable.filters_on);
        }
        else
        {
            filters.setImageResource(R.drawable.filters_off);
        }
        
        loading_wheel = (ProgressBar)findViewById(R.id.loading_wheel);

        // layout parameters
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,0.5f);
        
        // inflater needed for custom tabs
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // get the tabhost
        TabHost tab_host = getTabHost();

        // set the current tab
        tab_host.setCurrentTab(0);
        
        // clear all the tabs
        tab_host.clearAllTabs();
        
        // inflate the first tab
        View tab = inflater.inflate(R.layout.tabs_1, getTabWidget(), false);        
        tab.setLayoutParams(params);

        TextView label = (TextView)tab.findViewById(R.id.tabs_1__label);
        label.setText(getResources().getString(R.string.a_my_activities__my_complaints));
        // The first tab is drawn in the selected style when it is built, because a freshly built
        // tab host starts on index 0.
        label.setBackgroundColor(getResources().getColor(R.color.background_color_tab_selected));
        label.setTextColor(getResources().getColor(R.color.foreground_color_tab_selected));
        
        TextView divider = (TextView)tab.findViewById(R.id.tabs_1__selected_divider);
        divider.setVisibility(View.VISIBLE);
            
        // create an intent to start the corresponding activity
        Intent intent = new Intent("it.selnenex.orabasta.COMPLAINTS_LIST");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        Bundle extras=new Bundle();
        // Both tabs open COMPLAINTS_LIST. Only these extras differ: a query fragment and a label
        // that match the tab's tag.
        extras.putString("parameters","&createdByCurrentUser=true");
        extras.putString("label","MY_COMPLAINTS");
        intent.putExtras(extras);
        
        // set a content inflator
        TabHost.TabSpec spec = tab_host.newTabSpec("MY_COMPLAINTS").setIndicator(tab).setContent(intent);
        
        // and add it to the tabHost
        tab_host.addTab(spec);
        
        // inflate the second tab
        tab = inflater.inflate(R.layout.tabs_1, getTabWidget(), false);        
        tab.setLayoutParams(params);

        label = (TextView)tab.findViewById(R.id.tabs_1__label);
        label.setText(getResources().getString(R.string.a_my_activities__i_support));
        label.setBackgroundColor(getResources().getColor(R.color.background_color_tab_unselected));
        label.setTextColor(getResources().getColor(R.color.foreground_color_tab_unselected));
        
        // create an intent to start the corresponding activity
        intent = new Intent("it.selnenex.orabasta.COMPLAINTS_LIST");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        extras=new Bundle();
        // The second tab filters on relevantToCurrentUser and starts in the unselected style.
        extras.putString("parameters","&relevantToCurrentUser=true");
        extras.putString("label","I_SUPPORT");
        intent.putExtras(extras);
        
        // set a content inflator
        spec = tab_host.newTabSpec("I_SUPPORT").setIndicator(tab).setContent(intent);
        
        // and add it to the tabHost
        tab_host.addTab(spec);
        
        // setup on tab change listener
        tab_host.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tag) {
                // All tabs are reset to the unselected style first, then only the chosen one is
                // highlighted.
                clearTabStyles();
                View chosen_tab=null;
                // The tags map to child indexes in the order addTab was called: MY_COMPLAINTS is 0
                // and I_SUPPORT is 1.
                if (tag.equals("MY_COMPLAINTS"))
                    chosen_tab=getTabWidget().getChildAt(0);
                else if (tag.equals("I_SUPPORT"))
                    chosen_tab=getTabWidget().getChildAt(1);
                chosen_tab.findViewById(R.id.tabs_1__selected_divider).setVisibility(View.VISIBLE);
                TextView label = (TextView)chosen_tab.findViewById(R.id.tabs_1__label);
                label.setBackgroundColor(getResources().getColor(R.color.background_color_tab_selected));
                label.setTextColor(getResources().getColor(R.color.foreground_color_tab_selected));
                
                // The new index is stored in the bundle. For example, choosing I_SUPPORT stores 1,
                // and the next onResume reads 1 back and reopens that tab.
                saved_instance_state.putInt("current_tab", getTabHost().getCurrentTab());
            }
        });
        
        // set current tab
        getTabHost().setCurrentTab(current_tab);
        
        // setting up a broadcast receiver to get loading notifications
        registerReceiver(start_loading = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                loading_wheel.setVisibility(View.VISIBLE);
            }
        }, new IntentFilter("start_loading"));

        // setting up a broadcast receiver to get loading notifications
        registerReceiver(stop_loading = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                loading_wheel.setVisibility(View.GONE);
            }
        }, new IntentFilter("stop_loading"));
    }
    
    @Override
    protected void onStart() {
        super.onStart();
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        //Utility function => check if the user is logged in
        Bundle user_bundle=LoginManager.get_user(getContentResolver());
        // The login check runs again on resume, so a user who logged out while this screen was in
        // the background is sent to HOME.
        if (user_bundle==null) {
                startActivity(new Intent("it.selnenex.orabasta.HOME"));
                finish();
        }
        
        // restore the save instance state
        current_tab=saved_instance_state.getInt("current_tab");

        // setup tabs
        setup_tabs();
    }
    
    @Override
    protected void onPause() {
        // These calls undo the registerReceiver calls made in setup_tabs during the preceding
        // onResume.
        unregisterReceiver(start_loading);
        unregisterReceiver(stop_loading);
        super.onPause();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    private void clearTabStyles() {
        // This loop goes through every child of the tab widget, so it covers both tabs whichever
        // one was selected before.
        for (int i=0;i<getTabWidget().getChildCount();i++) {
            View tab = getTabWidget().getChildAt(i);
            tab.findViewById(R.id.tabs_1__selected_divider).setVisibility(View.GONE);
            TextView label = (TextView)tab.findViewById(R.id.tabs_1__label);
            label.setBackgroundColor(getResources().getColor(R.color.background_color_tab_unselected));
            label.setTextColor(getResources().getColor(R.color.foreground_color_tab_unselected));
        }
    }
    

    public void filtersClicked(View v) {

        Intent i = new Intent("it.selnenex.orabasta.FILTERS");
        Bundle extras=new Bundle();
        // This screen's own action name is passed to the filters screen under "calling_intent".
        extras.putString("calling_intent","it.selnenex.orabasta.MY_ACTIVITIES");
        i.putExtras(extras);
        startActivity(i);
    }
    
    /**
     * This matches the public void (View) shape used by android:onClick. It returns to HOME with
     * CLEAR_TOP.
     */
    public void ocuClicked(View v) {
        // a_my_activities action bar has been clicked
        
        // defind the intent and add flags
        Intent i = new Intent("it.selnenex.orabasta.HOME");
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        // start the activity
        startActivity(i);
    }
}
