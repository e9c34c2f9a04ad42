/*
 * First demo page fragment: it inflates its layout and, if a skip button is present, wires it to
 * open the home screen by intent action.
 */
package it.selnenex.orabasta;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class F_demo_1 extends Fragment {

    // Log tag.
    private static String CATTAG = "F_demo_1";

    public void onCreate(Bundle savedInstanceState) {

	super.onCreate(savedInstanceState);

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

	// Inflate the layout for this fragment.
	View v = inflater.inflate(R.layout.f_demo_1, container, false);

	// - UI widgets.
	Button f_demo_1__skip_intro_button = (Button) v.findViewById(R.id.f_demo_1__skip_intro_button);

	// The null check lets a layout without the skip button inflate without crashing.
	if (f_demo_1__skip_intro_button != null) {

	    f_demo_1__skip_intro_button.setOnClickListener(new View.OnClickListener() {

		public void onClick(View v) {

		    startActivity(new Intent("it.selnenex.orabasta.HOME"));

		}
	    });

	}

	return v;

    }

}
