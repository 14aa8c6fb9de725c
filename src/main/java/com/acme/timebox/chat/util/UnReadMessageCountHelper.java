package com.acme.timebox.chat.util;

import android.view.View;
import android.widget.TextView;

import com.acme.timebox.chat.service.MsgInformation;
import com.acme.timebox.chat.service.MucManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the unread count (messages and notices) of chats on TextViews of a list. Each chat id has
 * a MucManager of its own; once its room is ready the count is asked for, and again whenever a
 * message arrives. A count of 0 hides the view.
 */
public class UnReadMessageCountHelper {

	private static final int TYPE_UNREAD_ALL = 4;

	private final Map<String, MucManager> mManagers = new HashMap<String, MucManager>();
	private final Map<String, Integer> mCounts = new HashMap<String, Integer>();
	/** The chat each view shows now; list rows are reused for other chats. */
	private final Map<TextView, String> mViews = new HashMap<TextView, String>();

	/**
	 * refresh asks the service again, for example after the chat was open: the chat screen had
	 * taken over the chat id's callback in MucService, so the manager is connected anew.
	 */
	public void bind2TextView(String chatId, TextView tv, boolean refresh) {
		mViews.put(tv, chatId);
		show(tv, mCounts.get(chatId));
		MucManager manager = mManagers.get(chatId);
		if (manager != null && refresh) {
			manager.unbind();
			manager = null;
		}
		if (manager == null) {
			manager = new MucManager(tv.getContext().getApplicationContext(), chatId, new CountCallback(chatId));
			mManagers.put(chatId, manager);
			manager.bind();
		}
	}

	public void destory() {
		for (MucManager manager : mManagers.values()) {
			manager.unbind();
		}
		mManagers.clear();
		mCounts.clear();
		mViews.clear();
	}

	private void show(TextView tv, Integer count) {
		if (count != null && count > 0) {
			tv.setText(String.valueOf(count));
			tv.setVisibility(View.VISIBLE);
		} else {
			tv.setVisibility(View.INVISIBLE);
		}
	}

	private class CountCallback implements MucManager.ChatCallback {
		private final String mChatId;

		CountCallback(String chatId) {
			mChatId = chatId;
		}

		private void askCount() {
			MucManager manager = mManagers.get(mChatId);
			if (manager != null) {
				manager.getCount(TYPE_UNREAD_ALL);
			}
		}

		@Override
		public void onCreateMultiChatResult(boolean ret) {
			if (ret) {
				askCount();
			}
		}

		@Override
		public void onRecvMessage(MsgInformation msg) {
			askCount();
		}

		@Override
		public void onCount(int type, int count) {
			if (type == TYPE_UNREAD_ALL) {
				mCounts.put(mChatId, count);
				for (Map.Entry<TextView, String> entry : mViews.entrySet()) {
					if (mChatId.equals(entry.getValue())) {
						show(entry.getKey(), count);
					}
				}
			}
		}

		@Override
		public void onConnected() {
		}

		@Override
		public void onDisconnected() {
		}

		@Override
		public void onSendState(String handle, int result) {
		}

		@Override
		public void onHistoryMessage(List<MsgInformation> msgs) {
		}

		@Override
		public void onHistoryBoard(List<MsgInformation> msgs) {
		}
	}
}
