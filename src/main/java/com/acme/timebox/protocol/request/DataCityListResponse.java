/*
 * A BaseResponse reply carrying a list of cities plus a total count. Check the inherited status
 * before reading cities, which stays null when absent.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.BaseResponse;
import com.acme.timebox.protocol.data.DataCity;

import java.util.ArrayList;

public class DataCityListResponse extends BaseResponse {
	private ArrayList<DataCity> cities;
	/**
	 * Kept apart from cities.size(); nothing here keeps the two equal.
	 */
	private int totalcount;

	public ArrayList<DataCity> getCities() {
		return cities;
	}

	public void setCities(ArrayList<DataCity> cities) {
		this.cities = cities;
	}

	public int getTotalcount() {
		return totalcount;
	}

	public void setTotalcount(int totalcount) {
		this.totalcount = totalcount;
	}
}
