// Stand-in for the TimeBox HTTP backend (which cannot be had), for runs and tests: listens on 127.0.0.1,
// speaks the app's wire format (3DES request and reply bodies on the interface paths, plain JSON header plus
// slice bytes on the upload path) and serves GETs of the files and pages it hands out. State is kept in
// memory (Store), actions are answered by Actions, GETs by Pages. Verify codes are logged to the
// java.util.logging Logger "timebox.backend" at INFO as "verifycode MOBILE CODE".
// Standalone: mvn -q test-compile exec:java -Dexec.mainClass=com.acme.timebox.stub.BackendServer -Dexec.classpathScope=test
// (port: system property timebox.stub.port, default 18080; point the app at it with -Dtimebox.host=http://127.0.0.1:PORT).
package com.acme.timebox.stub;

import com.acme.timebox.net.ThreeDes;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BackendServer {

	static final Logger LOG = Logger.getLogger("timebox.backend");
	private static final Set<String> INTERFACES = Set.of("/timebox/app/interface.do", "/timebox/plan/app/interface.do",
			"/timebox/going/app/interface.do");
	private static final String UPLOAD = "/timebox/file/app/uploadfiles.do";
	private static BackendServer running;

	private final Store store = new Store();
	private final Actions actions = new Actions(store, LOG);
	private final Pages pages = new Pages(store);
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "timebox-backend");
		t.setDaemon(true);
		return t;
	});
	private final HttpServer server;

	private BackendServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::serve);
		server.setExecutor(pool);
		server.start();
	}

	/** Starts the backend on 127.0.0.1:port (0 = any free port), or returns the one already running in this JVM. */
	public static synchronized BackendServer start(int port) {
		if (running == null) {
			if (System.getProperty("java.awt.headless") == null) {
				System.setProperty("java.awt.headless", "true");
			}
			try {
				running = new BackendServer(port);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			LOG.info("backend listening on http://127.0.0.1:" + running.port());
		}
		return running;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** Stops the server; its state is gone, the next start begins empty. */
	public void stop() {
		server.stop(0);
		pool.shutdownNow();
		synchronized (BackendServer.class) {
			if (running == this) {
				running = null;
			}
		}
	}

	public static void main(String[] args) throws InterruptedException {
		start(Integer.getInteger("timebox.stub.port", 18080));
		Thread.currentThread().join();
	}

	private void serve(HttpExchange ex) throws IOException {
		int code = 200;
		String type = "text/plain; charset=utf-8";
		byte[] out;
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			String host = ex.getRequestHeaders().getFirst("Host");
			String base = "http://" + (host != null ? host : "127.0.0.1:" + port());
			boolean post = "POST".equals(ex.getRequestMethod());
			if (post && UPLOAD.equals(path)) {
				int n = Integer.parseInt(ex.getRequestHeaders().getFirst("extra-length").trim());
				JSONObject head = JSON.parseObject(new String(body, 0, n, StandardCharsets.UTF_8));
				byte[] data = Arrays.copyOfRange(body, n, body.length);
				JSONObject r;
				synchronized (store) {
					r = actions.upload(head, data);
				}
				type = "application/json; charset=utf-8";
				out = r.toJSONString().getBytes(StandardCharsets.UTF_8);
			} else if (post && INTERFACES.contains(path)) {
				String text = new String(body, StandardCharsets.UTF_8).trim();
				String json = text.startsWith("{") ? text : ThreeDes.decryptString(text);
				if (json == null) {
					code = 400;
					out = "body is not a 3DES text of the shared key".getBytes(StandardCharsets.UTF_8);
				} else {
					JSONObject r;
					synchronized (store) {
						r = actions.handle(JSON.parseObject(json), base);
					}
					String reply = JSON.toJSONString(r, SerializerFeature.DisableCircularReferenceDetect);
					out = ThreeDes.encryptString(reply).getBytes(StandardCharsets.US_ASCII);
				}
			} else {
				Object[] page = null;
				if (!post) {
					synchronized (store) {
						page = pages.get(path, query(ex.getRequestURI().getRawQuery()), base);
					}
				}
				if (page == null) {
					code = 404;
					out = "not found".getBytes(StandardCharsets.UTF_8);
				} else {
					type = (String) page[0];
					out = (byte[]) page[1];
				}
			}
		} catch (JSONException | NumberFormatException | NullPointerException e) {
			LOG.log(Level.WARNING, "bad request " + ex.getRequestURI(), e);
			code = 400;
			out = ("bad request: " + e).getBytes(StandardCharsets.UTF_8);
		} catch (RuntimeException e) {
			LOG.log(Level.SEVERE, "failed " + ex.getRequestURI(), e);
			code = 500;
			out = ("server error: " + e).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null) {
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) {
					q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
							URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return q;
	}
}
