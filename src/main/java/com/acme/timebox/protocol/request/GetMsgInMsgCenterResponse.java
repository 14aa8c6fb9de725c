/*
 * Wraps the message list for a message-center query; getMsglist returns the stored list, which is
 * null until set.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.BaseResponse;
import com.acme.timebox.protocol.data.DataMsg;

import java.util.List;

public class GetMsgInMsgCenterResponse extends BaseResponse {
    private List<DataMsg> msglist;

    public List<DataMsg> getMsglist() {
        return msglist;
    }

    public void setMsglist(List<DataMsg> msglist) {
        this.msglist = msglist;
    }
}
