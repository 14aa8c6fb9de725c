package com.acme.timebox.myphoto;

import com.acme.timebox.mytravel.PersonalPlan;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Jsontool {
    public static GetPhotoPlanListResponse getPersonalPlan(String key,
                                                           String jsonString) {
        List<PersonalPlan> list = new ArrayList<PersonalPlan>();
        GetPhotoPlanListResponse res = new GetPhotoPlanListResponse();
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray jsonArray = jsonObject.getJSONArray(key);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject2 = jsonArray.getJSONObject(i);
                PersonalPlan person = new PersonalPlan();
                person.setAuthor(jsonObject2
                        .getString("author"));
                person.setGoingid(jsonObject2
                        .getString("goingid"));

                person.setName(jsonObject2
                        .getString("name"));

                person.setDays(jsonObject2
                        .getString("days"));

                person.setType(jsonObject2
                        .getString("type"));

                person.setDeparttime(jsonObject2
                        .getString("departtime"));

                person.setIspublished(jsonObject2
                        .getString("ispublished"));

                person.setFileid(jsonObject2
                        .getString("fileid"));

                person.setPicsum(jsonObject2
                        .getString("picsum"));

                person.setTraveldistance(jsonObject2
                        .getString("traveldistance"));

                person.setTravelpic(jsonObject2
                        .getString("travelpic"));
                
                person.setFile_status(jsonObject2
                        .getString("file_status"));
                
                list.add(person);

            }
        } catch (Exception e) {

        }
        res.setPlans(list);
        return res;
    }
}
