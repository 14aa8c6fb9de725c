/*
 * Keeps the login history as a single JSON string under the key "history" in a private
 * SharedPreferences file. Every method reads that string and accepts two layouts: a bare JSON
 * array, or an object holding the array under "history". insert writes the wrapped layout, while
 * delete and upDate write the bare array, so a stored value can be in either layout. Entries are
 * matched on their "phone" field, and every write uses commit.
 */
package com.acme.timebox.login.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.acme.timebox.login.modle.SimpleUserHistory;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class UserHistoryProviderImp implements UserHistoryProvider {
    /**
     * Serves both as the preferences file name and, by equal literal, as the key every method
     * reads and writes.
     */
    private static final String NAME = "history";
    private SharedPreferences preferences;

    public UserHistoryProviderImp(Context context) {
        preferences=context.getSharedPreferences(NAME,Context.MODE_PRIVATE);
    }

    @Override
    public void insert(SimpleUserHistory user) {
        //处理拿到数据
        String history = preferences.getString("history", null);
        JSONArray array;
        // A missing value (first use) or the empty string (left by delete after removing the last
        // entry) starts a fresh array.
        if (!TextUtils.isEmpty(history)) {
            String arraystring;
            if (history.equals("[]")){
                array =new JSONArray();
            }else {
                // An object layout means the last write was an insert; otherwise delete or upDate
                // stored the bare array.
                if (!history.startsWith("[")) {
                    JSONObject jsonObject = JSONObject.parseObject(history);
                    arraystring = jsonObject.getJSONArray("history").toJSONString();
                } else {
                    arraystring = history;
                }
                array = JSONObject.parseArray(arraystring);
            }
        } else {
            array = new JSONArray();
        }
        // Appends without checking for an entry with the same phone, so repeated inserts add
        // duplicates; findHistoryById and delete then act on the first of them.
        array.add(user.toJsonString());
        JSONObject object=new JSONObject();
        object.put("history", array);
        // The result is always stored in the wrapped layout, even if it was read as a bare array.
        preferences.edit().putString("history",object.toJSONString()).commit();
    }

    @Override
    public void delete(String phone) {
        String history = preferences.getString("history", null);
        JSONArray array;
        if (!TextUtils.isEmpty(history)) {
            // upDate stores a bare array, insert stores an object wrapping it
            if (history.startsWith("[")) {
                array = JSONObject.parseArray(history);
            } else {
                JSONObject jsonObject = JSONObject.parseObject(history);
                array = jsonObject.getJSONArray("history");
            }
            // Removes only the first match; the break stops the loop right after the removal,
            // before any shifted index is visited. Example: three entries with the match at index
            // 1 leave two, written back as a bare array.
            for (int i = 0; i < array.size(); i++) {
                JSONObject object = array.getJSONObject(i);
                if (object.getString("phone").equals(phone)) {
                    array.remove(i);
                    break;
                }
            }
            String result = array.toJSONString();
            // An emptied array is stored as "" rather than "[]", so later reads fall into the
            // empty-string branch; removing the only entry gives size 0 and writes "".
            if (array.size() ==0 ){
                result= "";
            }
            preferences.edit().putString("history",result).commit();

        }
    }

    @Override
    public List<SimpleUserHistory> getUsers() {
        String history = preferences.getString("history", null);
        if (!TextUtils.isEmpty(history)) {
            String arraystring;
            // "[]" and an absent or empty value both give an empty list.
            if (history.equals("[]")){
                return new ArrayList<>();
            }
            else {
                if (!history.startsWith("[")) {
                    JSONObject jsonObject = JSONObject.parseObject(history);

                    arraystring = jsonObject.getJSONArray("history").toJSONString();
                } else {
                    arraystring = history;
                }
                // Each array element is bound to a SimpleUserHistory by its JSON fields.
                List<SimpleUserHistory> list = JSONObject.parseArray(arraystring,SimpleUserHistory.class);
                return list;
            }

        }
        else {
           return new ArrayList<>();
        }
    }

    @Override
    public SimpleUserHistory findHistoryById(String phone) {
        String history = preferences.getString("history", null);
        if (!TextUtils.isEmpty(history)) {
            if (history.equals("[]")){
                return null;
            }
            String arraystring;
            if (!history.startsWith("[")) {
                JSONObject jsonObject = JSONObject.parseObject(history);

                arraystring = jsonObject.getJSONArray("history").toJSONString();
            } else {
                arraystring = history;
            }
            ArrayList<SimpleUserHistory> list = (ArrayList<SimpleUserHistory>) JSONObject.parseArray(arraystring,SimpleUserHistory.class);
            for (int i = 0; i <list.size() ; i++) {
                // phone must be non-null; the first entry whose phone matches is returned, and
                // null means no match or no stored history.
                if (phone.equals(list.get(i).getPhone())){
                    return list.get(i);
                }
            }
        }
        return null;
    }

    @Override
    public void upDate(SimpleUserHistory userHistory) {
        String history = preferences.getString("history", null);
        JSONArray array;
        if (!TextUtils.isEmpty(history)) {
            // An empty history has nothing to replace, so nothing is written.
            if (history.equals("[]")){
                return ;
            }
            else {
                String arraystring;
                if (!history.startsWith("[")) {
                    JSONObject jsonObject = JSONObject.parseObject(history);
                    arraystring = jsonObject.getJSONArray("history").toJSONString();

                } else {
                    arraystring = history;
                }
                array = JSONObject.parseArray(arraystring);
                for (int i=0; i <array.size() ;i++) {
                    JSONObject object=array.getJSONObject(i);
                    // The match is replaced at the same index, so list order is kept; if no entry
                    // has this phone, nothing is added or written.
                    if (userHistory.getPhone().equals(object.getString("phone"))){
                        array.remove(i);
                        array.add(i,userHistory.toJsonString());
                        // Stored as a bare array, not the wrapped layout insert uses.
                        preferences.edit().putString("history",array.toJSONString()).commit();
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void clear() {
        // Removes every key in this preferences file, not only "history".
        preferences.edit().clear().commit();
    }
}
