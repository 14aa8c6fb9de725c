package com.acme.timebox.chat.service;

import com.acme.timebox.chat.service.IMucCallback;

interface IMucService {
	void registCallback(IMucCallback callback, String chatid);
	void unregistCallback(IMucCallback callback, String chatid);
	boolean createMultiChat(String chatid);
	String sendText(String chatid, String text);
	String sendImage(String chatid, String path);
	String sendVoice(String chatid, String path, int duration);
	String sendTextTo(String chatid, String text, String to);
	String sendBoard(String chatid, String board);
	void getHistoryMessages(String chatid, int offset, int count);
	void getHistoryBoards(String chatid, int offset, int count);
	void getCount(String chatid, int type);
	boolean setMessageRead(String chatid);
	boolean setBoardRead(String chatid);
}
