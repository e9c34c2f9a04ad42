/*
 * Lets the user write a comment on the complaint named in the extras and posts it on a background
 * thread through POST_Comment, with the stored OAuth token or an empty one. A length filter caps
 * the text, and a dialog warns when the cap is reached. The handler gets the result on the UI
 * thread: on 1 it writes the caller's comment count plus one to the provider, opens the complaint
 * screen and finishes; on any other value it only hides the spinner.
 */
package it.selnenex.orabasta;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.daltetra.mcmsdk.activities.TrackingActivity;

import it.selnenex.orabasta.rest.AsyncRequest;
import it.selnenex.orabasta.rest.POST_Comment;
import it.selnenex.orabasta.utils.LoginManager;

public class A_post_comment extends TrackingActivity {

	private static String CATTAG = "A_post_comment";
	
	String description;
	/**
	 * Stays empty when LoginManager returns no user, and is passed to POST_Comment as it is.
	 */
	String token = "";
	
	boolean dialog_max_size_displayed = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    	setContentView(R.layout.a_post_comment);
    	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_action_bar);
    	TextView tv = (TextView) findViewById(R.id.title);
    	tv.setText(R.string.title_a_post_comment);

        // Get the OAuth token of the logged-in user, if any.
        Bundle user_bundle = LoginManager.get_user(getContentResolver());
        if(user_bundle != null) { 
        	token = user_bundle.getString("oauth_token");
        }
       
        Bundle b = getIntent().getExtras();
        final int complaint_rid = b.getInt("complaint_rid");
        // The count the caller had; the stored count becomes this plus one and is not re-read, so
        // if the caller passes 4, a successful post writes 5.
        final int nb_comments = b.getInt("nb_comments");
        
        final EditText et_description = (EditText) findViewById(R.id.a_post_comment__description);
        // The LengthFilter makes the cap hard: input past it is dropped, so the length can reach
        // the cap but not pass it, which is why the check below tests equality.
        et_description.setFilters(new InputFilter[] { new InputFilter.LengthFilter(getResources().getInteger(R.integer.max_comment_size)) });
        et_description.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) { }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            public void onTextChanged(CharSequence s, int start, int before, int count) { 
                
                if(et_description.getText().toString().length() == getResources().getInteger(R.integer.max_comment_size)) {
                	// The flag keeps a second dialog from stacking while one is open. It is
                	// cleared when the dialog is cancelled: by the Proceed button, back or a
                	// touch outside.
                	if(dialog_max_size_displayed == false) {
                		dialog_max_size_displayed = true;
        				AlertDialog.Builder builder = new AlertDialog.Builder(A_post_comment.this);
                        builder.setTitle(getResources().getString(R.string.common__oops));
                        // The message is built as text, a space, the cap number, a space, and
                        // text.
                        builder.setMessage(getResources().getString(R.string.a_post_comment__max_comment_size_reached) + " " + getResources().getInteger(R.integer.max_comment_size) + " " + getResources().getString(R.string.a_post_comment__characters));
                        builder.setPositiveButton(getResources().getString(R.string.common__proceed), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                 // dialog.cancel also fires the cancel listener, which clears the
                                 // same flag again with no other effect.
                                 dialog_max_size_displayed = false;
                                 dialog.cancel();
                            }
                        });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                 dialog_max_size_displayed = false;
                            }
                        });

                        AlertDialog ad = builder.create();
                        ad.show();                		
                	}
                }
            }
        });
        
		final Button a_post_comment__post_comment = (Button) findViewById(R.id.a_post_comment__post_comment);
		a_post_comment__post_comment.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Get description.
				String description = ((EditText) findViewById(R.id.a_post_comment__description)).getText().toString();
				Log.i(CATTAG, "DESCRIPTION=" + description);
				
                final Context context = A_post_comment.this;
                
    	        // Shown before the thread starts; the handler cancels it for any message.
    	        final ProgressDialog pd = new ProgressDialog(A_post_comment.this);
              	pd.setMessage(getResources().getString(R.string.common__posting));
               	pd.setIndeterminate(true);
               	pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);        
               	pd.show();            

            	// This handler is created on the UI thread, so handleMessage runs there and can
            	// touch views and dialogs. 1 is a posted comment; on 0 the user stays on the screen
            	// with the text and can post again.
            	Handler handler = new Handler() {
        			@Override
        			public void handleMessage(Message msg) {
        				
        				// Cancelled before the result is checked, so the spinner also goes away on
        				// failure.
        				pd.cancel();   
        				if (msg.what != 1) return;
        				
        				ContentValues values = new ContentValues();
        				// Written to the complaints/<complaint_rid> row.
        				values.put("number_of_comments", nb_comments + 1);
        				String uri = "content://it.selnenex.orabasta/complaints/" + complaint_rid;        				
                		context.getContentResolver().update(Uri.parse(uri), values, null, null);
                		
                		Intent i = new Intent("it.selnenex.orabasta.COMPLAINT");
                		Bundle b = new Bundle();
                		b.putInt("rid", complaint_rid);
                		i.putExtras(b);
                		startActivity(i);        
                		// Finishing removes this form, so going back from the complaint screen
                		// does not return to the posted comment.
                		A_post_comment.this.finish();
        			}
        		};		
            	
        		// The handler is how the result comes back; each tap builds a new request and
        		// starts a new thread.
        		AsyncRequest asyncRequest = new POST_Comment(A_post_comment.this, token, handler, description, complaint_rid, "127.0.0.1");
       			Thread t = new Thread(asyncRequest);
       			t.start();        		 
			}
		});
	}

	/**
	 * Opens the home screen with FLAG_ACTIVITY_CLEAR_TOP.
	 */
	public void ocuClicked(View v) {
		Intent i = new Intent("it.selnenex.orabasta.HOME");
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}
	
}
