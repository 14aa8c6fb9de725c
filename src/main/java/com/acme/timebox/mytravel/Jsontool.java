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
		GetPersonalPlanResponse res = new GetPersonalPlanResponse();
		// 解析json后的集合
		List<PersonalPlan> personalPlanList = new ArrayList<PersonalPlan>();
		try {
			 JSONObject jsonObject = new JSONObject(jsonstrr);
			// 获取json里面的数组
			JSONArray jsonArray = jsonObject.getJSONArray(str);
			// 循环 获得json里面的单个项目
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject personalPlanJobj = jsonArray.getJSONObject(i);
				PersonalPlan person = new PersonalPlan();
				person.setAuthor(personalPlanJobj.getString("author"));
                person.setGoingid(personalPlanJobj.getString("goingid"));
				person.setName(personalPlanJobj.getString("name"));
				person.setDays(personalPlanJobj.getString("days"));
				person.setType(personalPlanJobj.getString("type"));
				person.setDeparttime(personalPlanJobj.getString("departtime"));
				person.setIspublished(personalPlanJobj.getString("ispublished"));
				person.setFileid(personalPlanJobj.getString("fileid"));
				person.setPicsum(personalPlanJobj.getString("picsum"));

				person.setTraveldistance(personalPlanJobj.getString("traveldistance"));
				person.setTravelpic(personalPlanJobj.getString("travelpic"));
				person.setFile_status(personalPlanJobj.getString("file_status"));
				person.setChoice(personalPlanJobj.getString("choice"));
				person.setIspublished(personalPlanJobj.getString("ispublished"));
				// 把每个旅行添加到集合里
				personalPlanList.add(person);
			}
		} catch (Exception e) {

		}
		res.setPlans(personalPlanList);
		return res;

	}

}
