package com.acme.timebox.chat.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.acme.timebox.R;
import com.acme.timebox.chat.service.MsgInformation;
import com.acme.timebox.chat.service.MucManager;
import com.acme.timebox.protocol.data.DataPlan;

import java.util.List;

/**
 * Group chat of the plan given as argument "plan": a chat tab (MutilChatFragment) and a notice
 * board tab (NotificationFragment). MucService keeps one callback per chat id, so this fragment
 * owns the chat's only MucManager and passes every callback on to both tabs.
 */
public class ChatHolderFragment extends Fragment implements MucManager.ChatCallback, View.OnClickListener {

	private static final String TAG_CHAT = "chat";
	private static final String TAG_BOARD = "board";

	private MucManager mMucManager;
	private MutilChatFragment mChatFragment;
	private NotificationFragment mNotificationFragment;
	private boolean mShowBoard;
	private View mTabChat;
	private View mTabBoard;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DataPlan plan = (DataPlan) getArguments().getSerializable("plan");
		mMucManager = new MucManager(getActivity().getApplicationContext(), plan.getChat_id().trim(), this);
		// The tabs exist from here on, so no callback of the manager is lost; they are added to
		// the view in onActivityCreated.
		mChatFragment = new MutilChatFragment();
		mChatFragment.setArguments(getArguments());
		mChatFragment.setMucManager(mMucManager);
		mNotificationFragment = new NotificationFragment();
		mNotificationFragment.setArguments(getArguments());
		mNotificationFragment.setMucManager(mMucManager);
		mMucManager.bind();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.chat_holder, container, false);
		mTabChat = view.findViewById(R.id.tv_chat_holder_chat);
		mTabBoard = view.findViewById(R.id.tv_chat_holder_board);
		mTabChat.setOnClickListener(this);
		mTabBoard.setOnClickListener(this);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The tabs may already be there: restored by the fragment manager (those take the place
		// of the ones made in onCreate), or kept while only this view was recreated.
		FragmentManager fm = getChildFragmentManager();
		MutilChatFragment chat = (MutilChatFragment) fm.findFragmentByTag(TAG_CHAT);
		if (chat == null) {
			fm.beginTransaction().add(R.id.fl_chat_holder, mChatFragment, TAG_CHAT)
					.add(R.id.fl_chat_holder, mNotificationFragment, TAG_BOARD).commit();
		} else if (chat != mChatFragment) {
			mChatFragment = chat;
			mChatFragment.setMucManager(mMucManager);
			mNotificationFragment = (NotificationFragment) fm.findFragmentByTag(TAG_BOARD);
			mNotificationFragment.setMucManager(mMucManager);
		}
		// A separate transaction: hiding calls onHiddenChanged, which needs the tab attached.
		showTab(mShowBoard);
	}

	@Override
	public void onClick(View v) {
		showTab(v == mTabBoard);
	}

	/**
	 * Shows one tab and hides the other. What the shown tab lists counts as read now; the hidden one
	 * stops watching the keyboard and, with its user visible hint off, marks nothing read.
	 */
	private void showTab(boolean board) {
		mShowBoard = board;
		getChildFragmentManager().beginTransaction().hide(board ? mChatFragment : mNotificationFragment)
				.show(board ? mNotificationFragment : mChatFragment).commit();
		mChatFragment.setUserVisibleHint(!board);
		mNotificationFragment.setUserVisibleHint(board);
		mTabChat.setSelected(!board);
		mTabBoard.setSelected(board);
		if (board) {
			mMucManager.setBoardRead();
		} else {
			mMucManager.setMessageRead();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		mMucManager.focus(true);
	}

	@Override
	public void onPause() {
		super.onPause();
		mMucManager.focus(false);
		// The screen that comes back (the plan list) registers its own callback for this chat id
		// before this one is destroyed, so the callback is dropped now, not in onDestroy.
		if (getActivity().isFinishing()) {
			mMucManager.unbind();
		}
	}

	@Override
	public void onDestroy() {
		mMucManager.unbind();
		super.onDestroy();
	}

	@Override
	public void onConnected() {
		mChatFragment.onConnected();
		mNotificationFragment.onConnected();
	}

	@Override
	public void onDisconnected() {
		mChatFragment.onDisconnected();
		mNotificationFragment.onDisconnected();
	}

	@Override
	public void onRecvMessage(MsgInformation msg) {
		mChatFragment.onRecvMessage(msg);
		mNotificationFragment.onRecvMessage(msg);
	}

	@Override
	public void onSendState(String handle, int result) {
		mChatFragment.onSendState(handle, result);
		mNotificationFragment.onSendState(handle, result);
	}

	@Override
	public void onHistoryMessage(List<MsgInformation> msgs) {
		mChatFragment.onHistoryMessage(msgs);
		mNotificationFragment.onHistoryMessage(msgs);
	}

	@Override
	public void onHistoryBoard(List<MsgInformation> msgs) {
		mChatFragment.onHistoryBoard(msgs);
		mNotificationFragment.onHistoryBoard(msgs);
	}

	@Override
	public void onCount(int type, int count) {
		mChatFragment.onCount(type, count);
		mNotificationFragment.onCount(type, count);
	}

	@Override
	public void onCreateMultiChatResult(boolean ret) {
		mChatFragment.onCreateMultiChatResult(ret);
		mNotificationFragment.onCreateMultiChatResult(ret);
	}
}
