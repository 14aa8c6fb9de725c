/*
 * Holds a chat room name with a random int ID, plus an Intent and a PendingIntent that stay null
 * until set.
 */
package com.acme.timebox.chat.service;

import android.app.PendingIntent;
import android.content.Intent;

import java.util.Random;

public class NotificationInfo {
	private int mId;
	private Intent mIntent;
	private PendingIntent mPIntent;
	private String mChatroom;
	/**
	 * Shared by all instances; IDs are drawn independently, so two can match by chance.
	 */
	private static final Random sRandom = new Random();
	
	public NotificationInfo(String chatroom) {
		// The ID is any int from a shared generator and may be negative.
		mId = sRandom.nextInt();
		mChatroom = chatroom;
	}
	
	public int getId() {
		return mId;
	}
	
	public Intent getIntent() {
		return mIntent;
	}
	
	public PendingIntent getPIntent() {
		return mPIntent;
	}
	
	public String getChatroom() {
		return mChatroom;
	}
	
	public void setIntent(Intent intent) {
		this.mIntent = intent;
	}
	
	public void setPIntent(PendingIntent pintent) {
		this.mPIntent = pintent;
	}
}
