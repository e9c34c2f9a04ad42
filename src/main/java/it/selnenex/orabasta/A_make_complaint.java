/*
 * Fills a category spinner from the content provider through a loader, and reloads the subject
 * spinner for each chosen category; both lists start with a prompt row whose rid is NO_CHOICE.
 * onCreate needs a logged-in user first and keeps that user's token and e-mail; without one it
 * goes home and finishes before any view is wired. post validates the fields, reports a comScore
 * view, then runs POST_Complaint on a new thread. Its Handler opens the complaint summary with the
 * returned rid and title and closes this screen.
 */
package it.selnenex.orabasta;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.comscore.analytics.comScore;
import com.daltetra.mcmsdk.activities.TrackingFragmentActivity;

import it.selnenex.orabasta.rest.AsyncRequest;
import it.selnenex.orabasta.rest.POST_Complaint;
import it.selnenex.orabasta.utils.ComScoreConstants;
import it.selnenex.orabasta.utils.LoginManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Screen for making a complaint: the defendant, its category and one of the category's subjects
 * (or a subject of one's own), where it happened and what happened. The complaint is posted with
 * the logged-in user's token, then its summary is shown.
 */
public class A_make_complaint extends TrackingFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * onLoadFinished tells the two cursors apart by these ids, so they must stay distinct.
	 */
	private static final int
			LOADER_CATEGORIES = 0,
			LOADER_SUBJECTS = 1;
	/** The rid of the spinners' first row, which asks for a choice. */
	private static final int NO_CHOICE = -1;

	private EditText a_make_complaint__defendant, a_make_complaint__free_subject, a_make_complaint__place, a_make_complaint__description;
	private Spinner a_make_complaint__category, a_make_complaint__subject;
	/**
	 * token, email_address and version_code are set once in onCreate and read later by post.
	 */
	private String token = "";
	private String email_address = "";
	/**
	 * Stays -1 when the package lookup fails, and is then reported to comScore as "-1".
	 */
	private int version_code = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.a_make_complaint);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_action_bar);
		((TextView) findViewById(R.id.title)).setText(R.string.title_a_make_complaint);

		// Only a logged-in user can complain; without one the screen goes home, as My activities does
		Bundle user_bundle = LoginManager.get_user(getContentResolver());
		// finish followed by return stops onCreate before any loader or listener is set up.
		if (user_bundle == null) {
			startActivity(new Intent("it.selnenex.orabasta.HOME"));
			finish();
			return;
		}
		token = user_bundle.getString("oauth_token");
		email_address = user_bundle.getString("email_address");
		try {
			version_code = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}

		a_make_complaint__defendant = (EditText) findViewById(R.id.a_make_complaint__defendant);
		a_make_complaint__category = (Spinner) findViewById(R.id.a_make_complaint__category);
		a_make_complaint__subject = (Spinner) findViewById(R.id.a_make_complaint__subject);
		a_make_complaint__free_subject = (EditText) findViewById(R.id.a_make_complaint__free_subject);
		a_make_complaint__place = (EditText) findViewById(R.id.a_make_complaint__place);
		a_make_complaint__description = (EditText) findViewById(R.id.a_make_complaint__description);

		// A category's subjects fill the subject spinner once it is chosen, as in the filters
		a_make_complaint__category.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Every adapter item is a Choice built by fill, so this cast holds.
				int rid = ((Choice) parent.getItemAtPosition(pos)).rid;
				if (rid == NO_CHOICE) {
					// Picking the prompt row resets the subject list to its own prompt, with no
					// query.
					fill(a_make_complaint__subject, R.string.a_make_complaint__choose_subject, null);
				} else {
					Bundle args = new Bundle();
					args.putString("uri", "content://it.selnenex.orabasta/defendant_categories/" + rid + "/subjects");
					// restartLoader, unlike initLoader, drops the previous category's loader so a
					// new query runs on the new uri; onLoadFinished then refills the subject
					// spinner.
					getSupportLoaderManager().restartLoader(LOADER_SUBJECTS, args, A_make_complaint.this);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		findViewById(R.id.a_make_complaint__post).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				post();
			}
		});

		Bundle args = new Bundle();
		args.putString("uri", "content://it.selnenex.orabasta/defendant_categories");
		// Starts the category query; initLoader reuses an existing loader with this id rather than
		// starting another one.
		getSupportLoaderManager().initLoader(LOADER_CATEGORIES, args, this);
	}

	/**
	 * Checks what the complaint needs, then posts it on a thread. POST_Complaint answers only when
	 * the complaint was made, so the progress dialog can be cancelled.
	 */
	private void post() {
		String defendant = a_make_complaint__defendant.getText().toString().trim();
		String free_subject = a_make_complaint__free_subject.getText().toString().trim();
		String description = a_make_complaint__description.getText().toString().trim();
		Choice category = (Choice) a_make_complaint__category.getSelectedItem();
		Choice subject = (Choice) a_make_complaint__subject.getSelectedItem();
		int missing = 0;
		if (defendant.equals("")) {
			missing = R.string.a_make_complaint__missing_defendant;
		} else if (category == null || category.rid == NO_CHOICE) {
			missing = R.string.a_make_complaint__missing_category;
		} else if (free_subject.equals("") && (subject == null || subject.rid == NO_CHOICE)) {
			missing = R.string.a_make_complaint__missing_subject;
		} else if (description.equals("")) {
			missing = R.string.a_make_complaint__missing_description;
		}
		if (missing != 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.common__oops));
			builder.setMessage(getResources().getString(missing));
			builder.setPositiveButton(getResources().getString(R.string.common__proceed), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			builder.create().show();
			return;
		}

		HashMap<String, String> labels = new HashMap<String, String>();
		labels.put("name", ComScoreConstants.CREATE_COMPLAINT);
		labels.put("email", email_address);
		labels.put("version", String.valueOf(version_code));
		// Reported before the request goes out, so it is counted whatever the post's outcome.
		comScore.view(labels);

		final ProgressDialog pd = new ProgressDialog(this);
		pd.setMessage(getResources().getString(R.string.common__posting));
		pd.setIndeterminate(true);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.show();
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Every message is taken to mean a complaint was made; nothing in it is checked
				// before opening the summary.
				pd.cancel();
				Intent i = new Intent("it.selnenex.orabasta.COMPLAINT_SUMMARY");
				Bundle b = new Bundle();
				b.putInt("complaint_rid", msg.getData().getInt("complaint_rid"));
				b.putString("defendant_and_subject", msg.getData().getString("defendant_and_subject"));
				i.putExtras(b);
				startActivity(i);
				// finish removes this form, so Back from the summary does not return to it.
				finish();
			}
		};
		// With no subject row chosen, rid 0 is sent and the typed subject carries the choice.
		int subject_rid = subject == null || subject.rid == NO_CHOICE ? 0 : subject.rid;
		String subject_name = subject == null ? "" : subject.name;
		// category is non-null and not the prompt here, because validation returned in both of
		// those cases.
		AsyncRequest asyncRequest = new POST_Complaint(this, token, handler, defendant, category.rid,
				a_make_complaint__place.getText().toString().trim(), subject_rid, subject_name, free_subject, description, "127.0.0.1");
		new Thread(asyncRequest).start();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Both loaders use this; the uri comes from the args, with no projection, selection or
		// sort order, so the provider decides the columns.
		return new CursorLoader(this, Uri.parse(args.getString("uri")), null, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		if (loader.getId() == LOADER_CATEGORIES) {
			// The loader owns the cursor and closes it, so fill only reads from it.
			fill(a_make_complaint__category, R.string.a_make_complaint__choose_category, c);
		} else {
			fill(a_make_complaint__subject, R.string.a_make_complaint__choose_subject, c);
		}
	}

	/** A spinner gets a first row that asks for a choice, then the provider's rows. */
	private void fill(Spinner spinner, int first, Cursor c) {
		ArrayList<Choice> choices = new ArrayList<Choice>();
		choices.add(new Choice(NO_CHOICE, getResources().getString(first)));
		// moveToFirst is false for an empty cursor, which leaves only the prompt row.
		if (c != null && c.moveToFirst()) {
			while (!c.isAfterLast()) {
				// Columns are read by position because the loader asks for all columns; column 0
				// is skipped.
				choices.add(new Choice(c.getInt(1), c.getString(2))); // (rid, name)
				c.moveToNext();
			}
		}
		// ArrayAdapter shows each item's toString, which Choice answers with its name.
		ArrayAdapter<Choice> adapter = new ArrayAdapter<Choice>(this, android.R.layout.simple_spinner_item, choices);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// A fresh adapter on every call puts the spinner back on the prompt row.
		spinner.setAdapter(adapter);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	/**
	 * One spinner row: a provider rid and name, or NO_CHOICE with the prompt text.
	 */
	private class Choice {
		int rid;
		String name;

		Choice(int rid, String name) {
			this.rid = rid;
			this.name = name;
		}

		public String toString() {
			return name;
		}
	}

	public void ocuClicked(View v) {
		// Home-button handler; the view is not used, and CLEAR_TOP returns to an existing home
		// activity instead of adding another.
		Intent i = new Intent("it.selnenex.orabasta.HOME");
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}
}
