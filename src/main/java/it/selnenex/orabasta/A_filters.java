/*
 * Edits a saved set of list filters: a defendant name with its rid, a category, and a subject that
 * depends on the category, all gated by an on/off checkbox. onCreate reads the "filters"
 * preferences into the selected_* fields, wires the listeners, starts the category loader, and
 * then enables or greys out the controls. Choosing a real category restarts the subject loader for
 * that category's URI. onLoadFinished rebuilds the spinners and restores the saved positions only
 * on the first load of each. Apply writes the fields back and finishes the screen; onPause writes
 * the same values only while the checkbox is unchecked. Name suggestions come from
 * ItemAutoTextAdapter, which runs GET_Defendant and then queries the local provider.
 */
package it.selnenex.orabasta;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.daltetra.mcmsdk.activities.TrackingFragmentActivity;

import it.selnenex.orabasta.rest.GET_Defendant;

import java.util.ArrayList;

public class A_filters
		extends
			TrackingFragmentActivity
		implements
			LoaderManager.LoaderCallbacks<Cursor> {

	private static String CATTAG = "A_filters";
	
	static String
			DEFAULT_CATEGORY_NAME,
			DEFAULT_SUBJECT_NAME;
	
	private static int ACTIVITY_SELECT_DEFENDANT_FS = 0;
	private static final int
			LOADER_CATEGORIES = 0,
			LOADER_SUBJECTS = 1;

	/**
	 * Rid 0 and position 0 both stand for "no filter". Position 0 is always the placeholder entry
	 * that onLoadFinished puts first, and that entry is built with these default rids.
	 */
	static String DEFAULT_DEFENDANT_NAME = "";
	static int
			DEFAULT_DEFENDANT_RID = 0,
			DEFAULT_CATEGORY_RID = 0,
			DEFAULT_SUBJECT_RID = 0,
			DEFAULT_CATEGORY_POSITION = 0,
			DEFAULT_SUBJECT_POSITION = 0;

	// View comnponents
	private CheckBox a_filters__checkbox;
	private AutoCompleteTextView a_filters__organization_name;
	private ImageView a_filters__select_defendant_fs;
	private Spinner a_filters__category, a_filters__subject;
	private Button a_filters__reset_filters, a_filters__apply_filters;

	// Variables to store view components states
	private boolean filters_activated = false;
	/**
	 * These fields are the values that Apply and onPause write out. A spinner overwrites its
	 * fields only when it has a selected item; otherwise the last loaded or reset values are
	 * written.
	 */
	private int
			selected_defendant_rid = 0,
			selected_category_rid = 0,
			selected_subject_rid = 0;
	private String
			selected_defendant_name = "",
			selected_category_name = "",
			selected_subject_name = "";
	/**
	 * Positions are adapter indexes that count the placeholder at 0. A restored position selects
	 * whichever provider row now sits at that index, so a saved position of 2 means the second
	 * cursor row.
	 */
	private int
			selected_category_position = 0,
			selected_subject_position = 0;

	// Flag to avoid initialization of spinner to overwrite persisted state
	private boolean
			init_category_flag = true,
			init_subject_flag = true;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// These are read before the preferences so they can serve as the fallback category and
		// subject names. onLoadFinished also uses them as the placeholder labels.
		DEFAULT_CATEGORY_NAME = getResources().getString(R.string.a_filters__default_category_name);
		DEFAULT_SUBJECT_NAME = getResources().getString(R.string.a_filters__default_subject_name);
		
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.a_filters);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_action_bar);
		((TextView) findViewById(R.id.title)).setText(R.string.title_a_filters);

		// Hide keyboard at launch time
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		a_filters__checkbox = (CheckBox) findViewById(R.id.a_filters__checkbox);

		a_filters__organization_name = (AutoCompleteTextView) findViewById(R.id.a_filters__organization_name);
		a_filters__select_defendant_fs = (ImageView) findViewById(R.id.a_filters__select_defendant_fs);
		a_filters__category = (Spinner) findViewById(R.id.a_filters__category);
		a_filters__subject = (Spinner) findViewById(R.id.a_filters__subject);

		a_filters__reset_filters = (Button) findViewById(R.id.a_filters__reset_filters);
		a_filters__apply_filters = (Button) findViewById(R.id.a_filters__apply_filters);

		// Load persisted state of filter activity
		SharedPreferences preferences = getSharedPreferences("filters", Context.MODE_PRIVATE);
		if (preferences != null) {
			filters_activated = preferences.getBoolean("checkbox", false);
			selected_defendant_name = preferences.getString("selected_defendant_name", DEFAULT_DEFENDANT_NAME);
			selected_defendant_rid = preferences.getInt("selected_defendant_rid", DEFAULT_DEFENDANT_RID);
			selected_category_name = preferences.getString("selected_category_name", DEFAULT_CATEGORY_NAME);
			selected_category_rid = preferences.getInt("selected_category_rid", DEFAULT_CATEGORY_RID);
			selected_category_position = preferences.getInt("selected_category_position", DEFAULT_CATEGORY_POSITION);
			selected_subject_name = preferences.getString("selected_subject_name", DEFAULT_SUBJECT_NAME);
			selected_subject_rid = preferences.getInt("selected_subject_rid", DEFAULT_SUBJECT_RID);
			selected_subject_position = preferences.getInt("selected_subject_position", DEFAULT_SUBJECT_POSITION);
		}

		// Only the other controls change state; the checkbox stays usable, so the filters can
		// always be switched back on.
		a_filters__checkbox.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				boolean checked = ((CheckBox) v).isChecked();
				if (!checked) {
					setDisabled();
				} else {
					setEnabled();
				}
			}
		});

		a_filters__category.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Position 0 is the placeholder, so only real categories have subjects to load.
				if (pos > 0) {
					// Enable subjects spinner
					a_filters__subject.setEnabled(true);
					// Initialize subjects spinner with right values
					String uri_subjects = "content://it.selnenex.orabasta/defendant_categories/"
							+ ((DefendantCategory) parent.getItemAtPosition(pos)).rid + "/subjects";
					Bundle args_subjects = new Bundle();
					args_subjects.putString("uri", uri_subjects);
					// restartLoader discards any earlier subject load, so the new category's URI
					// takes effect. initLoader would reuse the loader created with the first
					// category's arguments.
					getSupportLoaderManager().restartLoader(LOADER_SUBJECTS, args_subjects, A_filters.this);
				} else {
					// Empty subject spinner
					ArrayAdapter<Subject> subjects_adapter = new ArrayAdapter<Subject>(A_filters.this,
							android.R.layout.simple_spinner_item, new Subject[]{});
					// An empty adapter makes getSelectedItem return null, so Apply and onPause
					// keep the default subject values set by Reset.
					a_filters__subject.setAdapter(subjects_adapter);
					a_filters__subject.setEnabled(false);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		ItemAutoTextAdapter adapter = new ItemAutoTextAdapter();
		a_filters__organization_name.setAdapter(adapter);
		a_filters__organization_name.setOnItemClickListener(adapter);
	
		a_filters__organization_name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only a key event with ENTER is consumed. Soft-keyboard actions that arrive with
				// a null event return false and get the default handling.
				if ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					InputMethodManager in = (InputMethodManager) A_filters.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					in.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					handled = true;
				}
				return handled;
			}
		});

		a_filters__select_defendant_fs.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The chosen name comes back through onActivityResult under this request code.
				startActivityForResult(new Intent("it.selnenex.orabasta.SELECT_DEFENDANT_FS"),
						ACTIVITY_SELECT_DEFENDANT_FS);
			}
		});

		// Selecting category position 0 clears the subject spinner through the category listener,
		// so a later Apply stores the default subject values set here.
		a_filters__reset_filters.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				selected_defendant_name = DEFAULT_DEFENDANT_NAME;
				selected_defendant_rid = DEFAULT_DEFENDANT_RID;
				// Nothing is written here; the cleared values are persisted only when Apply is
				// pressed or when the screen pauses with the checkbox unchecked.
				a_filters__organization_name.setText("");
				selected_category_name = DEFAULT_CATEGORY_NAME;
				selected_category_rid = DEFAULT_CATEGORY_RID;
				selected_category_position = DEFAULT_CATEGORY_POSITION;
				a_filters__category.setSelection(DEFAULT_CATEGORY_POSITION);
				selected_subject_name = DEFAULT_SUBJECT_NAME;
				selected_subject_rid = DEFAULT_SUBJECT_RID;
				selected_subject_position = DEFAULT_SUBJECT_POSITION;
			}
		});

		a_filters__apply_filters.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				SharedPreferences preferences = getSharedPreferences("filters", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();

				editor.putBoolean("checkbox", a_filters__checkbox.isChecked());
				
				// Defeendant name
				selected_defendant_name = a_filters__organization_name.getText().toString();
				editor.putString("selected_defendant_name", selected_defendant_name);
				editor.putInt("selected_defendant_rid", selected_defendant_rid);
								
				// Category
				if (a_filters__category.getSelectedItem() != null) {
					selected_category_name = ((DefendantCategory) a_filters__category.getItemAtPosition(a_filters__category.getSelectedItemPosition())).name;
					selected_category_rid = ((DefendantCategory) a_filters__category.getItemAtPosition(a_filters__category.getSelectedItemPosition())).rid;
					selected_category_position = a_filters__category.getSelectedItemPosition(); 
				}
				
				// Subject
				if (a_filters__subject.getSelectedItem() != null) {
					selected_subject_name = ((Subject) a_filters__subject.getItemAtPosition(a_filters__subject.getSelectedItemPosition())).name;
					selected_subject_rid = ((Subject) a_filters__subject.getItemAtPosition(a_filters__subject.getSelectedItemPosition())).rid;
					selected_subject_position = a_filters__subject.getSelectedItemPosition(); 
				}
								
				editor.putString("selected_category_name", selected_category_name);
				editor.putInt("selected_category_rid", selected_category_rid);
				editor.putInt("selected_category_position", selected_category_position);
				editor.putString("selected_subject_name", selected_subject_name);
				editor.putInt("selected_subject_rid", selected_subject_rid);
				editor.putInt("selected_subject_position", selected_subject_position);

				// commit writes synchronously, so the preferences already hold the new values when
				// finish returns control to the previous screen.
				editor.commit();
				finish();
			}
		});

		// Initialize categories spinner (beware: do not initialize subjects, this is done upon selection of a category)
		String uri_categories = "content://it.selnenex.orabasta/defendant_categories";
		Bundle args_categories = new Bundle();
		args_categories.putString("uri", uri_categories);
		// Subjects are not loaded here. Restoring the category selection in onLoadFinished fires
		// the category listener, which starts the subject loader. For example, with a saved
		// category position of 2 and subject position 3: the categories load, setSelection(2)
		// restarts the subjects for item 2's rid, the subjects load, and setSelection(3) runs
		// once.
		getSupportLoaderManager().initLoader(LOADER_CATEGORIES, args_categories, this);

		// Initialize components state after loading persisted variables
		a_filters__checkbox.setChecked(filters_activated);
		a_filters__organization_name.setText(selected_defendant_name);

		if (filters_activated) {
			setEnabled();
		} else {
			setDisabled();
		}
	}

	/**
	 * Every control except the checkbox is enabled. The locator icon is switched to its coloured
	 * image rather than enabled.
	 */
	private void setEnabled() {
		a_filters__organization_name.setEnabled(true);
		a_filters__select_defendant_fs.setImageResource(R.drawable.locator);
		a_filters__category.setEnabled(true);
		a_filters__subject.setEnabled(true);
		a_filters__reset_filters.setEnabled(true);
		a_filters__apply_filters.setEnabled(true);
	}

	/**
	 * Mirrors setEnabled: the same controls are disabled, and the locator icon only changes to its
	 * grey image.
	 */
	private void setDisabled() {
		a_filters__organization_name.setEnabled(false);
		a_filters__select_defendant_fs.setImageResource(R.drawable.locator_gray);
		a_filters__category.setEnabled(false);
		a_filters__subject.setEnabled(false);
		a_filters__reset_filters.setEnabled(false);
		a_filters__apply_filters.setEnabled(false);
	}

	@Override
	protected void onPause() {

		super.onPause();

		// With the box checked, unapplied edits are dropped when the screen pauses. With it
		// unchecked, the off state and the current field values are saved without pressing Apply,
		// using the same steps as Apply.
		if (!a_filters__checkbox.isChecked()) {
			SharedPreferences preferences = getSharedPreferences("filters", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();

			editor.putBoolean("checkbox", a_filters__checkbox.isChecked());
			
			// Defeendant name
			selected_defendant_name = a_filters__organization_name.getText().toString();
			editor.putString("selected_defendant_name", selected_defendant_name);
			editor.putInt("selected_defendant_rid", selected_defendant_rid);
			
			// Category
			if (a_filters__category.getSelectedItem() != null) {
				selected_category_name = ((DefendantCategory) a_filters__category.getItemAtPosition(a_filters__category.getSelectedItemPosition())).name;
				selected_category_rid = ((DefendantCategory) a_filters__category.getItemAtPosition(a_filters__category.getSelectedItemPosition())).rid;
				selected_category_position = a_filters__category.getSelectedItemPosition(); 
			}
			
			// Subject
			if (a_filters__subject.getSelectedItem() != null) {
				selected_subject_name = ((Subject) a_filters__subject.getItemAtPosition(a_filters__subject.getSelectedItemPosition())).name;
				selected_subject_rid = ((Subject) a_filters__subject.getItemAtPosition(a_filters__subject.getSelectedItemPosition())).rid;
				selected_subject_position = a_filters__subject.getSelectedItemPosition(); 
			}
							
			editor.putString("selected_category_name", selected_category_name);
			editor.putInt("selected_category_rid", selected_category_rid);
			editor.putInt("selected_category_position", selected_category_position);
			editor.putString("selected_subject_name", selected_subject_name);
			editor.putInt("selected_subject_rid", selected_subject_rid);
			editor.putInt("selected_subject_position", selected_subject_position);
			
			editor.commit();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The suggestions adapter closes each cursor it replaces; the last one closes here.
		((CursorAdapter) a_filters__organization_name.getAdapter()).changeCursor(null);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Both loader ids use the URI passed in the arguments, so the category or subject path is
		// chosen by the caller. An unknown id returns null.
		String uri = args.getString("uri");
		CursorLoader loader = null;
		switch (id) {
			case LOADER_CATEGORIES :
				loader = new CursorLoader(this, Uri.parse(uri), null, null, null, null);
				break;
			case LOADER_SUBJECTS :
				loader = new CursorLoader(this, Uri.parse(uri), null, null, null, null);
				break;
			default :
				break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		// A null or empty cursor changes nothing, so the spinner keeps whatever adapter it had
		// before.
		if (c != null) {
			if (c.getCount() > 0) {
				switch (loader.getId()) {
					case LOADER_CATEGORIES :
						ArrayList<DefendantCategory> categories = new ArrayList<DefendantCategory>();

						// Add null category to default category
						DefendantCategory noDefendantCategory = new DefendantCategory(DEFAULT_CATEGORY_RID, DEFAULT_CATEGORY_NAME);
						// The placeholder goes first, so the first cursor row lands at position 1.
						categories.add(noDefendantCategory);

						c.moveToFirst();
						while (!c.isAfterLast()) {
							// Columns are read by index: column 1 is taken as the rid and column 2
							// as the name, and column 0 is skipped.
							DefendantCategory category = new DefendantCategory(c.getInt(1), c.getString(2)); // (rid, name)
							categories.add(category);
							c.moveToNext();
						}
						ArrayAdapter<DefendantCategory> categories_adapter = new ArrayAdapter<DefendantCategory>(this, android.R.layout.simple_spinner_item, categories);
						categories_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						a_filters__category.setAdapter(categories_adapter);
						
						// Only the first load restores the saved position. Later loads keep the
						// new adapter's default selection, position 0.
						if (init_category_flag) {
							a_filters__category.setSelection(selected_category_position);
							init_category_flag = false;
						}
						break;

					case LOADER_SUBJECTS :
						ArrayList<Subject> subjects = new ArrayList<Subject>();

						// Add null subject to subjects
						Subject noSubject = new Subject(DEFAULT_SUBJECT_RID, DEFAULT_SUBJECT_NAME);
						subjects.add(noSubject);
						
						c.moveToFirst();
						while (!c.isAfterLast()) {
							Subject subject = new Subject(c.getInt(1), c.getString(2)); // (rid, name)
							subjects.add(subject);
							c.moveToNext();
						}
						ArrayAdapter<Subject> subjects_adapter = new ArrayAdapter<Subject>(this, android.R.layout.simple_spinner_item, subjects);
						subjects_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						a_filters__subject.setAdapter(subjects_adapter);

						// The saved subject position is applied to whichever category's subjects
						// arrive first. After that, changing the category leaves the subject on
						// the placeholder.
						if (init_subject_flag) {
							a_filters__subject.setSelection(selected_subject_position);
							init_subject_flag = false;
						} 
						
						break;

					default :
						break;
				}
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Nothing needs releasing here. The spinners hold ArrayAdapters of objects whose rid and
		// name were copied out of the cursor, not the cursor itself.
		switch (loader.getId()) {
			default :
				break;
		}
	}

	/**
	 * ArrayAdapter shows each item through toString, so the spinner text is the name, while rid is
	 * what is saved and put into the subject URI.
	 */
	private class DefendantCategory {
		int rid;
		String name;

		DefendantCategory(int rid, String name) {
			this.rid = rid;
			this.name = name;
		}

		public String toString() {
			return name;
		}
	}

	private class Subject {
		int rid;
		String name;

		Subject(int rid, String name) {
			this.rid = rid;
			this.name = name;
		}

		public String toString() {
			return name;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled selection (any result other than RESULT_OK) leaves the name unchanged. A
		// picked place is no known defendant, so its name comes with the default rid.
		if (requestCode == ACTIVITY_SELECT_DEFENDANT_FS) {
			if (resultCode == RESULT_OK) {
				// The picker must return its name in the "defendant" extra.
				selected_defendant_name = data.getExtras().getString("defendant");
				selected_defendant_rid = DEFAULT_DEFENDANT_RID;
				a_filters__organization_name.setText(selected_defendant_name);
			}
		}
	}

	public void ocuClicked(View v) {
		// FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing HOME instance in the
		// task, this screen among them.
		Intent i = new Intent("it.selnenex.orabasta.HOME");
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	
	/**
	 * Starts with no cursor. The AutoCompleteTextView's filter calls runQueryOnBackgroundThread
	 * for the typed text and installs the returned cursor. The same object handles suggestion
	 * clicks, which set the rid and category.
	 */
	class ItemAutoTextAdapter
			extends
				CursorAdapter
			implements
				AdapterView.OnItemClickListener {
		
		public ItemAutoTextAdapter() {
			super(A_filters.this, null);
		}

		/**
		 * Runs on the filter's worker thread. GET_Defendant is run synchronously to fetch matching
		 * defendants, and the local provider is queried only after that returns.
		 */
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			// Do the request through GET_Defendant class
			String uri = "content://it.selnenex.orabasta/defendant/name_start?nameStart="
					+ Uri.encode(String.valueOf(constraint));
			// Only the encoded query, such as "nameStart=Ann%20%26%20Co" for "Ann & Co", reaches
			// GET_Defendant. The path of this first URI ("defendant") is discarded, and the local
			// query below uses "defendants".
			GET_Defendant gd = new GET_Defendant(A_filters.this, Uri.parse(uri).getEncodedQuery());
			gd.run();

			// Then access freshly obtained data
			return getContentResolver().query(Uri.parse("content://it.selnenex.orabasta/defendants/name_start?nameStart="
					+ Uri.encode(String.valueOf(constraint))), null, null, null, null);
		}

		public String convertToString(Cursor cursor) {
			// Supplies the text placed in the field when a suggestion is chosen, looked up by the
			// column name "name".
			final int columnIndex = cursor.getColumnIndexOrThrow("name");
			return cursor.getString(columnIndex);
		}

		public void bindView(View view, Context context, Cursor cursor) {
			TextView txtView = (TextView) view;
			// The list row shows column 2 by index, while convertToString looks up "name" by
			// column name.
			txtView.setText(cursor.getString(2));
		}

		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final TextView view = new TextView(context);
			// setPadding takes pixels, so the row spacing does not scale with screen density.
			view.setPadding(10, 10, 10, 10);
			return view;
		}

		/**
		 * Stores the picked defendant's rid, which Apply saves with the name.
		 */
		public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
			Cursor cursor = (Cursor) listView.getItemAtPosition(position);
			
			final int name_column_id = cursor.getColumnIndexOrThrow("name");
			String defendant_name = cursor.getString(name_column_id);

			// Select category corresponding to the selected defendant
			final int category_rid_column_id = cursor.getColumnIndexOrThrow("category_rid");
			int category_rid = cursor.getInt(category_rid_column_id);		
			
			final int rid_column_id = cursor.getColumnIndexOrThrow("rid");
			// The rid is stored in the field right away but is persisted only by Apply or onPause.
			selected_defendant_rid = cursor.getInt(rid_column_id);
			
			// The scan keeps the last matching row. If nothing matches, row 0, the placeholder,
			// stays selected. For example, with [placeholder rid 0, A rid 4, B rid 7] and
			// category_rid 7, category_row becomes 2.
			int category_row = 0;
			for (int i=0; i<a_filters__category.getAdapter().getCount(); i++) {
				DefendantCategory dc = (DefendantCategory)a_filters__category.getAdapter().getItem(i);
				if (dc.rid == category_rid) category_row = i;
			}
			
			// Selecting a new row fires the category listener. A real category reloads its
			// subjects, and row 0 empties and disables the subject spinner.
			a_filters__category.setSelection(category_row);
						
		}

	}
	
}
