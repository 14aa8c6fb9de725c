package com.acme.timebox.chat.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.acme.timebox.R;
import com.acme.timebox.chat.service.MsgInformation;
import com.acme.timebox.chat.util.ChatAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Chat screen skeleton: inflates the chat layout and holds the message list and the input bar
 * views. A subclass finds the views in initViews and wires them to itself in initEvents.
 */
public abstract class BaseChatFragment extends Fragment implements View.OnClickListener,
		View.OnTouchListener, AdapterView.OnItemClickListener {

	protected List<MsgInformation> messages = new ArrayList<MsgInformation>();
	protected ChatAdapter mAdapter;
	protected InputMethodManager mInputManager;

	protected CommonChatListView mLvCommonMsg;
	protected EmotionEditText mEmtMsg;
	protected Button mBtnMsgSend;
	protected ImageView mIvEmotion;
	protected ImageView mIvMedia;
	protected ImageView mIVVoiceInput;
	protected ImageView mIVTextInput;
	protected TextView mTVCreateVoiceBtn;
	protected FrameLayout mLayoutEmotion;
	protected FrameLayout mLayoutEmotionMedia;
	protected LinearLayout mLayoutMedia;
	protected View mLoPlusBarPic;
	protected View mLoPlusBarCarema;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.chat_fragment, container, false);
	}

	protected abstract void initViews();

	protected abstract void initEvents();
}
