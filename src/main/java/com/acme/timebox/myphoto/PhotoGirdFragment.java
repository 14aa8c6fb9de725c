/*
 * Displays one page of personal plans in a grid (page pageIndex, 15 per page) and opens the album
 * tree screen for a tapped plan. The owner sets sort type, media type and search text before the
 * view is created. onCreateView then builds the grid and adapter and sends one request with those
 * values. A 200 reply refreshes the adapter with the returned plans, and tapping an item passes
 * that plan's goingid to AlbumTreeViewActivity.
 */
package com.acme.timebox.myphoto;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.acme.timebox.R;
import com.acme.timebox.ab.activity.AlbumTreeViewActivity;
import com.acme.timebox.mytravel.GetPersonalPlanListManager;
import com.acme.timebox.mytravel.GetPersonalPlanListRequest;
import com.acme.timebox.mytravel.GetPersonalPlanResponse;
import com.acme.timebox.mytravel.PersonalPlan;
import com.acme.timebox.where.GridViewAdapter;

/**
 * 沿途风景 Fragment
 */
public class PhotoGirdFragment extends Fragment {
    //每页数量
    protected int limit = 15;
    //请求页码
    protected int pageIndex = 0;

    protected GridView mGridView;
    protected GridViewAdapter mAdapter;

    private int mediatype = 0;
    private String searchText;
    private int sorttype;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_personal_plan, container, false);
        mGridView = (GridView) root.findViewById(R.id.gridView1);

        mAdapter = new GridViewAdapter(getActivity());


        mGridView.setAdapter(mAdapter);

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mAdapter != null) {
                    // Assumes the adapter holds PersonalPlan items, which is what refreshData in
                    // getPersonalPlan supplies.
                    PersonalPlan personalPlan = (PersonalPlan) mAdapter.getItem(position);
                    Intent intent = new Intent(getActivity(), AlbumTreeViewActivity.class);
                    intent.putExtra("album_gong_id", personalPlan.getGoingid());
                    startActivity(intent);
                }
            }

        });
        // Called after the adapter exists, because the reply callback writes into mAdapter. Every
        // view creation, including a return to this tab after a replace, sends a new request.
        getPersonalPlan();
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * @param mediatype 多媒体类型
     */
    void setMediatype(int mediatype) {
        this.mediatype = mediatype;
    }

    public void setSortType(int sortType) {
        this.sorttype = sortType;

    }

    void setSearchText(String searchText) {
        this.searchText = searchText;
    }


    protected void getPersonalPlan() {
        // The fields are copied into the request when this method runs, so setters called
        // afterward only affect the next request.
        GetPersonalPlanListManager manager = GetPersonalPlanListManager.CreateInstance();

        GetPersonalPlanListRequest request = manager.getRequest();
        request.setPageCount(this.limit);
        request.setPageIndex(this.pageIndex);
        request.setMediatype(mediatype);
        request.setSearchText(searchText);
        request.setSorttype(sorttype);
        manager.setListener(new GetPersonalPlanListManager.OnGetPersonalPlanListListener() {

            @Override
            public void onUpdate(int stateCode, Object... data) {
                // Replies with any status other than 200 leave the grid unchanged.
                if (stateCode == 200) {
                    GetPersonalPlanResponse res = (GetPersonalPlanResponse) data[0];
                    // The reply can arrive after the fragment has been detached or before the
                    // adapter is set, so both are checked before the grid is touched.
                    if (res != null && getActivity() != null && mAdapter != null) {
                        mAdapter.refreshData(res.getPlans());
                    }
                }
            }
        });
        manager.start();
    }

}
