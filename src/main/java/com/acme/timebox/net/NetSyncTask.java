/*
 * Performs the same HTTP exchange as NetAsyncTask, but synchronously on whichever thread calls
 * run. It stores the outcome for polling instead of notifying a listener. A caller configures
 * headers, body and file name, runs the task, then reads getStateCode and getRecv or recvToString.
 * Another thread may stop it through setmCancel. Unlike NetAsyncTask, it uses a 10 s connect
 * timeout, maps every exception to ERROR and reports an empty 200 body as DATA.
 */
package com.acme.timebox.net;

import android.text.TextUtils;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONObject;

public class NetSyncTask implements Runnable {
	private static final int MAX_CACHE = 2048;
	private static final int CONNECT_TIMEOUT = 10000;
     private static final int READ_TIMEOUT = 45000;
	private List<NetHeader> mHeaders;
	private String mFileName;
	private ByteArrayBuffer mReceArrayBuffer;
	private ByteArrayBuffer mPostArrayBuffer;
	private String mUri;
	/**
	 * Stays 0 until run finishes; after that it holds the HTTP status, ERROR or DATA.
	 */
	private int mStateCode;
	/**
	 * Volatile so that a cancel set from another thread is seen here; it is checked before
	 * sending, before reading and on every chunk.
	 */
	private volatile boolean mCancel;
	private boolean mPostEncrypt=true;

	public NetSyncTask(String uri) {
		this.mUri = uri;
		mReceArrayBuffer = new ByteArrayBuffer(MAX_CACHE);
	}

	public NetSyncTask(String uri, List<NetHeader> headers) {
		this.mUri = uri;
		this.mHeaders = headers;
		mReceArrayBuffer = new ByteArrayBuffer(MAX_CACHE);
	}

	public final boolean ismCancel() {
		return mCancel;
	}

	public final void setmCancel(boolean mCancel) {
		this.mCancel = mCancel;
	}

	public void setFileName(String fileName) {
		this.mFileName = fileName;
	}

	public void setPostContext(byte[] datas) {
		if (mPostArrayBuffer == null) {
			mPostArrayBuffer = new ByteArrayBuffer(MAX_CACHE);
		}
		mPostArrayBuffer.append(datas, 0, datas.length);
	}
	public void setPostEncrypt(boolean postEncrypt) {
		this.mPostEncrypt = postEncrypt;
	}
	public boolean isPostEncrypt(){
		return mPostEncrypt;
	}
	/**
	 * As in NetAsyncTask, the text is encrypted by default and extra-length is rewritten to the
	 * total body length so far.
	 */
	public void setPostContext(String post) {
		if (mPostArrayBuffer == null) {
			mPostArrayBuffer = new ByteArrayBuffer(MAX_CACHE);
		}
		if (isPostEncrypt()) {
			post=ThreeDes.encryptString(post);
		}
		byte[] data = post.getBytes();
		mPostArrayBuffer.append(data, 0, data.length);
		if (mHeaders == null) {
			mHeaders = new ArrayList<NetHeader>();
		}
		// Iterator.remove drops every earlier extra-length entry without breaking the iteration.
		for (Iterator<NetHeader> it = mHeaders.iterator(); it.hasNext();) {
			if ("extra-length".equals(it.next().getKey())) {
				it.remove();
			}
		}
		mHeaders.add(new NetHeader("extra-length", String
				.valueOf(mPostArrayBuffer.length())));
	}

	public void setPostContext(JSONObject object) {
		if (mPostArrayBuffer == null) {
			mPostArrayBuffer = new ByteArrayBuffer(MAX_CACHE);
		}
		byte[] data = object.toString().getBytes();
		mPostArrayBuffer.append(data, 0, data.length);
	}

	@Override
	public void run() {
		int stateCode = NetStateCode.NO_NET;
		HttpURLConnection hc = null;
		try {
			URL url = new URL(mUri);
			hc = (HttpURLConnection) url.openConnection();
			hc.setConnectTimeout(CONNECT_TIMEOUT);
			hc.setReadTimeout(READ_TIMEOUT);
			hc.setDoInput(true);
			hc.setUseCaches(false);
			hc.setInstanceFollowRedirects(true);
			if (mPostArrayBuffer != null && mPostArrayBuffer.length() > 0) {
				hc.setRequestMethod("POST");
				hc.setDoOutput(true); 
			} else {
				hc.setRequestMethod("GET");
			}
			if (mHeaders != null) {
				for (NetHeader temp : mHeaders) {
					hc.addRequestProperty(temp.getKey(), temp.getValue());
				}
			}
			hc.connect();
			if (mPostArrayBuffer != null && mPostArrayBuffer.length() > 0
					&& !ismCancel()) {
				OutputStream outputStream = hc.getOutputStream();
				outputStream.write(mPostArrayBuffer.toByteArray());
				outputStream.flush();
				outputStream.close();
			}
			stateCode = hc.getResponseCode();
			Log.e("asd", stateCode+":code");
			// A cancel set before this point skips the body and leaves the stored code at 200.
			if (NetStateCode.OK == stateCode && !ismCancel()) {
				InputStream inputStream = hc.getInputStream();
				OutputStream outputStream = null;
				try {
					byte[] cache = new byte[MAX_CACHE];
					int totalLength = 0;
					boolean isOutputFile = !TextUtils.isEmpty(mFileName);
					if (isOutputFile) {
						outputStream = new FileOutputStream(mFileName);
					} else {
						mReceArrayBuffer = new ByteArrayBuffer(MAX_CACHE);
					}
					int readLen;
					while ((readLen = inputStream.read(cache)) > 0
							&& !ismCancel()) {
						if (isOutputFile) {
							outputStream.write(cache, 0, readLen);
						} else {
							mReceArrayBuffer.append(cache, 0, readLen);
						}
						totalLength += readLen;
					}
					// An OK response with zero bytes read becomes DATA, and so does a cancel
					// before the first chunk is stored.
					if(totalLength==0){
						stateCode=NetStateCode.DATA;
					}
				} finally {
					// Runs even when a read or write throws, before the outer catch turns the
					// failure into ERROR.
					inputStream.close();
					if (outputStream != null) {
						outputStream.close();
					}
				}
			}
			hc.disconnect();
		} catch (Exception e) {
			// Any exception, unchecked ones included, is logged and turned into ERROR.
			Log.e("asd", e.toString());
			stateCode = NetStateCode.ERROR;
		} finally {
			if (hc != null) {
				hc.disconnect();
			}
		}
         // The code is written last, so getStateCode reflects this run only after run returns.
         this.mStateCode=stateCode;
	}

	public final int getStateCode() {
		return mStateCode;
	}

	/**
	 * Returns an empty array when no body was read, because the constructor allocates an empty
	 * buffer.
	 */
	public byte[] getRecv() {
		return mReceArrayBuffer.toByteArray();
	}

	public String recvToString() {
		return new String(mReceArrayBuffer.toByteArray());
	}

}
