/*
 * Runs the group chat screen for one plan, showing a message list, a pinned board message, and
 * text, emotion, picture and voice input. MucManager callbacks only post to handler; handler
 * changes the shared messages list, refreshes the adapter and updates the board header. History
 * paging goes from onRefresh to getCount(0), then onCount, then getHistoryMessages(mMessageOffset,
 * 30), then onHistoryMessage, which prepends the page and advances mMessageOffset. Each outgoing
 * message is shown at once through onRecvMessage and tracked by its send handle until onSendState
 * reports the result. setMucManager is expected before onCreate, because onCreate passes
 * mMucManager to the ChatAdapter and later callbacks dereference it.
 */
package com.acme.timebox.chat.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.acme.timebox.R;
import com.acme.timebox.TimeBoxApplication;
import com.acme.timebox.chat.imageloade.ImageResizer;
import com.acme.timebox.chat.service.MsgInformation;
import com.acme.timebox.chat.service.MucManager;
import com.acme.timebox.chat.service.StatedMsgInformation;
import com.acme.timebox.chat.util.BitmapUtil;
import com.acme.timebox.chat.util.ChatAdapter;
import com.acme.timebox.chat.util.FaceEmotionMap;
import com.acme.timebox.chat.util.SoundUtil;
import com.acme.timebox.chat.util.TextSpannableUtils;
import com.acme.timebox.chat.util.TimeUtil;
import com.acme.timebox.chat.util.ToastUtils;
import com.acme.timebox.protocol.data.DataPlan;
import com.acme.timebox.utils.UserInfo;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Serves as the MucManager callback, the swipe-refresh listener and the emotion panel's listener;
 * clicks and touches reach it through the onClick and onTouch overrides below.
 */
public class MutilChatFragment extends BaseChatFragment implements
		SwipeRefreshLayout.OnRefreshListener, MucManager.ChatCallback, EmotionFragment.onAddEmotionListener {

	private final String TAG = MutilChatFragment.class.getSimpleName();
	/**
	 * Handler message codes, each handled by one case in handleMessage below.
	 */
	private final int UPDATE_LISTVIEW_FLAG = 10;
	private final int UPDATE_HISTORY_LISTVIEW_FLAG = 11;
	private final int UPDATE_BORAD = 12;
	private final int STOP_REFRESH = 13;
	private final int UPDATE_SEND_MESSAGE = 14;
	private int page = 1;
	private int maxPage = 10;
	private long sendRowid = 0;
	/**
	 * Page size for every history request, including the first load after the room is created.
	 */
	private final int mMessageLimt = 30;

	private SwipeRefreshLayout mRfLayout;// 下拉刷新

	ArrayList<String> affiliates = new ArrayList<String>();
	/**
	 * Own outgoing messages keyed by the handle MucManager returned, kept until onSendState
	 * delivers their result so the row can be updated in place.
	 */
	HashMap<String, StatedMsgInformation> statedMsgInformations = new HashMap<String, StatedMsgInformation>();

	private boolean isActivityEnd = false;
	private DataPlan mCurrentDP = null;

	private MucManager mMucManager;//管理类

	/**
	 * Count of messages loaded so far, used as the offset of the next history request; both single
	 * appended messages and prepended pages raise it.
	 */
	private int mMessageOffset;//保存刷新到的最后的消息条数
	/**
	 * Set when the input field is tapped; the layout listener consumes it once so that the layout
	 * pass after the tap does not clear focus.
	 */
	private boolean mIsInput;// 是否正在输入标志位
	/**
	 * List and board changes all pass through this handler, so views are touched only on the
	 * thread the fragment was built on.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_LISTVIEW_FLAG:
				refreshAdapter();
				break;
			case UPDATE_HISTORY_LISTVIEW_FLAG:
				int selection;
				// A single object is a live or locally sent message and goes at the end; a
				// collection is an older page and goes at the front.
				if (msg.obj instanceof MsgInformation) {
					MsgInformation item = (MsgInformation) msg.obj;
					messages.add(item);
					mMessageOffset++;
					// With 30 rows loaded, mMessageOffset becomes 31 and the list is moved to
					// position 32.
					selection = mMessageOffset + 1;

				} else {
					@SuppressWarnings("unchecked")
					Collection<? extends MsgInformation> datalist = (Collection<MsgInformation>) msg.obj;
					// Prepending pushes every existing row down by the page size, so selecting
					// datalist.size() keeps the row that was on top before the pull in view; after
					// a page of 30, the old first row is index 30.
					messages.addAll(0, datalist);
					selection = datalist.size();
					mMessageOffset += datalist.size();
				}

				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}

				if (mLvCommonMsg != null) {
					mLvCommonMsg.setSelection(selection);
				}

				if (mRfLayout != null && mRfLayout.isRefreshing()) {
					mRfLayout.setRefreshing(false);
				}

				break;
			case UPDATE_BORAD:
				refreshBoard();

				break;
			case STOP_REFRESH:
				if (mRfLayout != null && mRfLayout.isRefreshing()) {
					mRfLayout.setRefreshing(false);
				}
				break;
			case UPDATE_SEND_MESSAGE:
				// obj is the send handle passed from onSendState; a handle with no stored entry is
				// ignored.
				StatedMsgInformation smsg = statedMsgInformations.get(msg.obj
						.toString());
				if (smsg != null) {
					// Any result other than 1 marks the message failed (-1); the entry is then
					// dropped, so a later report for the same handle does nothing.
					smsg.setSendState(msg.arg1 == 1 ? 1 : -1);
					statedMsgInformations.remove(msg.obj.toString());
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
				}
			default:
				break;
			}

		}

	};
	ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		// 80dp in pixels; a gap larger than this between the window root and the content view is
		// treated as the soft keyboard being open.
		int height = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 80, TimeBoxApplication
						.getInstance().getResources().getDisplayMetrics());;

		@Override
		public void onGlobalLayout() {
			if (getActivity() != null) {
				View activityRootView = getActivity().findViewById(
						android.R.id.content);
				// The content view shrinks when the keyboard opens, so the gap grows; at density
				// 2, 80dp is 160px, and a 600px gap counts as open.
				int heightDiff = activityRootView.getRootView().getHeight()
						- activityRootView.getHeight();
				if (heightDiff > height) {
					// The keyboard opened while the field was unfocused, so the list scrolls to
					// the bottom and focus moves to the field.
					if (!mEmtMsg.isFocused()) {
						mLvCommonMsg.setSelection(mAdapter.getCount() + 1);
						mEmtMsg.requestFocus();
					}

				} else {
					if (mIsInput) {// 正在输入时，不切换，否则会关闭表情窗口
						mIsInput = false;
					} else {
						// The keyboard closed while the emotion pane is hidden; dropping focus
						// lets judgeEdTextFocus swap the send button back to the media icon.
						if (mEmtMsg.isFocused() && !mLayoutEmotion.isShown()) {// 键盘刚关闭时
							mEmtMsg.clearFocus();
							mLvCommonMsg.setSelection(mAdapter.getCount() + 1);
						}
					}
				}
			}
		}
	};
	SimpleDateFormat format = new SimpleDateFormat("HH:mm yyyy.MM.dd",
			Locale.getDefault());

	@SuppressLint("NewApi")
	@Override
	public void onHiddenChanged(boolean hidden) {
		// Keyboard tracking runs only while the fragment is visible: the listener is detached when
		// hidden and attached again when shown.
		View activityRootView = getActivity().findViewById(android.R.id.content);
		if (isHidden()) {
			// removeOnGlobalLayoutListener exists only from API 16; older levels use the
			// deprecated name.
			if (Build.VERSION.SDK_INT >= 16) {
				activityRootView
						.getViewTreeObserver()
						.removeOnGlobalLayoutListener(onGlobalLayoutListener);
			}else{
				activityRootView
				.getViewTreeObserver()
				.removeGlobalOnLayoutListener(onGlobalLayoutListener);
			}
			
		} else {
			activityRootView
					.getViewTreeObserver()
					.addOnGlobalLayoutListener(onGlobalLayoutListener);
		}
	}

	/**
	 * Needed before onCreate, which passes the manager to the ChatAdapter, and before any callback
	 * or click that uses it.
	 */
	void setMucManager(MucManager mucManager) {
		mMucManager = mucManager;
	}

	@Override
	public void onConnected() {

	}

	@Override
	public void onDisconnected() {

	}

	@Override
	public void onCreateMultiChatResult(boolean ret) {//创建多人会话后加载历史消息
		if (ret == true) {
			mMucManager.getHistoryMessages(mMessageOffset, mMessageLimt);
		}
	}
	
	/**
	 * Latest board message shown in the header; null hides the header.
	 */
	private MsgInformation mBoardMsg;
	@Override
	public void onRecvMessage(MsgInformation msg) {
		Log.d("MucManager", "MultiChatActivity onRecvMessage:");

		// Own outgoing messages with a non-empty handle are remembered so onSendState can find
		// them; messages without a handle already carry the failed state.
		if (msg instanceof StatedMsgInformation) {
			StatedMsgInformation smsgInformation = (StatedMsgInformation) msg;
			if (!TextUtils.isEmpty(smsgInformation.getHandle())) {
				statedMsgInformations.put(smsgInformation.getHandle(),
						smsgInformation);
			}
		}
		// Board messages only replace the header and are never added to the list.
		if (msg.getType() == MsgInformation.CONTENT_TYPE_BOARD) {// 公告
			mBoardMsg = msg;
			handler.sendEmptyMessage(UPDATE_BORAD);
		} else {
			// Relies on MsgInformation equality to skip a message that is already listed.
			if (!messages.contains(msg)) {
				Message Hmsg = handler.obtainMessage();
				Hmsg.what = UPDATE_HISTORY_LISTVIEW_FLAG;
				Hmsg.obj = msg;
				handler.sendMessage(Hmsg);
			}

			// Messages count as read only while this fragment is the visible page.
			if (getUserVisibleHint()) {
				mMucManager.setMessageRead();
			}

		}
	}

	@Override
	public void onHistoryMessage(List<MsgInformation> msglist) {
		Log.d("MucManager", "MultiChatActivity onHistoryMessage:");
		// A null or empty page means nothing older was returned, so only the refresh spinner is
		// stopped.
		if (msglist != null && msglist.size() > 0) {
			Message msg = handler.obtainMessage();
			msg.what = UPDATE_HISTORY_LISTVIEW_FLAG;
			msg.arg1 = msglist.size() + 1;
			msg.obj = msglist;
			handler.sendMessage(msg);

			if (getUserVisibleHint()) {
				mMucManager.setMessageRead();
			}

		} else {
			Message msg = handler.obtainMessage();
			msg.what = STOP_REFRESH;
			handler.sendMessage(msg);
		}

	}
	@Override
	public void onHistoryBoard(List<MsgInformation> msgs){//历史公告
		// A board that arrived live is kept; history supplies one only when none is set yet,
		// taking the first entry.
		if(mBoardMsg==null){
			if (msgs != null && msgs.size() > 0) {				
				mBoardMsg = msgs.get(0);
				handler.sendEmptyMessage(UPDATE_BORAD);
				for(MsgInformation msg: msgs){
					Log.d("MucManager", "MultiChatActivity onHistoryBoard:" + msg.toString());
				}
			}
			if(getUserVisibleHint() && mMucManager!=null){
				mMucManager.setMessageRead();
			}
		}else{
			return ;
		}
		
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the camera output path so the capture result can still be found if the activity
		// was recreated while the camera ran.
		if (savedInstanceState != null && savedInstanceState.getString("tempFile") != null) {
			tempFile = new File(savedInstanceState.getString("tempFile"));
		}
		// The adapter check makes this setup run once per instance, even if onCreate is reached
		// again.
		if(mAdapter==null){
			mAdapter = new ChatAdapter(getActivity(), messages, mMucManager);
			// The plan argument is required; its trimmed chat id keys both the page store and the
			// handler registry.
			mCurrentDP = (DataPlan) getArguments().getSerializable("plan");
			mInputManager = (InputMethodManager) getActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			// Reads the stored page for this chat, or seeds the store with 1 when the chat has
			// none.
			if (TimeBoxApplication.mUsrChatMsgPage.get(mCurrentDP.getChat_id().trim()) == null) {
				TimeBoxApplication.mUsrChatMsgPage.put(mCurrentDP.getChat_id().trim(), page);
			} else {
				page = Integer.valueOf(TimeBoxApplication.mUsrChatMsgPage.get(mCurrentDP
						.getChat_id().trim()));
			}
			// Lets other app code reach this chat's handler by chat id; onDestroy removes it under
			// the same key.
			TimeBoxApplication.putHandler(mCurrentDP.getChat_id().trim(), handler);
			
			mSoundUtil = SoundUtil.getInstance();
			// Vertical distance, 100dp in pixels, that a finger must move above the voice button
			// to cancel a recording.
			mCancleDistance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());//取消发送时，手指偏差100dp
		}
		
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViews();
		initEvents();

		// After recreation, or when the view is built again, the child fragment manager still holds
		// EmotionFragment. Adding it again would stack a second copy in the same container.
		if (getChildFragmentManager().findFragmentById(R.id.ll_chat_face) == null) {
			EmotionFragment emotionFragment = new EmotionFragment();
			emotionFragment.setOnAddEmotionListener(MutilChatFragment.this);
			getChildFragmentManager().beginTransaction()
					.add(R.id.ll_chat_face, emotionFragment).commit();// fragment嵌套fragment
		}

	}

	/**
	 * Looks up views through getView(), so it only works once the view exists; initViews runs from
	 * onActivityCreated, when it does.
	 */
	private View findViewById(int id) {
		return getView().findViewById(id);
	}

	@Override
	protected void initViews() {
		mIVVoiceInput = (ImageView) findViewById(R.id.iv_chat_voice);
		mIVTextInput = (ImageView) findViewById(R.id.ib_chat_input_text);
		mTVCreateVoiceBtn = (TextView) findViewById(R.id.tv_chatmain_press_voice);
		mLayoutEmotionMedia = (FrameLayout) findViewById(R.id.fl_emotion_media);
		mLoPlusBarPic = findViewById(R.id.include_chat_plus_pic);
		mLoPlusBarCarema = findViewById(R.id.include_chat_plus_camera);

		mRfLayout = (SwipeRefreshLayout) findViewById(R.id.srfl_chat);
		mRfLayout.setColorScheme(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);

		mBtnMsgSend = (Button) findViewById(R.id.btn_chat_send);
		mEmtMsg = (EmotionEditText) findViewById(R.id.et_chat_msg);
		mIvEmotion = (ImageView) findViewById(R.id.iv_chat_biaoqing);
		mIvMedia = (ImageView) findViewById(R.id.iv_chat_media);
		mLvCommonMsg = (CommonChatListView) findViewById(R.id.lv_chat);
		mLayoutEmotionMedia.setVisibility(View.GONE);
		mLayoutEmotion = (FrameLayout) findViewById(R.id.ll_chat_face);
		mLayoutMedia = (LinearLayout) findViewById(R.id.ll_chat_plusbar);

		// The send button replaces the media icon only while the input field has focus.
		mEmtMsg.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				judgeEdTextFocus();
			}
		});

		loadImage();

		Log.d("MutilChatActivity", "TS~~~~~~~~~~initViews   messages = "
				+ messages);
		// The adapter built in onCreate is reused, so messages already loaded survive a rebuild of
		// the view.
		mLvCommonMsg.setAdapter(mAdapter);

		mBoardLayout = findViewById(R.id.board_layout);
		refreshBoard();

		//监听键盘高度
		View activityRootView = getActivity().findViewById(android.R.id.content);
		// Starts keyboard detection; onHiddenChanged and onDestroyView detach this same listener.
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
				onGlobalLayoutListener);
		
		// Binds the popup views that the voice button's touch listener, attached next, shows and
		// hides.
		initRecorderView();//添加的语音输入框
		mTvVoicePreeListener();//语音输入监听

	}

	private View mBoardLayout;

	@TargetApi(11)
	private void refreshBoard() {
		// Does nothing until initViews has bound the header, so a board message that arrives
		// earlier is only stored in mBoardMsg; initViews then calls this again.
		if (mBoardLayout!=null) {
			if (mBoardMsg == null) {
				mBoardLayout.setVisibility(View.GONE);
			} else {
				mBoardLayout.setVisibility(View.VISIBLE);
				// Above API 10, the second child is switched to layer type 1, the software layer.
				if (Build.VERSION.SDK_INT > 10) {
					((ViewGroup) mBoardLayout).getChildAt(1).setLayerType(1,
							null);
				}
				((TextView) mBoardLayout.findViewById(R.id.time)).setText(toSpannableStr(mBoardMsg.getTime()));
				((TextView) mBoardLayout.findViewById(R.id.content))
						.setText(TextSpannableUtils.replace(mBoardMsg.getContent(), TimeBoxApplication.getInstance()));
			}
		}

	}

	/**
	 * 时间格式化
	 */
	private SpannableString toSpannableStr(long time) {
		// Splits the "HH:mm yyyy.MM.dd" text at its space into two lines, and the spans cover only
		// the first line, making the time 20dip and black; the break sits at index 5, so
		// characters 0 to 4 get the spans.
		String dayTimeStr = format.format(new Date(time));
		dayTimeStr = dayTimeStr.replace(" ", "\r\n");
		SpannableString spannableString = new SpannableString(dayTimeStr);
		spannableString.setSpan(new AbsoluteSizeSpan(20, true), 0,
				dayTimeStr.indexOf("\r\n"),
				Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		int color = Color.BLACK;
		spannableString.setSpan(new ForegroundColorSpan(color), 0,
				dayTimeStr.indexOf("\r\n"),
				Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		return spannableString;
	}

	private void judgeEdTextFocus() {
		// A focused field shows the send button; otherwise the media button takes its place.
		if (mEmtMsg.hasFocus()) {
			mIvMedia.setVisibility(View.GONE);
			mBtnMsgSend.setVisibility(View.VISIBLE);
		} else {
			mIvMedia.setVisibility(View.VISIBLE);
			mBtnMsgSend.setVisibility(View.GONE);
		}
	}

	private Bitmap getBitmap(String key, int res) {
		// Uses the application's soft-reference cache, so each icon is decoded once at up to 50 by
		// 50 and can be reclaimed under memory pressure.
		SoftReference<Bitmap> soft = TimeBoxApplication.getTimeBoxApplication().mSendbarCache.get(key);
		Bitmap bitmap;
		if (soft == null) {
			bitmap = ImageResizer.decodeSampledBitmapFromResource(
					getResources(), res, 50, 50);
			soft = new SoftReference<Bitmap>(bitmap);
			TimeBoxApplication.getTimeBoxApplication().mSendbarCache.put(key, soft);
		} else {
			bitmap = soft.get();
		}

		return bitmap;
	}

	private void loadImage() {
	}

	@Override
	protected void initEvents() {
		// onClick and onTouch dispatch on the view id; a registered view with no matching case,
		// such as the voice button, does nothing there, and the voice button does its work in its
		// own touch listener.
		mRfLayout.setOnRefreshListener(this);
		mBtnMsgSend.setOnClickListener(this);
		mIvEmotion.setOnClickListener(this);
		mEmtMsg.setOnTouchListener(this);
		mLvCommonMsg.setOnTouchListener(this);
		mIvMedia.setOnClickListener(this);
		mLoPlusBarPic.setOnClickListener(this);
		mLoPlusBarCarema.setOnClickListener(this);
		mTVCreateVoiceBtn.setOnClickListener(this);
		mIVTextInput.setOnClickListener(this);
		mIVVoiceInput.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// mLayoutEmotionMedia holds both the emotion pane and the media pane; each branch picks
		// which pane is visible or closes the panel.
		switch (v.getId()) {
		// Back to text mode: the voice-press area hides, and the field, the emotion icon and the
		// voice icon return.
		case R.id.ib_chat_input_text:
			mIVTextInput.setVisibility(View.GONE);
			mTVCreateVoiceBtn.setVisibility(View.GONE);
			mIVVoiceInput.setVisibility(View.VISIBLE);
			mEmtMsg.setVisibility(View.VISIBLE);
			mIvEmotion.setVisibility(View.VISIBLE);

			break;
		case R.id.iv_chat_voice:
			// Switching to voice mode closes the panel if the emotion pane is open; an open media
			// pane is swapped for the emotion pane.
			if (mLayoutEmotionMedia.isShown()) {
				if (mLayoutEmotion.isShown()) {
					mLayoutEmotionMedia.setVisibility(View.GONE);
				} else {
					mLayoutMedia.setVisibility(View.GONE);
					mLayoutEmotion.setVisibility(View.VISIBLE);
				}

			}

			mIVVoiceInput.setVisibility(View.GONE);
			mEmtMsg.setVisibility(View.GONE);
			mIvEmotion.setVisibility(View.GONE);
			mIVTextInput.setVisibility(View.VISIBLE);
			mTVCreateVoiceBtn.setVisibility(View.VISIBLE);
			break;
		case R.id.iv_chat_biaoqing:
			// With emotions showing, the panel closes; with media showing, it switches to
			// emotions; with the panel closed, it hides the keyboard, scrolls to the bottom and
			// opens the emotion pane.
			if (mLayoutEmotionMedia.isShown()) {
				if (mLayoutEmotion.isShown()) {
					mLayoutEmotionMedia.setVisibility(View.GONE);
					mEmtMsg.clearFocus();
				} else {
					mLayoutMedia.setVisibility(View.GONE);
					mLayoutEmotion.setVisibility(View.VISIBLE);
					mEmtMsg.requestFocus();
				}

			} else {
				mLayoutMedia.setVisibility(View.GONE);
				mLvCommonMsg.setSelection(messages.size() + 1);// 滑到底部
				mInputManager.hideSoftInputFromWindow(
						mEmtMsg.getWindowToken(), 0);
				// 显示隐藏控件
				mLayoutEmotion.setVisibility(View.VISIBLE);
				mLayoutEmotionMedia.setVisibility(View.VISIBLE);
				mEmtMsg.requestFocus();
			}

			break;

		case R.id.iv_chat_media:
			// Toggles the media pane in the same way, then forces text mode.
			if (mLayoutEmotionMedia.isShown()) {
				if (mLayoutEmotion.isShown()) {
					mLayoutEmotion.setVisibility(View.GONE);
					mLayoutMedia.setVisibility(View.VISIBLE);
				} else {
					mLayoutEmotionMedia.setVisibility(View.GONE);
				}

			} else {
				mLayoutEmotion.setVisibility(View.GONE);
				mLvCommonMsg.setSelection(messages.size() + 1);// 滑到底部
				mInputManager.hideSoftInputFromWindow(
						mEmtMsg.getWindowToken(), 0);
				// 显示隐藏控件
				mLayoutEmotionMedia.setVisibility(View.VISIBLE);
				mLayoutMedia.setVisibility(View.VISIBLE);
				mIvEmotion.setVisibility(View.VISIBLE);
			}

			mIVTextInput.setVisibility(View.GONE);
			mTVCreateVoiceBtn.setVisibility(View.GONE);
			mIVVoiceInput.setVisibility(View.VISIBLE);
			mEmtMsg.setVisibility(View.VISIBLE);
			break;
		case R.id.btn_chat_send:
			// Only an exactly empty string is rejected; whitespace-only text is still sent.
			if ("".equals(mEmtMsg.getText().toString())) {// 消息不能为空
				Toast.makeText(TimeBoxApplication.getInstance(), "先输入信息",
						Toast.LENGTH_SHORT).show();
			} else {
				prevMsg = mEmtMsg.getText().toString();
				mEmtMsg.setText("");
				// The returned handle identifies the message in onSendState; an empty handle
				// starts the local copy in state -1.
				String handler = mMucManager.sendText(prevMsg);
				// The sixth argument is 1 here, 2 for pictures and 3 for voice; the fifth is 0
				// when the plan type is "0" and 1 otherwise.
				StatedMsgInformation msg = new StatedMsgInformation(
						System.currentTimeMillis(),
						UserInfo.getNickName(TimeBoxApplication.getInstance()),
						"",
						UserInfo.getIconUrl(TimeBoxApplication.getInstance()),
						"0".equals(mCurrentDP.getType()) ? 0 : 1, 1, 1,
						prevMsg, 0, 1);
				msg.setHandle(handler);
				msg.setSendState(TextUtils.isEmpty(handler) ? -1 : 1);
				// Routing through onRecvMessage shows the message at once and registers its
				// handle.
				onRecvMessage(msg);
				Log.d("MutliChatActivity", "TS~~~~ send  prevMsg = " + prevMsg);
			}

			break;
		case R.id.include_chat_plus_pic:
			// Request code 0 is the gallery pick, handled in onActivityResult.
			Intent picture = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(picture, 0);
			break;
		case R.id.include_chat_plus_camera:
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// Timestamped file in the external cache dir; with EXTRA_OUTPUT the camera writes the
			// photo there, and onSaveInstanceState keeps the path.
			tempFile = new File(TimeBoxApplication.getInstance() // 拍照当前地址
					.getExternalCacheDir(), System.currentTimeMillis() + ".jpg");
			if (tempFile.exists()) {
				tempFile.delete();
			}

			intent.putExtra("orientation", 0);
			// 指定调用相机拍照后照片的储存路径
			Uri uri = Uri.fromFile(tempFile);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			startActivityForResult(intent, 1);
			break;
		}
	}

	private File tempFile;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (tempFile != null) {
			// Paired with onCreate, which rebuilds tempFile from this key.
			outState.putString("tempFile", tempFile.getPath());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			// A captured photo is dropped, with only a log line, when external storage is not
			// mounted.
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				Log.i("TestFile",
						"SD card is not avaiable/writeable right now.");
				return;
			}
			String path;
			// A Uri returned by the camera is preferred; otherwise the photo is read from
			// tempFile.
			if (data != null && data.getData() != null) {
				path = data.getData().toString();
			} else {
				path = tempFile.getPath();
			}

			// decodeAndSendPic reports the send handle and the path it used, and the callback
			// builds the local copy the same way a text message is built.
			BitmapUtil.decodeAndSendPic(mMucManager, path, new BitmapUtil.OnSendCallBack() {
				@Override
				public void callBack(String handler, String Path) {
									StatedMsgInformation msg = new StatedMsgInformation(
											System.currentTimeMillis(),
											UserInfo.getNickName(TimeBoxApplication.getInstance()),
											"",
											UserInfo.getIconUrl(TimeBoxApplication.getInstance()),
											"0".equals(mCurrentDP.getType()) ? 0 : 1,
											2, 1, Path, 0, 1);
									msg.setHandle(handler);
									msg.setSendState(TextUtils.isEmpty(handler) ? -1 : 1);
									onRecvMessage(msg);
								}
			});
		} else if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
			Uri selectedImage = data.getData();
			// The gallery result, request code 0, is resolved to a file path through the DATA
			// column before decoding. Without one, the Uri itself is decoded.
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			Cursor cursor = getActivity().getContentResolver().query(
					selectedImage, filePathColumn, null, null, null);
			String picturePath = null;
			if (cursor != null) {
				try {
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					// If moveToFirst fails or the column is missing, picturePath stays null and
					// the Uri string is used.
					if (cursor.moveToFirst() && columnIndex >= 0) {
						picturePath = cursor.getString(columnIndex);
					}
				} finally {
					// Closing in finally releases the cursor even when reading throws.
					cursor.close();
				}
			}
			if (picturePath == null) {
				picturePath = selectedImage.toString();
			}

			BitmapUtil.decodeAndSendPic(mMucManager, picturePath,
					new BitmapUtil.OnSendCallBack() {
						@Override
						public void callBack(String handler, String path) {							
							StatedMsgInformation msg = new StatedMsgInformation(
									System.currentTimeMillis(),
									UserInfo.getNickName(TimeBoxApplication.getInstance()),
									"",
									UserInfo.getIconUrl(TimeBoxApplication.getInstance()),
									"0".equals(mCurrentDP.getType()) ? 0 : 1,
									2, 1, path, 0, 1);
							msg.setHandle(handler);
							msg.setSendState(TextUtils.isEmpty(handler) ? -1 : 1);
							onRecvMessage(msg);
						}
					});
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves normal touch handling in place, so the list still scrolls and the
		// field still places its cursor.
		switch (v.getId()) {
		case R.id.lv_chat:
			// Lifting a finger on the list closes the panel and the keyboard.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (mLayoutEmotionMedia.isShown()) {
					mLayoutEmotionMedia.setVisibility(View.GONE);
				}
				mInputManager.hideSoftInputFromWindow(
						mEmtMsg.getWindowToken(), 0);
			}
			break;
		case R.id.et_chat_msg:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				// Also closes the panel, so the keyboard can take its place.
				mIsInput = true;// 点击后正在输入
				if (mLayoutEmotionMedia.isShown()) {
					mLayoutEmotionMedia.setVisibility(View.GONE);
				}
			}
			break;
		}

		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The emotion text at the clicked position goes in at the cursor, and the cursor then
		// moves just past it; an empty entry is ignored.
		String text = TimeBoxApplication.mEmotions_Zme.get(position);// 点击表情的时候获取表情
		if (!TextUtils.isEmpty(text)) {
			int start = mEmtMsg.getSelectionStart();// 获取光标所在位置
			CharSequence editInfo = mEmtMsg.getText().insert(start, text);
			// Setting the text again resets the cursor, so it is placed afterwards at start plus
			// the inserted length.
			mEmtMsg.setText(editInfo);
			editInfo = mEmtMsg.getText();
			if (editInfo instanceof Spannable) {
				Spannable spanText = (Spannable) editInfo;
				Selection.setSelection(spanText, start + text.length());// 设置光标的位置
			}
		}
	}

	public void refreshAdapter() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}

		// One past the last row, as in the other scroll-to-bottom calls.
		if (mLvCommonMsg != null)
			mLvCommonMsg.setSelection(messages.size() + 1);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onDestroyView() {
		// The deprecated removal name is still present on newer levels, so this one call serves
		// all API levels.
		if (getActivity() != null) {
			getActivity().findViewById(android.R.id.content).getViewTreeObserver()
					.removeGlobalOnLayoutListener(onGlobalLayoutListener);
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// Unregisters the handler added in onCreate under the same trimmed chat id.
		TimeBoxApplication.removeHandler(mCurrentDP.getChat_id().trim(), handler);
		isActivityEnd = true;
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Marks messages read only when visible; any exception from setMessageRead is ignored so
		// the resume continues.
		if (getUserVisibleHint()) {
			try {
				mMucManager.setMessageRead();
			} catch (Exception e) {
			}
			refreshBoard();
		}
		judgeEdTextFocus();
		// getType must be a numeric string, since parseInt throws otherwise; the page name depends
		// on type 0 with state 3, on type 0 otherwise, or on type 1, and onPause ends the same
		// page.
		if (Integer.parseInt(mCurrentDP.getType()) == 0) {
			if (mCurrentDP.getState() == 3) {
				MobclickAgent.onPageStart("ChuFaHouChat" + mCurrentDP.getState());
			} else {
				MobclickAgent.onPageStart("WoFaQiChat" + mCurrentDP.getType());
			}
		} else if (Integer.parseInt(mCurrentDP.getType()) == 1) {
			MobclickAgent.onPageStart("BeiYaoQingChat" + mCurrentDP.getType());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			// Stops a recording in progress, ignoring any error; resetting flag to 1 lets the next
			// press start a new recording, and playback is stopped as well.
			stopRecord();
		} catch (Exception e) {
		}
		flag = 1;
		mSoundUtil.stopPlay();
		if (Integer.parseInt(mCurrentDP.getType()) == 0) {
			if (mCurrentDP.getState() == 3) {
				MobclickAgent.onPageEnd("ChuFaHouChat" + mCurrentDP.getState());
			} else {
				MobclickAgent.onPageEnd("WoFaQiChat" + mCurrentDP.getType());
			}
		} else if (Integer.parseInt(mCurrentDP.getType()) == 1) {
			MobclickAgent.onPageEnd("BeiYaoQingChat" + mCurrentDP.getType());
		}
	}

	@Override
	public void onRefresh() {
		Log.d("MutliChatActivity", "onRefresh");
		// Asks for the total first; onCount then decides whether another page exists.
		mMucManager.getCount(0);
	}

	@Override
	public void onSendState(String handle, int result) {
		Message msg = handler.obtainMessage();
		msg.what = UPDATE_SEND_MESSAGE;
		msg.obj = handle;
		msg.arg1 = result;
		handler.sendMessage(msg);
	}

	@Override
	public void onCount(int type, int count) {// 返回消息总条数
		// Only type 0, the request made by onRefresh, is handled.
		if (type == 0) {
			// With 45 messages in total and 30 loaded, 30 < 45, so a page is fetched from offset
			// 30; once the offset reaches 45, the next pull stops the spinner and shows the toast.
			if (mMessageOffset >= count) {
				handler.sendEmptyMessage(STOP_REFRESH);
				// The toast is posted to the handler so it is shown on that handler's thread.
				handler.post(new Runnable() {

					@Override
					public void run() {
						ToastUtils.createCenterNormalToast(TimeBoxApplication.getInstance(), "已经刷新到最后", 0);
					}
				});
			} else {
				Log.d(TAG, "获取历史记录:" + mMessageOffset + "-" + mMessageLimt);
				mMucManager.getHistoryMessages(mMessageOffset, mMessageLimt);
			}

		}
	}

	/****************************************************
	 ************ 以上为消息列表、消息接收相关 ****************
	 ****************************************************/

	private String prevMsg;
	/**
	 * Set by sliding past the cancel distance or by a recorder failure; a cancelled recording is
	 * deleted instead of sent.
	 */
	private boolean isCancelVoice;

	private LinearLayout mLLDelete;
	private ImageView mIvDelete;
	private ImageView mIvBigDeleteIcon;

	private LinearLayout mLlVoiceRcding,mLlVoiceLoading;
	private LinearLayout mLlVoiceShort;

	private ImageView volume;
	private View mChatPopWindow;

	private long mEndRecorderTime;  //结束录音的时间
	private long mStartRecorderTime;//开始录音的时间
	private String mRecordTime;//录音文件名
	
	/**
	 * 录音中的时间
	 */
	private TextView mTvVoiceRecorderTime;
	private Runnable mSleepTask;
	private VoiceRcdTimeTask mVoiceRcdTimeTask;

	/**
	 * The timer fires first after 300ms and then every 1000ms, counting seconds up from
	 * mRcdStartTime.
	 */
	private int mRcdVoiceDelayTime = 1000; // 录音计时周期
	private int mRcdVoiceStartDelayTime = 300; // 录音显示的第一帧N毫秒
	private int mRcdStartTime = 0;// 录音开始显示的秒数，默认单位为秒

	/**
	 * 取消录音误差,手指划动距离
	 */
	private int mCancleDistance;

	/**
	 * Created in startRecord, and shut down and cleared in stopRecord.
	 */
	private ScheduledExecutorService mExecutor; /* 轮询的定时线程池 */
	/**
	 * Period in milliseconds at which mPollTask reads the amplitude on mHandler.
	 */
	private static final int POLL_INTERVAL = 300; /* 轮询间隔 */
	private Runnable mPollTask;
	private Handler mHandler = new Handler();
	private SoundUtil mSoundUtil; /* 录音器 */

	/**
	 * 1 while idle, 2 while recording; ACTION_DOWN starts only at 1 and ACTION_UP stops only at 2,
	 * so a stray release or a second press is ignored.
	 */
	private int flag = 1;

	/**
	 * True while the too-short hint is on screen; the delayed switch to the recording hint checks
	 * it so the hint stays visible.
	 */
	private boolean isShosrt = false;

	private void initRecorderView() {
		mIvDelete = (ImageView) findViewById(R.id.img1);
		mLLDelete = (LinearLayout) findViewById(R.id.del_re);
		mIvBigDeleteIcon = (ImageView) findViewById(R.id.sc_img1);
		mChatPopWindow = findViewById(R.id.rcChat_popup);

		mLlVoiceRcding = (LinearLayout) findViewById(R.id.voice_rcd_hint_rcding);
		mLlVoiceLoading = (LinearLayout) findViewById(R.id.voice_rcd_hint_loading);
		mLlVoiceShort = (LinearLayout) findViewById(R.id.voice_rcd_hint_tooshort);
		/**
		 * 录音振幅图标
		 */
		volume = (ImageView) findViewById(R.id.volume);
		/**
		 * 录音时间
		 */
		mTvVoiceRecorderTime = (TextView) findViewById(R.id.tv_voice_rcd_time);
		
	}

	
	private void mTvVoicePreeListener() {
		mTVCreateVoiceBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Storage is checked on every touch event; without it a toast is shown and the
				// event is ignored.
				if (!Environment.getExternalStorageDirectory().exists()) {
					Toast.makeText(getActivity(), "No SDCard",
							Toast.LENGTH_LONG).show();
				} else {
					int[] location = new int[2];
					mTVCreateVoiceBtn.getLocationInWindow(location); // 获取在当前窗口内的绝对坐标，录音按钮的坐标
					int[] del_location = new int[2];
					mLLDelete.getLocationInWindow(del_location);
					final int delY = del_location[1];//删除区域的绝对坐标
					int delX = del_location[0];

					if (event.getAction() == MotionEvent.ACTION_DOWN
							&& flag == 1) {

						if (!Environment.getExternalStorageDirectory().exists()) {
							Toast.makeText(getActivity(), "No SDCard",
									Toast.LENGTH_LONG).show();
						} else {

							mTVCreateVoiceBtn
									.setBackgroundResource(R.drawable.voice_rcd_btn_pressed);
							// The popup starts with the loading hint and switches to the recording
							// hint after 300ms.
							mChatPopWindow.setVisibility(View.VISIBLE);
							mLlVoiceLoading.setVisibility(View.VISIBLE);
							mLlVoiceRcding.setVisibility(View.GONE);
							mLlVoiceShort.setVisibility(View.GONE);
							
							mHandler.postDelayed(new Runnable() {
								
								@Override
								public void run() {
									if (!isShosrt) {
										mLlVoiceLoading.setVisibility(View.GONE);
										mLlVoiceRcding.setVisibility(View.VISIBLE);
									}
								}
							}, 300);
				
							mLLDelete.setVisibility(View.GONE);
							isCancelVoice = false;
							startRecord();
							flag = 2;
						}
					} else if (event.getAction() == MotionEvent.ACTION_UP
							&& flag == 2) {
						mTVCreateVoiceBtn
								.setBackgroundResource(R.drawable.voice_rcd_btn_nor);
						mLlVoiceRcding.setVisibility(View.GONE);
						
						// Recorder failures cancel the recording after a toast, so the file is
						// deleted instead of sent.
						try {
							stopRecord();
						} catch(IllegalStateException e){
							Toast.makeText(getActivity(), "麦克风不可用", Toast.LENGTH_LONG).show();
							isCancelVoice = true;
						}catch (java.lang.RuntimeException e) {
							Toast.makeText(getActivity(), "录音失败！", Toast.LENGTH_LONG).show();
							isCancelVoice = true;
						}
						mEndRecorderTime = System.currentTimeMillis();
						flag = 1;
						
						// Duration is counted in whole seconds, truncated: 2.9s gives 2 and is too
						// short, while 3.4s gives 3 and is sent as 3.
						int mVoiceTime = (int)((mEndRecorderTime - mStartRecorderTime) / 1000);
						
						// For a recording that is too short, the hint shows for 500ms and the file
						// is deleted.
						if (mVoiceTime < 3) {
							isShosrt = true;
							mLlVoiceLoading.setVisibility(View.GONE);
							mLlVoiceRcding.setVisibility(View.GONE);
							mLlVoiceShort.setVisibility(View.VISIBLE);
							
							mHandler.postDelayed(new Runnable() {
								
								@Override
								public void run() {
									mLlVoiceShort.setVisibility(View.GONE);
									mChatPopWindow.setVisibility(View.GONE);
									isShosrt = false;
									
								}
							}, 500);
							File file = new File(mSoundUtil.getFilePath(getActivity(), mRecordTime).toString());
							if (file.exists()) {
								file.delete();
							}
							
						} else {
							mChatPopWindow.setVisibility(View.GONE);
							if (!isCancelVoice) {
								String path = mSoundUtil.getFilePath(getActivity(), mRecordTime).toString();
								// Sends the file with its length in seconds; the local copy uses 3
								// as the sixth argument and carries the duration.
								String handler = mMucManager.sendVoice(path, mVoiceTime);
								StatedMsgInformation msg = new StatedMsgInformation(
										System.currentTimeMillis(),
										UserInfo.getNickName(TimeBoxApplication.getInstance()),
										"",
										UserInfo.getIconUrl(TimeBoxApplication.getInstance()),
										"0".equals(mCurrentDP.getType()) ? 0 : 1,
										3, 1, path, mVoiceTime, 1);
								msg.setHandle(handler);
								msg.setSendState(TextUtils.isEmpty(handler) ? -1 : 1);
								onRecvMessage(msg);
							}else {
								File file = new File(mSoundUtil.getFilePath(getActivity(), mRecordTime).toString());
								if (file.exists()) {
									file.delete();
								}
							}
						}

					} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
						// getY is relative to the button and goes negative above it, so cancelling
						// starts once the finger is more than mCancleDistance above the top edge:
						// at density 2 the distance is 200px, so y = -250 cancels and y = -150
						// does not. Sliding back below that line clears the cancel.
						if (mCancleDistance + event.getY() < 0) {
							mLLDelete.setVisibility(View.VISIBLE);
							isCancelVoice = true;
						} else {
							isCancelVoice = false;
							mLLDelete.setVisibility(View.GONE);
						}
					}

				}
				return false;

			}
		});

	}

	/**
	 * Counter run by mExecutor: each run adds one and pushes the new value to the timer label, so
	 * starting from 0, the first update shows 1.
	 */
	private class VoiceRcdTimeTask implements Runnable {
		int time = 0;

		public VoiceRcdTimeTask(int startTime) {
			time = startTime;
		}

		@Override
		public void run() {
			time++;
			updateTimes(time);
		}
	}

	/**
	 * 更新录音时间
	 */
	public void updateTimes(int time) {
		Log.e("fff", "时间:" + time);
		// Runs on the executor thread, so the label is set through runOnUiThread.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mTvVoiceRecorderTime
						.setText(TimeUtil.getVoiceRecorderTime(time));
			}
		});

	}

	/**
	 * 更新声音振幅
	 */
	private void updateDisplay(double signalEMA) {
		// The amplitude is truncated to an int, and each icon covers two values: 5.7 gives 5 and
		// amp3, while 12 and above, or negative values, use amp7.
		int volum = (int) signalEMA;
		switch (volum) {
		case 0:
		case 1:
			volume.setImageResource(R.drawable.amp1);
			break;
		case 2:
		case 3:
			volume.setImageResource(R.drawable.amp2);
			break;
		case 4:
		case 5:
			volume.setImageResource(R.drawable.amp3);
			break;
		case 6:
		case 7:
			volume.setImageResource(R.drawable.amp4);
			break;
		case 8:
		case 9:
			volume.setImageResource(R.drawable.amp5);
			break;
		case 10:
		case 11:
			volume.setImageResource(R.drawable.amp6);
			break;
		default:
			volume.setImageResource(R.drawable.amp7);
			break;
		}
	}

	/**
	 * 停止录音
	 */
	private void stopRecord() throws IllegalStateException, RuntimeException {
		// Stops polling and resets the meter, then shuts the timer down and clears it before
		// stopping the recorder; recorder exceptions propagate to the caller.
		mHandler.removeCallbacks(mPollTask);
		volume.setImageResource(R.drawable.amp1);
		if (mExecutor != null && !mExecutor.isShutdown()) {
			mExecutor.shutdown();
			mExecutor = null;
		}
		if (mSoundUtil != null) {
			mSoundUtil.stopRecord();
		}
	}

	/**
	 * 开始录音
	 */
	private void startRecord() {
		// Start time used for the duration check on release.
		mStartRecorderTime = System.currentTimeMillis();
		if (mSoundUtil != null) {
			mRecordTime = mSoundUtil.getRecordFileName();
			mSoundUtil.startRecord(getActivity(), mRecordTime);
			// mPollTask reposts itself every 300ms until stopRecord removes it.
			mHandler.postDelayed(mPollTask, POLL_INTERVAL);
			mVoiceRcdTimeTask = new VoiceRcdTimeTask(mRcdStartTime);
			// stopRecord clears mExecutor before stopping the recorder, so a fresh timer is
			// scheduled here even after a recorder failure.
			if (mExecutor == null) {
				mExecutor = Executors.newSingleThreadScheduledExecutor();
				mExecutor.scheduleAtFixedRate(mVoiceRcdTimeTask,
						mRcdVoiceStartDelayTime, mRcdVoiceDelayTime,
						TimeUnit.MILLISECONDS);
			}
		}
	}

	{
		// Stops the recording and ignores any exception.
		mSleepTask = new Runnable() {
			public void run() {
				try {
					stopRecord();
				} catch (Exception e) {
				}
			}
		};

		mPollTask = new Runnable() {
			public void run() {
				// Runs on mHandler's thread, reading the level from SoundUtil and updating the
				// meter before rescheduling itself.
				double amp = mSoundUtil.getAmplitude();
				Log.e("fff", "音量:" + amp);
				updateDisplay(amp);
				mHandler.postDelayed(mPollTask, POLL_INTERVAL);
			}
		};
	}

	@Override
	public void onAddEmotion(SpannableString emotion) {//接收传回的数据
		// Replaces a selection or inserts at the cursor; with the cursor at position 0, or with no
		// selection, the emotion is appended to the end.
		if (mEmtMsg.getSelectionEnd() > 0) {
			if (mEmtMsg.getSelectionStart() != mEmtMsg.getSelectionEnd()) {
				mEmtMsg.getEditableText()
						.replace(mEmtMsg.getSelectionStart(),
								mEmtMsg.getSelectionEnd(), emotion);
			} else {
				mEmtMsg.getEditableText().insert(mEmtMsg.getSelectionEnd(),
						emotion);
			}
		} else {
			mEmtMsg.getEditableText().append(emotion);
		}

	}

	@Override
	public void onDeleteAction() {

		// Acts as a backspace: a selection is removed as a whole, and otherwise deletion works
		// back from the cursor.
		if (mEmtMsg.getSelectionEnd() > 0) {
			if (mEmtMsg.getSelectionStart() != mEmtMsg.getSelectionEnd()) {//选择文字删除
				mEmtMsg.getEditableText()
						.replace(mEmtMsg.getSelectionStart(),
								mEmtMsg.getSelectionEnd(), "");
			} else {//按照索引删除
				if (mEmtMsg.getSelectionStart() > 0) {
					int index = mEmtMsg.getSelectionStart();//光标的索引开始删除
					Editable editable = mEmtMsg.getText();
					// A "]" before the cursor may close an emotion token, so the text up to the
					// cursor is searched back for "[", and the whole token goes in one step when
					// FaceEmotionMap has it; for "ab[xy]" with the cursor at 6, start is 2 and
					// "[xy]" is checked.
					if (editable.charAt(index - 1) == ']') {//表情尾的"]"
						String content = editable.subSequence(0, index)
								.toString();
						int start = content.lastIndexOf("[");//表情头的"["
						if (start >= 0) {
							String emtion = content.substring(start, index);
							if (FaceEmotionMap.getFaceMap().containsKey(emtion)) {
								editable.delete(start, index);
								return;
							}
						}
					}
					// Otherwise only the single character before the cursor is deleted.
					editable.delete(index - 1, index);
				}
			}
		}

	}

}
