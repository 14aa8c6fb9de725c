/*
 * Defines enums for message state, direction and content type, plus static pairs of functions that
 * turn each enum into a stored int and back. The int codes are fixed by hand rather than taken
 * from ordinal order, so each to-int function and its from-int partner must be edited together.
 */
package com.acme.timebox.chat.service;

public class MsgEume {
	public enum MSG_STATE{
		ARRIVED,
		READED,
		FAILED,
		SENDDING,
		RECEIVEING
	}
	
	public enum MSG_DERATION{
		RECEIVE,
		SEND
	}
	
	public enum MSG_CONTENT_TYPE{
		TEXT,    
		IMAGE,
		VOICE,
		BOARD,
		AT,	
		OTHER	
	}
		
	/**
	 * Codes are READED 0, ARRIVED 1, FAILED 2, RECEIVEING 3 and SENDDING 4; InttoMSG_STATE
	 * reverses them.
	 */
	public static int MSG_STATEtoInt(MSG_STATE mState){
		int state = 0;
		switch(mState){
			case ARRIVED:
				state = 1;
				break;
			case READED:
				state = 0;
				break;
			case FAILED:
				state = 2;
				break;
			case SENDDING:
				state = 4;
				break;
			case RECEIVEING:
				state = 3;
				break;
			default:
				break;
		}
		return state;
	}
	
	
	/**
	 * Any int outside 0 to 4 falls back to READED; for example, 7 gives READED, so an unknown
	 * stored value reads as already read.
	 */
	public static MSG_STATE InttoMSG_STATE(int state){
		MSG_STATE mState  = MSG_STATE.READED;
		switch(state){
			case 1:
				mState = MSG_STATE.ARRIVED;
				break;
			case 0:
				mState = MSG_STATE.READED;
				break;
			case 2:
				mState = MSG_STATE.FAILED;
				break;
			case 4:
				mState = MSG_STATE.SENDDING;
				break;
			case 3:
				mState = MSG_STATE.RECEIVEING;
				break;
			default:
				break;
			
		}
		return mState;
	}
	
	
	/**
	 * SEND is 0 and RECEIVE is 1; InttoMSG_DERATION maps any other int to SEND.
	 */
	public static int MSG_DIRECTIONtoInt(MSG_DERATION mState){
		int state = 0;
		switch(mState){
			case RECEIVE:
				state = 1;
				break;
			case SEND:
				state = 0;
				break;
			default:
				break;
		}
		return state;
	}
	
	public static MSG_DERATION InttoMSG_DERATION(int state){
		MSG_DERATION mState = MSG_DERATION.SEND;
		switch(state){
			case 1:
				mState = MSG_DERATION.RECEIVE;
				break;
			case 0:
				mState = MSG_DERATION.SEND;
				break;
			default:
				break;
			
		}
		return mState;
	}
	
	/**
	 * OTHER takes 2 and VOICE takes 3, so these codes do not follow declaration order.
	 * InttoMSG_CONTENT_TYPE maps unknown ints to TEXT.
	 */
	public static int MSG_CONTENT_TYPEtoInt(MSG_CONTENT_TYPE mType){
		int type = 0;
		switch(mType){
			case TEXT:
				type = 0;
				break;
			case IMAGE:
				type = 1;
				break;
			case VOICE:
				type = 3;
				break;
			case BOARD:
				type = 4;
				break;
			case AT:
				type = 5;
				break;
			case OTHER:
				type = 2;
				break;
			default:
				break;
		}
		return type;
	}

	public static MSG_CONTENT_TYPE InttoMSG_CONTENT_TYPE(int state){
		MSG_CONTENT_TYPE mState = MSG_CONTENT_TYPE.TEXT;
		switch(state){
			case 0:
				mState = MSG_CONTENT_TYPE.TEXT;
				break;
			case 1:
				mState = MSG_CONTENT_TYPE.IMAGE;
				break;
			case 3:
				mState = MSG_CONTENT_TYPE.VOICE;
				break;
			case 4:
				mState = MSG_CONTENT_TYPE.BOARD;
				break;
			case 5:
				mState = MSG_CONTENT_TYPE.AT;
				break;
			case 2:
				mState = MSG_CONTENT_TYPE.OTHER;
				break;
			default:
				break;
		}
		return mState;
	}

}
