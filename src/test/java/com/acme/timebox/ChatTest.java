package com.acme.timebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.acme.timebox.chat.service.MsgInformation;
import com.acme.timebox.chat.service.MucService;
import com.acme.timebox.chat.view.MutiChatHolderActivity;
import com.acme.timebox.chat.view.PreviewActivity;
import com.acme.timebox.utils.UserInfo;
import com.alibaba.fastjson.JSONObject;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Group chat in a plan against the chat server stand-in (stubs/prosody), which this class starts.
 * User A is signed in in the app; user B talks through a plain smack connection. Users are 135 numbers.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ChatTest {

	/** The chat server's data dir, in the build dir. */
	private static File data;
	private static final String PLAN = "/timebox/plan/app/interface.do";
	private static final AtomicInteger next = new AtomicInteger((int) (System.nanoTime() % 90000000));

	private ServiceController<MucService> service;
	private static ActivityController<MainActivity> main;
	private static boolean mainCovered;
	private final List<XMPPConnection> others = new ArrayList<XMPPConnection>();

	@BeforeClass
	public static void startChatServer() throws Exception {
		data = new File(new File(ChatTest.class.getResource("/robolectric.properties").toURI()).getParentFile().getParentFile(),
				"prosody");
		// One chat server per machine (port 5222): a server this build dir left is stopped, another run's is waited
		// for. The rooms' messages go, as the backend's chat ids start again.
		prosody("stop.sh");
		for (int i = 0; i < 600 && portOpen(); i++) {
			Thread.sleep(1000);
		}
		assertTrue("port 5222 stays taken by another chat server", !portOpen());
		delete(new File(data, "data"));
		prosody("start.sh");
		System.setProperty("timebox.chat.host", "127.0.0.1");
		System.setProperty("timebox.chat.truststore", new File(data, "truststore.jks").getPath());
		System.setProperty("timebox.chat.register", "bash " + new File("stubs/prosody/register.sh").getAbsolutePath()
				+ " " + data.getPath());
	}

	@AfterClass
	public static void stopChatServer() throws Exception {
		System.clearProperty("timebox.chat.register");
		prosody("stop.sh");
	}

	private static boolean portOpen() {
		try (Socket s = new Socket("127.0.0.1", 5222)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static void prosody(String script) throws Exception {
		Process p = new ProcessBuilder("bash", "stubs/prosody/" + script, data.getPath()).inheritIO().start();
		assertEquals(script, 0, p.waitFor());
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		f.delete();
	}

	@After
	public void tearDown() {
		for (XMPPConnection x : others) {
			x.disconnect();
		}
		if (main != null) {
			if (!mainCovered) {
				main.pause().stop();
			}
			main.destroy();
			main = null;
		}
		if (service != null) {
			service.destroy();
		}
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static String phone() {
		return String.format("135%08d", next.getAndIncrement() % 100000000);
	}

	/** A plan of the leader's with the friend invited; the submitplanbase reply (planid, chat_id). */
	private static JSONObject plan(JSONObject leader, String name, JSONObject friend) throws Exception {
		JSONObject r = Session.call(PLAN, Session.request("submitplanbase", "token", leader.getString("token"), "planid", "",
				"name", name, "day", 2, "depart_placeid", "", "des_placeid", "", "depart_time", "2026-10-01", "type", "0",
				"fileid", ""));
		assertEquals(r.getString("msg"), "0", r.getString("status"));
		Session.call(PLAN, Session.request("invitedfriends", "token", leader.getString("token"), "planid",
				r.getString("planid"), "pid", friend.getString("userid")));
		return r;
	}

	/**
	 * The host's part for the chat service that MainActivity starts: it is created, and bindService hands out its
	 * binder (Robolectric would give null).
	 */
	private void chatService() {
		Application app = RuntimeEnvironment.getApplication();
		Intent i = new Intent(MucService.INTENT_ACTION).setPackage(app.getPackageName());
		service = Robolectric.buildService(MucService.class, i).create();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(i, new ComponentName(app, MucService.class),
				service.get().onBind(i));
	}

	/** MainActivity's plan tab, my plans; the row of the plan. */
	private static View planRow(String name) throws Exception {
		return planRow(R.id.action_my_plan, name);
	}

	/** MainActivity's plan tab, my plans (R.id.action_my_plan) or the invited ones; the row of the plan. */
	private static View planRow(int tab, final String name) throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup();
		mainCovered = false;
		main.get().findViewById(R.id.action_project).performClick();
		Host.idle();
		main.get().findViewById(tab).performClick();
		final View[] row = new View[1];
		Host.waitFor(() -> {
			ListView list = (ListView) shown(main.get(), R.id.plan_list_view);
			if (list == null) {
				return false;
			}
			rows(list);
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

	/** User B in the plan's room, through a smack connection of its own. */
	private MultiUserChat join(JSONObject user, String chatId) throws Exception {
		ConnectionConfiguration c = new ConnectionConfiguration("127.0.0.1", 5222, "chat.example");
		c.setSASLAuthenticationEnabled(false);
		c.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
		c.setTruststorePath(new File(data, "truststore.jks").getPath());
		XMPPConnection x = new XMPPConnection(c);
		others.add(x);
		x.connect();
		x.login(user.getString("userid"), user.getString("chatpwd"));
		MultiUserChat room = new MultiUserChat(x, chatId + "@conference.chat.example");
		DiscussionHistory none = new DiscussionHistory();
		none.setMaxStanzas(0);
		room.join(user.getString("userid"), null, none, 10000);
		return room;
	}

	/** The plan's chat, opened from its row; the activity. */
	private static Activity openChat(View row) throws Exception {
		row.findViewById(R.id.action_chat).performClick();
		covered();
		Host.waitFor(() -> Host.launched.get(Host.launched.size() - 1) instanceof MutiChatHolderActivity);
		return Host.launched.get(Host.launched.size() - 1);
	}

	/**
	 * The plan list goes to the background, as an activity started from it comes on top: stopped, with its window
	 * stopped as the system stops it (Robolectric would go on laying it out).
	 */
	private static void covered() {
		main.pause().stop();
		windowStopped(true);
		mainCovered = true;
	}

	private static void windowStopped(boolean stopped) {
		ReflectionHelpers.callInstanceMethod(main.get().getWindow().getDecorView().getViewRootImpl(), "setWindowStopped",
				ClassParameter.from(boolean.class, stopped));
	}

	/** The view of that id that the user sees (a hidden tab holds views of the same ids), or null. */
	private static View shown(Activity activity, int id) {
		List<View> all = new ArrayList<View>();
		all.add(activity.getWindow().getDecorView());
		for (int i = 0; i < all.size(); i++) {
			View v = all.get(i);
			if (v.getId() == id && v.isShown()) {
				return v;
			}
			if (v instanceof ViewGroup) {
				for (int c = 0; c < ((ViewGroup) v).getChildCount(); c++) {
					all.add(((ViewGroup) v).getChildAt(c));
				}
			}
		}
		return null;
	}

	/** The user pulls the chat list down: the pull ends in its refresh listener, the chat tab. */
	private static void pullDown(FragmentActivity chat) {
		Fragment holder = chat.getSupportFragmentManager().findFragmentById(R.id.fl_chat_activity);
		((SwipeRefreshLayout.OnRefreshListener) holder.getChildFragmentManager().findFragmentByTag("chat")).onRefresh();
	}

	/** The texts of a list's rows, laid out as on a screen. */
	private static List<String> rows(ListView list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 8000);
		return Host.texts(list);
	}

	/** The platform's media store, as far as a camera intent uses it: it scans the file that the photo goes to. */
	public static class MediaStoreStandIn extends Host.QueryProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}
	}

	/** The microphone: a recording ends as a short AMR clip in the recorder's output file. */
	@Implements(MediaRecorder.class)
	public static class Microphone extends ShadowMediaRecorder {
		static final byte[] CLIP = "#!AMR\n<clip>".getBytes(StandardCharsets.US_ASCII);

		@Implementation
		@Override
		protected void stop() {
			super.stop();
			try {
				Files.write(Paths.get(getOutputPath()), CLIP);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private static void touch(View v, int action) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, 10, 0));
	}

	/** The chat messages of the list, in order. */
	private static List<MsgInformation> messages(ListView list) {
		List<MsgInformation> out = new ArrayList<MsgInformation>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.add((MsgInformation) list.getAdapter().getItem(i));
		}
		return out;
	}

	/** The pictures shown in the chat list, in order. */
	private static List<ImageView> pictures(ListView list) {
		rows(list);
		List<ImageView> out = new ArrayList<ImageView>();
		for (int i = 0; i < list.getChildCount(); i++) {
			ImageView v = (ImageView) list.getChildAt(i).findViewById(R.id.message_iv_msgimage);
			if (v.getVisibility() == View.VISIBLE) {
				out.add(v);
			}
		}
		return out;
	}

	/** A small PNG of one colour, as a camera or a gallery gives it. */
	private static byte[] png(int rgb) throws IOException {
		BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 40; x++) {
			for (int y = 0; y < 30; y++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** The next message that the user of that id said in the room. */
	private static Message heard(MultiUserChat room, String userid) {
		for (Message m; (m = room.nextMessage(15000)) != null;) {
			if (m.getFrom().endsWith("/" + userid)) {
				return m;
			}
		}
		throw new AssertionError("nothing heard from " + userid);
	}

	private static void say(MultiUserChat room, String text) throws Exception {
		Message m = room.createMessage();
		m.setBody(text);
		room.sendMessage(m);
	}

	// The service joins the room of my plan shown in the list, syncs what was said before (unread: 1),
	// keeps the members, and notifies a new message of another member (the room is not in focus): unread 2.
	@Test
	public void messagesInMyPlansRoomAreCountedAndNotified() throws Exception {
		JSONObject me = Session.signIn(app(), phone(), "小甲");
		JSONObject friend = Session.register(phone(), "小乙");
		String chatId = plan(me, "洱海环湖", friend).getString("chat_id");
		MultiUserChat room = join(friend, chatId);
		say(room, "明早八点出发");

		chatService();
		final TextView count = (TextView) planRow("洱海环湖").findViewById(R.id.action_chat_count);
		Host.waitFor(() -> count.getVisibility() == View.VISIBLE && count.getText().toString().equals("1"));

		say(room, "晚上一起吃饭[微笑]");
		Host.waitFor(() -> count.getText().toString().equals("2"));
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> all = shadowOf(nm).getAllNotifications();
		assertEquals(1, all.size());
		assertEquals("来自 洱海环湖 [2]", shadowOf(all.get(0)).getContentTitle().toString());
		assertEquals("小乙:晚上一起吃饭[微笑]", shadowOf(all.get(0)).getContentText().toString());
	}

	// A room announced before its plan is kept here (the plan form announces it as soon as the server has made the
	// plan): a member's message is counted, and not notified, as the service has no plan to name it by.
	@Test
	public void aMessageInARoomOfAPlanNotKeptHereIsCounted() throws Exception {
		JSONObject me = Session.signIn(app(), phone(), "小丙");
		JSONObject friend = Session.register(phone(), "小丁");
		String chatId = plan(me, "玉龙雪山", friend).getString("chat_id");
		final MultiUserChat room = join(friend, chatId);
		TimeBoxApplication.xmppConnection = null;
		chatService();
		Host.waitFor(() -> TimeBoxApplication.xmppConnection != null);
		MucService.sendChatroomAddBroadcast(app(), chatId);
		Host.waitFor(() -> room.getOccupantsCount() == 2);
		say(room, "到了吗");
		final TextView count = (TextView) planRow("玉龙雪山").findViewById(R.id.action_chat_count);
		Host.waitFor(() -> count.getText().toString().equals("1"));
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
	}

	// A chat password that the chat server refuses: the service reports the failure and hands on no connection.
	@Test
	public void aRefusedChatLoginIsReported() throws Exception {
		Session.signIn(app(), phone(), "小戊");
		UserInfo.setChatPas(app(), "not-my-password");
		TimeBoxApplication.xmppConnection = null;
		chatService();
		Host.waitFor(() -> "网络存在异常,请检查".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(TimeBoxApplication.xmppConnection);
	}

	// From the plan row into the chat; what was said before shows, a text with an emotion from the panel goes to
	// the other member, whose answer shows with the name.
	@Test
	public void twoMembersChatInThePlan() throws Exception {
		JSONObject me = Session.signIn(app(), phone(), "阿明");
		JSONObject friend = Session.register(phone(), "阿亮");
		String chatId = plan(me, "苍山徒步", friend).getString("chat_id");
		MultiUserChat room = join(friend, chatId);
		say(room, "带上雨衣");

		chatService();
		Activity chat = openChat(planRow("苍山徒步"));
		final ListView list = (ListView) shown(chat, R.id.lv_chat);
		Host.waitFor(() -> rows(list).contains("带上雨衣"));
		assertTrue(rows(list).contains("阿亮"));

		shown(chat, R.id.et_chat_msg).requestFocus();
		shown(chat, R.id.btn_chat_send).performClick();
		assertEquals("先输入信息", ShadowToast.getTextOfLatestToast());
		((TextView) shown(chat, R.id.et_chat_msg)).setText("好的");
		shown(chat, R.id.iv_chat_biaoqing).performClick();
		Host.idle();
		GridView emotions = (GridView) shown(chat, R.id.gv_chat_emotion);
		emotions.performItemClick(emotions.getAdapter().getView(0, null, emotions), 0, 0);
		shown(chat, R.id.btn_chat_send).performClick();
		assertEquals("好的[微笑]", heard(room, me.getString("userid")).getBody());
		Host.waitFor(() -> rows(list).contains("好的[微笑]"));
		assertEquals("", ((TextView) shown(chat, R.id.et_chat_msg)).getText().toString());

		say(room, "明天见");
		Host.waitFor(() -> rows(list).contains("明天见"));
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
	}

	// A photo from the camera goes to the other member as a picture; the other member's picture shows
	// and opens full screen.
	@Test
	public void picturesAreSentReceivedAndViewedFullScreen() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.buildContentProvider(MediaStoreStandIn.class).create(MediaStore.AUTHORITY);
		JSONObject me = Session.signIn(app(), phone(), "阿芳");
		JSONObject friend = Session.register(phone(), "阿花");
		String chatId = plan(me, "玉龙雪山", friend).getString("chat_id");
		MultiUserChat room = join(friend, chatId);
		say(room, "拍张照吧");
		chatService();
		Activity chat = openChat(planRow("玉龙雪山"));
		final ListView list = (ListView) shown(chat, R.id.lv_chat);
		// what was said before has come, so no later history page repeats what is sent now
		Host.waitFor(() -> rows(list).contains("拍张照吧"));

		shown(chat, R.id.iv_chat_media).performClick();
		shown(chat, R.id.include_chat_plus_camera).performClick();
		Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(camera, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		byte[] photo = png(0x3366cc);
		Files.write(Paths.get(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), photo);
		shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
		String body = heard(room, me.getString("userid")).getBody();
		assertTrue(body, body.startsWith("<type>1</type><name>") && body.contains("<attachment>"));
		Host.waitFor(() -> pictures(list).size() == 1);
		// a gallery pick that the media store cannot resolve to a file path (a file:// uri) is sent all the same;
		// the plus panel is still open
		File picked = new File(app().getCacheDir(), "picked.png");
		Files.write(picked.toPath(), png(0x66cc33));
		final int rowsBefore = list.getAdapter().getCount();
		shown(chat, R.id.include_chat_plus_pic).performClick();
		Intent gallery = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(gallery, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		body = heard(room, me.getString("userid")).getBody();
		assertTrue(body, body.startsWith("<type>1</type><name>") && body.contains("<attachment>"));
		Host.waitFor(() -> list.getAdapter().getCount() == rowsBefore + 1);

		say(room, "<type>1</type><name>lake.png</name><attachment>" + Base64.getEncoder().encodeToString(photo)
				+ "</attachment>");
		// the other member's row carries the sender's name; it is the newest picture
		Host.waitFor(() -> rows(list).contains("阿花") && list.getAdapter().getCount() == rowsBefore + 2);
		ImageView theirs = pictures(list).get(pictures(list).size() - 1);
		assertTrue(Arrays.equals(photo, Files.readAllBytes(Paths.get((String) theirs.getTag()))));
		theirs.performClick();
		Host.waitFor(() -> Host.launched.get(Host.launched.size() - 1) instanceof PreviewActivity);
		Activity preview = Host.launched.get(Host.launched.size() - 1);
		assertEquals(Uri.fromFile(new File((String) theirs.getTag())), preview.getIntent().getData());
		final ImageView full = (ImageView) ((ViewGroup) preview.findViewById(android.R.id.content)).getChildAt(0);
		Host.waitFor(() -> full.getDrawable() != null);
	}

	// Holding the voice button records a clip; under 3 s it is refused as too short, a longer one goes to the
	// other member; the other member's clip shows as a voice message.
	@Test
	@Config(shadows = Microphone.class)
	public void voiceClipsAreSentAndReceived() throws Exception {
		JSONObject me = Session.signIn(app(), phone(), "阿杰");
		JSONObject friend = Session.register(phone(), "阿伟");
		String chatId = plan(me, "泸沽湖", friend).getString("chat_id");
		MultiUserChat room = join(friend, chatId);
		chatService();
		Activity chat = openChat(planRow("泸沽湖"));
		final ListView list = (ListView) shown(chat, R.id.lv_chat);
		shown(chat, R.id.iv_chat_voice).performClick();
		View press = shown(chat, R.id.tv_chatmain_press_voice);

		touch(press, MotionEvent.ACTION_DOWN);
		touch(press, MotionEvent.ACTION_UP);
		assertTrue(shown(chat, R.id.voice_rcd_hint_tooshort).isShown());
		for (int i = 0; i < 6; i++) {
			Host.idle();
		}
		assertEquals(View.GONE, chat.findViewById(R.id.rcChat_popup).getVisibility());
		assertEquals(0, list.getAdapter().getCount());

		touch(press, MotionEvent.ACTION_DOWN);
		Thread.sleep(3100);
		touch(press, MotionEvent.ACTION_UP);
		String body = heard(room, me.getString("userid")).getBody();
		assertTrue(body, body.matches("(?s)<type>2</type><name>\\d+\\.amr</name><timelength>3</timelength><attachment>.*"));
		assertEquals(new String(Microphone.CLIP, StandardCharsets.US_ASCII), new String(Base64.getMimeDecoder().decode(
				body.replaceAll("(?s).*<attachment>(.*)</attachment>", "$1").trim()), StandardCharsets.US_ASCII));
		Host.waitFor(() -> messages(list).size() == 1);
		assertEquals(MsgInformation.CONTENT_TYPE_VOICE, messages(list).get(0).getType());

		say(room, "<type>2</type><name>hi.amr</name><timelength>4</timelength><attachment>"
				+ Base64.getEncoder().encodeToString(Microphone.CLIP) + "</attachment>");
		Host.waitFor(() -> messages(list).size() == 2);
		MsgInformation clip = messages(list).get(1);
		assertEquals(MsgInformation.CONTENT_TYPE_VOICE, clip.getType());
		assertEquals(4, clip.getDuration());
		assertTrue(Arrays.equals(Microphone.CLIP, Files.readAllBytes(Paths.get(clip.getContent()))));
	}

	// The other member's notice shows above the chat and in the board tab; the leader posts a notice, which the
	// other member gets and the board lists first.
	@Test
	public void theLeaderPostsANoticeAndReadsTheBoard() throws Exception {
		JSONObject me = Session.signIn(app(), phone(), "阿强");
		JSONObject friend = Session.register(phone(), "阿珍");
		String chatId = plan(me, "梅里雪山", friend).getString("chat_id");
		MultiUserChat room = join(friend, chatId);
		say(room, "<type>board</type><attachment>集合地点：古城东门</attachment>");
		chatService();
		final Activity chat = openChat(planRow("梅里雪山"));
		Host.waitFor(() -> Host.texts(chat.findViewById(R.id.board_layout)).contains("集合地点：古城东门"));

		chat.findViewById(R.id.tv_chat_holder_board).performClick();
		Host.idle();
		final ListView boards = (ListView) shown(chat, R.id.board_list_view);
		Host.waitFor(() -> rows(boards).containsAll(Arrays.asList("阿珍", "集合地点：古城东门")));

		((TextView) shown(chat, R.id.et_chat_msg)).setText("明早七点集合[强]");
		shown(chat, R.id.btn_chat_send).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("<type>board</type><attachment>明早七点集合[强]</attachment>",
				heard(room, me.getString("userid")).getBody());
		Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		Host.waitFor(() -> rows(boards).indexOf("明早七点集合[强]") >= 0
				&& rows(boards).indexOf("明早七点集合[强]") < rows(boards).indexOf("集合地点：古城东门"));
	}

	// The row counts unread messages and notices; reading the chat clears the messages (the row is asked again on
	// return), reading the board clears the notices.
	@Test
	public void readingTheChatAndTheBoardClearsTheRowsCount() throws Exception {
		JSONObject me = Session.signIn(app(), phone(), "阿红");
		JSONObject friend = Session.register(phone(), "阿军");
		String chatId = plan(me, "稻城亚丁", friend).getString("chat_id");
		MultiUserChat room = join(friend, chatId);
		say(room, "票买好了");
		say(room, "<type>board</type><attachment>身份证别忘</attachment>");
		say(room, "七点见");
		chatService();
		View row = planRow("稻城亚丁");
		final TextView count = (TextView) row.findViewById(R.id.action_chat_count);
		Host.waitFor(() -> count.getVisibility() == View.VISIBLE && count.getText().toString().equals("3"));

		readAndGoBack(row, false);
		Host.waitFor(() -> count.getText().toString().equals("1"));
		readAndGoBack(row, true);
		Host.waitFor(() -> count.getVisibility() != View.VISIBLE);
	}

	/** Opens the plan's chat from its row, reads it (and then the board tab), and goes back to the list. */
	private static void readAndGoBack(View row, boolean board) throws Exception {
		row.findViewById(R.id.action_chat).performClick();
		covered();
		Intent intent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ActivityController<MutiChatHolderActivity> chat = Robolectric.buildActivity(MutiChatHolderActivity.class, intent)
				.setup();
		final Activity screen = chat.get();
		Host.waitFor(() -> rows((ListView) shown(screen, R.id.lv_chat)).contains("七点见")
				&& Host.texts(screen.findViewById(R.id.board_layout)).contains("身份证别忘"));
		if (board) {
			screen.findViewById(R.id.tv_chat_holder_board).performClick();
			Host.waitFor(() -> rows((ListView) shown(screen, R.id.board_list_view)).contains("身份证别忘"));
		}
		screen.finish();
		chat.pause();
		main.restart();
		windowStopped(false);
		shadowOf(main.get()).receiveResult(intent, Activity.RESULT_CANCELED, null);
		main.resume();
		mainCovered = false;
		chat.stop().destroy();
	}

	// In the trip screen: its chat tab shows what was said and sends to the other member.
	@Test
	public void theTripsChatTabTalksToTheOtherMember() throws Exception {
		JSONObject me = Session.signIn(app(), phone(), "阿东");
		JSONObject friend = Session.register(phone(), "阿西");
		JSONObject plan = plan(me, "色达", friend);
		String chatId = plan.getString("chat_id");
		Session.call("/timebox/going/app/interface.do", Session.request("submitgoing", "token", me.getString("token"),
				"planid", plan.getString("planid"), "isopengps", "0"));
		MultiUserChat room = join(friend, chatId);
		say(room, "到了吗");
		chatService();
		View row = planRow("色达");
		ListView plans = (ListView) row.getParent();
		plans.performItemClick(row, plans.getPositionForView(row), 0);
		covered();
		Host.waitFor(() -> Host.launched.get(Host.launched.size() - 1) instanceof GoActivity);
		final Activity trip = Host.launched.get(Host.launched.size() - 1);
		trip.findViewById(R.id.action_go_chat).performClick();
		Host.idle();
		final ListView list = (ListView) shown(trip, R.id.lv_chat);
		Host.waitFor(() -> rows(list).contains("到了吗"));

		shown(trip, R.id.et_chat_msg).requestFocus();
		((TextView) shown(trip, R.id.et_chat_msg)).setText("马上到");
		shown(trip, R.id.btn_chat_send).performClick();
		assertEquals("马上到", heard(room, me.getString("userid")).getBody());
	}

	// The chat opens on the newest 30 messages; pulling the list down loads the older ones, then tells that
	// there are no more.
	@Test
	public void pullingTheChatDownLoadsOlderMessages() throws Exception {
		JSONObject me = Session.signIn(app(), phone(), "阿光");
		JSONObject friend = Session.register(phone(), "阿辉");
		String chatId = plan(me, "喀纳斯", friend).getString("chat_id");
		MultiUserChat room = join(friend, chatId);
		for (int i = 1; i <= 35; i++) {
			say(room, "第" + i + "条");
			Thread.sleep(20);
		}
		chatService();
		final FragmentActivity chat = (FragmentActivity) openChat(planRow("喀纳斯"));
		final ListView list = (ListView) shown(chat, R.id.lv_chat);
		Host.waitFor(() -> messages(list).size() == 30);
		assertEquals("第6条", messages(list).get(0).getContent());
		assertEquals("第35条", messages(list).get(29).getContent());

		// The older page comes from the server in the background: until it is kept, a pull finds no more, and the
		// user pulls again.
		pullDown(chat);
		Host.waitFor(() -> {
			if (ShadowToast.getTextOfLatestToast() != null) {
				ShadowToast.reset();
				pullDown(chat);
			}
			return messages(list).size() == 35;
		});
		assertEquals("第1条", messages(list).get(0).getContent());
		ShadowToast.reset();
		pullDown(chat);
		Host.waitFor(() -> "已经刷新到最后".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(35, messages(list).size());
	}

	// A member invited to the plan reads the board, but has no bar to post on it.
	@Test
	public void anInvitedMemberReadsTheBoardButCannotPost() throws Exception {
		JSONObject leader = Session.register(phone(), "老李");
		JSONObject me = Session.signIn(app(), phone(), "小王");
		String chatId = plan(leader, "可可西里", me).getString("chat_id");
		MultiUserChat room = join(leader, chatId);
		say(room, "<type>board</type><attachment>带好氧气瓶</attachment>");
		chatService();
		Activity chat = openChat(planRow(R.id.action_invited_plan, "可可西里"));
		chat.findViewById(R.id.tv_chat_holder_board).performClick();
		Host.idle();
		final ListView boards = (ListView) shown(chat, R.id.board_list_view);
		Host.waitFor(() -> rows(boards).containsAll(Arrays.asList("老李", "带好氧气瓶")));
		assertEquals(View.GONE, chat.findViewById(R.id.rl_chat_sendbar).getVisibility());
	}
}
