/*
 * Adds nothing to BaseResponse; the reply holds only its inherited fields.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.BaseResponse;

public class GetPlanPreviewResponse extends BaseResponse {
}
