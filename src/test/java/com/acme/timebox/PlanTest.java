package com.acme.timebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.acme.timebox.chat.service.MucService;
import com.acme.timebox.db.DaoPlan;
import com.acme.timebox.db.PlanPicManager;
import com.acme.timebox.image.crop.CameraActivity;
import com.acme.timebox.image.crop.CropActivity;
import com.acme.timebox.image.util.NotePadActivity;
import com.acme.timebox.map.MapFragment;
import com.acme.timebox.net.NetConfig;
import com.acme.timebox.protocol.data.DataCity;
import com.acme.timebox.protocol.data.DataPlan;
import com.acme.timebox.utils.UserInfo;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.SupportMapFragment;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Random;

/**
 * The plan tab's lists, creating a plan and its summary, choosing a place, cancel and
 * delete, the plan's details and notes.
 */
@RunWith(RobolectricTestRunner.class)
public class PlanTest {

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Only the screens of this test count. */
	@Before
	public void forgetEarlierScreens() {
		Host.launched.clear();
	}

	/** A plan made on the backend by the user of this token, as PlanAddFragment submits it. */
	private static JSONObject newPlan(String token, String name) throws Exception {
		return Session.app("submitplanbase", "token", token, "planid", "", "name", name, "day", 2, "depart_time",
				"2026-06-01", "depart_placeid", "110000", "des_placeid", "310000", "fileid", "");
	}

	private static int invitedCount(JSONObject user) throws Exception {
		return Session.app("getplanlist", "token", user.getString("token"), "type", 1).getIntValue("totalcount");
	}

	/** MainActivity with its plan tab open; returns the tab's list. */
	private static ListView openPlanTab() throws Exception {
		// The chat server is the chat helper's: here the unread counts stay unbound (no chat service).
		shadowOf(app()).declareActionUnbindable(MucService.INTENT_ACTION);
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

	/** A photo of the gallery (noise: its cover takes more than one upload slice), as a file Uri. */
	private static Uri picture(int seed) throws Exception {
		File file = new File(app().getCacheDir(), "gallery" + seed + ".jpg");
		Random random = new Random(seed);
		int[] pixels = new int[340 * 158];
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = 0xff000000 | random.nextInt(0x1000000);
		}
		Bitmap bitmap = Bitmap.createBitmap(pixels, 340, 158, Bitmap.Config.ARGB_8888);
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

	/** A long press on the list's row, as the list reports it. */
	private static void longPress(ListView list, View row) {
		list.getOnItemLongClickListener().onItemLongClick(list, row, list.getPositionForView(row), 0);
		Host.idle();
	}

	private static View latestDialog() {
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/** The plan's detail screen, opened from its row of the plan tab, with its days shown. */
	private static Activity openDetail(String name, final int days) throws Exception {
		ListView list = openPlanTab();
		View row = waitRow(list, name);
		list.performItemClick(row, list.getPositionForView(row), 0);
		final Activity detail = opened(PlanDetailActivity.class);
		Host.waitFor(() -> ((ViewGroup) detail.findViewById(R.id.day_body)).getChildCount() == days
				&& detail.findViewById(R.id.wait_view).getVisibility() == View.GONE);
		return detail;
	}

	/** A note file's bytes sent to the backend in one slice, as the app's uploader sends them. */
	private static void upload(String token, String fileid, String name, byte[] data) throws Exception {
		byte[] head = Session.request("uploadfile", "token", token, "fileid", fileid, "filename", name, "ownertype", 1,
				"filesize", data.length, "datasize", 8192, "slices", 1, "sliceno", 0).toJSONString().getBytes("UTF-8");
		HttpURLConnection c = (HttpURLConnection) new URL(NetConfig.HOST + "/timebox/file/app/uploadfiles.do")
				.openConnection();
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("extra-length", String.valueOf(head.length));
		c.getOutputStream().write(head);
		c.getOutputStream().write(data);
		assertEquals(200, c.getResponseCode());
	}

	/** The file of that name somewhere under the folder, or null. */
	private static File findFile(File dir, String name) {
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			File f = files[i].isDirectory() ? findFile(files[i], name) : files[i];
			if (f != null && f.getName().equals(name)) {
				return f;
			}
		}
		return null;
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

	// The plan tab lists my plans (getplanlist type 0, kept in the local store) and, on its other tab,
	// the plans I am invited to (type 1).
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

	// The add row → PlanAddActivity: name, days, places, date, a gallery cover cropped → submitplanbase,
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
		shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture(1)));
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

	// The city tree opens a province (getcitys by parent) and gives a city; the city search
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

		// a search the user leaves before it answers: the answer finds no screen to show it in
		ActivityController<PlaceAddActivity> left = Robolectric.buildActivity(PlaceAddActivity.class, new Intent()).setup();
		((EditText) left.get().findViewById(R.id.title_search_text)).setText("杭");
		left.pause().stop().destroy();
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			Host.idle();
		}
	}

	// A place the city search does not know → MapActivity: the map search finds it, the marker is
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
		final AMap amap = ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map)).getMap();
		Host.waitFor(() -> amap.getMapScreenMarkers().size() > 0);
		Marker marker = amap.getMapScreenMarkers().get(0);
		assertEquals("故宫博物院", marker.getTitle());
		fragment.onMarkerClick(marker);
		map.findViewById(R.id.action_finish).performClick();
		Host.waitFor(() -> map.isFinishing());
		assertEquals(1, shadowOf(map).getResultIntent().getIntExtra("type", 0));
		reply(places, map);

		places.findViewById(R.id.action_ok).performClick();
		reply(form, places);
		assertEquals("故宫", ((TextView) form.findViewById(R.id.dest_place_text)).getText().toString());
		DataCity chosen = (DataCity) shadowOf(places).getResultIntent().getSerializableExtra("datacity");
		JSONObject saved = Session.app("searchcitylist", "token", me.getString("token"), "searchtext", "故宫博物院")
				.getJSONArray("cities").getJSONObject(0);
		assertEquals(chosen.getCityid(), saved.getString("cityid"));
		assertEquals(116.397155, saved.getDoubleValue("gdgps_x"), 1e-6);
		assertEquals(39.916345, saved.getDoubleValue("gdgps_y"), 1e-6);
	}

	// A long press on the map is reverse geocoded into a point, saved as the custom place (type 2).
	@Test
	public void createsACustomPlaceByALongPressOnTheMap() throws Exception {
		JSONObject me = Session.signIn(app(), "13310000041", "长按甲");
		Intent intent = new Intent().putExtra("searchtext", "湖边营地").putExtra("searchtype", "").putExtra("pointtype", 5);
		final Activity map = Host.launch(MapActivity.class, intent);
		MapFragment fragment = (MapFragment) ((FragmentActivity) map).getSupportFragmentManager().getFragments().get(0);
		Host.idle();
		fragment.onMapLongClick(new LatLng(30.2313, 120.1488));
		Host.idle();
		map.findViewById(R.id.action_finish).performClick();
		Host.waitFor(() -> map.isFinishing());

		Intent result = shadowOf(map).getResultIntent();
		assertEquals(2, result.getIntExtra("type", 0));
		DataCity dc = (DataCity) result.getSerializableExtra("datacity");
		assertEquals("湖边营地", dc.getCityname());
		JSONObject saved = Session.app("searchcitylist", "token", me.getString("token"), "searchtext", "南山路15号")
				.getJSONArray("cities").getJSONObject(0);
		assertEquals(dc.getCityid(), saved.getString("cityid"));
		assertEquals("浙江省杭州市西湖区南山路15号", saved.getString("cityname"));
		assertEquals(120.1488, saved.getDoubleValue("gdgps_x"), 1e-6);
	}

	// Refusals: a plan with no name is not submitted; when the cover's upload is refused (the session
	// ran out after the plan was sent), no further slice is sent and the cover is not reported uploaded.
	@Test
	public void refusesAPlanWithoutANameAndStopsARefusedCoverUpload() throws Exception {
		final JSONObject me = Session.signIn(app(), "13310000051", "拒绝甲");
		openPlanTab();
		Activity form = Host.launch(PlanAddActivity.class, new Intent());
		form.findViewById(R.id.action_depart_place).performClick();
		pickCity(form, "北京");
		form.findViewById(R.id.action_dest_place).performClick();
		pickCity(form, "上海");
		form.findViewById(R.id.action_depart_date).performClick();
		Activity date = opened(PlanDateActivity.class);
		((CalendarView) date.findViewById(R.id.calendar_view)).setDate(day(2030, 6, 1));
		date.findViewById(R.id.action_finish_plan_date).performClick();
		reply(form, date);

		form.findViewById(R.id.action_add_plan_detail).performClick();
		Host.idle();
		assertEquals("计划名称不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals("0", Session.app("getplanlist", "token", me.getString("token"), "type", 0).getString("totalcount"));

		((EditText) form.findViewById(R.id.project_name)).setText("封面没传上");
		form.findViewById(R.id.action_plan_pic).performClick();
		shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.album).performClick();
		shadowOf(form).receiveResult(shadowOf(app()).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(picture(4)));
		Activity crop = opened(CropActivity.class);
		crop.findViewById(R.id.action_save).performClick();
		reply(form, crop);
		form.findViewById(R.id.action_add_plan_detail).performClick();
		UserInfo.setToken(app(), "expired");
		final Activity[] detail = new Activity[1];
		Host.waitFor(() -> {
			for (Activity a : Host.launched) {
				detail[0] = a instanceof PlanDetailActivity ? a : detail[0];
			}
			return detail[0] != null;
		});
		DataPlan dp = (DataPlan) detail[0].getIntent().getSerializableExtra("plan");
		assertTrue(new File(dp.getLocalplanpic()).length() > 8192);
		for (int i = 0; i < 10; i++) {
			Host.idle();
			Thread.sleep(50);
		}
		assertNotEquals("上传封面完成", ShadowToast.getTextOfLatestToast());
		JSONObject base = Session.app("getplanbase", "token", me.getString("token"), "planid", dp.getPlanid());
		assertEquals("封面没传上", base.getString("name"));
		assertEquals("", base.getString("pic_url"));
	}

	// The leader's row → summary (PlanAddActivity "plan"): name, days and a cover from the camera are
	// changed → submitplanbase on the same plan, uploadfile.
	@Test
	public void leaderEditsThePlanSummaryWithACameraCover() throws Exception {
		JSONObject me = Session.signIn(app(), "13310000061", "编辑甲");
		final String token = me.getString("token");
		final String planid = newPlan(token, "旧名字").getString("planid");
		waitRow(openPlanTab(), "旧名字").findViewById(R.id.action_summary).performClick();
		Activity form = opened(PlanAddActivity.class);
		assertTrue(Host.texts(form.getWindow().getDecorView()).contains("编辑计划"));
		assertEquals("2", ((EditText) form.findViewById(R.id.travel_day)).getText().toString());

		((EditText) form.findViewById(R.id.project_name)).setText("新名字");
		form.findViewById(R.id.action_travel_sub_day).performClick();
		form.findViewById(R.id.body_update_fc).performClick();
		shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.camera).performClick();
		Intent camera = shadowOf(app()).getNextStartedActivity();
		assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
		shadowOf(form).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(picture(2)));
		Activity crop = opened(CropActivity.class);
		crop.findViewById(R.id.action_save).performClick();
		reply(form, crop);

		form.findViewById(R.id.action_add_plan_detail).performClick();
		assertEquals(planid, ((DataPlan) opened(PlanDetailActivity.class).getIntent().getSerializableExtra("plan"))
				.getPlanid());
		JSONObject base = Session.app("getplanbase", "token", token, "planid", planid);
		assertEquals("新名字", base.getString("name"));
		assertEquals(1, base.getIntValue("day"));
		Host.waitFor(() -> !Session.app("getplanbase", "token", token, "planid", planid).getString("pic_url").isEmpty());
	}

	// An invited member's summary is shown read-only: nothing can be changed or saved.
	@Test
	public void memberSeesThePlanSummaryReadOnly() throws Exception {
		Session.signIn(app(), "13310000071", "查看甲");
		JSONObject leader = Session.register("13310000072", "查看乙");
		String planid = newPlan(leader.getString("token"), "乙的计划").getString("planid");
		Session.app("invitedfriends", "token", leader.getString("token"), "planid", planid, "pid", "13310000071");
		ListView list = openPlanTab();
		((Activity) list.getContext()).findViewById(R.id.action_invited_plan).performClick();
		Host.idle();
		list = (ListView) ((Activity) list.getContext()).findViewById(R.id.plan_list_view);
		waitRow(list, "乙的计划").findViewById(R.id.action_summary).performClick();

		Activity form = opened(PlanAddActivity.class);
		assertTrue(Host.texts(form.getWindow().getDecorView()).contains("查看计划"));
		assertEquals("乙的计划", ((EditText) form.findViewById(R.id.project_name)).getText().toString());
		assertFalse(form.findViewById(R.id.project_name).isEnabled());
		assertFalse(form.findViewById(R.id.action_depart_place).isEnabled());
		assertFalse(form.findViewById(R.id.action_plan_pic).isEnabled());
		assertEquals(View.INVISIBLE, form.findViewById(R.id.action_add_plan_detail).getVisibility());
		assertEquals(View.INVISIBLE, form.findViewById(R.id.action_edit_plan).getVisibility());
	}

	// The leader cancels a recruiting plan from the row's menu (long press) and another from its
	// summary's menu → cancelplan: the invited friend is no longer in either.
	@Test
	public void leaderCancelsPlansFromTheListMenuAndFromTheSummary() throws Exception {
		JSONObject me = Session.signIn(app(), "13310000081", "取消甲");
		final JSONObject friend = Session.register("13310000082", "取消乙");
		for (String name : new String[] {"取消一", "取消二"}) {
			String planid = newPlan(me.getString("token"), name).getString("planid");
			Session.app("invitedfriends", "token", me.getString("token"), "planid", planid, "pid", "13310000082");
		}
		final ListView list = openPlanTab();
		longPress(list, waitRow(list, "取消一"));
		assertTrue(Host.texts(latestDialog()).contains("取消一"));
		latestDialog().findViewById(R.id.action_cancel_plan).performClick();
		Host.waitFor(() -> invitedCount(friend) == 1);

		waitRow(list, "取消二").findViewById(R.id.action_summary).performClick();
		final Activity form = opened(PlanAddActivity.class);
		form.findViewById(R.id.action_edit_plan).performClick();
		assertEquals(View.VISIBLE, form.findViewById(R.id.menu_list).getVisibility());
		form.findViewById(R.id.action_cancel_plan).performClick();
		assertTrue(form.isFinishing());
		Host.waitFor(() -> invitedCount(friend) == 0);
	}

	// The leader deletes a plan from the row's menu → deleteplan: the row, the local copy and the
	// plan's notes folder are gone, and so is the plan on the backend.
	@Test
	public void leaderDeletesAPlanFromTheListMenu() throws Exception {
		final JSONObject me = Session.signIn(app(), "13310000091", "删除甲");
		final String planid = newPlan(me.getString("token"), "要删的计划").getString("planid");
		final ListView list = openPlanTab();
		View row = waitRow(list, "要删的计划");
		File notes = new File(PlanPicManager.getInstance().newPlanDir(planid), "1/editor.txt");
		notes.getParentFile().mkdirs();
		notes.createNewFile();

		longPress(list, row);
		latestDialog().findViewById(R.id.action_delete_plan).performClick();
		Host.waitFor(() -> row(list, "要删的计划") == null);
		assertEquals("1", Session.app("getplanbase", "token", me.getString("token"), "planid", planid).getString("status"));
		assertNull(DaoPlan.queryOne(app(), "13310000091_" + planid));
		assertFalse(notes.getParentFile().getParentFile().exists());
	}

	// The leader deletes a plan from its summary's menu (confirmed) → deleteplan; the local copy and
	// the notes folder are removed and the summary closes.
	@Test
	public void leaderDeletesAPlanFromItsSummary() throws Exception {
		final JSONObject me = Session.signIn(app(), "13310000101", "删除乙");
		final String planid = newPlan(me.getString("token"), "摘要里删").getString("planid");
		waitRow(openPlanTab(), "摘要里删").findViewById(R.id.action_summary).performClick();
		final Activity form = opened(PlanAddActivity.class);
		File notes = new File(PlanPicManager.getInstance().newPlanDir(planid), "1/editor.txt");
		notes.getParentFile().mkdirs();
		notes.createNewFile();

		form.findViewById(R.id.action_edit_plan).performClick();
		form.findViewById(R.id.action_delete_plan).performClick();
		Host.idle();
		assertTrue(Host.texts(latestDialog()).contains("确认删除计划？"));
		latestDialog().findViewById(R.id.action_ok).performClick();
		Host.waitFor(() -> form.isFinishing());
		assertEquals("1", Session.app("getplanbase", "token", me.getString("token"), "planid", planid).getString("status"));
		assertNull(DaoPlan.queryOne(app(), "13310000101_" + planid));
		assertFalse(notes.getParentFile().getParentFile().exists());
	}

	// The leader writes day 1's public note with a picture in NotePadActivity → savenote, uploadfile;
	// the day shows the note.
	@Test
	public void leaderWritesADayNoteWithAPicture() throws Exception {
		JSONObject me = Session.signIn(app(), "13310000111", "笔记甲");
		String planid = newPlan(me.getString("token"), "写笔记的计划").getString("planid");
		Activity detail = openDetail("写笔记的计划", 2);
		View day1 = ((ViewGroup) detail.findViewById(R.id.day_body)).getChildAt(0);
		day1.findViewById(R.id.action_today_preview).performClick();

		Activity pad = opened(NotePadActivity.class);
		String text = "先去古城，沿着老街一路走到江边，看屯溪老街的日落，晚上在河边的小店吃臭鳜鱼和毛豆腐，第二天一早坐车去黄山，从云谷寺上山，在山顶住一晚看日出。";
		((EditText) pad.findViewById(R.id.note_pad)).setText(text);
		pad.findViewById(R.id.action_insert_pic).performClick();
		Intent gallery = shadowOf(app()).getNextStartedActivity();
		shadowOf(pad).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture(3)));
		pad.findViewById(R.id.action_save).performClick();
		reply(detail, pad);

		final TextView shown = (TextView) day1.findViewById(R.id.tody_preview_text);
		// The short text is the note's first 60 characters of plain text.
		Host.waitFor(() -> shown.getText().toString().equals(text.substring(0, 60) + "…"));
		JSONObject note = Session.app("getplandetail", "token", me.getString("token"), "planid", planid)
				.getJSONArray("days").getJSONObject(0).getJSONArray("notes").getJSONObject(0);
		assertEquals("1", note.getString("files_count"));
		final String token = me.getString("token"), noteid = note.getString("note_id");
		Host.waitFor(() -> Session.app("getnote", "token", token, "note_id", noteid).getJSONArray("files").size() == 1);
		JSONObject saved = Session.app("getnote", "token", token, "note_id", noteid);
		assertTrue(Html.fromHtml(saved.getString("note_info")).toString().contains(text));
		assertTrue(saved.getString("note_info").contains("img/" + saved.getJSONArray("files").getJSONObject(0)
				.getString("filename")));
	}

	// A day with only a private note: its public note is written as a note of its own, and the private
	// note keeps its text.
	@Test
	public void aDayPublicNoteLeavesTheDayPrivateNoteAlone() throws Exception {
		JSONObject me = Session.signIn(app(), "13310000151", "私记甲");
		String token = me.getString("token");
		String planid = newPlan(token, "有私记的计划").getString("planid");
		String dayid = Session.app("getplandetail", "token", token, "planid", planid).getJSONArray("days")
				.getJSONObject(0).getString("day_id");
		String privateid = Session.app("savenote", "token", token, "note_id", "", "note_version", "0", "owner_id",
				dayid, "owner_type", 1, "note_type", 1, "note_info", "<p>只给自己看</p>", "files", new JSONArray())
				.getString("note_id");
		Activity detail = openDetail("有私记的计划", 2);
		View day1 = ((ViewGroup) detail.findViewById(R.id.day_body)).getChildAt(0);
		assertEquals("只给自己看", ((TextView) day1.findViewById(R.id.today_private_text)).getText().toString());
		day1.findViewById(R.id.action_today_preview).performClick();

		Activity pad = opened(NotePadActivity.class);
		((EditText) pad.findViewById(R.id.note_pad)).setText("大家都能看");
		pad.findViewById(R.id.action_save).performClick();
		reply(detail, pad);
		final TextView shown = (TextView) day1.findViewById(R.id.tody_preview_text);
		Host.waitFor(() -> shown.getText().toString().equals("大家都能看"));
		assertEquals("<p>只给自己看</p>", Session.app("getnote", "token", token, "note_id", privateid).getString("note_info"));
		assertEquals(2, Session.app("getplandetail", "token", token, "planid", planid).getJSONArray("days")
				.getJSONObject(0).getJSONArray("notes").size());
	}

	// The plan's details (getplandetail: the plan's notes and its days, each with its notes) and the
	// notes themselves (getnote, with their files downloaded) are shown on the detail screen.
	@Test
	public void showsThePlanDetailsWithTheirNotesAndDownloadsTheirFiles() throws Exception {
		// The user id is part of the notes' folder path: this user's id contains the id of the plan to come
		// (ids are counted: a plan of 2 days and its cover take 4).
		JSONObject helper = Session.register("13310000122", "读笔记乙");
		int next = newPlan(helper.getString("token"), "占位").getIntValue("planid") + 4;
		JSONObject me = Session.signIn(app(), String.format("13300%06d", next), "读笔记甲");
		String token = me.getString("token");
		String planid = newPlan(token, "读笔记的计划").getString("planid");
		assertEquals(String.valueOf(next), planid);
		String dayid = Session.app("getplandetail", "token", token, "planid", planid).getJSONArray("days")
				.getJSONObject(0).getString("day_id");
		JSONArray files = new JSONArray();
		JSONObject file = new JSONObject();
		file.put("fileid", "");
		file.put("filename", "map.jpg");
		files.add(file);
		JSONObject overview = Session.app("savenote", "token", token, "note_id", "", "note_version", "0", "owner_id",
				planid, "owner_type", 0, "note_type", 0, "note_info", "<p>总览：先去大理</p><img src=\"img/map.jpg\">",
				"files", files);
		byte[] bytes = "一张地图的字节".getBytes("UTF-8");
		upload(token, overview.getJSONArray("files").getJSONObject(0).getString("fileid"), "map.jpg", bytes);
		Session.app("savenote", "token", token, "note_id", "", "note_version", "0", "owner_id", dayid, "owner_type", 1,
				"note_type", 0, "note_info", "<p>第一天：古城</p>", "files", new JSONArray());

		Activity detail = openDetail("读笔记的计划", 2);
		assertEquals("总览：先去大理", ((TextView) detail.findViewById(R.id.plan_pandect_text)).getText().toString());
		View day1 = ((ViewGroup) detail.findViewById(R.id.day_body)).getChildAt(0);
		assertEquals("第一天：古城", ((TextView) day1.findViewById(R.id.tody_preview_text)).getText().toString());
		File map = findFile(new File(PlanPicManager.getInstance().getNotePath(), planid), "map.jpg");
		assertNotNull(map);
		assertEquals("img", map.getParentFile().getName());
		assertEquals("一张地图的字节", new String(java.nio.file.Files.readAllBytes(map.toPath()), "UTF-8"));
	}

	// Pages of 5 plans: the footer loads the next page; coming back to the tab loads every page again.
	@Test
	public void loadsMorePlansAndReloadsAllOfThemOnReturn() throws Exception {
		JSONObject me = Session.signIn(app(), "13310000131", "分页甲");
		for (int i = 1; i <= 7; i++) {
			newPlan(me.getString("token"), "分页" + i);
		}
		shadowOf(app()).declareActionUnbindable(MucService.INTENT_ACTION);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
		c.get().findViewById(R.id.action_project).performClick();
		Host.idle();
		final ListView list = (ListView) c.get().findViewById(R.id.plan_list_view);
		waitRow(list, "分页3");
		assertNull(row(list, "分页2"));
		View footer = list.findViewById(R.id.xlistview_footer_hint);
		while (footer.getParent() != list) {
			footer = (View) footer.getParent();
		}
		footer.performClick();
		waitRow(list, "分页1");
		assertEquals(7 + 3, list.getCount());

		c.pause().stop();
		newPlan(me.getString("token"), "分页8");
		c.restart().start().resume();
		waitRow(list, "分页8");
		Host.waitFor(() -> list.getCount() == 8 + 3);
		assertNotNull(waitRow(list, "分页1"));
	}

	// Refusal: an emptied search box runs no search: the place screen goes back to the city tree, and
	// the map keeps the places it found.
	@Test
	public void anEmptiedSearchRunsNoSearch() throws Exception {
		Session.signIn(app(), "13310000141", "空搜甲");
		Activity form = Host.launch(PlanAddActivity.class, new Intent());
		form.findViewById(R.id.action_dest_place).performClick();
		Activity places = opened(PlaceAddActivity.class);
		((EditText) places.findViewById(R.id.title_search_text)).setText("杭");
		ListView results = (ListView) places.findViewById(R.id.search_city_list_view);
		waitRow(results, "杭州");
		ViewFlipper flipper = (ViewFlipper) places.findViewById(R.id.view_flipper);
		assertEquals(1, flipper.getDisplayedChild());
		places.findViewById(R.id.action_search_text_clear).performClick();
		Host.idle();
		assertEquals(0, flipper.getDisplayedChild());
		assertNotNull(find(places.getWindow().getDecorView(), R.id.action_place, "北京"));

		Intent intent = new Intent().putExtra("searchtext", "故宫").putExtra("searchtype", "").putExtra("pointtype", 5);
		Activity map = Host.launch(MapActivity.class, intent);
		MapFragment fragment = (MapFragment) ((FragmentActivity) map).getSupportFragmentManager().getFragments().get(0);
		final AMap amap = ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map)).getMap();
		Host.waitFor(() -> amap.getMapScreenMarkers().size() == 1);
		map.findViewById(R.id.action_search_text_clear).performClick();
		Host.idle();
		assertEquals("", ((EditText) map.findViewById(R.id.title_search_text)).getText().toString());
		assertEquals(1, amap.getMapScreenMarkers().size());
		assertEquals(View.GONE, map.findViewById(R.id.wait_view).getVisibility());
	}
}
