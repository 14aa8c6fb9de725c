/*
 * Shows a search header with a back button above a container that holds a PublicPlanMoreFragment
 * built from this fragment's arguments. Tapping the search button, or releasing a touch on the
 * search text, opens PublicSearchActivity. The back button finishes the activity.
 */
package com.acme.timebox.where;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.acme.timebox.PublicSearchActivity;
import com.acme.timebox.R;

/**
 * plan more holder fragment, passes its arguments to the contained fragment
 *
 */
public class PublicPlanMoreHolderFragment extends Fragment implements
		View.OnClickListener {

	PublicPlanMoreFragment fragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_public_more_search,
				container, false);
		ImageView imgView = (ImageView) view.findViewById(R.id.action_menu);
		imgView.setVisibility(View.VISIBLE);
		imgView.setImageResource(R.drawable.ic_back);
		// The message badge area is hidden on this screen.
		view.findViewById(R.id.message_view_continaer)
				.setVisibility(View.GONE);
		imgView.setOnClickListener(this);
		view.findViewById(R.id.action_search).setOnClickListener(this);
		// Returns true only on ACTION_UP, so the release opens search and other touch events are
		// not consumed.
		view.findViewById(R.id.title_search_text).setOnTouchListener(
				new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						boolean ret = false;
						if (event.getAction() == MotionEvent.ACTION_UP) {
							ret = true;
							Intent intent = new Intent();
							intent.setClass(getActivity(), PublicSearchActivity.class);
							PublicPlanMoreHolderFragment.this
									.startActivity(intent);
						}
						return ret;
					}
				});
		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The child is added only on first creation. On restore, the child fragment manager brings
		// back the existing child, and adding again would put a second copy in the container.
		if (savedInstanceState == null) {
			PublicPlanMoreFragment fragment = new PublicPlanMoreFragment();
			Bundle bundle = new Bundle();
			// Copies all arguments into a fresh Bundle for the child, which reads TYPE and
			// searchText from it.
			bundle.putAll(getArguments());
			fragment.setArguments(bundle);
			this.getChildFragmentManager().beginTransaction()
					.add(R.id.public_more_continer, fragment).commit();
		}
	}

	void onSearch(String searchText) {

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.action_menu) {
			getActivity().finish();
		} else if (R.id.action_search == v.getId()
				|| v.getId() == R.id.title_search_text) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), PublicSearchActivity.class);
			this.startActivity(intent);
		}
	}
	
}
