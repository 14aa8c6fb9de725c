/*
 * Parses a JSON string into a Gender, reading only its gender field. Any error is swallowed, and
 * the Gender is returned with its gender unset.
 */
package com.acme.timebox.gender;

import org.json.JSONObject;

public class JsonG {
    public static Gender GetGender(String jsonString) {
        Gender bean = new Gender();

        try {
            JSONObject obj = new JSONObject(jsonString);

            bean.setGender(obj.getString("gender"));

        } catch (Exception e) {
        }
        return bean;

    }
}
