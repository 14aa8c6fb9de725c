/*
 * Write-only holder for a nickname; the class offers no getter.
 */
package com.acme.timebox.name;

/** 昵称 */
public class Name {
	private String name;

	public void setName(String name) {
		this.name = name;
	}
}
