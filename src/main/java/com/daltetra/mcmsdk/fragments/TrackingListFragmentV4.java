/*
 * List fragment that reports each start to the tracker's application lifecycle once the base
 * onStart has run.
 */
package com.daltetra.mcmsdk.fragments;

import android.support.v4.app.ListFragment;

import com.daltetra.mcmsdk.controllers.Tracker;

public class TrackingListFragmentV4 extends ListFragment {

	@Override
	public void onStart() {
		super.onStart();
		Tracker.getInstance(getActivity()).getmApplicationLifecycle().fragmentStart(this);
	}
}
