/*
 * Shows the user terms text. A CursorLoader reads it from the app's content URI while a separate
 * background request runs at the same time. The loader callbacks render column 0 of the first row
 * as HTML and hide the progress bar. Until a non-empty cursor arrives, the spinner stays visible.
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
import it.selnenex.orabasta.rest.GET_User_terms;

public class A_user_terms extends TrackingFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    // Log tag.
    private static String CATTAG = "A_user_terms";

    /**
     * Loader id checked in both onCreateLoader and onLoadFinished.
     */
    private static final int LOADER_USER_TERMS = 0;

    private ProgressBar a_user_terms__progress;
    private TextView a_user_terms__content;

    protected void onCreate(Bundle savedInstanceState) {

	super.onCreate(savedInstanceState);

	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	setContentView(R.layout.a_user_terms);

	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_action_bar);
	TextView title = (TextView) findViewById(R.id.title);
	title.setText(R.string.title_a_user_terms);

	a_user_terms__progress = (ProgressBar) findViewById(R.id.a_user_terms__progress);
	a_user_terms__content = (TextView) findViewById(R.id.a_user_terms__content);

	String uri = "content://it.selnenex.orabasta/user_terms";

	// Prepare the Bundle object used by 'initLoader'.
	Bundle args = new Bundle();

	// The URI reaches onCreateLoader through this bundle; if a loader with this id already exists,
	// initLoader reuses it and ignores these args.
	args.putString("uri", uri);

	// Initialize the Loader with id '0'. The callbacks parameter is used
	// to create the CursorLoader instance.
	getSupportLoaderManager().initLoader(LOADER_USER_TERMS, args, this);

	// Runs independently of the loader; nothing here waits for it to finish.
	AsyncRequest async_GET_User_terms = new GET_User_terms(getBaseContext());

	Thread thread_GET_User_terms = new Thread(async_GET_User_terms);

	thread_GET_User_terms.start();

    }

    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

	CursorLoader cursorLoader = null;

	// Get the URI.
	String uri = args.getString("uri");

	// Any id other than LOADER_USER_TERMS leaves the loader null.
	switch (id) {

	case LOADER_USER_TERMS:

	    // Build the cursor loader.
	    cursorLoader = new CursorLoader(this, Uri.parse(uri), null, null, null, null);

	    break;

	}

	return cursorLoader;

    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {

	String content = null;

	// If the cursor is valid.
	if ((c != null) && (c.getCount() > 0)) {

	    // A null or empty cursor changes nothing, so the progress bar keeps showing.
	    switch (loader.getId()) {

	    case LOADER_USER_TERMS:

		// Go to the first record. This is mandatory in order to
		// get the values stored in the database.
		c.moveToFirst();

		// Column 0 of the first row holds the terms, rendered as HTML below.
		content = c.getString(0);

		a_user_terms__progress.setVisibility(View.GONE);

		a_user_terms__content = (TextView) findViewById(R.id.a_user_terms__content);
		a_user_terms__content.setText(Html.fromHtml(content));

		break;

	    }

	}

    }

    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Returns to the home screen with CLEAR_TOP.
     */
    public void ocuClicked(View v) {

	Intent i = new Intent("it.selnenex.orabasta.HOME");
	i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

	startActivity(i);

    }

}
