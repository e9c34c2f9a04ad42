/*
 * Shows the privacy text stored in the content provider, rendered as HTML, and starts GET_Privacy
 * on a background thread. A CursorLoader reads the local row and watches it for content changes,
 * so a provider update that notifies this uri makes the loader deliver again and refresh the text.
 * The progress bar stays until a non-empty cursor arrives.
 */
package it.selnenex.orabasta;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daltetra.mcmsdk.activities.TrackingFragmentActivity;

import it.selnenex.orabasta.rest.AsyncRequest;
import it.selnenex.orabasta.rest.GET_Privacy;

public class A_privacy extends TrackingFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	private static String CATTAG = "A_privacy";

    /**
     * The loader id, also used as the switch key in both loader callbacks.
     */
    private static final int LOADER_PRIVACY = 0;	
	
	private ProgressBar a_privacy__progress;
	private TextView a_privacy__content;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    	setContentView(R.layout.a_privacy);
    	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_action_bar);
    	TextView tv = (TextView) findViewById(R.id.title);
    	tv.setText(R.string.title_a_privacy);
        
        a_privacy__progress = (ProgressBar) findViewById(R.id.a_privacy__progress);
    	a_privacy__content = (TextView) findViewById(R.id.a_privacy__content);        
    	
    	// Load the locally stored privacy text.
    	String uri = "content://it.selnenex.orabasta/privacy";
    	Bundle bundle = new Bundle();
    	bundle.putString("uri", uri);
    	// The uri goes in through the bundle and is read back in onCreateLoader.
    	getSupportLoaderManager().initLoader(LOADER_PRIVACY, bundle, this); 
	    	
    	// asyncRequest
		AsyncRequest async_GET_Privacy = new GET_Privacy(getBaseContext());
    	Thread thread_GET_Privacy = new Thread(async_GET_Privacy);
    	thread_GET_Privacy.start(); 		
		
	}
	
	public void ocuClicked(View v) {
		Intent i = new Intent("it.selnenex.orabasta.HOME");
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);		
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String uri = args.getString("uri");
		Loader<Cursor> loader = null;
        // Any id other than LOADER_PRIVACY yields a null loader.
        switch (id) {
            case LOADER_PRIVACY:
                loader = new CursorLoader(this, Uri.parse(uri), null, null, null, null);
                break;
        }
        return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
			
		// A null or empty cursor leaves the progress bar shown and the text unchanged.
		if(c != null && c.getCount() > 0) {
            switch (loader.getId()) {
                case LOADER_PRIVACY:
                	c.moveToFirst();
                	// Only the first row is used, and column 1 holds the HTML text.
                	String content = c.getString(1);
                	
                	a_privacy__progress.setVisibility(View.GONE);
                	a_privacy__content = (TextView) findViewById(R.id.a_privacy__content);
                	a_privacy__content.setText(Html.fromHtml(content));                    	
                    break;
            }
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}	
	
}
