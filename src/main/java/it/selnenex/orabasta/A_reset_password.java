/*
 * Sends a password reset request for the typed email address. Input is checked first: an empty
 * field gets one dialog and text that fails Patterns.EMAIL_ADDRESS gets another, and only valid
 * input shows a spinner and starts POST_Reset_password on a background thread. The handler reads
 * the "status" string from the message bundle: SUCCESS shows a success dialog,
 * REGISTRATION_NOT_CONFIRMED is passed to LoginManager with the email, and any other value shows a
 * failure dialog. Both dialogs go to the home screen when confirmed.
 */
package it.selnenex.orabasta;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.daltetra.mcmsdk.activities.TrackingActivity;

import it.selnenex.orabasta.rest.AsyncRequest;
import it.selnenex.orabasta.rest.POST_Reset_password;
import it.selnenex.orabasta.utils.LoginManager;

public class A_reset_password extends TrackingActivity {

	private static String CATTAG = "A_reset_password";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    	setContentView(R.layout.a_reset_password);
    	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_action_bar);
    	TextView tv = (TextView) findViewById(R.id.title);
    	tv.setText(R.string.title_a_reset_password);
		
		// Keeps the soft keyboard hidden when the window opens, until the user taps the field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		final EditText a_reset_password__email_address = (EditText) findViewById(R.id.a_reset_password__email_address);
		
		final Button a_reset_password__reset_password = (Button) findViewById(R.id.a_reset_password__reset_password);
		a_reset_password__reset_password.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Read at tap time; final so the handler can pass it to LoginManager.
				final String email = a_reset_password__email_address.getText().toString();				
				
				if(email.equals("")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(A_reset_password.this);
	                builder.setTitle(getResources().getString(R.string.common__oops));
	                builder.setMessage(getResources().getString(R.string.a_login__email_address_field_empty));
	                builder.setPositiveButton(getResources().getString(R.string.common__proceed), new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                         dialog.cancel();
	                    }
	                });

	                AlertDialog ad = builder.create();
	                ad.show();							
				} else if(!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
					// Set dialog message.
					AlertDialog.Builder builder = new AlertDialog.Builder(A_reset_password.this);
		            builder.setTitle(getResources().getString(R.string.common__oops));
		            builder.setMessage(getResources().getString(R.string.a_login__you_did_not_enter_a_valid_email));
		            builder.setPositiveButton(getResources().getString(R.string.common__proceed), new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                     dialog.cancel();
		                }
		            });

		            // Show dialog.
		            AlertDialog ad = builder.create();
		            ad.show();					
				} else {
	                // Show a ProgressDialog to the user.                
	    	        final ProgressDialog pd = new ProgressDialog(A_reset_password.this);
	              	pd.setMessage(getResources().getString(R.string.common__connecting));
	               	pd.setIndeterminate(true);
	               	pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);        
	               	// Shown before the thread starts; the handler dismisses it whatever the
	               	// result.
	               	pd.show();   					
				
	    			// Create a Handler to communicate with the background thread running the HTTP POST.
	    			Handler handler = new Handler() {
	    				
	    				/**
	    				 * Sent by the background thread to the UI thread when the request is done. 
	    				 */
	    				public void handleMessage(Message m) {
	    					
	    					// Hide the progress dialog.
	    					pd.dismiss();
	    					
	    					// Each branch compares the same "status" string, and the first match
	    					// wins.
	    					Bundle data = m.getData();
	    					if(data.getString("status").equals("SUCCESS")) {
	    						// Show alert.      
		    					AlertDialog.Builder builder = new AlertDialog.Builder(A_reset_password.this);
		    	                builder.setTitle(getResources().getString(R.string.common__success));
		    	                builder.setMessage(getResources().getString(R.string.a_reset_password__success_text));
		    	                builder.setPositiveButton(getResources().getString(R.string.common__proceed), new DialogInterface.OnClickListener() {
		    	                    public void onClick(DialogInterface dialog, int which) {
		    	                         dialog.cancel();
		    	                         // After the user confirms, this goes home with CLEAR_TOP,
		    	                         // which removes this screen if home lies below it in the
		    	                         // task.
		    	                         Intent i = new Intent("it.selnenex.orabasta.HOME");
		    	                 		 i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	                 		 startActivity(i);		 
		    	                    }
		    	                });
		
	    	                    AlertDialog ad = builder.create();
	    	                    ad.show();
		
	    					} else if(data.getString("status").equals("REGISTRATION_NOT_CONFIRMED")) {
	    						// No dialog is built here; LoginManager gets the activity and the
	    						// email and handles this case.
	    						LoginManager.handle_registration_not_confirmed(A_reset_password.this, email);
	    					} else {
	    						AlertDialog.Builder builder = new AlertDialog.Builder(A_reset_password.this);
	    	                    builder.setTitle(getResources().getString(R.string.common__oops));
	    	                    builder.setMessage(getResources().getString(R.string.common__failed));
	    	                    builder.setPositiveButton(getResources().getString(R.string.common__proceed), new DialogInterface.OnClickListener() {
	    	                        public void onClick(DialogInterface dialog, int which) {
	    	                             dialog.cancel();
	    	                             // A failure also leads home, so retrying means opening
	    	                             // this screen again.
	    	                             Intent i = new Intent("it.selnenex.orabasta.HOME");
			    	                 	 i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	                             startActivity(i);
	    	                        }
	    	                    });
	
	    	                    AlertDialog ad = builder.create();
	    	                    ad.show();				
	    					}
	    				}
	    			};
	    			
	    			// Create an AsyncRequest (encapsulates the HTTP POST) and run it inside a background thread.
	    			AsyncRequest async_POST_Reset_password = new POST_Reset_password(A_reset_password.this, handler, email);
	    			
	    	    	// Each valid tap starts a new thread with its own request.
	    	    	Thread thread_POST_Reset_password = new Thread(async_POST_Reset_password);
	    	    	
	    	    	thread_POST_Reset_password.start();					
				}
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
