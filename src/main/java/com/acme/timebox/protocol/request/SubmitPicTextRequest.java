/*
 * Builds the "submitpictext" JSON request as a two-level tree. Each DataFeelDay becomes an object
 * with its day id, feel text and a "pics" array. Each DataFeelPic in that day becomes an object
 * with its file name, file id, two URLs and its own feel text. The header and device keys are
 * written first and the "days" array last.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.BaseRequest;
import com.acme.timebox.protocol.data.DataFeelDay;
import com.acme.timebox.protocol.data.DataFeelPic;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubmitPicTextRequest extends BaseRequest {
	private String goingid;
	/**
	 * This list and each day's pic list must be non-null when toString runs. An empty pic list
	 * yields "pics": [].
	 */
	private ArrayList<DataFeelDay> days;

	public ArrayList<DataFeelDay> getDays() {
		return days;
	}

	public void setDays(ArrayList<DataFeelDay> days) {
		this.days = days;
	}

	public SubmitPicTextRequest() {
		setAction("submitpictext");

	}

	public String getGoingid() {
		return goingid;
	}

	public void setGoingid(String goingid) {
		this.goingid = goingid;
	}

	@Override
	public String toString() {
		JSONObject request = new JSONObject();
		try {
			request.put("action", getAction());
			request.put("goingid", getGoingid());

			request.put("token", getToken());
			request.put("os", getOS());
			request.put("simid", getSimId());
			request.put("imei", getImei());
			request.put("model", getModel());
			JSONArray ja = new JSONArray();
			for (int i = 0; i < getDays().size(); i++) {
				DataFeelDay feelDay = getDays().get(i);
				JSONObject jo = new JSONObject();
				jo.put("day_id", feelDay.getDay_id());
				jo.put("feeltext", feelDay.getDayfeeltext());
				JSONArray jap = new JSONArray();
				// A day with two pics followed by a day with none gives days[0].pics of length 2
				// and days[1].pics of length 0, in list order.
				for (int k = 0; k < feelDay.getPics().size(); k++) {
					DataFeelPic feelPic = feelDay.getPics().get(k);
					JSONObject jao = new JSONObject();
					jao.put("filename", feelPic.getFilename());
					jao.put("file_id", feelPic.getFile_id());
					jao.put("file_url", feelPic.getFile_url());
					jao.put("filebref_url", feelPic.getFilebref_url());

					// The pic's own text reuses the key "feeltext" from the day level, but it sits
					// one level down, inside the pic object.
					jao.put("feeltext", feelPic.getFeeltext());
					jap.put(jao);
				}
				jo.put("pics", jap);
				ja.put(jo);
			}
			// Put only after both loops finish, so a failure in any nested put drops the whole
			// "days" key while the header keys remain.
			request.put("days", ja);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return request.toString();
	}
}
