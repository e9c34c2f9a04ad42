/*
 * Shows the first-help HTML page for a category and subject pair, read from the app's content
 * provider into a WebView, and reloads it when the provider signals a change for that URI. At
 * creation it reads the logged-in user and the package version code. Those values become analytics
 * labels when the optional banner is tapped, before a dialog asks whether to place a phone call.
 * updateUi renders both the initial row and each refreshed row.
 */
package it.selnenex.orabasta;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.comscore.analytics.comScore;
import com.daltetra.mcmsdk.activities.TrackingActivity;

import it.selnenex.orabasta.utils.ComScoreConstants;
import it.selnenex.orabasta.utils.LoginManager;

import java.util.HashMap;

public class A_first_help extends TrackingActivity {
	
	/**
	 * Tag used for every log line in this activity.
	 */
	private static String CATTAG = A_first_help.class.getSimpleName();
	
	private WebView a_first_help__html;
	private ImageView a_first_help__pub_info; 
	
	/**
	 * Taken from the intent extras and used as the last two path segments of the query URI.
	 */
	private int category_rid, subject_rid;
	
	boolean logged_in = false;
	/**
	 * Remains empty unless LoginManager returns a user, and is only sent to analytics when
	 * logged_in is true.
	 */
	private String email_address = "";
	
	/**
	 * Stays -1 if the package lookup fails, so the banner label then reads "-1".
	 */
	private int version_code = -1;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.a_first_help);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_action_bar);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.title_a_first_help);
    	
    	// A null bundle means no user is logged in, so logged_in stays false.
    	Bundle user_bundle = LoginManager.get_user(getContentResolver());
    	if (user_bundle != null) {
    		logged_in = true;
    		email_address = user_bundle.getString("email_address");
    	}
		
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version_code = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        	Log.i(CATTAG, "--[EXCEPTION]-- >>" + e.toString());
        }
		
    	a_first_help__html = (WebView) findViewById(R.id.a_first_help__html);
    	
    	//	a_first_help__pub_info
    	int a_first_help__pub_info_id = getResources().getIdentifier("a_first_help__pub_info", "id", getPackageName());
    	// getIdentifier returns 0 when no view id has this name, which makes the banner optional
    	// for a given layout.
    	if (a_first_help__pub_info_id > 0)
    		a_first_help__pub_info = (ImageView) findViewById(a_first_help__pub_info_id);
    	Log.i(CATTAG, "a_first_help__pub_info_id=" + a_first_help__pub_info_id);
    	
    	//	faccio partire la query
    	Bundle extras = getIntent().getExtras();
    	// getInt yields 0 for a missing key, so the URI then ends in /0.
    	category_rid = extras.getInt("category_rid");
    	subject_rid = extras.getInt("subject_rid");
		final String uri = "content://it.selnenex.orabasta/first_help/" + category_rid + "/" + subject_rid;
		// managedQuery ties the cursor to the activity lifecycle, and only the first row is ever
		// shown.
		final Cursor c = managedQuery(Uri.parse(uri), null, null, null, null);
		if (c.moveToFirst()) {
			updateUi(c);
		}
		
		//	scateno l'aggiornamento all'observer
		c.setNotificationUri(getContentResolver(), Uri.parse(uri));
		ContentObserver mObs = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				// Runs on the main thread through the Handler, so the requery never races the
				// main thread's reads of the shared cursor.
				c.requery();
				if (c.moveToFirst()) {
					runOnUiThread(new Runnable() { public void run() { updateUi(c); }});
				}
			}
			@Override
			public boolean deliverSelfNotifications() { return true; }
		};
		// The observer fires for changes to the URI set as the cursor's notification URI just
		// above.
		c.registerContentObserver(mObs);
    	
		//	banner esterno
		//	proceed with call
		if ((a_first_help__pub_info_id > 0) && (a_first_help__pub_info != null)) {
			// The click listener is attached only when the id resolved and the view was found in
			// the inflated layout.
			a_first_help__pub_info.setOnClickListener(new View.OnClickListener() {
				public void onClick(View clicked_view) {
					//	ComScore
			    	if (logged_in) {
			    		// The two label sets differ only in the email entry.
			    		HashMap<String, String> labels = new HashMap<String, String>();
		    			labels.put("name", ComScoreConstants.FIRST_HELP_BANNER);
		    			labels.put("email", email_address);
		    			labels.put("version", String.valueOf(version_code));
		    			comScore.view(labels);
			    	}
			    	else {
			    		HashMap<String, String> labels = new HashMap<String, String>();
		    			labels.put("name", ComScoreConstants.FIRST_HELP_BANNER);
		    			labels.put("version", String.valueOf(version_code));
		    			comScore.view(labels);
			    	}
					
					View popup_view = LayoutInflater.from(A_first_help.this).inflate(R.layout.d_proceed_with_call, null);
					
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(A_first_help.this);
					alertDialogBuilder.setView(popup_view);
					// The dialog cannot be dismissed with the back button, so the user must choose
					// OK or Cancel.
					alertDialogBuilder.setCancelable(false);
					alertDialogBuilder.setPositiveButton(getResources().getString(R.string.common__ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							//	chiamo
							Intent intent = new Intent(Intent.ACTION_CALL);
							// ACTION_CALL starts the call directly without showing the dialer, and
							// it requires the CALL_PHONE permission.
							intent.setData(Uri.parse("tel:" + getResources().getString(R.string.a_first_help__rabbicat_number)));
							startActivity(intent);
						}
					});
					alertDialogBuilder.setNegativeButton(getResources().getString(R.string.common__cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}
			});
		}
    }
    
    private void updateUi(Cursor c) {
    	// Column index 3 of the row holds the page HTML.
    	String html = c.getString(3);
    	// Inserts a stylesheet link after </head>. The asset base URL makes the relative path load
    	// from the assets folder, and HTML without </head> is left unchanged.
    	html = html.replace("</head>", "</head>\n<link href=\"./complaints-content.css\" rel=\"stylesheet\" type=\"text/css\" />");
    	a_first_help__html.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
    }
	
	public void ocuClicked(View v) {
		Intent i = new Intent("it.selnenex.orabasta.HOME");
		// CLEAR_TOP finishes any activities above an existing home instance instead of stacking a
		// new one on top.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}
	
}
