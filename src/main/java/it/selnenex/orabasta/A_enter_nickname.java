/*
 * Lets a user pick a nickname and send it to the server, then routes them onward based on the
 * reply. The saved token is read from the user content provider, and the typed nickname is checked
 * for length on the UI thread. PUT_Profile then runs on a worker thread and reports back through a
 * Handler as a "status" string. SUCCESS returns to the screen named by the "origin" extra, or to
 * A_home if there is none. NOT_AVAILABLE lets the user try again, and any other status clears the
 * stored user and goes home.
 */
package it.selnenex.orabasta;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.daltetra.mcmsdk.activities.TrackingActivity;

import it.selnenex.orabasta.rest.AsyncRequest;
import it.selnenex.orabasta.rest.PUT_Profile;
import it.selnenex.orabasta.utils.LoginManager;

public class A_enter_nickname extends TrackingActivity {

	private static String CATTAG = A_enter_nickname.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The window feature must be requested before setContentView, or Android throws an
		// AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.a_enter_nickname);

		// The custom title layout is applied after the content view is set; R.id.title, looked up
		// just below, belongs to that layout.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_action_bar);

		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.title_a_login);

		final EditText a_enter_nickname__nickname = (EditText) findViewById(R.id.a_enter_nickname__nickname);
	
		Intent i = getIntent();
		Bundle extras = i.getExtras();
		
		// An empty origin means the success dialog sends the user to A_home; rid stays 0 unless
		// the caller supplied one.
		String origin = "";
		int rid = 0;
		
		if(extras != null) {
			// Extras without "origin" keep the empty default too, so forigin.equals in the success
			// dialog never meets null.
			origin = extras.getString("origin", origin);
			rid = extras.getInt("rid", 0);
		}

		// Final copies let the anonymous listeners below capture these values.
		final int frid = rid;
		final String forigin = origin;
		
		String token = "";
	    // retrieve current token
        Cursor cuser = this.getContentResolver().query( Uri.parse("content://it.selnenex.orabasta/user"), null, null, null, null);
        // The token is column 3 of the first user row; with no row, the request goes out with an
        // empty token.
        if(cuser.moveToFirst()) {
        	token = cuser.getString(3);
        }
        cuser.close();	
        
        final String ftoken = token;
		
		Button a_enter_nickname__submit = (Button) findViewById(R.id.a_enter_nickname__submit);
		a_enter_nickname__submit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

					String nickname = a_enter_nickname__nickname.getText()
							.toString();
				
					// Checks the field's character count: "abc" (3) shows the too-short dialog,
					// "abcd" (4) goes on to the server.
					if (a_enter_nickname__nickname.length() < 4) {

						AlertDialog.Builder builder = new AlertDialog.Builder(
								A_enter_nickname.this);
						builder.setTitle(getResources().getString(
								R.string.common__oops));
						builder.setMessage(getResources().getString(
								R.string.a_enter_nickname__too_short));
						builder.setPositiveButton(
								getResources().getString(
										R.string.common__proceed),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.cancel();
									}
								});

						AlertDialog ad = builder.create();
						ad.show();

					} else {

						// The spinner stays up until handleMessage dismisses it, which happens
						// first for every status.
						final ProgressDialog pd = new ProgressDialog(
								A_enter_nickname.this);
						pd.setMessage(getResources()
								.getString(
										R.string.a_enter_nickname__checking_availability));
						pd.setIndeterminate(true);
						pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						pd.show();

						// create callback handler for http request
						Handler handler = new Handler() {
							public void handleMessage(Message msg) {

								pd.dismiss();

								if (msg.getData().getString("status")
										.equals("SUCCESS")) {

									AlertDialog.Builder builder = new AlertDialog.Builder(
											A_enter_nickname.this);
									builder.setTitle(getResources()
											.getString(
													R.string.a_login__you_are_logged_in));
									// The welcome text uses the "nickname" value from the reply
									// message, not the text the user typed.
									builder.setMessage(getResources()
											.getString(
													R.string.a_enter_nickname__welcome_to_complaints)
											+ ", "
											+ msg.getData().getString(
													"nickname") + "...");
									builder.setPositiveButton(
											getResources().getString(
													R.string.common__proceed),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.cancel();
													
													// Only "complaint" and "action_proposal" start a
													// screen; any other non-empty origin just closes the
													// dialog and leaves the user here.
													if(!forigin.equals("")) {
														if(forigin.equals("complaint")) {
															Intent i = new Intent(
																	"it.selnenex.orabasta.COMPLAINT");
															// CLEAR_TOP brings back an existing instance of the
															// target from the back stack and finishes the
															// activities above it, including this one.
															i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
															Bundle extras = new Bundle();
															// rid is passed back unchanged, so the calling
															// screen gets the same value it sent here.
															extras.putInt("rid", frid);
															i.putExtras(extras);															
															startActivity(i);											
														}
														
														if(forigin.equals("action_proposal")) {
															Intent i = new Intent(
																	"it.selnenex.orabasta.ACTION_PROPOSAL");
															i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
															Bundle extras = new Bundle();
															extras.putInt("rid", frid);
															i.putExtras(extras);
															startActivity(i);	
														}
													}
													else {													
														Intent intent = new Intent(
																A_enter_nickname.this, A_home.class);
														intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
														startActivity(intent);	
													}

												}
											});

									AlertDialog ad = builder.create();
									ad.show();

								} else if (msg.getData().getString("status")
										.equals("NOT_AVAILABLE")) {

									AlertDialog.Builder builder = new AlertDialog.Builder(
											A_enter_nickname.this);
									builder.setTitle(getResources()
											.getString(R.string.common__oops));
									builder.setMessage(getResources()
											.getString(
													R.string.a_enter_nickname__not_available));
									builder.setPositiveButton(
											getResources().getString(
													R.string.common__continue),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.cancel();
												}
											});

									AlertDialog ad = builder.create();
									ad.show();

								} else {

									AlertDialog.Builder builder = new AlertDialog.Builder(
											A_enter_nickname.this);
									builder.setTitle(getResources()
											.getString(R.string.common__oops));
									builder.setMessage(getResources()
											.getString(
													R.string.a_login__could_not_log_you_in));
									builder.setPositiveButton(
											getResources().getString(
													R.string.common__proceed),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.cancel();
													
													// The stored user is cleared before A_home starts,
													// so the home screen is opened after the saved login
													// is gone.
													LoginManager.clear_user(getContentResolver());
						
													Intent intent = new Intent(
															A_enter_nickname.this,
															A_home.class);
													intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
													startActivity(intent);

												}
											});

									AlertDialog ad = builder.create();
									ad.show();

								}
							}
						};

						// The handler and token are handed to the request, which delivers its
						// outcome as a Message to the handler above.
						AsyncRequest asyncRequest = new PUT_Profile(
								A_enter_nickname.this, handler, ftoken, nickname, true);

						// A plain Thread keeps the network call off the UI thread; nothing here
						// keeps or cancels it.
						Thread t = new Thread(asyncRequest);
						t.start();
					}
				}			
		});

	}

	

	public void ocuClicked(View v) {
		
		// Opens the HOME action with CLEAR_TOP, the same back-stack handling as the other returns
		// home.
		Intent i = new Intent("it.selnenex.orabasta.HOME");
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);	
	}

}
