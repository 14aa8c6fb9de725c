/*
 * Hosts two filtered plan lists in a ViewPager, with two tab buttons kept in sync with the visible
 * page. onCreate builds both child fragments from the optional "searchText" argument and hides
 * their location tab when a search text is present. onCreateView picks the starting page from the
 * "TYPE" argument. Tab clicks move the pager, and page changes update which tab button is
 * selected.
 */
package com.acme.timebox.where;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.acme.timebox.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 查看更多
 *
 */
public class PublicPlanMoreFragment extends Fragment implements View.OnClickListener {
	/**
	 * Page 0 is created with first argument 1, while fragmentYPlan (page 1) is created with 0.
	 */
	PlanMoreWithFilterFragment fragmentYouji;
	PlanMoreWithFilterFragment fragmentYPlan;
	protected List<Fragment> mFragmentList = new ArrayList<Fragment>();
	private List<String> mTitleList = new ArrayList<String>();

	private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int arg0) {
			// Skips the tab update when the fragment's view no longer exists.
			View view = PublicPlanMoreFragment.this.getView();
			if (view != null) {
				switch (arg0) {
				case 0:
					view.findViewById(R.id.action_youji).setSelected(true);
					view.findViewById(R.id.action_plan).setSelected(false);
					break;
				case 1:
					view.findViewById(R.id.action_youji).setSelected(false);
					view.findViewById(R.id.action_plan).setSelected(true);
					break;
				}
			}
		}
	};

	public PublicPlanMoreFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Clearing first keeps a repeated onCreate on this instance from adding duplicate pages
		// and titles.
		mFragmentList.clear();
		mTitleList.clear();
		String searchText=null;
		if(getArguments()!=null){
			 searchText = getArguments().getString("searchText");
		}		
		fragmentYouji = PlanMoreWithFilterFragment.createInstance(1,searchText);
		fragmentYPlan = PlanMoreWithFilterFragment.createInstance(0,searchText);
		// Any non-null search text, even an empty one, hides the location tab on both pages.
		if(searchText!=null){
			fragmentYouji.showLocationTab(false);
			fragmentYPlan.showLocationTab(false);
		}
		mFragmentList.add(fragmentYouji);
		mFragmentList.add(fragmentYPlan);

		mTitleList.add(getResources().getString(R.string.public_more_tab_youji));
		mTitleList.add(getResources().getString(R.string.public_more_tab_plan));
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_public_more, container,
				false);
		ViewPager vp = (ViewPager) view.findViewById(R.id.view_pager);
		vp.setAdapter(new MorePagerAdapter(getChildFragmentManager(),
				mFragmentList, mTitleList));
		vp.setOnPageChangeListener(mOnPageChangeListener);
		// TYPE 1 opens page 0. Any other value opens page 1, including the Bundle default of 0
		// when the key is absent, as with the bundle built by the search screen.
		int type = getArguments().getInt("TYPE");
		if (type == 1) {
			view.findViewById(R.id.action_youji).setSelected(true);
			vp.setCurrentItem(0);
		} else {
			view.findViewById(R.id.action_plan).setSelected(true);
			vp.setCurrentItem(1);
		}
		view.findViewById(R.id.action_youji).setOnClickListener(this);
		view.findViewById(R.id.action_plan).setOnClickListener(this);

		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			getActivity().finish();
			break;
		case R.id.action_youji:
			((ViewPager) getView().findViewById(R.id.view_pager))
					.setCurrentItem(0);
			break;
		case R.id.action_plan:
			((ViewPager) getView().findViewById(R.id.view_pager))
					.setCurrentItem(1);
			break;
		}
	}

	/**
	 * Forwards the text only to the page-0 fragment.
	 */
	void search(String searchText) {
		fragmentYouji.search(searchText);
	}

	/**
	 * Holds the fragment and title lists by reference, so the outer lists must be filled before
	 * the pager queries the adapter.
	 */
	private class MorePagerAdapter extends FragmentPagerAdapter {

		private List<Fragment> mFragmentList;
		private List<String> mTitleList;

		public MorePagerAdapter(FragmentManager supportFragmentManager,
				List<Fragment> fragments, List<String> names) {
			super(supportFragmentManager);
			mFragmentList = fragments;
			mTitleList = names;
		}

		@Override
		public Fragment getItem(int position) {
			// Returns null for an empty list; otherwise the position must be within range.
			return mFragmentList == null || mFragmentList.size() == 0 ? null
					: mFragmentList.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Positions without a title fall back to an empty string.
			return mTitleList.size() > position ? mTitleList.get(position) : "";
		}

		@Override
		public int getCount() {
			return mFragmentList == null ? 0 : mFragmentList.size();
		}
	}
}
