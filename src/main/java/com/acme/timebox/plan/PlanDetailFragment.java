/*
 * Shows a plan in one of two child fragments, an editable custom view and a preview, swapped in
 * body_fragment. The plan's type in the activity intent picks the starting child, and the map
 * button then toggles between the two. mSelectedIndexPage records which child is shown, so
 * activity results go to that one. The custom child passes any share URL it obtains on to the
 * preview child.
 */
package com.acme.timebox.plan;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.acme.timebox.MapActivity;
import com.acme.timebox.R;
import com.acme.timebox.protocol.data.DataPlan;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class PlanDetailFragment extends Fragment implements View.OnClickListener {
    private PlanDetailCustomFragment mPlanDetailCustomFragment;
    private PlanDetailPreviewFragment mPlanDetailPreviewFragment;

    /**
     * 0 while the custom child is shown and 1 while the preview child is; onActivityCreated and
     * the map button keep it in step with the last replace.
     */
    private int mSelectedIndexPage = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both children are made once here and reused by every replace, so switching back shows
        // the same instance rather than a new one.
        mPlanDetailCustomFragment = new PlanDetailCustomFragment();
        mPlanDetailPreviewFragment = new PlanDetailPreviewFragment();
        // Links the two children: a share URL found by the custom child is handed straight to the
        // preview child, even while the preview is not shown.
        mPlanDetailCustomFragment.setGetShareUrlListener(new PlanDetailCustomFragment.OnGetShareUrlListener() {
            @Override
            public void onGetShareUrl(String url) {
                mPlanDetailPreviewFragment.setShareUrl(url);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_plan_detail, container, false);

        view.findViewById(R.id.action_back).setOnClickListener(this);
        view.findViewById(R.id.action_map).setOnClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getView().findViewById(R.id.action_custom).setSelected(true);
        getView().findViewById(R.id.action_preview).setSelected(false);

        // A plan of type "0" opens on the custom child with the map button visible; any other type
        // opens on the preview child with the button hidden. If the intent has no plan, getType
        // throws and the catch swallows it, so no child is added and the index stays 0. In every
        // case the button text is then set to preview_sub_title.
        try {
            mDataPlan = (DataPlan) getActivity().getIntent().getSerializableExtra("plan");
            if ("0".equals(mDataPlan.getType())) {
                mSelectedIndexPage = 0;
                getChildFragmentManager().beginTransaction().replace(R.id.body_fragment, mPlanDetailCustomFragment).commit();
                getView().findViewById(R.id.action_map).setVisibility(View.VISIBLE);
            } else {
                mSelectedIndexPage = 1;
                getChildFragmentManager().beginTransaction().replace(R.id.body_fragment, mPlanDetailPreviewFragment).commit();
                getView().findViewById(R.id.action_map).setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((TextView)getView().findViewById(R.id.action_map)).setText(R.string.preview_sub_title);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwards the result to the child currently marked as shown, so the hidden child never
        // receives it.
        if (mSelectedIndexPage == 0) {
            mPlanDetailCustomFragment.onActivityResult(requestCode, resultCode, data);
        } else {
            mPlanDetailPreviewFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_back:
                getActivity().finish();
                break;
            case R.id.action_custom:
                onCustomClick();
                break;
            case R.id.action_preview:
                onPreviewClick();
                break;
            case R.id.action_map:
                MobclickAgent.onEvent(getActivity(), "YuLanBtn");
                TextView tv = (TextView) getView().findViewById(R.id.action_map);
                // Toggles the shown child. From 0 the index becomes 1, the label switches to
                // edit_sub_title and the preview replaces the custom child; from 1 the reverse
                // happens.
                if (mSelectedIndexPage == 0) {
                    mSelectedIndexPage = 1;
                    tv.setText(R.string.edit_sub_title);
                    getChildFragmentManager().beginTransaction().replace(R.id.body_fragment, mPlanDetailPreviewFragment).commit();
                } else {
                    mSelectedIndexPage = 0;
                    tv.setText(R.string.preview_sub_title);
                    getChildFragmentManager().beginTransaction().replace(R.id.body_fragment, mPlanDetailCustomFragment).commit();
                }
                break;
        }
    }

    /**
     * Reads the plan from the intent again rather than using mDataPlan, and passes it to
     * MapActivity under the same "plan" key.
     */
    private void gotoMapActivity() {
        DataPlan dp = (DataPlan)getActivity().getIntent().getSerializableExtra("plan");
        Intent intent = new Intent(getActivity(), MapActivity.class);
        intent.putExtra("plan", dp);
        startActivity(intent);
    }

    private DataPlan mDataPlan;
    private void onCustomClick() {
        ((ViewPager) getView().findViewById(R.id.view_pager)).setCurrentItem(0);
    }

    private void onPreviewClick() {
        ((ViewPager)getView().findViewById(R.id.view_pager)).setCurrentItem(1);
    }

    private class ProjectPagerAdapter extends FragmentPagerAdapter {
        private List<Fragment> mFragmentList;
        private List<String> mTitleList;

        public ProjectPagerAdapter(FragmentManager fm, List<Fragment> fragmentList, List<String> titleList) {
            super(fm);
            this.mFragmentList = fragmentList;
            this.mTitleList = titleList;
        }

        @Override
        public Fragment getItem(int positon) {
            // Returns null when the list is null or empty; otherwise position must lie within the
            // list.
            return (mFragmentList == null || mFragmentList.size() == 0) ? null : mFragmentList.get(positon);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles may be fewer than fragments: with one title, position 1 gives an empty
            // string.
            return mTitleList.size() > position ? mTitleList.get(position) : "";
        }

        @Override
        public int getCount() {
            return mFragmentList == null ? 0 : mFragmentList.size();
        }
    }

    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Position 0 selects the custom tab and position 1 the preview tab; any other position
            // leaves both unchanged.
            View view = getView();
            switch (position) {
                case 0:
                    view.findViewById(R.id.action_custom).setSelected(true);
                    view.findViewById(R.id.action_preview).setSelected(false);
                    break;
                case 1:
                    view.findViewById(R.id.action_custom).setSelected(false);
                    view.findViewById(R.id.action_preview).setSelected(true);
                    break;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };
}
