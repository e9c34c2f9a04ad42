/*
 * Shows the app's build and configuration details, but only when the boolean resource
 * show_app_config_details is true. It reads the version code from the package manager and formats
 * it with two version strings. It then copies several string and boolean resources into text views
 * in a container that starts out hidden. When the flag is false, only the custom title is set and
 * the rest of the screen is left alone.
 */
package it.selnenex.orabasta;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltetra.mcmsdk.activities.TrackingActivity;

public class A_more_information extends TrackingActivity {
    // the variable below defines the category name for all the logging made in this activity
    private static String CATTAG="A_more_information";
    
    /**
     * Read once in onCreate from a resource, so its value is fixed per build rather than changed
     * at run time.
     */
    private boolean show_app_config_details;

    private TextView a_more_information__app_version;
    private LinearLayout ll_app_config_details;
    private TextView tv_ws_url;
    private String ws_url;
    private TextView tv_lawyers_url;
    private String lawyers_url;
    private TextView tv_facebook_app_id;
    private String facebook_app_id;
    private TextView tv_facebook_link_url;
    private String facebook_link_url;
    private TextView tv_mo2o_receive_notifications_enabled;
    private boolean mo2o_receive_notifications_enabled;
    private TextView tv_mo2o_advertise_tracker_enabled;
    private boolean mo2o_advertise_tracker_enabled;
    private TextView tv_gcm_push_sender;
    private String gcm_push_sender;
    
    private String[] mo2o_api_keys;
    private TextView tv_mo2o_api_google_key;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // REQUEST CUSTOM TITLE
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        
        // INFLATE LAYOUT
        setContentView(R.layout.a_more_information);
        
        // SET THE CUSTOM ACTION BAR TITLE
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_action_bar);
        TextView title=(TextView)findViewById(R.id.title);
        title.setText(R.string.title_a_more_information);
        
        TextView tv_app_version=(TextView)findViewById(R.id.tv_app_version);
        // This stays -1 if the package manager cannot find this app's own package name, and the
        // screen then shows "Version: -1".
        int version_code=-1;
        try {
            version_code = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(CATTAG, "--[EXCEPTION]-- >>"+e.toString());
        }       
        
        // Everything below, including the version line, is shown only when this build flag is
        // true.
        show_app_config_details=getResources().getBoolean(R.bool.show_app_config_details);
        
        if (show_app_config_details) {
            tv_app_version.setVisibility(View.VISIBLE);
            
            // For versionCode 12 this produces "Version: 12 (<dev version>_L<localized version>)",
            // with both parts taken from string resources.
            tv_app_version.setText("Version: "+version_code+" ("+getResources().getString(R.string.app_dev_version)+"_L"+getResources().getString(R.string.app_localized_version)+")");
            
            ll_app_config_details=(LinearLayout)findViewById(R.id.ll_app_config_details);
            // The details container starts hidden and is made visible here, so none of its fields
            // appear unless the flag is set.
            ll_app_config_details.setVisibility(View.VISIBLE);
            
            tv_ws_url=(TextView)findViewById(R.id.tv_ws_url);
            tv_ws_url.setText(getResources().getString(R.string.ws_url));
            
            tv_lawyers_url=(TextView)findViewById(R.id.tv_lawyers_url);
            tv_lawyers_url.setText(getResources().getString(R.string.lawyers_url));
            
            tv_facebook_app_id=(TextView)findViewById(R.id.tv_facebook_app_id);
            tv_facebook_app_id.setText(getResources().getString(R.string.facebook_app_id));

            tv_facebook_link_url=(TextView)findViewById(R.id.tv_facebook_link_url);
            tv_facebook_link_url.setText(getResources().getString(R.string.facebook_link_url));
            
            tv_mo2o_receive_notifications_enabled=(TextView)findViewById(R.id.tv_mo2o_receive_notifications_enabled);
            // Boolean resources are turned into the text "true" or "false" for display.
            tv_mo2o_receive_notifications_enabled.setText(Boolean.toString(getResources().getBoolean(R.bool.mo2o_receive_notifications_enabled)));
            
            tv_mo2o_advertise_tracker_enabled=(TextView)findViewById(R.id.tv_mo2o_advertise_tracker_enabled);
            tv_mo2o_advertise_tracker_enabled.setText(Boolean.toString(getResources().getBoolean(R.bool.mo2o_advertise_tracker_enabled)));

            tv_gcm_push_sender=(TextView)findViewById(R.id.tv_gcm_push_sender);
            tv_gcm_push_sender.setText(getResources().getString(R.string.gcm_push_sender));
            
            // Display the mo2o API keys associated to the project
            mo2o_api_keys = getResources().getStringArray(R.array.mo2o_api_keys);
            tv_mo2o_api_google_key=(TextView)findViewById(R.id.tv_mo2o_api_google_key);
            // Only the first entry of the key array is shown, so the array resource must have at
            // least one element. An empty array would throw ArrayIndexOutOfBoundsException here.
            tv_mo2o_api_google_key.setText(mo2o_api_keys[0]);
        }
    }

    /**
     * This matches the public void (View) shape required by android:onClick. It goes back to HOME
     * with CLEAR_TOP, closing any screens above an existing home.
     */
    public void ocuClicked(View v) {
        // a_more_information action bar has been clicked
        
        // defind the intent and add flags
        Intent i = new Intent("it.selnenex.orabasta.HOME");
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        // start the activity
        startActivity(i);
    }
}
