/*
 * Carries the savecustompoint reply: the server-side point id and the cached data version. Both
 * are strings that getters and setters pass through unchanged.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.BaseResponse;

public class SaveCustomPointResponse extends BaseResponse {
	private String point_id;// 服务器端的景点ID
	private String version;// 缓存数据的版本

	public String getPoint_id() {
		return point_id;
	}

	public void setPoint_id(String point_id) {
		this.point_id = point_id;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

}
