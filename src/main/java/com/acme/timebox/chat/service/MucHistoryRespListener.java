/*
 * Receives Smack packets, logs each packet's XML when debugging is on, and passes every packet on
 * to the MucMsgListener given at construction.
 */
package com.acme.timebox.chat.service;

import android.os.Handler;
import android.util.Log;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;

public class MucHistoryRespListener implements PacketListener
{
	private static final String TAG = "MucHistoryRespListener";
	private static final boolean __DEBUG__ = true;
	
	private MucMsgListener mMucMsgListener;

	  /**
	   * Create a PacketListener that hands received history packets
	   * to the given MucMsgListener.
	   */
	  public MucHistoryRespListener(MucMsgListener l,Handler h)
	  {
		  mMucMsgListener = l;
	  }

	  @Override
	  public void processPacket(Packet arg0)
	  {
	    // __DEBUG__ is a compile-time true constant, so the full XML of each packet is written to
	    // the debug log.
	    if (__DEBUG__) {
	    	String __FUNC_NAME__ = "[processPacket]: ";
	    	Log.d(TAG,__FUNC_NAME__ + "arg0:" + arg0.toXML());
	    }
	    mMucMsgListener.addPacket(arg0);
	  }
}
