/*
 * Response type for the travel text submission; it adds nothing to BaseResponse.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.BaseResponse;

public class SubmitTravelTextResponse extends BaseResponse {

	public SubmitTravelTextResponse() {
		super();
	}
	
}
