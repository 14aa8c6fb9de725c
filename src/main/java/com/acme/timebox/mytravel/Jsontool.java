/*
 * Turns the decrypted list reply into a GetPersonalPlanResponse. getPersonalPlan reads the array
 * stored under the key given as str and copies each object's fields into a new PersonalPlan. It
 * uses optString, so a missing key becomes an empty string. Parsing errors are swallowed, so the
 * caller always gets a response whose plan list is not null.
 */
package com.acme.timebox.mytravel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Jsontool {
	/*
	 * 解析json
	 */
	public static GetPersonalPlanResponse getPersonalPlan(String str,
														  String jsonstrr) {
		// The response and the list are created before parsing, so a failure still returns them.
		GetPersonalPlanResponse res = new GetPersonalPlanResponse();
		// 解析json后的集合
		List<PersonalPlan> personalPlanList = new ArrayList<PersonalPlan>();
		// Any exception (bad JSON, a missing array key, an entry that is not an object) ends the
		// loop. Plans added before it are kept, so the list may be partial or empty.
		try {
			 JSONObject jsonObject = new JSONObject(jsonstrr);
			// 获取json里面的数组
			JSONArray jsonArray = jsonObject.getJSONArray(str);
			// 循环 获得json里面的单个项目
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject personalPlanJobj = jsonArray.getJSONObject(i);
				// planid is not read here, so every plan built by this method has a null planid.
				PersonalPlan person = new PersonalPlan();
				person.setAuthor(personalPlanJobj.optString("author"));
                person.setGoingid(personalPlanJobj.optString("goingid"));
				person.setName(personalPlanJobj.optString("name"));
				person.setDays(personalPlanJobj.optString("days"));
				person.setType(personalPlanJobj.optString("type"));
				person.setDeparttime(personalPlanJobj.optString("departtime"));
				person.setIspublished(personalPlanJobj.optString("ispublished"));
				person.setFileid(personalPlanJobj.optString("fileid"));
				person.setPicsum(personalPlanJobj.optString("picsum"));

				person.setTraveldistance(personalPlanJobj.optString("traveldistance"));
				person.setTravelpic(personalPlanJobj.optString("travelpic"));
				person.setFile_status(personalPlanJobj.optString("file_status"));
				person.setChoice(personalPlanJobj.optString("choice"));
				person.setIspublished(personalPlanJobj.optString("ispublished"));
				// 把每个旅行添加到集合里
				personalPlanList.add(person);
			}
		} catch (Exception e) {

		}
		res.setPlans(personalPlanList);
		return res;

	}

}
