/*
 * Adds nothing to BaseResponse, so only the base reply fields apply.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.BaseResponse;

public class PublishPlanResponse extends BaseResponse{
	// 这里是没有数据的	
}
