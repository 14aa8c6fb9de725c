package com.acme.timebox.plan;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.acme.timebox.R;

/**
 * The plan tab of MainActivity: two tabs, the plans I created (PlanListFragment type 0) and the
 * plans I am invited to (type 1), one shown at a time in plan_list_container.
 */
public class PlanFragment extends Fragment implements View.OnClickListener {

	private PlanListFragment mMyPlanFragment = new PlanListFragment().setType(0);
	private PlanListFragment mInvitedPlanFragment = new PlanListFragment().setType(1);
	private PlanListFragment mCurFragment = mMyPlanFragment;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_plan, container, false);
		view.findViewById(R.id.action_my_plan).setOnClickListener(this);
		view.findViewById(R.id.action_invited_plan).setOnClickListener(this);
		view.findViewById(mCurFragment == mMyPlanFragment ? R.id.action_my_plan
				: R.id.action_invited_plan).setSelected(true);
		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// MainActivity re-adds this same instance on every tab switch, which starts it with an
		// empty child manager, so the current list is put back each time.
		getChildFragmentManager().beginTransaction()
				.replace(R.id.plan_list_container, mCurFragment).commit();
	}

	@Override
	public void onClick(View v) {
		getView().findViewById(R.id.action_my_plan).setSelected(false);
		getView().findViewById(R.id.action_invited_plan).setSelected(false);
		v.setSelected(true);
		mCurFragment = v.getId() == R.id.action_my_plan ? mMyPlanFragment : mInvitedPlanFragment;
		getChildFragmentManager().beginTransaction()
				.replace(R.id.plan_list_container, mCurFragment).commit();
	}
}
