/*
 * Installs itself as the process-wide default handler for uncaught exceptions. For each crash it
 * logs the exception, writes the thread name and stack trace to a timestamped file under the app's
 * files/crash directory, then passes the exception on to the handler that was the default before
 * init. init must run before any crash is handled, because it supplies the Context used for the
 * files directory. A per-thread flag drops a nested call on the same thread.
 */
package com.acme.timebox;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 未捕获异常的处理: 把异常写到日志和 files/crash/ 下的文件中, 再交给原来的默认处理器.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "CrashHandler";
	/**
	 * Eager singleton; nothing is registered until init is called.
	 */
	private static final CrashHandler instance = new CrashHandler();

	private Context mContext;
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return instance;
	}

	public void init(Context context) {
		mContext = context;
		// Saved before this instance replaces it, so handle can chain to it; a second init stores
		// this instance itself here.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	/**
	 * Set while this thread's exception is being handled: after a second init in the same process
	 * (a new application, as under a test host) the handler chain can lead back here.
	 */
	private final ThreadLocal<Boolean> mHandling = new ThreadLocal<Boolean>();

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// A nested call on the same thread returns at once, so a handler chain that leads back
		// here ends instead of recursing.
		if (mHandling.get() != null) {
			return;
		}
		mHandling.set(Boolean.TRUE);
		try {
			handle(thread, ex);
		} finally {
			// Cleared in finally so a later exception on this thread is handled again.
			mHandling.remove();
		}
	}

	private void handle(Thread thread, Throwable ex) {
		Log.e(TAG, "uncaught exception in thread " + thread.getName(), ex);
		try {
			// If init never ran, mContext is null and the NullPointerException is caught below, so
			// only the log entry is written and the default handler still runs.
			File dir = new File(mContext.getFilesDir(), "crash");
			dir.mkdirs();
			// Second resolution: two crashes in the same second share a name, and FileWriter
			// truncates the earlier file.
			String time = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
			PrintWriter writer = new PrintWriter(new FileWriter(new File(dir, "crash-" + time + ".log")));
			writer.println("thread: " + thread.getName());
			ex.printStackTrace(writer);
			writer.close();
		} catch (Exception e) {
			Log.e(TAG, "writing the crash report failed", e);
		}
		// Null when no default handler existed at init; the exception then stops here.
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
