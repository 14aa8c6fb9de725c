/*
 * Serializable record of one plan member: user id, nickname, avatar and participation group.
 */
package com.acme.timebox.protocol.data;

import java.io.Serializable;

/** 计划成员 */
public class DataMember implements Serializable {
	private String pid;// 用户id
	private String nickname;
	private String headimg;
	private int group;// 0领队 1待定 2不参加 3围观 4参加

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getHeadimg() {
		return headimg;
	}

	public void setHeadimg(String headimg) {
		this.headimg = headimg;
	}

	/**
	 * group is 0 when never set, which the field's own code list reads as leader.
	 */
	public int getGroup() {
		return group;
	}

	public void setGroup(int group) {
		this.group = group;
	}
}
