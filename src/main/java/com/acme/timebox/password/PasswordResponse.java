/*
 * Adds a list of Password entries to the fields BaseResponse carries, exposed through plain
 * accessors.
 */
package com.acme.timebox.password;

import com.acme.timebox.protocol.BaseResponse;

import java.util.List;

public class PasswordResponse extends BaseResponse {

	private List<Password> pwd;

	public List<Password> getPwd() {
		return pwd;
	}

	public void setPwd(List<Password> pwd) {
		this.pwd = pwd;
	}
	
	

}
