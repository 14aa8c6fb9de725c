/*
 * Receives Smack packets and queues them for one background thread, which handles them one at a
 * time in arrival order. IQ packets drive history sync: local marker IQs created by
 * startSyncMsgHistory and startSyncBoardHistory raise the sync flags, and server IQ replies end a
 * sync or report a count to the registered GetMucCallback lists. Every other packet is parsed from
 * its XML text into a MessageInfo, stored through MucDB, forwarded to the Handler, and during a
 * sync its time is written to the HistoryStamp. Callbacks must be registered before the matching
 * reply is handled, since each list is emptied once it has fired.
 */
package com.acme.timebox.chat.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

import com.acme.timebox.chat.service.MsgEume.MSG_CONTENT_TYPE;
import com.acme.timebox.chat.service.MsgEume.MSG_DERATION;

public class MucMsgListener implements PacketListener {

	private static final String TAG = "MucMsgListener";
	private Handler			mHandler;
	private MucDB			mMucDB;
	/**
	 * Set by the worker thread only when it reaches the start marker, so packets queued before the
	 * marker are still handled as live ones.
	 */
	private boolean			mIsSyncHistoryMsg;
	private boolean			mIsSyncHistoryBoard;
	/**
	 * Set at once by the caller of startSyncMsgHistory and reported by isSyncMsgHistory; cleared
	 * together with mIsSyncHistoryMsg when the reply arrives.
	 */
	private boolean			mIsSyncHistoryMsgBusy;
	private boolean			mIsSyncHistoryBoardBusy;
	private ProcessPacketThread mProcessPacketThread;
	private MucService.HistoryStamp mHistoryStamp;
	private String mAccount;
	/**
	 * Hm gets onDone when an IQ without <action> ends a message sync, Hb gets onDone on action
	 * "board", and Um and Ub get onCount on action "count" without and with a <tag> element.
	 */
	private List<GetMucCallback> mGetHmCbList;
	private List<GetMucCallback> mGetHbCbList;
	private List<GetMucCallback> mGetUmCbList;
	private List<GetMucCallback> mGetUbCbList;
	/**
	 * When true, the full XML of every incoming packet is logged.
	 */
	private static final boolean __DEBUG__ = true;
	
	public MucMsgListener(String account, MucDB mucDB, MucService.HistoryStamp hs, Handler handler) {
		mAccount = account;
		mHandler = handler;
		mMucDB = mucDB;
		mHistoryStamp = hs;
		mProcessPacketThread = new ProcessPacketThread();
		mGetHmCbList = new ArrayList<GetMucCallback>();
		mGetHbCbList = new ArrayList<GetMucCallback>();
		mGetUmCbList = new ArrayList<GetMucCallback>();
		mGetUbCbList = new ArrayList<GetMucCallback>();
		mIsSyncHistoryBoard = false;
		mIsSyncHistoryMsg = false;
		mIsSyncHistoryBoardBusy = false;
		mIsSyncHistoryMsgBusy = false;
    }
	
	public void startSyncMsgHistory() {
        // The busy flag is raised here, but the sync flag only when the worker reaches the marker,
        // so the sync begins after the packets already queued ahead of it.
        mIsSyncHistoryMsgBusy = true;
        // The marker has no child element; the worker recognises it by its packet ID in the IQ
        // XML.
        IQ iqPacket = new IQ() {
    		@Override
    		public String getChildElementXML() {
    			return null;
    		}
        };
        iqPacket.setPacketID("StartSyncHistory-Msg");
        mProcessPacketThread.addPacket(iqPacket);
    }
	
	public void startSyncBoardHistory() {
        mIsSyncHistoryBoardBusy = true;
        IQ iqPacket = new IQ() {
    		@Override
    		public String getChildElementXML() {
    			return null;
    		}
        };
        iqPacket.setPacketID("StartSyncHistory-Board");
        mProcessPacketThread.addPacket(iqPacket);
    }
	
	public boolean isSyncMsgHistory() {
		return mIsSyncHistoryMsgBusy;
    }

	public boolean isSyncBoardHistory() {
		return mIsSyncHistoryBoardBusy;
    }
	
	/**
	 * The worker leaves its loop after the packet it is handling or after at most one 200 ms
	 * sleep; packets still queued then are not processed.
	 */
	public void stopProcess() {
		String __FUNC_NAME__ = "[stopProcess]: ";
		Log.d(TAG, __FUNC_NAME__ + "Start");
		if (mProcessPacketThread != null)
			mProcessPacketThread.Stop();
	}
	 
	@Override
	public void processPacket(Packet packet) {
		String __FUNC_NAME__ = "[processPacket]: ";
		
		if (__DEBUG__) Log.d(TAG, __FUNC_NAME__ + "packet:" + packet.toXML());
		
		mProcessPacketThread.addPacket(packet);
	}

	/**
	 * Uses the same queue as processPacket, so packets from both paths keep one shared order.
	 */
	public void addPacket(Packet packet) {
		String __FUNC_NAME__ = "[addPacket]: ";
		if (__DEBUG__) Log.d(TAG, __FUNC_NAME__ + "packet:" + packet.toXML());
		mProcessPacketThread.addPacket(packet);
	}

	private class ProcessPacketThread extends Thread {
		private static final int STATE_RUNNING = 0;
		private static final int STATE_STOPED = 1;
		/**
		 * Volatile so that Stop, called from another thread, is seen by the loop in run.
		 */
		private volatile int mState = STATE_RUNNING;
		private List<Packet> mPacketList;
		
		public ProcessPacketThread() {
			String __FUNC_NAME__ = "[ProcessPacketThread::ProcessPacketThread]: ";
			if (__DEBUG__) Log.d(TAG, __FUNC_NAME__);
			mPacketList = new ArrayList<Packet>();
			mState = STATE_RUNNING;
			// The thread runs from the moment MucMsgListener is constructed.
			start();
		}
		
		public void Stop() {
			String __FUNC_NAME__ = "[ProcessPacketThread::Stop]: ";
			if (__DEBUG__) Log.d(TAG, __FUNC_NAME__);
			mState = STATE_STOPED;
		}
		
		public void addPacket(Packet packet) {
			synchronized(mPacketList) {
				mPacketList.add(packet);
			}
		}
		
		/**
		 * An interrupt is logged and swallowed, so the loop keeps running until Stop.
		 */
		private void sleep(int ms) {
			String __FUNC_NAME__ = "[ProcessPacketThread::sleep]: ";
			try {
				Thread.sleep(ms);
			} catch (InterruptedException e) {
				Log.e(TAG, __FUNC_NAME__ + "sleep encounter InterruptedException");
				e.printStackTrace();
			}
		}
		
		/**
		 * Splits the raw XML text instead of parsing it. Returns null when <message> or <body> is
		 * missing or empty, or when any later split or number parse throws; a missing <delay> only
		 * leaves the send time at 0. Example: from="r1@x/p1" gives cid "r1" and pid "p1".
		 */
		private MessageInfo parseXmltoMessage(String xml) {
			String __FUNC_NAME__ = "[parseXmltoMessage]: ";
			
			MessageInfo message = null;
			String message_head = null;
			String message_body = null;
			String message_delay = null;

			try {
				// If <body> is missing its split throws here, which also leaves message_delay
				// null; the body check below then returns null.
				message_head = xml.split("<message")[1].split(">")[0];
				message_body = xml.split("<body>")[1].split("</body>")[0];
				message_delay = xml.split("<delay")[1].split(">")[0];
			} catch (Exception e) {
				Log.e(TAG, __FUNC_NAME__ + "Exception:" + e);
				e.printStackTrace();
			}

			if (message_head == null || "".equals(message_head)) {
				Log.e(TAG, __FUNC_NAME__ + "<message> is null or has no content!");
				return message;
			}

			try {
				String jid = message_head.split("from=\"")[1].split("\"")[0];
				String cid = jid.split("/")[0].split("@")[0];
				// A sender JID without a "/" part throws here; the catch below turns that into a
				// null result.
				String pid = jid.split("/")[1];
				
				if (message_body == null || "".equals(message_body)) {
					Log.e(TAG, __FUNC_NAME__ + "<body> is null or has no content!");
					return message;
				}

				String tid = null;
				String content = null;
				int timeLength = -1;
				MSG_CONTENT_TYPE contentType = MSG_CONTENT_TYPE.TEXT;
				// a body with an escaped <type> tag carries its content in <attachment>, otherwise it is plain text
				if (message_body.contains("&lt;type&gt;")) {
					// The type is compared as text: "1" is IMAGE, "2" is VOICE and needs a
					// <timelength> integer, "board" is BOARD, "at" is AT and takes tid from <to>,
					// and anything else is OTHER. The tags are escaped because they sit inside the
					// body text.
					if (message_body.split("&lt;type&gt;")[1].split("&lt;/type&gt;")[0].equals("1")) {
						contentType = MSG_CONTENT_TYPE.IMAGE;
					} else if (message_body.split("&lt;type&gt;")[1].split("&lt;/type&gt;")[0].equals("2")) {
						contentType = MSG_CONTENT_TYPE.VOICE;
						String timeLengthStr = message_body.split("&lt;timelength&gt;")[1].split("&lt;/timelength&gt;")[0];
						// A non-numeric length throws NumberFormatException, a RuntimeException,
						// so the whole message becomes null.
						timeLength = Integer.parseInt(timeLengthStr);
						Log.d(TAG, __FUNC_NAME__ + "timeLength:" + timeLength);
					} else if (message_body.split("&lt;type&gt;")[1].split("&lt;/type&gt;")[0].equals("board")) {
						contentType = MSG_CONTENT_TYPE.BOARD;
					} else if (message_body.split("&lt;type&gt;")[1].split("&lt;/type&gt;")[0].equals("at")) {
						contentType = MSG_CONTENT_TYPE.AT;
						tid = message_body.split("&lt;to&gt;")[1].split("&lt;/to&gt;")[0];
					} else {
						contentType = MSG_CONTENT_TYPE.OTHER;
					}
					// Every typed body must carry an <attachment>; without one the split throws
					// and the message is dropped.
					content = message_body.split("&lt;attachment&gt;")[1].split("&lt;/attachment&gt;")[0];
				} else {
					content = message_body;
				}

				long sendtime = 0;

				if (message_delay == null || "".equals(message_delay)) {
					Log.e(TAG, __FUNC_NAME__ + "<delay> is null or has no content!");
				} else {
					String timestamp = message_delay.split("stamp=\"")[1].split("\"")[0];
					// Stamps with or without milliseconds are accepted. Any other form fails to
					// parse and the send time stays 0.
					SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
					// The trailing Z is a literal in the pattern, so UTC is set explicitly or the
					// stamp would be read in the device's zone.
					f.setTimeZone(TimeZone.getTimeZone("UTC"));
					Date date;
					try {
						date = f.parse(timestamp);
						sendtime = date.getTime();
					} catch (ParseException e) {
						try {
							SimpleDateFormat f2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
							f2.setTimeZone(TimeZone.getTimeZone("UTC"));
							sendtime = f2.parse(timestamp).getTime();
						} catch (ParseException e2) {
							Log.e(TAG, __FUNC_NAME__ + "ParseException:" + e2);
							e2.printStackTrace();
						}
					}
				}

				// A message whose sender nickname equals this account is marked SEND, so the
				// room's echo of our own message is told apart from received ones.
				message = new MessageInfo(true, sendtime, cid, pid, tid, content, timeLength, contentType,
					pid.equals(mAccount) ? MSG_DERATION.SEND : MSG_DERATION.RECEIVE, 0);
				
				Log.d(TAG, __FUNC_NAME__ + "message:" + message.toString());
			} catch (RuntimeException e) {
				Log.e(TAG, __FUNC_NAME__ + "Exception:" + e);
				e.printStackTrace();
				message = null;
			}
			
			return message;
		}
		
		/**
		 * Polls every 200 ms when idle. The head packet is read under the lock but handled outside
		 * it and removed only afterwards, so addPacket never waits on packet handling.
		 */
		public void run() {
			String __FUNC_NAME__ = "[ProcessPacketThread::run]: ";
			
			while(mState != STATE_STOPED) {
				int size = 0;
				synchronized(mPacketList) {
					size = mPacketList.size();
				}
				
				if (mPacketList != null && size > 0) {
					Packet packet;
					synchronized(mPacketList) {
						packet = mPacketList.get(0);
					}
					
					// Any packet whose XML holds both "<iq" and "</iq>" counts as an IQ; the
					// marker IDs are checked before the <action> content.
					if (packet.toXML().contains("<iq") && packet.toXML().contains("</iq>")) {
						if (packet.toXML().contains("StartSyncHistory-Msg")) {
							mIsSyncHistoryMsg = true;
						} else if (packet.toXML().contains("StartSyncHistory-Board")) {
							mIsSyncHistoryBoard = true;
						} else {
							// Any other IQ without an <action> element is taken as the end of a
							// message history sync.
							String[] action_head = packet.toXML().split("<action>");
							
							if (action_head.length > 1) {
								String action = action_head[1].split("</action>")[0];
								
								// Actions other than "board" and "count" are ignored and leave all
								// callback lists untouched.
								if (action.equals("board")) {
									mIsSyncHistoryBoard = false;
									mIsSyncHistoryBoardBusy = false;
									synchronized(mGetHbCbList) {
										for (int i = 0; i < mGetHbCbList.size(); i++) {
											GetMucCallback cb = mGetHbCbList.get(i);
											cb.onDone();
										}
										mGetHbCbList.clear();
									}
								} else if (action.equals("count")){
									// A count reply without a size attribute fires no callback,
									// and both count lists keep their entries.
									String[] size_head = packet.toXML().split("size=\"");
									
									if (size_head.length > 1) {
										// Takes the text up to the next quote and ">", e.g.
										// size="25"> gives 25; a non-number gives 0.
										String size_str = size_head[1].split("\">")[0];
										int count;
										try {
											count = Integer.parseInt(size_str);
										} catch (NumberFormatException e) {
											Log.e(TAG, __FUNC_NAME__ + "NumberFormatException:" + e);
											count = 0;
										}
										
										// The presence of a <tag> element decides whether the Ub
										// or the Um list receives the count.
										String[] tag_head = packet.toXML().split("<tag>");
										if (tag_head.length <= 1) {
											synchronized(mGetUmCbList) {
												for (int i = 0; i < mGetUmCbList.size(); i++) {
													GetMucCallback cb = mGetUmCbList.get(i);
													cb.onCount(count);
												}
												mGetUmCbList.clear();
											}
										} else {
											synchronized(mGetUbCbList) {
												for (int i = 0; i < mGetUbCbList.size(); i++) {
													GetMucCallback cb = mGetUbCbList.get(i);
													cb.onCount(count);
												}
												mGetUbCbList.clear();
											}
										}
									}
								}
							} else {
								mIsSyncHistoryMsg = false;
								mIsSyncHistoryMsgBusy = false;
								synchronized(mGetHmCbList) {
									for (int i = 0; i < mGetHmCbList.size(); i++) {
										GetMucCallback cb = mGetHmCbList.get(i);
										cb.onDone();
									}
									mGetHmCbList.clear();
								}
							}
						}
					} else {
						MessageInfo mMsg = parseXmltoMessage(packet.toXML());
						
						// The Handler is told only when insertMessage reports true.
						if(mMsg != null && mMucDB.insertMessage(mMsg)) {
							// During either history sync, stored history messages (which carry
							// <room>, see FromMatchesIQResultFilter) are not pushed to the Handler;
							// live ones still are, as the history read may have been done already.
							if ((!mIsSyncHistoryMsg && !mIsSyncHistoryBoard) || !packet.toXML().contains("<room>")) {
								// Our own message produces a send-state message carrying the
								// packet ID as "handle" and result 1 instead of a received-message
								// event.
								if (mMsg.getFrom() == MSG_DERATION.SEND) {
									Message msg = Message.obtain();
									msg.what = MucService.HANDLER_MESSAGE_ON_SEND_STATE;
									Bundle bundle = new Bundle();
									bundle.putString("chatid", mMsg.getCid());
									bundle.putString("handle", packet.getPacketID());
									bundle.putInt("result", 1);
									msg.setData(bundle);
									mHandler.sendMessage(msg);
								} else {
									Message msg = Message.obtain();  
						            msg.what = MucService.HANDLER_MESSAGE_ON_RECV_MESSAGE;  
						            msg.obj = mMsg;
						            Bundle bundle = new Bundle();
						            bundle.putString("chatid", mMsg.getCid());
						            msg.setData(bundle); 
						            mHandler.sendMessage(msg); 
								}
							}
						}
						
						// Runs for every parsed message during either sync, even when the insert
						// failed; each one overwrites the stamp, so the last message handled sets
						// it, not the latest time.
						if (mMsg != null && (mIsSyncHistoryMsg || mIsSyncHistoryBoard)) {
							if (mMsg.getContentType() == MSG_CONTENT_TYPE.BOARD)  {
								mHistoryStamp.setBoard(mMsg.getTime());
							} else {
								mHistoryStamp.setMessage(mMsg.getTime());
							}
						}

					}
					
					synchronized(mPacketList) {
						mPacketList.remove(packet);
					}
				} else {
					sleep(200);
				}
			}
			
			if (__DEBUG__) Log.d(TAG, __FUNC_NAME__ + "STATE_STOPED");
		}
	}
	
	/**
	 * Null is ignored. Callbacks run on the worker thread while the list lock is held, and fire
	 * once, since the list is cleared after each reply.
	 */
	public void addHmCallback(GetMucCallback cb) {
		if (cb != null) {
			synchronized(mGetHmCbList) {
				mGetHmCbList.add(cb);
			}
		}	
	}
	
	public void addHbCallback(GetMucCallback cb) {
		if (cb != null) {
			synchronized(mGetHbCbList) {
				mGetHbCbList.add(cb);
			}
		}	
	}
	
	public void addUmCallback(GetMucCallback cb) {
		if (cb != null) {
			synchronized(mGetUmCbList) {
				mGetUmCbList.add(cb);
			}
		}	
	}
	
	public void addUbCallback(GetMucCallback cb) {
		if (cb != null) {
			synchronized(mGetUbCbList) {
				mGetUbCbList.add(cb);
			}
		}	
	}
}
