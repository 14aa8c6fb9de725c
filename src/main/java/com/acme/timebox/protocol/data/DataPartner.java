/*
 * Serializable record of a fellow traveller's position: id, name, avatar, coordinate pair and role
 * choice.
 */
package com.acme.timebox.protocol.data;

import java.io.Serializable;

/** 同行者位置 */
public class DataPartner implements Serializable {
	private String pid;
	private String name;
	private String headpic;
	/**
	 * Coordinates default to 0.0 when unset.
	 */
	private double gdgpsx;
	private double gdgpsy;
	private String choice;// "0"为领队

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHeadpic() {
		return headpic;
	}

	public void setHeadpic(String headpic) {
		this.headpic = headpic;
	}

	public double getGdgpsx() {
		return gdgpsx;
	}

	public void setGdgpsx(double gdgpsx) {
		this.gdgpsx = gdgpsx;
	}

	public double getGdgpsy() {
		return gdgpsy;
	}

	public void setGdgpsy(double gdgpsy) {
		this.gdgpsy = gdgpsy;
	}

	/**
	 * A string, so test for leader with "0".equals(getChoice()); null when unset, which means not
	 * leader.
	 */
	public String getChoice() {
		return choice;
	}

	public void setChoice(String choice) {
		this.choice = choice;
	}
}
