/*
 * Shows one complaint with a paged list of its comments: a header filled from the complaint's row
 * in the local content provider, above a ListView fed by a CursorLoader. onCreate reads that row
 * on the UI thread to fill the header. It then starts a comments loader and a complaint loader,
 * plus two background requests that refresh the provider from the backend. Header buttons support
 * or unsupport, report abuse, share through the Facebook share dialog, post a comment or delete;
 * support, report and comment first send a user without a token to the login screen. Background
 * results come back through Handlers made on the UI thread, which update the shared fields, the
 * header and the provider, while scrolling near the end asks for the next page.
 */
package it.selnenex.orabasta;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.comscore.analytics.comScore;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.daltetra.mcmsdk.activities.TrackingFragmentActivity;

import it.selnenex.orabasta.rest.AsyncRequest;
import it.selnenex.orabasta.rest.DELETE_Complaint;
import it.selnenex.orabasta.rest.DELETE_Support_complaint;
import it.selnenex.orabasta.rest.GET_Comments;
import it.selnenex.orabasta.rest.GET_Complaint;
import it.selnenex.orabasta.rest.POST_Abuse;
import it.selnenex.orabasta.rest.POST_Support_complaint;
import it.selnenex.orabasta.utils.ComScoreConstants;
import it.selnenex.orabasta.utils.ImageManager;
import it.selnenex.orabasta.utils.LoginManager;

import java.text.DateFormat;
import java.util.Collection;
import java.util.HashMap;

/**
 * Serves as the LoaderCallbacks for both loader ids; both the comments list and the complaint
 * header are refreshed through onLoadFinished.
 */
public class A_complaint extends TrackingFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * All header views belong to the separately inflated header layout, so onCreate looks them up
	 * on that view rather than on the activity.
	 */
	private TextView a_complaint_header__defendant;
	private TextView a_complaint_header__subject;
	private TextView a_complaint_header__plaintiff;
	private TextView a_complaint_header__date;
	private TextView a_complaint_header__description;
	private TextView a_complaint_header__number_comments;
	private TextView a_complaint_header__number_followers;
	private TextView a_complaint_header__comments;
	private Button a_complaint_header__support;
	private Button a_complaint_header__report_abuse;
	private Button a_complaint_header__facebook;
	private Button a_complaint_header__post_comment;
	private Button a_complaint_header__delete;
	private ImageView a_complaint_header__plaintiff_image;
	/**
	 * Starts with no cursor; onLoadFinished swaps in the comments cursor and onLoaderReset clears
	 * it.
	 */
	private SimpleCursorAdapter mAdapter;
	private ListView a_complaint__comments_list;
	/**
	 * These ids select the branch in both onCreateLoader and onLoadFinished, so a new loader needs
	 * a new id handled in both places.
	 */
	private static final int LOADER_COMMENTS = 0;
	private static final int LOADER_COMPLAINT = 1;
	private static String CATTAG = "A_complaint";
	/**
	 * Every provider URI in this class is built on this base plus "/complaints/" and the complaint
	 * rid.
	 */
	private static String CPROVIDER_BASE_URI = "content://it.selnenex.orabasta";
	/**
	 * Starts true, so no page is requested by scrolling until the first comments load has been
	 * delivered twice.
	 */
	private boolean loading = true;
	/**
	 * Page size sent as the count query parameter, and added to requested each time a page is
	 * asked for.
	 */
	private int count=20;
	/**
	 * Rows left below the visible ones at which the next page is fetched.
	 */
	private int threshold=10;
	// Comments asked for so far; the next page is asked for only once the list holds them all.
	private int requested=count;
	/**
	 * Holds 0 or 1, mirroring column 17 of the complaint row; it picks between the support and
	 * unsupport request and the button text.
	 */
	private int supported_by_current_user = 0;
	/**
	 * Stays 0 when no user is stored, and 0 never matches a plaintiff in the ownership checks.
	 */
	private int user_rid = 0;
	/**
	 * Compared with user_rid to choose the first-person or third-person wording of the share text.
	 */
	private int plaintiff_rid = 0;
	/**
	 * Counts comments-loader deliveries since the last page request; onLoadFinished clears loading
	 * when it reaches 2.
	 */
	private int refresh_count = 0;
	/**
	 * This and the following strings are kept from the header row so the share dialog can build
	 * its text later.
	 */
	private String defendant_name;
	private String plaintiff_nickname;
	private String subject;
	private String description;
	/**
	 * Shown in the header and passed on to the comment screen.
	 */
	private int nb_comments;
	private int number_of_followers;
	/**
	 * Stays empty when no user is stored; it is only added to analytics labels when logged_in is
	 * true.
	 */
	private String email_address = "";
	/**
	 * Stays -1 if the package lookup fails, and is then reported to analytics as "-1".
	 */
	private int version_code = -1;
	private boolean logged_in = false;
	/**
	 * The Facebook SDK helper; each lifecycle method below forwards to it so that share dialog
	 * calls survive pauses and restarts.
	 */
	private UiLifecycleHelper uiHelper;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Built with a null status callback, because share results are handled only through the
        // callback passed in onActivityResult.
        uiHelper = new UiLifecycleHelper(this, null);
        uiHelper.onCreate(savedInstanceState);

		// The platform only accepts a window feature request before setContentView, so this order
		// is required.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.a_complaint);

		// The custom title layout can only be set after the content view exists; its title
		// TextView is then found on the activity.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_action_bar);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.title_a_complaint);

		// Inflated with no parent because the ListView, not a container, will own it as a header.
		View header = getLayoutInflater().inflate(R.layout.a_complaint_header, null);
		a_complaint_header__defendant = (TextView) header.findViewById(R.id.a_complaint_header__defendant);
		a_complaint_header__subject = (TextView) header.findViewById(R.id.a_complaint_header__subject);
		a_complaint_header__plaintiff = (TextView) header.findViewById(R.id.a_complaint_header__plaintiff);
		a_complaint_header__date = (TextView) header.findViewById(R.id.a_complaint_header__date);
		a_complaint_header__description = (TextView) header.findViewById(R.id.a_complaint_header__description);
		a_complaint_header__number_comments = (TextView) header.findViewById(R.id.a_complaint_header__number_comments);
		a_complaint_header__number_followers = (TextView) header.findViewById(R.id.a_complaint_header__number_followers);
		a_complaint_header__comments = (TextView) header.findViewById(R.id.a_complaint_header__comments);
		a_complaint_header__support = (Button) header.findViewById(R.id.a_complaint_header__support);
		a_complaint_header__report_abuse = (Button) header.findViewById(R.id.a_complaint_header__report_abuse);
		a_complaint_header__facebook = (Button) header.findViewById(R.id.a_complaint_header__facebook);
		a_complaint_header__post_comment = (Button) header.findViewById(R.id.a_complaint_header__post_comment);
		a_complaint_header__delete = (Button) header.findViewById(R.id.a_complaint_header__delete);
		a_complaint_header__plaintiff_image = (ImageView) header.findViewById(R.id.a_complaint_header__plaintiff_image);

		a_complaint__comments_list = (ListView) findViewById(R.id.a_complaint__comments_list);
		// The header is added before setAdapter, so it scrolls with the comments. It counts in
		// totalItemCount, so the next startIndex leaves it out.
		a_complaint__comments_list.addHeaderView(header);

		Bundle extras = getIntent().getExtras();
		// Every provider URI, backend request and intent extra on this screen is keyed by this rid
		// from the launching intent.
		final int complaint_rid = extras.getInt("rid");

		// An empty token marks a user who is not logged in; the button handlers test for it before
		// any authenticated request.
		String token ="";

		// A null bundle means no user is stored, so the token stays empty and the Facebook button
		// keeps its layout visibility.
		Bundle user_bundle = LoginManager.get_user(getContentResolver());
		if(user_bundle != null){
			token = user_bundle.getString("oauth_token");
			user_rid = user_bundle.getInt("rid");
			email_address = user_bundle.getString("email_address");
			a_complaint_header__facebook.setVisibility(View.VISIBLE);
			logged_in = true;
		}

		// Copied into a final local so the anonymous listeners below can capture it.
		final String fin_token = token;

		try {
			// The version code goes into every analytics label map.
			version_code = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.i(CATTAG,"--[EXCEPTION]-- >>" + e.toString());
		}

		a_complaint__comments_list.setOnScrollListener(new AbsListView.OnScrollListener(){
		      public void onScroll(AbsListView view, int firstVisibleItem,
		    	          int visibleItemCount, int totalItemCount) {
		    	      	// Load the next page once the user scrolls within threshold (10) rows of
		    	      	// the end and no page is pending. With 20 comments loaded and 8 rows visible
		    	      	// from row 5, 21-(5+8)=8 is at most 10, so a fetch starts at startIndex=20. The
		    	      	// loading flag blocks repeat triggers until onLoadFinished clears it, and a page
		    	      	// that came back short ends the paging, so the end of the comments doesn't reload for ever.
		    	      	int shown = totalItemCount - a_complaint__comments_list.getHeaderViewsCount();
		    	      	if((!loading) && (shown >= requested) && (totalItemCount-(firstVisibleItem+visibleItemCount)<=threshold)){
		    	      		loading = true;
		    	      		// With 20 comments shown, requested becomes 40 and the page starts at
		    	      		// 20; if only 25 ever arrive, 25 < 40 keeps this branch from firing
		    	      		// again.
		    	      		requested = shown + count;
		    	      		String uri = CPROVIDER_BASE_URI + "/complaints/"+ complaint_rid + "/comments?startIndex=" + shown + "&count=" + count;
		    				Bundle args = new Bundle();
		    				args.putString("uri", uri);
		    				// Reset so that onLoadFinished waits for two new deliveries of the
		    				// restarted loader before clearing loading.
		    				refresh_count = 0;
		    				setProgressBarIndeterminateVisibility(true);
		    				// restartLoader throws away the previous comments loader and starts
		    				// one with the new page URI in its args.
		    				getSupportLoaderManager().restartLoader(LOADER_COMMENTS, args, A_complaint.this);
		    				//get new comments from backend
		    				AsyncRequest async_GET_Comments = new GET_Comments(getBaseContext(),"", complaint_rid, Uri.parse(uri).getEncodedQuery());
			    			// The fetch runs on a plain thread with an empty token, sending only
			    			// the query part of the URI, for example "startIndex=20&count=20".
			    			Thread thread_GET_Comments = new Thread(async_GET_Comments);
			    			thread_GET_Comments.start();
		    	      	}
		      }
		      public void onScrollStateChanged(AbsListView view, int scrollState) {
		    	  	//Nothing here
		      }
		 });

	// Synchronous provider query on the UI thread; the header is filled from it right away, before
	// the loaders deliver.
	Cursor cur = getContentResolver().query(Uri.parse(CPROVIDER_BASE_URI + "/complaints/"+ complaint_rid), null, null, null, null);
	// Support and report are hidden only when a stored user is the plaintiff (column 14); a
	// missing row or an anonymous user leaves both visible.
	if(cur.moveToFirst() && user_rid != 0 && cur.getInt(14)==user_rid){
		a_complaint_header__support.setVisibility(View.GONE);
		a_complaint_header__report_abuse.setVisibility(View.GONE);
	}else{
		a_complaint_header__support.setVisibility(View.VISIBLE);
		a_complaint_header__report_abuse.setVisibility(View.VISIBLE);
	}

	if(cur.moveToFirst()){
		// Column 16 holds the plaintiff's image name; the literal string "null" selects the
		// default avatar, and a named file that is missing leaves the layout's image.
		if(!cur.getString(16).equals("null")){
			if (ImageManager.fileExists(this,cur.getString(16))){
				Bitmap bitmap = BitmapFactory.decodeFile(ImageManager.getPath(this,cur.getString(16)));
				a_complaint_header__plaintiff_image.setImageBitmap(bitmap);
			}
		}else{
			a_complaint_header__plaintiff_image.setImageResource(R.drawable.default_avatar);
		}
		defendant_name = cur.getString(11);
		a_complaint_header__defendant.setText(defendant_name);
		long defendantCategory_rid = cur.getLong(12);
		long subject_rid = cur.getLong(7);
		subject = "";
		// The subject title is read from the subject row under the defendant category (its column
		// 2); if that row is absent, the complaint's own column 8 is used.
		Cursor cur_subject = this.getContentResolver().query(Uri.parse(CPROVIDER_BASE_URI + "/defendant_categories/"+ defendantCategory_rid+"/subjects/"+subject_rid), null, null, null, null);
		if(cur_subject.moveToFirst()){
			subject = cur_subject.getString(2);
			cur_subject.close();
		}else{
			subject = cur.getString(8);
		}
		cur_subject.close();
		a_complaint_header__subject.setText(subject);
		plaintiff_nickname = cur.getString(15);
		a_complaint_header__plaintiff.setText(plaintiff_nickname);
		plaintiff_rid = cur.getInt(14);
		// Column 13 is a place name; "Turin" is shown as " (Turin)" after the date, and an empty
		// value adds nothing.
		String location = "";
		if(!cur.getString(13).equals("")){
			location = " (" + cur.getString(13) + ")";
		}
		// Column 2 holds seconds; it is shown in the default locale's date format, followed by the
		// place.
		a_complaint_header__date.setText(DateFormat.getDateInstance().format(cur.getLong(2) * 1000L) + location);
		description = cur.getString(9);
		a_complaint_header__description.setText(description);
		nb_comments = cur.getInt(19);
		a_complaint_header__number_comments.setText(Integer.toString(nb_comments));
		// The label reads the no-comments string for 0, "1 " plus the singular word for 1, and for
		// 5 it reads "5 " plus the plural word.
		if(nb_comments == 0){
			a_complaint_header__comments.setText(getResources().getString(R.string.a_complaint__no_comments_yet));
		}else if(nb_comments == 1){
			a_complaint_header__comments.setText("1 " + getResources().getString(R.string.a_complaint__comment));
		}else{
			a_complaint_header__comments.setText(nb_comments + " " + getResources().getString(R.string.a_complaint__comments));
		}
		number_of_followers = cur.getInt(20);
		a_complaint_header__number_followers.setText(Integer.toString(number_of_followers));
	}
	cur.close();

	// Support toggles between following and not following, depending on supported_by_current_user.
	a_complaint_header__support.setOnClickListener(new View.OnClickListener() {
		public void onClick(View clickedView) {
			//If the user is not logged-in, let's ask him to log-in
			if(fin_token.equals("")){
				//Let's ask the user if he is ok to proceed with login
				LayoutInflater li = LayoutInflater.from(A_complaint.this);
				// The login prompt layout is shown with OK and Cancel; it cannot be dismissed by
				// tapping outside.
				View promptsView = li.inflate(R.layout.d_proceed_with_login, null);
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(A_complaint.this);
				alertDialogBuilder.setView(promptsView);
				alertDialogBuilder
					.setCancelable(false)
					.setPositiveButton(getResources().getString(R.string.common__ok),
					  new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface d,int id) {
							//User clicked OK
					    	d.cancel();
							// The login screen is launched without history and receives the origin
							// "complaint" and the complaint rid; this screen then finishes.
							Intent i = new Intent("it.selnenex.orabasta.LOGIN");
							i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							Bundle extras = new Bundle();
							extras.putString("origin","complaint");
							extras.putInt("rid",complaint_rid);
							i.putExtras(extras);
							startActivity(i);
							finish();
					    }
					  })
					.setNegativeButton(getResources().getString(R.string.common__cancel),
					  new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface d,int id) {
					    	
					    	//User clicked Cancel
							d.cancel();
					    }
					  });
			
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}else{

				// The spinner stays up until the request's Handler runs, and every branch of that
				// Handler cancels it first.
				final ProgressDialog pd = new ProgressDialog(A_complaint.this);
				pd.setMessage(getResources().getString(R.string.common__posting));
				pd.setIndeterminate(true);
				pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pd.show();

				//User is logged in, let's decide whether we need to convert to non follower or follower
				if(supported_by_current_user == 0){
					// A Handler built here on the UI thread delivers the worker thread's result on
					// the UI thread, so the views can be touched safely.
					Handler handler_POST_Support_complaint = new Handler(){
						public void handleMessage(Message msg){
							pd.cancel();
							if(msg.getData().getString("status").equals("SUCCESS")){
								// On success the follower count, the flag and the button text
								// change together, and the provider row gets the same values so
								// later reads agree.
								number_of_followers += 1;
								a_complaint_header__number_followers.setText(Integer.toString(number_of_followers));
								supported_by_current_user = 1;
								a_complaint_header__support.setText(getResources().getString(R.string.a_complaint_header__unsupport));
								ContentValues values = new ContentValues();
								values.put("supported_by_current_user", supported_by_current_user);
								values.put("number_of_supports", number_of_followers);
								String uri = CPROVIDER_BASE_URI + "/complaints/"+ complaint_rid;
								A_complaint.this.getContentResolver().update(Uri.parse(uri), values, null, null);
							}else if(msg.getData().getString("status").equals("FAILED") &&
									msg.getData().getString("details").equals("NO_NETWORK_CONNECTION")){
								// Only a FAILED status with NO_NETWORK_CONNECTION details shows a
								// dialog; any other failure just closes the spinner and leaves
								// everything unchanged.
								AlertDialog.Builder builder = new AlertDialog.Builder(A_complaint.this);
								builder.setTitle(A_complaint.this.getResources().getString(R.string.common__oops));
								builder.setMessage(A_complaint.this.getResources().getString(R.string.common__no_network_connection));
								builder.setPositiveButton(A_complaint.this.getResources().getString(R.string.common__proceed), new DialogInterface.OnClickListener() {
								    public void onClick(DialogInterface dialog, int which) {
								    	dialog.cancel();
								    }
								});
								AlertDialog ad = builder.create();
								ad.show();
							}
						}
					};

					// Only the support path logs an analytics view; unsupport sends none.
					HashMap<String,String> labels = new HashMap<String,String>();
			      	labels.put("name", ComScoreConstants.SUPPORT_COMPLAINT);
			      	labels.put("email", email_address);
			      	labels.put("version", String.valueOf(version_code));
			      	comScore.view(labels);

					// The request gets the activity, the token, the Handler and the rid, and runs
					// on its own thread.
					AsyncRequest async_POST_Support_complaint = new POST_Support_complaint(A_complaint.this, fin_token, handler_POST_Support_complaint, complaint_rid);
			    	Thread thread_POST_Support_complaint = new Thread(async_POST_Support_complaint);
			    	thread_POST_Support_complaint.start();
				}else{
					
					Handler handler_DELETE_Support_complaint = new Handler(){
						public void handleMessage(Message msg){
							pd.cancel();
							if(msg.getData().getString("status").equals("SUCCESS")){
								// Reverses the support branch: the count drops by one, the flag
								// returns to 0, and the provider row is updated to match.
								number_of_followers -= 1;
								a_complaint_header__number_followers.setText(Integer.toString(number_of_followers));
								supported_by_current_user = 0;
								a_complaint_header__support.setText(getResources().getString(R.string.a_complaint_header__support));
								ContentValues values = new ContentValues();
								values.put("supported_by_current_user", supported_by_current_user);
								values.put("number_of_supports", number_of_followers);
								String uri = CPROVIDER_BASE_URI + "/complaints/"+ complaint_rid;
								A_complaint.this.getContentResolver().update(Uri.parse(uri), values, null, null);
							}else if(msg.getData().getString("status").equals("FAILED") &&
									msg.getData().getString("details").equals("NO_NETWORK_CONNECTION")){
								AlertDialog.Builder builder = new AlertDialog.Builder(A_complaint.this);
								builder.setTitle(A_complaint.this.getResources().getString(R.string.common__oops));
								builder.setMessage(A_complaint.this.getResources().getString(R.string.common__no_network_connection));
								builder.setPositiveButton(A_complaint.this.getResources().getString(R.string.common__proceed), new DialogInterface.OnClickListener() {
								    public void onClick(DialogInterface dialog, int which) {
								    	dialog.cancel();
								    }
								});
								AlertDialog ad = builder.create();
								ad.show();
							}
						}
					};

					// The unsupport request runs on its own thread and answers through the Handler
					// above.
					AsyncRequest async_DELETE_Support_complaint = new DELETE_Support_complaint(A_complaint.this, fin_token, handler_DELETE_Support_complaint, complaint_rid);
			    	Thread thread_DELETE_Support_complaint = new Thread(async_DELETE_Support_complaint);
			    	thread_DELETE_Support_complaint.start();
			    	
				}
			}
		}
	});

	// Report abuse asks a logged-in user for a written explanation before posting it to the
	// backend.
	a_complaint_header__report_abuse.setOnClickListener(new View.OnClickListener() {
		public void onClick(View clickedView) {
			//If the user is not logged-in, let's ask him to log-in
			if(fin_token.equals("")){
				//Let's ask the user if he is ok to proceed with login
				LayoutInflater li = LayoutInflater.from(A_complaint.this);
				View promptsView = li.inflate(R.layout.d_proceed_with_login, null);
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(A_complaint.this);
				alertDialogBuilder.setView(promptsView);
				alertDialogBuilder
					.setCancelable(false)
					.setPositiveButton(getResources().getString(R.string.common__ok),
					  new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface d,int id) {
							//User clicked OK
					    	d.cancel();
							Intent i = new Intent("it.selnenex.orabasta.LOGIN");
							i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							Bundle extras = new Bundle();
							extras.putString("origin","complaint");
							extras.putInt("rid", complaint_rid);
							i.putExtras(extras);
							startActivity(i);
							finish();
					    }
					  })
					.setNegativeButton(getResources().getString(R.string.common__cancel),
					  new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface d,int id) {
					    	
					    	//User clicked Cancel
							d.cancel();
					    }
					  });
			
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}else{
				
				LayoutInflater li = LayoutInflater.from(A_complaint.this);
				View v = li.inflate(R.layout.d_justify_report_abuse, null);
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(A_complaint.this);
				alertDialogBuilder.setView(v);
				// The EditText is read later from the OK handler, so it is captured as final.
				final EditText explanation = (EditText)v.findViewById(R.id.d_justify_report_abuse__explanation);
				alertDialogBuilder
					.setCancelable(false)
					.setPositiveButton(getResources().getString(R.string.common__ok),
					  new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface d,int id) {
					    	// The dialog closes before the length check, so an explanation that is
					    	// too short means reopening the dialog from the button.
					    	d.cancel();
							//Check for length
							if(explanation.length() < 10){
								// Explanations under 10 characters are refused with a message; 10
								// or more are sent.
								AlertDialog.Builder builder = new AlertDialog.Builder(A_complaint.this);
								builder.setTitle(A_complaint.this.getResources().getString(R.string.common__oops));
								builder.setMessage(A_complaint.this.getResources().getString(R.string.a_complaint__your_explanation_should_be_at_least));
								builder.setPositiveButton(A_complaint.this.getResources().getString(R.string.common__proceed), new DialogInterface.OnClickListener() {
								    public void onClick(DialogInterface dialog, int which) {
								    	dialog.cancel();
								    }
								});
								AlertDialog ad = builder.create();
								ad.show();
							} else {
								final ProgressDialog pd = new ProgressDialog(A_complaint.this);
								pd.setMessage(getResources().getString(R.string.common__posting));
								pd.setIndeterminate(true);
								pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
								pd.show();
								Handler handler = new Handler() {
					    			public void handleMessage(Message msg) {
					    				pd.cancel();
					    				Bundle data = msg.getData();
					    				LayoutInflater li = LayoutInflater.from(A_complaint.this);
					    				View v;
					    				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(A_complaint.this);
					    				// A response code of exactly 200 shows the forwarded
					    				// message; any other code shows the backend's response
					    				// body text in the failure layout.
					    				if (msg.getData().getInt("response_code") == 200) {
					    					//Succeeded
					    	    			v = li.inflate(R.layout.d_report_abuse_succeeded, null);
					    	    			TextView text = (TextView)v.findViewById(R.id.d_report_abuse_succeeded__text);
					    	    			text.setText(getResources().getString(R.string.a_complaint__your_report_has_been_forwarded));
					    				} else {
					    					//Failed; let's put the error body
					    					v = li.inflate(R.layout.d_report_abuse_failed, null);
					    	    			TextView text = (TextView)v.findViewById(R.id.d_report_abuse_failed__text);
					    	    			text.setText(data.getString("response_body"));
					    					
					    				}
					    				alertDialogBuilder.setView(v);
					    				alertDialogBuilder.setCancelable(false);
					    				alertDialogBuilder.setPositiveButton(getResources().getString(R.string.common__ok),
					    					  new DialogInterface.OnClickListener() {
					    					    public void onClick(DialogInterface dialog,int which) {
					    					    	dialog.cancel();
					    					    }
					    					});
					    				AlertDialog alertDialog = alertDialogBuilder.create();
					    				alertDialog.show();
					    			}
					    		};
					    		//Send the report to the backend
								AsyncRequest async_POST_Abuse = new POST_Abuse(A_complaint.this, fin_token, handler, complaint_rid, explanation.getText().toString());
				    			// The abuse report, with the explanation text, is sent on its own
				    			// thread and answered through the Handler above.
				    			Thread thread_POST_Abuse = new Thread(async_POST_Abuse);
				    			thread_POST_Abuse.start();	    		    	
								
							}
					    }
					  })
					.setNegativeButton(getResources().getString(R.string.common__cancel),
					  new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface d,int id) {
					    	
					    	//User clicked Cancel
							d.cancel();
					    }
					  });
			
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		}
	});

	a_complaint_header__facebook.setOnClickListener(new View.OnClickListener() {
		public void onClick(View clickedView) {

			// Both branches log the same event, and the email label is added only for a logged-in
			// user.
			if(logged_in){
				HashMap<String,String> labels = new HashMap<String,String>();
		      	labels.put("name", ComScoreConstants.FACEBOOK_COMPLAINT);
		      	labels.put("email", email_address);
		      	labels.put("version", String.valueOf(version_code));
		      	comScore.view(labels);
			   }else{
					HashMap<String,String> labels = new HashMap<String,String>();
			      	labels.put("name", ComScoreConstants.FACEBOOK_COMPLAINT);
			      	labels.put("version", String.valueOf(version_code));
			      	comScore.view(labels);
			   }

			//Let's ask the user if he is ok to post on Facebook
			LayoutInflater li = LayoutInflater.from(A_complaint.this);
			View promptsView = li.inflate(R.layout.d_post_on_facebook, null);
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(A_complaint.this);
			alertDialogBuilder.setView(promptsView);
			alertDialogBuilder
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.common__ok),
				  new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface d,int id) {
						//User clicked OK
				    	d.cancel();
						String name = "";
						
						// The share name reads "<created-by-me text> <defendant> <app text>" when
						// the user is the plaintiff, and otherwise it starts with the plaintiff's
						// nickname.
						if(user_rid == plaintiff_rid){
							name = getResources().getString(R.string.facebook_i_created_a_complaint_about) + " ";
						}else{
							name = plaintiff_nickname + " " + getResources().getString(R.string.facebook_has_created_a_complaint_about) + " ";
						}
						name += defendant_name;
						String fb_name = name + " " + getResources().getString(R.string.facebook_with_ocu_mobile_app);
						String fb_caption = subject;
						// The description is cut to fit 200 characters: a 250-character text
						// becomes its first 197 characters plus "...".
						String fb_description = ellipsize(description,200);
						String fb_link = getResources().getString(R.string.facebook_link_url);
				    	String fb_picture = getResources().getString(R.string.facebook_picture_url);
						
						if(!FacebookDialog.canPresentShareDialog(getApplicationContext(), 
								FacebookDialog.ShareDialogFeature.SHARE_DIALOG)){
							// When the Facebook app cannot present the share dialog, an
							// explanation is shown and nothing is shared.
							AlertDialog.Builder builder = new AlertDialog.Builder(A_complaint.this);
							builder.setTitle(A_complaint.this.getResources().getString(R.string.facebook_app_not_installed));
							builder.setMessage(A_complaint.this.getResources().getString(R.string.facebook_please_install_on_device));
							builder.setPositiveButton(A_complaint.this.getResources().getString(R.string.common__continue), new DialogInterface.OnClickListener() {
							    public void onClick(DialogInterface dialog, int which) {
							    	dialog.cancel();
							    }
							});
							AlertDialog ad = builder.create();
							ad.show();
						}else{
							// Publish the post using the Share Dialog
							FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(A_complaint.this)
								.setLink(fb_link)
								.setPicture(fb_picture)
								.setDescription(fb_description)
								.setCaption(fb_caption)
								.setName(fb_name)
								.build();
							
							// Registering the pending call lets uiHelper match the dialog's result
							// when it arrives in onActivityResult.
							uiHelper.trackPendingDialogCall(shareDialog.present());

						}
				    }
				  })
				.setNegativeButton(getResources().getString(R.string.common__cancel),
				  new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface d,int id) {
				    	
				    	//User clicked Cancel
						d.cancel();
				    }
				  });
	
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();

	}});

	a_complaint_header__post_comment.setOnClickListener(new View.OnClickListener() {
		public void onClick(View clickedView) {

			// The analytics view is logged before the login check, so anonymous taps are counted
			// too.
			if(logged_in){
				HashMap<String,String> labels = new HashMap<String,String>();
		      	labels.put("name", ComScoreConstants.COMMENT_COMPLAINT);
		      	labels.put("email", email_address);
		      	labels.put("version", String.valueOf(version_code));
		      	comScore.view(labels);
			   }else{
					HashMap<String,String> labels = new HashMap<String,String>();
			      	labels.put("name", ComScoreConstants.COMMENT_COMPLAINT);
			      	labels.put("version", String.valueOf(version_code));
			      	comScore.view(labels);
			   }

			//If the user is not logged-in, let's ask him to log-in
			if(fin_token.equals("")){
				//Let's ask the user if he is ok to proceed with login
				LayoutInflater li = LayoutInflater.from(A_complaint.this);
				View promptsView = li.inflate(R.layout.d_proceed_with_login, null);
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(A_complaint.this);
				alertDialogBuilder.setView(promptsView);
				alertDialogBuilder
					.setCancelable(false)
					.setPositiveButton(getResources().getString(R.string.common__ok),
					  new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface d,int id) {
							//User clicked OK
					    	d.cancel();
							Intent i = new Intent("it.selnenex.orabasta.LOGIN");
							i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							Bundle extras = new Bundle();
							extras.putString("origin","complaint");
							extras.putInt("rid",complaint_rid);
							i.putExtras(extras);
							startActivity(i);
							finish();
					    }
					  })
					.setNegativeButton(getResources().getString(R.string.common__cancel),
					  new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface d,int id) {
					    	
					    	//User clicked Cancel
							d.cancel();
					    }
					  });
			
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}else{
				// The comment screen gets the rid and the current comment count, and this screen
				// finishes, so it is rebuilt if the user returns.
				Intent i = new Intent("it.selnenex.orabasta.POST_COMMENT");
				Bundle extras = new Bundle();
				extras.putInt("complaint_rid", complaint_rid);
				extras.putInt("nb_comments", nb_comments);
				i.putExtras(extras);
				startActivity(i);
				finish();
			}
	}});

	// Delete is offered only to the plaintiff of a complaint without comments or followers, as
	// decided in onLoadFinished.
	a_complaint_header__delete.setOnClickListener(new View.OnClickListener() {
		public void onClick(View clickedView) {
			
			//Let's ask the user if he confirm deletion of complaint
			LayoutInflater li = LayoutInflater.from(A_complaint.this);
			View promptsView = li.inflate(R.layout.d_confirm_delete_complaint, null);
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(A_complaint.this);
			alertDialogBuilder.setView(promptsView);
			alertDialogBuilder
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.common__ok),
				  new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface d,int id) {
						//User clicked OK
						final ProgressDialog pd = new ProgressDialog(A_complaint.this);
						pd.setMessage(getResources().getString(R.string.common__posting));
						pd.setIndeterminate(true);
						pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						pd.show();
						Handler handler_DELETE_Complaint = new Handler(){
							public void handleMessage(Message msg) {
								pd.cancel();
								// Only what == 1 removes the local row and goes home; any other
								// result just closes the spinner and leaves the screen open.
								if(msg.what==1){
									String uri = CPROVIDER_BASE_URI + "/complaints/"+ complaint_rid;
									A_complaint.this.getContentResolver().delete(Uri.parse(uri), null, null);
									Intent i = new Intent("it.selnenex.orabasta.HOME");
									startActivity(i);
									finish();
								}
							}
						};
			    		//Send the delete request to backend
						AsyncRequest async_DELETE_Complaint = new DELETE_Complaint(A_complaint.this, fin_token, handler_DELETE_Complaint, complaint_rid);
		    			Thread thread_DELETE_Complaint = new Thread(async_DELETE_Complaint);
		    			thread_DELETE_Complaint.start();
				    }
				  })
				.setNegativeButton(getResources().getString(R.string.common__cancel),
				  new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface d,int id) {
				    	
				    	//User clicked Cancel
						d.cancel();
				    }
				  });
		
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();

	}});

	// Maps four named columns to the row views; the cursor arrives later through onLoadFinished.
	mAdapter = new SimpleCursorAdapter(
            this, 
            R.layout.t_comment , 
            null, 
            new String[] { "nickname", "creation_time", "description", "forum_image"}, 
            new int[] { R.id.t_comment__nickname, R.id.t_comment__date, R.id.t_comment__description, R.id.t_comment__image }, 
            0);

	// The binder receives each mapped column by its index in the cursor, so these cases depend on
	// the column order of the comments cursor.
	SimpleCursorAdapter.ViewBinder savb = new SimpleCursorAdapter.ViewBinder(){
		@Override
		public boolean setViewValue(View view, Cursor cursor, int i) {
			// Columns 2 and 6 are set as plain text, column 7 as the avatar and column 8 as a date
			// from a timestamp in seconds. Returning true for every column means the adapter's
			// default binding is never used.
			switch (i){
				case 2:
					TextView tv = (TextView) view;
					tv.setText(cursor.getString(i));
					break;
				case 6:
					TextView tv0 = (TextView) view;
					tv0.setText(cursor.getString(i));
					break;
				case 7:
					ImageView iv = (ImageView) view;
					// Column 7 follows the same rule as the header avatar: "null" gives the
					// default image, and a named file is decoded only if it exists.
					if(!cursor.getString(7).equals("null")){
						if (ImageManager.fileExists(A_complaint.this,cursor.getString(7))){
							Bitmap bitmap = BitmapFactory.decodeFile(ImageManager.getPath(A_complaint.this,cursor.getString(7)));
							iv.setImageBitmap(bitmap);
						}
					}else{
						iv.setImageResource(R.drawable.default_avatar);
					}
					break;
				case 8:
					TextView tv1 = (TextView) view;
					// Column 8 is in seconds and is multiplied by 1000 for the date formatter.
					tv1.setText(DateFormat.getDateInstance().format(cursor.getLong(i) * 1000L));
					 break;
				}
	        return true;
			}
	  };

	// The binder has to be set before the adapter is attached so that no row is bound by the
	// default rules.
	mAdapter.setViewBinder(savb);
	a_complaint__comments_list.setAdapter ( mAdapter );

    // The first page always starts at index 0 with the same count that requested starts from.
    final String uri_comments = CPROVIDER_BASE_URI + "/complaints/"+ complaint_rid + "/comments?startIndex=0&count=" + count;
	Bundle args_comments = new Bundle();
	args_comments.putString("uri", uri_comments);
	// initLoader keeps an existing loader with its old args if one is already running, for example
	// after a configuration change, instead of starting a new one.
	getSupportLoaderManager().initLoader(LOADER_COMMENTS, args_comments, this);

	//Let's (try to) get new comments from backend
	AsyncRequest async_GET_Comments = new GET_Comments(getBaseContext(),"", complaint_rid, Uri.parse(uri_comments).getEncodedQuery());
	// Fetches the first page from the backend on its own thread, with an empty token.
	Thread thread_GET_Comments = new Thread(async_GET_Comments);
	thread_GET_Comments.start();

	final String uri_complaint = CPROVIDER_BASE_URI + "/complaints/"+ complaint_rid;
	Bundle args_complaint = new Bundle();
	args_complaint.putString("uri", uri_complaint);
	// The complaint loader feeds the support state, the delete button and the description in
	// onLoadFinished.
	getSupportLoaderManager().initLoader(LOADER_COMPLAINT, args_complaint, this);

	//Let's GET the complaint from backend to update local db
	AsyncRequest async_GET_Complaint = new GET_Complaint(getBaseContext(), user_rid, token, complaint_rid);
	// Unlike the comments request, this one sends the user rid and token, which the
	// supported-by-current-user flag may depend on.
	Thread thread_GET_Complaint = new Thread(async_GET_Complaint);
	thread_GET_Complaint.start();

	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String uri = args.getString("uri");
		CursorLoader loader = null;
		switch(id){
			case LOADER_COMMENTS:
				loader = new CursorLoader(this, Uri.parse(uri), null, null, null, null);
				break;
			case LOADER_COMPLAINT:
				loader = new CursorLoader(this, Uri.parse(uri), null, null, null, null);
				break;
		}
		return loader; 
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		// Loading is cleared on the second delivery of the comments loader after a reset, empty
		// or not, so paging starts even when the device held none of the comments yet.
		if(loader.getId() == LOADER_COMMENTS && ++refresh_count == 2){
			setProgressBarIndeterminateVisibility(false);
			loading = false;
		}
		// An empty or null cursor changes nothing, so the list keeps the previous cursor and the
		// header keeps its values.
		if(c != null && c.getCount() > 0){
			switch(loader.getId()){
				case LOADER_COMMENTS:
					// swapCursor does not close the old cursor, which stays owned by the loader.
					mAdapter.swapCursor(c);
					break;
				case LOADER_COMPLAINT:
					c.moveToFirst();
					//If the plaintiff is the logged-in user and there are no comments nor followers we show the delete button
					if(user_rid != 0 && c.getInt(14)==user_rid){
						if(c.getInt(19)<=0 && c.getInt(20)<=0){
							a_complaint_header__delete.setVisibility(View.VISIBLE);
						}else{
							a_complaint_header__delete.setVisibility(View.GONE);
						}
					}
					// Column 17 sets the shared support flag, so the next tap on support sends the
					// opposite request.
					if(c.getInt(17)==0){
						//User doesn't support
						supported_by_current_user = 0;
						a_complaint_header__support.setText(getResources().getString(R.string.a_complaint_header__support));
					}else{
						//User supports this complaint
						supported_by_current_user = 1;
						a_complaint_header__support.setText(getResources().getString(R.string.a_complaint_header__unsupport));
					}
					// The freshly loaded description is written back to the provider under the
					// row's own rid (column 1) and then shown.
					description = c.getString(9);
					int rid = c.getInt(1);
					String uri;
					ContentValues values = new ContentValues();
					values.put("description", description);
					uri = CPROVIDER_BASE_URI + "/complaints/" + rid;
					this.getContentResolver().update(Uri.parse(uri), values, null, null);
					a_complaint_header__description.setText(description);
					break;
			}
		}
	}

	/**
	 * changeCursor closes the old cursor, unlike swapCursor, so the list holds no cursor after the
	 * loader is reset.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Remove reference to cursor
		mAdapter.changeCursor( null );
	}

	/**
	 * Has the public void (View) form that a layout's onClick attribute needs; CLEAR_TOP removes
	 * any activities above an existing home screen in the task.
	 */
	public void ocuClicked(View v){
	   Intent i = new Intent("it.selnenex.orabasta.HOME");
	   i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	   startActivity(i);
	 }

	/**
	 * Returns false at the first subset element the superset lacks; an empty subset gives true.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
	    for (String string : subset) {
	        if (!superset.contains(string)) {
	            return false;
	        }
	    }
	    return true;
	}

	/**
	 * Results go to uiHelper with a callback that only logs whether the share dialog ended in an
	 * error or completed.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
			@Override
			public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
				Log.e("Activity", String.format("Error: %s", error.toString()));
			}
		
			@Override
			public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
				Log.i("Activity", "Success!");
			}
		});
	}

	/**
	 * Texts longer than max_characters - 3 are cut to that length with "..." appended: with 200, a
	 * 198-character text becomes 197 characters plus "...", 200 in all, and 197 characters stay
	 * unchanged.
	 */
	public static String ellipsize(String input, int max_characters) {
		String output = input;
		if (input.length() > max_characters-3) {
			output = input.substring(0, max_characters-3) + "..."; 
		}
		return output;
	}

  /**
   * Each lifecycle override calls the superclass first and then forwards to uiHelper so it can
   * track pending dialog calls.
   */
  @Override
  protected void onPause() {
      super.onPause();
      uiHelper.onPause();
  }

  @Override
  protected void onResume() {
      super.onResume();
      uiHelper.onResume();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      uiHelper.onSaveInstanceState(outState);
  }

  /**
   * uiHelper is told last, after the activity's own teardown.
   */
  @Override
  public void onDestroy() {
      super.onDestroy();
      uiHelper.onDestroy();
  }
	
}
