/*
 * Response for deleting a message; it adds nothing to BaseResponse.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.BaseResponse;

public class DeleteMsgInMsgCenterResponse extends BaseResponse {

}
