/*
 * Serializable record of an attachment, used both for whole-file download data and for one slice
 * of a chunked upload. File-level fields (fileid, name, URL, size, owner, md5) sit beside
 * slice-level ones (datasize, slices, sliceno, sliceoffset), so one instance can describe a single
 * slice of its file.
 */
package com.acme.timebox.protocol.data;

import java.io.File;
import java.io.Serializable;

/** 附件(下载/分片上传) */
public class DataFile implements Serializable {
	private String id;// 本地库id
	/**
	 * Separate from id: fileid is its own string, set and read independently of the local key.
	 */
	private String fileid;
	private String filename;
	private String fileurl;
	/**
	 * Size of the whole file, as opposed to datasize, which is the length of one slice.
	 */
	private long filesize;
	private String ownerid;
	private int ownertype;
	private int flag;
	private long datasize;// 分片长度
	private int slices;// 分片数
	private int sliceno;// 分片序号
	private long sliceoffset;// 分片偏移
	/**
	 * Stored as text only; nothing in this class computes it or checks it against the file.
	 */
	private String md5;
	/**
	 * java.io.File is Serializable, so the local path is written along with the record.
	 */
	private File file;// 本地文件

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFileid() {
		return fileid;
	}

	public void setFileid(String fileid) {
		this.fileid = fileid;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getFileurl() {
		return fileurl;
	}

	public void setFileurl(String fileurl) {
		this.fileurl = fileurl;
	}

	public long getFilesize() {
		return filesize;
	}

	public void setFilesize(long filesize) {
		this.filesize = filesize;
	}

	public String getOwnerid() {
		return ownerid;
	}

	public void setOwnerid(String ownerid) {
		this.ownerid = ownerid;
	}

	public int getOwnertype() {
		return ownertype;
	}

	public void setOwnertype(int ownertype) {
		this.ownertype = ownertype;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public long getDatasize() {
		return datasize;
	}

	public void setDatasize(long datasize) {
		this.datasize = datasize;
	}

	public int getSlices() {
		return slices;
	}

	public void setSlices(int slices) {
		this.slices = slices;
	}

	public int getSliceno() {
		return sliceno;
	}

	public void setSliceno(int sliceno) {
		this.sliceno = sliceno;
	}

	/**
	 * Only a getter exists for sliceoffset, so a new instance reports 0 here.
	 */
	public long getSliceoffset() {
		return sliceoffset;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}
}
