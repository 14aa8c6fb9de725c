/*
 * Runs a text search and shows the results in a child PublicPlanMoreFragment tagged "search".
 * Pressing the keyboard search action with non-empty text replaces any previous result fragment.
 * Emptying the field, by typing or with the clear button, removes it. The fragment field tracks
 * the current result child and is recovered by tag after a state restore.
 */
package com.acme.timebox.where;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.acme.timebox.R;

/**
 * search page, shows the results of a search in a child fragment
 * 
 */
public class SearchPublicFargment extends Fragment implements
		View.OnClickListener {

	PublicPlanMoreFragment fragment;
	EditText searchEdit;
	
	TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Only a fully empty field removes the results; changing the field to other text keeps
			// the old results until the next search.
			if(s.length()==0){
				if(fragment!=null){
					getChildFragmentManager().beginTransaction().remove(fragment).commit();
					fragment=null;
				}
			}
			
		}
	};
	
	TextView.OnEditorActionListener actionListener  = new TextView.OnEditorActionListener() {
		
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if(actionId==EditorInfo.IME_ACTION_SEARCH){
				if(searchEdit.getText().length()>0){
					search(searchEdit.getText().toString());
				}				
				// The search action is consumed even when the field is empty, so nothing else
				// handles it.
				return true;
			}
			return false;
		}
	};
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
		searchEdit =(EditText) view.findViewById(R.id.title_search_text);
		searchEdit.addTextChangedListener(watcher);
		searchEdit.setOnEditorActionListener(actionListener);
		view.findViewById(R.id.message_view_continaer)
				.setVisibility(View.GONE);
		imgView.setImageResource(R.drawable.ic_back);
		imgView.setOnClickListener(this);
		view.findViewById(R.id.action_search_text_clear).setOnClickListener(this);
		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(savedInstanceState!=null){
			// Recovers the child that the manager restored, so later searches and clears act on
			// it.
			fragment = (PublicPlanMoreFragment) getChildFragmentManager().findFragmentByTag("search");
		}
		
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.action_menu) {
			getActivity().finish();
		} else if (v.getId() == R.id.action_search_text_clear) {
			// Setting empty text triggers afterTextChanged, which removes the result fragment.
			searchEdit.setText("");
		}
	}
	
	private void search(String searchText){
		FragmentTransaction ft =	getChildFragmentManager().beginTransaction();
		if(fragment!=null){
			// Removing the old child and adding the new one in the same transaction swaps the
			// results in a single commit.
			ft.remove(fragment);
		}
		PublicPlanMoreFragment temp = new PublicPlanMoreFragment();
		Bundle bundle = new Bundle();
		// Only searchText is passed, so the results open on the page chosen when TYPE is absent.
		bundle.putString("searchText", searchEdit.getText().toString());
		temp.setArguments(bundle);		
		ft.add(R.id.public_more_continer, temp, "search").commit();
		fragment=temp;
	}
}
