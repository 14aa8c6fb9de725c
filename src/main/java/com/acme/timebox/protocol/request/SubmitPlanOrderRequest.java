/*
 * Builds the "submitplanorder" JSON request for the ordering of a plan detail. toString walks the
 * detail's days in list order and emits each day's id, order and folded flag. The header fields
 * are added after the loop, and the day array is attached last as a string.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.PlanRequest;
import com.acme.timebox.protocol.data.DataDay;
import com.acme.timebox.protocol.data.DataPlanDetail;
import com.acme.timebox.protocol.data.DataSchedule;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubmitPlanOrderRequest extends PlanRequest {
	/**
	 * Must be set before toString. Its day list and each day's schedule list are read without null
	 * checks, so a null at any level throws NullPointerException past the JSONException handler.
	 */
	private DataPlanDetail mDetail;

	/**
	 * @return the detail
	 */
	public DataPlanDetail getDetail() {
		return mDetail;
	}

	/**
	 * @param detail
	 *            the detail to set
	 */
	public void setDetail(DataPlanDetail detail) {
		this.mDetail = detail;
	}

	public SubmitPlanOrderRequest() {
		setAction("submitplanorder");
	}

	@Override
	public String toString() {
		JSONObject request = new JSONObject();
		try {
			// The day loop runs before any header key is put, so a JSONException inside it leaves
			// the request as an empty "{}".
			DataPlanDetail dpd = getDetail();
			JSONArray daysAll = new JSONArray();
			for (int i = 0; i < dpd.getDays().size(); i++) {
				DataDay dd = dpd.getDays().get(i);
				JSONObject jsonDay = new JSONObject();
				jsonDay.put("day_id", dd.getDay_id());
				jsonDay.put("day_order", dd.getDay_order());
				jsonDay.put("folded", dd.getFolded());
				// schedules are built but not attached to the day
				JSONArray schedulesAll = new JSONArray();
				for (int j = 0; j < dd.getSchedule().size(); j++) {
					DataSchedule ds = dd.getSchedule().get(j);
					JSONObject schedule = new JSONObject();
					schedule.put("s_id", ds.getS_id());
					schedule.put("s_order", ds.getS_order());
					schedule.put("folded", ds.getFolded());
					schedulesAll.put(schedule);
				}
				daysAll.put(jsonDay);
			}
			request.put("action", getAction());
			request.put("planid", getPlanId());
			request.put("token", getToken());
			request.put("os", getOS());
			request.put("simid", getSimId());
			request.put("imei", getImei());
			request.put("model", getModel());
			// Stored through toString, so the server receives "days" as one JSON-encoded string
			// such as "[{\"day_id\":...}]" rather than as a nested array.
			request.put("days", daysAll.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return request.toString();
	}
}
