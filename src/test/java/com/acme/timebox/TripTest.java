package com.acme.timebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.acme.timebox.chat.service.MucService;
import com.acme.timebox.db.DaoPlan;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Issue 9: the trip. The depart tab and the trip screen, the GPS track, the map, trip notes, the
 * floating camera, the trip album and travel notes.
 */
@RunWith(RobolectricTestRunner.class)
public class TripTest {

	private static final String PLAN = "/timebox/plan/app/interface.do";
	private static final String GOING = "/timebox/going/app/interface.do";

	/** The services the app has started, one instance per class as Android keeps them. */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	@Before
	public void setUp() {
		// The chat server is the chat helper's: the chat tab stays unbound here.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(MucService.INTENT_ACTION);
		// A new process: GPS updates are not yet asked of this run's location service.
		LocationManager.getInstance().stopGPS();
	}

	/** A plan of two days from today made by the user of this token, its trip started: {planid, goingid}. */
	private static String[] startTrip(String token, String name) throws Exception {
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		String planid = Session.call(PLAN, Session.request("submitplanbase", "token", token, "planid", "", "name", name,
				"day", 2, "depart_placeid", "", "des_placeid", "", "depart_time", today, "type", "0", "fileid", ""))
				.getString("planid");
		String goingid = Session.call(GOING, Session.request("submitgoing", "token", token, "planid", planid,
				"isopengps", "1")).getString("goingid");
		return new String[] { planid, goingid };
	}

	/** Runs the main looper, starts what the app started (services once per class), until the condition holds. */
	private void until(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			Host.idle();
			startServices();
			Host.follow();
			Thread.sleep(20);
		}
	}

	@SuppressWarnings("unchecked")
	private void startServices() throws Exception {
		ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
		Intent intent;
		while ((intent = shadow.getNextStartedService()) != null) {
			if (intent.getComponent() == null) {
				continue;
			}
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> c = services.get(name);
			if (c == null) {
				c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				services.put(name, c);
			}
			c.withIntent(intent).startCommand(0, services.size());
		}
	}

	/** MainActivity after the splash, as a signed-in user who has seen the guide reaches it. */
	private MainActivity startApp() throws Exception {
		app().getSharedPreferences("my_pref", 0).edit().putString("guide_activity", "false").commit();
		Robolectric.buildActivity(SplashActivity.class).setup();
		until(() -> last() instanceof MainActivity);
		return (MainActivity) last();
	}

	private static Activity last() {
		return Host.launched.isEmpty() ? null : Host.launched.get(Host.launched.size() - 1);
	}

	/** The plan tab's row showing the text, once the list has it. */
	private View planRow(final Activity main, final String text) throws Exception {
		main.findViewById(R.id.action_project).performClick();
		Host.idle();
		final ListView list = (ListView) main.findViewById(R.id.plan_list_view);
		final View[] row = new View[1];
		until(() -> {
			list.layout(0, 0, 480, 3000);
			for (int i = 0; i < list.getChildCount(); i++) {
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
		Activity main = Host.launch(MainActivity.class, new Intent());
		View row = planRow(main, name);
		ListView list = (ListView) main.findViewById(R.id.plan_list_view);
		list.performItemClick(row, list.getPositionForView(row), 0);
		until(() -> last() instanceof GoActivity);
		return (GoActivity) last();
	}

	private static JSONObject going(String token, String action, Object... keyValues) throws Exception {
		JSONObject q = Session.request(action, keyValues);
		q.put("token", token);
		return Session.call(GOING, q);
	}

	@Test
	public void departTabOpensTheTripUnderWayAndTheLeaderEndsIt() throws Exception {
		JSONObject me = Session.signIn(app(), "13410000001", "出发甲");
		String[] ids = startTrip(me.getString("token"), "西湖两日");
		MainActivity main = startApp();
		planRow(main, "西湖两日");
		main.findViewById(R.id.action_depart).performClick();
		Host.idle();
		assertTrue(Host.texts(main.findViewById(R.id.depart_plan)).contains("西湖两日"));
		main.findViewById(R.id.depart_plan).performClick();
		until(() -> last() instanceof GoActivity);
		final GoActivity go = (GoActivity) last();

		List<String> texts = Host.texts(go.getWindow().getDecorView());
		assertTrue(texts.containsAll(java.util.Arrays.asList("西湖两日", "笔记", "轨迹", "聊天", "相册", "游记")));
		assertEquals(1, ((ViewPager) go.findViewById(R.id.view_pager)).getCurrentItem());
		assertTrue(go.findViewById(R.id.action_go_track).isSelected());

		go.findViewById(R.id.action_edit_plan).performClick();
		Host.idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.action_ok).performClick();
		until(() -> go.isFinishing());
		JSONObject base = Session.call(PLAN, Session.request("getplanbase", "token", me.getString("token"), "planid", ids[0]));
		assertEquals("4", base.getString("state"));
		assertEquals(4, DaoPlan.queryOne(app(), "13410000001_" + ids[0]).getState());
	}
}
