/*
 * Upload reply adding a slice number and a slice offset to BaseResponse; the offset is a long, so
 * it can pass the int limit.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.BaseResponse;

public class UpLoadFileResponse extends BaseResponse {

	private int sliceno;
	private long sliceoffset;

	public int getSliceno() {
		return sliceno;
	}

	public void setSliceno(int sliceno) {
		this.sliceno = sliceno;
	}

	public long getSliceoffset() {
		return sliceoffset;
	}

	public void setSliceoffset(long sliceoffset) {
		this.sliceoffset = sliceoffset;
	}

	public UpLoadFileResponse() {
		super();
	}
}
