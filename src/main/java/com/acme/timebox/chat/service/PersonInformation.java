/*
 * A Parcelable value holding a person's pid, nickname, head image and group number, written and
 * read in a fixed order so it can cross process or Intent boundaries.
 */
package com.acme.timebox.chat.service;

import android.os.Parcel;
import android.os.Parcelable;

public class PersonInformation implements Parcelable {
	private String 	mPid;
	private String 	mNickName;
	private String 	mHeadimg;
	private int 	mGroup;

	public PersonInformation(String pid, String nickname, String headimg, int group) {
		this.mPid = pid;
		this.mNickName = nickname;
		this.mHeadimg = headimg;
		this.mGroup = group;
	}

	public String getPid() {
		return mPid;
	}

	public String getNickName() {
		return mNickName;
	}

	public String getHeadimg() {
		return mHeadimg;
	}
	
	public int getGroup() {
		return mGroup;
	}

	 @Override
	public String toString() {
		 return "mPid = " + mPid + ", mNickName = " + mNickName + ", mHeadimg = " + mHeadimg + ", mGroup = " + mGroup;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel arg0, int arg1) {
		arg0.writeString(mPid);
		arg0.writeString(mNickName);
		arg0.writeString(mHeadimg);
		arg0.writeInt(mGroup);
	}

	public void readFromParcel(Parcel source) {
		mPid = source.readString();
		mNickName = source.readString();
		mHeadimg = source.readString();
		mGroup = source.readInt();
	}

	/**
	 * Fills every field from the parcel through readFromParcel; used by CREATOR.
	 */
	public PersonInformation(Parcel source) {
		this.readFromParcel(source);
	}

	/**
	 * Required by Parcelable; createFromParcel rebuilds through the Parcel constructor and
	 * newArray returns an array of nulls.
	 */
	public static final Parcelable.Creator<PersonInformation> CREATOR = new Creator<PersonInformation>() {
		@Override
		public PersonInformation createFromParcel(Parcel source) {
			return new PersonInformation(source);
		}

		@Override
		public PersonInformation[] newArray(int size) {
			return new PersonInformation[size];
		}
	};
}
