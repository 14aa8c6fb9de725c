/*
 * Drives the friends screens under Robolectric against the backend. Each test signs a user in,
 * builds friendships and requests through Session calls, and launches a screen with Host. It then
 * checks what the rows, toasts and started activities show, and often asks the server what was
 * stored. Host.waitFor and Host.idle move the main looper on between steps. Host.follow builds
 * each activity the app starts, so a step that opens a screen must follow it before reading it.
 * The helpers at the end wrap the server calls and reach list rows by adapter position, and those
 * rows must be on screen.
 */
package com.acme.timebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.acme.timebox.contacts.AddFriendActivity;
import com.acme.timebox.contacts.AddFriendSubmitActivity;
import com.acme.timebox.contacts.ContactsListActivity;
import com.acme.timebox.contacts.FriendDetailActivity;
import com.acme.timebox.contacts.model.Friend;
import com.acme.timebox.net.http.HttpUtil;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Friends: the contacts list with its requests, index and filter, accepting and refusing, a
 * friend's details, adding a friend by number and from the phone's contacts.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

	@Test
	public void friendListShowsRequestsIndexesAndFilters() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String me = "13600110001";
		Session.signIn(app, me, "Wu");
		String bob = Session.register("13600110002", "Bob").getString("token");
		ask(bob, me, "我是Bob");
		// Nine friends Al0 to Al8, with numbers ending 10 to 18, plus Zed below make ten friends;
		// with the one pending request the adapter holds 11 rows.
		for (int i = 0; i < 9; i++) {
			befriend(me, "1360011001" + i, "Al" + i, "");
		}
		befriend(me, "13600110020", "Zed", "");

		Activity screen = Host.launch(ContactsListActivity.class, new Intent());
		final ListView list = (ListView) screen.findViewById(android.R.id.list);
		// 11 is one request row plus ten friend rows; the child count check makes sure rows are
		// laid out before their texts are read.
		Host.waitFor(() -> list.getAdapter().getCount() == 11 && list.getChildCount() > 0);
		List<String> first = texts(list, 0);
		assertEquals("好友添加请求", first.get(0));
		assertTrue(first.contains("Bob"));
		assertTrue(first.contains("拒绝"));
		// Row 1 opens the friends under the letter A, so the first friend row carries its section
		// letter before the nickname.
		assertEquals("A", texts(list, 1).get(0));
		assertTrue(texts(list, 2).get(0).startsWith("Al"));
		// Zed's row, the last at position 10, starts off screen, so the index touch below has
		// something to scroll to.
		assertTrue(list.getLastVisiblePosition() < 10);

		// the index: touching "Z" brings Zed's row into view
		View sidebar = screen.findViewById(R.id.sidebar);
		// The sidebar is taken as 27 equal bands; 25.5/27 of its height is the middle of band 26,
		// which the next assertion expects to be Z.
		float y = sidebar.getHeight() * 25.5f / 27;
		sidebar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
		assertEquals("Z", ((TextView) screen.findViewById(R.id.dialog)).getText().toString());
		// The scroll the touch asks for runs on the main looper, so the looper is idled before the
		// visible range is read.
		Host.idle();
		assertEquals(10, list.getLastVisiblePosition());
		assertEquals("Z", texts(list, 10).get(0));
		assertEquals("Zed", texts(list, 10).get(1));

		// the filter reads the friends stored locally
		final EditText search = (EditText) screen.findViewById(R.id.search_editText);
		// The text is set again on each pass so the filter reruns until the friends have been
		// stored locally; mixed-case zE must match only Zed, so matching is expected to ignore
		// case.
		Host.waitFor(() -> {
			search.setText("zE");
			return list.getAdapter().getCount() == 1;
		});
		Host.idle();
		assertTrue(texts(list, 0).contains("Zed"));
		search.setText("xyz");
		Host.idle();
		TextView empty = (TextView) screen.findViewById(R.id.empty_text);
		assertEquals(View.VISIBLE, empty.getVisibility());
		// The empty text quotes the query back inside the message.
		assertEquals("没有找到与“xyz”相关的好友", empty.getText().toString());
		// Clearing the query brings back all 11 rows, the request row included.
		search.setText("");
		Host.idle();
		assertEquals(11, list.getAdapter().getCount());
	}

	@Test
	public void requestsAreAcceptedOrRefused() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String me = "13600120001";
		Session.signIn(app, me, "Wu");
		String bob = Session.register("13600120002", "Bob").getString("token");
		String cat = Session.register("13600120003", "Cat").getString("token");
		String dan = Session.register("13600120004", "Dan").getString("token");
		ask(bob, me, "我是Bob");
		ask(cat, me, "我是Cat");
		ask(dan, me, "我是Dan");

		Activity screen = Host.launch(ContactsListActivity.class, new Intent());
		final ListView list = (ListView) screen.findViewById(android.R.id.list);
		// Three request rows and three laid-out children mean every request is on screen for the
		// clicks below.
		Host.waitFor(() -> list.getAdapter().getCount() == 3 && list.getChildCount() == 3);

		// accept Cat with a tag on the confirm screen
		click(list, position(list, "Cat"));
		Activity submit = Host.follow();
		assertEquals(AddFriendSubmitActivity.TYPE_CONFIRM, submit.getIntent().getIntExtra("type", -1));
		assertEquals("好友验证消息", ((TextView) submit.findViewById(R.id.title)).getText().toString());
		EditText message = (EditText) submit.findViewById(R.id.add_message);
		assertEquals("我是Cat", message.getText().toString());
		assertFalse(message.isEnabled());
		pickTag(submit, "同事");
		submit.findViewById(R.id.send_btn).performClick();
		waitFinished(submit);
		assertEquals("添加好友成功", ShadowToast.getTextOfLatestToast());
		// Host.follow built the submit screen on its own, so its result is handed to the list
		// screen by hand; the list refreshes only after this.
		shadowOf(screen).receiveResult(submit.getIntent(), shadowOf(submit).getResultCode(),
				shadowOf(submit).getResultIntent());
		Host.idle();
		int catRow = position(list, "Cat");
		// The two requests still pending keep positions 0 and 1, so the accepted friend moves to
		// 2, the first friend row, under its letter and without a refuse button.
		assertEquals(2, catRow);
		assertEquals("C", texts(list, catRow).get(0));
		assertFalse(texts(list, catRow).contains("拒绝"));

		// refuse Dan on the confirm screen
		click(list, position(list, "Dan"));
		submit = Host.follow();
		// Refusing from the confirm screen also finishes it, and the request must drop from the
		// list once the result is delivered.
		submit.findViewById(R.id.refuse_btn).performClick();
		waitFinished(submit);
		shadowOf(screen).receiveResult(submit.getIntent(), shadowOf(submit).getResultCode(),
				shadowOf(submit).getResultIntent());
		Host.idle();
		assertEquals(-1, position(list, "Dan"));

		// refuse Bob with the row's own button
		View row = list.getChildAt(position(list, "Bob") - list.getFirstVisiblePosition());
		row.findViewById(R.id.refuse).performClick();
		// The row's refuse button works without a confirm screen; only the accepted friend stays,
		// now at position 0.
		Host.waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals(0, position(list, "Cat"));

		// Asked with the app's own token, the server holds one friend: type 0 for a confirmed
		// friend, against type 1 for the pending request in the add test, with the tag picked on
		// the confirm screen.
		JSONArray friends = Session.app("getfriends", "token", HttpUtil.token, "mobile", me).getJSONArray("friends");
		assertEquals(1, friends.size());
		assertEquals("13600120003", friends.getJSONObject(0).getString("mobile"));
		assertEquals(0, friends.getJSONObject(0).getIntValue("type"));
		assertEquals("同事", friends.getJSONObject(0).getString("tag"));
		// The acceptance shows from both sides: the requester's own list holds one friend too.
		assertEquals(1, Session.app("getfriends", "token", cat).getJSONArray("friends").size());
	}

	@Test
	public void friendRowOpensFreshDetails() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String me = "13600130001";
		Session.signIn(app, me, "Wu");
		String eve = befriend(me, "13600130002", "Eve", "驴友");

		Activity screen = Host.launch(ContactsListActivity.class, new Intent());
		final ListView list = (ListView) screen.findViewById(android.R.id.list);
		Host.waitFor(() -> list.getChildCount() == 1);
		// The nickname changes on the server after the list has loaded, so seeing the new name
		// proves the detail screen fetches fresh data instead of reusing the row's.
		Session.app("submitnickname", "token", eve, "nickname", "Eva");
		click(list, 0);
		final Activity detail = Host.follow();
		assertTrue(detail instanceof FriendDetailActivity);
		Host.waitFor(() -> Host.texts(detail.getWindow().getDecorView()).contains("Eva"));
		List<String> shown = Host.texts(detail.getWindow().getDecorView());
		assertTrue(shown.toString(), shown.contains("13600130002"));
		assertTrue(shown.toString(), shown.contains("驴友"));
	}

	@Test
	public void addFriendByMobileNumber() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String me = "13600140001";
		Session.signIn(app, me, "Wu");
		String fay = Session.register("13600140002", "Fay").getString("token");

		Activity screen = Host.launch(ContactsListActivity.class, new Intent());
		screen.findViewById(R.id.action_add).performClick();
		final Activity add = Host.follow();
		assertTrue(add instanceof AddFriendActivity);
		search(add, "13600140002");
		// The result panel appears only once the server has answered the search.
		Host.waitFor(() -> add.findViewById(R.id.result_container).getVisibility() == View.VISIBLE);
		assertEquals("Fay", ((TextView) add.findViewById(R.id.name)).getText().toString());
		add.findViewById(R.id.send_btn).performClick();
		Activity submit = Host.follow();
		assertEquals("发送好友申请", ((TextView) submit.findViewById(R.id.title)).getText().toString());
		EditText message = (EditText) submit.findViewById(R.id.add_message);
		// In add mode the message is prefilled with the signed-in user's nickname after a fixed
		// lead-in, and there is no refuse button.
		assertEquals("我是Wu", message.getText().toString());
		assertEquals(View.GONE, submit.findViewById(R.id.refuse_btn).getVisibility());
		message.setText("一起去大理");

		// a new tag through the "+新建分类" entry, then chosen
		ListView tags = pickTag(submit, "+新建分类");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.et_contact_friend_invite_request)).setText("驴友");
		dialog.findViewById(R.id.ok).performClick();
		tags.performItemClick(null, indexOf(tags, "驴友"), 0);
		assertEquals("驴友", ((TextView) submit.findViewById(R.id.tag)).getText().toString());
		submit.findViewById(R.id.send_btn).performClick();
		waitFinished(submit);
		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());

		// From the asked user's side, the request is one entry of type 1 that carries the typed
		// message as friendDesc.
		JSONArray asked = Session.app("getfriends", "token", fay).getJSONArray("friends");
		assertEquals(1, asked.size());
		assertEquals(me, asked.getJSONObject(0).getString("mobile"));
		assertEquals(1, asked.getJSONObject(0).getIntValue("type"));
		assertEquals("一起去大理", asked.getJSONObject(0).getString("friendDesc"));
		// The asked user confirms through the server with an empty tag and name; the signed-in
		// user's side keeps the tag it chose when asking.
		Session.app("confirmfriend", "token", fay, "confirmmobile", me, "refused", 0, "tag", "", "backupname", "");
		JSONArray mine = Session.app("getfriends", "token", HttpUtil.token).getJSONArray("friends");
		assertEquals("驴友", mine.getJSONObject(0).getString("tag"));
	}

	@Test
	public void searchRefusesBadNumbersStrangersAndFriends() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String me = "13600150001";
		Session.signIn(app, me, "Wu");
		befriend(me, "13600150002", "Gil", "");
		final Activity add = Host.launch(AddFriendActivity.class, new Intent());
		View result = add.findViewById(R.id.result_container);

		// Ten digits fail the local check, so the toast comes at once without waiting on the
		// server.
		search(add, "1360015000");
		assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
		search(add, "13600159999");
		Host.waitFor(() -> "无此用户".equals(ShadowToast.getTextOfLatestToast()));
		search(add, "13600150002");
		Host.waitFor(() -> "已经是好友".equals(ShadowToast.getTextOfLatestToast()));
		// None of the three searches shows a result or starts a screen, and each gives exactly one
		// toast.
		assertEquals(View.GONE, result.getVisibility());
		assertEquals(3, ShadowToast.shownToastCount());
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void phoneContactsAreAddedOrInvited() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String me = "13600160001";
		Session.signIn(app, me, "Wu");
		String hal = Session.register("13600160002", "Hal").getString("token");
		// The phone book provider is registered under the contacts authority so that the add
		// screen's contact query reaches it.
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);

		final Activity add = Host.launch(AddFriendActivity.class, new Intent());
		// The screen's container holds the entry list as its first child.
		final ListView list = (ListView) ((android.view.ViewGroup) add.findViewById(R.id.container)).getChildAt(0);
		assertEquals("通讯录添加", texts(list, 0).get(0));
		click(list, 0);
		// Tapping the phone-contacts entry replaces the entries with two contact rows; the wait
		// ends once the known-user row is drawn.
		Host.waitFor(() -> list.getChildCount() == 2 && texts(list, 0).contains("加为好友"));
		// A contact whose number belongs to a registered user comes first under its own header,
		// with the number shown without the phone book's spaces and an add button; other contacts
		// get their index letter and an invite button.
		assertEquals("[已知用户, 哈尔, 13600160002, 加为好友]", texts(list, 0).toString());
		assertEquals("[Z, 张三, 13600169999, 邀请加入]", texts(list, 1).toString());

		// Inviting starts an SMS to the contact's number, with the app's invite text as its body.
		list.getChildAt(1).findViewById(R.id.action).performClick();
		Intent sms = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:13600169999", sms.getDataString());
		assertEquals(app.getString(R.string.invite_sms), sms.getStringExtra("sms_body"));

		// Adding opens the submit screen in add mode, showing the user's app nickname rather than
		// the phone book name.
		list.getChildAt(0).findViewById(R.id.action).performClick();
		Activity submit = Host.follow();
		assertEquals(AddFriendSubmitActivity.TYPE_ADD, submit.getIntent().getIntExtra("type", -1));
		assertEquals("Hal", ((TextView) submit.findViewById(R.id.name)).getText().toString());
		submit.findViewById(R.id.send_btn).performClick();
		waitFinished(submit);
		JSONArray asked = Session.app("getfriends", "token", hal).getJSONArray("friends");
		assertEquals(1, asked.size());
		assertEquals(me, asked.getJSONObject(0).getString("mobile"));
	}

	/** The phone book that AddFriendFragment reads through ContactsContract. */
	public static class PhoneBook extends Host.QueryProvider {
		/**
		 * The second number has spaces, which the add screen must strip to match the registered
		 * number.
		 */
		private static final String[][] ROWS = { { "张三", "13600169999" }, { "哈尔", "136 0016 0002" } };

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Fails the test if the screen queries anything other than phone data.
			assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, uri);
			MatrixCursor c = new MatrixCursor(projection);
			for (String[] row : ROWS) {
				Object[] values = new Object[projection.length];
				// Only the number and display-name columns are filled; any other projected column
				// stays null, and each row follows the caller's column order.
				for (int i = 0; i < projection.length; i++) {
					values[i] = projection[i].equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? row[1]
							: projection[i].equals(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME) ? row[0] : null;
				}
				c.addRow(values);
			}
			return c;
		}
	}

	// ---- helpers ----

	/** The user of "from" asks the user "to" to become friends. */
	private static void ask(String fromToken, String to, String message) throws Exception {
		JSONObject r = Session.app("addfriend", "token", fromToken, "friendmobile", to, "requestdesc", message, "tag", "",
				"nickname", "", "backupname", "");
		// Status "0" marks success; on failure the whole reply becomes the assertion message.
		assertEquals(r.toJSONString(), "0", r.getString("status"));
	}

	/** Registers the phone as a friend of me (the signed-in user), under my tag; returns its session token. */
	private static String befriend(String me, String phone, String nickname, String tag) throws Exception {
		// Registering yields the new user's token, which is used first to ask and is then returned
		// to the caller.
		String token = Session.register(phone, nickname).getString("token");
		ask(token, me, "");
		// The confirmation goes out with the token the app uses, so the friendship belongs to the
		// signed-in user.
		JSONObject r = Session.app("confirmfriend", "token", HttpUtil.token, "confirmmobile", phone, "refused", 0,
				"tag", tag, "backupname", "");
		assertEquals(r.toJSONString(), "0", r.getString("status"));
		return token;
	}

	/** The texts of the list's row at the position (it must be on screen). */
	private static List<String> texts(ListView list, int position) {
		// getChildAt counts only rows on screen, so a row off screen gives null here.
		return Host.texts(list.getChildAt(position - list.getFirstVisiblePosition()));
	}

	/** The position of the friend with the nickname in the list's data, or -1. */
	private static int position(ListView list, String nickname) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Every adapter item is cast to Friend, request rows included.
			if (nickname.equals(((Friend) list.getItemAtPosition(i)).getNickname())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Finds the first item whose string form, trimmed, equals the text, or returns -1 when none
	 * does.
	 */
	private static int indexOf(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (text.equals(String.valueOf(list.getItemAtPosition(i)).trim())) {
				return i;
			}
		}
		return -1;
	}

	/** Opens the submit screen's tag list (once gettags has answered) and clicks the tag; returns the list. */
	private static ListView pickTag(Activity submit, String tag) throws Exception {
		final View select = submit.findViewById(R.id.tag_select);
		// The click repeats on each pass until a popup is showing, because the tag list cannot
		// open before the tags have arrived.
		Host.waitFor(() -> {
			select.performClick();
			PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			return p != null && p.isShowing();
		});
		ListView tags = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.listView);
		tags.performItemClick(null, indexOf(tags, tag), 0);
		return tags;
	}

	/** Types the number into the add screen's search box and sends the keyboard's search action. */
	private static void search(Activity add, String number) {
		EditText edit = (EditText) add.findViewById(R.id.search_editText);
		edit.setText(number);
		// The search runs from the keyboard's action, not from a button.
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	private static void waitFinished(final Activity activity) throws Exception {
		// Polls the looper until the activity has called finish.
		Host.waitFor(() -> activity.isFinishing());
	}

	private static void click(ListView list, int position) {
		// Passes the on-screen row view, its position and its id, as a real tap would; the row
		// must be visible.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
				list.getItemIdAtPosition(position));
	}
}
