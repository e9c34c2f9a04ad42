/*
 * Menu screen leading to the action reports and action proposals lists. onCreate reads the counts
 * of new items from the provider's user row and shows a numbered badge beside each button. It also
 * records login state, email address and app version for analytics. Each button sends a comScore
 * view event named for its section, with the email only when logged in, and then opens that list
 * by intent action.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.comscore.analytics.comScore;
import com.daltetra.mcmsdk.activities.TrackingActivity;

import it.selnenex.orabasta.utils.ComScoreConstants;
import it.selnenex.orabasta.utils.LoginManager;

import java.util.HashMap;

public class A_actions extends TrackingActivity {

	private static String CATTAG = "A_actions";
	
	private Button a_actions__action_reports;
	private Button a_actions__action_proposals;
	private ImageView a_actions__action_reports_badge;
	private ImageView a_actions__action_proposals_badge;
	
	/**
	 * Filled from columns 6 and 7 of the user row. They stay 0 when no user row exists, which
	 * hides both badges.
	 */
	private int nb_new_action_reports = 0;
	private int nb_new_action_proposals = 0;
	
	/**
	 * Set when LoginManager returns a user; decides whether the email goes into the analytics
	 * labels.
	 */
	boolean logged_in = false;
	private String email_address = "";
	/**
	 * Stays -1 if the package lookup fails, and is then sent as the version label.
	 */
	private int version_code = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); 
		
		setContentView(R.layout.a_actions);
		
	    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_action_bar);
	    ((TextView) findViewById(R.id.title)).setText(R.string.title_a_actions);
		
		// Columns are read by index in the provider's default order. The cursor is closed right
		// after reading, before any view work.
		Cursor cuser = getContentResolver().query(Uri.parse("content://it.selnenex.orabasta" + "/user"), null, null, null, null);
        
        if (cuser.moveToFirst()) {
        	nb_new_action_reports = cuser.getInt(6);
        	nb_new_action_proposals = cuser.getInt(7);
        }

        cuser.close();
		
		a_actions__action_reports = (Button) findViewById(R.id.a_actions__action_reports);
		a_actions__action_proposals = (Button) findViewById(R.id.a_actions__action_proposals);
		a_actions__action_reports_badge = (ImageView) findViewById(R.id.a_actions__action_reports_badge);
		a_actions__action_proposals_badge = (ImageView) findViewById(R.id.a_actions__action_proposals_badge);
		
		Bundle user_bundle = LoginManager.get_user(getContentResolver());
		
		if (user_bundle != null) {
			logged_in = true;
			email_address = user_bundle.getString("email_address");
		}
		
		try {
			// The app looks up its own package by its own name, so the NameNotFoundException
			// branch is only logged.
			version_code = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.i(CATTAG, "--[EXCEPTION]-- >>" + e.toString());
		}        
		
		// Counts 1 to 9 pick the matching numbered badge and 0 hides it. Any other value, such as
		// 12 or a negative number, falls to default and shows badge_9plus.
		switch (nb_new_action_reports) {
			case 0:
				a_actions__action_reports_badge.setVisibility(View.INVISIBLE);
				break;
			case 1:
	    		a_actions__action_reports_badge.setImageResource(R.drawable.badge_1);
	    		a_actions__action_reports_badge.setVisibility(View.VISIBLE);
				break;
			case 2:
	    		a_actions__action_reports_badge.setImageResource(R.drawable.badge_2);
	    		a_actions__action_reports_badge.setVisibility(View.VISIBLE);
				break;
			case 3:
	    		a_actions__action_reports_badge.setImageResource(R.drawable.badge_3);
	    		a_actions__action_reports_badge.setVisibility(View.VISIBLE);
				break;
			case 4:
	    		a_actions__action_reports_badge.setImageResource(R.drawable.badge_4);
	    		a_actions__action_reports_badge.setVisibility(View.VISIBLE);
				break;
			case 5:
	    		a_actions__action_reports_badge.setImageResource(R.drawable.badge_5);
	    		a_actions__action_reports_badge.setVisibility(View.VISIBLE);
				break;
			case 6:
	    		a_actions__action_reports_badge.setImageResource(R.drawable.badge_6);
	    		a_actions__action_reports_badge.setVisibility(View.VISIBLE);
				break;
			case 7:
	    		a_actions__action_reports_badge.setImageResource(R.drawable.badge_7);
	    		a_actions__action_reports_badge.setVisibility(View.VISIBLE);
				break;
			case 8:
	    		a_actions__action_reports_badge.setImageResource(R.drawable.badge_8);
	    		a_actions__action_reports_badge.setVisibility(View.VISIBLE);
				break;
			case 9:
	    		a_actions__action_reports_badge.setImageResource(R.drawable.badge_9);
	    		a_actions__action_reports_badge.setVisibility(View.VISIBLE);
				break;
			default:
	    		a_actions__action_reports_badge.setImageResource(R.drawable.badge_9plus);
	    		a_actions__action_reports_badge.setVisibility(View.VISIBLE);
		}
		
		// Same mapping as for reports: 0 hides the badge, 1 to 9 are numbered, anything else shows
		// badge_9plus.
		switch (nb_new_action_proposals) {
			case 0:
				a_actions__action_proposals_badge.setVisibility(View.INVISIBLE);
				break;
			case 1:
	    		a_actions__action_proposals_badge.setImageResource(R.drawable.badge_1);
	    		a_actions__action_proposals_badge.setVisibility(View.VISIBLE);
				break;
			case 2:
	    		a_actions__action_proposals_badge.setImageResource(R.drawable.badge_2);
	    		a_actions__action_proposals_badge.setVisibility(View.VISIBLE);
				break;
			case 3:
	    		a_actions__action_proposals_badge.setImageResource(R.drawable.badge_3);
	    		a_actions__action_proposals_badge.setVisibility(View.VISIBLE);
				break;
			case 4:
	    		a_actions__action_proposals_badge.setImageResource(R.drawable.badge_4);
	    		a_actions__action_proposals_badge.setVisibility(View.VISIBLE);
				break;
			case 5:
	    		a_actions__action_proposals_badge.setImageResource(R.drawable.badge_5);
	    		a_actions__action_proposals_badge.setVisibility(View.VISIBLE);
				break;
			case 6:
	    		a_actions__action_proposals_badge.setImageResource(R.drawable.badge_6);
	    		a_actions__action_proposals_badge.setVisibility(View.VISIBLE);
				break;
			case 7:
	    		a_actions__action_proposals_badge.setImageResource(R.drawable.badge_7);
	    		a_actions__action_proposals_badge.setVisibility(View.VISIBLE);
				break;
			case 8:
	    		a_actions__action_proposals_badge.setImageResource(R.drawable.badge_8);
	    		a_actions__action_proposals_badge.setVisibility(View.VISIBLE);
				break;
			case 9:
	    		a_actions__action_proposals_badge.setImageResource(R.drawable.badge_9);
	    		a_actions__action_proposals_badge.setVisibility(View.VISIBLE);
				break;
			default:
	    		a_actions__action_proposals_badge.setImageResource(R.drawable.badge_9plus);
	    		a_actions__action_proposals_badge.setVisibility(View.VISIBLE);
		}
		
		a_actions__action_reports.setOnClickListener(
			new View.OnClickListener(){ 	
				public void onClick(View view) { 
					// Both branches send "name" and "version"; the "email" label is added only for
					// a logged-in user.
					if (logged_in){
						HashMap<String, String> labels = new HashMap<String, String>();
						labels.put("name", ComScoreConstants.ACTION_REPORT);
						labels.put("email", email_address);
						labels.put("version", String.valueOf(version_code));
						comScore.view(labels);
					}else{
						HashMap<String, String> labels = new HashMap<String, String>();
						labels.put("name", ComScoreConstants.ACTION_REPORT);
						labels.put("version", String.valueOf(version_code));
						comScore.view(labels);
					}
					// The analytics event is sent on every tap, before the list screen starts.
					startActivity(new Intent("it.selnenex.orabasta.ACTION_REPORTS")); 
				}
			} 
		);		
		
		a_actions__action_proposals.setOnClickListener(
				new View.OnClickListener(){ 	
					public void onClick(View view) { 
						if (logged_in){
							HashMap<String, String> labels = new HashMap<String, String>();
							labels.put("name", ComScoreConstants.ACTION_PROPOSAL);
							labels.put("email", email_address);
							labels.put("version", String.valueOf(version_code));
							comScore.view(labels);
						}else{
							HashMap<String, String> labels = new HashMap<String, String>();
							labels.put("name", ComScoreConstants.ACTION_PROPOSAL);
							labels.put("version", String.valueOf(version_code));
							comScore.view(labels);
						}
						// The proposals list opens after its analytics event, the same way as the
						// reports list.
						startActivity(new Intent("it.selnenex.orabasta.ACTION_PROPOSALS")); 
					}
				} 
			);
		
	}
	
	/**
	 * FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing home activity instead of
	 * stacking a new one.
	 */
	public void ocuClicked(View view){
		
		Intent i = new Intent("it.selnenex.orabasta.HOME");
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}
	
}
