/*
 * Adds a handle and a send state to MsgInformation. The state starts at 0, which is SEND_SENDDING.
 */
package com.acme.timebox.chat.service;

import android.os.Parcel;

public class StatedMsgInformation extends MsgInformation   {
	public static final int SEND_SENDDING = 0;
	public static final int SEND_SUCCESS = 1;
	public static final int SEND_FAIL = -1;
	
	private String mHandle;
	private int mSendState;
	
	public StatedMsgInformation(long time, String nickname,
			String to, String icon, int memtype, int type, int from, String content, int vduration, int read) {
		super(time, nickname, to, icon, memtype, type, from, content, vduration, read);
	}
	
	/**
	 * Reads only through the superclass, so handle starts null and state starts at SEND_SENDDING.
	 */
	public StatedMsgInformation(Parcel source){
		super(source);
	}
	
	public String getHandle() {
		return mHandle;
	}

	public void setHandle(String handle) {
		this.mHandle = handle;
	}
	
	public int getSendState() {
		return mSendState;
	}

	public void setSendState(int state) {
		this.mSendState = state;
	}
}
