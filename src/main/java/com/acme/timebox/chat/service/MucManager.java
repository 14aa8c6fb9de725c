/*
 * Binds to MucService inside the app's own package and reaches it through IMucService for one chat
 * id. On connection it registers the IMucCallback stub for that chat id, asks the service to
 * create the room and then reports onConnected. Each IMucCallback call is posted again through a
 * main-looper Handler, so the ChatCallback runs on the main thread. Calls made before the
 * connection or after unbind find mService null and do nothing; the send methods then return null.
 * A RemoteException is logged and handled the same way.
 */
package com.acme.timebox.chat.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import java.util.List;

/**
 * Client side of MucService for one chat room. bind() connects to the service, registers the
 * callback for the chat id and creates the room; everything the service reports is passed to the
 * ChatCallback on the main thread. Send methods return the send handle, or null when the service
 * is not connected or refused the message.
 */
public class MucManager {
	private static final String TAG = "MucManager";

	public interface ChatCallback {
		public void onConnected();

		public void onDisconnected();

		public void onRecvMessage(MsgInformation msg);

		public void onSendState(String handle, int result);

		public void onHistoryMessage(List<MsgInformation> msgs);

		public void onHistoryBoard(List<MsgInformation> msgs);

		public void onCount(int type, int count);

		public void onCreateMultiChatResult(boolean ret);
	}

	private final Context mContext;
	private final String mChatId;
	private final ChatCallback mCallback;
	/**
	 * Binder callbacks can arrive on a binder thread, so each one is posted here before the
	 * ChatCallback sees it.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private IMucService mService;
	private boolean mBound;

	private final IMucCallback.Stub mMucCallback = new IMucCallback.Stub() {

		@Override
		public void onRecvMessage(final MsgInformation msg) throws RemoteException {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallback.onRecvMessage(msg);
				}
			});
		}

		@Override
		public void onSendState(final String handle, final int result) throws RemoteException {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallback.onSendState(handle, result);
				}
			});
		}

		@Override
		public void onHistoryMessage(final List<MsgInformation> msgs) throws RemoteException {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallback.onHistoryMessage(msgs);
				}
			});
		}

		@Override
		public void onHistoryBoard(final List<MsgInformation> msgs) throws RemoteException {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallback.onHistoryBoard(msgs);
				}
			});
		}

		@Override
		public void onCount(final int type, final int count) throws RemoteException {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallback.onCount(type, count);
				}
			});
		}

		@Override
		public void onCreateMultiChatResult(final boolean ret) throws RemoteException {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallback.onCreateMultiChatResult(ret);
				}
			});
		}
	};

	private final ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			mService = IMucService.Stub.asInterface(binder);
			try {
				// The room is created (joined and synced) after the callback is in place, so its
				// result reaches onCreateMultiChatResult.
				mService.registCallback(mMucCallback, mChatId);
				mService.createMultiChat(mChatId);
			} catch (RemoteException e) {
				Log.e(TAG, "onServiceConnected: " + e);
			}
			// Called even when registering or creating failed, because the RemoteException is only
			// logged.
			mCallback.onConnected();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// mBound stays true. A later unbind then skips unregistering, since mService is null,
			// but still calls unbindService.
			mService = null;
			mCallback.onDisconnected();
		}
	};

	public MucManager(Context context, String chatId, ChatCallback callback) {
		mContext = context;
		mChatId = chatId;
		mCallback = callback;
	}

	public void bind() {
		if (!mBound) {
			// setPackage limits the intent to this app, so only a service inside it can match.
			Intent intent = new Intent(MucService.INTENT_ACTION);
			intent.setPackage(mContext.getPackageName());
			// mBound records whether bindService accepted the request; if it returned false, a
			// later bind tries again.
			mBound = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}
	}

	public void unbind() {
		if (mBound) {
			if (mService != null) {
				try {
					// Unregistered before unbinding, so the service stops calling this stub for
					// the chat id.
					mService.unregistCallback(mMucCallback, mChatId);
				} catch (RemoteException e) {
					Log.e(TAG, "unbind: " + e);
				}
			}
			mContext.unbindService(mConnection);
			mBound = false;
			// Cleared here as well, because onServiceDisconnected is not called when the client
			// unbinds on its own.
			mService = null;
		}
	}

	/**
	 * While a chat is in focus, MucService posts no notification for its messages.
	 */
	public void focus(boolean focus) {
		// Passing null tells the service that no chat is in focus.
		MucService.sendChatroomFocusBroadcast(mContext, focus ? mChatId : null);
	}

	public ChatCallback getCallback() {
		return mCallback;
	}

	public String sendText(String text) {
		try {
			// Returns the handle the service gives, or null before the connection or after unbind.
			return mService == null ? null : mService.sendText(mChatId, text);
		} catch (RemoteException e) {
			Log.e(TAG, "sendText: " + e);
			return null;
		}
	}

	public String sendImage(String path) {
		// The field is read once into a local, so the null check and the call see the same
		// service.
		IMucService service = mService;
		try {
			return service == null ? null : service.sendImage(mChatId, path);
		} catch (RemoteException e) {
			Log.e(TAG, "sendImage: " + e);
			return null;
		}
	}

	public String sendVoice(String path, int duration) {
		try {
			return mService == null ? null : mService.sendVoice(mChatId, path, duration);
		} catch (RemoteException e) {
			Log.e(TAG, "sendVoice: " + e);
			return null;
		}
	}

	public String sendBoard(String board) {
		try {
			return mService == null ? null : mService.sendBoard(mChatId, board);
		} catch (RemoteException e) {
			Log.e(TAG, "sendBoard: " + e);
			return null;
		}
	}

	public void getHistoryMessages(int offset, int count) {
		try {
			if (mService != null) {
				// The history comes back later through onHistoryMessage, not as a return value.
				mService.getHistoryMessages(mChatId, offset, count);
			}
		} catch (RemoteException e) {
			Log.e(TAG, "getHistoryMessages: " + e);
		}
	}

	public void getHistoryBoards(int offset, int count) {
		try {
			if (mService != null) {
				// The boards come back later through onHistoryBoard.
				mService.getHistoryBoards(mChatId, offset, count);
			}
		} catch (RemoteException e) {
			Log.e(TAG, "getHistoryBoards: " + e);
		}
	}

	/**
	 * type as in MucService: 0 messages, 1 boards, 2 unread messages, 3 unread boards, 4 all
	 * unread. The answer comes through onCount.
	 */
	public void getCount(int type) {
		try {
			if (mService != null) {
				mService.getCount(mChatId, type);
			}
		} catch (RemoteException e) {
			Log.e(TAG, "getCount: " + e);
		}
	}

	public void setMessageRead() {
		try {
			if (mService != null) {
				mService.setMessageRead(mChatId);
			}
		} catch (RemoteException e) {
			Log.e(TAG, "setMessageRead: " + e);
		}
	}

	public void setBoardRead() {
		try {
			if (mService != null) {
				mService.setBoardRead(mChatId);
			}
		} catch (RemoteException e) {
			Log.e(TAG, "setBoardRead: " + e);
		}
	}
}
