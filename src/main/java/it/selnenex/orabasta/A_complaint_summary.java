/*
 * Shows one complaint, identified by the complaint_rid extra. Its row comes from the content
 * provider through a CursorLoader, while a background thread runs a GET_Complaint request for the
 * same rid. onLoadFinished fills the views from the cursor, resolves the subject text and the
 * rights-button flag from the category/subject URI, and keeps the defendant name, subject and
 * description in fields. Those fields feed the share button, which asks for confirmation and then
 * opens a Facebook share dialog, or warns when the native app cannot present one. The
 * UiLifecycleHelper is forwarded onCreate, onResume, onPause and onActivityResult.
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
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.daltetra.mcmsdk.activities.TrackingFragmentActivity;

import it.selnenex.orabasta.rest.AsyncRequest;
import it.selnenex.orabasta.rest.GET_Complaint;
import it.selnenex.orabasta.utils.ImageManager;
import it.selnenex.orabasta.utils.LoginManager;

import java.text.DateFormat;
import java.util.Collection;

/**
 * Shows the complaint summary
 */
public class A_complaint_summary extends TrackingFragmentActivity implements 
LoaderManager.LoaderCallbacks<Cursor>  {
	
    private static String CATTAG = "A_complaint_summary";
    
    /**
     * The only loader id handled by onCreateLoader and onLoadFinished.
     */
    private final static int LOADER_COMPLAINT = 0;
    
	private TextView a_complaint_summary__defendant, a_complaint_summary__date;	
	private TextView a_complaint_summary__subject, a_complaint_summary__plaintiff, a_complaint_summary__description;	
	private ImageView a_complaint_summary__plaintiff_image;
	private Button a_complaint_summary__my_rights, a_complaint_summary__50_lawyers; 
	private Button a_complaint_summary__facebook;
	/**
	 * Filled in onLoadFinished and read later by the share handler; null until a row has been
	 * delivered.
	 */
	private String defendant_name, description, subject;
	private int defendant_category_rid = 0, subject_rid = 0;
	/**
	 * Stay "" and 0 when no user is logged in, and are passed to GET_Complaint either way.
	 */
	private String token = "";
	private int user_rid = 0;
	
	private UiLifecycleHelper uiHelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Created without a status callback. It must receive the same lifecycle calls as the
		// activity, starting with onCreate here.
		uiHelper = new UiLifecycleHelper(this, null);
	    uiHelper.onCreate(savedInstanceState);

		// Must come before setContentView; setFeatureInt after it installs the custom bar layout.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);	
		setContentView(R.layout.a_complaint_summary);	
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_action_bar);
	    ((TextView) findViewById(R.id.title)).setText(R.string.title_a_complaint_summary);
			
		a_complaint_summary__defendant = (TextView) findViewById(R.id.a_complaint_summary__defendant);
		a_complaint_summary__subject = (TextView) findViewById(R.id.a_complaint_summary__subject);
		a_complaint_summary__plaintiff_image = (ImageView) findViewById(R.id.a_complaint_summary__plaintiff_image);
		a_complaint_summary__plaintiff = (TextView) findViewById(R.id.a_complaint_summary__plaintiff);
		a_complaint_summary__date = (TextView) findViewById(R.id.a_complaint_summary__date);
		a_complaint_summary__description = (TextView) findViewById(R.id.a_complaint_summary__description);
		a_complaint_summary__my_rights = (Button) findViewById(R.id.a_complaint_summary__my_rights);
		a_complaint_summary__50_lawyers = (Button) findViewById(R.id.a_complaint_summary__50_lawyers);
		a_complaint_summary__facebook = (Button) findViewById(R.id.a_complaint_summary__facebook);

		// The starting intent must carry extras. A missing complaint_rid reads as 0.
		Bundle b = getIntent().getExtras();
		final int complaint_rid = b.getInt("complaint_rid");
		final String defendant_and_subject = b.getString("defendant_and_subject");
		Log.i(CATTAG, "defendant_and_subject="+defendant_and_subject);

		// Retrieve token, if possible
		Bundle user_bundle = LoginManager.get_user(getContentResolver());
		// Only a non-null user bundle supplies the token and rid and reveals the share button.
		if ( user_bundle != null ) {
			token = user_bundle.getString("oauth_token");
			user_rid = user_bundle.getInt("rid");
			// this is shown only when logged in
			a_complaint_summary__facebook.setVisibility(View.VISIBLE);
		}
	 	    
		// Load into the table COMPLAINTS
		String uri_complaint = "content://it.selnenex.orabasta/complaints/"+complaint_rid;	
		Bundle args_complaint = new Bundle();
		args_complaint.putString("uri", uri_complaint);
		getSupportLoaderManager().initLoader(LOADER_COMPLAINT, args_complaint, this);
		// Runs the request on its own thread so the call does not block the UI thread.
		AsyncRequest async_GET_Complaint = new GET_Complaint(getBaseContext(), user_rid, token, complaint_rid);
		Thread thread_GET_Complaint = new Thread(async_GET_Complaint);
		thread_GET_Complaint.start();
		
		// Hands the same complaint rid and label on to the lawyers screen.
		a_complaint_summary__50_lawyers.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				Intent i = new Intent ("it.selnenex.orabasta.50_LAWYERS");
				Bundle b = new Bundle();
				b.putInt("complaint_rid", complaint_rid);
				b.putString("defendant_and_subject", defendant_and_subject);
				i.putExtras(b);
				startActivity(i);
			}
		});
	}
	
    /**
     * Returns null for any id other than LOADER_COMPLAINT. A null projection returns every column,
     * which the positional reads in onLoadFinished rely on.
     */
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    	
    	CursorLoader cursor_loader = null;
        String uri = args.getString("uri");
        
        switch ( id ) {
        case LOADER_COMPLAINT:
            cursor_loader = new CursorLoader(
                    this, 
                    Uri.parse(uri), 
                    null, 
                    null,
                    null, 
                    null);
            break;
        default:
            break;
        }
        return cursor_loader;
    }
    
	/**
	 * Reads the complaint by column position: 2 date in seconds, 7 subject rid, 8 subject text, 9
	 * description, 11 defendant, 12 category rid, 13 location, 15 plaintiff, 16 avatar file
	 * name. Any change to the column order breaks these reads.
	 */
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		
    	Bitmap bitmap = null;
    	int defendant_category_rid, subject_rid;
    	String uri, s;
    	Cursor csubject;
    	
    	if ( cursor != null ) {
    		if ( cursor.getCount() > 0 ) {
    			switch ( loader.getId() ) {
    			case LOADER_COMPLAINT:
				    if ( cursor.moveToFirst() ) {
						// An avatar column holding the text "null" shows the default image. A
						// named file that is absent on disk leaves the image view unchanged.
						if ( !cursor.getString(16).equals("null") ) { 
							if ( ImageManager.fileExists(A_complaint_summary.this, cursor.getString(16)) ) {							
								bitmap = BitmapFactory.decodeFile(ImageManager.getPath(A_complaint_summary.this, cursor.getString(16)));							
								a_complaint_summary__plaintiff_image.setImageBitmap(bitmap);
							}
						} else {					
							a_complaint_summary__plaintiff_image.setImageResource(R.drawable.default_avatar);	
						}
						defendant_name = cursor.getString(11);
						a_complaint_summary__defendant.setText(defendant_name);
						
						defendant_category_rid = cursor.getInt(12);
						subject_rid = cursor.getInt(7);
						// Copied into fields because the rights button handler reads them after
						// this method returns, and the locals shadow them here.
						this.defendant_category_rid = defendant_category_rid;
						this.subject_rid = subject_rid;
						
						subject = "";
						// Prefers the subject text from the subject row (column 2) and falls back
						// to the complaint's own column 8. For example, category 3 and subject 5
						// query .../defendant_categories/3/subjects/5.
						Uri uri_all_rows = Uri.parse("content://it.selnenex.orabasta/defendant_categories/"+defendant_category_rid+"/subjects/"+subject_rid);  
					    Cursor cur_subject = getContentResolver().query(uri_all_rows, null, null, null, null);
					    if ( cur_subject.moveToFirst() ) { 
					    	subject = cur_subject.getString(2);
					    	cur_subject.close();
					    } else {
					    	subject = cursor.getString(8);
					    	cur_subject.close();
					    }
						a_complaint_summary__subject.setText(subject);
						a_complaint_summary__plaintiff.setText(cursor.getString(15));
						// Appends the location in parentheses only when it is non-empty: "X"
						// becomes " (X)", and "" adds nothing.
						s = ( cursor.getString(13).equals("") ? "" : (" ("+cursor.getString(13)+")") );
						// Column 2 holds seconds; multiplying by 1000 gives the milliseconds the
						// formatter expects. The date uses the default locale's format.
						a_complaint_summary__date.setText(DateFormat.getDateInstance().format(cursor.getLong(2) * 1000L)+s);
						description = cursor.getString(9);
						a_complaint_summary__description.setText(description);	
						
						uri = "content://it.selnenex.orabasta/defendant_categories/"+defendant_category_rid+"/subjects/"+subject_rid;	
						// Same subject URI queried again through managedQuery, whose cursor the
						// activity manages. Column 4 equal to 1 reveals the rights button.
						csubject = managedQuery(Uri.parse(uri), null, null, null, null);
						if ( csubject.moveToFirst() ) {
							if ( csubject.getInt(4) == 1 ) {
								a_complaint_summary__my_rights.setVisibility(View.VISIBLE);
								a_complaint_summary__my_rights.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {		
										Intent i = new Intent ("it.selnenex.orabasta.FIRST_HELP");
										Bundle b = new Bundle();
										b.putInt("category_rid", A_complaint_summary.this.defendant_category_rid);
										b.putInt("subject_rid", A_complaint_summary.this.subject_rid);
										i.putExtras(b);  
										startActivity(i);	 
									}								 
								});	
							} 
						}
					}
				    break;
    			}
    		}	
    	}
    	
        // ----- Post to facebook
        a_complaint_summary__facebook.setOnClickListener(new View.OnClickListener()
        {
           public void onClick(View clickedView)
           {
				//Layout della dialog
				LayoutInflater li = LayoutInflater.from(A_complaint_summary.this);
				final View v = li.inflate(R.layout.d_post_on_facebook, null);					

				// Creating "are you sure?" like dialog
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(A_complaint_summary.this);	
				alertDialogBuilder.setView(v);
				// Not cancelable, so the user must choose OK or Cancel.
				alertDialogBuilder.setCancelable(false);
				
				alertDialogBuilder.setPositiveButton(getResources().getString(R.string.common__ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d,int id) {				            	
						d.cancel();
						
						// Builds "<prefix> <defendant> <suffix>" from two string resources around
						// the defendant name.
						String name = getResources().getString(R.string.facebook_i_created_a_complaint_about);
						name = name + " " +  defendant_name;
						name = name + " " +  getResources().getString(R.string.facebook_with_ocu_mobile_app);
						String caption = subject;  
						// Limits the description to 200 characters.
						String description = ellipsize(A_complaint_summary.this.description, 200);
						String link = getResources().getString(R.string.facebook_link_url);
						String picture = getResources().getString(R.string.facebook_picture_url);
										
						// Use the Facebook native app if available
						if (FacebookDialog.canPresentShareDialog(getApplicationContext(), 
						                FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
						        
						        FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(A_complaint_summary.this)						        	
						        .setLink(link)
						        .setPicture(picture)
						        .setDescription(description)
						        .setCaption(caption)
						        .setName(name)
						        .build();
						        
						       // Tracking the pending call lets its result come back through
						       // onActivityResult to uiHelper.
						       uiHelper.trackPendingDialogCall(shareDialog.present());
						} else {
							// Alert that the user needs to install Facebook
							AlertDialog.Builder builder = new AlertDialog.Builder(A_complaint_summary.this);	
							builder.setTitle(getResources().getString(R.string.facebook_app_not_installed));
							builder.setMessage(getResources().getString(R.string.facebook_please_install_on_device));
							builder.setPositiveButton(getResources().getString(R.string.common__continue), 
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {	
									dialog.cancel();
								}
							});		
							AlertDialog ad = builder.create();
							ad.show();  
						}											
					}
				});
					
				alertDialogBuilder.setNegativeButton(getResources().getString(R.string.common__cancel),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d,int id) {		
		            	d.cancel(); 
		        	}
				});	 
		
				// Create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();
				// Show alert
				alertDialog.show();
           }
        });
    }
 
	/**
	 * Does nothing, so the views keep the last values shown.
	 */
	public void onLoaderReset(Loader<Cursor> loader) {
		
	}

	public void ocuClicked(View v){	
    
		Intent i = new Intent ("it.selnenex.orabasta.HOME");
	    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}
	
	/**
	 * Inputs of up to max_characters-3 characters come back unchanged. Longer ones are cut to
	 * max_characters-3 and get "..." added. For example, 250 characters with a limit of 200 become
	 * 197 + 3 = 200 characters, and so does a 198-character input.
	 */
	public static String ellipsize(String input, int max_characters) {
        if ( input.length() > max_characters-3 ) {
            return input.substring(0, max_characters-3) + "...";
        }
        return input;
    }
	
   /**
     * Return whether string collection superset contains string collection subset
     */
    private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        // Returns true for an empty subset. Each element, duplicates included, is checked with
        // contains.
        for ( String string : subset ) {
            if ( !superset.contains(string) ) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Facebook session restore; currently unavailable
     * @return always false
     */
    boolean restore_facebook_token(){ 
    	 
    	return false;
    }
    
    // --- BEGIN FACEBOOK ---

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result on without a callback so the helper can finish any tracked share
        // dialog call.
        uiHelper.onActivityResult(requestCode, resultCode, data, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwards the lifecycle to the helper after the activity's own handling.
        uiHelper.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        uiHelper.onPause();
    }

// --- END FACEBOOK ---
}
