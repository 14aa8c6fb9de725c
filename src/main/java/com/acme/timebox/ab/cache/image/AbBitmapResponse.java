/*
 * Holds a decoded Bitmap together with the request URL it belongs to. The URL is set by the
 * constructor, and the bitmap is filled in later through setBitmap.
 */
package com.acme.timebox.ab.cache.image;

import android.graphics.Bitmap;

public class AbBitmapResponse {

    private Bitmap bitmap;
    //对应请求链接
    private String requestURL;

   
    public AbBitmapResponse(String url) {
    	this.requestURL = url;
	}    
	
    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public String getRequestURL() {
        return requestURL;
    }
    
    public void setRequestURL(String url) {
        this.requestURL = url;
    }
}
