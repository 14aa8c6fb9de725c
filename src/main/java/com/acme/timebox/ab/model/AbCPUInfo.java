/*
 * Plain holder of four CPU usage figures kept as strings, set field by field or through the
 * four-argument constructor.
 */
package com.acme.timebox.ab.model;

/**
 * CPU占用信息
 * 
 */
public class AbCPUInfo {
	public String User;
	public String System;
	public String IOW;
	public String IRQ;

	public AbCPUInfo() {
		super();
	}

	public AbCPUInfo(String user, String system, String iOW, String iRQ) {
		super();
		User = user;
		System = system;
		IOW = iOW;
		IRQ = iRQ;
	}

}
