/*
 * Shows a plan's members. It picks the leader fragment when the "plan" extra's type is "0", and
 * passes that plan plus an allowChange flag (default true) to the fragment as arguments.
 */
package com.acme.timebox;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;

import com.acme.timebox.plan.PlanMembersFragment;
import com.acme.timebox.plan.PlanMembersLeaderFragment;
import com.acme.timebox.protocol.data.DataPlan;

public class PlanMembersActivity extends ActionBarActivity {

	boolean isLeader = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plan_member);
		// A DataPlan under "plan" is expected, and its type is read right away.
		DataPlan dp = (DataPlan) getIntent().getSerializableExtra("plan");
		this.isLeader = "0".equals(dp.getType());
		if (savedInstanceState == null) {
			Fragment fragment;
			if(!isLeader){
				fragment = new PlanMembersFragment();
			}else{
				fragment = new PlanMembersLeaderFragment();
			}
			Bundle bundle = new Bundle();
			bundle.putSerializable("plan", dp);
			bundle.putBoolean("allowChange", getIntent().getBooleanExtra("allowChange", true));
			fragment.setArguments(
					bundle);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, fragment).commit();
		}
	}

}
