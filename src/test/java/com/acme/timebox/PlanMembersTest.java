package com.acme.timebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.acme.timebox.chat.service.MucService;
import com.acme.timebox.contacts.FriendDetailActivity;
import com.acme.timebox.image.util.NotePadActivity;
import com.acme.timebox.net.NetConfig;
import com.acme.timebox.protocol.data.DataPlan;
import com.acme.timebox.view.SlideSelectView;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Preview/publish/share a plan, answer and reject an invitation, the leader's
 * members and invitations, departing. Users are 138 numbers of this class only.
 */
@RunWith(RobolectricTestRunner.class)
public class PlanMembersTest {

	private static final String PLAN = "/timebox/plan/app/interface.do";
	private static final AtomicInteger next = new AtomicInteger((int) (System.nanoTime() % 9000));

	/** A fresh 138 number for this class (1381080xxxx). */
	private static String phone() {
		return String.format("1381080%04d", next.getAndIncrement() % 10000);
	}

	private static JSONObject plan(JSONObject leader, String name) throws Exception {
		JSONObject r = Session.call(PLAN, Session.request("submitplanbase", "token", leader.getString("token"), "planid", "",
				"name", name, "day", 2, "depart_placeid", "", "des_placeid", "", "depart_time", "2026-10-01", "type", "0",
				"fileid", ""));
		assertEquals(r.getString("msg"), "0", r.getString("status"));
		return r;
	}

	private static void invite(JSONObject leader, String planid, JSONObject friend) throws Exception {
		JSONObject r = Session.call(PLAN, Session.request("invitedfriends", "token", leader.getString("token"), "planid",
				planid, "pid", friend.getString("userid")));
		assertEquals(r.getString("msg"), "0", r.getString("status"));
	}

	private static int group(JSONObject leader, String planid, JSONObject user) throws Exception {
		JSONArray members = Session.call(PLAN, Session.request("getmembers", "token", leader.getString("token"), "planid",
				planid)).getJSONArray("members");
		for (int i = 0; i < members.size(); i++) {
			if (members.getJSONObject(i).getString("pid").equals(user.getString("userid"))) {
				return members.getJSONObject(i).getIntValue("group");
			}
		}
		return -1;
	}

	/**
	 * Robolectric hands bindService a null binder; the app binds its own MucService (the plan rows' unread
	 * counts), so the service is created and its binder given, as the system would.
	 */
	private static void chatService() {
		Application app = RuntimeEnvironment.getApplication();
		Intent i = new Intent(MucService.INTENT_ACTION).setPackage(app.getPackageName());
		MucService service = Robolectric.buildService(MucService.class, i).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(i, new ComponentName(app, MucService.class),
				service.onBind(i));
	}

	private static Activity main;

	/** Hands the result of a finished screen back to MainActivity, which started it for a result. */
	private static void returnToMain(Activity finished) {
		shadowOf(main).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
		Host.idle();
	}

	/** The plan tab of MainActivity, on my plans (R.id.action_my_plan) or invited plans; the row of the plan. */
	private static View planRow(int tab, final String name) throws Exception {
		chatService();
		main = Host.launch(MainActivity.class, new Intent());
		main.findViewById(R.id.action_project).performClick();
		Host.idle();
		main.findViewById(tab).performClick();
		Host.idle();
		final ListView list = (ListView) main.findViewById(R.id.plan_list_view);
		final View[] row = new View[1];
		Host.waitFor(() -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				if (Host.texts(list.getChildAt(i)).contains(name)) {
					row[0] = list.getChildAt(i);
					return true;
				}
			}
			return false;
		});
		return row[0];
	}

	/** The next activity of that class (or action) the app starts, run until it does; not launched. */
	private static Intent started(String classOrAction) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			Host.idle();
			Intent i = shadowOf(app).getNextStartedActivity();
			if (i != null && (classOrAction.equals(i.getAction())
					|| i.getComponent() != null && i.getComponent().getClassName().equals(classOrAction))) {
				return i;
			}
			assertTrue("not started: " + classOrAction, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	private static JSONObject listed(JSONObject user, int type, String planid) throws Exception {
		JSONArray plans = Session.call(PLAN, Session.request("getplanlist", "token", user.getString("token"), "type", type,
				"searchtext", "", "pageindex", 0, "pagecount", 0)).getJSONArray("plans");
		for (int i = 0; i < plans.size(); i++) {
			if (plans.getJSONObject(i).getString("planid").equals(planid)) {
				return plans.getJSONObject(i);
			}
		}
		return null;
	}

	private static Fragment preview(Activity detail) {
		return ((FragmentActivity) detail).getSupportFragmentManager().findFragmentById(R.id.container)
				.getChildFragmentManager().findFragmentById(R.id.body_fragment);
	}

	/** The next activity of that type the app starts, launched. */
	private static Activity next(final Class<? extends Activity> type) throws Exception {
		final int before = Host.launched.size();
		Host.waitFor(() -> Host.launched.size() > before && type.isInstance(Host.launched.get(Host.launched.size() - 1)));
		return Host.launched.get(Host.launched.size() - 1);
	}

	/** Opens the plan's row of the list: the plan's detail screen. */
	private static Activity openDetail(int tab, String name) throws Exception {
		View row = planRow(tab, name);
		ListView list = (ListView) row.getParent();
		list.performItemClick(row, list.getPositionForView(row), 0);
		return next(PlanDetailActivity.class);
	}

	private static void befriend(JSONObject a, String aPhone, JSONObject b, String bPhone) throws Exception {
		assertEquals("0", Session.app("addfriend", "token", a.getString("token"), "friendmobile", bPhone, "requestdesc", "",
				"tag", "", "backupname", "", "nickname", b.getString("nickname")).getString("status"));
		assertEquals("0", Session.app("confirmfriend", "token", b.getString("token"), "mobile", bPhone, "confirmmobile", aPhone,
				"refused", 0, "tag", "", "backupname", "").getString("status"));
	}

	/** The leader's invite list on the members screen, once the friends have come. */
	private static ListView inviteList(Activity members) throws Exception {
		final ListView list = (ListView) members.findViewById(android.R.id.list);
		Host.waitFor(() -> list.getAdapter().getCount() > 0);
		return list;
	}

	/** The position of the friend's row in the invite list (the rows come in the server's order). */
	private static int rowOf(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (Host.texts(list.getAdapter().getView(i, null, list)).contains(name)) {
				return i;
			}
		}
		return -1;
	}

	/** What the friend's row of the invite list shows. */
	private static String row(ListView list, String name) {
		return Host.texts(list.getAdapter().getView(rowOf(list, name), null, list)).toString();
	}

	/** Taps the invite button of the friend's row. */
	private static void invite(ListView list, String name) {
		list.getAdapter().getView(rowOf(list, name), null, list).findViewById(R.id.invite).performClick();
	}

	/** The note types of the plan's day as the user gets them from getplandetail. */
	private static String dayNoteTypes(JSONObject user, String planid, int day) throws Exception {
		JSONArray notes = Session.call(PLAN, Session.request("getplandetail", "token", user.getString("token"), "planid",
				planid)).getJSONArray("days").getJSONObject(day).getJSONArray("notes");
		List<Integer> types = new ArrayList<Integer>();
		for (int i = 0; i < notes.size(); i++) {
			types.add(notes.getJSONObject(i).getIntValue("note_type"));
		}
		return types.toString();
	}

	/** The texts of all rows of a list, as scrolling through it shows them. */
	private static List<String> rows(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.addAll(Host.texts(list.getAdapter().getView(i, null, list)));
		}
		return out;
	}

	/** A tap on the slider at that fraction of its width. */
	private static void slide(SlideSelectView bar, float fraction) {
		float x = bar.getWidth() * fraction, y = bar.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
	}

	// The invited user opens the plan's members from the invited list and joins.
	@Test
	public void invitedUserJoinsThePlan() throws Exception {
		JSONObject leader = Session.register(phone(), "队长");
		JSONObject me = Session.signIn(RuntimeEnvironment.getApplication(), phone(), "小乙");
		String planid = plan(leader, "西湖一日").getString("planid");
		invite(leader, planid, me);

		planRow(R.id.action_invited_plan, "西湖一日").findViewById(R.id.action_group).performClick();
		final Activity members = next(PlanMembersActivity.class);
		final SlideSelectView bar = (SlideSelectView) members.findViewById(R.id.seekBar);
		Host.waitFor(() -> bar.getVisibility() == View.VISIBLE);
		assertEquals("[参加成员, 围观群众, 未决定, 小乙]",
				rows((ListView) members.findViewById(R.id.plan_member_list_view)).toString());
		assertEquals(4, bar.getCount());

		slide(bar, 1f);
		View save = members.findViewById(R.id.save);
		assertTrue(save.isEnabled());
		save.performClick();
		Host.waitFor(() -> members.isFinishing());
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		returnToMain(members);
		for (int i = 0; i < 10; i++) { // what the list does with the result has time to reach the backend
			Host.idle();
			Thread.sleep(50);
		}
		assertEquals(4, group(leader, planid, me));
	}

	// The leader starts the trip from the depart button of the plan's row.
	@Test
	public void leaderDepartsAndTheTripScreenOpens() throws Exception {
		JSONObject me = Session.signIn(RuntimeEnvironment.getApplication(), phone(), "老张");
		String planid = plan(me, "黄山三日").getString("planid");

		planRow(R.id.action_my_plan, "黄山三日").findViewById(R.id.action_goto_depart).performClick();
		Host.idle();
		Dialog sure = ShadowDialog.getLatestDialog();
		assertEquals("[确定出发吗？, 取消, 确定]", Host.texts(sure.getWindow().getDecorView()).toString());
		sure.findViewById(R.id.action_ok).performClick();

		DataPlan going = (DataPlan) started(GoActivity.class.getName()).getSerializableExtra("plan");
		assertEquals("您的旅行出发啦！", ShadowToast.getTextOfLatestToast());
		assertEquals(3, going.getState());
		JSONObject plan = listed(me, 0, planid);
		assertEquals(3, plan.getIntValue("state"));
		assertEquals(plan.getString("goingid"), going.getGoingid());
	}

	// The leader toggles the plan's detail to its preview, publishes the plan and shares it.
	@Test
	public void leaderPreviewsPublishesAndSharesThePlan() throws Exception {
		String phone = phone();
		JSONObject me = Session.signIn(RuntimeEnvironment.getApplication(), phone, "老李");
		String name = "泰山" + phone.substring(7);
		plan(me, name);

		final Activity detail = openDetail(R.id.action_my_plan, name);
		Host.waitFor(() -> detail.findViewById(R.id.wait_view).getVisibility() == View.GONE);
		detail.findViewById(R.id.action_map).performClick();
		Host.waitFor(() -> detail.findViewById(R.id.day_body) != null
				&& ((ViewGroup) detail.findViewById(R.id.day_body)).getChildCount() == 2);
		Host.idle();
		assertNull(preview(detail).getChildFragmentManager().findFragmentByTag("wait_dialog"));
		List<String> shown = Host.texts(detail.findViewById(R.id.body_fragment));
		assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList(name, "老李", "第1天", "2026.10.1(星期四)", "第2天")));

		detail.findViewById(R.id.action_plan_share).performClick();
		Intent send = (Intent) started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith("我在时光盒子做了一个旅行计划，快来看看吧\n" + NetConfig.HOST + "/timebox/page/plan/preview.html?planid="));

		detail.findViewById(R.id.action_plan_release).performClick();
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("计划已发布，审核通过后将公开展示",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		JSONArray published = Session.app("getpublicplanlist", "searchtext", name, "mediatype", 0).getJSONArray("plans");
		assertEquals(1, published.size());
		assertTrue(text.endsWith(published.getJSONObject(0).getString("previewurl")));
	}

	// An invited user lands on the preview and writes a private note for a day.
	@Test
	public void invitedUserWritesAPrivateNoteInThePreview() throws Exception {
		JSONObject leader = Session.register(phone(), "队长");
		JSONObject me = Session.signIn(RuntimeEnvironment.getApplication(), phone(), "小丙");
		JSONObject plan = plan(leader, "庐山两日");
		invite(leader, plan.getString("planid"), me);

		final Activity detail = openDetail(R.id.action_invited_plan, "庐山两日");
		final ViewGroup days = (ViewGroup) detail.findViewById(R.id.day_body);
		Host.waitFor(() -> days.getChildCount() == 2);
		assertEquals(View.GONE, detail.findViewById(R.id.action_pane).getVisibility());
		assertEquals(View.INVISIBLE, detail.findViewById(R.id.action_map).getVisibility());
		assertNull(preview(detail).getChildFragmentManager().findFragmentByTag("wait_dialog"));

		View day2 = days.getChildAt(1);
		day2.findViewById(R.id.action_go_note_private).performClick();
		Activity pad = next(NotePadActivity.class);
		((EditText) pad.findViewById(R.id.note_pad)).setText("带雨伞");
		pad.findViewById(R.id.action_save).performClick();
		shadowOf(detail).receiveResult(pad.getIntent(), shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
		final TextView text = (TextView) day2.findViewById(R.id.today_private_text);
		Host.waitFor(() -> text.length() > 0);
		assertEquals("带雨伞", text.getText().toString().trim());
		assertEquals(View.GONE, day2.findViewById(R.id.action_go_note_private).getVisibility());
		// the note is private on the backend: the second day lists it for me only
		assertEquals("[1]", dayNoteTypes(me, plan.getString("planid"), 1));
		assertEquals("[]", dayNoteTypes(leader, plan.getString("planid"), 1));
	}

	// The leader opens the plan's members, filters the friends and invites one.
	@Test
	public void leaderInvitesAFriendFromTheMembersScreen() throws Exception {
		String mine = phone(), amys = phone(), bobs = phone(), cats = phone();
		JSONObject me = Session.signIn(RuntimeEnvironment.getApplication(), mine, "Leo");
		JSONObject amy = Session.register(amys, "Amy"), bob = Session.register(bobs, "Bob");
		JSONObject cat = Session.register(cats, "Cat");
		befriend(me, mine, amy, amys);
		befriend(me, mine, bob, bobs);
		Session.app("addfriend", "token", cat.getString("token"), "friendmobile", mine, "requestdesc", "", "tag", "",
				"backupname", "", "nickname", "Leo"); // a request to me, not a friend: not offered
		String planid = plan(me, "普陀山").getString("planid");

		planRow(R.id.action_my_plan, "普陀山").findViewById(R.id.action_group).performClick();
		final Activity members = next(PlanMembersActivity.class);
		final ListView list = inviteList(members);
		assertEquals("[参加成员, 围观群众, 未决定, 不参加]",
				rows((ListView) members.findViewById(R.id.plan_member_list_view)).toString());
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("[A, Amy, 邀请]", row(list, "Amy"));
		assertEquals("[B, Bob, 邀请]", row(list, "Bob"));
		((EditText) members.findViewById(R.id.search_editText)).setText("bo");
		assertEquals("[B, Bob, 邀请]", rows(list).toString());
		((EditText) members.findViewById(R.id.search_editText)).setText("Cat"); // nor does a search for the requester offer her
		assertEquals("[]", rows(list).toString());
		((EditText) members.findViewById(R.id.search_editText)).setText("");

		invite(list, "Amy");
		Host.waitFor(() -> "邀请成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, group(me, planid, amy));
		assertEquals("[A, Amy, 未决定, 再次邀请]", row(list, "Amy"));
		assertEquals("[B, Bob, 邀请]", row(list, "Bob"));
		int amyRow = rowOf(list, "Amy");
		list.performItemClick(list.getAdapter().getView(amyRow, null, list), amyRow, amyRow);
		assertEquals(FriendDetailActivity.class.getName(), started(FriendDetailActivity.class.getName()).getComponent()
				.getClassName());
	}

	// A friend who declined is invited again; once the trip has started the backend refuses.
	@Test
	public void leaderInvitesAgainButNotAfterDeparting() throws Exception {
		String mine = phone(), amys = phone(), bobs = phone();
		JSONObject me = Session.signIn(RuntimeEnvironment.getApplication(), mine, "Lin");
		JSONObject amy = Session.register(amys, "Amy"), bob = Session.register(bobs, "Bob");
		befriend(me, mine, amy, amys);
		befriend(me, mine, bob, bobs);
		String planid = plan(me, "峨眉山").getString("planid");
		invite(me, planid, bob);
		Session.call(PLAN, Session.request("submitchoice", "token", bob.getString("token"), "planid", planid, "choice", "2"));

		planRow(R.id.action_my_plan, "峨眉山").findViewById(R.id.action_group).performClick();
		Activity members = next(PlanMembersActivity.class);
		final ListView list = inviteList(members);
		Host.waitFor(() -> row(list, "Bob").contains("拒绝"));
		assertEquals("[B, Bob, 拒绝, 再次邀请]", row(list, "Bob"));
		invite(list, "Bob");
		Host.waitFor(() -> "邀请成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, group(me, planid, bob));
		assertEquals("[B, Bob, 未决定, 再次邀请]", row(list, "Bob"));

		Session.call(PLAN, Session.request("submitgoing", "token", me.getString("token"), "planid", planid, "isopengps", "0"));
		invite(list, "Amy");
		Host.waitFor(() -> "行程已开始".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(-1, group(me, planid, amy));
		assertEquals("[A, Amy, 邀请]", row(list, "Amy"));
	}

	// An invited user who watches turns to not joining, from the invitation message (a plan without
	// its author: getplanbase fills the header); a decided member gets the three choices only.
	@Test
	public void watcherFromTheInvitationMessageDeclines() throws Exception {
		JSONObject leader = Session.register(phone(), "队长");
		JSONObject me = Session.signIn(RuntimeEnvironment.getApplication(), phone(), "小戊");
		String planid = plan(leader, "张家界").getString("planid");
		invite(leader, planid, me);
		Session.call(PLAN, Session.request("submitchoice", "token", me.getString("token"), "planid", planid, "choice", "3"));

		DataPlan dp = new DataPlan(); // as MessageCenterFragment opens an invitation message
		dp.setType("1");
		dp.setPlanid(planid);
		dp.setName("张家界");
		final Activity members = Host.launch(PlanMembersActivity.class, new Intent().putExtra("plan", dp));
		final SlideSelectView bar = (SlideSelectView) members.findViewById(R.id.seekBar);
		final TextView info = (TextView) members.findViewById(R.id.plan_info);
		Host.waitFor(() -> bar.getVisibility() == View.VISIBLE && info.length() > 0);
		assertEquals("队长/2天/2026-10-01/招募中", info.getText().toString());
		assertEquals(3, bar.getCount());
		View save = members.findViewById(R.id.save);
		assertFalse(save.isEnabled());
		slide(bar, 1f);
		assertTrue(save.isEnabled());
		slide(bar, 0.5f);
		assertFalse(save.isEnabled());
		slide(bar, 0f);
		save.performClick();
		Host.waitFor(() -> members.isFinishing());
		assertEquals(2, group(leader, planid, me));
	}

	// Once the trip has started, the member sees the members but can no longer change the choice.
	@Test
	public void noChoiceOnceTheTripHasStarted() throws Exception {
		JSONObject leader = Session.register(phone(), "队长");
		JSONObject me = Session.signIn(RuntimeEnvironment.getApplication(), phone(), "小丁");
		String planid = plan(leader, "武夷山").getString("planid");
		invite(leader, planid, me);
		Session.call(PLAN, Session.request("submitchoice", "token", me.getString("token"), "planid", planid, "choice", "4"));
		Session.call(PLAN, Session.request("submitgoing", "token", leader.getString("token"), "planid", planid,
				"isopengps", "0"));

		planRow(R.id.action_invited_plan, "武夷山").findViewById(R.id.action_group).performClick();
		Activity members = next(PlanMembersActivity.class);
		final ListView list = (ListView) members.findViewById(R.id.plan_member_list_view);
		Host.waitFor(() -> list.getAdapter().getCount() > 0);
		Host.idle();
		assertEquals("[参加成员, 小丁, 围观群众, 未决定]", rows(list).toString());
		assertEquals("队长/2天/2026-10-01/旅行中", ((TextView) members.findViewById(R.id.plan_info)).getText().toString());
		assertEquals(View.GONE, members.findViewById(R.id.seekBar).getVisibility());
		assertEquals(View.GONE, members.findViewById(R.id.save).getVisibility());
	}

	// A long press on an invited plan's row rejects it.
	@Test
	public void invitedUserRejectsThePlanByLongPress() throws Exception {
		final JSONObject leader = Session.register(phone(), "队长");
		final JSONObject me = Session.signIn(RuntimeEnvironment.getApplication(), phone(), "小己");
		final String planid = plan(leader, "九寨沟").getString("planid");
		invite(leader, planid, me);

		View row = planRow(R.id.action_invited_plan, "九寨沟");
		ListView list = (ListView) row.getParent();
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, row, list.getPositionForView(row), 0));
		Host.idle();
		Dialog menu = ShadowDialog.getLatestDialog();
		assertEquals("[九寨沟, 拒绝邀请]", Host.texts(menu.getWindow().getDecorView()).toString());
		menu.findViewById(R.id.action_reject_plan).performClick();
		Host.waitFor(() -> group(leader, planid, me) == 2);
		assertFalse(menu.isShowing());
		assertNull(listed(me, 1, planid));
	}
}
