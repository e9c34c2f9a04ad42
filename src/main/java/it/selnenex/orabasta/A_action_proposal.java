/*
 * Shows one action proposal read from the app's content provider, with its HTML body, its follower
 * count and a button that adds or withdraws the signed-in user's support. onCreate reads the
 * record id from the launching intent and starts a cursor loader on that record. onLoadFinished
 * fills the views and the local support state from the row. A button tap then either asks for
 * login or runs a POST or DELETE request on a background thread. Its Handler applies the result to
 * the count, the button label and the stored row.
 */
package it.selnenex.orabasta;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.comscore.analytics.comScore;
import com.daltetra.mcmsdk.activities.TrackingFragmentActivity;

import it.selnenex.orabasta.rest.AsyncRequest;
import it.selnenex.orabasta.rest.DELETE_Support_action_proposal;
import it.selnenex.orabasta.rest.POST_Support_action_proposal;
import it.selnenex.orabasta.utils.ComScoreConstants;
import it.selnenex.orabasta.utils.LoginManager;

import java.util.HashMap;

/**
 * Acts as the callback for its own loader, so onCreateLoader and onLoadFinished are called by the
 * support LoaderManager started in onCreate.
 */
public class A_action_proposal extends TrackingFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	
	// Constants
	private static String CATTAG = "A_action_proposal";
	
    // UI
	private WebView 			a_action_proposal__content;
	/**
	 * Shows number_of_followers, which is set from the loaded row and then changed by one after
	 * each successful support request.
	 */
	private TextView 			a_action_proposal__number_followers;
	/**
	 * Label toggles between the support and unsupport strings to match supported_by_current_user.
	 */
	private Button 				a_action_proposal__support;
    
    // Loaders
    private static final int	LOADER_ACTION_PROPOSAL		= 0;
    
    // Variables
    private int					action_proposal_rid;
    /**
     * Taken from cursor column 5 on load, and kept locally between taps so each success can add or
     * subtract one without reloading.
     */
    private int					number_of_followers;
    /**
     * Flag kept at 0 or 1: it picks POST when 0 and DELETE when 1, and is set from column 7 on
     * load and flipped after each successful request.
     */
    private int					supported_by_current_user 		= 0;
    /**
     * True only when LoginManager returned a stored user, and it decides whether the analytics
     * labels include an email entry.
     */
    boolean						logged_in						= false;
    private String				email_address					= "";
    /**
     * Stays -1 when the package lookup fails, and that value is then sent as the "version" label.
     */
    private int					version_code					= -1;
    	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
        // Custom title windows must be requested before setContentView, and setFeatureInt can only
        // install the title layout after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.a_action_proposal);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_action_bar);
	    ((TextView) findViewById(R.id.title)).setText(R.string.title_a_action_proposal);
		
	    Intent launcher = getIntent();
	    Bundle data = launcher.getExtras();
	    // The record id read from the "rid" extra keys the content URI, the login intent and both
	    // REST requests.
	    action_proposal_rid = data.getInt("rid");

	    a_action_proposal__content = (WebView) findViewById(R.id.a_action_proposal__content);
	    a_action_proposal__support = (Button) findViewById(R.id.a_action_proposal__support);
	    a_action_proposal__number_followers = (TextView) findViewById(R.id.a_action_proposal__number_followers);
	    
	    // Empty unless a stored user exists, and the click handler tests for this empty value to
	    // send the user to login.
	    String token = "";
	    Bundle user_bundle = LoginManager.get_user(getContentResolver());
		if (user_bundle != null) {
			token = user_bundle.getString("oauth_token");
			logged_in = true;
		}
	    
	    // Final copy of the token for use inside the listeners
	    final String fin_token = token;
	    
	    try {
			// Only the installed versionCode is needed, so no extra PackageInfo flags are
			// requested.
			version_code = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.i(CATTAG, "--[EXCEPTION]-- >>" + e.toString());
		}
	    
	    String uri_complaint = "content://it.selnenex.orabasta/action_proposals/" + action_proposal_rid;
        Bundle args_complaint = new Bundle();
        args_complaint.putString("uri", uri_complaint);
		// The URI travels in the loader args because onCreateLoader rebuilds its query from them.
		getSupportLoaderManager().initLoader(LOADER_ACTION_PROPOSAL, args_complaint, this);
	    
		a_action_proposal__support.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// One analytics view is recorded for each tap, whether or not the user can
				// proceed.
				if (logged_in) {
					HashMap<String, String> labels = new HashMap<String, String>();
					labels.put("name", ComScoreConstants.SUPPORT_PROPOSAL);
					labels.put("email", email_address);
					labels.put("version", String.valueOf(version_code));
					comScore.view(labels);
				}
				else {
					HashMap<String, String> labels = new HashMap<String, String>();
					labels.put("name", ComScoreConstants.SUPPORT_PROPOSAL);
					labels.put("version", String.valueOf(version_code));
					comScore.view(labels);
				}
				// With no token, a non-cancelable dialog offers login or cancel, and no request is
				// sent.
				if (fin_token.equals("")) {
					LayoutInflater li = LayoutInflater.from(A_action_proposal.this);
					View v2 = li.inflate(R.layout.d_proceed_with_login, null);
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(A_action_proposal.this);
					alertDialogBuilder.setView(v2);
					alertDialogBuilder.setCancelable(false);
					alertDialogBuilder.setPositiveButton(getResources().getString(R.string.common__ok), new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog,int id) {
					    	dialog.cancel();
							// NO_HISTORY keeps the login screen off the back stack, and this
							// screen finishes because the intent carries "origin" and "rid".
							Intent i = new Intent("it.selnenex.orabasta.LOGIN");
							i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							Bundle extras = new Bundle();
							extras.putString("origin", "action_proposal");
							extras.putInt("rid", action_proposal_rid);
							i.putExtras(extras);
							startActivity(i);
							A_action_proposal.this.finish();
					    }
					  });
					  alertDialogBuilder.setNegativeButton(getResources().getString(R.string.common__cancel), new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog,int id) {
						    	dialog.cancel();
						    }
						  });
					  // create alert dialog
					  AlertDialog alertDialog = alertDialogBuilder.create();
					  // show it
					  alertDialog.show();
				}
				else {
					// Both handlers below share this final dialog and cancel it first when their
					// result arrives.
					final ProgressDialog pd = new ProgressDialog(A_action_proposal.this);
					pd.setMessage(getResources().getString(R.string.common__posting));
					pd.setIndeterminate(true);
					pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					pd.show();		
					if (supported_by_current_user == 0) {
						// A Handler made with no arguments binds to the main thread's looper, so
						// the result from the worker thread is handled where views can be touched.
						Handler handler_POST_Support_action_proposal = new Handler() {
							@Override
						    public void handleMessage(Message msg) {
								
								pd.cancel();
								
								// On success the count goes up by one, for example from 12 to 13.
								// The flag becomes 1 and the button offers unsupport. Both values
								// are written back to the provider row so a later load matches. A
								// FAILED result changes nothing, and only the no-network detail
								// shows a dialog.
								if (msg.getData().getString("status").equals("SUCCESS")) {
									number_of_followers++;
									a_action_proposal__number_followers.setText(Integer.toString(number_of_followers));
									supported_by_current_user = 1;
									a_action_proposal__support.setText(getResources().getString(R.string.a_action_proposal__unsupport));
									ContentValues values = new ContentValues();
									values.put("supported_by_current_user", supported_by_current_user);
									values.put("number_of_supports", number_of_followers);
									String uri = "content://it.selnenex.orabasta/action_proposals/" + action_proposal_rid;
									getContentResolver().update(Uri.parse(uri), values, null, null);
								}
								else if (msg.getData().getString("status").equals("FAILED")) { 
									if (msg.getData().getString("details").equals("NO_NETWORK_CONNECTION")) {
										AlertDialog.Builder builder = new AlertDialog.Builder(A_action_proposal.this);
										builder.setTitle(getResources().getString(R.string.common__oops));
										builder.setMessage(getResources().getString(R.string.common__no_network_connection));
										builder.setPositiveButton(getResources().getString(R.string.common__proceed), new DialogInterface.OnClickListener() {
										    public void onClick(DialogInterface dialog, int which) {
										    	// Do nothing, but close the dialog
										        dialog.cancel();
										    }
										});	
										AlertDialog ad = builder.create();
										ad.show();
									}
								}
							}
						};
						// The request gets the token, the handler and the record id, and runs on a
						// new thread so the UI thread is not blocked.
						AsyncRequest async_POST_Support_action_proposal = new POST_Support_action_proposal(A_action_proposal.this, fin_token, handler_POST_Support_action_proposal, action_proposal_rid);
						Thread thread_POST_Support_action_proposal = new Thread(async_POST_Support_action_proposal);
						thread_POST_Support_action_proposal.start();
					}
					else {
						Handler handler_DELETE_Support_action_proposal = new Handler() {
							@Override
						    public void handleMessage(Message msg) {
								
								pd.cancel();
								
								if (msg.getData().getString("status").equals("SUCCESS")) {
									// This mirrors the POST case, so 13 followers becomes 12, the
									// flag returns to 0 and the button offers support again.
									number_of_followers--;
									a_action_proposal__number_followers.setText(Integer.toString(number_of_followers));
									supported_by_current_user = 0;
									a_action_proposal__support.setText(getResources().getString(R.string.a_action_proposal__support));
									ContentValues values = new ContentValues();
									values.put("supported_by_current_user", supported_by_current_user);
									values.put("number_of_supports", number_of_followers);
									String uri = "content://it.selnenex.orabasta/action_proposals/" + action_proposal_rid;
									getContentResolver().update(Uri.parse(uri), values, null, null);
								}
								else if (msg.getData().getString("status").equals("FAILED")) {
									if (msg.getData().getString("details").equals("NO_NETWORK_CONNECTION")) {
										AlertDialog.Builder builder = new AlertDialog.Builder(A_action_proposal.this);
										builder.setTitle(getResources().getString(R.string.common__oops));
										builder.setMessage(getResources().getString(R.string.common__no_network_connection));
										builder.setPositiveButton(getResources().getString(R.string.common__proceed), new DialogInterface.OnClickListener() {
										    public void onClick(DialogInterface dialog, int which) {
										    	// Do nothing, but close the dialog
										        dialog.cancel();
										    }
										});	
										AlertDialog ad = builder.create();
										ad.show();
									}
								}
							}
						};
						AsyncRequest async_DELETE_Support_action_proposal = new DELETE_Support_action_proposal(A_action_proposal.this, fin_token, handler_DELETE_Support_action_proposal, action_proposal_rid);
						Thread thread_DELETE_Support_action_proposal = new Thread(async_DELETE_Support_action_proposal);
						thread_DELETE_Support_action_proposal.start();
					}
				}
			}
		});		
		
	}
	
	@Override
    /** Returns a new CursorLoader */
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The whole row is queried with no projection or selection. Any loader id other than
        // LOADER_ACTION_PROPOSAL gets null.
        String uri = args.getString("uri");
        CursorLoader loader = null;
        switch (id) {
            case LOADER_ACTION_PROPOSAL:
                loader = new CursorLoader(this,  // context
                        Uri.parse(uri),
                        null, // projection
                        null, // selection
                        null,  // selectionArgs
                        null);
        }
        return loader;
    }
	
	@Override
	/** Called when a previously created loader has finished its load */
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        // Move to the first row
        if (c.moveToFirst()) {
            switch (loader.getId()) {
                case LOADER_ACTION_PROPOSAL:
					// Cursor is now positioned on the expected row
                	number_of_followers = c.getInt(5);
                	String content = c.getString(4);
                	// The stylesheet link is put right after the head close tag. If the body has
                	// no such tag, the replace leaves it unchanged.
                	content = content.replace("</head>", "</head>\n<link href=\"./complaints-content.css\" rel=\"stylesheet\" type=\"text/css\" />");
                	// The relative css href resolves against this assets base URL, so the
                	// stylesheet is loaded from the app's assets.
                	a_action_proposal__content.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "UTF-8", null);
                	a_action_proposal__number_followers.setText(String.valueOf(number_of_followers));		
                	
       	    		// Any nonzero value counts as supported and is stored as 1, so the click
       	    		// handler's == 0 test stays consistent.
       	    		int b_supported_by_current_user = c.getInt(7);
       	    		if (b_supported_by_current_user == 0) {
                		supported_by_current_user = 0;
                		a_action_proposal__support.setText(getResources().getString(R.string.a_action_proposal__support));
                	}
       	    		else {
                		supported_by_current_user = 1;
                		a_action_proposal__support.setText(getResources().getString(R.string.a_action_proposal__unsupport));
                	}
                	break;
				default:
					break;
            }
        }
	}
	
    /** Called when a previously created loader is reset, making the data unavailable */
    public void onLoaderReset(Loader<Cursor> loader) {
    }
    
    public void ocuClicked(View v) {
		// CLEAR_TOP brings an existing HOME activity in the task forward and closes the activities
		// above it, including this one.
		Intent i = new Intent("it.selnenex.orabasta.HOME");
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
    }    
    
	/**
	 * No refresh is done here, and the view only changes when the loader delivers a new cursor.
	 */
	@Override
	protected void onResume() {
		super.onResume();    	
	}
}
