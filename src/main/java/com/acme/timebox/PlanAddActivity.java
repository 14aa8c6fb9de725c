package com.acme.timebox;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.acme.timebox.plan.PlanAddFragment;

/**
 * Creates a plan, or edits/shows the summary of the plan in the "plan" extra; PlanAddFragment reads
 * the extra from this activity's intent.
 */
public class PlanAddActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Added only on first creation; after recreation the fragment manager restores it.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new PlanAddFragment()).commit();
		}
	}
}
