package com.acme.timebox;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.acme.timebox.map.MapFragment;

/**
 * Map screen: MapFragment reads the extras of this activity's intent ("plan" to view a plan, or
 * "searchtext", "searchtype", "pointtype" to pick a point, returned as RESULT_OK + "datacity").
 */
public class MapActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Added only on first creation; after recreation the fragment manager restores it.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new MapFragment()).commit();
		}
	}
}
