/*
 * Hosts the city tree and the city search as two child fragments in a ViewFlipper, and finishes
 * the activity with the picked city. Typing switches to the search page (child 1) and forwards the
 * text; clearing the text returns to the tree (child 0). OK reads getDataCity from whichever page
 * is shown and returns it as "datacity"; back and cancel finish with RESULT_CANCELED. A custom
 * place arrives from MapActivity or SearchDataManager and is shown on the search page.
 */
package com.acme.timebox.plan.place;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.acme.timebox.MapActivity;
import com.acme.timebox.R;
import com.acme.timebox.protocol.data.DataCity;

public class SearchPlaceFragment extends Fragment implements View.OnClickListener {

    /**
     * Request code for MapActivity, matched in onActivityResult.
     */
    private static final int REQUEST_CUSTOM_PLACE = 10010;
    private ViewFlipper mViewFlipper;

    public SearchPlaceFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_search_place, container, false);
        mViewFlipper = (ViewFlipper) view.findViewById(R.id.view_flipper);

        view.findViewById(R.id.action_back).setOnClickListener(this);
        view.findViewById(R.id.action_ok).setOnClickListener(this);
        view.findViewById(R.id.action_cancel).setOnClickListener(this);
        view.findViewById(R.id.action_search_text_clear).setOnClickListener(this);

        EditText et = (EditText) view.findViewById(R.id.title_search_text);
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Show the search results while there is text, the city tree otherwise
                if (!TextUtils.isEmpty(s)) {
                    mViewFlipper.setDisplayedChild(1);
                    SearchCitiesFragment fragment = (SearchCitiesFragment) getChildFragmentManager().findFragmentById(R.id.fragment_search_cities);
                    // The search fragment must already exist in this layout. A new search starts
                    // on every text change.
                    fragment.setSearchText(s.toString());
                } else
                    mViewFlipper.setDisplayedChild(0);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        return view;
    }

    /**
     * Both child fragments' wait signals end here, so one child hiding the wait view also hides it
     * for the other.
     */
    public void setWaitVisibility(int visibility) {
        getView().findViewById(R.id.wait_view).setVisibility(visibility);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Wires both child fragments, found by their ids in this fragment's layout, to this
        // fragment's wait view and map launcher.
        initGetCitiesFragment();
        initSearchCitiesFragment();
    }

    private void initGetCitiesFragment() {

        GetCitiesFragment fragment = (GetCitiesFragment) getChildFragmentManager().findFragmentById(R.id.fragment_get_cities);
        fragment.setListener(new GetCitiesFragment.OnGetCitiesListener() {
            @Override
            public void onShowWait(boolean show) {
                setWaitVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void initSearchCitiesFragment() {
        SearchCitiesFragment fragment = (SearchCitiesFragment) getChildFragmentManager().findFragmentById(R.id.fragment_search_cities);
        fragment.setListener(new SearchCitiesFragment.OnSearchCitiesListener() {

            @Override
            public void onShowWait(boolean show) {
                setWaitVisibility(show ? View.VISIBLE : View.GONE);
            }

            @Override
            public void gotoMapActivity() {
                startMapActivity();
            }
        });
    }

    /**
     * Back and cancel both set RESULT_CANCELED, then hand over to the activity's back handling.
     */
    public void onButtonPressed() {
        getActivity().setResult(Activity.RESULT_CANCELED);
        getActivity().onBackPressed();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_back: {
                onButtonPressed();
                break;
            }
            case R.id.action_cancel: {
                onButtonPressed();
                break;
            }
            case R.id.action_ok:{
                onOkClick();
                break;
            }
            case R.id.action_search_text_clear:{
                onClearClick();
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for REQUEST_CUSTOM_PLACE is used. Its "datacity" extra replaces
        // the search results with that single city.
        if (Activity.RESULT_OK == resultCode) {
            if (REQUEST_CUSTOM_PLACE == requestCode) {
                SearchCitiesFragment fragment = (SearchCitiesFragment) getChildFragmentManager().findFragmentById(R.id.fragment_search_cities);

                DataCity dc = (DataCity) data.getSerializableExtra("datacity");
                fragment.update(dc);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A city left in SearchDataManager is shown each time the fragment resumes. onStop clears
        // it, so it is shown only until the fragment next stops.
        DataCity dc = SearchDataManager.getInstance().getCustomDataCity();
        if (dc != null) {
            SearchCitiesFragment fragment = (SearchCitiesFragment) getChildFragmentManager().findFragmentById(R.id.fragment_search_cities);
            fragment.update(dc);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        SearchDataManager.getInstance().setCustomDataCity(null);
    }

    private void startMapActivity() {
        // The map's search text comes from the msg label that setSearchText filled, not from the
        // edit box.
        TextView tv = (TextView) getView().findViewById(R.id.msg);

        String searchtext = tv.getText().toString();
        Intent intent = new Intent(getActivity(), MapActivity.class);
        intent.putExtra("searchtext", searchtext);
        intent.putExtra("searchtype", "");
        intent.putExtra("pointtype", 5);
        startActivityForResult(intent, REQUEST_CUSTOM_PLACE);
    }

    private void onClearClick() {
        EditText et = (EditText) getView().findViewById(R.id.title_search_text);
        et.setText("");
    }

    /**
     * The displayed flipper child decides the source: 0 is the city tree, anything else the search
     * list. dc is null if nothing was picked, and it is still returned with RESULT_OK.
     */
    private void onOkClick() {
        DataCity dc;
        if (mViewFlipper.getDisplayedChild() == 0) {
            GetCitiesFragment fragment = (GetCitiesFragment) getChildFragmentManager().findFragmentById(R.id.fragment_get_cities);
            dc = fragment.getDataCity();
        } else {
            SearchCitiesFragment fragment = (SearchCitiesFragment) getChildFragmentManager().findFragmentById(R.id.fragment_search_cities);
            dc = fragment.getDataCity();
        }

        Intent intent = new Intent();
        intent.putExtra("datacity", dc);

        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }
}
