/*
 * Registration screen: it collects an email, two passwords and a nickname, and two optional
 * checkboxes gate the signup button and set a consent flag. A signup click runs the checks in a
 * fixed order, and the first failure shows its own dialog. When all checks pass, it records an
 * analytics view, shows a spinner and runs POST_Registration on a new thread. A Handler built on
 * the main thread closes the spinner and picks a dialog from the response bundle. The fields
 * use_my_info and version_code are filled in earlier and read when signup is clicked.
 */
package it.selnenex.orabasta;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.comscore.analytics.comScore;
import com.daltetra.mcmsdk.activities.TrackingActivity;

import it.selnenex.orabasta.rest.AsyncRequest;
import it.selnenex.orabasta.rest.POST_Registration;
import it.selnenex.orabasta.utils.ComScoreConstants;

import java.util.HashMap;

public class A_signup extends TrackingActivity {

    // Log tag.
    private static String CATTAG = "A_signup";

    /**
     * Consent flag sent with the registration request; it stays 0 until the use-my-info checkbox
     * is first clicked, whatever the opt_in setting.
     */
    private int use_my_info = 0;
    /**
     * Version code sent as an analytics label; it stays -1 if the package lookup in onCreate
     * fails, so the label then reads "-1".
     */
    private int version_code = -1;

    protected void onCreate(Bundle savedInstanceState) {

	super.onCreate(savedInstanceState);

	// The custom title feature must be requested before setContentView, otherwise the window
	// throws; the title layout is installed after the content.
	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	setContentView(R.layout.a_signup);

	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_action_bar);
	TextView title = (TextView) findViewById(R.id.title);
	title.setText(R.string.title_a_signup);

	try {

	    version_code = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;

	} catch (PackageManager.NameNotFoundException e) {

	    Log.i(CATTAG, "--[EXCEPTION]-- >>" + e.toString());

	}

	// - UI widgets.
	final EditText a_signup__email = (EditText) findViewById(R.id.a_signup__email);
	final EditText a_signup__password_1 = (EditText) findViewById(R.id.a_signup__password_1);
	final EditText a_signup__password_2 = (EditText) findViewById(R.id.a_signup__password_2);
	final EditText a_signup__nickname = (EditText) findViewById(R.id.a_signup__nickname);
	final Button a_signup__signup = (Button) findViewById(R.id.a_signup__signup);
	final View a_signup__privacy_policy = findViewById(R.id.a_signup__privacy_policy);
	final View a_signup__terms_of_use = findViewById(R.id.a_signup__terms_of_use);
	final CheckBox a_signup__terms_conditions_accepted = (CheckBox) findViewById(R.id.a_signup__terms_conditions_accepted);
	final CheckBox a_signup__use_my_info_accepted = (CheckBox) findViewById(R.id.a_signup__use_my_info_accepted);

	// - Intercept the "Enter" (code = 66) presses on dedicated UI
	// widgets.
	a_signup__nickname.setOnEditorActionListener(new TextView.OnEditorActionListener() {

	    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

		boolean handled = false;

		// Only Enter key events are handled here; IME actions can arrive with a null event and
		// return false, keeping their default behaviour. On Enter the keyboard is hidden and the
		// event consumed.
		if ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

		    InputMethodManager in = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);

		    in.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		    handled = true;

		}

		return handled;

	    }

	});

	// When the terms checkbox is shown, signup starts disabled and follows the checkbox state; if
	// it is hidden, no listener is set and the button keeps its layout state.
	if (a_signup__terms_conditions_accepted.getVisibility() == View.VISIBLE) {

	    a_signup__signup.setEnabled(false);

	    a_signup__terms_conditions_accepted.setOnClickListener(new View.OnClickListener() {

		public void onClick(View v) {

		    boolean checked = ((CheckBox) v).isChecked();

		    if (!checked) {

			Log.i(CATTAG, "--[onCreate]-- Checkbox NOT SELECTED");

			a_signup__signup.setEnabled(false);
			a_signup__signup.setTextColor(Color.parseColor("#dedede"));

		    } else {

			Log.i(CATTAG, "--[onCreate]-- Checkbox SELECTED");

			a_signup__signup.setEnabled(true);
			a_signup__signup.setTextColor(Color.parseColor("#ffffff"));

		    }

		}
	    });

	}

	if (a_signup__use_my_info_accepted.getVisibility() == View.VISIBLE) {

	    // Get the options configurations.
	    final boolean opt_in = getResources().getBoolean(R.bool.opt_in);

	    // opt_in sets the polarity: with opt_in true a checked box gives 1 and unchecked 0; with
	    // opt_in false it is inverted, so checked gives 0 and unchecked 1.
	    a_signup__use_my_info_accepted.setOnClickListener(new View.OnClickListener() {

		public void onClick(View v) {

		    boolean checked = ((CheckBox) v).isChecked();

		    if (!checked) {

			Log.i(CATTAG, "--[onCreate]-- Checkbox NOT SELECTED");

			use_my_info = (!opt_in) ? 1 : 0;

		    } else {

			Log.i(CATTAG, "--[onCreate]-- Checkbox SELECTED");

			use_my_info = (!opt_in) ? 0 : 1;

		    }

		}
	    });

	}

	a_signup__privacy_policy.setOnClickListener(new View.OnClickListener() {

	    public void onClick(View v) {

		// Both links open their screens by intent action string rather than by class.
		startActivity(new Intent("it.selnenex.orabasta.PRIVACY"));

	    }

	});

	a_signup__terms_of_use.setOnClickListener(new View.OnClickListener() {

	    public void onClick(View v) {

		startActivity(new Intent("it.selnenex.orabasta.USER_TERMS"));

	    }

	});

	a_signup__signup.setOnClickListener(new View.OnClickListener() {

	    public void onClick(View v) {

		// Inputs are read at click time. The checks below run in order, only the first failing one
		// shows a dialog, and nothing is sent until all pass.
		String email = a_signup__email.getText().toString();
		String password_1 = a_signup__password_1.getText().toString();
		String password_2 = a_signup__password_2.getText().toString();
		String nickname = a_signup__nickname.getText().toString();

		// The email must match Android's Patterns.EMAIL_ADDRESS, so an empty field fails here.
		if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {

		    AlertDialog.Builder builder = new AlertDialog.Builder(A_signup.this);

		    builder.setTitle(getResources().getString(R.string.common__oops));
		    builder.setMessage(getResources().getString(R.string.a_signup__you_did_not_enter_a_valid_email));
		    builder.setPositiveButton(getResources().getString(R.string.common__proceed), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			    dialog.cancel();

			}
		    });

		    AlertDialog ad = builder.create();
		    ad.show();

		} else if (password_1.length() <= 1) {

		    // Reached when the first password has 0 or 1 characters, while two characters already
		    // pass; only password_1 is measured because the next check requires password_2 to
		    // equal it.
		    AlertDialog.Builder builder = new AlertDialog.Builder(A_signup.this);

		    builder.setTitle(getResources().getString(R.string.common__oops));
		    builder.setMessage(getResources().getString(R.string.a_signup__password_is_too_short));
		    builder.setPositiveButton(getResources().getString(R.string.common__proceed), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			    dialog.cancel();

			}
		    });

		    AlertDialog ad = builder.create();
		    ad.show();

		} else if (!password_1.equals(password_2)) {

		    // Compared exactly, case and whitespace included: "abc" against "abc " fails.
		    AlertDialog.Builder builder = new AlertDialog.Builder(A_signup.this);

		    builder.setTitle(getResources().getString(R.string.common__oops));
		    builder.setMessage(getResources().getString(R.string.a_signup__password_mismatch));
		    builder.setPositiveButton(getResources().getString(R.string.common__proceed), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			    dialog.cancel();

			}
		    });

		    AlertDialog ad = builder.create();
		    ad.show();

		} else if ((nickname.length() < 6) || (nickname.length() > 40)) {

		    // Nickname length must be 6 to 40 inclusive: 5 characters are rejected here, while 40
		    // go on to the character check.
		    AlertDialog.Builder builder = new AlertDialog.Builder(A_signup.this);

		    builder.setTitle(getResources().getString(R.string.common__oops));
		    builder.setMessage(getResources().getString(R.string.a_signup__nickname_is_invalid_length));
		    builder.setPositiveButton(getResources().getString(R.string.common__proceed), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			    dialog.cancel();

			}
		    });

		    AlertDialog ad = builder.create();
		    ad.show();

		} else {

		    // Only ASCII letters and digits pass; "ab_cdef" passes the length check with 7
		    // characters but fails here because of the underscore.
		    String regex = "^[a-zA-Z0-9]+$";

		    if (!nickname.matches(regex)) {

			AlertDialog.Builder builder = new AlertDialog.Builder(A_signup.this);

			builder.setTitle(getResources().getString(R.string.common__oops));
			builder.setMessage(getResources().getString(R.string.a_signup__nickname_is_invalid_regex));
			builder.setPositiveButton(getResources().getString(R.string.common__proceed), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {

				dialog.cancel();

			    }
			});

			AlertDialog ad = builder.create();
			ad.show();

		    } else {

			// The analytics view is recorded on every attempt that passes validation, before the
			// server answers, whatever the outcome.
			HashMap<String, String> labels = new HashMap<String, String>();

			labels.put("name", ComScoreConstants.CREATE_ACCOUNT);
			labels.put("version", String.valueOf(version_code));

			comScore.view(labels);

			// The spinner stays up while the request runs and is dismissed first in the handler,
			// whichever branch follows.
			final ProgressDialog pd = new ProgressDialog(A_signup.this);

			pd.setMessage(getResources().getString(R.string.common__connecting));
			pd.setIndeterminate(true);
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.show();

			// Created inside the click listener on the main thread, so this Handler is bound to
			// the main looper and handleMessage can show dialogs; the request thread is given it.
			Handler handler = new Handler() {

			    public void handleMessage(Message msg) {

				pd.dismiss();

				// Only response code 201 counts as success; any other result falls through to the
				// failure branches below.
				if (msg.getData().getInt("response_code") == 201) {

				    AlertDialog.Builder builder = new AlertDialog.Builder(A_signup.this);

				    builder.setTitle(getResources().getString(R.string.a_signup__success));
				    // The nickname is read from the field again when the response arrives, not
				    // taken from the value that was sent.
				    builder.setMessage(getResources().getString(R.string.a_signup__welcome) + ", "
					    + ((EditText) findViewById(R.id.a_signup__nickname)).getText().toString() + "!");
				    builder.setPositiveButton(getResources().getString(R.string.common__proceed),
					    new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						    dialog.cancel();

						    // Proceeding opens the demo screen; CLEAR_TOP finishes any activities
						    // above an existing instance of it in the task.
						    Intent i = new Intent("it.selnenex.orabasta.DEMO");
						    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

						    startActivity(i);
						    
						}
					    });

				    AlertDialog ad = builder.create();
				    ad.show();

				} else if (msg.getData().getString("status").equals("FAILED")
					&& msg.getData().getString("details").equals("NO_NETWORK_CONNECTION")) {

				    AlertDialog.Builder builder = new AlertDialog.Builder(A_signup.this);

				    builder.setTitle(getResources().getString(R.string.common__oops));
				    builder.setMessage(getResources().getString(R.string.common__no_network_connection));
				    builder.setPositiveButton(getResources().getString(R.string.common__proceed),
					    new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						    dialog.cancel();

						}
					    });

				    AlertDialog ad = builder.create();
				    ad.show();

				} else {

				    AlertDialog.Builder builder = new AlertDialog.Builder(A_signup.this);

				    builder.setTitle(getResources().getString(R.string.common__oops));

				    String details = null;

				    // Rejections are told apart by the registration_result text: AlreadyVisitor
				    // and NicknameAlreadyInUse get their own messages, and anything else gets a
				    // generic failure.
				    if (msg.getData().getString("registration_result").equals("AlreadyVisitor")) {

					details = getResources().getString(R.string.a_signup__already_visitor);

				    } else if (msg.getData().getString("registration_result").equals("NicknameAlreadyInUse")) {

					details = getResources().getString(R.string.a_signup__nickname_already_in_use);

				    } else {

					details = getResources().getString(R.string.common__failed);

				    }

				    builder.setMessage(details);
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

			};

			// The request gets the validated fields and the current use_my_info value and runs on
			// its own thread, keeping the network call off the UI thread; password_2 is not sent
			// because it equals password_1.
			AsyncRequest asyncRequest = new POST_Registration(A_signup.this, handler, email, password_1, nickname, use_my_info);

			Thread t = new Thread(asyncRequest);

			t.start();

		    }

		}

	    }
	});

    }

    /**
     * Goes to the home screen, finishing activities above an existing home instance in the task;
     * its public View-taking signature fits a layout onClick attribute.
     */
    public void ocuClicked(View v) {

	Intent i = new Intent("it.selnenex.orabasta.HOME");
	i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

	startActivity(i);

    }

}
