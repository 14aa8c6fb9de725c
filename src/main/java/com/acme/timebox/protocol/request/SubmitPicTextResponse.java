/*
 * An empty subclass of BaseResponse, with no fields or methods of its own.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.BaseResponse;

public class SubmitPicTextResponse extends BaseResponse {
}
