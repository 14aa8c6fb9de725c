package com.acme.timebox.chat.service;

import com.acme.timebox.chat.service.MsgInformation;

interface IMucCallback {
	void onRecvMessage(in MsgInformation msg);
	void onSendState(String handle, int result);
	void onHistoryMessage(in List<MsgInformation> msgs);
	void onHistoryBoard(in List<MsgInformation> msgs);
	void onCount(int type, int count);
	void onCreateMultiChatResult(boolean ret);
}
