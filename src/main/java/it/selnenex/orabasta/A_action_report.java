/*
 * Shows one action report, whose row id comes in the intent's "rid" int extra. onCreate builds the
 * provider URI for that row and starts a cursor loader with it. onLoadFinished reads the report
 * HTML from the first row, adds a stylesheet link, and renders it in the WebView with the app
 * assets as base.
 */
package it.selnenex.orabasta;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import com.daltetra.mcmsdk.activities.TrackingFragmentActivity;

public class A_action_report extends TrackingFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	private static String CATTAG = "A_action_report";
	private static final int LOADER_ACTION_REPORT = 0;
	
	private WebView a_action_report__content;
	
	private int action_report_rid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The custom title feature must be requested before setContentView; setFeatureInt can only
		// fill it with the custom bar layout afterwards.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); 
		
		setContentView(R.layout.a_action_report);
		
	    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_action_bar);
	    ((TextView) findViewById(R.id.title)).setText(R.string.title_a_action_report);
	    
		// A missing "rid" key yields 0, so the loader then queries row 0.
		action_report_rid = getIntent().getExtras().getInt("rid");
		
		String uri_complaint = "content://it.selnenex.orabasta/action_reports/"+ action_report_rid;
		
		Bundle args_complaint = new Bundle();
		args_complaint.putString("uri", uri_complaint);
		
		// The URI reaches onCreateLoader through the args bundle. initLoader reuses a loader that
		// already has this id instead of building a new one.
		getSupportLoaderManager().initLoader(LOADER_ACTION_REPORT, args_complaint, this);
		
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader;
		String uri = args.getString("uri");
		switch (id) {
		case LOADER_ACTION_REPORT:
			// No projection, selection or sort is given, so the provider's default column order
			// applies, and onLoadFinished reads by index in that order.
			loader = new CursorLoader(this, Uri.parse(uri), null, null, null, null);
			break;
		default:
			loader = null;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        // An empty cursor, meaning no such report, leaves the WebView blank.
        if (c.moveToFirst()) {
        	switch (loader.getId()) {
        	case LOADER_ACTION_REPORT:
        		String content = c.getString(4);
        		
        		a_action_report__content = (WebView) findViewById(R.id.a_action_report__content);

				// Inject the stylesheet from the app assets into the report HTML
				content = content.replace("</head>", "</head>\n<link href=\"./complaints-content.css\" rel=\"stylesheet\" type=\"text/css\" />");
				// The asset base URL lets the relative "./complaints-content.css" resolve against
				// the app's assets. HTML without "</head>" is left unchanged by replace and
				// renders unstyled.
				a_action_report__content.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "UTF-8", null);
        		
        		break;
        	}
        }
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		
	}
	
	/**
	 * FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing home activity instead of
	 * stacking a new one on top.
	 */
	public void ocuClicked(View view){
		
		Intent i = new Intent("it.selnenex.orabasta.HOME");
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

}
