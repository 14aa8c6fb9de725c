/*
 * Shows a plan's board messages in a list that loads older pages on pull, and lets the user post
 * new ones with text and emotions. Replies from MucManager (onCreateMultiChatResult,
 * onHistoryBoard, onRecvMessage) are posted to the handler, which changes the shared informations
 * list and mMessageOffset and then refreshes the adapter and the list footer. setMucManager must
 * be called before connection results, clicks or load-more arrive, because mMucManager is used
 * there without a null check. A send stores its handle, and onSendState matches that handle before
 * adding a local copy of the message. A global-layout listener on the activity content view infers
 * whether the soft keyboard is open and moves focus to match.
 */
package com.acme.timebox.chat.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.acme.timebox.R;
import com.acme.timebox.TimeBoxApplication;
import com.acme.timebox.chat.service.MsgInformation;
import com.acme.timebox.chat.service.MucManager;
import com.acme.timebox.chat.util.BoardAdapter;
import com.acme.timebox.chat.util.FaceEmotionMap;
import com.acme.timebox.protocol.data.DataPlan;
import com.acme.timebox.utils.ToastUtil;
import com.acme.timebox.utils.UIHelper;
import com.acme.timebox.utils.UserInfo;
import com.acme.timebox.view.XListView;
import com.umeng.analytics.MobclickAgent;

import java.util.Collection;
import java.util.List;
import java.util.Vector;

public class NotificationFragment extends Fragment implements MucManager.ChatCallback, View.OnClickListener, View.OnTouchListener,
        EmotionFragment.onAddEmotionListener, XListView.IXListViewListener{

    private XListView mListView;
    private BoardAdapter mAdapter;
    private EmotionEditText mEmtMsg;
    /**
     * Same list instance given to BoardAdapter in onCreate; live messages go to the front, history
     * pages to the back.
     */
    private List<MsgInformation> informations = new Vector<MsgInformation>();
    private MucManager mMucManager;
    private boolean mIsConnected;
    private FrameLayout mEmotionLayout;
    private ImageView mIvEmotion;
    private String mMessagehandler;
    private Dialog mDialog;
    private String prevMsg;
    private DataPlan mCurrentDP;

    /**
     * Page size for history requests; a page shorter than this marks the end.
     */
    private final int mMessageLimt = 30;
    /**
     * Count of messages held, sent as the offset of the next history request; it counts live
     * messages too.
     */
    private int mMessageOffset = 0;
    /**
     * Set once the server returns a short or empty page; drives whether pull-to-load stays
     * enabled.
     */
    private boolean mIsEnd = false;

    /**
     * Created without a Looper argument, so it runs on the thread that constructs the fragment;
     * what=1 carries one message or a collection, what=2 only closes the loading footer.
     */
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                try {
                    if (msg.obj instanceof MsgInformation) {
                        informations.add(0, (MsgInformation) msg.obj);
                        // Example: after a full page the offset is 30; one live message makes it
                        // 31, so the next request starts at 31.
                        mMessageOffset = mMessageOffset + 1;
                    } else {
                        Collection<? extends MsgInformation> msgs = (Collection<? extends MsgInformation>) msg.obj;
                        informations.addAll(msgs);
                        mMessageOffset = mMessageOffset + msgs.size();
                    }
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    if (mListView != null) {
                        // Footer state follows mIsEnd, which onHistoryBoard sets before posting.
                        mListView.setPullLoadEnable(!mIsEnd);
                        mListView.stopLoadMore();
                    }
                } catch (Exception e) {

                }
            } else if (msg.what == 2) {
                if (mListView != null) {
                    mListView.setPullLoadEnable(!mIsEnd);
                    mListView.stopLoadMore();
                }
            }
        }

    };

    @SuppressLint("NewApi")
    @Override
    public void onHiddenChanged(boolean hidden) {
        // The keyboard listener is kept only while the fragment is shown; API 16+ uses the newer
        // removal method, older builds the deprecated name.
        View activityRootView = getActivity().findViewById(android.R.id.content);
        if (isHidden()) {
            if (Build.VERSION.SDK_INT >= 16) {
                activityRootView.getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);

            } else {
                activityRootView.getViewTreeObserver().removeGlobalOnLayoutListener(onGlobalLayoutListener);

            }
        } else {
            activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
        }
    }

    void setMucManager(MucManager mucManager) {
        mMucManager = mucManager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter reads the list the handler mutates, so notifyDataSetChanged alone shows new
        // items.
        mAdapter = new BoardAdapter(informations);

        // Arguments must hold a DataPlan under "plan"; its type and state drive the send bar and
        // the analytics page names.
        mCurrentDP = (DataPlan) getArguments().getSerializable("plan");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_chat_notification, container, false);
        mListView = (XListView) view.findViewById(R.id.board_list_view);
        // Only bottom load-more is used, for older history.
        mListView.setPullRefreshEnable(false);
        mListView.setXListViewListener(this);
        mListView.setAdapter(mAdapter);
        mListView.setPullLoadEnable(!mIsEnd);
        mEmtMsg = (EmotionEditText) view.findViewById(R.id.et_chat_msg);
        mEmtMsg.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                judgeEdTextFocus();
            }

        });

        mEmtMsg.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (mEmotionLayout.isShown()) {
                        mEmotionLayout.setVisibility(View.GONE);
                    }
                }
                return false;
            }
        });
        mListView.setOnTouchListener(this);

        view.findViewById(R.id.btn_chat_send).setOnClickListener(this);
        // The send bar shows only when the plan type is "0".
        view.findViewById(R.id.rl_chat_sendbar).setVisibility("0".equals(mCurrentDP.getType()) ? View.VISIBLE : View.GONE);
        mIvEmotion = (ImageView) view.findViewById(R.id.iv_chat_biaoqing);
        mIvEmotion.setOnClickListener(this);
        View activityRootView = getActivity().findViewById(android.R.id.content);
        // Removed again in onDestroyView and onHiddenChanged.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);

        mEmotionLayout = (FrameLayout) view.findViewById(R.id.ll_chat_face);

        return view;
    }

    /**
     * 软件盘的状态的两种判断
     */
    private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        // Threshold of 80dp in pixels, computed once; at density 2.0 it is 160px.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80.f,
                TimeBoxApplication.getInstance().getResources().getDisplayMetrics());

        @Override
        public void onGlobalLayout() {
            if (getActivity() != null) {
                View activityRootView = getActivity().findViewById(android.R.id.content);
                // When the keyboard resizes the window, the content view shrinks while the root
                // view does not, so this gap grows.
                int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();

                if (heightDiff > height) {
                    // 大小超过80表示软键盘出现

                    if (!mEmtMsg.isFocused()) {
                        // The keyboard is up but the field is unfocused: jump to the top and focus
                        // the field.
                        mListView.setSelection(0);
                        mEmtMsg.requestFocus();
                    }
                } else {
                    // 软键盘不出现
                    if (mEmtMsg.isFocused() && !mEmotionLayout.isShown()) {
                        mEmtMsg.clearFocus();

                        mListView.setSelection(0);
                    }

                }
            }
        }
    };

    @SuppressLint("NewApi")
    @Override
    public void onDestroyView() {
        // Undoes the registration made in onCreateView.
        View activityRootView = getActivity().findViewById(android.R.id.content);
        if (Build.VERSION.SDK_INT >= 16) {
            activityRootView.getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
        } else {
            activityRootView.getViewTreeObserver().removeGlobalOnLayoutListener(onGlobalLayoutListener);
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // After recreation the child manager may already hold an EmotionFragment; only its
        // listener is rebound, so no second panel is added.
        Fragment existing = getChildFragmentManager().findFragmentById(R.id.ll_chat_face);
        if (existing instanceof EmotionFragment) {
            ((EmotionFragment) existing).setOnAddEmotionListener(this);
            return;
        }
        EmotionFragment emotionFragment = new EmotionFragment();
        emotionFragment.setOnAddEmotionListener(this);
        getChildFragmentManager().beginTransaction().add(R.id.ll_chat_face, emotionFragment).commit();
    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onCreateMultiChatResult(boolean ret) {

        // Only on success: mark connected and request the first page from the current offset.
        if (ret) {
            mIsConnected = true;
            mMucManager.getHistoryBoards(mMessageOffset, mMessageLimt);
        }

    }

    @Override
    public void onRecvMessage(MsgInformation msg) {
        // Only board-type messages are taken; they are marked read only when the fragment is
        // visible to the user.
        if (msg.getType() == MsgInformation.CONTENT_TYPE_BOARD) {
            Message Hmsg = handler.obtainMessage();
            Hmsg.what = 1;
            Hmsg.obj = msg;
            handler.sendMessage(Hmsg);
            if (getUserVisibleHint()) {
                mMucManager.setBoardRead();
            }
        }

    }

    @Override
    public void onHistoryMessage(List<MsgInformation> msgs) {

    }

    @Override
    public void onHistoryBoard(List<MsgInformation> msgs) {
        // An empty page ends paging; message 2 only stops the loading footer.
        if (msgs.isEmpty()) {
            mIsEnd = true;
            if (mAdapter != null) {
                handler.sendEmptyMessage(2);
            }
        } else {
            // Example: 12 messages is fewer than 30, so these are appended and paging stops.
            if (msgs.size() < mMessageLimt) {
                mIsEnd = true;
            }
            Message Hmsg = handler.obtainMessage();
            Hmsg.what = 1;
            Hmsg.obj = msgs;
            handler.sendMessage(Hmsg);
            if (getUserVisibleHint()) {
                mMucManager.setBoardRead();
            }
        }

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_chat_send) {
            // Kept in prevMsg so onSendState can build the local copy after the field is cleared.
            prevMsg = mEmtMsg.getText().toString();
            if (TextUtils.isEmpty(prevMsg)) {
                Toast.makeText(TimeBoxApplication.getInstance(), "先输入信息", Toast.LENGTH_SHORT).show();
                return;
            }

            mEmtMsg.setText("");
            // An empty handle means the send was not submitted; otherwise a wait dialog stays
            // until onSendState reports this handle.
            mMessagehandler = mMucManager.sendBoard(prevMsg);
            if (TextUtils.isEmpty(mMessagehandler)) {
                ToastUtil.show(TimeBoxApplication.getInstance(), "发送失败！");
            } else {
                mDialog = UIHelper.waitDialogShow(getActivity(), "", "正在发送", null);
            }

            Log.d("MutliChatActivity", "TS~~~~ send  prevMsg = " + prevMsg);

        } else if (mIvEmotion == v) {
            // Opening the panel hides the soft keyboard first, then refocuses the field, which
            // stops the layout listener from clearing focus.
            if (mEmotionLayout.isShown()) {
                mEmotionLayout.setVisibility(View.GONE);
            } else {
                InputMethodManager InputManager = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                InputManager.hideSoftInputFromWindow(mEmtMsg.getWindowToken(), 0);
                mEmotionLayout.setVisibility(View.VISIBLE);
                mEmtMsg.requestFocus();
            }

        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // On release over the list, the keyboard and panel close; returning false lets the list
        // still scroll.
        if (v == mListView && event.getAction() == MotionEvent.ACTION_UP) {
            InputMethodManager InputManager = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            InputManager.hideSoftInputFromWindow(mEmtMsg.getWindowToken(), 0);
            if (mEmotionLayout.isShown()) {
                mEmotionLayout.setVisibility(View.GONE);
            }
        }
        return false;
    }

    @Override
    public void onAddEmotion(SpannableString emotion) {
        // Replaces a selection or inserts at the cursor; with the cursor at 0 the emotion is
        // appended, so with the cursor before "abc" it lands after "c".
        if (mEmtMsg.getSelectionEnd() > 0) {
            if (mEmtMsg.getSelectionStart() != mEmtMsg.getSelectionEnd()) { // 选中了内容
                mEmtMsg.getEditableText().replace(mEmtMsg.getSelectionStart(),
                        mEmtMsg.getSelectionEnd(), emotion);
            } else {
                mEmtMsg.getEditableText()
                        .insert(mEmtMsg.getSelectionEnd(), emotion);

            }
        } else {
            mEmtMsg.getEditableText().append(emotion);
        }
    }

    private void judgeEdTextFocus() {

    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {
        // Asks for the next page at the current offset, or just closes the footer once the end is
        // reached.
        if (!mIsEnd) {
            mMucManager.getHistoryBoards(mMessageOffset, mMessageLimt);
        } else {
            mListView.stopLoadMore();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks the board read only when connected and visible to the user.
        if (getUserVisibleHint() && mIsConnected) {
            mMucManager.setBoardRead();
        }
        // The plan type is parsed as an int, so a non-numeric type throws here and in onPause;
        // type 0 splits on state 3.
        if (Integer.parseInt(mCurrentDP.getType()) == 0) {
            if (mCurrentDP.getState() == 3) {
                MobclickAgent.onPageStart("ChuFaHouNotification");
            } else {
                MobclickAgent.onPageStart("WoFaQiNotification");
            }
        } else if (Integer.parseInt(mCurrentDP.getType()) == 1) {
            MobclickAgent.onPageStart("BeiYaoQingNotification");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the same page name that onResume started, chosen by the same rules.
        if (Integer.parseInt(mCurrentDP.getType()) == 0) {
            if (mCurrentDP.getState() == 3) {
                MobclickAgent.onPageEnd("ChuFaHouNotification");
            } else {
                MobclickAgent.onPageEnd("WoFaQiNotification");
            }
        } else if (Integer.parseInt(mCurrentDP.getType()) == 1) {
            MobclickAgent.onPageEnd("BeiYaoQingNotification");
        }
    }

    @Override
    public void onDeleteAction() {
        // Deletes the selection, or the whole emotion token ending at the cursor, or one
        // character; at cursor 0 nothing happens.
        if (mEmtMsg.getSelectionEnd() > 0) {
            if (mEmtMsg.getSelectionStart() != mEmtMsg.getSelectionEnd()) { // 选中了内容
            mEmtMsg.getEditableText().replace(mEmtMsg.getSelectionStart(), mEmtMsg.getSelectionEnd(), "");
        } else if (mEmtMsg.getSelectionStart() > 0) {
            int index = mEmtMsg.getSelectionStart();
            Editable editable = mEmtMsg.getText();
            // Example: in "hi[x]" with the cursor at 5, the char at 4 is ']', the last '[' is at
            // 2, and "[x]" is deleted if FaceEmotionMap holds it.
            if (editable.charAt(index - 1) == ']') {

                String content = editable.subSequence(0, index).toString();
                int start = content.lastIndexOf("[");
                if (start >= 0) {
                    String emtion = content.substring(start, index);
                    if (FaceEmotionMap.getFaceMap().containsKey(emtion)) {
                        editable.delete(start, index);
                        return;
                    }
                }
            }
            // Not a known token, so only the character before the cursor is removed.
            editable.delete(index - 1, index);
        }
    }
    }
    @Override
    public void onSendState(String handle, int result) {
        // Only the handle from the latest send is handled; others are ignored.
        if (!TextUtils.isEmpty(mMessagehandler) && handle.equals(mMessagehandler)) {

            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            mMessagehandler = null;
            if (result == 1) {
                if (mMucManager != null) {
                    // Builds a sent board message from the user's nickname, icon, prevMsg and the
                    // current time, and passes it to the manager's callback; when that callback is
                    // this fragment, it enters the list like a received board.
                    MsgInformation msg = new MsgInformation(System.currentTimeMillis(),
                            UserInfo.getNickName(TimeBoxApplication.getInstance()), "",
                            UserInfo.getIconUrl(TimeBoxApplication.getInstance()), 0, MsgInformation.CONTENT_TYPE_BOARD,
                            MsgInformation.FROM_TYPE_SEND,
                            prevMsg, 0, 1);
                    mMucManager.getCallback().onRecvMessage(msg);
                }
            } else {
                ToastUtil.show(TimeBoxApplication.getInstance(), "发送失败！");
            }
        }
    }

    @Override
    public void onCount(int type, int count) {
        
    }
}
