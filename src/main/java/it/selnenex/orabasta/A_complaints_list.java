/*
 * Shows a paged list of complaints from the app's content provider, optionally near the device's
 * position and narrowed by saved filters. Each query is a content URI whose query string carries
 * startIndex, count, the caller's parameters and the filter fragments. The same URI feeds a
 * CursorLoader for the list and, through its encoded query, a GET_Complaints request on a new
 * thread whose status messages come back to a Handler. onCreate runs the first query, onResume
 * reruns it from index 0 when the filters change, and the scroll listener asks for the next batch
 * near the end of the list. The loading flag, refresh_count and the two row counts, updated in
 * onLoadFinished, decide when another batch may be requested.
 */
package it.selnenex.orabasta;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltetra.mcmsdk.activities.TrackingFragmentActivity;

import it.selnenex.orabasta.rest.AsyncRequest;
import it.selnenex.orabasta.rest.GET_Complaints;
import it.selnenex.orabasta.utils.ImageManager;
import it.selnenex.orabasta.utils.LoginManager;

import java.text.DateFormat;

/**
 * Implements the callbacks for its single loader, and LocationListener so that it can register
 * itself for location updates in NEARBY mode.
 */
public class A_complaints_list extends TrackingFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>, LocationListener {
	private static String CATTAG = "A_complaints_list";
	private static final int LOADER_COMPLAINTS = 0;
	private static String CPROVIDER_BASE_URI = "content://it.selnenex.orabasta";

	private android.widget.ListView a_complaints_list__list;
	private SimpleCursorAdapter mAdapter;
	private Handler handler;
	private android.widget.ProgressBar a_complaints_list__progress;
	private TextView a_complaints_list__empty;
	private LocationManager locationManager;
	private String provider;
	private double latitude, longitude;
	private String parameters;
	
	/**
	 * Size of the first page, used by onCreate and onResume; batches requested while scrolling use
	 * batch_size instead.
	 */
	private int count = 20;
	/**
	 * How many rows may remain below the last visible item before the next batch is requested.
	 */
	private int threshold = 10;
	/**
	 * Number of loads finished since the last query was started; every place that starts a query
	 * resets it to 0.
	 */
	private int refresh_count = 0;
	/**
	 * Starts true so that no batch is requested before the first query's loading round ends in
	 * onLoadFinished.
	 */
	private boolean loading = true;
	/**
	 * Row counts at the end of the last two loading rounds; when they are equal, the last batch
	 * added nothing and paging stops.
	 */
	private int previous_count = 0;
	private int current_count = 0;

	/**
	 * Query-string fragments of the filters now applied, each empty or starting with '&'; empty
	 * means no filter, so onResume requeries only when a saved filter differs.
	 */
	private String filt_defendant_name = "";
	private String filt_category_rid = "";
	private String filt_subject_rid = "";
	
	/**
	 * Credentials passed to each GET_Complaints request; they keep these defaults when
	 * LoginManager returns no user.
	 */
	private String token = "";
	private int rid = 0;

	int start_index = 0;
	int batch_size = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_complaints_list);

        Bundle extras = getIntent().getExtras();
        // The caller must supply label, because equals is called on it here and in the binder;
        // parameters is appended verbatim after count, so it should be empty or begin with '&'.
        String label = extras.getString("label");
        parameters = extras.getString("parameters");
        
		//=== GPS ===
		if(label.equals("NEARBY")){
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// The criteria are coarse accuracy, no altitude and no cost; getBestProvider with
			// false may return a disabled provider, whose last known location can be null.
			Criteria criteria = new Criteria();
			criteria.setAltitudeRequired(false);
			criteria.setAccuracy(Criteria.ACCURACY_COARSE);
			criteria.setCostAllowed(false);
			
			// Get the name of the best provider
			provider = locationManager.getBestProvider(criteria, false);
			android.location.Location location = locationManager.getLastKnownLocation(provider);
			// Initialize the location fields
			if (location != null) {
			    latitude = location.getLatitude();
			    longitude = location.getLongitude();
			    // Example: latitude 45.1 and longitude 7.6 add '&latitude=45.1&longitude=7.6' to
			    // every query built from parameters.
			    parameters += "&latitude=" + latitude + "&longitude=" + longitude;
			} else{
				// Without a last known position, the dialog's only button ends the activity with
				// RESULT_CANCELED; onCreate goes on and still starts the query meanwhile.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
    			builder.setTitle(getResources().getString(R.string.a_complaints_list__cannot_retrieve_position));
    			builder.setMessage(getResources().getString(R.string.a_complaints_list__is_your_gps_activated));
    			builder.setPositiveButton(getResources().getString(R.string.common__continue), new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int id) {
    					dialog.cancel();
    					
    					Intent data = new Intent();
    					setResult(RESULT_CANCELED, data);
    					finish();
    				}
    			});
    			AlertDialog ad = builder.create();
    			ad.show();
			}
			// Updates use zero minimum time and distance.
			if(provider != null)
				locationManager.requestLocationUpdates(provider, 0, 0, this);
		}
		
		Bundle user_bundle = LoginManager.get_user(getContentResolver());
		if(user_bundle != null){
			token = user_bundle.getString("oauth_token");
			rid = user_bundle.getInt("rid");
		}
        
        a_complaints_list__progress = (android.widget.ProgressBar) findViewById(R.id.a_complaints_list__progress);
        a_complaints_list__empty = (TextView) findViewById(R.id.a_complaints_list__empty);
        a_complaints_list__list = (android.widget.ListView) findViewById(R.id.a_complaints_list__list);
		Log.i(CATTAG, "*** in |A_complaints_list| ***");

        //--- Handler for the results of the background requests ---
        handler = new Handler(){
			@Override
			public void handleMessage(android.os.Message msg) {
				// status is read first, and details only when status is FAILED because of the
				// short-circuit; any other status is ignored.
				if(msg.getData().getString("status").equals("FAILED") && msg.getData().getString("details").equals("NO_NETWORK_CONNECTION")){
					AlertDialog.Builder builder = new AlertDialog.Builder(A_complaints_list.this);
					builder.setTitle(getResources().getString(R.string.common__oops));
					builder.setMessage(getResources().getString(R.string.common__no_network_connection));
					builder.setPositiveButton(getResources().getString(R.string.common__proceed), new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialog, int id) {
			                    dialog.cancel();
			               }
					});
					AlertDialog ad = builder.create();
					ad.show();
				} else{
					if(msg.getData().getString("status").equals("REGISTRATION_NOT_CONFIRMED")){
						LoginManager.handle_registration_not_confirmed(A_complaints_list.this, null);
					} else{
						// Nothing to do
					}
				}
			};
		};
        
        // Load the next batch when the end of the list is near
        a_complaints_list__list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				Log.i(CATTAG, "--[onScroll]-- firstVisibleItem=" + firstVisibleItem + ", visibleItemCount=" + visibleItemCount + ", totalItemCount=" + totalItemCount);
				Log.i(CATTAG, "--[onScroll]-- (totalItemCount - (firstVisibleItem + visibleItemCount) <= threshold --> " + (totalItemCount - (firstVisibleItem + visibleItemCount)) + "<=" + threshold);
				Log.i(CATTAG, "--[onScroll]-- previous_count=" + previous_count + ", loading=" + loading);
        		// A batch is requested only after a finished round that had rows and grew since
        		// the previous round, while nothing is loading. Example: 20 rows, first visible 5
        		// and 6 visible leave 20 - 11 = 9 <= 10, so it triggers.
        		if((current_count != 0) && (current_count != previous_count) &&(!loading) && (a_complaints_list__list.getCount() - (firstVisibleItem + visibleItemCount) <= threshold)){
				    loading = true;
				    refresh_count = 0;
				    
				    // This local variable shadows the field; the next batch starts at the number
				    // of rows already shown, so 20 rows give startIndex=20&count=20.
				    int start_index = a_complaints_list__list.getCount();
					String uri = CPROVIDER_BASE_URI + "/complaints?startIndex=" + start_index + "&count=" + batch_size + parameters + filt_defendant_name + filt_category_rid + filt_subject_rid;
					Bundle args = new Bundle();
					args.putString("uri", uri);
					Log.i(CATTAG, "--[onScroll]-- Restarting loader... args=" + args.toString());
					// Restarting replaces the loader's URI; since refresh_count is 0 again,
					// onLoadFinished once more waits for two loads.
					getSupportLoaderManager().restartLoader(LOADER_COMPLAINTS, args, A_complaints_list.this);
		
					//--- Get data from the network ---
					AsyncRequest asyncRequest = new GET_Complaints(getBaseContext(), handler, rid, token, Uri.parse(uri).getEncodedQuery());
					Thread t = new Thread(asyncRequest);
					t.start();
					
					// Paired with the stop_loading broadcast sent from onLoadFinished.
					sendBroadcast(new Intent("start_loading"));
				}
			}
        });

        //--- What to do when an item is clicked ---
		a_complaints_list__list.setOnItemClickListener(
				new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				Cursor c = (Cursor) a_complaints_list__list.getItemAtPosition(position);
				
				Intent i = new Intent("it.selnenex.orabasta.COMPLAINT");
				Bundle extras = new Bundle();
				// Column 1 of the clicked row is passed as rid to the activity that handles the
				// COMPLAINT action.
				extras.putInt("rid", c.getInt(1));
				i.putExtras(extras);
				startActivity(i);
			}
		});

        //--- Cursor adapter and data binding ---
		mAdapter = new SimpleCursorAdapter(this,
				R.layout.t_complaint,
				null, 
				new String[] { "defendant_name", "complaint_subject_rid", "free_subject", "plaintiff_nickname", "creation_time", "description", "number_of_comments", "number_of_supports", "plaintiff_image_url", "updated", "location_description"}, 
				new int[] { R.id.t_complaint__defendant, R.id.t_complaint__subject, R.id.t_complaint__subject, R.id.t_complaint__plaintiff, R.id.t_complaint__date, R.id.t_complaint__teaser, R.id.t_complaint__number_comments, R.id.t_complaint__number_followers, R.id.t_complaint__plaintiff_forum_image, R.id.t_complaint__notification_badge, R.id.t_complaint__date}, 0);

		// Each case is chosen by the cursor column index, not by the position in the from array.
		// setViewValue returns true for every column, so the adapter's default binding never runs
		// and a column without a case leaves its view untouched. complaint_subject_rid and
		// free_subject both fill the subject view. creation_time and location_description both
		// target the date view, so the text set by case 2 must carry the location itself.
		SimpleCursorAdapter.ViewBinder savb = new SimpleCursorAdapter.ViewBinder(){
			public boolean setViewValue(View view, Cursor cursor, int column_index){
				switch(column_index){
				case 11: // defendant
					TextView tv11 = (TextView) view;
					String distance = "";
					if(label.equals("NEARBY")){
						// Column 4 is read as meters. Example: 1500 gives 1.5, rounded to ' (2
						// km)'; 850.7 is truncated to ' (850 m)'; exactly 1000 stays ' (1000 m)'.
						float distance_meters = cursor.getFloat(4);
						if(distance_meters>1000){
							distance = " (" + Math.round(distance_meters / 1000) + " km)";
						} else{
							distance = " (" + (int) distance_meters + " m)";
						}
					}
					tv11.setText(cursor.getString(column_index) + distance);
					break;
				case 9:
					TextView tv9 = (TextView) view;
					tv9.setText(cursor.getString(column_index));
					break;
				case 2: // creation time and location
					TextView tv2 = (TextView) view;
					String location_string = "";
					// Column 13 is an optional location and is appended in parentheses only
					// when it is not empty.
					if(!cursor.getString(13).equals("")){
						location_string = " (" + cursor.getString(13) + ")";
					}
					// Column 2 holds seconds, so it is multiplied by 1000 to get milliseconds and
					// formatted as a date in the default locale.
					tv2.setText(DateFormat.getDateInstance().format(cursor.getLong(column_index) * 1000L) + location_string);
					break;
				case 7:
				case 8:
					TextView tv7 = (TextView) view;
					// A subject value of '0' shows the free text from column 8; otherwise the
					// subject is looked up under the category from column 12, on the UI thread at
					// each bind. Cases 7 and 8 share this code, so the same text is set twice.
					if(!cursor.getString(7).equals("0")){
						String defendant_category_rid = cursor.getString(12);
						String subject_rid = cursor.getString(7);
						Cursor cur = getContentResolver().query(Uri.parse(CPROVIDER_BASE_URI + "/defendant_categories/" + defendant_category_rid + "/subjects/" + subject_rid), null, null, null, null);
						// When the lookup finds no row the text is left as it was; the cursor is
						// closed either way.
						if(cur.moveToFirst()){
							String subject = cur.getString(2);
							tv7.setText(subject);
						}
						cur.close();
					} else{
						tv7.setText(cursor.getString(8));
					}
					break;
				case 20:
					TextView tv20 = (TextView) view;
					tv20.setText(cursor.getString(column_index));
					break;
				case 19:
					TextView tv19 = (TextView) view;
					tv19.setText(cursor.getString(column_index));
					break;
				case 15:
					TextView tv15 = (TextView) view;
					tv15.setText(cursor.getString(column_index));
					break;
				case 16:
					ImageView iv16 = (ImageView) view;
					// The literal string 'null' marks a missing image and shows the default
					// avatar; otherwise the stored file is decoded only if it exists, and the view
					// is left as it was when it does not.
					if(!cursor.getString(16).equals("null")){
						if(ImageManager.fileExists(A_complaints_list.this, cursor.getString(16))){
							Bitmap bitmap = BitmapFactory.decodeFile(ImageManager.getPath(A_complaints_list.this, cursor.getString(16)));
							iv16.setImageBitmap(bitmap);
					    }
					} else{
						iv16.setImageResource(R.drawable.default_avatar);
					}
					break;
				case 5:
					ImageView iv5 = (ImageView) view;
					// Value 1 shows the view; any other value hides it with INVISIBLE, which keeps
					// its space in the row.
					if(cursor.getInt(5) == 1){
						iv5.setVisibility(View.VISIBLE);
					} else{
						iv5.setVisibility(View.INVISIBLE);
					}
					break;
				}
				return true;
			}
		};
		mAdapter.setViewBinder(savb);

		//--- Set cursor adapter to list view ---
		a_complaints_list__list.setAdapter(mAdapter);

		//--- Initialize the cursor loader ---
		String uri = CPROVIDER_BASE_URI + "/complaints?startIndex=0&count=" + count + parameters + filt_defendant_name + filt_category_rid + filt_subject_rid;
		Bundle args = new Bundle();
		args.putString("uri", uri);
		// initLoader reuses an existing loader with this id and builds one from args only when
		// there is none; the network request below starts on every onCreate.
		getSupportLoaderManager().initLoader(LOADER_COMPLAINTS, args, this);

		//--- Get data from the network ---
		AsyncRequest asyncRequest = new GET_Complaints(getBaseContext(), handler, rid, token, Uri.parse(uri).getEncodedQuery());
		Thread t = new Thread(asyncRequest);
		t.start();
    }
    
    @Override
    protected void onResume(){
        super.onResume();
		Log.i(CATTAG, "IN [onResume]...");
		
		//--- Check whether the are filters and prepare the query options ---
        String uri_defendant_name = "";
        String uri_category_rid = "";
        String uri_subject_rid = "";
        // Saved filters become query fragments only when the checkbox is on and the value differs
        // from its A_filters default; for example the name 'Foo Bar' becomes
        // '&defendantName=Foo%20Bar' and category 3 becomes '&categoryId=3'.
        SharedPreferences preferences = getSharedPreferences("filters", MODE_PRIVATE);
    	if(preferences != null){
            boolean filters_activated = preferences.getBoolean("checkbox", false);
        	String selected_defendant_name = preferences.getString("selected_defendant_name", A_filters.DEFAULT_DEFENDANT_NAME);
            int selected_category_rid = preferences.getInt("selected_category_rid", A_filters.DEFAULT_CATEGORY_RID);
            int selected_subject_rid = preferences.getInt("selected_subject_rid", A_filters.DEFAULT_SUBJECT_RID);
            if(filters_activated){
            	// Filters are activated, so we prepare the corresponding query options
            	if(!selected_defendant_name.equals(A_filters.DEFAULT_DEFENDANT_NAME)){
            		uri_defendant_name = "&defendantName=" + Uri.encode(selected_defendant_name);
            	}
            	if(selected_category_rid != A_filters.DEFAULT_CATEGORY_RID){
            		uri_category_rid = "&categoryId=" + selected_category_rid;
            	}
            	if(selected_subject_rid != A_filters.DEFAULT_SUBJECT_RID){
            		uri_subject_rid = "&complaintSubjectId=" + selected_subject_rid;
            	}
            }
    	}
    	Log.i(CATTAG, "filt_defendant_name=" + filt_defendant_name);
    	Log.i(CATTAG, "filt_category_rid=" + filt_category_rid);
    	Log.i(CATTAG, "filt_subject_rid=" + filt_subject_rid);
    	Log.i(CATTAG, "uri_defendant_name=" + uri_defendant_name);
    	Log.i(CATTAG, "uri_category_rid=" + uri_category_rid);
    	Log.i(CATTAG, "uri_subject_rid=" + uri_subject_rid);
        // On a first resume with no active filter, all fragments and fields are empty, so nothing
        // reruns; onCreate has already queried.
        if(!filt_defendant_name.equals(uri_defendant_name) || !filt_category_rid.equals(uri_category_rid) || !filt_subject_rid.equals(uri_subject_rid)){
        	// Filter have changed, so we reset start values
        	filt_defendant_name = uri_defendant_name;
			filt_category_rid = uri_category_rid;
			filt_subject_rid = uri_subject_rid;
            // Setting loading and resetting refresh_count block scroll paging until this query's
            // second load finishes.
            refresh_count = 0;
    		start_index = 0;
    		loading = true;
			
			//--- Run query ---
			String uri = CPROVIDER_BASE_URI + "/complaints?startIndex=0&count=" + count + parameters + filt_defendant_name + filt_category_rid + filt_subject_rid;
    		Log.i(CATTAG, "Restarting loader with uri=" + uri);
			Bundle args = new Bundle();
			args.putString("uri", uri);
			// The new query starts again at index 0 with count rows, with the changed filters in
			// its URI.
			getSupportLoaderManager().restartLoader(LOADER_COMPLAINTS, args, A_complaints_list.this);

			//--- Get data from the network ---
			AsyncRequest asyncRequest = new GET_Complaints(getBaseContext(), handler, rid, token, Uri.parse(uri).getEncodedQuery());
			Thread t = new Thread(asyncRequest);
			t.start();
        }
    }

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// The updates requested in NEARBY mode end with the screen.
		if(locationManager != null)
			locationManager.removeUpdates(this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Only LOADER_COMPLAINTS gets a loader, built from the 'uri' argument with no projection,
		// selection or sort order; any other id returns null.
		CursorLoader loader = null;
		String uri = args.getString("uri");
		switch(id) {
			case LOADER_COMPLAINTS:
				loader = new CursorLoader(this, Uri.parse(uri), null, null, null, null);
				break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		if(c != null){
			switch(loader.getId()) {
			case LOADER_COMPLAINTS:
				// swapCursor, not changeCursor, because the loader owns and closes the cursors it
				// delivers.
				mAdapter.swapCursor(c);
	        	
				//--- Decide whether a new cursor refresh is needed or not ---
				Log.i(CATTAG, "--[onLoadFinished]--");
				// Only the second load after a query ends the loading round: paging is enabled
				// again and the counts shift, so a round ending with as many rows as the last one
				// stops further batches. An empty result then shows the empty text, and later
				// loads only swap the cursor.
				refresh_count++;
				Log.i(CATTAG, "--[onLoadFinished]-- refresh_count=" + refresh_count);
				if(refresh_count == 2){
					loading = false;
					previous_count = current_count;
					current_count = c.getCount();
					if(c.getCount() == 0){
						a_complaints_list__empty.setVisibility(View.VISIBLE);
						a_complaints_list__progress.setVisibility(View.GONE);
					}
				}
				
				// Sent after every finished load, not only the second one.
				sendBroadcast(new Intent("stop_loading"));
				break;
			}
			// Rows make the list visible whatever refresh_count is, so rows from the first load
			// appear before the round ends.
			if(c.getCount() > 0){
				a_complaints_list__progress.setVisibility(View.GONE);
				a_complaints_list__list.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mAdapter.changeCursor(null);
	}

	/**
	 * The query keeps the position read once in onCreate; these callbacks leave it unchanged.
	 */
	@Override
	public void onLocationChanged(android.location.Location location) {}

	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
}
