/*
 * A Parcelable record of one trip in the user's list, with all fields kept as strings. Jsontool
 * fills it through the setters, and PersonalGirdFragment reads it to build a DataPlan.
 * writeToParcel and CREATOR.createFromParcel write and read the same 14 strings in the same fixed
 * order. Any new field must go in at the same position in both, or every value after it is read
 * into the wrong field.
 */
package com.acme.timebox.mytravel;

import android.os.Parcel;
import android.os.Parcelable;

public class PersonalPlan implements Parcelable{

	public String getChoice() {
		return choice;
	}


	public void setChoice(String choice) {
		this.choice = choice;
	}

	private String choice;

	public String getPlanid() {
		return planid;
	}

	public void setPlanid(String planid) {
		this.planid = planid;
	}

	/**
	 * Set only through setPlanid or by reading from a parcel, since Jsontool does not fill it.
	 */
	private String planid;


	public String getPicsum() {
		return picsum;
	}

	public void setPicsum(String picsum) {
		this.picsum = picsum;
	}

	private String picsum;

	public String getTravelpic() {
		return travelpic;
	}

	public void setTravelpic(String travelpic) {
		this.travelpic = travelpic;
	}

	private String travelpic;

	public String getFile_status() {
		return file_status;
	}

	public void setFile_status(String file_status) {
		this.file_status = file_status;
	}

	private String file_status;

	public String getGoingid() {
		return goingid;
	}

	public void setGoingid(String goingid) {
		this.goingid = goingid;
	}

	private String goingid;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	private String name;

	/**
	 * Kept as text. PersonalGirdFragment turns it into a number with Integer.parseInt.
	 */
	public String getDays() {
		return days;
	}

	public void setDays(String days) {
		this.days = days;
	}

	private String days;

	public String getTraveldistance() {
		return traveldistance;
	}

	public void setTraveldistance(String traveldistance) {
		this.traveldistance = traveldistance;
	}

	private String traveldistance;

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	private String author;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	private String type;

    public String getDeparttime() {
		return departtime;
	}

	public void setDeparttime(String departtime) {
		this.departtime = departtime;
	}

	private String departtime;

	public String getFileid() {
		return fileid;
	}

	public void setFileid(String fileid) {
		this.fileid = fileid;
	}

	private String fileid;

	public String getIspublished() {
		return ispublished;
	}

	public void setIspublished(String ispublished) {
		this.ispublished = ispublished;
	}

	private String ispublished;
	
	

	public PersonalPlan() {

	}

    /**
     * Reads the strings in exactly the order writeToParcel writes them. A parcel carries no field
     * names, only position.
     */
    public static final Creator<PersonalPlan> CREATOR = new Creator<PersonalPlan>() {

		public PersonalPlan createFromParcel(Parcel source) {
			PersonalPlan mPersonalPlan = new PersonalPlan();
			mPersonalPlan.goingid = source.readString();
			mPersonalPlan.name = source.readString();
			mPersonalPlan.days = source.readString();
			mPersonalPlan.traveldistance = source.readString();
			mPersonalPlan.author = source.readString();
			mPersonalPlan.type = source.readString();
			mPersonalPlan.departtime = source.readString();
			mPersonalPlan.fileid = source.readString();
			mPersonalPlan.ispublished= source.readString();
			mPersonalPlan.picsum= source.readString();
			mPersonalPlan.travelpic = source.readString();
			mPersonalPlan.file_status = source.readString();
			mPersonalPlan.planid = source.readString();
			mPersonalPlan.choice = source.readString();
			return mPersonalPlan;
		}

		// Returns an array of nulls of the requested size, as the Parcelable contract expects.
		public PersonalPlan[] newArray(int size) {

			return new PersonalPlan[size];
		}
	};

	@Override
	public int describeContents() {
		// No field holds a file descriptor, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order must match createFromParcel: goingid first and choice last.
		dest.writeString(goingid);
		dest.writeString(name);
		dest.writeString(days);
		dest.writeString(traveldistance);
		dest.writeString(author);
		dest.writeString(type);
		dest.writeString(departtime);
		dest.writeString(fileid);
		dest.writeString(ispublished);
		dest.writeString(picsum);
		dest.writeString(travelpic);
		dest.writeString(file_status);
		dest.writeString(planid);
		dest.writeString(choice);
	}

}
