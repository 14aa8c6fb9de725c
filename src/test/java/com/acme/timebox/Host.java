package com.acme.timebox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.acme.timebox.stub.BackendServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The host's part under Robolectric, and no more: the stand-in backend is started, an activity the app
 * starts is launched, a service the app starts is created; the main looper runs while background work ends.
 */
public class Host {

	public static final List<Activity> launched = new ArrayList<Activity>();

	public static void startBackend() {
		BackendServer.start(URI.create(System.getProperty("timebox.host")).getPort());
	}

	/** Runs the main looper's due work, moving its clock on by 100 ms. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Runs the main looper, and launches what the app starts, until the condition holds (or 15 s pass). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			idle();
			follow();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/** Launches the activities and creates the services that the app has started since the last call. */
	public static Activity follow() throws Exception {
		ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
		Activity last = null;
		Intent intent;
		while ((intent = app.getNextStartedService()) != null) {
			if (intent.getComponent() == null) {
				continue;
			}
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			Robolectric.buildService(type, intent).create().startCommand(0, 1);
		}
		while ((intent = app.getNextStartedActivity()) != null) {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).setup();
			last = c.get();
			launched.add(last);
		}
		return last;
	}

	public static Activity launch(Class<? extends Activity> type, Intent intent) throws Exception {
		intent.setClass(RuntimeEnvironment.getApplication(), type);
		Activity a = Robolectric.buildActivity(type, intent).setup().get();
		launched.add(a);
		return a;
	}

	/** The texts that a screen shows, in layout order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		if (view.getVisibility() != View.VISIBLE) {
			return out;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out;
	}

	/** A device provider as far as a test needs it: it answers what the test overrides, and writes nothing. */
	public abstract static class QueryProvider extends ContentProvider {

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
