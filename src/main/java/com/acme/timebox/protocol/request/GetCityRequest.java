/*
 * Builds the "getcitys" query with parent id, search text and paging. Its fields start at defaults
 * that reset restores, so one instance can be reused for a new query.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class GetCityRequest extends BaseRequest {

    private String mPid = ""; 
    private String mSearchText = ""; 
    private int mPageIndex = 0; 
    /**
     * Defaults sent when nothing is set are pid "", searchtext "", pageindex 0 and pagecount -1.
     * The string keys stay present unless a setter stores null.
     */
    private int mPageCount = -1; 
    public GetCityRequest() {
        setAction("getcitys");
    }
    @Override
    public String toString() {
        JSONObject object = new JSONObject();
        try {
            object.put("action", getAction());
            object.put("pid", getPid());
            object.put("searchtext", getSearchText());
            object.put("pageindex", getPageIndex());
            object.put("pagecount", getPageCount());
            object.put("token", getToken());
            object.put("os", getOS());
            object.put("simid", getSimId());
            object.put("imei", getImei());
            object.put("model", getModel());
        } catch (JSONException e) {

            e.printStackTrace();
        }
        System.out.println(object.toString());
        return object.toString();
    }
    public String getPid() {
        return mPid;
    }
    public void setPid(String pid) {
        this.mPid = pid;
    }
    public String getSearchText() {
        return mSearchText;
    }
    public void setSearchText(String searchText) {
        this.mSearchText = searchText;
    }
    public int getPageIndex() {
        return mPageIndex;
    }
    public void setPageIndex(int pageIndex) {
        this.mPageIndex = pageIndex;
    }
    public int getPageCount() {
        return mPageCount;
    }
    public void setPageCount(int pageCount) {
        this.mPageCount = pageCount;
    }
    /**
     * Restores the initial defaults. After setPageIndex(3) and setSearchText("abc"), a reset makes
     * toString send pageindex 0 and searchtext "" again.
     */
    public void reset() {
        mPid = "";
        mPageIndex = 0;
        mPageCount = -1;
        mSearchText = "";
    }
    
}
