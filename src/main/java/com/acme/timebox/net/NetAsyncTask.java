/*
 * Runs one HTTP request on an AsyncTask and reports the outcome to a listener. A caller sets
 * headers, a body through a setPostContext overload and optionally a file name, then calls
 * execute. doInBackground returns the HTTP status or ERROR. onPostExecute passes that code on
 * together with the task, and getRecv or recvToString then read the received bytes.
 */
package com.acme.timebox.net;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

public class NetAsyncTask extends AsyncTask<Object, Object, Object> {
	/**
	 * Sets both the initial buffer capacity and the read chunk size; the buffers grow past it as
	 * needed.
	 */
	private static final int MAX_CACHE = 2048;
	/**
	 * Timeouts are in milliseconds, as HttpURLConnection expects: 15 s to connect and 45 s per
	 * read.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 45000;
	private List<NetHeader> mHeaders;
	private String mFileName;
	private ByteArrayBuffer mReceArrayBuffer;
	private ByteArrayBuffer mPostArrayBuffer;
	private String mUri;
	/**
	 * Defaults to true, so setPostContext(String) encrypts unless setPostEncrypt(false) is called
	 * first; the byte[] and JSONObject overloads never encrypt.
	 */
	private boolean mPostEncrypt=true;
	@Override
	protected void onCancelled() {
		if (mListener != null) {
			mListener.onNetResult(NetStateCode.CANCEL, (Object[]) null);
		}

	}

	public interface NetAsyncTaskListener {
		void onNetResult(int stateCode, Object... datas);
	}

	private NetAsyncTaskListener mListener;

	public void setListener(NetAsyncTaskListener listener) {
		this.mListener = listener;
	}

	public NetAsyncTask(String uri) {
		this.mUri = uri;
		mReceArrayBuffer = new ByteArrayBuffer(MAX_CACHE);
	}

	public NetAsyncTask(String uri, List<NetHeader> headers) {
		this.mUri = uri;
		this.mHeaders = headers;
		mReceArrayBuffer = new ByteArrayBuffer(MAX_CACHE);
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
	 * Appends the text to the body and keeps exactly one extra-length header equal to the whole
	 * buffer length. For example, a 10-byte string followed by a 6-byte string gives extra-length
	 * 16. Bytes from the other overloads count only if they were added before the last String
	 * call.
	 */
	public void setPostContext(String post) {
		if (mPostArrayBuffer == null) {
			mPostArrayBuffer = new ByteArrayBuffer(MAX_CACHE);
		}
		if (isPostEncrypt()) {
			post = ThreeDes.encryptString(post);
		}
		byte[] data = post.getBytes();
		mPostArrayBuffer.append(data, 0, data.length);
		if (mHeaders == null) {
			mHeaders = new ArrayList<NetHeader>();
		}
		// Walks backwards so that removing an entry does not shift the indices still to be
		// checked.
		for (int i = mHeaders.size() - 1; i >= 0; i--) {
			if ("extra-length".equals(mHeaders.get(i).getKey())) {
				mHeaders.remove(i);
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
	protected Object doInBackground(Object... params) {
		int stateCode = NetStateCode.NO_NET;
		HttpURLConnection hc = null;
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			URL url = new URL(mUri);
			hc = (HttpURLConnection) url.openConnection();
			hc.setConnectTimeout(CONNECT_TIMEOUT);
			hc.setReadTimeout(READ_TIMEOUT);
			hc.setDoInput(true);
			hc.setUseCaches(false);
			hc.setInstanceFollowRedirects(true);
			// A non-empty body makes this a POST; headers have to be added before connect.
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
					&& !isCancelled()) {
				outputStream = hc.getOutputStream();
				outputStream.write(mPostArrayBuffer.toByteArray());
				outputStream.flush();
				outputStream.close();
			}
			// Only a 200 status leads to reading the body; any other status is returned as is.
			stateCode = hc.getResponseCode();
			if (NetStateCode.OK == stateCode) {
				inputStream = hc.getInputStream();
				byte[] cache = new byte[MAX_CACHE];
				int totalLength = 0;
				boolean isOutputFile = !TextUtils.isEmpty(mFileName);
				outputStream = null;
				if (isOutputFile) {
					outputStream = new FileOutputStream(mFileName);
				} else {
					mReceArrayBuffer = new ByteArrayBuffer(MAX_CACHE);
				}
				int readLen;
				// Stops at end of stream or on cancel, so a cancelled read leaves a partial body.
				while ((readLen = inputStream.read(cache)) > 0
						&& !isCancelled()) {
					if (isOutputFile) {
						outputStream.write(cache, 0, readLen);
					} else {
						mReceArrayBuffer.append(cache, 0, readLen);
					}
					totalLength += readLen;
				}
				inputStream.close();
				if (outputStream != null) {
					outputStream.close();
				}
			}
			hc.disconnect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			stateCode = NetStateCode.ERROR;
		} catch (IOException e) {
			e.printStackTrace();
			stateCode = NetStateCode.ERROR;
		} finally {
			// Closes the streams again when an exception skipped the closes above; closeQuietly
			// ignores nulls and close errors.
			IOUtils.closeQuietly(inputStream);
			IOUtils.closeQuietly(outputStream);
			if (hc != null) {
				hc.disconnect();
			}
		}
		return stateCode;
	}

	@Override
	protected void onPreExecute() {

	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		int stateCode = (Integer) result;
		if (mListener != null) {
			boolean isOutputFile = !TextUtils.isEmpty(mFileName);
			// datas[0] is this task; datas[1] is the file name when writing to a file, otherwise
			// the receive buffer.
			mListener.onNetResult(stateCode, this, isOutputFile ? mFileName
					: mReceArrayBuffer);
		}
	}

	public byte[] getRecv() {
		return mReceArrayBuffer.toByteArray();
	}

	public String recvToString() {
		return new String(mReceArrayBuffer.toByteArray());
	}

	public JSONObject recvToJSONObject() {
		JSONObject object = null;
		try {
			// Returns null after printing the error when the body is not a JSON object.
			object = new JSONObject(recvToString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}
}
