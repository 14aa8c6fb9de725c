/*
 * Drives the trip features with activities and services run by hand: open builds each activity
 * through an ActivityController, next drains the intents the app started and opens each one, and
 * startServices keeps one ServiceController per service class and replays every start command on
 * it. until loops the main looper, next and a short sleep until a condition holds or 15 seconds
 * pass, so asynchronous replies and the screens they lead to are all reached. Plans and goings are
 * made directly on the backend by startTrip, and results are checked both in the views and in the
 * backend's replies through track, albumOnBackend and going. setUp clears the app's singletons;
 * tearDown ends recording, destroys the screens newest first and then the services. GPS fixes
 * enter through the shadow LocationManager and network state through the shadow
 * ConnectivityManager.
 */
package com.acme.timebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.acme.timebox.ab.activity.AlbumViewPagerActivity;
import com.acme.timebox.ab.camera.CameraActivity;
import com.acme.timebox.ab.dataloader.AbImageUploader;
import com.acme.timebox.ab.dataloader.UploadGpsTaskQueue;
import com.acme.timebox.ab.dataloader.UploadManager;
import com.acme.timebox.ab.db.storage.AbSqliteStorage;
import com.acme.timebox.ab.service.PhotoUploadService;
import com.acme.timebox.chat.service.MucService;
import com.acme.timebox.db.DaoPlan;
import com.acme.timebox.db.PlanPicManager;
import com.acme.timebox.go.GoAlbumInputDataManager;
import com.acme.timebox.go.GoManager;
import com.acme.timebox.image.crop.CropActivity;
import com.acme.timebox.image.util.NotePadActivity;
import com.acme.timebox.mytravel.TravelPreviewActivity;
import com.acme.timebox.mytravel.TravelTreeViewActivity;
import com.acme.timebox.net.NetConfig;
import com.acme.timebox.protocol.data.DataPlan;
import com.acme.timebox.utils.UserInfo;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/**
 * The trip. The depart tab and the trip screen, the GPS track, the map, trip notes, the
 * floating camera, the trip album and travel notes.
 */
@RunWith(RobolectricTestRunner.class)
public class TripTest {

	/**
	 * Endpoint for plan requests (submitplanbase, invitedfriends, submitchoice, getplanbase),
	 * posted encrypted through Session.call.
	 */
	private static final String PLAN = "/timebox/plan/app/interface.do";
	/**
	 * Endpoint for trip requests made while the trip is under way, used through going and
	 * startTrip.
	 */
	private static final String GOING = "/timebox/going/app/interface.do";

	/** The screens opened in this test. */
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();
	/** The services the app has started, one instance per class as Android keeps them. */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	/** The intents the app started for other apps, in order. */
	private final List<Intent> implicit = new ArrayList<Intent>();
	/** The actions of the intents the services were started with, in order. */
	private final List<String> serviceActions = new ArrayList<String>();

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Runs before each test, before anything is opened, so no screen can bind the chat service or
	 * reach an old singleton.
	 */
	@Before
	public void setUp() throws Exception {
		// The chat server is the chat helper's: the chat tab stays unbound here.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(MucService.INTENT_ACTION);
		// A new process: the app's singletons that keep a Context, listeners, a going or the day of the
		// trip start again (Robolectric keeps statics from test to test).
		for (Object[] single : new Object[][] { { LocationManager.class, "instance" },
				{ UploadGpsTaskQueue.class, "mUploadGpsTaskQueue" }, { UploadManager.class, "mUploadManager" },
				{ AbImageUploader.class, "mAbImageUploader" }, { AbSqliteStorage.class, "mAbSqliteStorage" },
				{ GoManager.class, "instance" }, { GoAlbumInputDataManager.class, "instance" },
				{ PlanPicManager.class, "instance" } }) {
			// Each pair is a class and its static field; setting it to null makes the next
			// getInstance build a new object. A renamed field fails here with
			// NoSuchFieldException.
			Field f = ((Class<?>) single[0]).getDeclaredField((String) single[1]);
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/**
	 * Runs after each test, in this order: recording ends first, then screens, then services.
	 */
	@After
	public void tearDown() throws Exception {
		// The process ends: the app's exit stops the recording, the screens and services go (the app keeps
		// upload queues and bindings as long as its process).
		if (services.containsKey(TimeBoxService.class.getName())) {
			((TimeBoxApplication) app()).stopService();
			// Delivers at once whatever start commands stopService queued, so they reach the live
			// service before the services are destroyed below.
			startServices();
		}
		// Newest screen first, as a back stack unwinds; screens a test already destroyed itself
		// are skipped.
		for (int i = screens.size() - 1; i >= 0; i--) {
			if (!screens.get(i).get().isDestroyed()) {
				screens.get(i).pause().stop().destroy();
			}
		}
		for (ServiceController<? extends Service> c : services.values()) {
			c.destroy();
		}
		// Lets the messages posted during the destroys run before the next test.
		Host.idle();
	}

	/** Opens the screen as the system does for the intent; it is closed when the test ends. */
	private <T extends Activity> T open(Class<T> type, Intent intent) {
		// Makes the intent explicit so it names the screen, as the system's resolved intent would.
		intent.setClass(app(), type);
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		// Kept for tearDown; adding it to Host.launched too lets last() and the until conditions
		// see it.
		screens.add(c);
		Host.launched.add(c.get());
		return c.get();
	}

	/** The service as the system creates it for a bind (BIND_AUTO_CREATE): later starts reach the same one. */
	private void bindable(Class<? extends Service> type) {
		// Created but not started; startServices later finds it under the same class name and
		// reuses it, so the bound and the started service are one object.
		ServiceController<? extends Service> c = Robolectric.buildService(type, new Intent(app(), type)).create();
		services.put(type.getName(), c);
		// Any bindService for this component now receives this service's binder.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(app(), type), c.get().onBind(new Intent(app(), type)));
	}

	/** A plan of two days from today made by the user of this token, the mates invited, its trip started: {planid, goingid}. */
	private static String[] startTrip(String token, String name, Object... mates) throws Exception {
		// Today in yyyy-MM-dd, so the trip's first day is the current day and the plan counts as
		// under way.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		String planid = Session.call(PLAN, Session.request("submitplanbase", "token", token, "planid", "", "name", name,
				"day", 2, "depart_placeid", "110000", "des_placeid", "310000", "depart_time", today, "type", "0", "fileid", ""))
				.getString("planid");
		// mates: each invited user (the userregist reply) and the choice they make
		for (int i = 0; i < mates.length; i += 2) {
			JSONObject mate = (JSONObject) mates[i];
			Session.call(PLAN, Session.request("invitedfriends", "token", token, "planid", planid, "pid",
					mate.getString("userid")));
			Session.call(PLAN, Session.request("submitchoice", "token", mate.getString("token"), "planid", planid,
					"choice", mates[i + 1]));
		}
		// submitgoing with isopengps "1" starts the trip with GPS on; its goingid keys every trip
		// request below.
		String goingid = Session.call(GOING, Session.request("submitgoing", "token", token, "planid", planid,
				"isopengps", "1")).getString("goingid");
		return new String[] { planid, goingid };
	}

	/** Runs the main looper, starts what the app started (services once per class), until the condition holds. */
	private void until(Callable<Boolean> condition) throws Exception {
		// A 15 second deadline; the assert fails with the message once it has passed and the
		// condition is still false.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			Host.idle();
			// Each pass opens the screens and starts the services the app asked for, so a
			// condition that waits on a new screen can become true.
			next();
			// Lets background threads such as network replies and upload queues run between
			// passes.
			Thread.sleep(20);
		}
	}

	@SuppressWarnings("unchecked")
	private void startServices() throws Exception {
		ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
		Intent intent;
		// Drains every start intent queued since the last call.
		while ((intent = shadow.getNextStartedService()) != null) {
			if (intent.getComponent() == null) {
				// Implicit service intents name no class, so they cannot be built and are skipped.
				continue;
			}
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> c = services.get(name);
			if (c == null) {
				c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				services.put(name, c);
			}
			serviceActions.add(intent.getAction());
			// The start id is the count of starts so far, so successive starts get 1, 2, 3 and so
			// on, across all services.
			c.withIntent(intent).startCommand(0, serviceActions.size());
		}
	}

	/** MainActivity after the splash, as a signed-in user who has seen the guide reaches it. */
	private MainActivity startApp() throws Exception {
		// Marks the guide as seen, so the splash leads to MainActivity and not to the guide.
		app().getSharedPreferences("my_pref", 0).edit().putString("guide_activity", "false").commit();
		open(SplashActivity.class, new Intent());
		until(() -> last() instanceof MainActivity);
		return (MainActivity) last();
	}

	/** Launches what the app started since the last look; returns the last activity launched. */
	private Activity next() throws Exception {
		// Services first, so a service the new screens depend on is already running when they are
		// opened.
		startServices();
		ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
		Activity last = null;
		Intent intent;
		while ((intent = shadow.getNextStartedActivity()) != null) {
			// An intent without a component is meant for another app; it is recorded in implicit
			// so tests can inspect it.
			if (intent.getComponent() == null) {
				// for another app (the gallery, the share chooser)
				implicit.add(intent);
				continue;
			}
			// Each explicit intent opens its screen in the order the app started them; null is
			// returned when none was started.
			last = open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
		}
		return last;
	}

	private static Activity last() {
		// The most recently opened activity, or null before any.
		return Host.launched.isEmpty() ? null : Host.launched.get(Host.launched.size() - 1);
	}

	/** The plan tab's row showing the text, once the list has it. */
	private View planRow(final Activity main, final String text) throws Exception {
		// Switches to the plan tab first; its list loads the user's plans from the backend.
		main.findViewById(R.id.action_project).performClick();
		Host.idle();
		return listRow(main, text);
	}

	/** The row showing the text in the list the plan tab shows now. */
	private View listRow(final Activity main, final String text) throws Exception {
		final ListView list = (ListView) main.findViewById(R.id.plan_list_view);
		final View[] row = new View[1];
		until(() -> {
			// A ListView makes no child rows until laid out, so each pass lays it out again to
			// pick up rows from newly loaded data.
			list.layout(0, 0, 480, 3000);
			for (int i = 0; i < list.getChildCount(); i++) {
				// When several rows show the text, the last one wins.
				if (Host.texts(list.getChildAt(i)).contains(text)) {
					row[0] = list.getChildAt(i);
				}
			}
			return row[0] != null;
		});
		return row[0];
	}

	/** The trip screen, opened from the plan tab's row of the plan. */
	private GoActivity openTrip(String name) throws Exception {
		// A new MainActivity is opened each time, so its plan list is loaded fresh from the
		// backend.
		Activity main = open(MainActivity.class, new Intent());
		View row = planRow(main, name);
		ListView list = (ListView) main.findViewById(R.id.plan_list_view);
		// Clicks at the row's adapter position, as a tap on that row would.
		list.performItemClick(row, list.getPositionForView(row), 0);
		until(() -> last() instanceof GoActivity);
		return (GoActivity) last();
	}

	private static JSONObject going(String token, String action, Object... keyValues) throws Exception {
		JSONObject q = Session.request(action, keyValues);
		// The token is put last, so it replaces any token key passed in keyValues.
		q.put("token", token);
		return Session.call(GOING, q);
	}

	/** The points of my track that the backend keeps, as getgpsinfo gives them: "x,y" each. */
	private static List<String> track(String token, String goingid) throws Exception {
		// lasttime "0" asks for the whole track from its start.
		JSONObject r = going(token, "getgpsinfo", "goingid", goingid, "lasttime", "0");
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < r.getJSONArray("gdgpsx").size(); i++) {
			// gdgpsx holds longitudes and gdgpsy latitudes: fix(30.1, 118.1) reads back as
			// "118.1,30.1", each printed through Double.toString.
			out.add(r.getJSONArray("gdgpsx").getDouble(i) + "," + r.getJSONArray("gdgpsy").getDouble(i));
		}
		return out;
	}

	/**
	 * Counts fixes across all tests in the run; it is never reset, so elapsed realtime only ever
	 * grows.
	 */
	private static int fixes = 0;

	/** Android's location service (the app asks it for GPS fixes through the AMap location stand-in). */
	private static ShadowLocationManager gps() {
		return shadowOf((android.location.LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
	}

	/** A GPS fix reaching Android's LocationManager at the given fix time (the device clock moves on 6 s each). */
	private static void fix(double lat, double lng, long time) {
		// The GPS provider is enabled before every fix, so a fix is delivered even when no earlier
		// call enabled it.
		ShadowLocationManager gps = gps();
		gps.setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
		Location loc = new Location(android.location.LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lng);
		loc.setTime(time);
		// The first fix gets 6,000,000,000 ns, the second 12,000,000,000 ns; elapsed realtime
		// moves 6 s per fix whatever wall time is passed in.
		loc.setElapsedRealtimeNanos(++fixes * 6000000000L);
		gps.simulateLocation(loc);
		// Location listeners run on the main looper, so this runs them before the caller goes on.
		Host.idle();
	}

	private static void network(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Arguments are state, type WIFI, subtype 0, available, connected; the app learns of the
		// change only from a broadcast, which the caller sends.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected));
	}

	/** The threads that run a queue of fixes to send (UploadGpsTaskQueue). */
	private static int queueWorkers() {
		int n = 0;
		// A thread counts once when any frame of its stack is in UploadGpsTaskQueue; the break
		// stops it being counted again for another frame.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().equals(UploadGpsTaskQueue.class.getName())) {
					n++;
					break;
				}
			}
		}
		return n;
	}

	/** The track screen of the trip, recording once the service has been started by it. */
	private GoActivity recording(String name) throws Exception {
		GoActivity go = openTrip(name);
		// The track screen asks the service to start recording; fixes sent before this start would
		// not be recorded.
		until(() -> serviceActions.contains(TimeBoxService.START_RECORDER_GPS));
		return go;
	}

	/** A photo of the given size in the phone's gallery (MediaStore), as the gallery hands it back: its content Uri. */
	private static Uri galleryPhoto(String name, int width, int height) throws Exception {
		File file = new File(app().getExternalFilesDir(null), name);
		// Each pixel is random colour noise seeded by the width, so the PNG stays large: a 500 by
		// 400 image has 200,000 pixels and is checked later to exceed 512 KiB.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Random random = new Random(width);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				image.setRGB(x, y, random.nextInt(0x1000000));
			}
		}
		ImageIO.write(image, "png", file);
		// Registered again on every call; the provider only reads the shared galleryPaths map.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new Gallery());
		// Ids follow the map's size: the first photo of the run gets .../1, the next .../2, and
		// the map is never cleared between tests.
		Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(galleryPaths.size() + 1));
		galleryPaths.put(uri.toString(), file.getAbsolutePath());
		return uri;
	}

	/**
	 * Maps a content Uri string to the absolute path of its file; static, so it lasts for the
	 * whole run.
	 */
	private static final Map<String, String> galleryPaths = new HashMap<String, String>();

	/** The phone's media store as far as the gallery's picks go: the file path (_data) of a picked photo. */
	public static class Gallery extends Host.QueryProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// One row with the _data column, the only thing the picks need; a Uri never registered
			// gives a row holding null.
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { galleryPaths.get(uri.toString()) });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}
	}

	/** The album tab of the trip screen, once its day tree is there. */
	private GoActivity openAlbum(String name) throws Exception {
		final GoActivity go = openTrip(name);
		go.findViewById(R.id.action_go_album).performClick();
		until(() -> {
			List<View> grids = new ArrayList<View>();
			collect(go.getWindow().getDecorView(), GridView.class, grids);
			// Two shown grids mean both days of the two-day plan are on screen.
			return grids.size() == 2;
		});
		return go;
	}

	/** The photo grid of the day (0 = the first day) on the album tab. */
	private static GridView dayGrid(Activity screen, int day) {
		List<View> grids = new ArrayList<View>();
		collect(screen.getWindow().getDecorView(), GridView.class, grids);
		// Grids are in view-tree order, so 0 is the first day; the grid must be shown for collect
		// to include it.
		GridView grid = (GridView) grids.get(day);
		// A GridView makes its item children only when measured and laid out, so this runs on
		// every call to pick up new items.
		grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
		grid.layout(0, 0, 480, 2000);
		return grid;
	}

	private static void collect(View view, Class<?> type, List<View> out) {
		// Only views on screen are collected, but the walk still descends into hidden groups.
		if (type.isInstance(view) && view.isShown()) {
			out.add(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), type, out);
			}
		}
	}

	/** The photos of the trip that the backend keeps, by day: the file ids. */
	private static List<List<String>> albumOnBackend(String token, String goingid) throws Exception {
		List<List<String>> out = new ArrayList<List<String>>();
		// One list of file ids per day, in the backend's day order.
		JSONArray days = going(token, "loadpics", "going_id", goingid).getJSONArray("days");
		for (int i = 0; i < days.size(); i++) {
			List<String> ids = new ArrayList<String>();
			for (Object pic : days.getJSONObject(i).getJSONArray("pics")) {
				ids.add(((JSONObject) pic).getString("file_id"));
			}
			out.add(ids);
		}
		return out;
	}

	/** A photo another partner's phone uploaded to the first day of the trip (uploadpics, then uploadfile): its file id. */
	private static String partnerPhoto(String token, String goingid, String name) throws Exception {
		// The first day's id, under which the partner's picture is filed.
		String dayId = going(token, "loadpics", "going_id", goingid).getJSONArray("days").getJSONObject(0).getString("day_id");
		JSONObject day = new JSONObject();
		day.put("day_id", dayId);
		day.put("pics", JSONArray.parseArray("[{\"filename\":\"" + name + "\",\"file_id\":\"\"}]"));
		// uploadpics with an empty file_id registers the picture, and the reply gives the file id
		// the upload must use.
		String fileId = going(token, "uploadpics", "goingid", goingid, "days", new JSONArray(Collections.singletonList(day)))
				.getJSONArray("days").getJSONObject(0).getJSONArray("pics").getJSONObject(0).getString("file_id");
		byte[] data = new byte[1000];
		// One slice covers the whole file: 1000 bytes, sliceno 0 at offset 0, filesize and
		// datasize both 1000.
		String head = Session.request("uploadfile", "token", token, "fileid", fileId, "filename", name, "ownertype", 2,
				"ownerid", dayId, "filesize", data.length, "datasize", data.length, "slices", 1, "sliceno", 0,
				"sliceoffset", 0).toJSONString();
		HttpURLConnection c = (HttpURLConnection) new URL(NetConfig.UPLOAD_URL).openConnection();
		c.setDoOutput(true);
		// The server splits the body at this length: the JSON header first, then the file bytes.
		c.setRequestProperty("extra-length", String.valueOf(head.length()));
		// ISO-8859-1 gives one byte per char, so the byte count equals head.length() as long as
		// the header holds only Latin-1 characters.
		c.getOutputStream().write(head.getBytes("ISO-8859-1"));
		c.getOutputStream().write(data);
		assertEquals(200, c.getResponseCode());
		return fileId;
	}

	/** The floating camera button over the screens (a window of its own), or null. */
	private static View floatingCamera() {
		WindowManager wm = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
		View button = null;
		// The floating button is a top-level window; the last ImageView among the windows is
		// returned, or null when none was added.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
			if (v instanceof ImageView) {
				button = v;
			}
		}
		return button;
	}

	/** The trip album (AlbumTreeViewActivity) that a day's add-image action of the travel note opens, once its days are there. */
	private Activity albumOfTravel(Activity travel) throws Exception {
		final LinearLayout days = (LinearLayout) travel.findViewById(R.id.body_day);
		// Two day rows of the travel note must be there before the first can be tapped.
		until(() -> days.getChildCount() == 2);
		days.getChildAt(0).findViewById(R.id.action_add_image).performClick();
		// The add-image action starts the album; next opens it and returns it.
		final Activity album = next();
		until(() -> {
			List<View> grids = new ArrayList<View>();
			collect(album.getWindow().getDecorView(), GridView.class, grids);
			return grids.size() == 2;
		});
		return album;
	}

	@Test
	public void departTabOpensTheTripUnderWayAndTheLeaderEndsIt() throws Exception {
		JSONObject me = Session.signIn(app(), "13410000001", "出发甲");
		String[] ids = startTrip(me.getString("token"), "西湖两日");
		MainActivity main = startApp();
		// Visiting the plan tab first waits until the plan list holds the trip; only then is the
		// depart tab checked for it.
		planRow(main, "西湖两日");
		main.findViewById(R.id.action_depart).performClick();
		Host.idle();
		assertTrue(Host.texts(main.findViewById(R.id.depart_plan)).contains("西湖两日"));
		main.findViewById(R.id.depart_plan).performClick();
		until(() -> last() instanceof GoActivity);
		final GoActivity go = (GoActivity) last();

		List<String> texts = Host.texts(go.getWindow().getDecorView());
		assertTrue(texts.containsAll(Arrays.asList("西湖两日", "笔记", "轨迹", "聊天", "相册", "游记")));
		// The trip screen opens on page 1, the track tab, whose button is the selected one.
		assertEquals(1, ((ViewPager) go.findViewById(R.id.view_pager)).getCurrentItem());
		assertTrue(go.findViewById(R.id.action_go_track).isSelected());
		until(() -> serviceActions.contains(TimeBoxService.START_RECORDER_GPS));

		go.findViewById(R.id.action_edit_plan).performClick();
		Host.idle();
		// The edit button of the leader asks to end the trip; the dialog's ok confirms it.
		ShadowDialog.getLatestDialog().findViewById(R.id.action_ok).performClick();
		until(() -> go.isFinishing());
		JSONObject base = Session.call(PLAN, Session.request("getplanbase", "token", me.getString("token"), "planid", ids[0]));
		// State "4" on the backend, and the same state in the local plan copy keyed by phone and
		// plan id.
		assertEquals("4", base.getString("state"));
		assertEquals(4, DaoPlan.queryOne(app(), "13410000001_" + ids[0]).getState());
		// the next fix hears that the trip has ended (going_end) and the recording stops
		fix(30.25, 120.15, System.currentTimeMillis());
		until(() -> gps().getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void theTrackIsRecordedAndSentUntilLogout() throws Exception {
		JSONObject me = Session.signIn(app(), "13410000011", "轨迹甲");
		String token = me.getString("token");
		String[] ids = startTrip(token, "黄山轨迹");
		recording("黄山轨迹");
		long t = System.currentTimeMillis();
		// Fixes 5 s apart, each 0.001 degree of latitude, about 111 m, north of the last, so all
		// three are kept and sent.
		fix(30.1000, 118.1000, t);
		fix(30.1010, 118.1000, t + 5000);
		fix(30.1020, 118.1000, t + 10000);
		until(() -> track(token, ids[1]).size() == 3);
		assertEquals(Arrays.asList("118.1,30.1", "118.1,30.101", "118.1,30.102"), track(token, ids[1]));

		int workers = queueWorkers();
		Activity user = open(ChangeUserActivity.class, new Intent());
		// Logging out from the profile screen, confirmed in its dialog, must end recording and the
		// sending queue.
		user.findViewById(R.id.exit).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.confirmBtn).performClick();
		until(() -> gps().getLocationUpdateListeners().isEmpty());
		until(() -> queueWorkers() == workers - 1); // the queue that sent the fixes ends too
		fix(30.1030, 118.1000, t + 15000);
		// Gives any sending time to happen before checking that the fix after logout never reached
		// the backend.
		Thread.sleep(1000);
		assertEquals(3, track(token, ids[1]).size());
	}

	@Test
	public void aFixNotNewerOrWithinTenMetresOfTheLastIsDropped() throws Exception {
		JSONObject me = Session.signIn(app(), "13410000012", "轨迹乙");
		String token = me.getString("token");
		String[] ids = startTrip(token, "泰山轨迹");
		recording("泰山轨迹");
		long t = System.currentTimeMillis();
		// The first fix is kept; the next two must be dropped and the fourth, 0.003 degree or
		// about 333 m north of the first, kept.
		fix(36.2000, 117.1000, t);
		fix(36.2010, 117.1000, t); // not newer, 111 m away
		fix(36.2000, 117.1000 + 0.00005, t + 5000); // newer, 5 m from the last kept fix
		fix(36.2030, 117.1000, t + 10000);
		until(() -> track(token, ids[1]).size() >= 2);
		// Waits a little more so a wrongly sent dropped fix would show up in the track.
		Thread.sleep(500);
		assertEquals(Arrays.asList("117.1,36.2", "117.1,36.203"), track(token, ids[1]));
	}

	@Test
	public void fixesTakenOfflineGoOutWhenTheNetworkReturns() throws Exception {
		JSONObject me = Session.signIn(app(), "13410000013", "轨迹丙");
		String token = me.getString("token");
		String[] ids = startTrip(token, "庐山轨迹");
		recording("庐山轨迹");
		// Offline from here: fixes are kept by the app, not sent.
		network(false);
		long t = System.currentTimeMillis();
		for (int i = 0; i < 101; i++) { // more than one batch of 100
			fix(29.5 + i * 0.001, 116.0, t + i * 5000);
		}
		Thread.sleep(500);
		// Nothing may have been sent while offline.
		assertEquals(0, track(token, ids[1]).size());

		network(true);
		// The app only notices the network is back through this broadcast.
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		until(() -> track(token, ids[1]).size() >= 101);
		Thread.sleep(500);
		List<String> sent = track(token, ids[1]);
		assertEquals(101, sent.size());
		assertEquals("116.0,29.5", sent.get(0));
		// The 101st fix is 29.5 + 100 × 0.001 = 29.6, so all fixes arrive in order and none is
		// lost at the batch boundary.
		assertEquals("116.0,29.6", sent.get(100));
		// online again, the next fix goes out alone
		fix(29.7, 116.0, t + 101 * 5000);
		until(() -> track(token, ids[1]).size() > 101);
		Thread.sleep(500);
		// Exactly one more point, so the earlier fixes were not sent a second time.
		assertEquals(102, track(token, ids[1]).size());
	}

	@Test
	public void theMapShowsWhereThePartnersAre() throws Exception {
		JSONObject lead = Session.signIn(app(), "13410000021", "地图队长");
		JSONObject mate = Session.register("13410000022", "地图队员");
		String[] ids = startTrip(lead.getString("token"), "九寨沟地图", mate, 4);
		// The mate reports a position straight to the backend, as the mate's own phone would.
		going(mate.getString("token"), "submitgps", "goingid", ids[1], "gdgpsx", JSONArray.parseArray("[103.91]"),
				"gdgpsy", JSONArray.parseArray("[33.26]"), "gpstime", JSONArray.parseArray("[" + System.currentTimeMillis() + "]"));
		GoActivity go = openTrip("九寨沟地图");
		// the leader moves the map to the place the partner is at
		final AMap map = ((MapView) go.findViewById(R.id.map)).getMap();
		// Moves the map over the mate's point at zoom 15, because getMapScreenMarkers only lists
		// markers inside the visible area.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(33.26, 103.91), 15));
		until(() -> map.getMapScreenMarkers().size() > 0);
		Marker marker = map.getMapScreenMarkers().get(0);
		// The marker's title is the mate's nickname after a fixed prefix.
		assertEquals("队员:地图队员", marker.getTitle());
		assertEquals(33.26, marker.getPosition().latitude, 1e-6);
		assertEquals(103.91, marker.getPosition().longitude, 1e-6);
	}

	@Test
	public void aPrivateNoteOfTheDayIsWrittenAndSaved() throws Exception {
		JSONObject me = Session.signIn(app(), "13410000031", "笔记甲");
		String token = me.getString("token");
		String[] ids = startTrip(token, "桂林笔记");
		GoActivity go = openTrip("桂林笔记");
		go.findViewById(R.id.action_go_note).performClick();
		final LinearLayout days = (LinearLayout) go.findViewById(R.id.day_body);
		// One row per day of the two-day plan.
		until(() -> days.getChildCount() == 2);
		final View day = days.getChildAt(0);
		assertTrue(Host.texts(day).contains("第1天"));

		day.findViewById(R.id.action_go_note_private).performClick();
		Activity pad = next();
		// The request the trip screen made for a result; its intent is needed to hand the pad's
		// result back.
		ShadowActivity.IntentForResult asked = shadowOf(go).getNextStartedActivityForResult();
		assertTrue(pad instanceof NotePadActivity);
		((EditText) pad.findViewById(R.id.note_pad)).setText("漓江竹筏");
		pad.findViewById(R.id.action_save).performClick();
		// The pad's saved text reaches the trip screen only through this call.
		shadowOf(go).receiveResult(asked.intent, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
		// The write-private-note button hides once the note is saved.
		until(() -> day.findViewById(R.id.action_go_note_private).getVisibility() == View.GONE);
		JSONObject detail = going(token, "getgoingdetail", "goingid", ids[1]);
		String noteId = detail.getJSONArray("days").getJSONObject(0).getJSONArray("notes").getJSONObject(0).getString("note_id");
		String html = going(token, "getnote", "note_id", noteId).getString("note_info");
		// The backend stores the note as HTML; stripping the markup must leave exactly the typed
		// text.
		assertEquals("漓江竹筏", Html.fromHtml(html).toString().trim());
		// The day's note view shows the saved note's page at once.
		String url = shadowOf((WebView) day.findViewById(R.id.go_note_pivate)).getLastLoadedUrl();
		// The note view loads a local file; its path is the URL without the file scheme.
		File page = new File(url.substring("file://".length()));
		assertTrue(new String(Files.readAllBytes(page.toPath()), "UTF-8").endsWith(html + "</body></html>"));
	}

	/** Clicks the view, writes the text in the note pad the app opens for it and saves it back to the screen. */
	private void writeInPad(Activity screen, View field, String text) throws Exception {
		field.performClick();
		// next opens the pad the click started.
		Activity pad = next();
		ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
		((EditText) pad.findViewById(R.id.note_pad)).setText(text);
		pad.findViewById(R.id.action_save).performClick();
		// Without this the screen never receives the text written in the pad.
		shadowOf(screen).receiveResult(asked.intent, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
	}

	@Test
	public void theTravelNoteTextsAreWrittenOnTheTravelTab() throws Exception {
		JSONObject me = Session.signIn(app(), "13410000041", "游记甲");
		final String token = me.getString("token");
		final String[] ids = startTrip(token, "丽江游记");
		GoActivity go = openTrip("丽江游记");
		go.findViewById(R.id.action_go_travel).performClick();
		final LinearLayout days = (LinearLayout) go.findViewById(R.id.body_day);
		until(() -> days.getChildCount() == 2);
		// The second day row is labelled as day 2.
		assertTrue(Host.texts(days.getChildAt(1)).contains("第2天"));

		// action_day_text holds the text for the whole trip, stored as feeltext; day_text of the
		// second row is that day's dayfeeltext.
		writeInPad(go, go.findViewById(R.id.action_day_text), "玉龙雪山");
		writeInPad(go, days.getChildAt(1).findViewById(R.id.day_text), "束河古镇");
		// The saves are asynchronous, so the test waits for the second day's text on the backend.
		until(() -> "束河古镇".equals(going(token, "gettraveldetail", "goingid", ids[1]).getJSONArray("days")
				.getJSONObject(1).getString("dayfeeltext")));
		assertEquals("玉龙雪山", going(token, "gettraveldetail", "goingid", ids[1]).getString("feeltext"));
		// The day text must also show in the day rows themselves.
		assertTrue(Host.texts(days).contains("束河古镇"));
	}

	/** My travel note as the my-travels grid of the main screen opens it (PersonalGirdFragment): TravelTreeViewActivity with the going. */
	private Activity openMyTravel(String token, String goingid) throws Exception {
		open(MainActivity.class, new Intent());
		// Sort type "0"; the first going must be this trip, so the user may have no other, newer
		// going.
		JSONArray goings = Session.app("getgoinglist", "token", token, "sorttype", "0").getJSONArray("goings");
		JSONObject row = goings.getJSONObject(0);
		assertEquals(goingid, row.getString("goingid"));
		// Built from the list row the way the grid builds it; the travel screen reads the plan
		// from this extra.
		DataPlan dp = new DataPlan();
		dp.setGoingid(row.getString("goingid"));
		dp.setAuthor(row.getString("author"));
		dp.setName(row.getString("name"));
		dp.setFileid(row.getString("fileid"));
		dp.setFile_status(row.getString("file_status"));
		dp.setDepart_time(row.getString("departtime"));
		dp.setPlanpic(row.getString("travelpic"));
		dp.setDay(Integer.parseInt(row.getString("days")));
		dp.setChoice(row.getString("choice"));
		Intent intent = new Intent();
		intent.putExtra("plan", dp);
		// MainActivity is opened first, so the travel screen sits above it.
		return open(TravelTreeViewActivity.class, intent);
	}

	@Test
	public void myTravelNoteIsPreviewedSharedAndPublished() throws Exception {
		JSONObject me = Session.signIn(app(), "13410000042", "游记乙");
		final String token = me.getString("token");
		final String[] ids = startTrip(token, "大理游记");
		Activity travel = openMyTravel(token, ids[1]);
		final LinearLayout days = (LinearLayout) travel.findViewById(R.id.body_day);
		until(() -> days.getChildCount() == 2);
		// Read from the backend first, so the preview and the share text can be compared with it.
		String url = going(token, "previewtravel", "goingid", ids[1]).getString("url");

		travel.findViewById(R.id.action_travel_preview).performClick();
		until(() -> last() instanceof TravelPreviewActivity);
		// The preview screen gets the backend's preview URL in its intent.
		assertEquals(url, last().getIntent().getStringExtra("travel_preview_url"));

		travel.findViewById(R.id.action_travel_share).performClick();
		next();
		// The chooser names no class, so next records it in implicit rather than opening it.
		Intent chooser = implicit.get(implicit.size() - 1);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text is a fixed sentence followed by the preview URL on its own line.
		assertEquals("我在上海的旅行游记，快来看看吧\n" + url, send.getStringExtra(Intent.EXTRA_TEXT));

		travel.findViewById(R.id.action_travel_release).performClick();
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("游记已发布，审核通过后将公开展示", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Sort type "1" lists the same going, now marked published.
		assertEquals("1", Session.app("getgoinglist", "token", token, "sorttype", "1").getJSONArray("goings")
				.getJSONObject(0).getString("ispublished"));
	}

	@Test
	public void theCoverIsPickedCroppedAndUploaded() throws Exception {
		JSONObject me = Session.signIn(app(), "13410000043", "游记丙");
		final String token = me.getString("token");
		final String[] ids = startTrip(token, "洱海游记");
		Activity travel = openMyTravel(token, ids[1]);
		final LinearLayout days = (LinearLayout) travel.findViewById(R.id.body_day);
		until(() -> days.getChildCount() == 2);

		travel.findViewById(R.id.body_update_fc).performClick();
		// The cover popup's album action starts a gallery pick.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.album).performClick();
		next();
		ShadowActivity.IntentForResult pick = shadowOf(travel).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		File picture = new File(app().getFilesDir(), "erhai.png");
		// A 340 by 158 blank PNG in the app's files, returned to the travel screen as a file Uri.
		ImageIO.write(new BufferedImage(340, 158, BufferedImage.TYPE_INT_RGB), "png", picture);
		shadowOf(travel).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

		Activity crop = next();
		ShadowActivity.IntentForResult cut = shadowOf(travel).getNextStartedActivityForResult();
		assertTrue(crop instanceof CropActivity);
		crop.findViewById(R.id.action_save).performClick();
		// The crop screen writes the cropped cover to the output Uri of its request; its result
		// starts the upload.
		shadowOf(travel).receiveResult(cut.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
		until(() -> !going(token, "gettraveldetail", "goingid", ids[1]).getString("travelpic").isEmpty());
		// The cropped file must equal, byte for byte, what the backend serves at the travel
		// picture URL.
		byte[] cover = Files.readAllBytes(new File(((Uri) cut.intent.getParcelableExtra("output")).getPath()).toPath());
		String url = going(token, "gettraveldetail", "goingid", ids[1]).getString("travelpic");
		assertTrue(Arrays.equals(cover, IOUtils.toByteArray(new URL(url))));
	}

	@Test
	public void aPhotoFromTheGalleryIsAddedViewedAndUploadedInSlices() throws Exception {
		JSONObject me = Session.signIn(app(), "13410000051", "相册甲");
		final String token = me.getString("token");
		final String[] ids = startTrip(token, "敦煌相册");
		// The service must exist before the album binds it, or the upload has nowhere to go.
		bindable(PhotoUploadService.class);
		GoActivity go = openAlbum("敦煌相册");
		GridView day1 = dayGrid(go, 0);
		// The first cell of a day grid is the add-photo cell, which starts the gallery pick.
		day1.performItemClick(day1.getChildAt(0), 0, 0);
		next();
		ShadowActivity.IntentForResult pick = shadowOf(go).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		Uri photo = galleryPhoto("mogao.png", 500, 400);
		shadowOf(go).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
		Host.idle();
		day1 = dayGrid(go, 0);
		// Two children: the add cell and the picked photo.
		assertEquals(2, day1.getChildCount());

		day1.performItemClick(day1.getChildAt(1), 1, 1);
		Activity viewer = next();
		assertTrue(viewer instanceof AlbumViewPagerActivity);
		// The viewer shows "1/1": the first of one photo that day.
		assertEquals("1/1", ((TextView) viewer.findViewById(R.id.viewpager_index)).getText().toString());
		viewer.findViewById(R.id.viewpager_upload).performClick();
		// The upload starts from the viewer; the wait covers it and ends once the backend lists
		// the photo on the first day.
		until(() -> albumOnBackend(token, ids[1]).get(0).size() == 1);
		File file = new File(galleryPaths.get(photo.toString()));
		// The photo is over 512 KiB, the large-file case the test's name says is uploaded in
		// slices.
		assertTrue(file.length() > 512 * 1024);
		String url = going(token, "loadpics", "going_id", ids[1]).getJSONArray("days").getJSONObject(0)
				.getJSONArray("pics").getJSONObject(0).getString("file_url");
		// The backend's copy must equal the gallery file byte for byte.
		assertTrue(Arrays.equals(Files.readAllBytes(file.toPath()),
				IOUtils.toByteArray(new URL(url))));

		// A gallery that hands back the photo's file Uri (file:///...) works as well.
		day1 = dayGrid(go, 0);
		day1.performItemClick(day1.getChildAt(0), 0, 0);
		next();
		pick = shadowOf(go).getNextStartedActivityForResult();
		galleryPhoto("yueya.png", 60, 40);
		Uri fileUri = Uri.fromFile(new File(app().getExternalFilesDir(null), "yueya.png"));
		// This time the pick hands back a file Uri, not a content Uri; the photo must still be
		// added.
		shadowOf(go).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(fileUri));
		Host.idle();
		assertEquals(3, dayGrid(go, 0).getChildCount());
		// The first day's upload button uploads the new photo.
		go.findViewById(R.id.upload_btn).performClick();
		until(() -> albumOnBackend(token, ids[1]).get(0).size() == 2);
	}

	@Test
	public void aFailedUploadIsShownAndKeptForTheNextTry() throws Exception {
		JSONObject me = Session.signIn(app(), "13410000052", "相册乙");
		final String token = me.getString("token");
		final String[] ids = startTrip(token, "青海湖相册");
		bindable(PhotoUploadService.class);
		Activity travel = openMyTravel(token, ids[1]);
		Activity album = albumOfTravel(travel);
		GridView day1 = dayGrid(album, 0);
		day1.performItemClick(day1.getChildAt(0), 0, 0);
		next();
		ShadowActivity.IntentForResult pick = shadowOf(album).getNextStartedActivityForResult();
		shadowOf(album).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(galleryPhoto("hu.png", 60, 40)));
		Host.idle();
		assertEquals(2, dayGrid(album, 0).getChildCount());

		// The app now sends a token the backend does not accept.
		UserInfo.setToken(app(), "expired"); // the session has run out
		// The third child of the photo's cell is its upload progress view.
		View progress = ((ViewGroup) dayGrid(album, 0).getChildAt(1)).getChildAt(2);
		View upload = album.findViewById(R.id.upload_btn); // the first day's
		upload.performClick();
		until(() -> "照片上传失败".equals(ShadowToast.getTextOfLatestToast()));
		// Nothing was stored, and the progress view shows no upload under way.
		assertEquals(0, albumOnBackend(token, ids[1]).get(0).size());
		assertEquals(View.GONE, progress.getVisibility()); // no upload under way is shown
		// the album opened again meanwhile cannot load
		((LinearLayout) travel.findViewById(R.id.body_day)).getChildAt(0).findViewById(R.id.action_add_image).performClick();
		next();
		// The album opened with the same token must report that it could not load.
		until(() -> "相册加载失败".equals(ShadowToast.getTextOfLatestToast()));

		UserInfo.setToken(app(), token); // signed in again
		// The same photo is still in the grid and is uploaded with the restored token.
		upload.performClick();
		until(() -> albumOnBackend(token, ids[1]).get(0).size() == 1);
	}

	@Test
	public void theFloatingCameraTakesAPhotoIntoTodaysAlbum() throws Exception {
		// Without overlay permission the floating button would not be shown.
		ShadowSettings.setCanDrawOverlays(true); // the user let the app draw over other apps
		Camera.CameraInfo back = new Camera.CameraInfo(); // the phone's camera
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		// A back camera at index 0 with orientation 90 is what CameraActivity opens.
		ShadowCamera.addCameraInfo(0, back);
		JSONObject me = Session.signIn(app(), "13410000061", "相机甲");
		final String token = me.getString("token");
		startTrip(token, "黄龙相机");
		final GoActivity go = openAlbum("黄龙相机");
		// Only the add cell: no photo yet.
		assertEquals(1, dayGrid(go, 0).getChildCount());
		View button = floatingCamera();
		assertEquals(View.VISIBLE, button.getVisibility());
		go.findViewById(R.id.action_go_chat).performClick();
		assertEquals(View.GONE, button.getVisibility()); // not over the chat
		// The last opened screen is the trip screen; pause and resume must not bring the button
		// back over the chat.
		screens.get(screens.size() - 1).pause().resume(); // the screen goes off and on again
		assertEquals(View.GONE, floatingCamera().getVisibility()); // still not over the chat
		go.findViewById(R.id.action_go_album).performClick();
		assertEquals(View.VISIBLE, button.getVisibility());
		// A down and an up at the same point with no move between, as a tap delivers.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 10, 0));

		Activity camera = next();
		// The trip screen asked for a result; its request intent is used below to hand the photo
		// back.
		ShadowActivity.IntentForResult asked = shadowOf(go).getNextStartedActivityForResult();
		assertTrue(camera instanceof CameraActivity);
		SurfaceView preview = (SurfaceView) camera.findViewById(R.id.camera_view);
		// The surface callbacks are called by hand with a 480 by 800 size, so the camera screen
		// starts its preview.
		for (SurfaceHolder.Callback c : ((ShadowSurfaceView.FakeSurfaceHolder) preview.getHolder()).getCallbacks()) {
			c.surfaceCreated(preview.getHolder());
			c.surfaceChanged(preview.getHolder(), 0, 480, 800);
		}
		camera.findViewById(R.id.btn_shutter_camera).performClick();
		// The shutter is clickable again once the picture is taken, which ends the wait.
		until(() -> camera.findViewById(R.id.btn_shutter_camera).isClickable());
		camera.findViewById(R.id.camera_back).performClick();
		// The camera's result carries the new photo into the day grid.
		shadowOf(go).receiveResult(asked.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
		Host.idle();
		assertEquals(2, dayGrid(go, 0).getChildCount());
	}

	@Test
	public void aPhotoOfTheAlbumIsDeleted() throws Exception {
		JSONObject lead = Session.signIn(app(), "13410000053", "相册丙");
		JSONObject mate = Session.register("13410000054", "相册丁");
		final String token = lead.getString("token");
		final String[] ids = startTrip(token, "稻城相册", mate, 4);
		partnerPhoto(mate.getString("token"), ids[1], "yading.jpg");
		GoActivity go = openAlbum("稻城相册");
		GridView day1 = dayGrid(go, 0);
		// The add cell and the partner's photo.
		assertEquals(2, day1.getChildCount());

		// Calls the long-press listener straight away, with the photo at position 1.
		day1.getOnItemLongClickListener().onItemLongClick(day1, day1.getChildAt(1), 1, 1); // a long press
		assertEquals(View.VISIBLE, go.findViewById(R.id.delete_view).getVisibility());
		go.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		go.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, go.findViewById(R.id.delete_view).getVisibility()); // back leaves delete mode
		// Back only leaves delete mode; the screen stays open.
		assertFalse(go.isFinishing());

		UserInfo.setToken(app(), "expired"); // the session has run out: the server refuses the delete
		// The second child of a photo's cell is its selection mark, clicked to choose the photo
		// for deletion.
		day1.getOnItemLongClickListener().onItemLongClick(day1, day1.getChildAt(1), 1, 1);
		((ViewGroup) dayGrid(go, 0).getChildAt(1)).getChildAt(1).performClick();
		go.findViewById(R.id.del_ok).performClick();
		// The backend refuses the delete; the toast reports it.
		until(() -> "照片删除失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, go.findViewById(R.id.delete_view).getVisibility());
		// The photo stays in the grid after the refused delete.
		assertEquals(2, dayGrid(go, 0).getChildCount());
		UserInfo.setToken(app(), token);
		day1 = dayGrid(go, 0);

		day1.getOnItemLongClickListener().onItemLongClick(day1, day1.getChildAt(1), 1, 1);
		day1 = dayGrid(go, 0);
		View mark = ((ViewGroup) day1.getChildAt(1)).getChildAt(1);
		// Delete mode shows the photo's mark again.
		assertEquals(View.VISIBLE, mark.getVisibility());
		mark.performClick();
		go.findViewById(R.id.del_ok).performClick();
		until(() -> "照片已删除".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, albumOnBackend(token, ids[1]).get(0).size());
		// Only the add cell is left, and the backend has no photo for the first day.
		assertEquals(1, dayGrid(go, 0).getChildCount());

		// A photo uploaded during the same visit is deleted on the server too.
		bindable(PhotoUploadService.class);
		day1.performItemClick(day1.getChildAt(0), 0, 0);
		next();
		ShadowActivity.IntentForResult pick = shadowOf(go).getNextStartedActivityForResult();
		shadowOf(go).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(galleryPhoto("gongga.png", 60, 40)));
		Host.idle();
		go.findViewById(R.id.upload_btn).performClick();
		until(() -> albumOnBackend(token, ids[1]).get(0).size() == 1);
		day1 = dayGrid(go, 0);
		day1.getOnItemLongClickListener().onItemLongClick(day1, day1.getChildAt(1), 1, 1);
		((ViewGroup) dayGrid(go, 0).getChildAt(1)).getChildAt(1).performClick();
		go.findViewById(R.id.del_ok).performClick();
		// The photo uploaded in this visit is deleted on the backend as well.
		until(() -> albumOnBackend(token, ids[1]).get(0).isEmpty());
	}

	@Test
	public void aWatcherHasNoAlbumNorCameraAndCannotEndTheTrip() throws Exception {
		ShadowSettings.setCanDrawOverlays(true);
		// The leader is only registered; the signed-in user is the watcher, invited with choice 3.
		JSONObject lead = Session.register("13410000071", "围观队长");
		JSONObject watcher = Session.signIn(app(), "13410000072", "围观者");
		String[] ids = startTrip(lead.getString("token"), "梵净山围观", watcher, 3);
		Activity main = open(MainActivity.class, new Intent());
		main.findViewById(R.id.action_project).performClick();
		Host.idle();
		// Invited plans are a separate list under the plan tab.
		main.findViewById(R.id.action_invited_plan).performClick();
		Host.idle();
		View row = listRow(main, "梵净山围观");
		ListView list = (ListView) main.findViewById(R.id.plan_list_view);
		list.performItemClick(row, list.getPositionForView(row), 0);
		until(() -> last() instanceof GoActivity);
		final GoActivity go = (GoActivity) last();

		List<String> tabs = Host.texts((View) go.findViewById(R.id.action_go_note).getParent());
		// No album tab for the watcher: four tabs, in this order.
		assertEquals(Arrays.asList("笔记", "轨迹", "聊天", "游记"), tabs);
		assertEquals(View.INVISIBLE, go.findViewById(R.id.action_edit_plan).getVisibility());
		// No floating camera window is added for the watcher.
		assertEquals(null, floatingCamera());

		go.findViewById(R.id.action_go_travel).performClick();
		// The preview URL read with the leader's token; the watcher's travel tab must load this
		// same page.
		final String url = Session.call(GOING, Session.request("previewtravel", "token", lead.getString("token"), "goingid", ids[1])).getString("url");
		until(() -> {
			List<View> webs = new ArrayList<View>();
			collect(go.getWindow().getDecorView(), WebView.class, webs);
			for (View w : webs) {
				if (url.equals(shadowOf((WebView) w).getLastLoadedUrl())) {
					return true;
				}
			}
			return false;
		});
		// The travel tab is page 3 of the pager here.
		assertEquals(3, ((ViewPager) go.findViewById(R.id.view_pager)).getCurrentItem());
	}

	@Test
	public void photosNotYetUploadedStayInTheAlbumForTheNextVisit() throws Exception {
		JSONObject me = Session.signIn(app(), "13410000055", "相册戊");
		String[] ids = startTrip(me.getString("token"), "喀纳斯相册");
		Activity travel = openMyTravel(me.getString("token"), ids[1]);
		Activity album = albumOfTravel(travel);
		GridView day1 = dayGrid(album, 0);
		day1.performItemClick(day1.getChildAt(0), 0, 0);
		next();
		ShadowActivity.IntentForResult pick = shadowOf(album).getNextStartedActivityForResult();
		Uri photo = galleryPhoto("kanas.png", 60, 40);
		shadowOf(album).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
		// The album is left before uploading; the photo must be kept for the next visit.
		album.findViewById(R.id.action_back).performClick();
		// Destroyed by hand as the system would after back; tearDown skips it.
		screens.get(screens.size() - 1).pause().stop().destroy();

		album = albumOfTravel(travel);
		day1 = dayGrid(album, 0);
		// The add cell and the photo not yet uploaded.
		assertEquals(2, day1.getChildCount());
		day1.performItemClick(day1.getChildAt(1), 1, 1);
		Activity viewer = next();
		assertEquals("1/1", ((TextView) viewer.findViewById(R.id.viewpager_index)).getText().toString());
		// The viewer shows the photo as the only one of day 1.
		assertEquals("第1天", ((TextView) viewer.findViewById(R.id.viewpager_title)).getText().toString());
	}
}
