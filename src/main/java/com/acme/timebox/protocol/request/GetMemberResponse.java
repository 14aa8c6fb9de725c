/*
 * Wraps the member list returned for a plan; the getter returns the stored list itself, which is
 * null until set.
 */
package com.acme.timebox.protocol.request;

import com.acme.timebox.protocol.BaseResponse;
import com.acme.timebox.protocol.data.DataMember;

import java.util.ArrayList;

public class GetMemberResponse extends BaseResponse {

	private ArrayList<DataMember> members;

	public ArrayList<DataMember> getMembers() {
		return members;
	}

	public void setMembers(ArrayList<DataMember> members) {
		this.members = members;
	}
}
