/*
 * Declares no fields of its own, so everything it carries comes from BaseResponse.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.BaseResponse;

public class SubmitInvitedfriendResponse extends BaseResponse {

}
