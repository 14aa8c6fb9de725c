/*
 * Holds the detail reply for one interest or trip. It keeps the id, picture, title, publisher
 * nickname and avatar, trip length, departure date and places, the per-day entries, a play file
 * id, a GPS map value and feeling text. Every value is a string or a list stored and returned
 * unchanged, including the ones that look numeric or like dates. Nothing is parsed or validated.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.BaseResponse;
import com.acme.timebox.protocol.data.DataFeelDay;

import java.util.ArrayList;

public class GetTravelDetailResponse extends BaseResponse {

	private String travel_id;// 兴趣ID
	private String travelpic;// 兴趣图片
	private String travelname;// 兴趣标题
	private String nickname;// 发布人的昵称
	private String headimg;// 发布人的头像
	/**
	 * The day count is text and is not checked against the size of the days list; a caller
	 * comparing the two must parse it first.
	 */
	private String travel_days;// 行天数
	/**
	 * Kept as the raw string from the reply; no date format is enforced.
	 */
	private String depart_date;// 出发日期
	private String depart_place;// 出发地
	private String des_place;// 目的地
	/**
	 * Per-day DataFeelDay entries; null when not set, so iterate only after a null check.
	 */
	private ArrayList<DataFeelDay> days;
	private String file_id;// 播放文件ID
	/**
	 * A plain string whose form is not checked.
	 */
	private String gpsmap;// GPS图标
	private String feeltext;// 感受文字

	public ArrayList<DataFeelDay> getDays() {
		return days;
	}

	public void setDays(ArrayList<DataFeelDay> days) {
		this.days = days;
	}

	public String getTravel_id() {
		return travel_id;
	}

	public void setTravel_id(String travel_id) {
		this.travel_id = travel_id;
	}

	public String getTravelpic() {
		return travelpic;
	}

	public void setTravelpic(String travelpic) {
		this.travelpic = travelpic;
	}

	public String getTravelname() {
		return travelname;
	}

	public void setTravelname(String travelname) {
		this.travelname = travelname;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getHeadimg() {
		return headimg;
	}

	public void setHeadimg(String headimg) {
		this.headimg = headimg;
	}

	public String getTravel_days() {
		return travel_days;
	}

	public void setTravel_days(String travel_days) {
		this.travel_days = travel_days;
	}

	public String getDepart_date() {
		return depart_date;
	}

	public void setDepart_date(String depart_date) {
		this.depart_date = depart_date;
	}

	public String getDepart_place() {
		return depart_place;
	}

	public void setDepart_place(String depart_place) {
		this.depart_place = depart_place;
	}

	public String getDes_place() {
		return des_place;
	}

	public void setDes_place(String des_place) {
		this.des_place = des_place;
	}

	public String getFile_id() {
		return file_id;
	}

	public void setFile_id(String file_id) {
		this.file_id = file_id;
	}

	public String getGpsmap() {
		return gpsmap;
	}

	public void setGpsmap(String gpsmap) {
		this.gpsmap = gpsmap;
	}

	public String getFeeltext() {
		return feeltext;
	}

	public void setFeeltext(String feeltext) {
		this.feeltext = feeltext;
	}

}
