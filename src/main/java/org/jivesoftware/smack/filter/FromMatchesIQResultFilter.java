/*
 * Accepts packets whose serialized XML holds a <room> element whose text matches, ignoring case,
 * the part of the given address before its first "@".
 */
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;

public class FromMatchesIQResultFilter implements PacketFilter {

	private String address;

	public FromMatchesIQResultFilter(String address) {
		if (address == null) {
			throw new IllegalArgumentException("Parameter cannot be null.");
		}
		this.address = address.toLowerCase();
	}

	@Override
	public boolean accept(Packet packet) {
		boolean is_contain = false;
		// Packets without a "<room>" tag yield one piece and are rejected.
		String[] splits = packet.toXML().split("<room>");
		if (splits.length > 1) {
			String room = splits[1].split("</room>")[0];
			// For example, address "Lobby@conf" gives "lobby", so <room>LOBBY</room> matches; an
			// address without "@" is compared whole.
			is_contain = address.split("@")[0].equals(room.toLowerCase());
		}
		return is_contain;
	}
}
