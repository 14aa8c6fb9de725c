/*
 * Shows the signed-in user's friend list from the server, keeps a local friend store in step with
 * it, and lets the user filter that store by typed text or jump to a letter from a side index.
 * onCreate builds the store and adapter, and onCreateView wires the views, shows a spinner and
 * calls getFriendList. A successful fetch fills the adapter, keeps the list in the friends field
 * and starts a background upsert into the store. Clearing the search restores that field. Tapping
 * a pending friend opens a confirm screen for result, and onActivityResult then drops or updates
 * that row.
 */
package com.acme.timebox.contacts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.acme.timebox.R;
import com.acme.timebox.TimeBoxApplication;
import com.acme.timebox.adapter.ContactsAdapter;
import com.acme.timebox.contacts.model.Friend;
import com.acme.timebox.contacts.provider.FriendInfoProvider;
import com.acme.timebox.net.http.HttpResponse;
import com.acme.timebox.net.http.RequestHelper;
import com.acme.timebox.net.http.SimpleHttpCallback;
import com.acme.timebox.utils.UserInfo;
import com.acme.timebox.view.SideBar;
import com.alibaba.fastjson.JSONObject;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * A simple {@link Fragment} subclass. Activities that contain this fragment must
 * implement the {@link OnFragmentInteractionListener} interface to handle
 * interaction events.
 */

public class FriendListFragment extends Fragment implements
		AdapterView.OnItemClickListener {

	/**
	 * Set from the host activity in onAttach and cleared in onDetach.
	 */
	private OnFragmentInteractionListener mListener;

	/**
	 * The fragment's ListView/GridView.
	 */
	private AbsListView mListView;

	/**
	 * The Adapter which will be used to populate the ListView/GridView with
	 * Views.
	 */
	private ContactsAdapter mAdapter;

	SideBar sidebar;

	/**
	 * The list container and spinner are swapped: the container is hidden while loading and shown
	 * once any callback of the friends request arrives.
	 */
	private View mListparent;
	private View mLoadingView;

	private EditText searchEditText;

	private TextView mEmptyView;

	/**
	 * Holds the list from the last successful fetch and is null before it; onSreach shows it again
	 * when the search text is empty.
	 */
	private List<Friend> friends;

	private FriendInfoProvider provider;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Built from the application instance, not the activity, before the superclass setup runs.
		provider = new FriendInfoProvider(TimeBoxApplication.getInstance());
		super.onCreate(savedInstanceState);
		mAdapter = new ContactsAdapter();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_friendlist_list,
				container, false);

		// Set the adapter
		mListView = (AbsListView) view.findViewById(android.R.id.list);
		mListparent = view.findViewById(R.id.list_container);
		mListparent.setVisibility(View.GONE);
		mLoadingView = view.findViewById(R.id.progressBar);
		mLoadingView.setVisibility(View.VISIBLE);
		mEmptyView = (TextView) view.findViewById(R.id.empty_text);
		// The empty view appears whenever the adapter has no rows; its text is switched between
		// the empty-list, load-failure and no-match messages.
		mListView.setEmptyView(mEmptyView);
		mListView.setAdapter(mAdapter);
		searchEditText = (EditText) view.findViewById(R.id.search_editText);
		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit, including deleting all text, reruns the search with the whole
				// current text.
				onSreach(s.toString());

			}
		});

		// Set OnItemClickListener so we can be notified on item clicks
		mListView.setOnItemClickListener(this);
		sidebar = (SideBar) view.findViewById(R.id.sidebar);
		sidebar.setTextView((TextView) view.findViewById(R.id.dialog));
		sidebar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				int position = mAdapter.getPositionForSection(s.charAt(0));
				// A value of -1 means no friend sits under that letter, so the list stays where it
				// is.
				if (position != -1) {
					mListView.setSelection(position);
				}

			}
		});
		// The fetch runs on each view creation, so a rebuilt view fetches again.
		getFriendList();
		return view;
	}

	/**
	 * Sends two requests keyed by the stored user id; only the friends request changes the UI.
	 */
	private void getFriendList() {
		// 获取朋友列表
		RequestHelper.getFriends(UserInfo.getUserId(getActivity()),
				new SimpleHttpCallback() {

					@Override
					public void onSuccess(String result) {
						super.onSuccess(result);
						JSONObject jsonObject = JSONObject.parseObject(result);
						// Expects a JSON object whose "friends" array maps element by element onto
						// Friend; the list is kept so clearing the search can restore it.
						friends = JSONObject.parseArray(jsonObject
								.getJSONArray("friends").toJSONString(),
								Friend.class);
						// The adapter, the field and the sync task all receive the same list
						// instance.
						mAdapter.setData(friends);

						// 更新通讯录
						new syncFriendToDateBase(friends).execute();
						// The spinner is hidden right after the sync task starts, without waiting
						// for it.
						mLoadingView.setVisibility(View.GONE);
						mListparent.setVisibility(View.VISIBLE);
						mEmptyView.setText(R.string.list_empty);
					}

					@Override
					public void onFailer(String failerMsg) {
						super.onFailer(failerMsg);
						// Failure and error show the same message; the adapter keeps whatever data
						// it already had.
						mLoadingView.setVisibility(View.GONE);
						mListparent.setVisibility(View.VISIBLE);
						mEmptyView.setText("获取数据失败");
					}

					@Override
					public void onError(HttpResponse response) {
						super.onError(response);
						mLoadingView.setVisibility(View.GONE);
						mListparent.setVisibility(View.VISIBLE);
						mEmptyView.setText("获取数据失败");
					}

				});

		// This result is handled only by the superclass callback.
		RequestHelper.hasConfirmendFriend(UserInfo.getUserId(getActivity()),
				new SimpleHttpCallback() {
					@Override
					public void onSuccess(String result) {
						super.onSuccess(result);

					}
				});
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails at attach time, with the host's name in the message, if the host lacks the
			// interface.
			mListener = (OnFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Friend friend = mAdapter.getItem(position);
		// Type 1 marks a friend awaiting confirmation; the row position goes along so the result
		// can address the same row under request code 1.
		if (friend.getType() == 1) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), AddFriendSubmitActivity.class);
			intent.putExtra("type", 1);
			intent.putExtra("friend", friend);
			intent.putExtra("position", position);
			startActivityForResult(intent, 1);
		} else {
			// Every other friend opens the detail screen, passing the adapter's row id as "id".
			Intent intent = new Intent();
			intent.setClass(getActivity(), FriendDetailActivity.class);
			intent.putExtra("friend", friend);
			intent.putExtra("id", id);
			startActivity(intent);
		}
	}

	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated to
	 * the activity and potentially other fragments contained in that activity.
	 */
	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(String id);
	}

	/**
	 * Upserts each fetched friend into the store off the main thread: it tries an update first and
	 * inserts only when no row was updated. For example, with 3 friends of whom 2 are already
	 * stored, this gives 2 updates and 1 insert.
	 */
	class syncFriendToDateBase extends AsyncTask<Void, Void, Void> {

		private List<Friend> friends;

		syncFriendToDateBase(List<Friend> friends) {
			this.friends = friends;
		}

		@Override
		protected Void doInBackground(Void... params) {
			for (int i = 0; i < friends.size(); i++) {
				Friend friend = friends.get(i);
				int count = provider.update(friend);
				if (count <= 0) {
					provider.insert(friend);
				}
			}
			return null;
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the confirm screen started from onItemClick uses request code 1.
		if (requestCode == 1) {
			if (resultCode == AddFriendSubmitActivity.RESULT_OK) {
				if (data != null) {
					// If "refuse" is true, the row at the returned position is dropped. Otherwise
					// the returned friend is marked confirmed (type 0), saved to the store, and
					// put back at its position when that is 0 or more.
					boolean refuse = data.getBooleanExtra("refuse", false);
					int position = data.getIntExtra("position", -1);
					if (refuse) {
						mAdapter.getdata().remove(position);
						mAdapter.notifyDataSetChanged();
					} else {
						Friend item = data.getParcelableExtra("friend");
						item.setType(0);
						provider.update(item);
						if (position >= 0) {
							mAdapter.getdata().set(position, item);

						}
						// Passes the adapter its own list again to redraw it with the replaced
						// item.
						mAdapter.setData(mAdapter.getdata());
					}
				}
			}
		}
	}

	/**
	 * A non-empty key searches the local store, not the server, and shows the matches. With zero
	 * matches it formats the no-match message around the key and colours the key. An empty key
	 * restores the fetched list.
	 */
	public void onSreach(String key) {
		if (!TextUtils.isEmpty(key)) {
			List<Friend> friends = provider.query(key, true);
			mAdapter.setData(friends);
			if (mAdapter.getCount() == 0) {
				String empty = getString(R.string.search_list_empty, key);
				SpannableString spannableS = new SpannableString(empty);
				// The span starts at the key's first occurrence in the formatted text. For
				// example, if that text were "No match for li", start would be 13 and the span
				// would cover 13 to 15.
				int start = empty.indexOf(key);
				spannableS.setSpan(new ForegroundColorSpan(
						Color.parseColor("#FF9021")), start, start
						+ key.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				mEmptyView.setText(spannableS);
			}
		} else {
			mAdapter.setData(friends);
			mEmptyView.setText(getString(R.string.list_empty));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page timing starts here and is ended in onPause under the same name.
		MobclickAgent.onPageStart("WoDeTongxunlu");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("WoDeTongxunlu");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
