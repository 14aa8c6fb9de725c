/*
 * Shows the results of a city text search as a list and returns the chosen city. setSearchText
 * resets the shared SearchCitiesManager, gives it the text and starts it. The listener registered
 * in onActivityCreated fills the adapter and toggles the no-result pane; onDestroyView removes it.
 * Tapping a row finishes the activity with that city. update shows one given city, such as a
 * custom place from the map. Through OnSearchCitiesListener the parent shows the wait view and
 * opens the map.
 */
package com.acme.timebox.plan.place;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.util.LongSparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.acme.timebox.R;
import com.acme.timebox.TimeBoxApplication;
import com.acme.timebox.protocol.data.DataCity;
import com.acme.timebox.protocol.manager.SearchCitiesManager;
import com.acme.timebox.utils.ToastUtil;

import java.util.ArrayList;

public class SearchCitiesFragment extends Fragment implements View.OnClickListener {

    private OnSearchCitiesListener mListener;

    public void setListener(OnSearchCitiesListener listener) {
        mListener = listener;
    }

    private ListView mListView;
    private SearchCityListAdapter mAdapter;
    /**
     * The city last tapped or passed to update. getDataCity returns it for the parent's OK button;
     * it is null until then.
     */
    private DataCity mSelectedDataCity;
    SparseBooleanArray mCheckStates;
    LongSparseArray<Integer> mCheckedIdStates;


    public SearchCitiesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new SearchCityListAdapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_cities, container, false);
        mListView = (ListView) view.findViewById(R.id.search_city_list_view);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each row carries its DataCity as the tag set in SearchCityListAdapter.getView,
                // so the city is read from the view, not from the position.
                DataCity dc = (DataCity) view.getTag();
                mSelectedDataCity = dc;
                Intent intent = new Intent();
                intent.putExtra("datacity", dc);

                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        });

        mListView.setAdapter(mAdapter);
        view.findViewById(R.id.action_create_custom_place).setOnClickListener(this);

        return view;
    }

    public DataCity getDataCity() {
        return mSelectedDataCity;
    }
    /**
     * 搜索的输入文字
     */
    public void setSearchText(String value) {
        // The wait view and the msg label are updated only when a listener is attached. The msg
        // label later supplies the map's search text. getView() must be non-null when this branch
        // runs.
        if (mListener != null) {
            mListener.onShowWait(true);
            TextView tv = (TextView) getView().findViewById(R.id.msg);
            tv.setText(value);
        }

        // This runs on every text change, so each keystroke resets the shared manager, sets the
        // new text and starts it, in that order.
        SearchCitiesManager.getInstance().reset();
        SearchCitiesManager.getInstance().setSearchText(value);
        SearchCitiesManager.getInstance().start();
    }
    
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The no-result pane stays hidden until the first response.
        getView().findViewById(R.id.search_cities_result_pane).setVisibility(View.GONE);
        SearchCitiesManager.getInstance().setListener(new SearchCitiesManager.OnSearchCitiesManagerListener() {
            @Override
            public void onUpdate(int stateCode, Object... data) {

                // A state code other than 200 is shown in a toast, but processing goes on with the
                // list in data[0].
                if (200 != stateCode) {
                    ToastUtil.show(TimeBoxApplication.getInstance(), "search cities state:" + stateCode);
                }
                // A null data array or a null list shows the no-result pane and keeps the
                // adapter's previous items. An empty list also shows the pane, but clears the
                // adapter.
                ArrayList<DataCity> list = (ArrayList) (data == null ? null : data[0]);
                if (list == null) {
                    getView().findViewById(R.id.search_cities_result_pane).setVisibility(View.VISIBLE);
                } else {
                    if (list.size() == 0) {
                        getView().findViewById(R.id.search_cities_result_pane).setVisibility(View.VISIBLE);
                    } else {
                        getView().findViewById(R.id.search_cities_result_pane).setVisibility(View.GONE);
                    }

                    mAdapter.update(list);
                }

                if (mListener != null)
                    mListener.onShowWait(false);
            }
        });
    }

    public void onButtonPressed(Uri uri) {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // a search answered after the screen is gone has no view to show it in
        SearchCitiesManager.getInstance().setListener(null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnSearchCitiesListener {
        void onShowWait(boolean show);
        void gotoMapActivity();
    }

    /**
     * Only the create-custom-place button is handled here; it asks the parent to open the map
     * activity.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_create_custom_place: {
                if (mListener != null)
                    mListener.gotoMapActivity();
                break;
            }
        }
    }

    /**
     * Replaces the results with the single city dc and selects it, so OK returns it. The list
     * built here always holds one element, so the no-result pane is hidden.
     */
    public void update(DataCity dc) {
        mSelectedDataCity = dc;

        ArrayList<DataCity> list = new ArrayList<>();
        list.add(dc);

        if (list.size() == 0) {
            getView().findViewById(R.id.search_cities_result_pane).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.search_cities_result_pane).setVisibility(View.GONE);
        }

        mAdapter.update(list);
    }
}
