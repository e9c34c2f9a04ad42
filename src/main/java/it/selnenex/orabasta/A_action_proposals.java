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
import it.selnenex.orabasta.rest.GET_Action_proposals;
import it.selnenex.orabasta.utils.ImageManager;
import it.selnenex.orabasta.utils.LoginManager;

import java.text.DateFormat;

/**
 * Paged list of action proposals. Each page request restarts the local loader and starts a server
 * fetch in parallel; the loader reloads once the fetch has written new rows.
 */
public class A_action_proposals extends TrackingFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	
	// Constants
	private static String CATTAG = "A_action_proposals";
	private static String CPROVIDER_BASE_URI = "content://it.selnenex.orabasta";
	
    // UI
	private ProgressBar			a_action_proposals__progress;
	private TextView			a_action_proposals__empty;
	private ListView			a_action_proposals__list;
	
    // Loaders
    private static final int	LOADER_ACTION_PROPOSALS		= 0;
	
	/** The CursorAdapter will take data from our cursor and put it in our list */
    private SimpleCursorAdapter mAdapter;
	
    // Misc
    /** Rows requested so far; the first page's size at start. */
    private int					count 				= 20;
    /**
     * Load more when at most this many rows are left below the last visible one, and the last
     * load filled all the rows asked for.
     */
    private int 				threshold 			= 10;
    
    // Flow
    private int 				refresh_count 		= 0;
    
    // Loading
    private boolean				loading				= false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.a_action_proposals);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_action_bar);
	    ((TextView) findViewById(R.id.title)).setText(R.string.title_a_action_proposals);	    

		String token = "";
		int rid = 0;
	    Bundle user_bundle = LoginManager.get_user(getContentResolver());
		if (user_bundle != null) {
			token = user_bundle.getString("oauth_token");
			// With no user row, rid 0 and an empty token are sent to the server.
			rid = user_bundle.getInt("rid");
		}

	    // Final copies for use inside the listeners
	    final String f_token = token;
	    final int f_rid = rid;
	    
	    a_action_proposals__progress 		= (ProgressBar) findViewById(R.id.a_action_proposals__progress);
	    a_action_proposals__empty 			= (TextView) findViewById(R.id.a_action_proposals__empty);
	    a_action_proposals__list 			= (ListView) findViewById(R.id.a_action_proposals__list);

	    final Handler handler = new Handler() {
			@Override
		    public void handleMessage(Message msg) {
				// A screen the user has left shows no dialog.
				if (isFinishing()) return;
				if (msg.getData().getString("status").equals("FAILED")) { 
					if (msg.getData().getString("details").equals("NO_NETWORK_CONNECTION")) {
						AlertDialog.Builder builder = new AlertDialog.Builder(A_action_proposals.this);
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
				else if (msg.getData().getString("status").equals("REGISTRATION_NOT_CONFIRMED")) {
					// Lets LoginManager handle an account whose registration is not yet confirmed.
					LoginManager.handle_registration_not_confirmed(A_action_proposals.this, null);
				}
			}
		};

		a_action_proposals__list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				if (!loading) {
					// Load more when only threshold items are left below the visible ones
					if (totalItemCount >= count && totalItemCount - (firstVisibleItem + visibleItemCount) <= threshold) {
						// Stays true until onLoadFinished sees the second delivery; if that never
						// comes, no further pages load.
						loading = true;
						// Refresh
						count = threshold + totalItemCount;
				        String uri = CPROVIDER_BASE_URI + "/" + "action_proposals" + "?startIndex=0&count=" + count;
				        Bundle args = new Bundle();
				        args.putString("uri", uri);
				        // Reset before restartLoader so its delivery is counted as the first of
				        // two.
				        refresh_count = 0;
						setProgressBarIndeterminateVisibility(true);
				        getSupportLoaderManager().restartLoader(LOADER_ACTION_PROPOSALS, args, A_action_proposals.this);
						AsyncRequest asyncRequest = new GET_Action_proposals(getBaseContext(), handler, f_rid, f_token, Uri.parse(uri).getEncodedQuery());
						Thread t = new Thread(asyncRequest);
						t.start();
					}
				}
			}
		});
	    
	    a_action_proposals__list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Cursor c = (Cursor) a_action_proposals__list.getItemAtPosition(position);
				Intent i = new Intent("it.selnenex.orabasta.ACTION_PROPOSAL");
				Bundle data = new Bundle();
				// Column 1 holds the rid the detail screen reads from its extras.
				data.putInt("rid", c.getInt(1));
				i.putExtras(data);
				startActivity(i);
			}
	    });

	    /** Creating a new adapter for the listview data */
	    mAdapter = new SimpleCursorAdapter(
	    	this,
			R.layout.t_action_proposal,
	        null,
	        new String[] { "title", "creation_time", "number_of_supports", "icon_url", "is_new"},
	        new int[]    { R.id.t_action_proposal__title, R.id.t_action_proposal__date, R.id.t_action_proposal__number_followers, R.id.t_action_proposal__icon, R.id.t_action_proposal__notification_badge},
	        0);
	    
	    SimpleCursorAdapter.ViewBinder savb = new SimpleCursorAdapter.ViewBinder() {
			
			@Override
			public boolean setViewValue(View view, Cursor cursor, int column) {
				// Columns are matched by cursor index, not by the names given to the adapter, so
				// these numbers must follow the table layout. Returning true for every column
				// means the adapter's default binding is never used.
				switch(column) {
					case 2:
				        TextView date_view = (TextView) view.findViewById(R.id.t_action_proposal__date);
				        // creation_time is stored as epoch seconds and shown in the device's
				        // default date format.
				        date_view.setText(DateFormat.getDateInstance().format(cursor.getLong(column) * 1000L));
						break;
					case 3:
				        TextView title_view = (TextView) view.findViewById(R.id.t_action_proposal__title);
				        title_view.setText(cursor.getString(column));
						break;
					case 5:
				        TextView followers_view = (TextView) view.findViewById(R.id.t_action_proposal__number_followers);
				        followers_view.setText(cursor.getString(column));
						break;
					case 8:
					    ImageView icon_view = (ImageView) view.findViewById(R.id.t_action_proposal__icon);
				        String icon_url = cursor.getString(column);
				        // The server stores a missing icon as the literal text "null"; that value
				        // or an icon not yet saved locally falls back to the default drawable.
				        if (icon_url.equals("null") || !ImageManager.fileExists(A_action_proposals.this,icon_url)) {
				        	icon_view.setImageResource(R.drawable.default_action_report);
				        }
				        else {
				        	Bitmap bitmap = BitmapFactory.decodeFile(ImageManager.getPath(A_action_proposals.this,icon_url));
				        	icon_view.setImageBitmap(bitmap);
				        }
						break;
					case 9:
						ImageView badge_view = (ImageView) view;
						// Only 1 shows the badge; INVISIBLE keeps its space so row layouts do not
						// shift.
						if (cursor.getInt(9) == 1)
							badge_view.setVisibility(View.VISIBLE);
						else
							badge_view.setVisibility(View.INVISIBLE);
						break;
				}
				return true;
			}
		};
	    mAdapter.setViewBinder(savb);

		/** Setting the list adapter */
		a_action_proposals__list.setAdapter(mAdapter);
		
        String uri = CPROVIDER_BASE_URI + "/" + "action_proposals" + "?startIndex=0&count=" + count;
        Bundle args = new Bundle();
        args.putString("uri", uri);
        // The first load usually delivers the cached rows, and the second delivery comes after the
        // fetch below updates the provider.
        getSupportLoaderManager().initLoader(LOADER_ACTION_PROPOSALS, args, this);
        
		AsyncRequest asyncRequest = new GET_Action_proposals(getBaseContext(), handler, f_rid, f_token, Uri.parse(uri).getEncodedQuery());
		Thread t = new Thread(asyncRequest);
		t.start();
		
	}
	
	@Override
    /** Returns a new CursorLoader */
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String uri = args.getString("uri");
        CursorLoader loader = null;
        switch (id) {
            case LOADER_ACTION_PROPOSALS:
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
		if (c != null) {
            switch (loader.getId()) {
                case LOADER_ACTION_PROPOSALS:
                	// Loading state and the empty view are only updated after the second load
                	mAdapter.swapCursor(c);
                	// Counting is shared with onResume restarts, so a restart during a load also
                	// increases this count.
                	refresh_count++;
                	if (refresh_count == 2) {
                		setProgressBarIndeterminateVisibility(false);
                		loading = false;
        		        if (c.getCount() == 0) {
        		        	a_action_proposals__empty.setVisibility(View.VISIBLE);
        		        	a_action_proposals__progress.setVisibility(View.GONE);
        		        }
        			}
                	break;
				default:
					break;
            }
            // Any delivery with rows shows the list, so cached data appears before the server
            // reply arrives.
            if (c.getCount() > 0) {
	        	a_action_proposals__progress.setVisibility(View.GONE);
	        	a_action_proposals__list.setVisibility(View.VISIBLE);
            }
		}
	}

	/** Called when a previously created loader is reset, making the data unavailable */
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
        mAdapter.swapCursor(null);
    }
    
	@Override
	protected void onResume() {
		super.onResume();
        
        // Reloads the rows requested so far and picks up changes made on the detail screen, such
        // as a new support count.
        String uri = CPROVIDER_BASE_URI + "/" + "action_proposals" + "?startIndex=0&count=" + count;
        Bundle args = new Bundle();
        args.putString("uri", uri);
        getSupportLoaderManager().restartLoader(LOADER_ACTION_PROPOSALS, args, this);
	}
    
    public void ocuClicked(View v) {
		Intent i = new Intent("it.selnenex.orabasta.HOME");
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
    }
}
