/*
 * Carries a displayable chat message: sender and receiver nicknames, icon path, member type,
 * content and read flag. It implements Parcelable so it can pass between Android components.
 * writeToParcel and readFromParcel move the same ten fields in the same order, and CREATOR
 * rebuilds an instance through the Parcel constructor.
 */
package com.acme.timebox.chat.service;

import android.os.Parcel;
import android.os.Parcelable;

public class MsgInformation implements Parcelable {

	/**
	 * These content codes start at 1 for text and differ from MsgEume's int codes, where text is 0
	 * and image is 1. A value from one scheme must be converted before it is used in the other.
	 */
	public static final int CONTENT_TYPE_TEXT = 1;
	public static final int CONTENT_TYPE_IMAGE = 2;
	public static final int CONTENT_TYPE_VOICE = 3;
	public static final int CONTENT_TYPE_BOARD = 4;
	public static final int CONTENT_TYPE_AT = 5;

	/**
	 * Direction codes also differ from MsgEume, where send is 0 and receive is 1.
	 */
	public static final int FROM_TYPE_SEND = 1;
	public static final int FROM_TYPE_RECV = 2;
	private long mTime;
	private String mNickname;
	private String mToNickname;
	private String mIconPath;
	private int mMemberType;
	private int mType; /* 1: text, 2: image, 3: voice */
	private String mContent; /* text->text, image->path, voice->path */
	private int mDuration;
	private int mFrom; /* 1: from sender, 2: from receiver */
	private int mRead;

	/**
	 * Argument order differs from field order: the to nickname is the third argument, and from
	 * comes before content.
	 */
	public MsgInformation(long time, String nickname, String to, String icon, int memtype,
			int type, int from, String content, int vduration, int read) {
		mTime = time;
		mNickname = nickname;
		mIconPath = icon;
		mMemberType = memtype;
		mType = type;
		mFrom = from;
		mContent = content;
		mDuration = vduration;
		mToNickname = to;
		mRead = read;
	}

	public MsgInformation(Parcel source) {
		readFromParcel(source);
	}

	public int getFrom() {
		return mFrom;
	}

	public int getType() {
		return mType;
	}

	public long getTime() {
		return mTime;
	}

	public String getNickname() {
		return mNickname;
	}

	public String getToNickname() {
		return mToNickname;
	}


	public String getIconPath() {
		return mIconPath;
	}

	public int getMemberType() {
		return mMemberType;
	}

	public String getContent() {
		return mContent;
	}

	public int getDuration() {
		return mDuration;
	}

	public int getRead() {
		return mRead;
	}

	@Override
	public String toString() {
		return "time = " + mTime + ", name = " + mNickname + ", mToNickname = " + mToNickname + ", mIconPath = " + mIconPath +  ", mMemberType = " + mMemberType
				+ ", type = " + mType + ", content = " + mContent
				 + ", mDuration = " + mDuration + ", from = " + mFrom 
				 + ", mRead = " + mRead;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeLong(mTime);
		parcel.writeString(mNickname);
		parcel.writeString(mToNickname);
		parcel.writeString(mIconPath);
		parcel.writeInt(mMemberType);
		parcel.writeInt(mType);
		parcel.writeInt(mFrom);
		parcel.writeString(mContent);
		parcel.writeInt(mDuration);
		parcel.writeInt(mRead);
	}

	public void readFromParcel(Parcel source) {
		mTime = source.readLong();
		mNickname = source.readString();
		mToNickname = source.readString();
		mIconPath = source.readString();
		mMemberType = source.readInt();
		mType = source.readInt();
		mFrom = source.readInt();
		mContent = source.readString();
		mDuration = source.readInt();
		mRead = source.readInt();

	}

	/**
	 * Android's Parcelable contract needs this static CREATOR field to rebuild single instances
	 * and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<MsgInformation> CREATOR = new Creator<MsgInformation>() {

		@Override
		public MsgInformation createFromParcel(Parcel source) {
			return new MsgInformation(source);
		}

		@Override
		public MsgInformation[] newArray(int size) {
			return new MsgInformation[size];
		}
	};
}
