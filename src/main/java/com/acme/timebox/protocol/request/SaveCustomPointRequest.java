/*
 * Builds the savecustompoint request that uploads one place. Setters collect its id, kind, name,
 * category, address, city and province, distance, detail page link, phone, cached version and two
 * double coordinates. toString writes them with the action, token and device fields into one JSON
 * object string. Numeric fields default to zero and are always written; string fields left null
 * are dropped from the output by org.json.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveCustomPointRequest extends BaseRequest {
	/**
	 * When null, the point_id key is left out, so the JSON carries no id at all.
	 */
	private String point_id;
	private int point_type;// 类型
	private String point_name;// 地点名字
	private int type;// 分类
	private String address;// 地址
	private String city_name;// 城市名
	/**
	 * Written under the key province_name, not under the field's own spelling.
	 */
	private String provice_name;// 省名字
	/**
	 * Passed to org.json by toString; a NaN or infinite distance makes put throw a JSONException,
	 * and every key after it is then left out.
	 */
	private float distance;// 距离
	private String point_url;// 点评详细页面的url
	private String point_phone;// 商户电话
	private String version;// 缓存数据的版本
	/**
	 * The two coordinates are doubles with no range check; both default to 0.0, which is sent when
	 * no location was set.
	 */
	private double gdgps_x;
	private double gdgps_y;

	public SaveCustomPointRequest() {
		setAction("savecustompoint");
	}

	public String getPoint_id() {
		return point_id;
	}

	public void setPoint_id(String point_id) {
		this.point_id = point_id;
	}

	public int getPoint_type() {
		return point_type;
	}

	public void setPoint_type(int point_type) {
		this.point_type = point_type;
	}

	public String getPoint_name() {
		return point_name;
	}

	public void setPoint_name(String point_name) {
		this.point_name = point_name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCity_name() {
		return city_name;
	}

	public void setCity_name(String city_name) {
		this.city_name = city_name;
	}

	public String getProvice_name() {
		return provice_name;
	}

	public void setProvice_name(String provice_name) {
		this.provice_name = provice_name;
	}

	public float getDistance() {
		return distance;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}

	public String getPoint_url() {
		return point_url;
	}

	public void setPoint_url(String point_url) {
		this.point_url = point_url;
	}

	public String getPoint_phone() {
		return point_phone;
	}

	public void setPoint_phone(String point_phone) {
		this.point_phone = point_phone;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public double getGdgps_x() {
		return gdgps_x;
	}

	public void setGdgps_x(double gdgps_x) {
		this.gdgps_x = gdgps_x;
	}

	public double getGdgps_y() {
		return gdgps_y;
	}

	public void setGdgps_y(double gdgps_y) {
		this.gdgps_y = gdgps_y;
	}

	@Override
	public String toString() {
		JSONObject object = new JSONObject();
		try {
			object.put("action", getAction());
			object.put("point_id", getPoint_id());
			object.put("point_type", getPoint_type());
			object.put("point_name", getPoint_name());
			object.put("type", getType());
			object.put("address", getAddress());
			object.put("city_name", getCity_name());
			object.put("province_name", getProvice_name());
			object.put("distance", getDistance());
			object.put("point_url", getPoint_url());
			object.put("point_phone", getPoint_phone());
			object.put("version", getVersion());
			// Like distance, a NaN or infinite coordinate throws here, so gdgps_y and the token
			// and device keys after it are not written.
			object.put("gdgps_x", getGdgps_x());
			object.put("gdgps_y", getGdgps_y());
			object.put("token", getToken());
			object.put("os", getOS());
			object.put("simid", getSimId());
			object.put("imei", getImei());
			object.put("model", getModel());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object.toString();
	}

}
