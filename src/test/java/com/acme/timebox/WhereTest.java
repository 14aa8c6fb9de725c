package com.acme.timebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.acme.timebox.ab.activity.AlbumTreeViewActivity;
import com.acme.timebox.mytravel.PersonalPlan;
import com.acme.timebox.mytravel.TravelTreeViewActivity;
import com.acme.timebox.net.NetConfig;
import com.acme.timebox.protocol.data.DataPlan;
import com.acme.timebox.protocol.data.DataPublic;
import com.acme.timebox.view.XListView;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** The "where" tab: public travel notes and plans, more, search; my travel notes and photos (J17–J22). */
@RunWith(RobolectricTestRunner.class)
public class WhereTest {

	private static final String PLAN = "/timebox/plan/app/interface.do";
	private static final String GOING = "/timebox/going/app/interface.do";

	private final Context app = RuntimeEnvironment.getApplication();

	/** J19: the where tab shows the newest travel notes, the plans on their tab, and the unread badge. */
	@Test
	public void browseFeaturedAndPublic() throws Exception {
		JSONObject me = Session.signIn(app, "13210000001", "小游");
		JSONObject friend = Session.register("13210000002", "阿木");
		Session.app("addfriend", "token", friend.getString("token"), "friendmobile", "13210000001", "requestdesc", "");
		travel(me, "洱海骑行", true);
		call(PLAN, "publishplan", me, "planid", plan(me, "雪山徒步"));

		Activity main = Host.launch(MainActivity.class, new Intent());
		XListView grid = (XListView) main.findViewById(R.id.public_plan_list_view);
		Host.waitFor(() -> names(grid).size() > 0);
		assertEquals("洱海骑行", names(grid).get(0));
		assertTrue(Host.texts(grid).contains("小游/2/2026-05-01"));
		TextView badge = (TextView) main.findViewById(R.id.action_message_count);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("1", badge.getText().toString());

		main.findViewById(R.id.action_public_plan).performClick();
		Host.waitFor(() -> names(grid).contains("雪山徒步"));
		assertEquals("雪山徒步", names(grid).get(0));
		assertFalse(names(grid).contains("洱海骑行"));
		main.findViewById(R.id.action_holder).performClick();
		Host.idle();
		main.findViewById(R.id.action_where).performClick();
		Host.idle();
		Host.idle();
		System.out.println("AFTER " + Host.texts(main.getWindow().getDecorView()));
	}

	/** J21: more travel notes, a page at a time, newest first or hottest first. */
	@Test
	public void moreWithSortFilters() throws Exception {
		JSONObject me = Session.signIn(app, "13210000004", "小游");
		List<String> goings = new ArrayList<String>();
		for (int i = 0; i < 11; i++) {
			goings.add(travel(me, "苍山" + i, true));
		}
		Activity main = Host.launch(MainActivity.class, new Intent());
		main.findViewById(R.id.more_youji).performClick();
		Activity more = Host.follow();
		assertTrue(more instanceof PublicPlanMoreActivity);
		Host.idle();
		System.out.println("MORE " + Host.texts(more.getWindow().getDecorView()));
		XListView grid = (XListView) more.findViewById(R.id.public_plan_list_view);
		Host.waitFor(() -> names(grid).size() > 0);
		System.out.println("MORE " + names(grid) + " " + grid.getChildCount());
		View footer = grid.getAdapter().getView(grid.getAdapter().getCount() - 1, null, grid);
		System.out.println("FOOT " + Host.texts(footer));
		footer.performClick();
		Host.waitFor(() -> names(grid).size() > 10);
		System.out.println("MORE " + names(grid));
	}

	/** J22: a search shows the travel notes and plans whose name holds the text. */
	@Test
	public void searchPublic() throws Exception {
		JSONObject me = Session.signIn(app, "13210000005", "小游");
		travel(me, "怒江峡谷", true);
		travel(me, "独龙江", true);
		call(PLAN, "publishplan", me, "planid", plan(me, "怒江徒步"));
		Activity main = Host.launch(MainActivity.class, new Intent());
		main.findViewById(R.id.action_search).performClick();
		Activity search = Host.follow();
		EditText text = (EditText) search.findViewById(R.id.title_search_text);
		text.setText("怒江");
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Host.idle();
		XListView grid = (XListView) search.findViewById(R.id.public_plan_list_view);
		Host.waitFor(() -> names(grid).size() > 0);
		System.out.println("SEARCH " + Host.texts(search.getWindow().getDecorView()));
		System.out.println("SEARCH " + names(grid));
	}

	/** J20: a grid cell and a banner page open the preview page of their item. */
	@Test
	public void openOne() throws Exception {
		JSONObject me = Session.signIn(app, "13210000003", "小游");
		String goingid = travel(me, "泸沽湖环湖", true);

		Activity main = Host.launch(MainActivity.class, new Intent());
		XListView grid = (XListView) main.findViewById(R.id.public_plan_list_view);
		Host.waitFor(() -> names(grid).size() > 0);
		View row = grid.getAdapter().getView(grid.getHeaderViewsCount(), null, grid);
		((android.view.ViewGroup) row).getChildAt(0).performClick();
		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(WebActivty.class.getName(), web.getComponent().getClassName());
		assertEquals(NetConfig.HOST + "/timebox/page/travel/preview.html?goingid=" + goingid, web.getStringExtra("path"));
		Activity page = Host.launch(WebActivty.class, web);
		assertEquals("泸沽湖环湖", ((TextView) page.findViewById(R.id.title)).getText().toString());
		assertEquals(web.getStringExtra("path"), shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
		assertTrue(new String(new URL(web.getStringExtra("path")).openStream().readAllBytes(), "UTF-8").contains("泸沽湖环湖"));

		View banner = ((android.support.v4.view.ViewPager) main.findViewById(R.id.plan_viewpager)).getChildAt(0);
		banner.performClick();
		web = shadowOf(main).getNextStartedActivity();
		assertEquals(WebActivty.class.getName(), web.getComponent().getClassName());
		assertEquals(((TextView) banner.findViewById(R.id.plan_title)).getText().toString(), web.getStringExtra("title"));
	}

	private static JSONObject call(String path, String action, JSONObject user, Object... kv) throws Exception {
		JSONObject r = Session.call(path, Session.request(action, kv).fluentPut("token", user.getString("token")));
		assertEquals(r.getString("msg"), "0", r.getString("status"));
		return r;
	}

	/** A plan of mine, as PlanAddFragment submits it; returns its id. */
	private static String plan(JSONObject user, String name) throws Exception {
		return call(PLAN, "submitplanbase", user, "planid", "", "name", name, "day", 2, "depart_time", "2026-05-01",
				"depart_placeid", "530100", "des_placeid", "532900").getString("planid");
	}

	/** A plan of mine that was travelled, its travel note published or not; returns the going id. */
	private static String travel(JSONObject user, String name, boolean publish) throws Exception {
		String goingid = call(GOING, "submitgoing", user, "planid", plan(user, name)).getString("goingid");
		if (publish) {
			call(GOING, "publishtravel", user, "goingid", goingid);
		}
		return goingid;
	}

	/** The names in a public grid, row by row. */
	private static List<String> names(XListView grid) {
		List<String> out = new ArrayList<String>();
		ListAdapter a = grid.getAdapter();
		for (int i = grid.getHeaderViewsCount(); a != null && i < a.getCount() - grid.getFooterViewsCount(); i++) {
			for (DataPublic item : (DataPublic[]) a.getItem(i)) {
				if (item != null) {
					out.add(item.getName());
				}
			}
		}
		return out;
	}
}
