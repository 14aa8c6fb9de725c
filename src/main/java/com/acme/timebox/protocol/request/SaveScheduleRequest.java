/*
 * Serializes one schedule entry into a flat "saveschedule" JSON request. The caller sets a
 * DataSchedule, and toString copies its ids, order, name, code, type, version and coordinates,
 * then appends the session and device fields from BaseRequest.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.BaseRequest;
import com.acme.timebox.protocol.data.DataSchedule;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveScheduleRequest extends BaseRequest {
	/**
	 * Must be set before toString runs, because every schedule key is read from it. A null value
	 * throws NullPointerException, which the JSONException handler does not catch.
	 */
	private DataSchedule mDataSchedule;

	public DataSchedule getDataSchedule() {
		return mDataSchedule;
	}

	public void setDataSchedule(DataSchedule dataSchedule) {
		mDataSchedule = dataSchedule;
	}

	public SaveScheduleRequest() {
		setAction("saveschedule");
	}

	@Override
	public String toString() {
		JSONObject request = new JSONObject();
		try {
			request.put("action", getAction());
			request.put("s_id", getDataSchedule().getS_id());
			request.put("day_id", getDataSchedule().getDay_id());
			request.put("s_type", getDataSchedule().getS_type());
			request.put("s_order", getDataSchedule().getS_order());
			request.put("s_name", getDataSchedule().getS_name());
			request.put("s_code", getDataSchedule().getS_code());
			// The schedule's D_type goes out under the plain key "type", not "d_type".
			request.put("type", getDataSchedule().getD_type());
			request.put("version", getDataSchedule().getVersion());
			request.put("gdgps_x", getDataSchedule().getGdgps_x());
			request.put("gdgps_y", getDataSchedule().getGdgps_y());
			request.put("token", getToken());
			request.put("os", getOS());
			request.put("simid", getSimId());
			request.put("imei", getImei());
			request.put("model", getModel());
		} catch (JSONException e) {
			// When a put throws, the trace is printed and the object built up to that key is still
			// returned, so the caller always gets a string.
			e.printStackTrace();
		}
		return request.toString();
	}
}
