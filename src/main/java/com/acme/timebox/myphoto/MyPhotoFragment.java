/*
 * Shows the photo album screen: a header row of tabs above a container that holds one of three
 * PhotoGirdFragment children, with sort types 0, 1 and 2. The children are built once in the
 * constructor. They take their media type and search text from the arguments in onCreate, and are
 * swapped into the container when a tab is clicked. Tab highlighting works by clearing the
 * selection on every header child and then selecting the clicked one. Page start and end are
 * reported to MobclickAgent in onResume and onPause.
 */
package com.acme.timebox.myphoto;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.acme.timebox.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 我的相册
 */

public class MyPhotoFragment extends Fragment  implements View.OnClickListener {

    /**
     * Read once in onCreateView. showLocationTab keeps it current, so a view inflated later still
     * follows the latest setting.
     */
    private boolean showLocationTab = true; //显示“位置”tab

    private PhotoGirdFragment DefaultFragment;
    private PhotoGirdFragment LocationFragment;
    private PhotoGirdFragment NewFragment;

    /**
     * The three children live as long as this fragment. All of them use media type 0 until
     * onCreate overrides it from the arguments.
     */
    public MyPhotoFragment() {
        DefaultFragment = new PhotoGirdFragment();
        DefaultFragment.setSortType(0);
        DefaultFragment.setMediatype(0);
        LocationFragment = new PhotoGirdFragment();
        LocationFragment.setSortType(1);
        LocationFragment.setMediatype(0);
        NewFragment = new PhotoGirdFragment();
        NewFragment.setSortType(2);
        NewFragment.setMediatype(0);
    }

    /**
     * 工厂类方法
     *
     * @param mediatype 显示的内容类型
     * @param searchText 搜索文字
     */
    public static MyPhotoFragment createInstance(int mediatype, String searchText) {
        // The arguments are set immediately so that onCreate can push them into all three children
        // before any child is shown.
        MyPhotoFragment instance = new MyPhotoFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("mediatype", mediatype);
        bundle.putString("searchText", searchText);
        instance.setArguments(bundle);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Runs only when arguments exist. Without them, the children keep media type 0 and a
            // null search text.
            for (PhotoGirdFragment fragment : new PhotoGirdFragment[] {DefaultFragment, LocationFragment, NewFragment}) {
                fragment.setMediatype(args.getInt("mediatype"));
                fragment.setSearchText(args.getString("searchText"));
            }
        }

        // Shows the sort-type-0 child first, which matches the first header child that
        // onCreateView marks as selected.
        getChildFragmentManager().beginTransaction().replace(R.id.more_fragment_container, DefaultFragment).commit();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo, container, false);
        ViewGroup header = (ViewGroup) view.findViewById(R.id.header);
        for (int i = 0; i < header.getChildCount(); ++i) {
            header.getChildAt(i).setOnClickListener(this);
            if (i == 0) {
                header.getChildAt(i).setSelected(true);
            }
        }

        if (!showLocationTab) {
            view.findViewById(R.id.action_location).setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        // Clicks from ids other than the three tabs fall through with no effect.
        switch (v.getId())
        {
            case R.id.action_default:
            {
                clearSelect();
                v.setSelected(true);

                getChildFragmentManager().beginTransaction().replace(R.id.more_fragment_container, DefaultFragment).commit();
            }
            break;

            case R.id.action_location:
            {
                clearSelect();
                v.setSelected(true);

                getChildFragmentManager().beginTransaction().replace(R.id.more_fragment_container, LocationFragment).commit();
            }
            break;
            case R.id.action_new:
            {
                clearSelect();
                v.setSelected(true);

                getChildFragmentManager().beginTransaction().replace(R.id.more_fragment_container, NewFragment).commit();
            }
            break;
        }
    }

    //是否显示位置Tab
    public void showLocationTab(boolean show) {
        showLocationTab = show;
        if (getView() != null) {
            getView().findViewById(R.id.action_location).setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private void clearSelect() {
        // Requires the view to exist. It is only called from onClick, when the view is present.
        ViewGroup header = (ViewGroup) getView().findViewById(R.id.header);
        for (int i = 0; i < header.getChildCount(); ++i) {
            header.getChildAt(i).setSelected(false);
        }
    }

    void search(String searchText) {

    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("WoDeXiangCe");
    }

    @Override
    public void onPause() {
        super.onPause();

        MobclickAgent.onPageEnd("WoDeXiangCe");
    }
}
