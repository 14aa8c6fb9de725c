/*
 * Holds one footprint record as five strings (day gaps, distances, points, partners and a picture
 * URL) and lets it pass between Android components through a Parcel. writeToParcel writes the
 * fields in a fixed order, and CREATOR reads them back in that same order, so the two lists must
 * always change together.
 */
package com.acme.timebox.myfootmark;

import android.os.Parcel;
import android.os.Parcelable;

public class  Foot  implements Parcelable{
	private String days;//点与点之间间隔天数
	private String distinces;// 点与点之间间隔距离
	private String points;// 点与点
	private String partners;// 分享伙伴
	private String picurl;// 同游记
	public String getDays() {
		return days;
	}

	public void setDays(String days) {
		this.days = days;
	}

	public String getDistinces() {
		return distinces;
	}

	public void setDistinces(String distinces) {
		this.distinces = distinces;
	}

	public String getPoints() {
		return points;
	}

	public void setPoints(String points) {
		this.points = points;
	}

	public String getPartners() {
		return partners;
	}

	public void setPartners(String partners) {
		this.partners = partners;
	}

	public String getPicurl() {
		return picurl;
	}

	public void setPicurl(String picurl) {
		this.picurl = picurl;
	}
	public static Creator<Foot> getCreator() {
		return CREATOR;
	}
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The field order here is the parcel format: days, distinces, points, partners, picurl. If two
	 * writes are swapped without swapping the matching reads, values silently land in the wrong
	 * fields with no error.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int i) {   
		parcel.writeString(days );
		parcel.writeString(distinces);
		parcel.writeString(points);
		parcel.writeString(partners);
		parcel.writeString(picurl);
	}

	// CREATOR是Parcelable的必要字段，不能为空，否则会抛异常  
	public static final Creator<Foot> CREATOR = new Creator<Foot>() {
		@Override
		public Foot createFromParcel(Parcel source) {
			Foot foot =new Foot();
			foot.days =source.readString();
			foot.distinces =source.readString();
			foot.points =source.readString();
			foot.partners =source.readString();
			foot.picurl =source.readString();
			return foot;
		}

		@Override
		public Foot[] newArray(int size) {
			return new Foot[size];
		}
	};
}
