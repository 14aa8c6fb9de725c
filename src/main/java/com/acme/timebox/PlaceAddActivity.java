package com.acme.timebox;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.acme.timebox.plan.place.SearchPlaceFragment;

/**
 * Picks a place: SearchPlaceFragment finishes this activity with RESULT_OK and the "datacity" extra.
 */
public class PlaceAddActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Added only on first creation; after recreation the fragment manager restores it.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new SearchPlaceFragment()).commit();
		}
	}
}
