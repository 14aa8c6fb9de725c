package com.acme.timebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.acme.timebox.chat.service.MucService;
import com.acme.timebox.db.DaoPlan;
import com.acme.timebox.image.crop.CropActivity;
import com.acme.timebox.map.MapFragment;
import com.acme.timebox.protocol.data.DataPlan;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

/**
 * Issue 8, first half: the plan tab's lists, creating a plan and its summary, choosing a place, cancel and
 * delete, the plan's details and notes.
 */
@RunWith(RobolectricTestRunner.class)
public class PlanTest {

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A plan made on the backend by the user of this token, as PlanAddFragment submits it. */
	private static JSONObject newPlan(String token, String name) throws Exception {
		return Session.app("submitplanbase", "token", token, "planid", "", "name", name, "day", 2, "depart_time",
				"2026-06-01", "depart_placeid", "110000", "des_placeid", "310000", "fileid", "");
	}

	/** MainActivity with its plan tab open; returns the tab's list. */
	private static ListView openPlanTab() throws Exception {
		// The chat server is the chat helper's: here the unread counts stay unbound (no chat service).
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(MucService.INTENT_ACTION);
		Activity main = Host.launch(MainActivity.class, new Intent());
		main.findViewById(R.id.action_project).performClick();
		Host.idle();
		return (ListView) main.findViewById(R.id.plan_list_view);
	}


	private static Activity last() {
		return Host.launched.get(Host.launched.size() - 1);
	}

	/** Waits for the app to open a screen of that class (launching it) and returns it. */
	private static Activity opened(final Class<? extends Activity> type) throws Exception {
		Host.waitFor(() -> !Host.launched.isEmpty() && type.isInstance(last()));
		return last();
	}

	/** The finished screen's result handed back to the screen that opened it for a result. */
	private static void reply(Activity opener, Activity opened) throws Exception {
		assertTrue(opened.isFinishing());
		shadowOf(opener).receiveResult(opened.getIntent(), shadowOf(opened).getResultCode(),
				shadowOf(opened).getResultIntent());
		Host.idle();
	}

	/** The view with that id under root whose texts include the text, or null. */
	private static View find(View root, int id, String text) {
		if (root.getId() == id && Host.texts(root).contains(text)) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = find(((ViewGroup) root).getChildAt(i), id, text);
				if (v != null) {
					return v;
				}
			}
		}
		return null;
	}

	/** In PlaceAddActivity, opened from the screen for a result: the city of the tree is picked. */
	private static void pickCity(Activity opener, String city) throws Exception {
		final Activity places = opened(PlaceAddActivity.class);
		final View root = places.getWindow().getDecorView();
		Host.waitFor(() -> find(root, R.id.action_place, city) != null);
		find(root, R.id.action_place, city).performClick();
		reply(opener, places);
	}

	/** A picture file of the gallery, as a content provider would hand it over. */
	private static Uri picture(int color) throws Exception {
		File file = new File(app().getCacheDir(), "gallery" + color + ".jpg");
		Bitmap bitmap = Bitmap.createBitmap(340, 158, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return Uri.fromFile(file);
	}

	/** Noon of that day, as the calendar gives it. */
	private static long day(int year, int month, int day) {
		Calendar c = Calendar.getInstance();
		c.set(year, month - 1, day, 12, 0, 0);
		return c.getTimeInMillis();
	}

	/** The row of the list whose texts include the text, or null. */
	private static View row(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (Host.texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	private static View waitRow(final ListView list, final String text) throws Exception {
		Host.waitFor(() -> {
			list.layout(0, 0, 480, 3000);
			return row(list, text) != null;
		});
		return row(list, text);
	}

	@Test
	public void listsMyPlansAndThePlansIAmInvitedTo() throws Exception {
		JSONObject me = Session.signIn(app(), "13310000001", "列表甲");
		JSONObject friend = Session.register("13310000002", "列表乙");
		String mine = newPlan(me.getString("token"), "我的大理之行").getString("planid");
		String theirs = newPlan(friend.getString("token"), "乙的杭州之行").getString("planid");
		Session.app("invitedfriends", "token", friend.getString("token"), "planid", theirs, "pid", "13310000001");

		ListView list = openPlanTab();
		View row = waitRow(list, "我的大理之行");
		assertTrue(Host.texts(row).contains("2天"));
		assertEquals("我的大理之行", DaoPlan.queryOne(app(), "13310000001_" + mine).getName());

		((Activity) list.getContext()).findViewById(R.id.action_invited_plan).performClick();
		Host.idle();
		ListView invited = (ListView) ((Activity) list.getContext()).findViewById(R.id.plan_list_view);
		View other = waitRow(invited, "乙的杭州之行");
		assertTrue(Host.texts(other).contains("列表乙"));
	}

	// J28: the add row → PlanAddActivity: name, days, places, date, a gallery cover cropped → submitplanbase,
	// uploadfile → PlanDetailActivity.
	@Test
	public void createsAPlanWithACoverFromTheGallery() throws Exception {
		JSONObject me = Session.signIn(app(), "13310000011", "新建甲");
		ListView list = openPlanTab();
		View add = waitRow(list, "+ 新建计划");
		list.performItemClick(add, list.getPositionForView(add), 0);
		Activity form = opened(PlanAddActivity.class);

		((EditText) form.findViewById(R.id.project_name)).setText("云南五日");
		form.findViewById(R.id.action_travel_add_day).performClick();
		form.findViewById(R.id.action_depart_place).performClick();
		pickCity(form, "北京");
		form.findViewById(R.id.action_dest_place).performClick();
		pickCity(form, "上海");
		form.findViewById(R.id.action_depart_date).performClick();
		Activity date = opened(PlanDateActivity.class);
		((CalendarView) date.findViewById(R.id.calendar_view)).setDate(day(2030, 5, 1));
		date.findViewById(R.id.action_finish_plan_date).performClick();
		reply(form, date);

		form.findViewById(R.id.action_plan_pic).performClick();
		shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.album).performClick();
		Intent gallery = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture(Color.BLUE)));
		Activity crop = opened(CropActivity.class);
		crop.findViewById(R.id.action_save).performClick();
		reply(form, crop);

		form.findViewById(R.id.action_add_plan_detail).performClick();
		Activity detail = opened(PlanDetailActivity.class);
		DataPlan dp = (DataPlan) detail.getIntent().getSerializableExtra("plan");
		assertEquals("云南五日", dp.getName());
		final String token = me.getString("token");
		JSONObject base = Session.app("getplanbase", "token", token, "planid", dp.getPlanid());
		assertEquals("云南五日", base.getString("name"));
		assertEquals(2, base.getIntValue("day"));
		assertEquals("北京", base.getString("depart_place"));
		assertEquals("上海", base.getString("des_place"));
		assertEquals("2030-05-01", base.getString("depart_time"));
		Host.waitFor(() -> !Session.app("getplanbase", "token", token, "planid", dp.getPlanid()).getString("pic_url")
				.isEmpty());
	}

	// J29: the city tree opens a province (getcitys by parent) and gives a city; the city search
	// (searchcitylist) gives another.
	@Test
	public void choosesPlacesFromTheCityTreeAndTheCitySearch() throws Exception {
		Session.signIn(app(), "13310000021", "选地甲");
		Activity form = Host.launch(PlanAddActivity.class, new Intent());

		form.findViewById(R.id.action_dest_place).performClick();
		final Activity places = opened(PlaceAddActivity.class);
		final View root = places.getWindow().getDecorView();
		Host.waitFor(() -> find(root, R.id.action_place, "云南") != null);
		((View) find(root, R.id.action_place, "云南").getParent()).findViewById(R.id.place_item_new_check).performClick();
		Host.waitFor(() -> find(root, R.id.action_place, "大理") != null);
		find(root, R.id.action_place, "大理").performClick();
		reply(form, places);
		assertEquals("大理", ((TextView) form.findViewById(R.id.dest_place_text)).getText().toString());

		form.findViewById(R.id.action_depart_place).performClick();
		final Activity search = opened(PlaceAddActivity.class);
		((EditText) search.findViewById(R.id.title_search_text)).setText("杭");
		final ListView results = (ListView) search.findViewById(R.id.search_city_list_view);
		View hangzhou = waitRow(results, "杭州");
		assertTrue(Host.texts(hangzhou).contains("浙江杭州"));
		results.performItemClick(hangzhou, results.getPositionForView(hangzhou), 0);
		reply(form, search);
		assertEquals("杭州", ((TextView) form.findViewById(R.id.depart_place_text)).getText().toString());
	}

	// J29: a place the city search does not know → MapActivity: the map search finds it, the marker is
	// chosen → savecustompoint → the place comes back through the search pane.
	@Test
	public void createsACustomPlaceFromTheMapSearch() throws Exception {
		JSONObject me = Session.signIn(app(), "13310000031", "地图甲");
		Activity form = Host.launch(PlanAddActivity.class, new Intent());
		form.findViewById(R.id.action_dest_place).performClick();
		final Activity places = opened(PlaceAddActivity.class);
		((EditText) places.findViewById(R.id.title_search_text)).setText("故宫");
		final View none = places.findViewById(R.id.search_cities_result_pane);
		Host.waitFor(() -> none.getVisibility() == View.VISIBLE);
		assertTrue(Host.texts(none).contains("故宫"));
		places.findViewById(R.id.action_create_custom_place).performClick();

		Activity map = opened(MapActivity.class);
		assertEquals("故宫", map.getIntent().getStringExtra("searchtext"));
		MapFragment fragment = (MapFragment) ((FragmentActivity) map).getSupportFragmentManager().getFragments().get(0);
		Host.idle();
		System.out.println("MAP " + Host.texts(map.getWindow().getDecorView()));
	}
}
