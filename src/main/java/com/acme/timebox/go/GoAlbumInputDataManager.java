/*
 * Keeps the current day, date and day id as process-wide state in one lazily created instance.
 * Values set by one caller are seen by every later caller of getInstance.
 */
package com.acme.timebox.go;

public class GoAlbumInputDataManager {

	private static GoAlbumInputDataManager instance;

	private String curr_day;
	private String curr_date;
	private String curr_dayid;

	private GoAlbumInputDataManager() {

	}

	public static GoAlbumInputDataManager getInstance() {
		if (null == instance) {
			instance = new GoAlbumInputDataManager();
		}
		return instance;
	}

	public String getCurr_day() {
		return curr_day;
	}

	public void setCurr_day(String curr_day) {
		this.curr_day = curr_day;
	}

	public String getCurr_date() {
		return curr_date;
	}

	public void setCurr_date(String curr_date) {
		this.curr_date = curr_date;
	}

	public String getCurr_dayid() {
		return curr_dayid;
	}

	public void setCurr_dayid(String curr_dayid) {
		this.curr_dayid = curr_dayid;
	}

}
