/*
 * Hosts a header of four sort tabs (default, location, new and hot), each showing its own public
 * grid fragment in a shared container, with sort types 0 to 3 and level -1. The media type and
 * search text given to createInstance are copied into all four children, so every tab lists the
 * same content in a different order. The location tab can be hidden before or after the view
 * exists.
 */
package com.acme.timebox.where;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.acme.timebox.R;

public class PlanMoreWithFilterFragment extends Fragment implements View.OnClickListener {
    /**
     * Stored so that onCreateView can apply a hide requested before the view was built.
     */
    private boolean showLocationTab = true;
    private PublicGirdFragment DefaultFragment = new PublicGirdFragment();
    private PublicGirdFragment LocationFragment;
    private PublicGirdFragment NewFragment;
    private PublicGirdFragment HotFragment;

    public PlanMoreWithFilterFragment() {
        DefaultFragment.setSortType(0);
        DefaultFragment.setLevel(-1);

        LocationFragment = new PublicGirdFragment();
        LocationFragment.setSortType(1);
        LocationFragment.setLevel(-1);

        NewFragment = new PublicGirdFragment();
        NewFragment.setSortType(2);
        NewFragment.setLevel(-1);

        HotFragment = new PublicGirdFragment();
        HotFragment.setSortType(3);
        HotFragment.setLevel(-1);
    }

    /**
     * onCreate reads these arguments without a null check, so the fragment must be created with
     * them, as it is here.
     */
    public static PlanMoreWithFilterFragment createInstance(int type, String searchText) {
        PlanMoreWithFilterFragment instance = new PlanMoreWithFilterFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("mediatype", type);
        bundle.putString("searchText", searchText);
        instance.setArguments(bundle);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a fresh creation adds the default child; after a restore the child fragment manager
        // brings back the previous one.
        if (savedInstanceState == null) {
            // 默认显示第一个标签页
            getChildFragmentManager().beginTransaction().replace(R.id.more_fragment_container, DefaultFragment).commit();
        }

        // getInt returns 0 when mediatype is missing, and getString returns null when searchText
        // is missing.
        int mediatype = getArguments().getInt("mediatype");
        String searchText = getArguments().getString("searchText");

        DefaultFragment.setMediatype(mediatype);
        DefaultFragment.setSearchText(searchText);

        LocationFragment.setMediatype(mediatype);
        LocationFragment.setSearchText(searchText);

        NewFragment.setMediatype(mediatype);
        NewFragment.setSearchText(searchText);

        HotFragment.setMediatype(mediatype);
        HotFragment.setSearchText(searchText);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_public_more_filter, container, false);
        ViewGroup header = (ViewGroup) view.findViewById(R.id.header);
        // Every header child gets the click listener, and the first is preselected to match the
        // default child.
        for (int i = 0; i < header.getChildCount(); i++) {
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
        // Each tab clears the header selection, selects itself and swaps in its own child, which
        // is the same instance every time.
        switch (v.getId()) {
            case R.id.action_default:
                clearSelect();
                v.setSelected(true);
                getChildFragmentManager().beginTransaction().replace(R.id.more_fragment_container, DefaultFragment).commit();
                break;
            case R.id.action_location:
                clearSelect();
                v.setSelected(true);
                getChildFragmentManager().beginTransaction().replace(R.id.more_fragment_container, LocationFragment).commit();
                break;
            case R.id.action_new:
                clearSelect();
                v.setSelected(true);
                getChildFragmentManager().beginTransaction().replace(R.id.more_fragment_container, NewFragment).commit();
                break;
            case R.id.action_hot:
                clearSelect();
                v.setSelected(true);
                getChildFragmentManager().beginTransaction().replace(R.id.more_fragment_container, HotFragment).commit();
                break;
        }
    }

    /**
     * Applies at once when the view exists; otherwise the stored flag takes effect in
     * onCreateView.
     */
    public void showLocationTab(boolean show) {
        showLocationTab = show;
        if (getView() != null) {
            getView().findViewById(R.id.action_location).setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private void clearSelect() {
        // Needs the view to exist, as it does during the tab clicks that call this.
        ViewGroup header = (ViewGroup) getView().findViewById(R.id.header);
        for (int i = 0; i < header.getChildCount(); i++) {
            header.getChildAt(i).setSelected(false);
        }
    }

    void search(String text) {
    }
}
