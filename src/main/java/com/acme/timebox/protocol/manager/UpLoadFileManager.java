/*
 * Uploads the file in the request's DataFile to NetConfig.UPLOAD_URL in DATA_SIZE slices. Before
 * each slice is posted, that slice's number and its ThreeDes.encryptMd5 digest are written into
 * the shared DataFile, and the post carries the request JSON plus the slice bytes. start loops on
 * the calling thread with blocking NetSyncTask posts and continues while each reply parses with
 * status "0". startAsync posts slice 0 with NetAsyncTask; each successful reply triggers the slice
 * after the sliceno the server echoes, up to getSlices(). Only the async path reports to the
 * listener.
 */
package com.acme.timebox.protocol.manager;

import com.acme.timebox.net.NetConfig;
import com.acme.timebox.TimeBoxApplication;
import com.acme.timebox.ab.util.AbLogUtil;
import com.acme.timebox.net.NetAsyncTask;
import com.acme.timebox.net.NetSyncTask;
import com.acme.timebox.net.ThreeDes;
import com.acme.timebox.protocol.data.DataFile;
import com.acme.timebox.protocol.request.UpLoadFileRequest;
import com.acme.timebox.protocol.request.UpLoadFileResponse;
import com.acme.timebox.utils.JSONHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.json.JSONException;

public class UpLoadFileManager {

	private OnUpLoadFileManagerListener mListener;
	/**
	 * Set the request before starting. Both paths write sliceno and md5 into its DataFile right
	 * before mRequest.toString() is posted.
	 */
	private UpLoadFileRequest mRequest = new UpLoadFileRequest();

	public void setListener(OnUpLoadFileManagerListener l) {
		mListener = l;
	}

	private static UpLoadFileManager instance;

	/**
	 * Creates the shared instance on first call, so the listener and request set here are seen by
	 * every caller.
	 */
	public static UpLoadFileManager getInstance() {
		if (instance == null) {
			instance = new UpLoadFileManager();
		}
		return instance;
	}

	public interface OnUpLoadFileManagerListener {
		public abstract void onUpdate(int stateCode, Object... data);
	}

	public UpLoadFileRequest getRequest() {
		return mRequest;
	}

	public void setRequest(UpLoadFileRequest mRequest) {
		this.mRequest = mRequest;
	}

	public void start() {
		uploadSync();
	}

	public void startAsync() {
		uploadOneSlice(0);
	}

	/**
	 * 8192 bytes per slice. A 20000-byte file goes out as slices at offsets 0, 8192 and 16384, and
	 * the last one holds 3616 bytes.
	 */
	public static final int DATA_SIZE = 8 * 1024;

	/**
	 * 将文件分片上传
	 */
	private void uploadOneSlice(int idx) {

		try {
			DataFile df = getRequest().getDataFile();
			// An index at or past getSlices() does nothing, which is what ends the async chain.
			if (idx < df.getSlices()) {
				File file = df.getFile();
				byte[] b = new byte[DATA_SIZE];

				RandomAccessFile randomFile;
				randomFile = new RandomAccessFile(file, "r");
				try {
					randomFile.seek(idx * DATA_SIZE);
					df.setSliceno(idx);
					int len = randomFile.read(b);
					// Trims the last partial slice so the digest and the payload cover only the
					// bytes read.
					if (len != DATA_SIZE) {
						byte[] newb = new byte[len];
						System.arraycopy(b, 0, newb, 0, len);
						b = newb;
					}
					df.setMd5(ThreeDes.encryptMd5(b));
				} finally {
					randomFile.close();
				}
				upload(b);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns quietly if the file is missing. Any exception also ends the loop unreported, because
	 * the outer catch is empty.
	 */
	private void uploadSync() {
		try {
			DataFile df = getRequest().getDataFile();
			File file = df.getFile();

			if (!file.exists()) {
				return;
			} else {

				byte[] mByte = new byte[DATA_SIZE];

				RandomAccessFile mRandomAccessFile = new RandomAccessFile(file,
						"r");
				try {

				int t_int = 0;

				while (true) {
					// Each read advances the file pointer by rl, so no seek is needed and t_int
					// tracks the slice number.
					int rl = mRandomAccessFile.read(mByte);

					if (-1 == rl) {

						mRandomAccessFile.close();

						break;
					}
					df.setSliceno(t_int);
					if (rl != DATA_SIZE) {

						byte[] newb = new byte[rl];
						System.arraycopy(mByte, 0, newb, 0, rl);
						mByte = newb;

					}

					df.setMd5(ThreeDes.encryptMd5(mByte));
					UpLoadFileResponse res = uploadData(mByte);
					// A null response or any status other than "0" stops the upload at the current
					// slice.
					if(res != null && "0".equals(res.getStatus())){
						t_int ++;
					} else {
						break;
					}
				}
				} finally {
					mRandomAccessFile.close();
				}
			}
		} catch (Exception exception) {
		}

	}

	private UpLoadFileResponse uploadData(byte[] data) {
		NetSyncTask task = new NetSyncTask(NetConfig.UPLOAD_URL);
		task.setPostEncrypt(false);
		
		task.setPostContext(mRequest.toString());
		task.setPostContext(data);
		task.run();
		String recv = task.recvToString();
		if (task.isPostEncrypt()) {
			recv = ThreeDes.decryptString(recv);
		}
		UpLoadFileResponse res = null;
		AbLogUtil.e(TimeBoxApplication.getInstance(), "-------------devuser:res="+ recv);
		try {
			res = JSONHelper.parseObject(recv, UpLoadFileResponse.class);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return res;
	}

	public void upload(final byte[] data) {

		NetAsyncTask task = new NetAsyncTask(NetConfig.UPLOAD_URL);
		task.setPostEncrypt(false);
		task.setPostContext(mRequest.toString());
		task.setPostContext(data);
		task.setListener(new NetAsyncTask.NetAsyncTaskListener() {
			@Override
			public void onNetResult(int stateCode, Object... datas) {

				UpLoadFileResponse res = null;
				if (stateCode == 200) {
					NetAsyncTask task = (NetAsyncTask) datas[0];
					String recv = task.recvToString();
					if (task.isPostEncrypt()) {
						recv = ThreeDes.decryptString(recv);
					}
					try {
						res = JSONHelper.parseObject(recv,UpLoadFileResponse.class);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if(res != null && "0".equals(res.getStatus())){
						// The next slice comes from the server's echoed sliceno, not a local
						// counter. A reply with sliceno 4 triggers slice 5 if 5 is below
						// getSlices().
						int index = res.getSliceno()+1;
						if(index < mRequest.getDataFile().getSlices()){
							uploadOneSlice(index);
						}
					}
				}

				// Called for every reply, including non-200 codes and the last slice, with res
				// null when nothing was parsed.
				if (mListener != null) {
					mListener.onUpdate(stateCode, res, mRequest);
				}
			}
		});
		task.execute();
	}
}
