/*
 * Write-only holder for the old and new passwords of a password change.
 */
package com.acme.timebox.password;

/** 修改密码: 旧密码和新密码 */
public class Password {
	private String oldpwd;
	private String newpwd;

	public void setOldpwd(String oldpwd) {
		this.oldpwd = oldpwd;
	}

	public void setNewpwd(String newpwd) {
		this.newpwd = newpwd;
	}
}
