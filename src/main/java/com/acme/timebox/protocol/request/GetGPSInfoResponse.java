/*
 * Holds the result of a GPS info query on top of BaseResponse: the current day id, day and date,
 * the three arrays gdgpsx, gdgpsy and gpstime, the partner list, and the newchat and newpic
 * strings.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.BaseResponse;
import com.acme.timebox.protocol.data.DataPartner;

import java.util.ArrayList;

public class GetGPSInfoResponse extends BaseResponse {
    public String getCurr_dayid() {
        return curr_dayid;
    }

    public void setCurr_dayid(String curr_dayid) {
        this.curr_dayid = curr_dayid;
    }
    private String curr_dayid;
	
	/**
	 * The curr_day and curr_date accessors are final, so subclasses cannot override them, unlike
	 * the other accessors here.
	 */
	public final String getCurr_day() {
		return curr_day;
	}

	public final void setCurr_day(String curr_day) {
		this.curr_day = curr_day;
	}

	public final String getCurr_date() {
		return curr_date;
	}

	public final void setCurr_date(String curr_date) {
		this.curr_date = curr_date;
	}

	private String curr_day;
	private String curr_date;

	/**
	 * The three arrays are stored as separate fields and nothing here checks that their lengths
	 * match. The getters return the same array objects, so a caller's changes show up in this
	 * response.
	 */
	private Double[] gdgpsx;
	private Double[] gdgpsy;
	private Long[] gpstime;
	/**
	 * 伙伴
	 */
	private ArrayList<DataPartner> partner;

	public Double[] getGdgpsx() {
		return gdgpsx;
	}

	public void setGdgpsx(Double[] gdgpsx) {
		this.gdgpsx = gdgpsx;
	}

	public Double[] getGdgpsy() {
		return gdgpsy;
	}

	public void setGdgpsy(Double[] gdgpsy) {
		this.gdgpsy = gdgpsy;
	}

	public Long[] getGpstime() {
		return gpstime;
	}

	public void setGpstime(Long[] gpstime) {
		this.gpstime = gpstime;
	}

	/**
	 * 
	 * @return 伙伴
	 */
	public ArrayList<DataPartner> getPartner() {
		return partner;
	}

	public void setPartner(ArrayList<DataPartner> partner) {
		this.partner = partner;
	}

	private String newchat;
	private String newpic;

	public String getNewchat() {
		return newchat;
	}

	public void setNewchat(String newchat) {
		this.newchat = newchat;
	}

	public String getNewpic() {
		return newpic;
	}

	public void setNewpic(String newpic) {
		this.newpic = newpic;
	}

}
