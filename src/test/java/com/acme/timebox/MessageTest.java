/*
 * Checks the message box and push handling under Robolectric. Each test sets up users, friends and
 * plans through direct calls to the three backend paths, then launches a screen and reads its
 * list, toasts, started intents and notifications. Message rows sit behind the list's header, so
 * row numbers are shifted by the header count. Adapter counts carry two extra views beyond the
 * messages. Intents that a screen starts are read from its shadow without being launched, so the
 * message box stays the screen under test.
 */
package com.acme.timebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;

import com.acme.timebox.contacts.ContactsListActivity;
import com.acme.timebox.login.LoginActivity;
import com.acme.timebox.protocol.data.DataPlan;
import com.acme.timebox.view.XListView;
import com.alibaba.fastjson.JSONObject;
import com.igexin.sdk.PushManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

/** The message box, its messages, an announcement, and push messages. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {

	/**
	 * Friend actions, plan actions and trip actions each go to their own interface path.
	 */
	private static final String APP = "/timebox/app/interface.do";
	private static final String PLAN = "/timebox/plan/app/interface.do";
	private static final String GOING = "/timebox/going/app/interface.do";

	private final Context app = RuntimeEnvironment.getApplication();

	/** The where tab's message icon opens the message box, which lists my messages. */
	@Test
	public void openMessageBox() throws Exception {
		Session.signIn(app, "13220000001", "小航");
		JSONObject amu = Session.register("13220000002", "阿木");
		call(APP, "addfriend", amu, "friendmobile", "13220000001", "requestdesc", "同事");
		Activity main = Host.launch(MainActivity.class, new Intent());
		main.findViewById(R.id.message_view_continaer).performClick();
		Activity box = Host.follow();
		assertTrue(box instanceof MessageBoxActivity);
		// The row text joins the requester's nickname with the request message.
		Host.waitFor(() -> Host.texts(box.getWindow().getDecorView()).contains("阿木请求添加您为好友：同事"));
		assertFalse(Host.texts(box.getWindow().getDecorView()).contains("暂无消息"));
	}

	/** Signed out, the where tab hides the badge and its (locked) message icon opens the login. */
	@Test
	public void messageIconSignedOut() throws Exception {
		// Nobody is signed in here, so the backend is started directly.
		Host.startBackend();
		Activity main = Host.launch(MainActivity.class, new Intent());
		main.findViewById(R.id.action_message).performClick();
		assertFalse(main.findViewById(R.id.action_message_count).isShown());
		// Read from the activity's shadow, the login intent is checked without being launched.
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/** A tap marks a message read and opens the screen of its type. */
	@Test
	public void openEachMessageType() throws Exception {
		JSONObject me = Session.signIn(app, "13220000003", "小航");
		JSONObject amu = Session.register("13220000004", "阿木");
		call(APP, "addfriend", amu, "friendmobile", "13220000003", "requestdesc", "");
		// Five of the steps below leave a message for me: the friend request, the invitation to
		// the other user's plan, the other user's choice on my plan, publishing the invited plan
		// and starting its trip.
		String festival = plan(amu, "梅花节");
		call(PLAN, "invitedfriends", amu, "planid", festival, "pid", me.getString("userid"));
		String hike = plan(me, "登山");
		call(PLAN, "invitedfriends", me, "planid", hike, "pid", amu.getString("userid"));
		call(PLAN, "submitchoice", amu, "planid", hike, "choice", "4");
		call(PLAN, "publishplan", amu, "planid", festival);
		call(PLAN, "submitchoice", me, "planid", festival, "choice", "4");
		String going = call(GOING, "submitgoing", amu, "planid", festival).getString("goingid");

		Activity box = Host.launch(MessageBoxActivity.class, new Intent());
		XListView list = (XListView) box.findViewById(R.id.msg_center_list_view);
		// Five messages plus the two extra views the list adds.
		Host.waitFor(() -> list.getAdapter().getCount() == 5 + 2);
		Intent started = tap(box, 1); // 9: the plan is published
		assertEquals(PlanDetailActivity.class.getName(), started.getComponent().getClassName());
		assertPlan(festival, "1", started);
		// Rows run newest first, so the trip start is row 0 and the friend request is row 4.
		started = tap(box, 0); // 10: the trip has started
		assertEquals(GoActivity.class.getName(), started.getComponent().getClassName());
		assertPlan(festival, "1", started);
		assertEquals(going, ((DataPlan) started.getSerializableExtra("plan")).getGoingid());
		started = tap(box, 2); // 5: a friend joins my plan
		assertEquals(PlanMembersActivity.class.getName(), started.getComponent().getClassName());
		assertPlan(hike, "0", started);
		started = tap(box, 3); // 4: I am invited
		assertEquals(PlanMembersActivity.class.getName(), started.getComponent().getClassName());
		assertPlan(festival, "1", started);
		assertEquals(ContactsListActivity.class.getName(), tap(box, 4).getComponent().getClassName());
		// Each tap marks its message read on the server as view_status 1, and the wait lasts until
		// every message is marked.
		Host.waitFor(() -> Session.app("getmsginmsgcenter", "token", me.getString("token"), "pageindex", 0, "pagecount", 20)
				.getJSONArray("msglist").stream().allMatch(m -> ((JSONObject) m).getIntValue("view_status") == 1));
	}

	/** The list comes 20 messages a page; the list's load-more brings the rest and then stops. */
	@Test
	public void moreMessages() throws Exception {
		Session.signIn(app, "13220000012", "小航");
		JSONObject amu = Session.register("13220000013", "阿木");
		// 21 requests fill one 20-message page and leave one for the load-more.
		for (int i = 0; i < 21; i++) {
			call(APP, "addfriend", amu, "friendmobile", "13220000012", "requestdesc", "第" + i + "次");
		}
		Activity box = Host.launch(MessageBoxActivity.class, new Intent());
		XListView list = (XListView) box.findViewById(R.id.msg_center_list_view);
		Host.waitFor(() -> list.getAdapter().getCount() == 20 + 2);
		// The footer is the adapter's last view, and clicking it loads the next page.
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		footer.performClick();
		Host.waitFor(() -> list.getAdapter().getCount() == 21 + 2);
		// With one header, position 21 is the last message, the oldest: the request sent with i at
		// 0.
		assertTrue(Host.texts(list.getAdapter().getView(21, null, list)).contains("阿木请求添加您为好友：第0次"));
		// With nothing left to load, the footer shows no text.
		assertTrue(Host.texts(footer).isEmpty());
	}

	/** A message whose plan is gone shows 已过期 and opens nothing. */
	@Test
	public void expiredMessage() throws Exception {
		JSONObject me = Session.signIn(app, "13220000005", "小航");
		JSONObject amu = Session.register("13220000006", "阿木");
		String plan = plan(amu, "秋游");
		call(PLAN, "invitedfriends", amu, "planid", plan, "pid", me.getString("userid"));
		// Deleting the plan adds a second message, newer than the invitation.
		call(PLAN, "deleteplan", amu, "planid", plan);
		Activity box = Host.launch(MessageBoxActivity.class, new Intent());
		XListView list = (XListView) box.findViewById(R.id.msg_center_list_view);
		Host.waitFor(() -> list.getAdapter().getCount() == 2 + 2);
		int position = 1 + list.getHeaderViewsCount(); // the invitation, older than the deletion's message
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		Host.idle();
		assertEquals("已过期", ShadowToast.getTextOfLatestToast());
		// Nothing was started, so the tap opened no screen.
		assertNull(shadowOf(box).getNextStartedActivity());
	}

	/** Deleting the last message leaves the box empty, which shows the empty view. */
	@Test
	public void deleteMessage() throws Exception {
		JSONObject me = Session.signIn(app, "13220000007", "小航");
		JSONObject amu = Session.register("13220000008", "阿木");
		call(APP, "addfriend", amu, "friendmobile", "13220000007", "requestdesc", "");
		Activity box = Host.launch(MessageBoxActivity.class, new Intent());
		XListView list = (XListView) box.findViewById(R.id.msg_center_list_view);
		Host.waitFor(() -> list.getAdapter().getCount() == 1 + 2);
		int position = list.getHeaderViewsCount();
		View row = list.getAdapter().getView(position, null, list);
		// Simulates a context-menu choice: the item carries the row through its menu info, as a
		// long press on that row would.
		box.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(0) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(row, position, position);
			}
		});
		// Only the two extra views remain once the message is gone.
		Host.waitFor(() -> list.getAdapter().getCount() == 2);
		assertTrue(Session.app("getmsginmsgcenter", "token", me.getString("token"), "pageindex", 0, "pagecount", 20)
				.getJSONArray("msglist").isEmpty());
		assertEquals(View.VISIBLE, box.findViewById(R.id.msg_center_list_empty).getVisibility());
	}

	/** An empty message box shows its empty view. */
	@Test
	public void emptyMessageBox() throws Exception {
		Session.signIn(app, "13220000009", "小航");
		Activity box = Host.launch(MessageBoxActivity.class, new Intent());
		// The wait view hiding marks the end of loading.
		Host.waitFor(() -> box.findViewById(R.id.wait_view).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, box.findViewById(R.id.msg_center_list_empty).getVisibility());
	}

	/** An announcement shows its title and its HTML body as text. */
	@Test
	public void announcement() throws Exception {
		Intent intent = new Intent().putExtra("title", "系统维护").putExtra("content", "<p>今晚<b>22点</b>维护</p>");
		Activity page = Host.launch(AnnouncementActivity.class, intent);
		assertEquals("系统维护", ((TextView) page.findViewById(R.id.sub_title)).getText().toString());
		// The markup is dropped from the shown text, and trim removes the line breaks a paragraph
		// leaves.
		assertEquals("今晚22点维护", ((TextView) page.findViewById(R.id.announcement_content)).getText().toString().trim());
		page.findViewById(R.id.back).performClick();
		assertTrue(page.isFinishing());
	}

	/** A pushed message is fetched, posted as a notification that opens its screen, and counted on the badge; an expired one posts none. */
	@Test
	public void pushMessage() throws Exception {
		JSONObject me = Session.signIn(app, "13220000010", "小航");
		JSONObject amu = Session.register("13220000011", "阿木");
		Activity main = Host.launch(MainActivity.class, new Intent());
		TextView badge = (TextView) main.findViewById(R.id.action_message_count);
		// An invisible badge at the start means no unread messages.
		Host.waitFor(() -> badge.getVisibility() == View.INVISIBLE);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		String plan = plan(amu, "冬泳");
		call(PLAN, "invitedfriends", amu, "planid", plan, "pid", me.getString("userid"));
		push(me);
		// The pushed message is fetched and counted; the notification posted under id 3025 opens
		// the plan's members screen.
		Host.waitFor(() -> "1".equals(badge.getText().toString()) && badge.getVisibility() == View.VISIBLE);
		Intent open = shadowOf(shadowOf(nm).getNotification(3025).contentIntent).getSavedIntent();
		assertEquals(PlanMembersActivity.class.getName(), open.getComponent().getClassName());
		assertPlan(plan, "1", open);

		// Clearing the notifications lets the next lookup see only what the next push posts.
		nm.cancelAll();
		call(PLAN, "publishplan", amu, "planid", plan);
		push(me);
		Host.waitFor(() -> "2".equals(badge.getText().toString()));
		open = shadowOf(shadowOf(nm).getNotification(3025).contentIntent).getSavedIntent();
		assertEquals(PlanDetailActivity.class.getName(), open.getComponent().getClassName());
		assertPlan(plan, "1", open);

		nm.cancelAll();
		call(PLAN, "deleteplan", amu, "planid", plan);
		push(me);
		// The message about the deleted plan still raises the count but posts no notification.
		Host.waitFor(() -> "3".equals(badge.getText().toString()));
		assertNull(shadowOf(nm).getNotification(3025));
	}

	/** Pushes my newest message as the push server would: its id, title and text. */
	private void push(JSONObject me) throws Exception {
		// Page 0 with a page size of 1 gives only the newest message.
		JSONObject m = Session.app("getmsginmsgcenter", "token", me.getString("token"), "pageindex", 0, "pagecount", 1)
				.getJSONArray("msglist").getJSONObject(0);
		JSONObject payload = new JSONObject().fluentPut("msgid", m.getString("message_id"))
				.fluentPut("message_title", m.getString("message_title")).fluentPut("message_info", m.getString("message_info"));
		// The payload is sent as UTF-8 JSON, and the call must report true.
		assertTrue(PushManager.getInstance().sendPayload(app, payload.toJSONString().getBytes(StandardCharsets.UTF_8)));
	}

	private static void assertPlan(String planid, String type, Intent started) {
		// The started screen gets the plan as a serialized DataPlan under the plan extra.
		DataPlan plan = (DataPlan) started.getSerializableExtra("plan");
		assertEquals(planid, plan.getPlanid());
		assertEquals(type, plan.getType());
	}

	private static Intent tap(Activity box, int row) throws Exception {
		XListView list = (XListView) box.findViewById(R.id.msg_center_list_view);
		// Row numbers count messages only, so the header count is added to get the adapter
		// position.
		int position = row + list.getHeaderViewsCount();
		// The row view comes from the adapter, so rows off screen can be tapped too; the position
		// doubles as the id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		return next(box);
	}

	/** The next activity the screen starts (not launched), once it does. */
	private static Intent next(Activity screen) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		Intent next;
		// Polls for up to 15 seconds, idling the looper between looks; the intent is taken from
		// the shadow and never launched.
		while ((next = shadowOf(screen).getNextStartedActivity()) == null) {
			assertTrue("no activity started", System.currentTimeMillis() < end);
			Host.idle();
			Thread.sleep(20);
		}
		return next;
	}

	private static JSONObject call(String path, String action, JSONObject user, Object... kv) throws Exception {
		// The user's token is added to the request; status "0" is success, and the reply's msg
		// explains a failure.
		JSONObject r = Session.call(path, Session.request(action, kv).fluentPut("token", user.getString("token")));
		assertEquals(r.getString("msg"), "0", r.getString("status"));
		return r;
	}

	private static String plan(JSONObject user, String name) throws Exception {
		// An empty planid asks for a new plan, whose id comes back in the reply.
		return call(PLAN, "submitplanbase", user, "planid", "", "name", name, "day", 2, "depart_time", "2026-05-01",
				"depart_placeid", "530100", "des_placeid", "532900").getString("planid");
	}
}
