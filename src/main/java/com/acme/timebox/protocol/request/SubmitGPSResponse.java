/*
 * Holds a reply with the current going id, date, day and day id, a going_end string, a new-chat
 * count and a list of DataPartner entries. All of them are plain fields set and read through
 * accessors.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.BaseResponse;
import com.acme.timebox.protocol.data.DataPartner;

import java.util.ArrayList;

public class SubmitGPSResponse extends BaseResponse {
	private String curr_goingid;
	private String curr_date;
	private String curr_day;
	private String curr_dayid;
	private String going_end;
	/**
	 * Defaults to 0 when the setter is never called.
	 */
	private int newchat;
	/**
	 * Null until setPartner is called. The list is kept by reference, so later changes to the
	 * caller's list show here.
	 */
	private ArrayList<DataPartner> partner;

	public String getCurr_date() {
		return curr_date;
	}

	public void setCurr_date(String curr_date) {
		this.curr_date = curr_date;
	}

	public String getCurr_day() {
		return curr_day;
	}

	public void setCurr_day(String curr_day) {
		this.curr_day = curr_day;
	}

	public String getCurr_dayid() {
		return curr_dayid;
	}

	public void setCurr_dayid(String curr_dayid) {
		this.curr_dayid = curr_dayid;
	}

	public String getGoing_end() {
		return going_end;
	}

	public void setGoing_end(String going_end) {
		this.going_end = going_end;
	}

	public String getCurr_goingid() {
		return curr_goingid;
	}

	public void setCurr_goingid(String curr_goingid) {
		this.curr_goingid = curr_goingid;
	}

	public int getNewchat() {
		return newchat;
	}

	public void setNewchat(int newchat) {
		this.newchat = newchat;
	}

	public ArrayList<DataPartner> getPartner() {
		return partner;
	}

	public void setPartner(ArrayList<DataPartner> partner) {
		this.partner = partner;
	}

}
