/*
 * Reads the plan from the arguments in onCreate, so it is ready when onCreateView puts its name in
 * the title. onActivityCreated builds the two child fragments, links them, and adds both in one
 * transaction. The back button closes the whole host activity, not just this fragment. The plan's
 * id feeds the member list and the full plan feeds the invite list.
 */
package com.acme.timebox.plan;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.acme.timebox.R;
import com.acme.timebox.protocol.data.DataPlan;

/**
 * The leader's side of PlanMembersActivity (argument "plan"): the member list in admin mode above
 * the friend list to invite from. The invite list learns the current members from the member
 * list, so members can be marked there.
 */
public class PlanMembersLeaderFragment extends Fragment {

    private DataPlan plan;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must carry a DataPlan under "plan". Without one, plan is null and
        // onCreateView throws at plan.getName().
        plan = (DataPlan) getArguments().getSerializable("plan");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_plan_members_leader, container, false);
        TextView title = (TextView) view.findViewById(R.id.title);
        // The plan name is passed as the format argument of the plan_member_title string.
        title.setText(getString(R.string.plan_member_title, plan.getName()));
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Null only on first creation. After recreation the child fragment manager restores both
        // children itself, so adding them again would stack duplicates.
        if (savedInstanceState == null) {
            PlanMembersListFragment members = PlanMembersListFragment.create(plan.getPlanid(), true);
            PlanMembersInviteFragment invite = PlanMembersInviteFragment.create(plan);
            // Linked before the commit so the invite list is registered before the member list can
            // report anything.
            members.setOnMemberGetSuccessListener(invite);
            // One transaction, so both containers are filled together.
            getChildFragmentManager().beginTransaction()
                    .add(R.id.member_list_container, members)
                    .add(R.id.invite_container, invite).commit();
        }
    }
}
