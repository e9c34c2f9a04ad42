package it.selnenex.orabasta;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.comscore.analytics.comScore;

import it.selnenex.orabasta.utils.ComScoreConstants;
import it.selnenex.orabasta.utils.LoginManager;

import java.util.HashMap;

/**
 * Last demo page; records a USE_APP analytics view and then opens HOME.
 */
public class F_demo_5 extends Fragment {

    // Log tag.
    private static String CATTAG = "F_demo_5";

    private String email_address;
    private int version_code = -1;

    private boolean logged_in = false;

    /**
     * Reads the stored user when it is attached to its activity, so the state shown is the one at
     * that time, not at the moment of the click. Android recreates the fragment through its empty
     * constructor, so the activity comes here rather than to a constructor.
     */
    @SuppressWarnings("deprecation")
    public void onAttach(Activity activity) {

	super.onAttach(activity);

	// Initialise the member variables.
	email_address = "";

	Bundle user_bundle = LoginManager.get_user(activity.getContentResolver());

	// A null bundle means no stored user, so logged_in stays false and email_address stays empty.
	if (user_bundle != null) {

	    email_address = user_bundle.getString("email_address");

	    this.logged_in = true;

	}

	try {

	    version_code = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;

	} catch (PackageManager.NameNotFoundException e) {

	    Log.i(CATTAG, "--[EXCEPTION]-- >>" + e.toString());

	}

    }

    public void onCreate(Bundle savedInstanceState) {

	super.onCreate(savedInstanceState);

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

	// Inflate the layout for this fragment.
	View v = inflater.inflate(R.layout.f_demo_5, container, false);

	// - UI widgets.
	Button f_demo_5__use_app_button = (Button) v.findViewById(R.id.f_demo_5__use_app_button);

	f_demo_5__use_app_button.setOnClickListener(new View.OnClickListener() {

	    public void onClick(View v) {
		
		// The email label is attached only when a user is logged in; the version label is always
		// sent.
		if (logged_in) {

		HashMap<String, String> labels = new HashMap<String, String>();

		labels.put("name", ComScoreConstants.USE_APP);
		labels.put("email", email_address);
		labels.put("version", String.valueOf(version_code));

		comScore.view(labels);

		} 
		
		else {

                    HashMap<String, String> labels = new HashMap<String, String>();

                    labels.put("name", ComScoreConstants.USE_APP);
                    labels.put("version", String.valueOf(version_code));

                    comScore.view(labels);
		}

		startActivity(new Intent("it.selnenex.orabasta.HOME"));

	    }

	});

	return v;

    }

}
