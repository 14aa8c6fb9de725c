/*
 * Singleton that runs HTTP requests with HttpURLConnection: get streams a response into the
 * listener's file, and postStringBody sends an encoded string and hands a 200 response, decoded as
 * UTF-8, to onDataHandle. Each public call first gives the listener a main-thread ResponderHandler
 * if it has none, then runs the request on the shared cached pool or, for sync posts, on the
 * caller's thread. Every request posts a start message, a failure message if it fails, and always
 * a finish message. Open connections are kept in a synchronized set so shutdownHttpClient can
 * disconnect them.
 */
package com.acme.timebox.ab.http;

import android.content.Context;

import com.acme.timebox.ab.task.thread.AbThreadFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Http请求工具类: 请求在线程池(或调用线程)中用HttpURLConnection执行, 结果经监听器的Handler回调.
 * 请求体与响应内容原样收发, 加密解密由调用者完成(ThreeDes).
 */
public class AbHttpUtil {

	/**
	 * Milliseconds, so 15 s to connect and 45 s of read silence; openConnection applies both to
	 * every connection.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 45000;

	/**
	 * volatile so the double-checked locking in getInstance hands other threads a fully built
	 * instance.
	 */
	private static volatile AbHttpUtil mAbHttpUtil = null;

	/** 进行中的连接, shutdownHttpClient时断开 */
	private final Set<HttpURLConnection> mConnections = Collections.synchronizedSet(new HashSet<HttpURLConnection>());

	/**
	 * The context is not used; the first call creates the one instance and later calls return it.
	 */
	public static AbHttpUtil getInstance(Context context) {
		if (mAbHttpUtil == null) {
			synchronized (AbHttpUtil.class) {
				if (mAbHttpUtil == null) {
					mAbHttpUtil = new AbHttpUtil();
				}
			}
		}
		return mAbHttpUtil;
	}

	private AbHttpUtil() {
	}

	/**
	 * GET下载到监听器的文件.
	 *
	 * @param url 地址
	 * @param params 查询参数, 可为null
	 * @param responseListener 文件响应监听器
	 */
	public void get(String url, Map<String, String> params, final AbFileHttpResponseListener responseListener) {
		final String getUrl = url + getQueryString(url, params);
		// Must run before the task is queued, because doGet posts its start message through this
		// handler.
		attachHandler(responseListener);
		AbThreadFactory.getExecutorService().execute(new Runnable() {
			@Override
			public void run() {
				doGet(getUrl, responseListener);
			}
		});
	}

	/**
	 * 在线程池中POST字符串(UTF-8), 响应内容交给监听器的onDataHandle(在请求线程中).
	 *
	 * @param url 地址
	 * @param body 请求体(调用者已加密)
	 * @param responseListener 字符串响应监听器
	 */
	public void postStringBody(final String url, String body, final AbStringHttpResponseListener responseListener) {
		// Encoding happens on the caller's thread before anything is queued, so a bad body fails
		// here instead of in the pool.
		final byte[] data = getBytes(body, "UTF-8");
		attachHandler(responseListener);
		AbThreadFactory.getExecutorService().execute(new Runnable() {
			@Override
			public void run() {
				doPost(url, null, data, responseListener);
			}
		});
	}

	/**
	 * POST字符串, 每个字符按ISO-8859-1写成一个字节(上传分块: json头 + 按ISO-8859-1解码的分块数据),
	 * 可附加请求头(如"extra-length").
	 *
	 * @param url 地址
	 * @param headers 附加请求头, 可为null
	 * @param body 请求体
	 * @param responseListener 字符串响应监听器
	 * @param sync true: 在调用线程(任务队列线程)中同步执行, 同一队列的请求依次发出; false: 在线程池中执行
	 */
	public void postStringBody(final String url, final Map<String, String> headers, String body,
			final AbStringHttpResponseListener responseListener, boolean sync) {
		// ISO-8859-1 turns each char 0–255 into exactly one byte, so chunk bytes that were decoded
		// as ISO-8859-1 go out unchanged; a char above 255 would be written as '?'.
		final byte[] data = getBytes(body, "ISO-8859-1");
		attachHandler(responseListener);
		// In sync mode the caller blocks until the response has been handled; doPost catches every
		// Exception, so none reaches the caller.
		if (sync) {
			doPost(url, headers, data, responseListener);
		} else {
			AbThreadFactory.getExecutorService().execute(new Runnable() {
				@Override
				public void run() {
					doPost(url, headers, data, responseListener);
				}
			});
		}
	}

	/**
	 * 断开所有进行中的请求.
	 */
	public void shutdownHttpClient() {
		// Copying and clearing while holding the set's own lock gives a stable snapshot; the
		// disconnects then run outside the lock, so request threads adding or removing connections
		// are not held up.
		List<HttpURLConnection> connections;
		synchronized (mConnections) {
			connections = new ArrayList<HttpURLConnection>(mConnections);
			mConnections.clear();
		}
		for (HttpURLConnection connection : connections) {
			connection.disconnect();
		}
	}

	/** 监听器还没有Handler时, 给它一个在主线程回调的ResponderHandler */
	private void attachHandler(AbHttpResponseListener responseListener) {
		// Only the first request on a listener creates its handler; a reused listener, or one
		// given its own Handler, keeps the one it has.
		if (responseListener.getHandler() == null) {
			AbHttpClient.ResponderHandler responderHandler = new AbHttpClient.ResponderHandler();
			responderHandler.setHttpResponseListener(responseListener);
			responseListener.setHandler(responderHandler);
		}
	}

	private void doPost(String url, Map<String, String> headers, byte[] body, AbStringHttpResponseListener responseListener) {
		HttpURLConnection connection = null;
		// Start is posted before connecting and finish in the finally block, so each request posts
		// one start and one finish, whatever the outcome.
		responseListener.sendStartMessage();
		try {
			connection = openConnection(url);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					connection.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			// Sends Content-Length as body.length and streams the body instead of buffering it
			// inside the connection.
			connection.setFixedLengthStreamingMode(body.length);
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();
			int statusCode = connection.getResponseCode();
			// Only 200 counts as success; any other code, such as 201 or 404, is reported as a
			// failure with that code.
			if (statusCode == HttpURLConnection.HTTP_OK) {
				String content = new String(readAll(connection.getInputStream()), "UTF-8");
				// onDataHandle runs on this request thread, not through the handler; an exception
				// it throws is caught below and reported as a failure.
				responseListener.onDataHandle(statusCode, content);
			} else {
				responseListener.sendFailureMessage(statusCode, "服务器响应错误: " + statusCode,
						new Exception("http status " + statusCode));
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Timeouts map to CONNECT_TIMEOUT_CODE, other IOExceptions to CONNECT_FAILURE_CODE,
			// and anything else, such as an exception from onDataHandle, to UNTREATED_CODE.
			responseListener.sendFailureMessage(getFailureCode(e), getFailureText(e), e);
		} finally {
			closeConnection(connection);
			responseListener.sendFinishMessage();
		}
	}

	private void doGet(String url, AbFileHttpResponseListener responseListener) {
		HttpURLConnection connection = null;
		File file = responseListener.getFile();
		responseListener.sendStartMessage();
		try {
			connection = openConnection(url);
			int statusCode = connection.getResponseCode();
			if (statusCode == HttpURLConnection.HTTP_OK) {
				// Missing parent folders are created first; if that fails, the FileOutputStream
				// below throws and the catch reports it.
				File parent = file.getParentFile();
				if (parent != null && !parent.exists()) {
					parent.mkdirs();
				}
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(file);
				// The inner finally closes both streams even when a read or write throws, and the
				// exception still reaches the outer catch.
				try {
					byte[] buffer = new byte[4096];
					int len;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
				} finally {
					out.close();
					in.close();
				}
			} else {
				responseListener.sendFailureMessage(statusCode, "服务器响应错误: " + statusCode,
						new Exception("http status " + statusCode));
			}
		} catch (Exception e) {
			e.printStackTrace();
			// 不留下下载了一半的文件
			file.delete();
			responseListener.sendFailureMessage(getFailureCode(e), getFailureText(e), e);
		} finally {
			closeConnection(connection);
			responseListener.sendFinishMessage();
		}
	}

	private HttpURLConnection openConnection(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(CONNECT_TIMEOUT);
		connection.setReadTimeout(READ_TIMEOUT);
		connection.setUseCaches(false);
		// Registered before any network I/O, so shutdownHttpClient can also reach a connection
		// that is still connecting.
		mConnections.add(connection);
		return connection;
	}

	private void closeConnection(HttpURLConnection connection) {
		if (connection != null) {
			// Removing it here keeps the set limited to requests still in progress.
			mConnections.remove(connection);
			connection.disconnect();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			in.close();
		}
		// The whole response body is held in memory before it is decoded.
		return out.toByteArray();
	}

	private static byte[] getBytes(String body, String charsetName) {
		try {
			return body.getBytes(charsetName);
		} catch (UnsupportedEncodingException e) {
			// UTF-8 and ISO-8859-1 must be supported on every Java platform, so this throw is not
			// expected to happen.
			throw new IllegalStateException(e);
		}
	}

	private static String getQueryString(String url, Map<String, String> params) {
		if (params == null || params.isEmpty()) {
			return "";
		}
		StringBuilder query = new StringBuilder(url.indexOf('?') < 0 ? "?" : "&");
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (query.length() > 1) {
				query.append('&');
			}
			try {
				query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(param.getValue(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
		return query.toString();
	}

	private static int getFailureCode(Exception e) {
		// SocketTimeoutException is a subclass of IOException, so it must be checked first or
		// timeouts would be reported as plain connection failures.
		if (e instanceof SocketTimeoutException) {
			return AbHttpStatus.CONNECT_TIMEOUT_CODE;
		}
		if (e instanceof IOException) {
			return AbHttpStatus.CONNECT_FAILURE_CODE;
		}
		return AbHttpStatus.UNTREATED_CODE;
	}

	private static String getFailureText(Exception e) {
		if (e instanceof SocketTimeoutException) {
			return "连接超时";
		}
		if (e instanceof IOException) {
			return "连接失败";
		}
		return "数据处理失败";
	}
}
