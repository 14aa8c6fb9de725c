/*
 * Runs the discovery screen: a header with a message badge and a search entry above a
 * MainPublicPlanFragment child in list_container. The child reports message counts through
 * listener, which updates the badge. A broadcast with action "com.acme.timebox.msg.count.add"
 * raises the badge by one by parsing its current text. The receiver lives from onCreate to
 * onDestroy, and page analytics start in onResume and end in onPause. Without a login token, the
 * message icon shows a lock that opens LoginActivity instead of the message box.
 */
package com.acme.timebox.where;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.acme.timebox.MessageBoxActivity;
import com.acme.timebox.PublicSearchActivity;
import com.acme.timebox.R;
import com.acme.timebox.ab.util.AbLogUtil;
import com.acme.timebox.login.LoginActivity;
import com.acme.timebox.utils.UserInfo;
import com.umeng.analytics.MobclickAgent;

/**
 * 发现
 * 
 */
public class WhereFragment extends Fragment implements View.OnClickListener {

	private OnFragmentInteractionListener mListener;

	MainPublicPlanFragment fragment;
	private Button messageCount;
	private MainPublicPlanFragment.OnGetMessageCountListener listener = new MainPublicPlanFragment.OnGetMessageCountListener() {

		@Override
		public void onGetMessage(int count) {
			// A count of zero or less hides the badge and resets its text to "0", which the
			// receiver later reads as the base count.
			messageCount
					.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
			if (count > 0) {
				// Counts above 99 show "99+"; for example, 120 shows "99+" and 42 shows "42".
				messageCount.setText(count > 99 ? "99+" : String.valueOf(count));
			} else {
				messageCount.setText("0");
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registered here and unregistered in onDestroy, so the receiver is bound to this
		// fragment's whole lifetime.
		IntentFilter fiterFilter = new IntentFilter();
		fiterFilter.addAction("com.acme.timebox.msg.count.add");
		getActivity().registerReceiver(mMessageCountReceiver, fiterFilter);
		
	}

	@Override
	public void onResume(){
		
		super.onResume();   
		// Pairs with onPageEnd in onPause to bracket each visible period of this page.
		MobclickAgent.onPageStart("FaXianYe");
	}
	
	@Override
	public void onPause() {
		super.onPause();     
		MobclickAgent.onPageEnd("FaXianYe"); 
	}
	
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(mMessageCountReceiver);
	}

	private BroadcastReceiver mMessageCountReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (listener != null) {
				try {
					// Reads the badge text as the current count. "5" becomes 6 and the badge shows
					// "6". "99+" fails to parse, so the catch only logs and the badge stays
					// unchanged.
					String countStr = messageCount.getText().toString();
					int count = Integer.parseInt(countStr);
					listener.onGetMessage(++count);
					AbLogUtil.e(getActivity(), "msg count add=" + count);
				} catch (NumberFormatException e) {
					AbLogUtil.e(getActivity(), "message count  to int fail!");
				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_where, container, false);
		View messageView = root.findViewById(R.id.message_view_continaer);
		messageCount = (Button) messageView
				.findViewById(R.id.action_message_count);
		// An empty token means no login: the lock icon opens LoginActivity, the badge is hidden
		// and the message container gets no click handler.
		if (TextUtils.isEmpty(UserInfo.getToken(getActivity()))) {
			ImageView imageView = (ImageView) messageView
					.findViewById(R.id.action_message);
			imageView.setImageResource(R.drawable.ic_locked);
			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.setClass(getActivity(), LoginActivity.class);
					WhereFragment.this.startActivity(intent);
				}
			});
			messageCount.setVisibility(View.GONE);
		} else {
			// Logged-in users open MessageBoxActivity by tapping the message container.
			messageView.setOnClickListener(this);
		}
		root.findViewById(R.id.action_search).setOnClickListener(this);
		root.findViewById(R.id.title_search_text).setOnTouchListener(
				new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						boolean ret = false;
						if (event.getAction() == MotionEvent.ACTION_UP) {
							ret = true;
							Intent intent = new Intent();
							intent.setClass(getActivity(),
									PublicSearchActivity.class);
							WhereFragment.this.startActivity(intent);
						}
						return ret;
					}
				});
		return root;
	}

	public void onButtonPressed(Uri uri) {
		if (mListener != null) {
			mListener.onFragmentInteraction(uri);
		}
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Reuses a child that the child fragment manager already holds, such as after a restore;
		// otherwise a new one is created.
		if (fragment == null) {
			fragment = (MainPublicPlanFragment) this.getChildFragmentManager()
					.findFragmentById(R.id.list_container);
		}
		if (fragment == null) {
			fragment = new MainPublicPlanFragment();
		}
		// A restored child has no listener, so it is set on every call; the child is added only if
		// it is not already added.
		fragment.setMessageCountListener(listener);
		if (!fragment.isAdded()) {
			this.getChildFragmentManager().beginTransaction()
					.add(R.id.list_container, fragment).commit();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.message_view_continaer) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), MessageBoxActivity.class);
			WhereFragment.this.startActivity(intent);
		} else if (R.id.action_search == v.getId()
				|| v.getId() == R.id.title_search_text) {
			// Logs a search analytics event before opening PublicSearchActivity.
			MobclickAgent.onEvent(getActivity(), "sousuochaxun");
			Intent intent = new Intent();
			intent.setClass(getActivity(), PublicSearchActivity.class);
			this.startActivity(intent);
		}
	}

	/**
	 * Callback for interactions from this fragment.
	 */
	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(Uri uri);
	}

}
