/*
 * Robolectric tests drive MainActivity and the screens it opens against the backend that Session
 * talks to. Each test first builds its data with the same interface actions the app sends: a user
 * signed in under its own mobile number, plans, trips and published travel notes. It then launches
 * a screen, waits for the lists to load, and reads them back through the names, gridNames,
 * gridWith and near helpers. Screens that the test starts by intent are only recorded by
 * Robolectric, so a test checks the intent and launches or answers it itself.
 */
package com.acme.timebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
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
import java.util.Arrays;
import java.util.List;

/** The "where" tab: public travel notes and plans, more, search; my travel notes and photos. */
@RunWith(RobolectricTestRunner.class)
public class WhereTest {

	/**
	 * Interface paths for plan actions and for going/travel actions; call() posts to one of them.
	 */
	private static final String PLAN = "/timebox/plan/app/interface.do";
	private static final String GOING = "/timebox/going/app/interface.do";

	private final Context app = RuntimeEnvironment.getApplication();

	/** The where tab shows the newest travel notes, the plans on their tab, and the unread badge. */
	@Test
	public void browseFeaturedAndPublic() throws Exception {
		// The friend registers and asks me to be friends; that request is the one unread message
		// the badge below must count.
		JSONObject me = Session.signIn(app, "13210000001", "小游");
		JSONObject friend = Session.register("13210000002", "阿木");
		Session.app("addfriend", "token", friend.getString("token"), "friendmobile", "13210000001", "requestdesc", "");
		travel(me, "洱海骑行", true);
		// Publishing the plan is what lists it under the plans tab; the travel note was published
		// inside travel().
		call(PLAN, "publishplan", me, "planid", plan(me, "雪山徒步"));

		Activity main = Host.launch(MainActivity.class, new Intent());
		XListView grid = (XListView) main.findViewById(R.id.public_plan_list_view);
		// The list loads asynchronously, so the test polls until it holds at least one cell.
		Host.waitFor(() -> names(grid).size() > 0);
		assertEquals("洱海骑行", names(grid).get(0));
		// The position right after the headers is the first data row; its cell text is
		// author/days/departure date, matching what plan() submits.
		assertTrue(Host.texts(grid.getAdapter().getView(grid.getHeaderViewsCount(), null, grid)).contains("小游/2/2026-05-01"));
		// The server is asked for the first travel note of the level-2 list, page 0 of 5; the
		// first banner page must show that note's name.
		JSONObject featured = Session.app("getpublicplanlist", "mediatype", 1, "level", 2, "pageindex", 0, "pagecount", 5)
				.getJSONArray("goings").getJSONObject(0);
		View page = ((ViewPager) main.findViewById(R.id.plan_viewpager)).getChildAt(0);
		assertEquals(featured.getString("name"), ((TextView) page.findViewById(R.id.plan_title)).getText().toString());
		TextView badge = (TextView) main.findViewById(R.id.action_message_count);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("1", badge.getText().toString());

		// The plans tab reuses the same grid, so the travel notes must be gone once the plan
		// appears.
		main.findViewById(R.id.action_public_plan).performClick();
		Host.waitFor(() -> names(grid).contains("雪山徒步"));
		assertEquals("雪山徒步", names(grid).get(0));
		assertFalse(names(grid).contains("洱海骑行"));
		// back on this tab after another, the plans still show under their tab
		main.findViewById(R.id.action_holder).performClick();
		Host.idle();
		main.findViewById(R.id.action_where).performClick();
		Host.idle();
		assertTrue(main.findViewById(R.id.action_public_plan).isSelected());
		assertEquals("雪山徒步", names((XListView) main.findViewById(R.id.public_plan_list_view)).get(0));
	}

	/** A grid cell and a banner page open the preview page of their item. */
	@Test
	public void openOne() throws Exception {
		JSONObject me = Session.signIn(app, "13210000003", "小游");
		String goingid = travel(me, "泸沽湖环湖", true);

		Activity main = Host.launch(MainActivity.class, new Intent());
		XListView grid = (XListView) main.findViewById(R.id.public_plan_list_view);
		Host.waitFor(() -> names(grid).size() > 0);
		// The first data row; its first child is the first cell of that row.
		View row = grid.getAdapter().getView(grid.getHeaderViewsCount(), null, grid);
		((ViewGroup) row).getChildAt(0).performClick();
		// Robolectric only records the started intent, so the test launches WebActivty itself with
		// it.
		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(WebActivty.class.getName(), web.getComponent().getClassName());
		assertEquals(NetConfig.HOST + "/timebox/page/travel/preview.html?goingid=" + goingid, web.getStringExtra("path"));
		Activity page = Host.launch(WebActivty.class, web);
		assertEquals("泸沽湖环湖", ((TextView) page.findViewById(R.id.title)).getText().toString());
		// The shadow WebView records the URL it was asked to load, which must be the path from the
		// intent.
		assertEquals(web.getStringExtra("path"), shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
		// Fetches the preview page over HTTP and checks its UTF-8 body holds the note's name.
		assertTrue(new String(new URL(web.getStringExtra("path")).openStream().readAllBytes(), "UTF-8").contains("泸沽湖环湖"));

		View banner = ((ViewPager) main.findViewById(R.id.plan_viewpager)).getChildAt(0);
		banner.performClick();
		web = shadowOf(main).getNextStartedActivity();
		assertEquals(WebActivty.class.getName(), web.getComponent().getClassName());
		// The banner hands its own shown title to the web page as the "title" extra.
		assertEquals(((TextView) banner.findViewById(R.id.plan_title)).getText().toString(), web.getStringExtra("title"));
	}

	/** More travel notes, a page at a time by the list's own load-more, newest first or hottest first. */
	@Test
	public void moreWithSortFilters() throws Exception {
		JSONObject me = Session.signIn(app, "13210000004", "小游");
		List<String> goings = new ArrayList<String>();
		// Eleven published notes, one more than the first page of ten, so one load-more adds
		// exactly one.
		for (int i = 0; i < 11; i++) {
			goings.add(travel(me, "苍山" + i, true));
		}
		Activity main = Host.launch(MainActivity.class, new Intent());
		main.findViewById(R.id.more_youji).performClick();
		Activity more = Host.follow();
		assertTrue(more instanceof PublicPlanMoreActivity);
		assertTrue(more.findViewById(R.id.action_youji).isSelected());
		// The first cell being 苍山10, the newest note, shows the list starts newest first.
		XListView grid = gridWith(more, "苍山10");
		assertEquals(10, names(grid).size());
		// The adapter's last position is the footer row; clicking the view it returns triggers the
		// load-more.
		grid.getAdapter().getView(grid.getAdapter().getCount() - 1, null, grid).performClick(); // the footer: 查看更多
		Host.waitFor(() -> names(grid).size() > 10);
		// The eleventh name is 苍山0, the oldest, appended after the first page.
		assertEquals("苍山0", names(grid).get(10));

		// The test relies on each preview page fetch counting as one view of 苍山3, so after fifty
		// of them it should lead the hottest-first order.
		for (int i = 0; i < 50; i++) {
			new URL(NetConfig.HOST + "/timebox/page/travel/preview.html?goingid=" + goings.get(3)).openStream().close();
		}
		// The hot tab is found by climbing from the grid, so it is the one belonging to this list.
		near(grid, R.id.action_hot).performClick();
		gridWith(more, "苍山3");
	}

	/** A search shows the travel notes and the plans whose name holds the text; clearing it clears them. */
	@Test
	public void searchPublic() throws Exception {
		JSONObject me = Session.signIn(app, "13210000005", "小游");
		travel(me, "怒江峡谷", true);
		travel(me, "独龙江", true);
		// Two names hold the search text, a note and a plan; 独龙江 must not match.
		call(PLAN, "publishplan", me, "planid", plan(me, "怒江徒步"));
		Activity main = Host.launch(MainActivity.class, new Intent());
		main.findViewById(R.id.action_search).performClick();
		Activity search = Host.follow();
		EditText text = (EditText) search.findViewById(R.id.title_search_text);
		text.setText("怒江");
		// Simulates the keyboard's search key on the field.
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(Arrays.asList("怒江峡谷"), names(gridWith(search, "怒江峡谷")));
		XListView plans = gridWith(search, "怒江徒步");
		assertEquals(Arrays.asList("怒江徒步"), names(plans));
		// In search results, the location control beside the plan list stays hidden.
		assertEquals(View.GONE, near(plans, R.id.action_location).getVisibility());
		search.findViewById(R.id.action_search_text_clear).performClick();
		Host.idle();
		// After clearing, no text anywhere in the window may still show the matched note.
		assertFalse(Host.texts(search.getWindow().getDecorView()).contains("怒江峡谷"));
	}

	/** My travel notes, all, public and private; one opens its travel note, and coming back refreshes the tab. */
	@Test
	public void myTravelNotes() throws Exception {
		JSONObject me = Session.signIn(app, "13210000006", "小游");
		travel(me, "玉龙雪山", true);
		// Left unpublished, this note counts as private.
		String meili = travel(me, "梅里雪山", false);
		Activity main = Host.launch(MainActivity.class, new Intent());
		main.findViewById(R.id.action_holder).performClick();
		Host.idle();
		main.findViewById(R.id.holder_travel).performClick();
		Host.waitFor(() -> gridNames(main).size() == 2);
		// Newest first: 梅里雪山 was created after 玉龙雪山.
		assertEquals(Arrays.asList("梅里雪山", "玉龙雪山"), gridNames(main));
		main.findViewById(R.id.action_public).performClick();
		Host.waitFor(() -> gridNames(main).equals(Arrays.asList("玉龙雪山")));
		main.findViewById(R.id.action_private).performClick();
		Host.waitFor(() -> gridNames(main).equals(Arrays.asList("梅里雪山")));

		GridView grid = (GridView) main.findViewById(R.id.gridView1);
		// Only 梅里雪山 is listed under the private filter, so position 0 opens it.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(TravelTreeViewActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(meili, ((DataPlan) open.getSerializableExtra("plan")).getGoingid());
		// Published behind the screen's back, so a refresh of the private filter must drop it.
		call(GOING, "publishtravel", me, "goingid", meili);
		// Delivers RESULT_OK as if the travel note screen had returned; the tab must reload and
		// come up empty.
		shadowOf(main).receiveResult(open, Activity.RESULT_OK, open);
		Host.waitFor(() -> gridNames(main).isEmpty());
	}

	/** My photo albums, each sort tab lists all my trips; one opens its album. */
	@Test
	public void myPhotos() throws Exception {
		JSONObject me = Session.signIn(app, "13210000007", "小游");
		String lijiang = travel(me, "丽江古城", true);
		travel(me, "香格里拉", false);
		Activity main = Host.launch(MainActivity.class, new Intent());
		main.findViewById(R.id.action_holder).performClick();
		Host.idle();
		main.findViewById(R.id.holder_photo).performClick();
		// Photo albums list every trip of mine, published or not, newest first.
		Host.waitFor(() -> gridNames(main).equals(Arrays.asList("香格里拉", "丽江古城")));
		// The "new" sort tab must give the same order for these two trips.
		main.findViewById(R.id.action_new).performClick();
		Host.waitFor(() -> gridNames(main).equals(Arrays.asList("香格里拉", "丽江古城")));

		GridView grid = (GridView) main.findViewById(R.id.gridView1);
		// Position 1 is 丽江古城, the older trip; its album opens by going id.
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(AlbumTreeViewActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(lijiang, open.getStringExtra("album_gong_id"));
	}

	private static List<String> gridNames(Activity screen) {
		List<String> out = new ArrayList<String>();
		GridView grid = (GridView) screen.findViewById(R.id.gridView1);
		// An absent grid or adapter gives an empty list, so waitFor predicates can poll before the
		// grid is built.
		for (int i = 0; grid != null && grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
			out.add(((PersonalPlan) grid.getAdapter().getItem(i)).getName());
		}
		return out;
	}

	private static JSONObject call(String path, String action, JSONObject user, Object... kv) throws Exception {
		// The request gets the user's token added after the action's key/value pairs.
		JSONObject r = Session.call(path, Session.request(action, kv).fluentPut("token", user.getString("token")));
		// Fails with the server's msg unless status is "0".
		assertEquals(r.getString("msg"), "0", r.getString("status"));
		return r;
	}

	/** A plan of mine, as PlanAddFragment submits it; returns its id. */
	private static String plan(JSONObject user, String name) throws Exception {
		// An empty planid asks for a new plan; it is always two days with a fixed departure date,
		// which the grid text check above relies on.
		return call(PLAN, "submitplanbase", user, "planid", "", "name", name, "day", 2, "depart_time", "2026-05-01",
				"depart_placeid", "530100", "des_placeid", "532900").getString("planid");
	}

	/** A plan of mine that was travelled, its travel note published or not; returns the going id. */
	private static String travel(JSONObject user, String name, boolean publish) throws Exception {
		// submitgoing starts the trip of a fresh plan and gives the going id that the travel note
		// and album use.
		String goingid = call(GOING, "submitgoing", user, "planid", plan(user, name)).getString("goingid");
		if (publish) {
			call(GOING, "publishtravel", user, "goingid", goingid);
		}
		return goingid;
	}

	/** The public grid on the screen that shows the name first, once one does. */
	private static XListView gridWith(Activity screen, String name) throws Exception {
		XListView[] found = new XListView[1];
		// The one-element array lets the lambda store the match, since a lambda may only capture
		// effectively final locals.
		Host.waitFor(() -> (found[0] = find(screen.getWindow().getDecorView(), name)) != null);
		return found[0];
	}

	private static XListView find(View v, String name) {
		// Depth-first search: the first list in child order whose first cell name equals the given
		// name.
		if (v instanceof XListView && names((XListView) v).indexOf(name) == 0) {
			return (XListView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			XListView found = find(((ViewGroup) v).getChildAt(i), name);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The control with the id next to the view (in the screen part around it). */
	private static View near(View v, int id) {
		// The id must exist in the subtree of some ancestor; the loop has no other stop as it
		// climbs toward the root.
		while (v.findViewById(id) == null) {
			v = (View) v.getParent();
		}
		return v.findViewById(id);
	}

	/** The names in a public grid, row by row. */
	private static List<String> names(XListView grid) {
		List<String> out = new ArrayList<String>();
		ListAdapter a = grid.getAdapter();
		// Only rows between the headers and the footers are read; each row item is an array of
		// cells, so names come out row by row, left to right.
		for (int i = grid.getHeaderViewsCount(); a != null && i < a.getCount() - grid.getFooterViewsCount(); i++) {
			for (DataPublic item : (DataPublic[]) a.getItem(i)) {
				// Empty cell slots in a row are skipped.
				if (item != null) {
					out.add(item.getName());
				}
			}
		}
		return out;
	}
}
