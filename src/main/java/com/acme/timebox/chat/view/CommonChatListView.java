package com.acme.timebox.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * List of chat messages (lv_chat in the chat layout).
 */
public class CommonChatListView extends ListView {

	public CommonChatListView(Context context) {
		super(context);
	}

	public CommonChatListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CommonChatListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
