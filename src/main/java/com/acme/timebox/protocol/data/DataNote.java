/*
 * Plain bean for a note attached to an owner, with identifiers, version, text, type and state
 * codes, a local path, short text and a list of attached files. Each accessor reads or writes one
 * field directly, with no validation or derived values.
 */
package com.acme.timebox.protocol.data;

import java.util.ArrayList;

public class DataNote {
	/**
	 * The id, uid_note_id and note_id fields, and likewise owner_id and uid_owner_id, are stored
	 * independently, and nothing keeps the pairs in sync.
	 */
	private String id;
	private String uid_note_id;
	private String uid_owner_id;
	private String note_id;
	private String note_version;
	private String owner_id;
	/**
	 * The int codes owner_type, flag, note_type and note_state default to 0 when never set.
	 */
	private int owner_type;
	private String note_info;
	/**
	 * The files list is null until set.
	 */
	private ArrayList<DataFile> files;
	/**
	 * files_count is a String held apart from files, so setFiles does not update it and it can
	 * disagree with files.size().
	 */
	private String files_count;
	private int flag;
	private int note_type;
	private int note_state;
	private String local_path;
	private String note_shorttext;

	public String getFiles_count() {
		return files_count;
	}

	public void setFiles_count(String files_count) {
		this.files_count = files_count;
	}

	public String getUid_owner_id() {
		return uid_owner_id;
	}

	public void setUid_owner_id(String uid_owner_id) {
		this.uid_owner_id = uid_owner_id;
	}

	public String getUid_note_id() {
		return uid_note_id;
	}

	public void setUid_note_id(String uid_note_id) {
		this.uid_note_id = uid_note_id;
	}

	public int getNote_state() {
		return note_state;
	}

	public void setNote_state(int note_state) {
		this.note_state = note_state;
	}

	public String getLocal_path() {
		return local_path;
	}

	public void setLocal_path(String local_path) {
		this.local_path = local_path;
	}

	public String getNote_shorttext() {
		return note_shorttext;
	}

	public void setNote_shorttext(String note_shorttext) {
		this.note_shorttext = note_shorttext;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	/**
	 * Returns the stored list itself, so adding or removing through it changes this note's
	 * attachments.
	 */
	public ArrayList<DataFile> getFiles() {
		return files;
	}

	public void setFiles(ArrayList<DataFile> files) {
		this.files = files;
	}

	public String getNote_id() {
		return note_id;
	}

	public void setNote_id(String note_id) {
		this.note_id = note_id;
	}

	public String getNote_info() {
		return note_info;
	}

	public void setNote_info(String note_info) {
		this.note_info = note_info;
	}

	public String getNote_version() {
		return note_version;
	}

	public void setNote_version(String note_version) {
		this.note_version = note_version;
	}

	public String getOwner_id() {
		return owner_id;
	}

	public void setOwner_id(String owner_id) {
		this.owner_id = owner_id;
	}

	public int getOwner_type() {
		return owner_type;
	}

	public void setOwner_type(int owner_type) {
		this.owner_type = owner_type;
	}

	public int getNote_type() {
		return note_type;
	}

	public void setNote_type(int note_type) {
		this.note_type = note_type;
	}

}
