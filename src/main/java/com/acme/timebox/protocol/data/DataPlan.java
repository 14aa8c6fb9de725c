/*
 * Serializable record of one plan as stored locally and passed between screens. It carries its
 * local key, a server planid and three combined ids, departure and destination with coordinates,
 * timing, state, and chat, picture and file references. It also holds new-item markers, a version,
 * and a creator/invited type. Numeric fields default to 0 and strings to null until set, so
 * callers must handle a plan that has never been filled in.
 */
package com.acme.timebox.protocol.data;

import java.io.Serializable;

/** 计划 */
public class DataPlan implements Serializable {
	private String id;// 本地库id
	/**
	 * Three combined ids kept as separate opaque strings; nothing here builds them from planid or
	 * user_id.
	 */
	private String plan_and_user_id;
	private String going_and_user_id;
	private String travel_and_user_id;
	private String user_id;
	/**
	 * Server-side plan id, distinct from the local key id above; PlanMembersLeaderFragment passes
	 * this value to the member list.
	 */
	private String planid;
	private String name;
	private int day;// 天数
	private String author;
	private String author_heading;
	private String depart_place;
	private String depart_placeid;
	private double depart_gdgps_x;
	/**
	 * Spelled depart_gdgpx_y, unlike depart_gdgps_x. The getter and setter use this spelling, and
	 * any bean-based mapping sees it under that name.
	 */
	private double depart_gdgpx_y;
	private String des_place;
	private String des_placeid;
	private double des_gdgps_x;
	private double des_gdgps_y;
	private String depart_time;// yyyy-MM-dd
	/**
	 * An unset plan reads 0, which is none of the listed states.
	 */
	private int state;// 1计划中 2招募中 3旅行中 4整理中
	private String choice;
	private String chat_id;
	/**
	 * planpic and localplanpic are independent strings; neither is filled from the other here.
	 */
	private String planpic;
	private String localplanpic;
	private String fileid;
	private String file_status;
	private String goingid;
	private String travelid;
	private String newmessage;
	/**
	 * newteam and newcontent have getters but no setters in this class, so a new instance returns
	 * null for both.
	 */
	private String newteam;
	private String newcontent;
	private String version;
	private String headimg;
	private int flag;
	/**
	 * Held as a string, so test with "0".equals(getType()) rather than comparing numbers.
	 */
	private String type;// 0我创建的 1我被邀请的
	/**
	 * Both timestamps are longs that read 0 until set.
	 */
	private long create_time;
	private long last_modify_time;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPlan_and_user_id() {
		return plan_and_user_id;
	}

	public void setPlan_and_user_id(String plan_and_user_id) {
		this.plan_and_user_id = plan_and_user_id;
	}

	public String getGoing_and_user_id() {
		return going_and_user_id;
	}

	public void setGoing_and_user_id(String going_and_user_id) {
		this.going_and_user_id = going_and_user_id;
	}

	public String getTravel_and_user_id() {
		return travel_and_user_id;
	}

	public void setTravel_and_user_id(String travel_and_user_id) {
		this.travel_and_user_id = travel_and_user_id;
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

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

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getAuthor_heading() {
		return author_heading;
	}

	public void setAuthor_heading(String author_heading) {
		this.author_heading = author_heading;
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

	public double getDepart_gdgps_x() {
		return depart_gdgps_x;
	}

	public void setDepart_gdgps_x(double depart_gdgps_x) {
		this.depart_gdgps_x = depart_gdgps_x;
	}

	public double getDepart_gdgpx_y() {
		return depart_gdgpx_y;
	}

	public void setDepart_gdgpx_y(double depart_gdgpx_y) {
		this.depart_gdgpx_y = depart_gdgpx_y;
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

	public double getDes_gdgps_x() {
		return des_gdgps_x;
	}

	public void setDes_gdgps_x(double des_gdgps_x) {
		this.des_gdgps_x = des_gdgps_x;
	}

	public double getDes_gdgps_y() {
		return des_gdgps_y;
	}

	public void setDes_gdgps_y(double des_gdgps_y) {
		this.des_gdgps_y = des_gdgps_y;
	}

	/**
	 * Returned exactly as stored; the yyyy-MM-dd form is not parsed or checked here.
	 */
	public String getDepart_time() {
		return depart_time;
	}

	public void setDepart_time(String depart_time) {
		this.depart_time = depart_time;
	}

	/**
	 * Returns the raw code; for example, 2 means recruiting per the field's list, and 0 means
	 * unset.
	 */
	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getChoice() {
		return choice;
	}

	public void setChoice(String choice) {
		this.choice = choice;
	}

	public String getChat_id() {
		return chat_id;
	}

	public void setChat_id(String chat_id) {
		this.chat_id = chat_id;
	}

	public String getPlanpic() {
		return planpic;
	}

	public void setPlanpic(String planpic) {
		this.planpic = planpic;
	}

	public String getLocalplanpic() {
		return localplanpic;
	}

	public void setLocalplanpic(String localplanpic) {
		this.localplanpic = localplanpic;
	}

	public String getFileid() {
		return fileid;
	}

	public void setFileid(String fileid) {
		this.fileid = fileid;
	}

	public String getFile_status() {
		return file_status;
	}

	public void setFile_status(String file_status) {
		this.file_status = file_status;
	}

	public String getGoingid() {
		return goingid;
	}

	public void setGoingid(String goingid) {
		this.goingid = goingid;
	}

	public String getTravelid() {
		return travelid;
	}

	public void setTravelid(String travelid) {
		this.travelid = travelid;
	}

	public String getNewmessage() {
		return newmessage;
	}

	public void setNewmessage(String newmessage) {
		this.newmessage = newmessage;
	}

	/**
	 * Read-only here, with no matching setter.
	 */
	public String getNewteam() {
		return newteam;
	}

	public String getNewcontent() {
		return newcontent;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getHeadimg() {
		return headimg;
	}

	public void setHeadimg(String headimg) {
		this.headimg = headimg;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public long getCreate_time() {
		return create_time;
	}

	public void setCreate_time(long create_time) {
		this.create_time = create_time;
	}

	public long getLast_modify_time() {
		return last_modify_time;
	}

	public void setLast_modify_time(long last_modify_time) {
		this.last_modify_time = last_modify_time;
	}
}
