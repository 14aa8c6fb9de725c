/*
 * Carries the result of a view spot search: a total count and a list of DataViewSpot entries, both
 * reached through plain accessors.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.BaseResponse;
import com.acme.timebox.protocol.data.DataViewSpot;

import java.util.ArrayList;

public class SearchViewSpotResponse extends BaseResponse {
	private int totalcount;
	/**
	 * Stays null until setViewspots is called, so callers that iterate it should check first.
	 */
	private ArrayList<DataViewSpot> viewspots;
	
	public int getTotalcount() {
		return totalcount;
	}
	public void setTotalcount(int totalcount) {
		this.totalcount = totalcount;
	}
	public ArrayList<DataViewSpot> getViewspots() {
		return viewspots;
	}
	public void setViewspots(ArrayList<DataViewSpot> viewspots) {
		this.viewspots = viewspots;
	}
	
}
