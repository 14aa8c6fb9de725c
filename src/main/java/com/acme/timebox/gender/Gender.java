/*
 * Holds a gender code string that is set through its one setter.
 */
package com.acme.timebox.gender;

/** 性别, "1"女 "0"男 */
public class Gender {
	private String gender;

	public void setGender(String gender) {
		this.gender = gender;
	}
}
