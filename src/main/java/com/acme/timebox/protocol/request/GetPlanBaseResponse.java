/*
 * A BaseResponse reply with a plan's base data. Names and types differ from DataPlan: coordinates
 * are depart_gdgpsx and des_gdgpsx rather than depart_gdgps_x, state is a string, and pic_url
 * stands beside headimg. Copying into DataPlan therefore needs field-by-field conversion. For
 * example, a state of "2" here must go through Integer.parseInt to fit DataPlan's int state. Check
 * the inherited status before trusting any field, since every string stays null and every number 0
 * when absent.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.BaseResponse;

public class GetPlanBaseResponse extends BaseResponse {
	private String planid;
	private String name;
	/**
	 * An int, like DataPlan's day; it reads 0 when the reply leaves it out.
	 */
	private int day;
	private String depart_place;
	private String depart_placeid;
	/**
	 * Coordinates default to 0.0 when absent from the reply.
	 */
	private double depart_gdgpsx;
	private double depart_gdgpsy;
	private String des_place;
	private String des_placeid;
	private double des_gdgpsx;
	private double des_gdgpsy;
	/**
	 * Kept as text exactly as received; no date parsing happens here.
	 */
	private String depart_time;
	/**
	 * Version as an opaque string, the same type as DataPlan's version.
	 */
	private String version;
	private String fileid;
	private String headimg;
	private String pic_url;
	private String chat_id;
	private String choice;
	/**
	 * A string here but an int in DataPlan, so convert it before storing; a null value cannot be
	 * parsed.
	 */
	private String state;
	private String author;

	public String getPlanid() {
		return planid;
	}

	public void setPlanid(String planid) {
		this.planid = planid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public String getDepart_place() {
		return depart_place;
	}

	public void setDepart_place(String depart_place) {
		this.depart_place = depart_place;
	}

	public String getDepart_placeid() {
		return depart_placeid;
	}

	public void setDepart_placeid(String depart_placeid) {
		this.depart_placeid = depart_placeid;
	}

	public double getDepart_gdgpsx() {
		return depart_gdgpsx;
	}

	public void setDepart_gdgpsx(double depart_gdgpsx) {
		this.depart_gdgpsx = depart_gdgpsx;
	}

	public double getDepart_gdgpsy() {
		return depart_gdgpsy;
	}

	public void setDepart_gdgpsy(double depart_gdgpsy) {
		this.depart_gdgpsy = depart_gdgpsy;
	}

	public String getDes_place() {
		return des_place;
	}

	public void setDes_place(String des_place) {
		this.des_place = des_place;
	}

	public String getDes_placeid() {
		return des_placeid;
	}

	public void setDes_placeid(String des_placeid) {
		this.des_placeid = des_placeid;
	}

	public double getDes_gdgpsx() {
		return des_gdgpsx;
	}

	public void setDes_gdgpsx(double des_gdgpsx) {
		this.des_gdgpsx = des_gdgpsx;
	}

	public double getDes_gdgpsy() {
		return des_gdgpsy;
	}

	public void setDes_gdgpsy(double des_gdgpsy) {
		this.des_gdgpsy = des_gdgpsy;
	}

	public String getDepart_time() {
		return depart_time;
	}

	public void setDepart_time(String depart_time) {
		this.depart_time = depart_time;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getFileid() {
		return fileid;
	}

	public void setFileid(String fileid) {
		this.fileid = fileid;
	}

	public String getHeadimg() {
		return headimg;
	}

	public void setHeadimg(String headimg) {
		this.headimg = headimg;
	}

	public String getPic_url() {
		return pic_url;
	}

	public void setPic_url(String pic_url) {
		this.pic_url = pic_url;
	}

	public String getChat_id() {
		return chat_id;
	}

	public void setChat_id(String chat_id) {
		this.chat_id = chat_id;
	}

	public String getChoice() {
		return choice;
	}

	public void setChoice(String choice) {
		this.choice = choice;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}
}
