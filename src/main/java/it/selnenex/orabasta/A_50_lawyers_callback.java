/*
 * Shows a callback form with gender, names, e-mail, phone, day and hour, and pre-fills the e-mail
 * from the logged-in user when there is one. On send, the listener turns the pickers into a
 * local-time instant in milliseconds, checks the fields, then posts everything with
 * POST_Call_me_back on a new thread, passing a Handler for the result. The Handler closes the
 * progress dialog and shows either the confirmed slot or a failure. Only the success alert sends
 * the user home through ocuClicked.
 */
package it.selnenex.orabasta;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.daltetra.mcmsdk.activities.TrackingActivity;

import it.selnenex.orabasta.rest.AsyncRequest;
import it.selnenex.orabasta.rest.POST_Call_me_back;
import it.selnenex.orabasta.utils.LoginManager;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Asks the lawyers' service to call the user back at a chosen day and hour, about the complaint
 * that A_50_lawyers hands on in its extras (none when it was opened from the home screen).
 */
public class A_50_lawyers_callback extends TrackingActivity {

	private static String CATTAG = "A_50_lawyers_callback";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    	setContentView(R.layout.a_50_lawyers_callback);
    	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_action_bar);
    	TextView tv = (TextView) findViewById(R.id.title);
    	tv.setText(R.string.title_a_50_lawyers_callback);

    	// Without extras there is no complaint (0) and no issue.
    	Bundle b = getIntent().getExtras();
    	// Bundle.getInt gives 0 for an absent key, so a bundle without complaint_rid also yields
    	// 0.
    	final int complaint_rid = (b == null) ? 0 : b.getInt("complaint_rid");
    	// A missing or null value becomes an empty string, so setText and the request never
    	// receive null.
    	final String issue = (b == null || b.getString("defendant_and_subject") == null) ? "" : b.getString("defendant_and_subject");
    	((TextView) findViewById(R.id.a_50_lawyers_callback__issue)).setText(issue);

    	final RadioGroup gender = (RadioGroup) findViewById(R.id.a_50_lawyers_callback__gender);
    	final EditText first_name = (EditText) findViewById(R.id.a_50_lawyers_callback__first_name);
    	final EditText last_name = (EditText) findViewById(R.id.a_50_lawyers_callback__last_name);
    	final EditText email = (EditText) findViewById(R.id.a_50_lawyers_callback__email);
    	final EditText phone = (EditText) findViewById(R.id.a_50_lawyers_callback__phone);
    	final DatePicker day = (DatePicker) findViewById(R.id.a_50_lawyers_callback__day);
    	final TimePicker hour = (TimePicker) findViewById(R.id.a_50_lawyers_callback__hour);

    	// Null when nobody is logged in; the e-mail field then stays empty for the user to type.
    	Bundle user_bundle = LoginManager.get_user(getContentResolver());
    	if (user_bundle != null) {
    		email.setText(user_bundle.getString("email_address"));
    	}

    	findViewById(R.id.a_50_lawyers_callback__send).setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			Calendar c = Calendar.getInstance();
    			// DatePicker months are 0-based like Calendar's, so getMonth goes straight in, and
    			// seconds are zeroed; e.g. 3 May at 14:30 gives that day at 14:30:00 in the
    			// default time zone.
    			c.set(day.getYear(), day.getMonth(), day.getDayOfMonth(), hour.getCurrentHour(), hour.getCurrentMinute(), 0);
    			// Calendar.set leaves the milliseconds from getInstance untouched, so they are
    			// cleared to make the slot exact.
    			c.set(Calendar.MILLISECOND, 0);
    			final long slot = c.getTimeInMillis();

    			int mistake = 0;
    			// Checks run in order and only the first failure is shown: an empty field, then a
    			// bad e-mail, then a slot not after now. text trims, so blank input counts as
    			// empty, and -1 means no radio button is checked.
    			if (gender.getCheckedRadioButtonId() == -1 || text(first_name).equals("") || text(last_name).equals("") || text(email).equals("") || text(phone).equals("")) {
    				mistake = R.string.a_50_lawyers_callback__fill_in_every_field;
    			} else if (!Patterns.EMAIL_ADDRESS.matcher(text(email)).matches()) {
    				mistake = R.string.a_50_lawyers_callback__invalid_email;
    			} else if (slot <= System.currentTimeMillis()) {
    				mistake = R.string.a_50_lawyers_callback__slot_in_the_past;
    			}
    			if (mistake != 0) {
    				show(R.string.common__oops, getResources().getString(mistake), false);
    				return;
    			}

    	        final ProgressDialog pd = new ProgressDialog(A_50_lawyers_callback.this);
              	pd.setMessage(getResources().getString(R.string.common__posting));
               	pd.setIndeterminate(true);
               	pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
               	pd.show();

               	// The request hands back the HTTP status and the slot it was given.
    			Handler handler = new Handler() {
    				public void handleMessage(Message m) {
    					pd.dismiss();
    					Bundle data = m.getData();
    					// 201 is the only success; any other code, including 0 from a missing key,
    					// shows the failure alert.
    					if (data.getInt("response_code") == 201) {
    						// Formats the slot carried in the message with the device's medium
    						// date format and time format.
    						String when = DateFormat.getMediumDateFormat(A_50_lawyers_callback.this).format(data.getLong("slot")) + " " + DateFormat.getTimeFormat(A_50_lawyers_callback.this).format(data.getLong("slot"));
    						show(R.string.common__success, getResources().getString(R.string.a_50_lawyers_callback__received, when), true);
    					} else {
    						show(R.string.common__oops, getResources().getString(R.string.common__failed), false);
    					}
    				}
    			};

    			// Stays "" when the package lookup fails, so the request still goes out.
    			String app_version = "";
    			try {
    				app_version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    			} catch (PackageManager.NameNotFoundException e) {
    				Log.i(CATTAG, "--[EXCEPTION]-- >>" + e.toString());
    			}
    			String app_name = getPackageManager().getApplicationLabel(getApplicationInfo()).toString();
    			// Gender is sent as ISO/IEC 5218 codes: 1 male, 2 female.
    			int gender_code = (gender.getCheckedRadioButtonId() == R.id.a_50_lawyers_callback__male) ? 1 : 2;

    			// The last argument is the zone's offset in milliseconds at the slot itself, so
    			// daylight saving on that date counts; e.g. 7200000 for UTC+2.
    			AsyncRequest async_POST_Call_me_back = new POST_Call_me_back(A_50_lawyers_callback.this, handler, app_name, app_version, complaint_rid, issue,
    					gender_code, text(first_name), text(last_name), text(email), text(phone), slot, TimeZone.getDefault().getOffset(slot));
    			// The request runs off the UI thread; the Handler, created on the UI thread,
    			// delivers its reply back there.
    			new Thread(async_POST_Call_me_back).start();
    		}
    	});
	}

	/**
	 * Trimmed, so surrounding spaces are neither sent nor counted as content.
	 */
	private static String text(EditText et) {
		return et.getText().toString().trim();
	}

	/** An alert with a Proceed button; after a request was received Proceed goes home. */
	private void show(int title, String message, final boolean go_home) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(title));
		builder.setMessage(message);
		builder.setPositiveButton(getResources().getString(R.string.common__proceed), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				if (go_home) {
					// ocuClicked ignores its view argument, so null is enough here.
					ocuClicked(null);
				}
			}
		});
		builder.create().show();
	}

	public void ocuClicked(View v) {
		// FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing home activity in the
		// task rather than stacking a new one.
		Intent i = new Intent("it.selnenex.orabasta.HOME");
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

}
