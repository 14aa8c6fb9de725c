/*
 * Holds one contact as a data model. It maps from server JSON, is read from store cursor rows, is
 * written back as ContentValues, and is passed between screens as a Parcelable. Two friends count
 * as equal when their mobile numbers match; the mobile-and-name constructor and setMobile strip
 * spaces from the number. systemUser starts true and is set false only by the mobile-and-name
 * constructor.
 */
package com.acme.timebox.contacts.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.acme.timebox.utils.PinyinUtil;

/**
 * 好友类
 */
public class Friend implements Parcelable {

	/**
	 * This flag is neither parcelled nor stored, so copies made from a parcel or a cursor have it
	 * true.
	 */
	private boolean systemUser = true;

	public boolean isSystemUser() {
		return systemUser;
	}

	public void setSystemUser(boolean systemUser) {
		this.systemUser = systemUser;
	}

	public Friend() {
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; the two methods must change
	 * together.
	 */
	private Friend(Parcel in) {
		name = in.readString();
		id = in.readString();
		nickname = in.readString();
		backupname = in.readString();
		backuppinyin = in.readString();
		mobile = in.readString();
		headimg = in.readString();
		pingyin = in.readString();
		tag = in.readString();
		tagcount = in.readInt();
		friendDesc = in.readString();
		type = in.readInt();
		note = in.readString();
	}

	public Friend(String mobile, String name) {
		// Removing spaces makes "138 0000 0000" and "13800000000" equal under equals.
		this.mobile = mobile != null ? mobile.replace(" ", "") : mobile;
		this.name = name;
		if (!TextUtils.isEmpty(name)) {
			// Pinyin is derived only for a non-empty name; otherwise it stays null.
			this.setPingyin(PinyinUtil.getFullPinyin(name, false));
		}
		systemUser = false;
	}

	private String id;

	/**
	 * 昵称
	 */
	private String nickname;

	/**
	 * 自定义姓名
	 */
	private String backupname;

	/**
	 * 自定义姓名全拼
	 */
	private String backuppinyin;

	/**
	 * 手机号码
	 */
	private String mobile;

	/**
	 * 头像地址
	 */
	private String headimg;

	/**
	 * 姓名拼音
	 */
	private String pingyin;

	/**
	 * 标签
	 */
	private String tag;

	/**
	 * 标签累计值
	 */
	private int tagcount;

	/**
	 * 自我介绍
	 */
	private String friendDesc;

	/**
	 * 好友状态：0，已关注，1，待确认
	 */
	private int type;

	/**
	 * 添加备注
	 */
	private String note;

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getBackupname() {
		return backupname;
	}

	public void setBackupname(String backupname) {
		this.backupname = backupname;
	}

	public String getBackuppinyin() {
		return backuppinyin;
	}

	public void setBackuppinyin(String backuppinyin) {
		this.backuppinyin = backuppinyin;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		// A null number is kept as null.
		this.mobile = mobile != null ? mobile.replace(" ", "") : mobile;

	}

	public String getHeadimg() {
		return headimg;
	}

	public void setHeadimg(String heading) {
		this.headimg = heading;
	}

	public String getPingyin() {
		return pingyin;
	}

	public void setPingyin(String pingyin) {
		this.pingyin = pingyin;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public int getTagcount() {
		return tagcount;
	}

	public void setTagcount(int tagcount) {
		this.tagcount = tagcount;
	}

	public String getFriendDesc() {
		return friendDesc;
	}

	public void setFriendDesc(String friendDesc) {
		this.friendDesc = friendDesc;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Reads fixed column indexes 1 to 11 and skips index 0. Name and note are not read. The mobile
	 * value is assigned directly, so its spaces are not stripped.
	 */
	public static Friend creaeFromCursor(Cursor c) {
		Friend contact = new Friend();
		contact.setId(c.getString(1));
		contact.setNickname(c.getString(2));
		contact.setBackupname(c.getString(3));
		contact.setBackuppinyin(c.getString(4));
		contact.mobile = c.getString(5);
		contact.setHeadimg(c.getString(6));
		contact.setPingyin(c.getString(7));
		contact.setTag(c.getString(8));
		contact.setTagcount(c.getInt(9));
		contact.setFriendDesc(c.getString(10));
		contact.setType(c.getInt(11));
		return contact;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the parcel constructor's read order.
		dest.writeString(name);
		dest.writeString(id);
		dest.writeString(nickname);
		dest.writeString(backupname);
		dest.writeString(backuppinyin);
		dest.writeString(mobile);
		dest.writeString(headimg);
		dest.writeString(pingyin);
		dest.writeString(tag);
		dest.writeInt(tagcount);
		dest.writeString(friendDesc);
		dest.writeInt(type);
		dest.writeString(note);
	}

	/**
	 * getParcelableExtra uses this to rebuild a Friend from an Intent extra.
	 */
	public static final Parcelable.Creator<Friend> CREATOR = new Parcelable.Creator<Friend>() {
		@Override
		public Friend createFromParcel(Parcel source) {
			return new Friend(source);
		}

		@Override
		public Friend[] newArray(int size) {
			return new Friend[size];
		}
	};

	/**
	 * Keys are store column names; the headimg value goes under "heading". Name, note and
	 * systemUser are not included.
	 */
	public ContentValues toContentValues() {
		ContentValues contentValues = new ContentValues();
		contentValues.put("uid", id);
		contentValues.put("nickname", nickname);
		contentValues.put("backupname", backupname);
		contentValues.put("backuppinyin", backuppinyin);
		contentValues.put("mobile", mobile);
		contentValues.put("heading", headimg);
		contentValues.put("pingyin", pingyin);
		contentValues.put("tag", tag);
		contentValues.put("tagcount", tagcount);
		contentValues.put("friendDesc", friendDesc);
		contentValues.put("type", type);
		return contentValues;
	}

	@Override
	public boolean equals(Object o) {
		// Compares mobile numbers only, via TextUtils.equals, so two friends with null numbers are
		// equal.
		if (o != null && o instanceof Friend) {
			Friend f = (Friend) o;
			return TextUtils.equals(f.getMobile(), getMobile());
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Matches equals: a null number hashes to 0.
		return getMobile() != null ? getMobile().hashCode() : 0;
	}
}
