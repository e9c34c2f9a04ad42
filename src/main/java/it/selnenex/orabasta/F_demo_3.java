package it.selnenex.orabasta;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Demo page 3; shows its layout only.
 */
public class F_demo_3 extends Fragment {

    /**
     * The false argument leaves attaching to the fragment manager, so the view is never added to
     * the container twice.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

	// Inflate the layout for this fragment.
	return inflater.inflate(R.layout.f_demo_3, container, false);

    }

}
