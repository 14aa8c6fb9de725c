/*
 * Bean for one message. Beside the raw fields, it derives a display label from create_date. The
 * setter for create_date computes the label at once. If the label is still null when read, the
 * getter computes it then.
 */
package com.acme.timebox.protocol.data;

import android.text.TextUtils;

import java.util.Calendar;

public class DataMsg {
	private String create_date;
	private String dispaly_time;
	private String message_info;
	private int message_type;
	private String message_title;
	private String message_oid;
	private String message_subid;
	private String official_title;
	private int view_status;
	private String message_id;
	private String isexpired;

	public int getMessage_type() {
		return message_type;
	}

	public void setMessage_type(int message_type) {
		this.message_type = message_type;
	}

	public int getView_status() {
		return view_status;
	}

	public void setView_status(int view_status) {
		this.view_status = view_status;
	}

	public String getMessage_title() {
		return message_title;
	}

	public void setMessage_title(String message_title) {
		this.message_title = message_title;
	}

	public String getOfficial_title() {
		return official_title;
	}

	public void setOfficial_title(String official_title) {
		this.official_title = official_title;
	}

	public String getMessage_info() {
		return message_info;
	}

	public void setMessage_info(String message_info) {
		this.message_info = message_info;
	}

	public String getMessage_oid() {
		return message_oid;
	}

	public void setMessage_oid(String message_oid) {
		this.message_oid = message_oid;
	}

	public String getMessage_subid() {
		return message_subid;
	}

	public void setMessage_subid(String message_subid) {
		this.message_subid = message_subid;
	}

	public String getCreate_date() {
		return create_date;
	}

	public void setCreate_date(String create_date) {
		this.create_date = create_date;
		// The label is recomputed on each call, so it reflects the clock at set time and goes
		// stale if the object outlives that day.
		setDispaly_time(toTimeString(create_date));
		
	}
	public String getDispaly_time(){
		// Covers objects whose create_date was assigned without going through setCreate_date, or
		// whose label was set to null.
		if (dispaly_time == null) {
			setDispaly_time(toTimeString(create_date));
		}
		return dispaly_time;
	}
	public void setDispaly_time(String dispaly_time){
		this.dispaly_time = dispaly_time;
	}

	/**
	 * Expects a date such as 2024-05-14 before the first space. Null or empty input yields "--",
	 * and a non-numeric part throws NumberFormatException. It compares the year, month and day
	 * with the current time in the default time zone. A match on all three gives 今天. One day
	 * earlier in the same month gives 昨天. Anything else gives month and day copied as written, so
	 * zero padding is kept, for example 05月09日. On the first of a month, the last day of the
	 * previous month falls in the month branch and shows as a date, not 昨天.
	 */
	private String toTimeString(String time) {
		String ret = "--";
		if (TextUtils.isEmpty(time)) {
			return ret;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int month = calendar.get(Calendar.MONTH) + 1;
		int year = calendar.get(Calendar.YEAR);

		String[] ymd = time.split(" ")[0].split("-");
		if (year != Integer.parseInt(ymd[0])) {// 判断年份
			ret = ymd[1] + "月" + ymd[2] + "日";
		} else if (month != Integer.parseInt(ymd[1])) {// 判断月
			ret = ymd[1] + "月" + ymd[2] + "日";
		} else if (day != Integer.parseInt(ymd[2])) {// 判断日
			if (day - 1 == Integer.parseInt(ymd[2])) {// 昨天
				ret = "昨天";
			} else {
				ret = ymd[1] + "月" + ymd[2] + "日";
			}
		} else {
			ret = "今天";
		}

		return ret;
	}

	public String getMessage_id() {
		return message_id;
	}

	public void setMessage_id(String message_id) {
		this.message_id = message_id;
	}

	public String getIsexpired() {
		return isexpired;
	}

	public void setIsexpired(String isexpired) {
		this.isexpired = isexpired;
	}

}
