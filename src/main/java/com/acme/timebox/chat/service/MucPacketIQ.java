/*
 * Builds a GET IQ whose child is a <muc> element in a custom namespace, carrying optional room,
 * action, tag and before fields. A null field leaves its element out and an empty one yields a
 * self-closing element. The before value is written by setBefore in the same millisecond UTC form
 * that MucMsgListener parses first, and the action and tag of the reply pick which callback list
 * MucMsgListener fires.
 */
package com.acme.timebox.chat.service;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class MucPacketIQ extends IQ {
	private String room = null;
	private String before = null;
	private String action = null;
	private String tag = null;
	
    public MucPacketIQ() {
        setType(IQ.Type.GET);
    }
    
    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }
    
    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
    
    public String getBefore() {
        return before;
    }

    /**
     * Takes milliseconds since the epoch and formats them in UTC with milliseconds; e.g. a stamp
     * of 1500 ends in ":01.500Z".
     */
    public void setBefore(long stamp) {
    	SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		this.before = f.format(new Date(stamp));
    }
    
    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
    
    /**
     * Children always appear in the order room, action, tag, before; room, action and tag are
     * XML-escaped.
     */
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        
		    buf.append("<muc xmlns=\"http://muc.service.example/openfire/muc\">");
        
        if (room != null) {
	          if (room.equals("")) {
	              buf.append("<room/>");
	          } else {
	              buf.append("<room>").append(StringUtils.escapeForXML(room)).append("</room>");
	          }
        }
        
        if (action != null) {
	          if (action.equals("")) {
	              buf.append("<action/>");
	          } else {
	              buf.append("<action>").append(StringUtils.escapeForXML(action)).append("</action>");
	          }
        }
        
        if (tag != null) {
	          if (tag.equals("")) {
	              buf.append("<tag/>");
	          } else {
	              buf.append("<tag>").append(StringUtils.escapeForXML(tag)).append("</tag>");
	          }
        }
        
        if (before != null) {
	          if (before.equals("")) {
	              buf.append("<before/>");
	          } else {
	              // Not escaped, since setBefore only produces digits and the fixed pattern
	              // characters.
	              buf.append("<before>").append(before).append("</before>");
	          }
        }
        
        buf.append("</muc>");
        return buf.toString();
    }
}
