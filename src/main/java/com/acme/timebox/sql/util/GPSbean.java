/*
 * Holds one GPS point with the userid and goingid it belongs to; only gpsx and gpsy can be read
 * back.
 */
package com.acme.timebox.sql.util;

/** 一个GPS点: 经度gpsx, 纬度gpsy, 时间t(毫秒) */
public class GPSbean {
	private double gpsx;
	private double gpsy;
	private long t;
	private String userid;
	private String goingid;

	public double getGpsx() {
		return gpsx;
	}

	public void setGpsx(double gpsx) {
		this.gpsx = gpsx;
	}

	public double getGpsy() {
		return gpsy;
	}

	public void setGpsy(double gpsy) {
		this.gpsy = gpsy;
	}

	public void setT(long t) {
		this.t = t;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public void setGoingid(String goingid) {
		this.goingid = goingid;
	}
}
