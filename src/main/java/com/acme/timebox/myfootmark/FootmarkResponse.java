/*
 * A plain holder for a footprint response: the same five string fields as Foot plus a list of Foot
 * records. Each field has a getter and setter with no logic of its own.
 */
package com.acme.timebox.myfootmark;

import java.util.List;

public class FootmarkResponse {
	private String days;//点与点之间间隔天数
	private String distinces;// 点与点之间间隔距离
	private String points;// 点与点
	private String partners;// 分享伙伴
	private String picurl;// 同游记
	

	/**
	 * Null until setFoots is called; nothing in this class creates the list.
	 */
	private List<Foot> foots;
	
	
	
	public List<Foot> getFoots() {
		return foots;
	}

	public void setFoots(List<Foot> foots) {
		this.foots = foots;
	}

	public String getDays() {
		return days;
	}

	public void setDays(String days) {
		this.days = days;
	}

	public String getDistinces() {
		return distinces;
	}

	public void setDistinces(String distinces) {
		this.distinces = distinces;
	}

	public String getPoints() {
		return points;
	}

	public void setPoints(String points) {
		this.points = points;
	}

	public String getPartners() {
		return partners;
	}

	public void setPartners(String partners) {
		this.partners = partners;
	}

	public String getPicurl() {
		return picurl;
	}

	public void setPicurl(String picurl) {
		this.picurl = picurl;
	}

	

	
	
	

}
