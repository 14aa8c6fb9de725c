/*
 * Shows the user's trips in a grid and reopens the list after a trip's detail screen returns.
 * onCreate starts a load before the view exists. The reply refreshes the adapter only if the
 * fragment is attached and onCreateView has created the adapter. Tapping an item copies the
 * PersonalPlan into a DataPlan and starts TravelTreeViewActivity through the hosting activity with
 * request code 6001. onActivityResult reloads the list for that code. Each load uses a fresh
 * GetPersonalPlanListManager whose request takes this fragment's paging and filter values. The
 * request's JSON, however, writes its own fixed search and paging values.
 */
package com.acme.timebox.mytravel;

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
import com.acme.timebox.ab.util.AbLogUtil;
import com.acme.timebox.protocol.data.DataPlan;
import com.acme.timebox.where.GridViewAdapter;

/**
 * 我的旅行 Fragment
 */
public class PersonalGirdFragment extends Fragment
{
    /**
     * The trip detail screen is started with this code, and onActivityResult reloads only when a
     * result with this code comes back.
     */
    private static final int PERSON_TRAVEL_ITEM_REQUEST_CODE = 6001;

    protected GridView mGridView = null;
    protected GridViewAdapter mAdapter = null;
    /**
     * Copied into each request as the page size, with pageIndex as the page number, on every
     * getPersonalPlan call.
     */
    protected int limit = 15;
    protected int pageIndex = 0;
    /**
     * Sent to the server as the request's "type" field.
     */
    private int mediatype = 1;
    private int sorttype = 0;
    private String searchText;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The load starts before onCreateView. A reply that comes back while mAdapter is still
        // null is not applied.
        getPersonalPlan();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,@Nullable ViewGroup container,@Nullable Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_personal_plan,container,false);
        mGridView = (GridView)root.findViewById(R.id.gridView1);

        mAdapter = new GridViewAdapter(getActivity());
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(mAdapter != null){
                    // The cast requires the adapter to hold PersonalPlan items, which it gets from
                    // GetPersonalPlanResponse.getPlans().
                    PersonalPlan personalPlan = (PersonalPlan) mAdapter.getItem(position);
                    DataPlan dataPlan = new DataPlan();
                    dataPlan.setGoingid(personalPlan.getGoingid());
                    dataPlan.setAuthor(personalPlan.getAuthor());
                    dataPlan.setName(personalPlan.getName());
                    dataPlan.setFileid(personalPlan.getFileid());
                    dataPlan.setFile_status(personalPlan.getFile_status());
                    dataPlan.setDepart_time(personalPlan.getDeparttime());
                    dataPlan.setPlanpic(personalPlan.getTravelpic());
                    // Requires days to be an integer string. Jsontool stores a missing key as "",
                    // and Integer.parseInt rejects that with NumberFormatException.
                    dataPlan.setDay(Integer.parseInt(personalPlan.getDays()));
                    // Null for items that come from Jsontool, which never sets planid.
                    dataPlan.setPlanid(personalPlan.getPlanid());
                    dataPlan.setChoice(personalPlan.getChoice());
                    Intent mIntent = new Intent(getActivity(), TravelTreeViewActivity.class);
                    Bundle mBundle = new Bundle();
                    // TravelTreeViewActivity reads this DataPlan back from the "plan" extra when
                    // the user adds images.
                    mBundle.putSerializable("plan",dataPlan);
                    mIntent.putExtras(mBundle);
                    // The hosting activity starts the detail screen, so the reload below runs only
                    // if the result reaches this fragment with code 6001 unchanged.
                    getActivity().startActivityForResult(mIntent,PERSON_TRAVEL_ITEM_REQUEST_CODE);
                }
            }
        });

        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Logs every result, whatever its request code.
        AbLogUtil.e(this.getActivity(), "my travel notification changed!");
        if(requestCode == PERSON_TRAVEL_ITEM_REQUEST_CODE){
           // Reloads only once the view and adapter exist.
           if(mAdapter != null){
               getPersonalPlan();
           }

        }
    }
    /**
     * The filter setters affect only the next getPersonalPlan call.
     */
    void setMediatype(int mediatype) {
        this.mediatype = mediatype;
    }
    public void setSortType(int sortType){
        sorttype = sortType;
    }
    void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    protected  void onGetMessageCount(String messageCount)
    {
    }


    protected void getPersonalPlan()
    {
        // A fresh manager per call, so each load has its own request and callback.
        GetPersonalPlanListManager manager = GetPersonalPlanListManager.CreateInstance();
        GetPersonalPlanListRequest request = manager.getRequest();
        request.setPageCount(limit);
        request.setPageIndex(pageIndex);
        request.setType(mediatype);
        request.setSearchText(searchText);
        request.setSorttype(sorttype);
        manager.setListener(new GetPersonalPlanListManager.OnGetPersonalPlanListListener() {
            @Override
            public void onUpdate(int stateCode, Object... data) {
                // Replies with any other status leave the grid as it is.
                if (stateCode == 200) {

                    GetPersonalPlanResponse res = (GetPersonalPlanResponse) data[0];
                    // Skips the refresh when parsing gave no response, when the fragment is
                    // detached, or when the view is not yet created.
                    if(res != null && PersonalGirdFragment.this.getActivity() != null && mAdapter != null) {
                        mAdapter.refreshData(res.getPlans());
                    }
                }
            }
        });
        manager.start();
    }


}
