/*
 * Shows a PlanDetailFragment in its container, adding it only on a first creation because the
 * fragment manager restores it after recreation.
 */
package com.acme.timebox;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.acme.timebox.plan.PlanDetailFragment;

public class PlanDetailActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plan_detail);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new PlanDetailFragment()).commit();
		}
	}
}
