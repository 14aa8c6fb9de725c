/*
 * Target of the getselfinfo JSON parse, filled only through its two setters.
 */
package com.acme.timebox.selfinfo;

/** getselfinfo 的结果: 昵称和性别("1"女) */
public class Selfinfo {
	private String nickname;
	private String gender;

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}
}
