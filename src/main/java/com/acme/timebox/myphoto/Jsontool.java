/*
 * Parses the array stored under a caller-chosen key into PersonalPlan objects and wraps them in a
 * GetPhotoPlanListResponse. Each element's fields are read with optString, so an absent field gets
 * optString's default value instead of throwing.
 */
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
        // If the JSON is malformed, the key is absent or an element is not an object, the loop
        // stops at that point. The plans parsed before the failure are kept.
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray jsonArray = jsonObject.getJSONArray(key);
            // The list keeps the same order as the array in the reply.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject2 = jsonArray.getJSONObject(i);
                PersonalPlan person = new PersonalPlan();
                person.setAuthor(jsonObject2
                        .optString("author"));
                person.setGoingid(jsonObject2
                        .optString("goingid"));

                person.setName(jsonObject2
                        .optString("name"));

                person.setDays(jsonObject2
                        .optString("days"));

                person.setType(jsonObject2
                        .optString("type"));

                person.setDeparttime(jsonObject2
                        .optString("departtime"));

                person.setIspublished(jsonObject2
                        .optString("ispublished"));

                person.setFileid(jsonObject2
                        .optString("fileid"));

                person.setPicsum(jsonObject2
                        .optString("picsum"));

                person.setTraveldistance(jsonObject2
                        .optString("traveldistance"));

                person.setTravelpic(jsonObject2
                        .optString("travelpic"));
                
                person.setFile_status(jsonObject2
                        .optString("file_status"));
                
                list.add(person);

            }
        } catch (Exception e) {

        }
        // setPlans runs even after an exception, so callers always receive a non-null list,
        // possibly empty. newmessage_sum is never set here.
        res.setPlans(list);
        return res;
    }
}
