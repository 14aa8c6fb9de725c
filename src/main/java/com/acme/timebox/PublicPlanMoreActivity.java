/*
 * Shows a PublicPlanMoreHolderFragment as the whole window content and hands it the TYPE extra as
 * an argument.
 */
package com.acme.timebox;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.acme.timebox.where.PublicPlanMoreHolderFragment;

public class PublicPlanMoreActivity extends FragmentActivity {
	public static final String TYPE = "TYPE";

	/**
	 * Values for the TYPE extra. A missing extra defaults to TYPE_PLAN.
	 */
	public static final int TYPE_PLAN = 0;
	public static final int TYPE_YOUJI = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_public_more);
		// Added only on a first creation. After recreation the restored fragment keeps its
		// arguments.
		if (savedInstanceState == null) {

			PublicPlanMoreHolderFragment fragment = new PublicPlanMoreHolderFragment();
			Bundle args = new Bundle();
			args.putInt(TYPE,
					getIntent().getIntExtra(TYPE, PublicPlanMoreActivity.TYPE_PLAN));
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, fragment).commit();
		}

	}
}
