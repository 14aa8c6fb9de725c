/*
 * Batches recorded positions into a "submitgps" JSON request. Callers fill three lists: x
 * coordinates, y coordinates and timestamps. toString copies each list into its own JSON array,
 * then adds the going id, mobile, and session and device fields. The arrays are built
 * independently, so index i across them describes one fix only if the caller keeps the three lists
 * the same length and order.
 */
package com.acme.timebox.protocol.request;

import android.util.Log;

import com.acme.timebox.protocol.BaseRequest;
import com.amap.api.location.AMapLocation;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubmitGPSRequest extends BaseRequest {
	private String goingid;
	private ArrayList<Double> gdgpsx;
	private ArrayList<Double> gdgpsy;
	private ArrayList<Long> gpstime;
	private AMapLocation mAMapLocation;

	public AMapLocation getAMapLocation() {
		return mAMapLocation;
	}

	public void setAMapLocation(AMapLocation mAMapLocation) {
		this.mAMapLocation = mAMapLocation;
	}

	public String getGoingid() {
		return goingid;
	}

	public ArrayList<Double> getGdgpsx() {
		return gdgpsx;
	}

	public void setGdgpsx(ArrayList<Double> gdgpsx) {
		this.gdgpsx = gdgpsx;
	}

	public ArrayList<Double> getGdgpsy() {
		return gdgpsy;
	}

	public void setGdgpsy(ArrayList<Double> gdgpsy) {
		this.gdgpsy = gdgpsy;
	}

	public ArrayList<Long> getGpstime() {
		return gpstime;
	}

	public void setGpstime(ArrayList<Long> gpstime) {
		this.gpstime = gpstime;
	}

	public void setGoingid(String goingid) {
		this.goingid = goingid;
	}

	public SubmitGPSRequest() {
		setAction("submitgps");
	}

	@Override
	public String toString() {
		JSONObject request = new JSONObject();
		try {
			request.put("action", getAction());
			request.put("goingid", getGoingid());
			JSONArray ax = new JSONArray();
			// Each loop reads its list through the getter, so all three lists must be non-null. A
			// null list throws NullPointerException, which the JSONException handler does not
			// catch.
			for (int i = 0; i < getGdgpsx().size(); i++) {
				ax.put(getGdgpsx().get(i));
			}
			request.put("gdgpsx", ax);
			JSONArray ay = new JSONArray();
			for (int i = 0; i < getGdgpsy().size(); i++) {
				ay.put(getGdgpsy().get(i));
			}
			request.put("gdgpsy", ay);
			JSONArray at = new JSONArray();
			// Every timestamp is also logged at error level as it is added, so a batch of n fixes
			// writes n log lines.
			for (int i = 0; i < getGpstime().size(); i++) {
				at.put(getGpstime().get(i));
				Log.e("wert", getGpstime().get(i) + "");
			}
			request.put("gpstime", at);

			request.put("mobile", getMobile());
			request.put("token", getToken());
			request.put("os", getOS());
			request.put("simid", getSimId());
			request.put("imei", getImei());
			request.put("model", getModel());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return request.toString();
	}
}
