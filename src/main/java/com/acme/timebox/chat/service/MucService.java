/*
 * Keeps one XMPP connection, built with Smack, and the state of each group chat room for the app.
 * onCreate reads the account, then connects and logs in on a background thread. It also registers
 * a receiver for the room add, delete, focus and member-update broadcasts, and collects chat ids
 * from two plan-list requests. Clients bind with INTENT_ACTION and register an IMucCallback per
 * chat id. createMultiChat runs initChatRoom, which joins the room, prepares its database, history
 * stamp, listeners and notification data, then starts the message-history, board-history and
 * member syncs; the room counts as ready only after all three report done. Per-room state lives in
 * concurrent maps keyed by chat id, which binder threads, worker threads, the main-thread handler
 * and the receiver all touch, and clearMap and deinitChatRoom tear that state down.
 */
package com.acme.timebox.chat.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.acme.timebox.R;
import com.acme.timebox.TimeBoxApplication;
import com.acme.timebox.ab.http.AbFileHttpResponseListener;
import com.acme.timebox.ab.http.AbHttpUtil;
import com.acme.timebox.chat.util.ToastUtils;
import com.acme.timebox.chat.view.MutiChatHolderActivity;
import com.acme.timebox.db.DaoPlan;
import com.acme.timebox.protocol.data.DataMember;
import com.acme.timebox.protocol.data.DataPlan;
import com.acme.timebox.protocol.manager.GetMemberManager;
import com.acme.timebox.protocol.manager.GetPlanListManager;
import com.acme.timebox.protocol.request.GetMemberRequest;
import com.acme.timebox.protocol.request.GetMemberResponse;
import com.acme.timebox.protocol.request.GetPlanListRequest;
import com.acme.timebox.protocol.request.GetPlanListResponse;
import com.acme.timebox.utils.UserInfo;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.FromMatchesIQResultFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * Lifecycle: onCreate connects and registers the receiver, onBind hands out the binder only for
 * INTENT_ACTION, and onDestroy leaves every joined room and closes the connection after the
 * framework's own cleanup.
 */
public class MucService extends Service {
    private static final String TAG = "MucService";

    /**
     * A compile-time constant guarding the verbose logging. Errors logged with Log.e outside an if
     * (__DEBUG__) block are written either way, but the ones inside a guard, as in login, are not.
     */
    private static final boolean __DEBUG__ = true;
    /**
     * Only printed in the banner at the start of onCreate.
     */
    private static final String __VERSION_CODE__ = "MucService-2015-06-10-001";

    /**
     * onBind compares the binding Intent's action with this string and returns the binder only on
     * a match; any other action gets null, so such a bind yields no interface.
     */
    public static final String INTENT_ACTION = "com.acme.timebox.chat.service.internal";

    // handler message
    private static final int HANDLER_MESSAGE_XMPP_SUCCESS = 1001;
    private static final int HANDLER_MESSAGE_XMPP_ERROR = 1002;
    private static final int HANDLER_MESSAGE_XMPP_CONFLICT = 1003;
    /**
     * These are public so other classes holding mHandler can post them. For ON_RECV_MESSAGE,
     * handleMessage reads the MessageInfo from obj and the chat id from the Bundle key chatid. For
     * ON_SEND_STATE it reads chatid, handle and result from the Bundle.
     */
    public static final int HANDLER_MESSAGE_ON_RECV_MESSAGE = 1004;
    public static final int HANDLER_MESSAGE_ON_RECV_BOARD = 1005;
    public static final int HANDLER_MESSAGE_ON_SEND_STATE = 1008;

    // server info
    // the address (system property timebox.chat.host) and the truststore (timebox.chat.truststore: JKS,
    // password "changeit", with the chat server's certificate; none set: smack's default) are read at connect
    private static final int PORT = 5222;
    /**
     * Passed to ConnectionConfiguration as the XMPP service name, which room addresses are built
     * from. The socket host comes separately from a system property in xmppConnect, so the two can
     * differ.
     */
    private static final String HOST = "chat.example";

    // photo cache file
    public static File mCacheFile = null;

    // xmpp
    private ConnectionConfiguration mConnectionConfiguration;
    /**
     * Static, and published to TimeBoxApplication.xmppConnection once connected. The binder's send
     * methods and initChatRoom check it is non-null and connected before use, and xmppDisconnect
     * sets it back to null.
     */
    private static XMPPConnection mXMPPConnection;
    private MucConnListener mConnectionListener;
    /**
     * Read once in onCreate from UserInfo. It serves as the login name, the nickname used when
     * joining every room, the mobile sent with member requests and the identity given to each
     * MucMsgListener.
     */
    private String mCurAccount;
    /**
     * Used both for the XMPP login and as the room password passed to MultiUserChat.join.
     */
    private String mPwd;

    /**
     * Set to this service in onCreate. It is the context for the handler's toasts, the DaoPlan
     * lookups, MucDB construction, notifications and PendingIntents.
     */
    private static Context mContext;

    // allc msg type
    private static final int TYPE_MESSAGE = 0;
    /**
     * Values of the type argument to getCount, echoed back unchanged in onCount. TYPE_UNREAD_ALL
     * is the sum of unread boards and unread messages.
     */
    private static final int TYPE_BOARD = 1;
    private static final int TYPE_UNREAD_MESSAGE = 2;
    private static final int TYPE_UNREAD_BOARD = 3;
    private static final int TYPE_UNREAD_ALL = 4;

    // broadcast service message to activity
    private RemoteCallbackList<IMucCallback> mReceivers = new RemoteCallbackList<IMucCallback>();
    /**
     * Holds one callback per chat id. A second registCallback for the same id replaces the first
     * here while mReceivers keeps both registered. Every reply to clients in this class looks up
     * this map, not mReceivers.
     */
    private Map<String, IMucCallback> mCallbackMaps = new ConcurrentHashMap<String, IMucCallback>();
    /**
     * Joined rooms by chat id. The send methods refuse to send when a chat id has no entry here.
     * initChatRoom attaches the room's message listener and IQ listener only when it first creates
     * the entry.
     */
    private Map<String, MultiUserChat> mMultiUserChatMap = new ConcurrentHashMap<String, MultiUserChat>();
    /**
     * The local store of a room's messages, boards and members. It is created by initChatRoom or
     * by a member update, and the history, count, read-flag, notification and conversion code all
     * read it.
     */
    private Map<String, MucDB> mMucDBMap = new ConcurrentHashMap<String, MucDB>();
    /**
     * The per-room receiver of room messages. The history syncs register their done callbacks on
     * it and switch it into history mode before each request.
     */
    private Map<String, MucMsgListener> mMucMsgListenerMap = new ConcurrentHashMap<String, MucMsgListener>();
    /**
     * A packet listener on the connection for IQ results from the room's address, built around the
     * room's MucMsgListener. It is kept here so teardown can remove it from the connection.
     */
    private Map<String, MucHistoryRespListener> mMucHistoryRespListenerMap = new ConcurrentHashMap<String, MucHistoryRespListener>();
    /**
     * Notification data per room, built from the room's plan found through DaoPlan. A room without
     * an entry never gets a notification. The entry's id is both the notification id and the
     * PendingIntent request code.
     */
    private Map<String, NotificationInfo> mNfInfoMap = new ConcurrentHashMap<String, NotificationInfo>();

    // focus chat id
    private String mFocusChatId;

    // history stamp
    private Map<String, HistoryStamp> mHistoryStampMap = new ConcurrentHashMap<String, HistoryStamp>();

    // broadcast chatroom status
    private static final String MUC_BROADCAST_CHATROOM_ADD = "action.Timebox.Chatroom.Add";
    /**
     * Actions handled by ChatRoomListener. The static send*Broadcast helpers at the end build
     * intents with these actions and a chatid extra.
     */
    private static final String MUC_BROADCAST_CHATROOM_DEL = "action.Timebox.Chatroom.Del";
    private static final String MUC_BROADCAST_CHATROOM_FOCUS = "action.Timebox.Chatroom.Focus";
    private static final String MUC_BROADCAST_CHATROOM_UPDATEMEMBER = "action.Timebox.Chatroom.UpdateMember";
    // only this app (a signature permission) may send the broadcasts above
    private static final String MUC_BROADCAST_PERMISSION = "com.acme.timebox.permission.CHATROOM";
    /**
     * Registered in onCreate four times, once per action, each time with MUC_BROADCAST_PERMISSION
     * as the required broadcaster permission.
     */
    private ChatRoomListener mChatRoomListener;

    /**
     * The chat ids the service knows about. It is filled from both plan lists in onCreate and by
     * add broadcasts, and trimmed by delete broadcasts; reconnectionSuccessful sets each of these
     * rooms up again.
     */
    private List<String> mMucChatIdList = new ArrayList<String>();

    /**
     * True once a room's message history, board history and member sync have all reported done.
     * initChatRoom answers a true room at once without work. Add broadcasts, reconnects and
     * clearMap set it back to false to force a fresh set-up.
     */
    private Map<String, Boolean> mInitChatRoomFlagMap = new ConcurrentHashMap<String, Boolean>();
    /**
     * The three per-room completion flags. initChatRoom resets them to false before starting the
     * syncs. Each done callback sets its own flag and then checks all three, so whichever finishes
     * last marks the room ready.
     */
    private Map<String, Boolean> mSyncHmFlagMap = new ConcurrentHashMap<String, Boolean>();
    private Map<String, Boolean> mSyncHbFlagMap = new ConcurrentHashMap<String, Boolean>();
    private Map<String, Boolean> mSyncMemberFlagMap = new ConcurrentHashMap<String, Boolean>();
    // rooms being set up now, each with whether a caller waits for the result
    private Map<String, Boolean> mInitingChatRoomMap = new ConcurrentHashMap<String, Boolean>();

    /**
     * The AIDL interface returned by onBind. Its methods run on binder threads, so they read the
     * concurrent maps directly and move the slower work, database queries and room set-up, onto
     * new threads.
     */
    private IMucService.Stub mChatServiceBinder = new IMucService.Stub() {
        // Adds the callback to mReceivers and binds it to chatid in mCallbackMaps. A null callback
        // is ignored. Because the map is overwritten, only the latest registration for a chat id
        // receives results.
        @Override
        public void registCallback(final IMucCallback callback, String chatid) throws RemoteException {
            String __FUNC_NAME__ = "[registCallback]: ";

            if (callback != null) {
                if (__DEBUG__) {
                    Log.d(TAG, __FUNC_NAME__ + "Start" + "mCallbackMaps size：" + mCallbackMaps.size());
                }

                boolean ret = mReceivers.register(callback);
                mCallbackMaps.put(chatid, callback);

                if (__DEBUG__) {
                    Log.d(TAG, __FUNC_NAME__ + "End" + " ret:" + ret + " mCallbackMaps size" + mCallbackMaps.size());
                }
            }
        }

        // Removes the map entry by chat id alone. If a different callback has been registered for
        // that id since, the newer one is dropped from the map as well.
        @Override
        public void unregistCallback(IMucCallback callback, String chatid) throws RemoteException {
            String __FUNC_NAME__ = "[unregistCallback]: ";

            if (callback != null) {
                if (__DEBUG__) {
                    Log.d(TAG, __FUNC_NAME__ + "Start" + " mCallbackMaps size" + mCallbackMaps.size());
                }
                boolean ret = mReceivers.unregister(callback);
                mCallbackMaps.remove(chatid);

                if (__DEBUG__) {
                    Log.d(TAG, __FUNC_NAME__ + "End" + " ret:" + ret + " mCallbackMaps size" + mCallbackMaps.size());
                }
            }
        }

        // Returns true at once. The real outcome reaches the chat's callback later through
        // onCreateMultiChatResult: right away when the room is already ready, or when a running or
        // new set-up succeeds or fails.
        @Override
        public boolean createMultiChat(String chatid) throws RemoteException {
            String __FUNC_NAME__ = "[createMultiChat]: ";

            if (__DEBUG__) {
                Log.d(TAG, __FUNC_NAME__ + "Start" + " chatid:" + chatid);
            }

            initChatRoom(chatid, true);

            return true;
        }

        // Returns the packet id of the groupchat message as a handle. It returns null when the
        // text or chat id is empty, the connection is down or the room is not in the map. The
        // handle is taken before sendMessage, so a send that throws still returns it.
        @Override
        public String sendText(String chatid, String text) throws RemoteException {
            String __FUNC_NAME__ = "[sendText]: ";

            if (__DEBUG__) {
                Log.d(TAG, __FUNC_NAME__ + " chatid:" + chatid + " text:" + text);
            }

            String handle = null;
            if (text == null || "".equals(text) || chatid == null || "".equals(chatid)) {
                Log.e(TAG, __FUNC_NAME__ + "text or chatid is null!");
                return handle;
            }

            if (mXMPPConnection == null || !mXMPPConnection.isConnected()) {
                Log.e(TAG, __FUNC_NAME__ + " xmpp is not connected");
                return handle;
            }

            MultiUserChat multichat = mMultiUserChatMap.get(chatid);
            if (multichat == null) {
                Log.e(TAG, __FUNC_NAME__ + "multichat is null!");
                return handle;
            }

            String room = null;
            Message message = null;
            try {
                room = chatid + "@conference." + mXMPPConnection.getServiceName();
                message = new Message(room, Message.Type.groupchat);
                message.setBody(text);
                handle = message.getPacketID();
                multichat.sendMessage(message);
            } catch (XMPPException e) {
                Log.e(TAG, __FUNC_NAME__ + "XMPPException:" + e);
                e.printStackTrace();

            }
            if (__DEBUG__) {
                Log.d(TAG, __FUNC_NAME__ + " End:" + handle);
            }

            return handle;
        }

        // Reads the whole file into memory, Base64-encodes it and sends it inline in a body of
        // tagged fields. Any exception, including a missing file, is only printed, and the method
        // returns null when it happens before the handle is taken.
        @Override
        public String sendImage(String chatid, String path) throws RemoteException {
            String __FUNC_NAME__ = "[sendImage]: ";

            if (__DEBUG__) {
                Log.d(TAG, __FUNC_NAME__ + " chatid:" + chatid + " path:" + path);
            }

            String handle = null;
            if (path == null || "".equals(path) || chatid == null || "".equals(chatid)) {
                Log.e(TAG, __FUNC_NAME__ + "path or chatid is null!");
                return handle;
            }

            if (mXMPPConnection == null || !mXMPPConnection.isConnected()) {
                Log.e(TAG, __FUNC_NAME__ + " xmpp is not connected");
                return handle;
            }

            MultiUserChat multichat = mMultiUserChatMap.get(chatid);
            if (multichat == null) {
                Log.e(TAG, __FUNC_NAME__ + "multichat is null!");
                return handle;
            }
            try {
                String base64 = encodeBase64File(path);
                File file = new File(path);
                String name = file.getName();
                // For example, a file photo.jpg gives
                // <type>1</type><name>photo.jpg</name><attachment> followed by the Base64 text and
                // </attachment>. Only the file's last path component is sent, not the directory.
                String msg = "<type>1</type><name>" + name + "</name><attachment>" + base64
                        + "</attachment>";

                String room = chatid + "@conference." + mXMPPConnection.getServiceName();
                Message message = new Message(room, Message.Type.groupchat);
                message.setBody(msg);
                handle = message.getPacketID();
                multichat.sendMessage(message);
            } catch (XMPPException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (__DEBUG__) {
                Log.d(TAG, __FUNC_NAME__ + " End:" + handle);
            }

            return handle;
        }

        // Works like sendImage but with type 2 and an extra timelength field. That field carries
        // the duration argument unchanged, in whatever unit the caller supplies.
        @Override
        public String sendVoice(String chatid, String path, int duration) throws RemoteException {
            String __FUNC_NAME__ = "[sendVoice]: ";

            if (__DEBUG__) {
                Log.d(TAG, __FUNC_NAME__ + " chatid:" + chatid + " path:" + path + " duration:"
                        + duration);
            }

            String handle = null;
            if (path == null || "".equals(path) || chatid == null || "".equals(chatid)) {
                Log.e(TAG, __FUNC_NAME__ + "path or chatid is null!");
                return handle;
            }

            if (mXMPPConnection == null || !mXMPPConnection.isConnected()) {
                Log.e(TAG, __FUNC_NAME__ + " xmpp is not connected");
                return handle;
            }

            MultiUserChat multichat = mMultiUserChatMap.get(chatid);
            if (multichat == null) {
                Log.e(TAG, __FUNC_NAME__ + "multichat is null!");
                return handle;
            }

            try {
                String base64 = encodeBase64File(path);
                File file = new File(path);
                String name = file.getName();
                String msg = "<type>2</type><name>" + name + "</name><timelength>" + duration
                        + "</timelength><attachment>" + base64 + "</attachment>";

                String room = chatid + "@conference." + mXMPPConnection.getServiceName();
                Message message = new Message(room, Message.Type.groupchat);
                message.setBody(msg);
                handle = message.getPacketID();
                multichat.sendMessage(message);
            } catch (XMPPException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (__DEBUG__) {
                Log.d(TAG, __FUNC_NAME__ + " End:" + handle);
            }

            return handle;
        }

        // Sends a type "at" body naming the addressed member in a to field, with the text as the
        // attachment; all three arguments must be non-empty. Like sendText, it catches only
        // XMPPException.
        @Override
        public String sendTextTo(String chatid, String text, String to) throws RemoteException {
            String __FUNC_NAME__ = "[sendTextTo]: ";

            if (__DEBUG__) {
                Log.d(TAG, __FUNC_NAME__ + " chatid:" + chatid + " text:" + text + " to:" + to);
            }

            String handle = null;
            if (text == null || "".equals(text) || chatid == null || "".equals(chatid)
                    || to == null || "".equals(to)) {
                Log.e(TAG, __FUNC_NAME__ + "text or to or chatid is null!");
                return handle;
            }

            if (mXMPPConnection == null || !mXMPPConnection.isConnected()) {
                Log.e(TAG, __FUNC_NAME__ + " xmpp is not connected");
                return handle;
            }

            MultiUserChat multichat = mMultiUserChatMap.get(chatid);
            if (multichat == null) {
                Log.e(TAG, __FUNC_NAME__ + "multichat is null!");
                return handle;
            }

            String room = null;
            Message message = null;
            try {
                String msg = "<type>at</type><to>" + to + "</to><attachment>" + text
                        + "</attachment>";
                room = chatid + "@conference." + mXMPPConnection.getServiceName();
                message = new Message(room, Message.Type.groupchat);
                message.setBody(msg);
                handle = message.getPacketID();
                multichat.sendMessage(message);
            } catch (XMPPException e) {
                Log.e(TAG, __FUNC_NAME__ + "XMPPException:" + e);
                e.printStackTrace();
            }
            if (__DEBUG__) {
                Log.d(TAG, __FUNC_NAME__ + " End:" + handle);
            }

            return handle;
        }

        // Board posts go to the same room as chat messages and are marked only by type board in
        // the body. The returned packet id lets the caller match it against the handle later
        // passed to onSendState.
        @Override
        public String sendBoard(String chatid, String board) throws RemoteException {
            String __FUNC_NAME__ = "[sendBoard]: ";

            if (__DEBUG__) {
                Log.d(TAG, __FUNC_NAME__ + " chatid:" + chatid + " board:" + board);
            }

            String handle = null;
            if (board == null || "".equals(board) || chatid == null || "".equals(chatid)) {
                Log.e(TAG, __FUNC_NAME__ + "path or chatid is null!");
                return handle;
            }

            if (mXMPPConnection == null || !mXMPPConnection.isConnected()) {
                Log.e(TAG, __FUNC_NAME__ + " xmpp is not connected");
                return handle;
            }

            MultiUserChat multichat = mMultiUserChatMap.get(chatid);
            if (multichat == null) {
                Log.e(TAG, __FUNC_NAME__ + "multichat is null!");
                return handle;
            }

            try {
                String msg = "<type>board</type><attachment>" + board + "</attachment>";
                String room = chatid + "@conference." + mXMPPConnection.getServiceName();
                Message message = new Message(room, Message.Type.groupchat);
                message.setBody(msg);
                handle = message.getPacketID();
                multichat.sendMessage(message);
            } catch (XMPPException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (__DEBUG__) {
                Log.d(TAG, __FUNC_NAME__ + " End:" + handle);
            }

            return handle;
        }

        // Answers from the local database on a new thread and also asks the server for older
        // messages. The sync's callbacks here do nothing, so the thread's reply holds whatever the
        // database holds when it queries, which need not include the rows the request is fetching.
        @Override
        public void getHistoryMessages(final String chatid, final int offset, final int count)
                throws RemoteException {
            String __FUNC_NAME__ = "[getHistoryMessages]: ";

            if (__DEBUG__) {
                Log.d(TAG, __FUNC_NAME__ + "Start" + " chatid:" + chatid + " offset:" + offset
                        + " count:" + count);
            }

            new Thread() {
                public void run() {
                    String __FUNC_NAME__ = "[getHistoryMessages::onDone]: ";

                    if (__DEBUG__) {
                        Log.d(TAG, __FUNC_NAME__ + "sync history message is done!");
                    }

                    MucDB mdb = mMucDBMap.get(chatid);
                    if (mdb == null) {
                        Log.e(TAG, __FUNC_NAME__ + "has no message database!");
                        return;
                    }

                    MsgInformation msg = null;
                    // offset and count pass straight to MucDB.queryMessage. Rows that
                    // MessageInfo2MsgInformation cannot map, with a content type outside its five
                    // cases, are dropped, so the list can be shorter than count.
                    List<MessageInfo> messages = mdb.queryMessage(offset, count);
                    List<MsgInformation> msgs = new ArrayList<MsgInformation>();
                    for (MessageInfo message : messages) {
                        msg = MessageInfo2MsgInformation(message);
                        if (msg != null) {
                            msgs.add(msg);
                        }
                    }

                    // With no callback registered for the chat id, the call below throws, the
                    // catch logs it and the queried list is discarded.
                    IMucCallback callback = mCallbackMaps.get(chatid);
                    try {
                        callback.onHistoryMessage(msgs);
                    } catch (Exception e) {
                        if (__DEBUG__) {
                            Log.d(TAG, __FUNC_NAME__ + "Exception:" + e);
                        }
                        e.printStackTrace();
                    }
                }
            }.start();

            // This needs the room's MucMsgListener. For a room never set up, syncHistoryMsg
            // returns on the missing listener before it reads the history stamp.
            syncHistoryMsg(chatid, new GetMucCallback() {

                @Override
                public void onDone() {
                }

                @Override
                public void onCount(int count) {
                }
            });

            if (__DEBUG__) {
                Log.d(TAG, __FUNC_NAME__ + "End");
            }
        }

        // The board counterpart of getHistoryMessages: database rows through queryBoard on a new
        // thread, plus a board-history request to the server whose callbacks do nothing.
        @Override
        public void getHistoryBoards(final String chatid, final int offset, final int count)
                throws RemoteException {
            String __FUNC_NAME__ = "[getHistoryBoards]: ";

            if (__DEBUG__) {
                Log.d(TAG, __FUNC_NAME__ + "Start" + " chatid:" + chatid + " offset:" + offset
                        + " count:" + count);
            }

            new Thread() {
                public void run() {
                    String __FUNC_NAME__ = "[getHistoryBoards::onDone]: ";

                    if (__DEBUG__) {
                        Log.d(TAG, __FUNC_NAME__ + "sync history board is done!");
                    }

                    MucDB mdb = mMucDBMap.get(chatid);
                    if (mdb == null) {
                        Log.e(TAG, __FUNC_NAME__ + "has no muc database!");
                        return;
                    }

                    MsgInformation msg = null;
                    List<MessageInfo> boards = mdb.queryBoard(offset, count);
                    List<MsgInformation> msgs = new ArrayList<MsgInformation>();
                    for (MessageInfo message : boards) {
                        msg = MessageInfo2MsgInformation(message);
                        if (msg != null) {
                            msgs.add(msg);
                        }
                    }

                    IMucCallback callback = mCallbackMaps.get(chatid);
                    try {
                        callback.onHistoryBoard(msgs);
                    } catch (Exception e) {
                        if (__DEBUG__) {
                            Log.d(TAG, __FUNC_NAME__ + "Exception:" + e);
                        }
                        e.printStackTrace();
                    }
                }
            }.start();

            syncHistoryBoard(chatid, new GetMucCallback() {

                @Override
                public void onDone() {

                }

                @Override
                public void onCount(int count) {

                }
            });

            if (__DEBUG__) {
                Log.d(TAG, __FUNC_NAME__ + "End");
            }
        }

        // The four count helpers below share this shape: each returns -1 when the chat has no
        // database, otherwise the matching MucDB count.
        private int getMessageCount(String chatid) {
            String __FUNC_NAME__ = "[getMessageCount]: ";

            if (__DEBUG__) {
                Log.d(TAG, __FUNC_NAME__ + "Start" + " chatid:" + chatid);
            }

            int count = -1;
            MucDB mdb = mMucDBMap.get(chatid);
            if (mdb == null) {
                Log.e(TAG, __FUNC_NAME__ + "has no message database!");
                return count;
            }

            count = mdb.getMessageCount();

            if (__DEBUG__) {
                Log.d(TAG, __FUNC_NAME__ + "End" + " count:" + count);
            }

            return count;
        }

        private int getBoardCount(String chatid) {
            String __FUNC_NAME__ = "[getBoardCount]: ";

            if (__DEBUG__) {
                Log.d(TAG, __FUNC_NAME__ + "Start" + " chatid:" + chatid);
            }

            int count = -1;
            MucDB mdb = mMucDBMap.get(chatid);
            if (mdb == null) {
                Log.e(TAG, __FUNC_NAME__ + "has no muc database!");
                return count;
            }

            count = mdb.getBoardCount();

            if (__DEBUG__) {
                Log.d(TAG, __FUNC_NAME__ + "End" + " count:" + count);
            }

            return count;
        }

        private int getUnreadMsgCount(String chatid) {
            String __FUNC_NAME__ = "[getUnreadMsgCount]: ";

            if (__DEBUG__) {
                Log.d(TAG, __FUNC_NAME__ + "Start" + " chatid:" + chatid);
            }

            int count = -1;
            MucDB mdb = mMucDBMap.get(chatid);
            if (mdb == null) {
                Log.e(TAG, __FUNC_NAME__ + "has no muc database!");
                return count;
            }

            count = mdb.getUnreadMsgCount();

            if (__DEBUG__) {
                Log.d(TAG, __FUNC_NAME__ + "End" + " count:" + count);
            }

            return count;
        }

        private int getUnreadBoardCount(String chatid) {
            String __FUNC_NAME__ = "[getUnreadBoardCount]: ";

            if (__DEBUG__) {
                Log.d(TAG, __FUNC_NAME__ + "Start" + " chatid:" + chatid);
            }

            int count = -1;
            MucDB mdb = mMucDBMap.get(chatid);
            if (mdb == null) {
                Log.e(TAG, __FUNC_NAME__ + "has no muc database!");
                return count;
            }

            count = mdb.getUnreadBoardCount();

            if (__DEBUG__) {
                Log.d(TAG, __FUNC_NAME__ + "End" + " count:" + count);
            }

            return count;
        }

        // Replies through the callback's onCount instead of a return value, echoing type. An
        // unknown type leaves the count at 0. For TYPE_UNREAD_ALL on a chat with no database, the
        // two helpers give -1 + -1 = -2.
        @Override
        public void getCount(String chatid, int type) throws RemoteException {
            String __FUNC_NAME__ = "[getCount]: ";

            if (__DEBUG__) {
                Log.d(TAG, __FUNC_NAME__ + "chatid:" + chatid + " type:" + type);
            }

            int count = 0;
            switch (type) {
            case TYPE_MESSAGE:
                count = getMessageCount(chatid);
                break;

            case TYPE_BOARD:
                count = getBoardCount(chatid);
                break;

            case TYPE_UNREAD_MESSAGE:
                count = getUnreadMsgCount(chatid);
                break;

            case TYPE_UNREAD_BOARD:
                count = getUnreadBoardCount(chatid);
                break;

            case TYPE_UNREAD_ALL:
                count = getUnreadBoardCount(chatid) + getUnreadMsgCount(chatid);
                break;

            }

            getCountResult(chatid, type, count);
        }

        // Returns false when the chat has no database, otherwise MucDB's result of marking
        // messages read. The unread total in notifications reads the same store, so it drops after
        // this call.
        @Override
        public boolean setMessageRead(String chatid) throws RemoteException {
            String __FUNC_NAME__ = "[setMessageRead]: ";

            if (__DEBUG__) {
                Log.d(TAG, __FUNC_NAME__ + "Start" + " chatid:" + chatid);
            }

            boolean ret = false;
            MucDB mdb = mMucDBMap.get(chatid);
            if (mdb == null) {
                Log.e(TAG, __FUNC_NAME__ + "has no muc database!");
                return ret;
            }

            ret = mdb.setMsgRead();
            if (__DEBUG__) {
                Log.d(TAG, __FUNC_NAME__ + "End" + " ret:" + ret);
            }

            return ret;
        }

        // The board counterpart of setMessageRead: false without a database, otherwise
        // MucDB.setBoardRead's result.
        @Override
        public boolean setBoardRead(String chatid) throws RemoteException {
            String __FUNC_NAME__ = "[setBoardRead]: ";

            if (__DEBUG__) {
                Log.d(TAG, __FUNC_NAME__ + "Start" + " chatid:" + chatid);
            }

            boolean ret = false;
            MucDB mdb = mMucDBMap.get(chatid);
            if (mdb == null) {
                Log.e(TAG, __FUNC_NAME__ + "has no muc database!");
                return ret;
            }

            ret = mdb.setBoardRead();
            if (__DEBUG__) {
                Log.d(TAG, __FUNC_NAME__ + "End" + " ret:" + ret);
            }

            return ret;
        }
    };

    /**
     * Created with no Looper argument while the service is constructed, so it runs on the main
     * thread. Toasts, notifications and the client callbacks started from here therefore run there
     * too. The connection threads and the room listeners post to it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            String __FUNC_NAME__ = "[handleMessage]: ";

            switch (msg.what) {
            case HANDLER_MESSAGE_XMPP_SUCCESS:
                if (__DEBUG__) {
                    Log.d(TAG, __FUNC_NAME__ + "HANDLER_MESSAGE_XMPP_SUCCESS");
                }
                break;

            case HANDLER_MESSAGE_XMPP_ERROR:
                if (__DEBUG__) {
                    Log.d(TAG, __FUNC_NAME__ + "HANDLER_MESSAGE_XMPP_ERROR");
                }
                // Reported by xmppConnect when connect or login fails, shown as a short centered
                // toast.
                ToastUtils.createCenterNormalToast(mContext, "网络存在异常,请检查", Toast.LENGTH_SHORT);
                break;

            case HANDLER_MESSAGE_XMPP_CONFLICT:
                if (__DEBUG__) {
                    Log.d(TAG, __FUNC_NAME__ + "HANDLER_MESSAGE_XMPP_CONFLICT");
                }
                // Posted after connectionClosedOnError found a conflict and called xmppDisconnect.
                // Nothing in this class opens a new connection after that.
                ToastUtils.createCenterNormalToast(mContext, "您在别处登陆,强制下线", Toast.LENGTH_SHORT);
                break;

            // The notification is posted before the callback runs. A message that fails conversion
            // neither notifies nor reaches the client.
            case HANDLER_MESSAGE_ON_RECV_MESSAGE: {
                MessageInfo message = (MessageInfo) msg.obj;
                if (__DEBUG__) {
                    Log.d(TAG, __FUNC_NAME__ + "HANDLER_MESSAGE_ON_RECV_MESSAGE:" + message.toString());
                }
                String chatid = msg.getData().getString("chatid");
                MsgInformation msginfo = MessageInfo2MsgInformation(message);

                if (msginfo != null) {
                    msgNotifitcation(chatid, msginfo);
                }
                IMucCallback callback = mCallbackMaps.get(chatid);
                if (callback != null && msginfo != null) {
                    try {
                        callback.onRecvMessage(msginfo);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
                break;

            // Forwards a send outcome, the handle and result, to the room's callback. Without a
            // registered callback the state is dropped.
            case HANDLER_MESSAGE_ON_SEND_STATE: {
                Bundle bundle = msg.getData();
                String chatid = bundle.getString("chatid");
                String handle = bundle.getString("handle");
                int result = bundle.getInt("result");
                if (__DEBUG__) {
                    Log.d(TAG, __FUNC_NAME__ + "HANDLER_MESSAGE_ON_SEND_STATE:" + " chatid:"
                            + chatid + " handle:" + handle);
                }

                IMucCallback callback = mCallbackMaps.get(chatid);
                if (callback != null) {
                    try {
                        callback.onSendState(handle, result);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
                break;

            default:
                Log.w(TAG, __FUNC_NAME__ + "[UNKNOWN]:" + msg.what);
                break;
            }

            if (__DEBUG__) {
                Log.d(TAG, __FUNC_NAME__ + "End");
            }
        }
    };

    /**
     * Order matters: account and password are read before xmppConnect, whose thread logs in with
     * them. The receiver is registered right after, so add and delete broadcasts can arrive before
     * the connection or the plan list is ready.
     */
    @Override
    public void onCreate() {
        Log.i(TAG, "|===============================================================|");
        Log.i(TAG, "|======  MucService Ver: " + __VERSION_CODE__ + "  ======|");
        Log.i(TAG, "|===============================================================|");

        String __FUNC_NAME__ = "[onCreate]: ";

        if (__DEBUG__) {
            Log.d(TAG, __FUNC_NAME__ + "Start");
        }
        super.onCreate();

        mContext = this;
        // Public and static so other code can reach the cache directory. It stays null until the
        // service is created.
        mCacheFile = mContext.getCacheDir();
        mCurAccount = UserInfo.getUserId(mContext);
        mPwd = UserInfo.getChatPas(mContext);

        Log.d(TAG, __FUNC_NAME__ + "CurAccount:" + mCurAccount);

        xmppConnect();

        // listener addchatroom broadcast
        mChatRoomListener = new ChatRoomListener();
        registerReceiver(mChatRoomListener, new IntentFilter(MUC_BROADCAST_CHATROOM_ADD),
                MUC_BROADCAST_PERMISSION, null);
        registerReceiver(mChatRoomListener, new IntentFilter(MUC_BROADCAST_CHATROOM_DEL),
                MUC_BROADCAST_PERMISSION, null);
        registerReceiver(mChatRoomListener, new IntentFilter(MUC_BROADCAST_CHATROOM_FOCUS),
                MUC_BROADCAST_PERMISSION, null);
        registerReceiver(mChatRoomListener,
                new IntentFilter(MUC_BROADCAST_CHATROOM_UPDATEMEMBER), MUC_BROADCAST_PERMISSION, null);

        // Rebuilt from the server: the type 0 plan list, then the type 1 list, each plan adding
        // its chat id. A plan present in both lists adds its id twice.
        mMucChatIdList.clear();
        final GetPlanListManager manager = GetPlanListManager.getInstance();
        // startSync blocks on the network, hence the worker thread. The same request object is
        // reused with its type changed and set on the singleton manager again before the second
        // call.
        new Thread(new Runnable() {

            @Override
            public void run() {
                String __FUNC_NAME__ = "[onCreate]: ";
                GetPlanListRequest request = new GetPlanListRequest();
                request.setType(0);
                manager.setRequest(request);
                GetPlanListResponse res = manager.startSync();
                if (res != null && res.getPlans() != null) {
                    for (int i = 0; i < res.getPlans().size(); i++) {
                        DataPlan dp = res.getPlans().get(i);
                        if (dp != null) {
                            // Only the id is recorded. Rooms are joined later, by createMultiChat,
                            // an add broadcast or a reconnect.
                            mMucChatIdList.add(dp.getChat_id());
                            if (__DEBUG__) {
                                Log.d(TAG, __FUNC_NAME__ + " mMucChatIdList(" + i + "):" + dp.getChat_id());
                            }
                        }
                    }
                }

                request.setType(1);
                manager.setRequest(request);
                res = manager.startSync();
                if (res != null && res.getPlans() != null) {
                    for (int i = 0; i < res.getPlans().size(); i++) {
                        DataPlan dp = res.getPlans().get(i);
                        if (dp != null) {
                            mMucChatIdList.add(dp.getChat_id());
                            if (__DEBUG__) {
                                Log.d(TAG, __FUNC_NAME__ + " mMucChatIdList(" + i + "):" + dp.getChat_id());
                            }
                        }
                    }

                }
            }
        }).start();

        if (__DEBUG__) {
            Log.d(TAG, __FUNC_NAME__ + "End");
        }
    }

    /**
     * Builds the configuration, connects, attaches MucConnListener and logs in on a new thread. An
     * XMPPException from connect or login ends in the error toast. Success publishes the
     * connection to TimeBoxApplication and posts the success code.
     */
    private void xmppConnect() {
        new Thread() {
            public void run() {
                try {
                    if (mXMPPConnection != null && mXMPPConnection.isConnected()) {
                        if (__DEBUG__) {
                            Log.d(TAG, "[xmppConnect]: is already connected!");
                        }
                        mHandler.sendEmptyMessage(HANDLER_MESSAGE_XMPP_ERROR);
                        return;
                    }
                    String truststore = System.getProperty("timebox.chat.truststore");
                    // The socket host comes from a system property with a fixed default, the port
                    // is 5222, and HOST is the service name used in room addresses.
                    mConnectionConfiguration = new ConnectionConfiguration(
                            System.getProperty("timebox.chat.host", "203.0.113.10"), PORT, HOST);
                    // With SASL off, Smack logs in with the older non-SASL method. The required
                    // security mode makes the connection fail when TLS cannot be set up.
                    mConnectionConfiguration.setSASLAuthenticationEnabled(false);
                    // Lets Smack's own reconnection logic run; a reconnect it completes is
                    // reported through reconnectionSuccessful.
                    mConnectionConfiguration.setReconnectionAllowed(true);
                    // No presence is sent at login; rooms are joined explicitly in initChatRoom.
                    mConnectionConfiguration.setSendPresence(false);
                    mConnectionConfiguration
                            .setSecurityMode(ConnectionConfiguration.SecurityMode.required);
                    if (truststore != null) {
                        mConnectionConfiguration.setTruststorePath(truststore);
                    }
                    // Manual mode leaves roster subscription requests unanswered by Smack.
                    Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);
                    // the server's replies to MucPacketIQ keep their <muc> child (room, action), which
                    // FromMatchesIQResultFilter and MucMsgListener read
                    ProviderManager.getInstance().addIQProvider("muc",
                            "http://muc.service.example/openfire/muc", MucPacketIQ.class);
                    mXMPPConnection = new XMPPConnection(mConnectionConfiguration);

                    if (mXMPPConnection == null) {
                        Log.e(TAG, "[xmppConnect]: mXMPPConnection is null");
                        mHandler.sendEmptyMessage(HANDLER_MESSAGE_XMPP_ERROR);
                        return;
                    }

                    // connect() throws on failure. The isConnected check also covers a return
                    // without a live connection.
                    mXMPPConnection.connect();
                    if (!mXMPPConnection.isConnected()) {
                        Log.e(TAG, "[xmppConnect]: mXMPPConnection is not connected");
                        mHandler.sendEmptyMessage(HANDLER_MESSAGE_XMPP_ERROR);
                        return;
                    }

                    // The listener is added only after a successful connect, so failures of this
                    // first connect never reach it.
                    mConnectionListener = new MucConnListener();
                    mXMPPConnection.addConnectionListener(mConnectionListener);
                    if (__DEBUG__) {
                        Log.d(TAG, "[xmppConnect]: is connected!");
                    }
                    // login rethrows its XMPPException, which lands in the catch below and skips
                    // the success path.
                    login(mCurAccount, mPwd);

                } catch (XMPPException xe) {
                    xe.printStackTrace();
                    Log.e(TAG, "[xmppConnect]: XMPPException: " + xe);

                    xe.getMessage().equals("not-authorized(401)");

                    mHandler.sendEmptyMessage(HANDLER_MESSAGE_XMPP_ERROR);
                    return;
                }

                // Reached only when no exception occurred. The static TimeBoxApplication field
                // lets other parts of the app use this connection.
                if (mXMPPConnection != null) {
                    TimeBoxApplication.xmppConnection = mXMPPConnection;
                    mHandler.sendEmptyMessage(HANDLER_MESSAGE_XMPP_SUCCESS);
                }
            }
        }.start();
    }

    /**
     * Leaves every joined room and drops all per-room state, but not the database files or
     * mCallbackMaps. Init flags are set to false rather than removed, so a later initChatRoom sets
     * the room up from scratch. It needs mXMPPConnection still set, because it removes packet
     * listeners from it.
     */
    private void clearMap() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Iterator<Map.Entry<String, MultiUserChat>> it = mMultiUserChatMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, MultiUserChat> entry = it.next();
            String chatid = entry.getKey();
            MultiUserChat multichat = entry.getValue();
            MucMsgListener mucMsgListener = mMucMsgListenerMap.get(chatid);
            if (mucMsgListener != null) {
                // The message listener is stopped before it is detached, and both listeners go
                // before leave(), so nothing is processed for a room being left.
                mucMsgListener.stopProcess();
            }
            multichat.removeMessageListener(mucMsgListener);
            MucHistoryRespListener mucHistoryRespListener = mMucHistoryRespListenerMap.get(chatid);
            mXMPPConnection.removePacketListener(mucHistoryRespListener);
            multichat.leave();
            NotificationInfo nfInfo = mNfInfoMap.get(chatid);
            if (nfInfo != null) {
                nm.cancel(nfInfo.getId());
            }
            mInitChatRoomFlagMap.put(chatid, false);
        }

        mNfInfoMap.clear();
        mInitingChatRoomMap.clear();
        mMucMsgListenerMap.clear();
        mMucHistoryRespListenerMap.clear();
        mHistoryStampMap.clear();
        mMucDBMap.clear();
        mMultiUserChatMap.clear();
    }

    /**
     * clearMap runs first because it needs the live connection to detach listeners and leave
     * rooms. The listener is removed before disconnect, so this deliberate close does not call
     * back into MucConnListener.
     */
    private void xmppDisconnect() {
        String __FUNC_NAME__ = "[xmppDisconnect]: ";

        clearMap();

        if (mXMPPConnection != null) {
            mXMPPConnection.removeConnectionListener(mConnectionListener);
            mXMPPConnection.disconnect();
            mXMPPConnection = null;
            if (__DEBUG__) {
                Log.d(TAG, __FUNC_NAME__);
            }
        }
    }

    /**
     * Logs in only over a live connection; otherwise it just logs. An XMPPException is logged and
     * rethrown for the caller to handle.
     */
    private void login(String account, String password) throws XMPPException {
        try {

            if (mXMPPConnection != null && mXMPPConnection.isConnected()) {
                mXMPPConnection.login(account, password);
                if (__DEBUG__) {
                    Log.d(TAG, "[login]: login success!");
                }
            } else {
                if (__DEBUG__) {
                    Log.e(TAG, "[login]: mXMPPConnection is null!");
                }
            }
        } catch (XMPPException xe) {
            if (__DEBUG__) {
                Log.e(TAG, "[login]: XMPPException " + xe);
            }
            xe.printStackTrace();
            throw xe;
        }
    }

    /**
     * Does nothing beyond logging; the service's work starts in onCreate and through onBind.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        String __FUNC_NAME__ = "[onStart]:start";
        if (__DEBUG__) {
            Log.d(TAG, __FUNC_NAME__);
        }
        super.onStart(intent, startId);
    }

    /**
     * Tears down rooms and the connection after the framework's own onDestroy.
     */
    @Override
    public void onDestroy() {
        String __FUNC_NAME__ = "[onDestroy]: ";

        if (__DEBUG__) {
            Log.i(TAG, __FUNC_NAME__ + "Start");
        }

        super.onDestroy();

        xmppDisconnect();

        if (__DEBUG__) {
            Log.i(TAG, __FUNC_NAME__ + "End");
        }
    }

    /**
     * The binder is the same object for every matching bind, so all clients share one callback
     * map.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (__DEBUG__) {
            Log.i(TAG, "onBind()");
        }
        if (intent.getAction().equals(INTENT_ACTION)) {
            if (__DEBUG__) {
                Log.d(TAG, "onBind return binder:" + mChatServiceBinder.toString());
            }

            return mChatServiceBinder;
        } else {
            return null;
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (__DEBUG__) {
            Log.i(TAG, "[onUnbind]");
        }

        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        if (__DEBUG__) {
            Log.i(TAG, "[onRebind]");
        }
    }

    /**
     * Delivers a room set-up result to the chat's callback. A missing callback makes the call
     * throw, and the catch only logs, so the result is lost.
     */
    private void createMultiChatResult(final String chatid, final boolean result) {
        String __FUNC_NAME__ = "[createMultiChatResult]: ";

        if (__DEBUG__) {
            Log.d(TAG, __FUNC_NAME__ + "chatid:" + chatid + " result:" + result);
        }

        IMucCallback callback = mCallbackMaps.get(chatid);
        try {
            callback.onCreateMultiChatResult(result);
        } catch (Exception e) {
            if (__DEBUG__) {
                Log.e(TAG, __FUNC_NAME__ + "Exception:" + e);
            }
            e.printStackTrace();
        }
    }

    /**
     * Sends a getCount result through onCount. As in createMultiChatResult, a missing callback
     * means the value is only logged.
     */
    private void getCountResult(final String chatid, final int type, final int count) {
        String __FUNC_NAME__ = "[getCountResult]: ";

        if (__DEBUG__) {
            Log.d(TAG, __FUNC_NAME__ + "chatid:" + chatid + " type:" + type + " count:" + count);
        }

        IMucCallback callback = mCallbackMaps.get(chatid);
        try {
            callback.onCount(type, count);
        } catch (Exception e) {
            if (__DEBUG__) {
                Log.e(TAG, __FUNC_NAME__ + "Exception:" + e);
            }
            e.printStackTrace();
        }
    }

    /**
     * Reads the file with one read call into a buffer sized by file.length(), then encodes it with
     * Base64.DEFAULT. That flag adds padding and line breaks, including one at the end, so a
     * 3-byte file gives four characters followed by a newline.
     */
    private String encodeBase64File(String path) throws Exception {
        File file = new File(path);
        FileInputStream inputFile = new FileInputStream(file);
        byte[] buffer = new byte[(int) file.length()];
        inputFile.read(buffer);
        inputFile.close();
        return Base64.encodeToString(buffer, Base64.DEFAULT);
    }

    /**
     * Reacts to the connection dropping. An error mentioning a conflict tears everything down; any
     * other error starts a reconnect loop, at most one at a time.
     */
    private class MucConnListener implements ConnectionListener {
        /**
         * Set before the loop thread starts and cleared when the loop ends, so further errors
         * while the loop runs start no second thread.
         */
        private boolean  isReconnecting = false;

        public MucConnListener() {

        }

        @Override
        public void connectionClosed() {
            String __FUNC_NAME__ = "[connectionClosed]: ";

            if (__DEBUG__) {
                Log.d(TAG, __FUNC_NAME__);
            }
        }

        @Override
        public void connectionClosedOnError(Exception error) {
            String __FUNC_NAME__ = "[connectionClosedOnError]: ";

            if (__DEBUG__) {
                Log.d(TAG, __FUNC_NAME__ + error);
            }

            String str = error.getMessage();
            // Any error message containing "conflict" takes this branch; a null message goes to
            // the reconnect branch.
            if (str != null && str.contains("conflict")) {
                xmppDisconnect();
                mHandler.sendEmptyMessage(HANDLER_MESSAGE_XMPP_CONFLICT);
            } else {
                if (!isReconnecting) {
                    isReconnecting = true;
                    new Thread() {
                        public void run() {
                            String __FUNC_NAME__ = "[connectionClosedOnError]: ";
                            // Loops while a connection object exists and is not connected, trying
                            // connect() and then sleeping 500 ms. It ends once connected, or once
                            // xmppDisconnect has set the field to null.
                            while (mXMPPConnection != null && !mXMPPConnection.isConnected()) {

                                if (__DEBUG__) {
                                    Log.d(TAG, __FUNC_NAME__ + "reconneting:");
                                }
                                try {
                                    mXMPPConnection.connect();
                                } catch (XMPPException e) {
                                    if (__DEBUG__) {
                                        Log.e(TAG, __FUNC_NAME__ + "XMPPException:" + e);
                                    }
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    if (__DEBUG__) {
                                        Log.e(TAG, __FUNC_NAME__ + "Exception:" + e);
                                    }
                                    e.printStackTrace();
                                }

                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            isReconnecting = false;
                        };
                    }.start();
                } 
            }
        }

        /**
         * Only logs. The countdown of Smack's own reconnection is not shown to the user.
         */
        @Override
        public void reconnectingIn(int seconds) {
            String __FUNC_NAME__ = "[reconnectingIn]: ";

            if (__DEBUG__) {
                Log.d(TAG, __FUNC_NAME__);
            }

        }

        /**
         * Only logs; the connection stays down until a later attempt succeeds.
         */
        @Override
        public void reconnectionFailed(Exception error) {
            String __FUNC_NAME__ = "[reconnectionFailed]: ";

            if (__DEBUG__) {
                Log.d(TAG, __FUNC_NAME__);
            }

        }

        /**
         * Each known chat id is forced back through initChatRoom. Clearing the in-progress mark
         * first lets the set-up start even if an older one was still marked as running. isCreate
         * is false, so no client receives onCreateMultiChatResult from this.
         */
        @Override
        public void reconnectionSuccessful() {
            String __FUNC_NAME__ = "[reconnectionSuccessful]: ";

            if (__DEBUG__) {
                Log.d(TAG, __FUNC_NAME__);
            }
            for (String chatid : mMucChatIdList) {
                mInitChatRoomFlagMap.put(chatid, false);
                mInitingChatRoomMap.remove(chatid);
                initChatRoom(chatid, false);
            }
        }
    }

    /**
     * Per-room cut-off times for the next history request, one for messages and one for boards.
     * Both start at the current time, so the first request asks for everything before now. The
     * object is handed to the room's MucMsgListener, which can move the times back with the
     * setters.
     */
    public class HistoryStamp {
        private long mStampMessage;
        private long mStampBoard;

        public HistoryStamp() {
            clear();
        }

        public void clear() {
            // Called again on each new set-up of the room, so history paging restarts from the
            // present.
            mStampMessage = mStampBoard = System.currentTimeMillis();
        }

        public void setMessage(long time) {
            mStampMessage = time;
        }

        public void setBoard(long time) {
            mStampBoard = time;
        }

        public long getMessage() {
            return mStampMessage;
        }

        public long getBoard() {
            return mStampBoard;
        }
    }

    /**
     * Registers the done callback and switches the listener into message-history mode before the
     * request goes out, so a fast reply is not missed. The request carries before = stamp + 1: a
     * stamp of 1000 sends 1001. The reply is handled asynchronously by the room's listeners.
     */
    private void syncHistoryMsg(String chatid, GetMucCallback cb) {
        String __FUNC_NAME__ = "[syncHistoryMsg]: ";

        if (__DEBUG__) {
            Log.d(TAG, __FUNC_NAME__ + "Start" + " chatid:" + chatid);
        }

        MucMsgListener msgListener;
        msgListener = mMucMsgListenerMap.get(chatid);
        if (msgListener == null) {
            if (__DEBUG__) {
                Log.d(TAG, __FUNC_NAME__ + " msgListener is null");
            }
            return;
        }

        msgListener.addHmCallback(cb);
        msgListener.startSyncMsgHistory();

        MucPacketIQ msghistory = new MucPacketIQ();
        msghistory.setRoom(chatid);
        // The stamp must exist. initChatRoom creates it before the listener map entry, and
        // teardown removes both, so a room with a listener here also has a stamp.
        msghistory.setBefore(mHistoryStampMap.get(chatid).getMessage() + 1);
        mXMPPConnection.sendPacket(msghistory);

        if (__DEBUG__) {
            Log.d(TAG, __FUNC_NAME__ + "End");
        }
    }

    /**
     * The same as syncHistoryMsg, but with action board and the board stamp, and with the callback
     * added through addHbCallback.
     */
    private void syncHistoryBoard(String chatid, GetMucCallback cb) {
        String __FUNC_NAME__ = "[syncHistoryBoard]: ";

        if (__DEBUG__) {
            Log.d(TAG, __FUNC_NAME__ + "Start" + " chatid:" + chatid);
        }

        MucMsgListener msgListener;
        msgListener = mMucMsgListenerMap.get(chatid);
        if (msgListener == null) {
            if (__DEBUG__) {
                Log.d(TAG, __FUNC_NAME__ + " msgListener is null");
            }
            return;
        }

        msgListener.addHbCallback(cb);
        msgListener.startSyncBoardHistory();

        MucPacketIQ msghistory = new MucPacketIQ();
        msghistory.setRoom(chatid);
        msghistory.setAction("board");
        msghistory.setBefore(mHistoryStampMap.get(chatid).getBoard() + 1);
        mXMPPConnection.sendPacket(msghistory);

        if (__DEBUG__) {
            Log.d(TAG, __FUNC_NAME__ + "End");
        }
    }

    // not use
    private void sendGetUnreadMsgIQ(String chatid, GetMucCallback cb) {
        String __FUNC_NAME__ = "[sendGetUnreadMsgIQ]: ";

        if (__DEBUG__) {
            Log.d(TAG, __FUNC_NAME__ + "Start" + " chatid:" + chatid);
        }

        MucMsgListener msgListener;
        msgListener = mMucMsgListenerMap.get(chatid);
        if (msgListener == null) {
            if (__DEBUG__) {
                Log.d(TAG, __FUNC_NAME__ + " msgListener is null");
            }
            return;
        }

        // A count request with action count and before set to the current time. Its answer goes to
        // the callback added with addUmCallback.
        msgListener.addUmCallback(cb);

        MucPacketIQ iq = new MucPacketIQ();
        iq.setRoom(chatid);
        iq.setAction("count");
        iq.setBefore(System.currentTimeMillis());
        mXMPPConnection.sendPacket(iq);

        if (__DEBUG__) {
            Log.d(TAG, __FUNC_NAME__ + "End:" + iq.toXML());
        }
    }

    // not use
    private void sendGetUnreadBoardIQ(String chatid, GetMucCallback cb) {
        String __FUNC_NAME__ = "[sendGetUnreadBoardIQ]: ";

        if (__DEBUG__) {
            Log.d(TAG, __FUNC_NAME__ + "Start" + " chatid:" + chatid);
        }

        MucMsgListener msgListener;
        msgListener = mMucMsgListenerMap.get(chatid);
        if (msgListener == null) {
            if (__DEBUG__) {
                Log.d(TAG, __FUNC_NAME__ + " msgListener is null");
            }
            return;
        }

        msgListener.addUbCallback(cb);

        MucPacketIQ iq = new MucPacketIQ();
        iq.setRoom(chatid);
        iq.setAction("count");
        // The same count request, tagged board, whose answer goes to the callback added with
        // addUbCallback.
        iq.setTag("board");
        iq.setBefore(System.currentTimeMillis());
        mXMPPConnection.sendPacket(iq);

        if (__DEBUG__) {
            Log.d(TAG, __FUNC_NAME__ + "End:" + iq.toXML());
        }
    }

    /**
     * Sets up a room once. A ready room only gets an immediate success answer, and a room being
     * set up only records that a caller waits. Otherwise a new thread builds or reuses the
     * notification data, database, stamp, listeners and MultiUserChat, joins, then starts the
     * three syncs whose last completion marks the room ready. It is called from the binder, the
     * receiver and reconnects.
     */
    private void initChatRoom(final String chatid, final boolean isCreate) {
        // A room seen for the first time starts as not ready, so the get below never meets a
        // missing key.
        if (!mInitChatRoomFlagMap.containsKey(chatid)) {
            mInitChatRoomFlagMap.put(chatid, false);
        }
        if (mInitChatRoomFlagMap.get(chatid)) {
            if (isCreate) {
                createMultiChatResult(chatid, true);
            }
            return;
        }
        // One set-up of a room at a time (the plan list and the chat screen ask for it at once): two
        // would make two listeners of it, one of them left waiting for a history reply forever. A
        // create asked for meanwhile is answered when the set-up ends.
        if (mInitingChatRoomMap.containsKey(chatid)) {
            if (isCreate) {
                mInitingChatRoomMap.put(chatid, true);
            }
            return;
        }
        // The value records whether a createMultiChat caller waits for the result. A later create
        // for the same room sets it to true in the branch above.
        mInitingChatRoomMap.put(chatid, isCreate);

        new Thread() {
            @Override
            public void run() {
                String __FUNC_NAME__ = "[initChatRoom]: ";

                if (__DEBUG__) {
                    Log.d(TAG, __FUNC_NAME__ + "Start" + " chatid:" + chatid);
                }

                // An empty chat id is answered with failure before any state is built.
                if (chatid == null || "".equals(chatid)) {
                    Log.e(TAG, __FUNC_NAME__ + "chatid is null!");
                    createMultiChatResult(chatid, false);
                    return;
                }

                if (mXMPPConnection == null || !mXMPPConnection.isConnected()) {
                    Log.e(TAG, __FUNC_NAME__ + " xmpp is not connected");
                    // The in-progress mark is removed before answering, so a later call can retry
                    // the set-up.
                    mInitingChatRoomMap.remove(chatid);
                    createMultiChatResult(chatid, false);
                    return;
                }

                NotificationInfo nfInfo;
                // A room set up before cancels its old notification and keeps the same
                // notification data. Otherwise the room's plan is looked up in the local plan
                // table by chat id.
                if (mNfInfoMap.containsKey(chatid)) {
                    nfInfo = mNfInfoMap.get(chatid);
                    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    nm.cancel(nfInfo.getId());

                    if (__DEBUG__) {
                        Log.d(TAG, __FUNC_NAME__ + "nfInfo is exist!");
                    }
                } else {
                    String plananduserid = DaoPlan.queryPlanAndUserIdByChatId(mContext, chatid);
                    DataPlan dp = DaoPlan.queryOne(mContext, plananduserid);
                    if (__DEBUG__) {
                        Log.d(TAG, __FUNC_NAME__ + "plananduserid:" + plananduserid + " dp:"
                                + dp);
                    }

                    if (dp != null) {
                        nfInfo = new NotificationInfo(dp.getName());
                        nfInfo.setIntent(new Intent(mContext, MutiChatHolderActivity.class));
                        nfInfo.getIntent().putExtra("plan", dp);
                        // The notification id doubles as the request code, so each room gets its
                        // own PendingIntent, and FLAG_UPDATE_CURRENT refreshes that room's plan
                        // extra.
                        PendingIntent pIntent = PendingIntent.getActivity(mContext, nfInfo.getId(),
                                nfInfo.getIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
                        nfInfo.setPIntent(pIntent);

                        mNfInfoMap.put(chatid, nfInfo);
                    } else {
                        // Without a plan the room still works, but msgNotifitcation finds no entry
                        // and shows nothing for it.
                        Log.e(TAG, __FUNC_NAME__ + "dp is null");
                    }
                }

                MucDB mdb = null;
                if (mMucDBMap.containsKey(chatid)) {
                    if (__DEBUG__) {
                        Log.d(TAG, __FUNC_NAME__ + "mdb is exist!");
                    }
                    mdb = mMucDBMap.get(chatid);
                } else {
                    mdb = new MucDB(mContext, chatid);
                    mMucDBMap.put(chatid, mdb);
                }

                HistoryStamp historyStamp = null;
                if (mHistoryStampMap.containsKey(chatid)) {
                    if (__DEBUG__) {
                        Log.d(TAG, __FUNC_NAME__ + "mHistoryStampMap is exist!");
                    }
                    historyStamp = mHistoryStampMap.get(chatid);
                    // An existing stamp is reset to now, so history requests for the room start
                    // over from the present.
                    historyStamp.clear();
                } else {
                    historyStamp = new HistoryStamp();
                    mHistoryStampMap.put(chatid, historyStamp);
                }

                MucMsgListener msgListener = null;
                if (mMucMsgListenerMap.containsKey(chatid)) {
                    if (__DEBUG__) {
                        Log.d(TAG, __FUNC_NAME__ + "msgListener is exist!");
                    }
                    msgListener = mMucMsgListenerMap.get(chatid);
                } else {
                    // The listener gets the account, the room's database, its stamp and mHandler,
                    // and is reused for the room's lifetime in the map.
                    msgListener = new MucMsgListener(mCurAccount, mdb, historyStamp, mHandler);
                    mMucMsgListenerMap.put(chatid, msgListener);
                }

                MucHistoryRespListener mucHistoryRespListener = null;
                if (mMucHistoryRespListenerMap.containsKey(chatid)) {
                    if (__DEBUG__) {
                        Log.d(TAG, __FUNC_NAME__ + "mucHistoryRespListener is exist!");
                    }
                    mucHistoryRespListener = mMucHistoryRespListenerMap.get(chatid);
                } else {
                    mucHistoryRespListener = new MucHistoryRespListener(msgListener, mHandler);
                    mMucHistoryRespListenerMap.put(chatid, mucHistoryRespListener);
                }

                MultiUserChat multichat = null;
                // A reused MultiUserChat already carries its listeners, which are attached only
                // when the room object is first created. The listener maps and this map must
                // therefore be cleared together, as clearMap and deinitChatRoom do.
                if (mMultiUserChatMap.containsKey(chatid)) {
                    multichat = mMultiUserChatMap.get(chatid);
                    if (__DEBUG__) {
                        Log.d(TAG, __FUNC_NAME__ + "mulichat is exist!");
                    }
                } else {
                    multichat = new MultiUserChat(mXMPPConnection, chatid + "@conference."
                            + mXMPPConnection.getServiceName());
                    mMultiUserChatMap.put(chatid, multichat);
                    multichat.addMessageListener(msgListener);
                    // The filter passes IQ results coming from the room's address, where the
                    // answers to the MucPacketIQ history requests come from.
                    mXMPPConnection.addPacketListener(mucHistoryRespListener, new FromMatchesIQResultFilter(multichat.getRoom()));
                }

                try {
                    if (!multichat.isJoined()) {
                        DiscussionHistory history = new DiscussionHistory();
                        // Zero stanzas means the join brings no history; history comes through the
                        // MucPacketIQ requests and the local database instead.
                        history.setMaxStanzas(0);
                        // Joins with the account as nickname and mPwd as room password, waiting up
                        // to Smack's reply timeout. On failure the in-progress mark is removed and
                        // false is answered, while the room object and listeners stay in the maps
                        // for the next attempt.
                        multichat.join(mCurAccount, mPwd, history,
                                SmackConfiguration.getPacketReplyTimeout());
                    } else {
                        if (__DEBUG__) {
                            Log.d(TAG, __FUNC_NAME__ + "chatid:" + chatid + " is joined!");
                        }
                    }
                } catch (Exception e) {
                    if (__DEBUG__) {
                        Log.e(TAG, __FUNC_NAME__ + "Exception:" + e + " chatid:" + chatid);
                    }
                    e.printStackTrace();
                    mInitingChatRoomMap.remove(chatid);
                    createMultiChatResult(chatid, false);
                    return;
                }

                // All three flags are reset before any sync starts, so a done callback cannot see
                // a true left over from an earlier set-up.
                mSyncHmFlagMap.put(chatid, false);
                mSyncHbFlagMap.put(chatid, false);
                mSyncMemberFlagMap.put(chatid, false);
                syncHistoryMsg(chatid, new GetMucCallback() {

                    @Override
                    public void onDone() {
                        mSyncHmFlagMap.put(chatid, true);
                        // Whichever callback finds all three flags true marks the room ready and
                        // removes the in-progress entry. remove returns the waiting flag, so only
                        // a waiting create is answered, and only once even if two callbacks both
                        // get here.
                        if (mSyncHmFlagMap.get(chatid) && mSyncHbFlagMap.get(chatid)
                                && mSyncMemberFlagMap.get(chatid)) {
                            mInitChatRoomFlagMap.put(chatid, true);
                            if (Boolean.TRUE.equals(mInitingChatRoomMap.remove(chatid))) {
                                createMultiChatResult(chatid, true);
                            }
                        }
                    }

                    @Override
                    public void onCount(int count) {
                    }
                });

                syncHistoryBoard(chatid, new GetMucCallback() {

                    @Override
                    public void onDone() {
                        mSyncHbFlagMap.put(chatid, true);
                        if (mSyncHmFlagMap.get(chatid) && mSyncHbFlagMap.get(chatid)
                                && mSyncMemberFlagMap.get(chatid)) {
                            mInitChatRoomFlagMap.put(chatid, true);
                            if (Boolean.TRUE.equals(mInitingChatRoomMap.remove(chatid))) {
                                createMultiChatResult(chatid, true);
                            }
                        }
                    }

                    @Override
                    public void onCount(int count) {
                    }
                });

                // Member sync counts as done for any state code. onGetMemberUpdateInternal stores
                // members only for 200 with status "0", but the flag is set either way.
                syncMemberInfo(chatid, new GetMemberManager.OnGetMemberManagerListener() {

                    @Override
                    public void onUpdate(int stateCode, Object... data) {
                        onGetMemberUpdateInternal(chatid, stateCode, data);
                        mSyncMemberFlagMap.put(chatid, true);
                        if (mSyncHmFlagMap.get(chatid) && mSyncHbFlagMap.get(chatid)
                                && mSyncMemberFlagMap.get(chatid)) {
                            mInitChatRoomFlagMap.put(chatid, true);
                            if (Boolean.TRUE.equals(mInitingChatRoomMap.remove(chatid))) {
                                createMultiChatResult(chatid, true);
                            }
                        }
                    }
                });

            }
        }.start();

    }

    /**
     * Looks up the plan id for the chat and asks the shared GetMemberManager for the plan's
     * members, sending the account as mobile. The listener set here receives the state code and
     * response data when the manager reports back.
     */
    private void syncMemberInfo(String chatid, GetMemberManager.OnGetMemberManagerListener gml) {
        String __FUNC_NAME__ = "[syncMemberInfo]: ";
        String planId = DaoPlan.queryPlanIdByChatId(mContext, chatid);
        if (__DEBUG__) {
            Log.d(TAG, __FUNC_NAME__ + "chatid:" + chatid + " planid:" + planId + " mCurAccount:"
                    + mCurAccount);
        }
        GetMemberManager manager = GetMemberManager.getInstance();
        GetMemberRequest request = new GetMemberRequest();
        request.setPlanId(planId);
        request.setMobile(mCurAccount);
        manager.setRequest(request);
        GetMemberManager.getInstance().setListener(gml);
        manager.start();
    }

    /**
     * Acts only on state 200 with response status "0". Each member is written to the room's
     * database, which is created if missing, for example after a member-update broadcast for a
     * room that was never set up.
     */
    private void onGetMemberUpdateInternal(String chatid, int stateCode, Object... data) {
        String __FUNC_NAME__ = "[onGetMemberUpdateInternal]: ";

        if (stateCode == 200) {
            GetMemberResponse res = (GetMemberResponse) data[0];
            if (__DEBUG__) {
                Log.d(TAG, __FUNC_NAME__ + "status:" + res.getStatus());
            }
            if (!res.getStatus().equals("0")) {
                return;
            }

            MucDB mdb;
            List<DataMember> dmlist = res.getMembers();
            for (DataMember dm : dmlist) {
                PersonInformation person = new PersonInformation(dm.getPid(), dm.getNickname(),
                        dm.getHeadimg(), dm.getGroup());
                if (mMucDBMap.containsKey(chatid)) {
                    mdb = mMucDBMap.get(chatid);
                } else {
                    mdb = new MucDB(mContext, chatid);
                    mMucDBMap.put(chatid, mdb);
                }
                mdb.insertPerson(person);

                if (__DEBUG__) {
                    Log.d(TAG, __FUNC_NAME__ + "person:" + person.toString());
                }

            }
        }
    }

    /**
     * Runs on the main thread. Each action reads the chat id from the chatid extra.
     */
    private class ChatRoomListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String __FUNC_NAME__ = "[ChatRoomListener:onReceive]: ";
            String action = intent.getAction();
            if (action.equals(MUC_BROADCAST_CHATROOM_ADD)) {
                String chatid = intent.getExtras().getString("chatid");

                if (__DEBUG__) {
                    Log.d(TAG, __FUNC_NAME__ + "MUC_BROADCAST_CHATROOM_ADD:" + chatid);
                }

                // Recording the id makes reconnects set this room up again. Resetting the flag
                // forces a fresh set-up, with no create waiting.
                mMucChatIdList.add(chatid);
                mInitChatRoomFlagMap.put(chatid, false);
                initChatRoom(chatid, false);
            } else if (action.equals(MUC_BROADCAST_CHATROOM_DEL)) {
                String chatid = intent.getExtras().getString("chatid");

                if (__DEBUG__) {
                    Log.d(TAG, __FUNC_NAME__ + "MUC_BROADCAST_CHATROOM_DEL:" + chatid);
                }

                // Removes the id from the reconnect list and tears the room down, including
                // deleting its local database.
                mMucChatIdList.remove(chatid);
                deinitChatRoom(chatid);
            } else if (action.equals(MUC_BROADCAST_CHATROOM_FOCUS)) {
                String chatid = intent.getExtras().getString("chatid");

                if (__DEBUG__) {
                    Log.d(TAG, __FUNC_NAME__ + "MUC_BROADCAST_CHATROOM_FOCUS:" + chatid);
                }

                // the room's history stamps stay where the last sync left them, so the next history
                // request goes on with older messages than the ones already kept
                mFocusChatId = chatid;
            } else if (action.equals(MUC_BROADCAST_CHATROOM_UPDATEMEMBER)) {
                final String chatid = intent.getExtras().getString("chatid");

                if (__DEBUG__) {
                    Log.d(TAG, __FUNC_NAME__ + "MUC_BROADCAST_CHATROOM_UPDATEMEMBER:" + chatid);
                }

                // A member refresh outside set-up: it stores members but touches none of the sync
                // flags.
                syncMemberInfo(chatid, new GetMemberManager.OnGetMemberManagerListener() {

                    @Override
                    public void onUpdate(int stateCode, Object... data) {
                        onGetMemberUpdateInternal(chatid, stateCode, data);
                    }
                });
            }
        }
    }

    /**
     * Unlike clearMap, it deletes the room's database and removes the entries instead of resetting
     * them. The init flag, in-progress mark and mCallbackMaps entry for the chat id are left as
     * they are.
     */
    private void deinitChatRoom(String chatid) {
        String __FUNC_NAME__ = "[deinitChatRoom]: ";

        if (__DEBUG__) {
            Log.d(TAG, __FUNC_NAME__ + "chatid:" + chatid);
        }

        if (chatid == null || "".equals(chatid)) {
            Log.e(TAG, __FUNC_NAME__ + "chatid is null!");
            return;
        }

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        MultiUserChat multichat = mMultiUserChatMap.get(chatid);
        if (multichat != null) {
            MucMsgListener mucMsgListener = mMucMsgListenerMap.get(chatid);
            // The listener is stopped, then detached, and the IQ listener removed before leave(),
            // so nothing from the room is processed after it is left.
            mucMsgListener.stopProcess();
            multichat.removeMessageListener(mucMsgListener);
            MucHistoryRespListener mucHistoryRespListener = mMucHistoryRespListenerMap.get(chatid);
            mXMPPConnection.removePacketListener(mucHistoryRespListener);
            multichat.leave();
            NotificationInfo nfInfo = mNfInfoMap.get(chatid);
            if (nfInfo != null) {
                nm.cancel(nfInfo.getId());
            }
        }

        MucDB mdb = mMucDBMap.get(chatid);
        if (mdb != null) {
            mdb.deleteDB();
        }

        mNfInfoMap.remove(chatid);
        mMucMsgListenerMap.remove(chatid);
        mMucHistoryRespListenerMap.remove(chatid);
        mHistoryStampMap.remove(chatid);
        mMucDBMap.remove(chatid);
        mMultiUserChatMap.remove(chatid);
    }

    /**
     * Joins a stored message with rows from the room's database. The sender gives nickname, head
     * image and group, or null, null and -1 if unknown; the addressee gives a nickname, or an
     * empty string. Received rows become FROM_TYPE_RECV and all others FROM_TYPE_SEND. Content
     * types outside the five cases return null, which callers drop.
     */
    private MsgInformation MessageInfo2MsgInformation(MessageInfo message) {
        String __FUNC_NAME__ = "[MessageInfo2MsgInformation]: ";

        MsgInformation msg = null;
        long time = message.getTime();
        // The room's database must exist under the message's chat id, for both the sender and the
        // addressee lookup.
        PersonInformation person = mMucDBMap.get(message.getCid()).queryPerson(message.getUid());
        String nickName = null;
        String headimg = null;
        int memtype = -1;
        if (person != null) {
            nickName = person.getNickName();
            headimg = person.getHeadimg();
            memtype = person.getGroup();
        }
        String content = message.getContent();
        PersonInformation toperson = mMucDBMap.get(message.getCid()).queryPerson(message.getTid());
        String to;
        if (toperson != null) {
            to = toperson.getNickName();
        } else {
            to = "";
        }
        int read = message.getRead();
        switch (message.getContentType()) {
        case TEXT:
            msg = new MsgInformation(time, nickName, to, headimg, memtype, MsgInformation.CONTENT_TYPE_TEXT,
                    message.getFrom() == MsgEume.MSG_DERATION.RECEIVE ? MsgInformation.FROM_TYPE_RECV : MsgInformation.FROM_TYPE_SEND, content,
                    message.getDuration() , read);
            break;
        case IMAGE:
            msg = new MsgInformation(time, nickName, to, headimg, memtype, MsgInformation.CONTENT_TYPE_IMAGE,
                    message.getFrom() == MsgEume.MSG_DERATION.RECEIVE ? MsgInformation.FROM_TYPE_RECV : MsgInformation.FROM_TYPE_SEND, content,
                    message.getDuration() , read);
            break;
        case VOICE:
            msg = new MsgInformation(time, nickName, to, headimg, memtype, MsgInformation.CONTENT_TYPE_VOICE,
                    message.getFrom() == MsgEume.MSG_DERATION.RECEIVE ? MsgInformation.FROM_TYPE_RECV : MsgInformation.FROM_TYPE_SEND, content,
                    message.getDuration() , read);
            break;
        case BOARD:
            msg = new MsgInformation(time, nickName, to, headimg, memtype, MsgInformation.CONTENT_TYPE_BOARD,
                    message.getFrom() == MsgEume.MSG_DERATION.RECEIVE ? MsgInformation.FROM_TYPE_RECV : MsgInformation.FROM_TYPE_SEND, content,
                    message.getDuration() , read);
            break;
        case AT:
            msg = new MsgInformation(time, nickName, to, headimg, memtype, MsgInformation.CONTENT_TYPE_AT,
                    message.getFrom() == MsgEume.MSG_DERATION.RECEIVE ? MsgInformation.FROM_TYPE_RECV : MsgInformation.FROM_TYPE_SEND, content,
                    message.getDuration() , read);
            break;

        default:
            break;
        }

        if (__DEBUG__ && msg != null) {
            Log.d(TAG, __FUNC_NAME__ + "msg:" + msg.toString());
        }

        return msg;
    }

    /**
     * Sent without a target package or permission. The service's receiver accepts it only when the
     * sending app holds the chatroom permission, and it then runs initChatRoom for the id.
     */
    public static void sendChatroomAddBroadcast(Context context, String chatid) {
        String __FUNC_NAME__ = "[sendMsgChatroomAdd]: ";

        if (__DEBUG__) {
            Log.d(TAG, __FUNC_NAME__ + "chatid:" + chatid);
        }
        Intent intent = new Intent();
        intent.setAction(MUC_BROADCAST_CHATROOM_ADD);
        intent.putExtra("chatid", chatid);
        context.sendBroadcast(intent);
    }

    /**
     * Makes the running service call deinitChatRoom, which also deletes the room's local database.
     */
    public static void sendChatroomDeleteBroadcast(Context context, String chatid) {
        String __FUNC_NAME__ = "[sendMsgChatroomDel]: ";

        if (__DEBUG__) {
            Log.d(TAG, __FUNC_NAME__ + "chatid:" + chatid);
        }
        Intent intent = new Intent();
        intent.setAction(MUC_BROADCAST_CHATROOM_DEL);
        intent.putExtra("chatid", chatid);
        context.sendBroadcast(intent);
    }

    /**
     * Marks the room as focused, which suppresses its notifications until another focus broadcast
     * names a different id.
     */
    public static void sendChatroomFocusBroadcast(Context context, String chatid) {
        String __FUNC_NAME__ = "[setFocusChatId]: ";

        if (__DEBUG__) {
            Log.d(TAG, __FUNC_NAME__ + "chatid:" + chatid);
        }
        Intent intent = new Intent();
        intent.setAction(MUC_BROADCAST_CHATROOM_FOCUS);
        intent.putExtra("chatid", chatid);
        context.sendBroadcast(intent);
    }

    /**
     * Makes the service fetch the room's members again and store them, without running the room
     * set-up.
     */
    public static void sendUpdateMemberBroadcast(Context context, String chatid) {
        String __FUNC_NAME__ = "[sendUpdateMemberBroadcast]: ";

        if (__DEBUG__) {
            Log.d(TAG, __FUNC_NAME__ + "chatid:" + chatid);
        }
        Intent intent = new Intent();
        intent.setAction(MUC_BROADCAST_CHATROOM_UPDATEMEMBER);
        intent.putExtra("chatid", chatid);
        context.sendBroadcast(intent);
    }

    /**
     * Starts an asynchronous GET through AbHttpUtil with no parameters, passing a listener built
     * around the target file.
     */
    private void loadImageFromUrltoFile(File file, String url) {
        String __FUNC_NAME__ = "[loadImageFromUrltoFile]: ";

        if (__DEBUG__) {
            Log.d(TAG, __FUNC_NAME__ + "Start" + " file:" + file.getPath() + " url:" + url);
        }

        AbHttpUtil.getInstance(mContext).get(url, null, new IconDownloadListener(file));

    }

    /**
     * Its start, finish and failure handlers are empty, so a failed download is not reported
     * anywhere.
     */
    private class IconDownloadListener extends AbFileHttpResponseListener {
        public IconDownloadListener(File file) {
            super(file);
        }

        public void onStart() {
        }

        public void onFinish() {
        }

        @Override
        public void onFailure(int statusCode, String content, Exception error) {

        }
    }

    /**
     * Skips the focused room and rooms without notification data. Otherwise it posts one
     * notification per room under the room's id, replacing the previous one. The title's count
     * adds unread messages and unread boards: 3 and 1 give [4].
     */
    private void msgNotifitcation(String chatid, MsgInformation msgInfo) {
        String __FUNC_NAME__ = "[msgNotifitcation]: ";

        if (__DEBUG__) {
            Log.d(TAG, __FUNC_NAME__ + "mFocusChatId:" + mFocusChatId + " chatid:" + chatid);
        }

        if (chatid.equals(mFocusChatId)) {
            if (__DEBUG__) {
                Log.d(TAG, __FUNC_NAME__ + "chatid is focus");
            }
            return;
        }

        NotificationInfo nfInfo = mNfInfoMap.get(chatid);
        if (nfInfo == null) {
            // the room's plan was not found here when the room was set up
            return;
        }
        MucDB mdb = mMucDBMap.get(chatid);
        int unreadCount = mdb.getUnreadMsgCount() + mdb.getUnreadBoardCount();
        String title = "来自 " + nfInfo.getChatroom() + " [" + unreadCount + "]";
        String content = msgInfo.getNickname() + ":";
        // At-mentions and other types add nothing after the nickname and colon.
        if (msgInfo.getType() == MsgInformation.CONTENT_TYPE_TEXT) {
            content += msgInfo.getContent();
        } else if (msgInfo.getType() == MsgInformation.CONTENT_TYPE_BOARD) {
            content += "[通知]" + msgInfo.getContent();
        } else if (msgInfo.getType() == MsgInformation.CONTENT_TYPE_IMAGE) {
            content += "发了1张图片";
        } else if (msgInfo.getType() == MsgInformation.CONTENT_TYPE_VOICE) {
            content += "发了1段语音";
        }

        // Uses the old Notification fields with setLatestEventInfo: it is cancelled on tap, plays
        // the default sound and shows a ticker naming the room.
        Notification nf = new Notification();
        nf.icon = R.drawable.ic_launcher;
        nf.flags |= Notification.FLAG_AUTO_CANCEL;
        nf.defaults |= Notification.DEFAULT_SOUND;
        nf.tickerText = "收到1条来自" + nfInfo.getChatroom() + "的消息";
        nf.setLatestEventInfo(mContext, title, content, nfInfo.getPIntent());

        if (__DEBUG__) {
            Log.d(TAG, __FUNC_NAME__ + "title:" + title + " content:" + content);
        }

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Cancelling first and then notifying under the same id posts the room's notification anew
        // for each message rather than updating it in place.
        nm.cancel(nfInfo.getId());
        nm.notify(nfInfo.getId(), nf);

        if (__DEBUG__) {
            Log.d(TAG, __FUNC_NAME__ + "end " + nfInfo.getId());
        }
    }
}
