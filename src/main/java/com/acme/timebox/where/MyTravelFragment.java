/*
 * Hosts a header of tabs that swap one of three personal grid fragments, with sort types 0, 1 and
 * 2, into a shared container; the first is shown by default. The three children are created with
 * this fragment and reused on every switch, so each stays the same instance. mCurSelectIndex
 * remembers the last tab, so activity results reach the grid on screen. Page-view analytics
 * bracket each resume and pause.
 */
package com.acme.timebox.where;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.acme.timebox.R;
import com.acme.timebox.ab.util.AbLogUtil;
import com.acme.timebox.mytravel.PersonalGirdFragment;
import com.umeng.analytics.MobclickAgent;

public class MyTravelFragment extends Fragment implements View.OnClickListener {
    /**
     * 0, 1 or 2 for the all, public and private tabs; read by onActivityResult.
     */
    private int mCurSelectIndex = 0;
    /**
     * Kept so that a hide requested before the view exists is applied in onCreateView.
     */
    private boolean showLocationTab = true;
    private PersonalGirdFragment AllTravelFragment = new PersonalGirdFragment();
    private PersonalGirdFragment PublicTravelFragment;
    private PersonalGirdFragment PrivateTravelFragment;

    public MyTravelFragment() {
        AllTravelFragment.setSortType(0);

        PublicTravelFragment = new PersonalGirdFragment();
        PublicTravelFragment.setSortType(1);

        PrivateTravelFragment = new PersonalGirdFragment();
        PrivateTravelFragment.setSortType(2);
    }

    /**
     * The arguments hold the media type and search text under the keys mediatype and searchText.
     */
    public static MyTravelFragment createInstance(int type, String searchText) {
        MyTravelFragment instance = new MyTravelFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("mediatype", type);
        bundle.putString("searchText", searchText);
        instance.setArguments(bundle);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a restore the child fragment manager brings back the previous child, so a child is
        // added here only on first creation.
        if (savedInstanceState == null) {
            // 默认显示第一个标签页
            getChildFragmentManager().beginTransaction().replace(R.id.more_fragment_container, AllTravelFragment).commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_travel, container, false);
        ViewGroup header = (ViewGroup) view.findViewById(R.id.header);
        // Every header child gets this fragment as its click listener, and the first starts
        // selected, matching the default child added in onCreate.
        for (int i = 0; i < header.getChildCount(); i++) {
            header.getChildAt(i).setOnClickListener(this);
            if (i == 0) {
                header.getChildAt(i).setSelected(true);
            }
        }
        if (!showLocationTab) {
            view.findViewById(R.id.action_public).setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        // Each tab clears the header selection, selects itself, records its index and replaces the
        // container's child with its own instance.
        switch (v.getId()) {
            case R.id.action_all:
                clearSelect();
                v.setSelected(true);
                mCurSelectIndex = 0;
                getChildFragmentManager().beginTransaction().replace(R.id.more_fragment_container, AllTravelFragment).commit();
                break;
            case R.id.action_public:
                clearSelect();
                v.setSelected(true);
                mCurSelectIndex = 1;
                getChildFragmentManager().beginTransaction().replace(R.id.more_fragment_container, PublicTravelFragment).commit();
                break;
            case R.id.action_private:
                clearSelect();
                v.setSelected(true);
                mCurSelectIndex = 2;
                getChildFragmentManager().beginTransaction().replace(R.id.more_fragment_container, PrivateTravelFragment).commit();
                break;
        }
    }

    /**
     * Applies at once when the view exists; otherwise onCreateView applies the stored value later.
     */
    public void showLocationTab(boolean show) {
        showLocationTab = show;
        if (getView() != null) {
            getView().findViewById(R.id.action_public).setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private void clearSelect() {
        // Needs the view to exist; it is called from tab clicks on that view.
        ViewGroup header = (ViewGroup) getView().findViewById(R.id.header);
        for (int i = 0; i < header.getChildCount(); i++) {
            header.getChildAt(i).setSelected(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause under the same page name.
        MobclickAgent.onPageStart("WoDeYouJi"); // 统计页面
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("WoDeYouJi");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AbLogUtil.e(getActivity(), "MyTravelFragment notification changed!");
        // Forwards the result to the child of the last selected tab; with no tab tapped yet that
        // is the all tab at 0.
        switch (mCurSelectIndex) {
            case 0:
                AllTravelFragment.onActivityResult(requestCode, resultCode, data);
                break;
            case 1:
                PublicTravelFragment.onActivityResult(requestCode, resultCode, data);
                break;
            case 2:
                PrivateTravelFragment.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
}
