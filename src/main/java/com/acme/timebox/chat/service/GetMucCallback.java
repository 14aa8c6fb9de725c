package com.acme.timebox.chat.service;

/**
 * Result of a history sync (onDone) or of an unread count request (onCount) that MucService sends
 * as a MucPacketIQ. MucMsgListener calls it on its worker thread when the server's reply arrives.
 */
public interface GetMucCallback {

	public void onDone();

	public void onCount(int count);
}
