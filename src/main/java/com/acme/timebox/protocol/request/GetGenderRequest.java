/*
 * Adds nothing to BaseRequest and sets no action of its own.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.BaseRequest;

public class GetGenderRequest extends BaseRequest {

}
