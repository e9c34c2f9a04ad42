/*
 * Lists action reports from the local content provider while a background request fetches the same
 * range from the network. Each fetch restarts the cursor loader and starts a GET_Action_reports
 * thread with the same query string. The handler turns failures reported by that thread into a
 * dialog or a registration prompt. refresh_count counts cursor deliveries since the fetch began,
 * and the second delivery ends the loading state. Scrolling near the end grows count and refetches
 * from index 0. Tapping a row opens the single report screen by its rid.
 */
package it.selnenex.orabasta;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daltetra.mcmsdk.activities.TrackingFragmentActivity;

import it.selnenex.orabasta.rest.AsyncRequest;
import it.selnenex.orabasta.rest.GET_Action_reports;
import it.selnenex.orabasta.utils.ImageManager;
import it.selnenex.orabasta.utils.LoginManager;

import java.text.DateFormat;

public class A_action_reports extends TrackingFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	private static String CATTAG = "A_action_reports";
	private static final int LOADER_ACTION_REPORTS = 0;
	
	private SimpleCursorAdapter mAdapter;
	
	private static String CPROVIDER_BASE_URI = "content://it.selnenex.orabasta";
	
	/**
	 * Rows requested so far from both the local provider and the network; the first page's size
	 * at start.
	 */
	private int count = 20;
	/**
	 * Two roles: the fewest rows left below the visible ones before a new fetch starts, and the
	 * number of rows each new fetch adds.
	 */
	private int threshold = 10;

	/**
	 * Cursor deliveries since the current fetch began; each scroll fetch resets it to 0.
	 */
	private int refresh_count = 0;
	/**
	 * True while a fetch is in flight, so the scroll listener cannot start another one.
	 */
	private boolean loading = false;
	
	private ProgressBar a_action_reports__progress;
	private TextView a_action_reports__empty;
	private ListView a_action_reports__list;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); 
		
		setContentView(R.layout.a_action_reports);

	    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_action_bar);
	    ((TextView) findViewById(R.id.title)).setText(R.string.title_a_action_reports);
	    
		// Without a logged-in user, requests go out with an empty token and rid 0.
		String token = "";
		int rid = 0;
		Bundle user_bundle = LoginManager.get_user(getContentResolver());
		if (user_bundle != null) {
			token = user_bundle.getString("oauth_token");
			rid = user_bundle.getInt("rid");
		}
		
		// These final copies let the anonymous listener and the request construction capture the
		// user values.
		final String ftoken = token;
		final int frid = rid;
		
		a_action_reports__progress = (ProgressBar) findViewById(R.id.a_action_reports__progress);
		a_action_reports__empty = (TextView) findViewById(R.id.a_action_reports__empty);
		a_action_reports__list = (ListView) findViewById(R.id.a_action_reports__list);
		
		// The handler is created on the UI thread, so messages sent from the request thread are
		// handled on the UI thread, where dialogs may be shown.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// A screen the user has left shows no dialog.
				if (isFinishing()) return;
				// Only a failure with details NO_NETWORK_CONNECTION shows a dialog; other failed
				// statuses are ignored here.
				if (msg.getData().getString("status").equals("FAILED") && msg.getData().getString("details").equals("NO_NETWORK_CONNECTION")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(A_action_reports.this);
					builder.setTitle(getResources().getString(R.string.common__oops));
					builder.setMessage(getResources().getString(R.string.common__no_network_connection));
					builder.setPositiveButton(getResources().getString(R.string.common__proceed),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							}
					);
					AlertDialog ad = builder.create();
				    ad.show();
				} else if (msg.getData().getString("status").equals("REGISTRATION_NOT_CONFIRMED")){
					LoginManager.handle_registration_not_confirmed(A_action_reports.this, null);
				}
			}
		};
		
		a_action_reports__list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Load more items when at most threshold rows remain below the visible ones and the
				// last load filled all the rows asked for, so more may exist
				if ( (!loading) && (totalItemCount >= count) && ( (totalItemCount - (firstVisibleItem + visibleItemCount)) <= threshold) ) {
					
					loading = true;
					
					// Example: with count 20 and 20 rows loaded, scrolling until 10 or fewer
					// remain below the visible rows sets count to 10 + 20 = 30. The whole range
					// from 0 to 30 is then requested again. If a fetch returns fewer rows than
					// count, totalItemCount stays below count and no further fetch happens.
					count = threshold + totalItemCount;
					String uri = CPROVIDER_BASE_URI+ "/action_reports?startIndex=" + 0 + "&count=" + count;
					
					Bundle args = new Bundle();
					args.putString("uri", uri);
					
					// With the counter reset, the second delivery after this restart clears the
					// loading flag in onLoadFinished.
					refresh_count = 0;
					setProgressBarIndeterminateVisibility(true);
					// restartLoader drops the old loader so the new URI with the larger count is
					// used; initLoader would keep the old one and its old URI.
					getSupportLoaderManager().restartLoader(LOADER_ACTION_REPORTS, args, A_action_reports.this);
					
					// The encoded query "startIndex=0&count=N" gives the network request the same
					// range as the local query.
					AsyncRequest asyncRequest = new GET_Action_reports(getBaseContext(), handler, frid, ftoken, Uri.parse(uri).getEncodedQuery());
					Thread t = new Thread(asyncRequest);
					t.start();
				}
			}
		});
		
		a_action_reports__list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item is the adapter's cursor moved to that row. Column 1 is read as the
				// report's rid, by the provider's default column order.
				Cursor c = (Cursor) a_action_reports__list.getItemAtPosition(position);
				
				Intent i = new Intent("it.selnenex.orabasta.ACTION_REPORT");
				Bundle extras = new Bundle();
				extras.putInt("rid", c.getInt(1));
				i.putExtras(extras);
				startActivity(i);
			}
			
		});
		
		// The adapter starts without a cursor; onLoadFinished supplies one through swapCursor.
		mAdapter = new SimpleCursorAdapter(this, R.layout.t_action_report, null,
				new String[]{"title", "creation_time", "icon_url", "is_new"},
				new int[]{R.id.t_action_report__title, R.id.t_action_report__date, R.id.t_action_report__icon, R.id.t_action_report__notification_badge}, 0);
		
		SimpleCursorAdapter.ViewBinder savb = new SimpleCursorAdapter.ViewBinder() {

			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				
				// columnIndex is the column's index in the cursor, not in the "from" array. So
				// these cases rely on the provider's default order: 2 the date, 3 the title, 6 the
				// icon URL, 7 the new flag.
				switch (columnIndex) {
					case 2:
						TextView tv = (TextView)view;
						// creation_time is stored as epoch seconds and shown in the default
						// locale's date format.
						tv.setText(DateFormat.getDateInstance().format(cursor.getLong(columnIndex) * 1000L));
						break;
					case 3:
						tv = (TextView)view;
						tv.setText(cursor.getString(columnIndex));
						break;
					case 6: 
						ImageView iv = (ImageView)view;
						
						String icon_url = cursor.getString(columnIndex);

		        		// The literal string "null" marks a row without an icon. Otherwise the
		        		// icon is shown only if ImageManager reports its file present, with a
		        		// default drawable as fallback.
		        		if (!icon_url.equals("null") && ImageManager.fileExists(A_action_reports.this, icon_url)) {
		        			Bitmap bitmap = BitmapFactory.decodeFile(ImageManager.getPath(A_action_reports.this, icon_url));
		        			iv.setImageBitmap(bitmap);
		        		} else {
		        			iv.setImageResource(R.drawable.default_action_report);
		        		}
						
						break;
					case 7:
						iv = (ImageView)view;
						// Only is_new equal to 1 shows the badge. INVISIBLE rather than GONE keeps
						// the row's layout the same either way.
						if (cursor.getInt(7) == 1)
							iv.setVisibility(View.VISIBLE);
						else
							iv.setVisibility(View.INVISIBLE);
						break;
				}
				
				// Returning true for every column stops the adapter's own binding, so a mapped
				// column without a case leaves its view as inflated.
				return true;
			}
			
		};
		
		mAdapter.setViewBinder(savb);
		
		a_action_reports__list.setAdapter(mAdapter);
		
		String uri = CPROVIDER_BASE_URI+ "/action_reports?startIndex=" + 0 + "&count=" + count;
		
		Bundle args = new Bundle();
		args.putString("uri", uri);
		
		// Unlike the later restartLoader calls, this reuses a loader that already exists with this
		// id. The network thread below still starts on every onCreate.
		getSupportLoaderManager().initLoader(LOADER_ACTION_REPORTS, args, this);
		
		AsyncRequest asyncRequest = new GET_Action_reports(getBaseContext(), handler, frid, ftoken, Uri.parse(uri).getEncodedQuery());
		Thread t = new Thread(asyncRequest);
		t.start();
		
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader;
		String uri = args.getString("uri");
		switch (id) {
		case LOADER_ACTION_REPORTS:
			loader = new CursorLoader(this, Uri.parse(uri), null, null, null, null);
			break;
		default:
			loader = null;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		if (c != null) {
			switch (loader.getId()) {
			case LOADER_ACTION_REPORTS:
				mAdapter.swapCursor(c);
				refresh_count ++;
				// Second refresh: local data reloaded after the network request finished
				if (refresh_count == 2) {
					setProgressBarIndeterminateVisibility(false);
					loading = false;
					// No rows after both deliveries means nothing exists locally or remotely, so
					// the empty message replaces the spinner.
					if (c.getCount() == 0) {
						a_action_reports__empty.setVisibility(View.VISIBLE);
						a_action_reports__progress.setVisibility(View.GONE);
					}
				}
				
				break;
			}

			// Any non-empty delivery, including the first local one, shows the list at once, so
			// stored rows appear before the network answers.
			if (c.getCount() > 0) {
				a_action_reports__progress.setVisibility(View.GONE);
				a_action_reports__list.setVisibility(View.VISIBLE);
			}
		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Detaches the adapter from the cursor, which the loader owns and closes.
		mAdapter.swapCursor(null);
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
