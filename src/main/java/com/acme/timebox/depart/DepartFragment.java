package com.acme.timebox.depart;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.acme.timebox.GoActivity;
import com.acme.timebox.R;
import com.acme.timebox.db.DaoPlan;
import com.acme.timebox.db.TimeBoxProject;
import com.acme.timebox.protocol.data.DataPlan;
import com.acme.timebox.utils.UserInfo;

/**
 * The depart tab of MainActivity: the trip under way, i.e. the curr_goingid that checktoken
 * stored, looked up in the local plan cache. A tap opens GoActivity; without a trip an empty text
 * shows.
 */
public class DepartFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_depart, container, false);
		final DataPlan dp = queryCurrentTrip();
		View planView = view.findViewById(R.id.depart_plan);
		if (dp == null) {
			planView.setVisibility(View.GONE);
			view.findViewById(R.id.depart_empty).setVisibility(View.VISIBLE);
		} else {
			((TextView) view.findViewById(R.id.depart_plan_name)).setText(dp.getName());
			((TextView) view.findViewById(R.id.depart_plan_info)).setText(dp.getDepart_time()
					+ "/" + dp.getDay() + "天");
			planView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), GoActivity.class);
					intent.putExtra("plan", dp);
					startActivity(intent);
				}
			});
		}
		return view;
	}

	/**
	 * The cache keys trips as userId_goingId (see PlanManager); null when there is no current
	 * going id or the plan is not cached.
	 */
	private DataPlan queryCurrentTrip() {
		String goingId = UserInfo.getCurGoningId(getActivity());
		DataPlan dp = null;
		if (!TextUtils.isEmpty(goingId)) {
			Cursor c = getActivity().getContentResolver().query(
					Uri.parse("content://com.acme.timebox.provider/plan"), null,
					TimeBoxProject.PlanColumns.GOING_AND_USER_ID + "=?",
					new String[] { UserInfo.getUserId(getActivity()) + "_" + goingId }, null);
			if (c != null) {
				if (c.moveToFirst()) {
					dp = DaoPlan.queryOne(c);
				}
				c.close();
			}
		}
		return dp;
	}
}
