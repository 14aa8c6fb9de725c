package com.acme.timebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.acme.timebox.chat.service.MucService;
import com.acme.timebox.view.SlideSelectView;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Issue 8, second half: preview/publish/share a plan, answer and reject an invitation, the leader's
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

	// J35: the invited user opens the plan's members from the invited list and joins.
	@Test
	public void invitedUserJoinsThePlan() throws Exception {
		JSONObject leader = Session.register(phone(), "队长");
		JSONObject me = Session.signIn(RuntimeEnvironment.getApplication(), phone(), "小乙");
		String planid = plan(leader, "西湖一日").getString("planid");
		invite(leader, planid, me);

		planRow(R.id.action_invited_plan, "西湖一日").findViewById(R.id.action_group).performClick();
		Host.waitFor(() -> Host.launched.get(Host.launched.size() - 1) instanceof PlanMembersActivity);
		final Activity members = Host.launched.get(Host.launched.size() - 1);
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
		Thread.sleep(500);
		assertEquals(4, group(leader, planid, me));
	}
}
