/*
 * Holds one chat message as plain fields read back through getters. When the constructor's flag is
 * set, image and voice content arrives as Base64 text. The constructor decodes that text into a
 * cache file under MucService.mCacheFile and keeps the file's path as the content instead. Text
 * and other types keep the content as given, and nothing changes after construction.
 */
package com.acme.timebox.chat.service;

import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;

public class MessageInfo {
	private String mCid;
	private String mUid;
	private String mTid;
	private long mTime;
	private String mContent;
	private int mVoiceDuration;
	private MsgEume.MSG_CONTENT_TYPE mContentType;
	private MsgEume.MSG_DERATION mFrom;
	private int mRead;

	/**
	 * The time becomes the cache file name for image and voice content, so two messages with the
	 * same time share one file. With flag false, content is stored unchanged whatever its type.
	 */
	public MessageInfo(boolean flag, long time, String cid, String uid,
			String tid, String content, int vduration,
			MsgEume.MSG_CONTENT_TYPE contentType, MsgEume.MSG_DERATION from,
			int read) {
		this.mTime = time;
		this.mCid = cid;
		this.mUid = uid;
		this.mContentType = contentType;
		this.mFrom = from;
		if (flag) {
			switch (mContentType) {
			case TEXT:	
				this.mContent = content;
				break;
			case IMAGE:
				this.mContent = bytes2Image(Long.toString(time), content);
				break;
			case VOICE:
				this.mContent = bytes2Voice(Long.toString(time), content);
				break;
			default:
				this.mContent = content;
				break;
			}

		} else {
			this.mContent = content;
		}
		this.mTid = tid;
		this.mRead = read;
		this.mVoiceDuration = vduration;
	}

	/**
	 * Writes the decoded bytes to <time>.png and returns its path; for example, time 12345 gives
	 * 12345.png. An existing file is kept as is, and its path is returned without decoding. On any
	 * failure the partial file is deleted and null is returned, so getContent can then be null.
	 */
	private String bytes2Image(String filename, String content) {
		String fname = filename + ".png";
			File file = new File(MucService.mCacheFile, fname);
			String tmpPath = file.getPath();
			if (!file.exists()) {
				FileOutputStream fout = null;
				try {
					byte[] mTmp = Base64.decode(content, Base64.DEFAULT);
					// Append mode only runs when the file did not exist yet, so in effect it
					// writes a fresh file.
					fout = new FileOutputStream(file, true);
					int length = mTmp.length;
					fout.write(mTmp, 0, length);
					fout.close();
				} catch (Exception e) {
					e.printStackTrace();
					if (fout != null) {
						try {
							fout.close();
						} catch (Exception ignored) {
						}
					}
					file.delete();
					tmpPath = null;
				}
			}
			return tmpPath;
	}

	/**
	 * Takes the same steps as bytes2Image, but the cache file name ends in .amr.
	 */
	private String bytes2Voice(String filename, String content) {
		String fname = filename + ".amr";
			File file = new File(MucService.mCacheFile,fname);
			String tmpPath = file.getPath();
			if (!file.exists()) {
				FileOutputStream fout = null;
				try {
					byte[] mTmp = Base64.decode(content, Base64.DEFAULT);
					fout = new FileOutputStream(file, true);
					int length = mTmp.length;
					fout.write(mTmp, 0, length);
					fout.close();
				} catch (Exception e) {
					e.printStackTrace();
					if (fout != null) {
						try {
							fout.close();
						} catch (Exception ignored) {
						}
					}
					file.delete();
					tmpPath = null;
				}
		}
		return tmpPath;
	}

	public String getCid() {
		return mCid;
	}

	public String getUid() {
		return mUid;
	}

	public String getTid() {
		return mTid;
	}

	public String getContent() {
		return mContent;
	}

	public int getDuration() {
		return mVoiceDuration;
	}

	public long getTime() {
		return mTime;
	}

	public MsgEume.MSG_CONTENT_TYPE getContentType() {
		return mContentType;
	}

	public MsgEume.MSG_DERATION getFrom() {
		return mFrom;
	}

	public int getRead() {
		return mRead;
	}

	@Override
	public String toString() {
		return "time = " + mTime + ", cid = " + mCid + ", uid = " + mUid
				+ ", tid = " + mTid + ", content = " + mContent
				+ ", mVoiceDuration = " + mVoiceDuration + ", contentType = "
				+ mContentType + ", comefrom = " + mFrom + ", read = " + mRead;
	}
}
