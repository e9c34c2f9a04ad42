/*
 * Shows the subjects of one defendant category, named in the starting intent's extras, under a
 * header with that category's name, and on a tap sends a comScore view event and opens the
 * first-help screen for the chosen category and subject. onCreate fills the user and version
 * fields first, then looks up the category name once, then binds a managed cursor to the list. The
 * click listener reads those fields later, so they must be set before any tap. The analytics
 * labels gain an email entry only when LoginManager returns a stored user.
 */
package it.selnenex.orabasta;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.comscore.analytics.comScore;
import com.daltetra.mcmsdk.activities.TrackingActivity;

import it.selnenex.orabasta.utils.ComScoreConstants;
import it.selnenex.orabasta.utils.LoginManager;

import java.util.HashMap;

public class A_my_rights_subs extends TrackingActivity {

	private static String CATTAG = "A_my_rights_subs";
	
	private ListView a_my_rights_subs__list;
	private SimpleCursorAdapter mAdapter;
	
	/**
	 * Set once in onCreate from LoginManager and read by the click listener; with no stored user,
	 * logged_in stays false and email_address stays empty.
	 */
	private boolean logged_in = false;
	private String email_address = "";
	/**
	 * Stays -1 if the package lookup throws NameNotFoundException, and that -1 is then what goes
	 * into the "version" label.
	 */
	private int version_code = -1;
	private String defendant_category = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    	setContentView(R.layout.a_my_rights_subs);
    	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_action_bar);
    	TextView tv = (TextView) findViewById(R.id.title);
    	tv.setText(R.string.title_a_my_rights_subs);
    	
    	// The caller must supply extras, because getExtras returns null for an intent without any.
    	Bundle b = getIntent().getExtras();
    	// Final so the anonymous click listener can capture it for the FIRST_HELP intent.
    	final int rid = b.getInt("defendant_category_rid");
    	defendant_category = b.getString("defendant_category");
    	
    	
    	View header = getLayoutInflater().inflate(R.layout.a_my_rights_subs_header, null);
    	a_my_rights_subs__list = (ListView) findViewById(R.id.a_my_rights_subs__list);
    	// Added as not selectable, so taps on the header never reach the item listener; it also
    	// shifts item positions by one.
    	a_my_rights_subs__list.addHeaderView(header, null, false);
    	
    	Bundle user_bundle = LoginManager.get_user(getContentResolver());
        if(user_bundle != null) { 
        	logged_in = true;
        	email_address = user_bundle.getString("email_address");
        }
   		try {
   			version_code = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
   		} catch (PackageManager.NameNotFoundException e) {
   			Log.i(CATTAG, "--[EXCEPTION]-- >>" + e.toString());
   		}    	
    	
    	// DEFENDANT_CATEGORY
		Cursor cur = getContentResolver().query(Uri.parse("content://it.selnenex.orabasta/defendant_categories/" + rid), null, null, null, null); 
		// This one-row lookup is a plain query closed right after use, unlike the list cursor,
		// which the activity manages; column 2 is read as the name, the same index the list binder
		// shows.
		TextView a_my_rights_subs_header__cat_name = (TextView) header.findViewById(R.id.a_my_rights_subs_header__cat_name);
		if(cur.moveToFirst()) {			
			String name = cur.getString(2);			
			a_my_rights_subs_header__cat_name.setText(name);			
		} else {			
			String error = "Oops. Category not found in database.";			
			a_my_rights_subs_header__cat_name.setText(error);
		}
		cur.close();
    	
		a_my_rights_subs__list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View vv, int position, long id) {

				// getItemAtPosition allows for the header offset and returns the cursor moved to
				// the tapped row; column 1 becomes subject_rid and column 2 the subject label.
				Cursor c = (Cursor) a_my_rights_subs__list.getItemAtPosition(position);
        		int subject_rid = c.getInt(1);
        		String subject = c.getString(2);
				
                // Both branches send the same labels; the only difference is the email entry,
                // added when a user is stored.
                if(logged_in == true) {
    				HashMap<String,String> labels = new HashMap<String, String>();
    				labels.put("name", ComScoreConstants.GET_HELP_VIEW);
    				labels.put("email", email_address);
            		labels.put("version", String.valueOf(version_code));
            		labels.put("category", defendant_category);
            		labels.put("subject", subject);
    				
    				Log.i(CATTAG, "labels=" + labels.toString());
    	
    				comScore.view(labels);
                } else { // Not logged in...
    				HashMap<String,String> labels = new HashMap<String, String>();
    				labels.put("name", ComScoreConstants.GET_HELP_VIEW);
            		labels.put("version", String.valueOf(version_code));
            		labels.put("category", defendant_category);
            		labels.put("subject", subject);
    				
    				Log.i(CATTAG, "labels=" + labels.toString());
    	
    				comScore.view(labels);                	
                	
                }
        		
        		// The outer rid goes in as category_rid next to the tapped subject_rid.
        		Intent i = new Intent("it.selnenex.orabasta.FIRST_HELP");
        		Bundle b = new Bundle();
        		b.putInt("category_rid", rid);
        		b.putInt("subject_rid", subject_rid);
        		i.putExtras(b);
        		startActivity(i);
			}
        });    	
    	
		// Query the content provider.
    	Cursor cur1 = managedQuery(Uri.parse("content://it.selnenex.orabasta/defendant_categories/" + rid + "/subjects/help"), null, null, null, null);
    	// The cursor is told of changes notified on the same uri it was queried with.
    	cur1.setNotificationUri(getContentResolver(), Uri.parse("content://it.selnenex.orabasta/defendant_categories/" + rid + "/subjects/help"));
    	
    	// Set up the list adapter with the cursor.  
    	mAdapter = new SimpleCursorAdapter(this, 
    	                                   R.layout.t_subject, 
    	                                   cur1, 
    	                                   new String[] { "name" }, 
    	                                   new int[] { R.id.t_subject__name });
    	
    	SimpleCursorAdapter.ViewBinder savb = new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				
				// Text is set only when the bound column is index 2; returning true for every
				// column keeps the adapter from binding any view itself.
				switch(columnIndex) {
					
					case 2:
						TextView name = (TextView) view.findViewById(R.id.t_subject__name);
						name.setText(cursor.getString(columnIndex));
						break;
				}
				return true;
			}
		};
		
		mAdapter.setViewBinder(savb);
    	a_my_rights_subs__list.setAdapter(mAdapter);	    	
	}
	
	/**
	 * Opens the home screen with FLAG_ACTIVITY_CLEAR_TOP, which removes the activities above an
	 * existing home instance in the task.
	 */
	public void ocuClicked(View v) {
		Intent i = new Intent("it.selnenex.orabasta.HOME");
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);		
	}
		
}
