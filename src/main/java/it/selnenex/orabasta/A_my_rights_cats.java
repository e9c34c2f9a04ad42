package it.selnenex.orabasta;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.daltetra.mcmsdk.activities.TrackingActivity;

import it.selnenex.orabasta.utils.ImageManager;

/**
 * Lists the categories from the "help" query. Tapping one opens the subjects screen, passing the
 * category rid and name as extras.
 */
public class A_my_rights_cats extends TrackingActivity {

	private static String CATTAG = "A_my_rights_cats";
	
	private ListView a_my_rights_cats__list;
	private SimpleCursorAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // The custom title feature has to be requested before setContentView. Otherwise the window
	    // rejects it and setFeatureInt cannot install the custom action bar.
	    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    	setContentView(R.layout.a_my_rights_cats);
    	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_action_bar);
    	TextView tv = (TextView) findViewById(R.id.title);
    	tv.setText(R.string.title_a_my_rights_cats);
    	
    	View header = getLayoutInflater().inflate(R.layout.a_my_rights_cats_header, null);
    	a_my_rights_cats__list = (ListView) findViewById(R.id.a_my_rights_cats__list);
    	// The header is added before setAdapter, as older list views require. It also shifts every
    	// item position by one, so positions are resolved with getItemAtPosition rather than used
    	// directly. The header carries no cursor row, so it is added as not selectable and its
    	// taps never reach the item click listener.
    	a_my_rights_cats__list.addHeaderView(header, null, false);
    	
    	a_my_rights_cats__list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View vv, int position, long id) {

				// Column 1 is read as the category rid and column 2 as its name. The same column
				// order is assumed by the view binder below.
				Cursor c = (Cursor) a_my_rights_cats__list.getItemAtPosition(position);
				Log.i("FAB_TAG", "RID = " + c.getInt(1));
				
        		Intent i = new Intent("it.selnenex.orabasta.SUBJECTS_WITH_HELP");
        		Bundle b = new Bundle();
        		b.putInt("defendant_category_rid", c.getInt(1));
        		b.putString("defendant_category", c.getString(2));
        		i.putExtras(b);
        		startActivity(i);
			}
        });    	
    	
		// Query the content provider.
    	Cursor cur = managedQuery(Uri.parse("content://it.selnenex.orabasta/defendant_categories/help"), null, null, null, null);
    	// The notification URI is the whole categories collection, not the "help" URI. Any change
    	// signalled on defendant_categories therefore requeries this list.
    	cur.setNotificationUri(getContentResolver(), Uri.parse("content://it.selnenex.orabasta/defendant_categories"));
    	
    	// Set up the list adapter with the cursor.  
    	mAdapter = new SimpleCursorAdapter(this, 
    	                                   R.layout.t_defendant_category, 
    	                                   cur, 
    	                                   new String[] { "name", "icon_url" }, 
    	                                   new int[] { R.id.t_defendant_category__name, R.id.t_defendant_category__icon });
    	
    	SimpleCursorAdapter.ViewBinder savb = new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				
				// The binder returns true for every column, so the adapter never binds anything
				// itself. Only columns 2 and 4 are drawn; any other column is left as the layout
				// set it.
				switch(columnIndex) {
					
					case 2:
						TextView name = (TextView) view.findViewById(R.id.t_defendant_category__name);
						name.setText(cursor.getString(columnIndex));
						break;
						
					case 4:
						ImageView image = (ImageView) view.findViewById(R.id.t_defendant_category__icon);
				    	String icon_url = cursor.getString(columnIndex);
						// The provider may store the text "null" rather than a real null, so that
						// string is checked first. A real null would throw here.
						if(icon_url.equals("null") || !ImageManager.fileExists(A_my_rights_cats.this, icon_url)) {
				    		image.setImageResource(R.drawable.default_category); // If icon_url is null or the file does not exist.
				    	} else {
				    		String path = ImageManager.getPath(A_my_rights_cats.this, icon_url);
				    		Bitmap bmp = BitmapFactory.decodeFile(path); // Decode the stored file to a bitmap.
				    		image.setImageBitmap(bmp);				    		
				    	}
						break;
				}
				return true;
			}
		};
		
		mAdapter.setViewBinder(savb);
    	a_my_rights_cats__list.setAdapter(mAdapter);		
	}
	
	/**
	 * Returns to the home screen. CLEAR_TOP drops the activities above it, so back does not come
	 * here again.
	 */
	public void ocuClicked(View v) {
		Intent i = new Intent("it.selnenex.orabasta.HOME");
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);		
	}	
	
}
