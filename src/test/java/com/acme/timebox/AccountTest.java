/*
 * Robolectric tests that drive the app's start, account and tab screens through their real views
 * against a backend started by Host.startBackend. They check the outcome on screen, in UserInfo,
 * and by asking the backend through Session. Started screens are searched in Host.launched from
 * index mark onward; freshProcess resets mark before each test and some tests move it between
 * phases. passResult hands results back along a chain of screens by hand. services() drains
 * Robolectric's queues of started or stopped services, so tests clear the queue before the step
 * whose services they check.
 */
package com.acme.timebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.acme.timebox.ab.heartbeat.HeartbeatManager;
import com.acme.timebox.ab.heartbeat.HeartbeatService;
import com.acme.timebox.ab.heartbeat.TokenInvalidDialog;
import com.acme.timebox.guide.GuideActivity;
import com.acme.timebox.holder.HolderFragment;
import com.acme.timebox.login.ClipImageActivity;
import com.acme.timebox.login.LoginActivity;
import com.acme.timebox.login.modle.HeaderIcon;
import com.acme.timebox.login.PassWordActivity;
import com.acme.timebox.login.ProtocolActivity;
import com.acme.timebox.login.RegisterActivity;
import com.acme.timebox.login.UserIconActivity;
import com.acme.timebox.net.http.HttpUtil;
import com.acme.timebox.net.http.RequestHelper;
import com.acme.timebox.net.http.SimpleHttpCallback;
import com.acme.timebox.utils.MD5Util;
import com.acme.timebox.utils.UserInfo;
import com.acme.timebox.view.HorizontalListView;
import com.acme.timebox.where.WhereFragment;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

/**
 * The start (splash, guide, token check), the tab host, leaving the app, register, the
 * terms, log in, reset a forgotten password, the heartbeat, log out, the crash handler; and the rules
 * under them (the 3DES round trip with the stand-in, UserInfo's clear).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * The chat service is started by action, and services() reports an intent by its action when
	 * it has one, so it is matched by this string rather than a class name.
	 */
	private static final String CHAT = "com.acme.timebox.chat.service.internal";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Size of Host.launched when the test or its current phase began; find ignores screens before
	 * it.
	 */
	private int mark;

	/** A new process: the session token of an earlier test's process is not left in memory. */
	@Before
	public void freshProcess() {
		Host.startBackend();
		HttpUtil.token = "";
		mark = Host.launched.size();
	}

	@Test
	public void firstRunShowsTheGuideOnceThenTheTabs() throws Exception {
		Robolectric.buildActivity(SplashActivity.class).setup();
		Host.idle();
		assertNull(Host.follow());
		// Advancing the main looper by 3 s runs the splash's delayed step, which opens the guide
		// on a first run.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		GuideActivity guide = screen(GuideActivity.class);
		ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_pager);
		// The guide has more than one page.
		assertTrue(pager.getAdapter().getCount() > 1);
		guide.findViewById(R.id.guide_start).performClick();
		screen(MainActivity.class);
		// Pressing start opens the tabs and finishes the guide.
		assertTrue(guide.isFinishing());

		// the next start skips the guide and, without a session, goes to the tabs after the splash's 2 s
		mark = Host.launched.size();
		Robolectric.buildActivity(SplashActivity.class).setup();
		// 1.9 s is just short of the splash delay, so nothing has been opened yet; screen then
		// waits for the tabs.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertNull(Host.follow());
		screen(MainActivity.class);
		assertNull(find(GuideActivity.class));
	}

	@Test
	public void laterRunChecksTheTokenAndOpensTheWhereTab() throws Exception {
		// Signs in and creates a plan and a going record on the backend, so the start has an
		// ongoing trip to find.
		String token = Session.signIn(app, "13100000002", "Later").getString("token");
		String planid = Session.call("/timebox/plan/app/interface.do", Session.request("submitplanbase", "token", token,
				"planid", "", "name", "Trip", "day", 2, "depart_placeid", "", "des_placeid", "", "depart_time",
				"2026-05-01", "type", "0", "fileid", "")).getString("planid");
		String goingid = Session.call("/timebox/going/app/interface.do", Session.request("submitgoing", "token", token,
				"planid", planid, "isopengps", "1")).getString("goingid");
		seenGuide();
		Robolectric.buildActivity(SplashActivity.class).setup();
		MainActivity main = screen(MainActivity.class);
		// With a valid token the start opens the where tab, and UserInfo holds the same going id
		// the backend returned above.
		assertTrue(main.findViewById(R.id.action_where).isSelected());
		assertTrue(body(main) instanceof WhereFragment);
		assertEquals(goingid, UserInfo.getCurGoningId(app));
	}

	/** A token the backend no longer knows: checktoken answers "3", the session is cleared, the tabs open without it. */
	@Test
	public void deadTokenAtStartClearsTheSession() throws Exception {
		Session.signIn(app, "13100000003", "Dead");
		HttpUtil.token = ""; // a new start: only the stored token is known
		// The stored token is replaced by one the backend never issued.
		UserInfo.setToken(app, "no-such-token");
		seenGuide();
		Robolectric.buildActivity(SplashActivity.class).setup();
		screen(MainActivity.class);
		// Besides the tabs, the start also opens the login screen, and every stored account field
		// ends up an empty string.
		assertNotNull(find(LoginActivity.class));
		assertEquals("", UserInfo.getToken(app));
		assertEquals("", UserInfo.getUserPhone(app));
		assertEquals("", UserInfo.getNickName(app));
		assertEquals("", UserInfo.getUserId(app));
	}

	@Test
	public void tabsSwapTheBodyAndStartTheBackgroundServices() throws Exception {
		Session.signIn(app, "13100000004", "Tabs");
		// Starts the tabs directly, without the splash.
		MainActivity main = (MainActivity) Host.launch(MainActivity.class, new Intent());
		Host.idle();
		// containsAll ignores order and extra entries: the chat, heartbeat and TimeBox services
		// must each have been started.
		assertTrue(services(false).containsAll(Arrays.asList(CHAT, HeartbeatService.class.getName(),
				TimeBoxService.class.getName())));
		main.findViewById(R.id.action_holder).performClick();
		Host.idle();
		assertTrue(body(main) instanceof HolderFragment);
		// The selected state moves to the tab that was pressed.
		assertTrue(main.findViewById(R.id.action_holder).isSelected());
		assertFalse(main.findViewById(R.id.action_where).isSelected());
		main.findViewById(R.id.action_where).performClick();
		Host.idle();
		assertTrue(body(main) instanceof WhereFragment);
	}

	@Test
	public void backTwiceLeavesTheApp() throws Exception {
		Session.signIn(app, "13100000005", "Bye");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back is consumed, shows the exit toast and leaves the activity running.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(app.getString(R.string.exit_msg), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(main.isFinishing());

		// Clears the started-service queue so services(false) sees only what the teardown starts.
		shadowOf(app).clearStartedServices();
		controller.pause().stop().destroy();
		// Destroying the tabs clears the static instance, starts an intent with the
		// STOP_RECORDER_GPS action, and stops the chat and heartbeat services.
		assertNull(MainActivity.getInstance());
		assertTrue(services(false).contains(TimeBoxService.STOP_RECORDER_GPS));
		assertTrue(services(true).containsAll(Arrays.asList(CHAT, HeartbeatService.class.getName())));
	}

	@Test
	public void registerWithASystemHeadImage() throws Exception {
		String phone = "13100000006";
		LoginActivity login = (LoginActivity) Host.launch(LoginActivity.class, new Intent());
		login.findViewById(R.id.register).performClick();
		RegisterActivity register = screen(RegisterActivity.class);
		// Sends a code to the number and types in what the backend sent, which enables the
		// register button.
		String code = sendCode(register, phone);
		((TextView) register.findViewById(R.id.password)).setText(code);
		assertTrue(register.findViewById(R.id.register).isEnabled());
		register.findViewById(R.id.register).performClick();

		PassWordActivity password = screen(PassWordActivity.class);
		((TextView) password.findViewById(R.id.password)).setText("secret1");
		((TextView) password.findViewById(R.id.repeat_password)).setText("secret1");
		password.findViewById(R.id.submit).performClick();

		UserIconActivity icon = screen(UserIconActivity.class);
		final HorizontalListView heads = (HorizontalListView) icon.findViewById(R.id.icon_list);
		// Needs a laid-out second head with a width before its coordinates can be used for the
		// tap.
		Host.waitFor(() -> heads.getChildCount() > 1 && heads.getChildAt(1).getWidth() > 0);
		View second = heads.getChildAt(1);
		// Centre of the second head in the list's coordinates: its left plus half its width, and
		// half its height with the top taken as 0.
		float x = second.getLeft() + second.getWidth() / 2f, y = second.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point, 50 ms apart, dispatched straight to the list as a
		// tap.
		heads.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		heads.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		((TextView) icon.findViewById(R.id.nickname_edit)).setText("小林");
		icon.findViewById(R.id.submit_button).performClick();
		screen(MainActivity.class);

		// Hands each result back from the head screen to the login screen, which must then be
		// finishing.
		passResult(icon, password);
		passResult(password, register);
		passResult(register, login);
		assertTrue(login.isFinishing());
		assertEquals(phone, UserInfo.getUserPhone(app));
		// The backend now has the typed nickname and the chosen head's url, UserInfo holds the
		// same url, and the MD5 of the new password logs in with status "0".
		JSONObject me = Session.app("getselfinfo", "token", UserInfo.getToken(app));
		assertEquals("小林", me.getString("nickname"));
		assertEquals(((HeaderIcon) heads.getAdapter().getItem(1)).getUrl(), me.getString("headimg"));
		assertEquals(me.getString("headimg"), UserInfo.getIconUrl(app));
		assertEquals("0", Session.app("userlogin", "mobile", phone, "password", MD5Util.getMD5Str("secret1")).getString("status"));
	}

	@Test
	public void registerWithOwnPictureFromTheAlbum() throws Exception {
		String phone = "13100000015";
		Session.app("verifycode", "mobile", phone);
		// Gets a token for the number straight from the backend, skipping the register and
		// password screens.
		String token = Session.app("gettoken", "mobile", phone, "checkcode", Session.verifyCode(phone)).getString("token");
		UserIconActivity icon = (UserIconActivity) Host.launch(UserIconActivity.class,
				new Intent().putExtra("phone", phone).putExtra("password", "secret2").putExtra("token", token));
		icon.findViewById(R.id.user_icon_preview).performClick();
		// The album entry in the popup that a tap on the preview opens.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.album).performClick();
		Intent pick = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Answers the gallery pick with a media-store uri that Media.pick backs with a 400×300
		// PNG.
		shadowOf(icon).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Media.pick(app)));

		ClipImageActivity clip = screen(ClipImageActivity.class);
		clip.findViewById(R.id.action_save).performClick();
		// Saving the clip returns its result to the head screen.
		passResult(clip, icon);
		((TextView) icon.findViewById(R.id.nickname_edit)).setText("Pic");
		icon.findViewById(R.id.submit_button).performClick();
		screen(MainActivity.class);
		String head = Session.app("getselfinfo", "token", UserInfo.getToken(app)).getString("headimg");
		// The stored head url points under the files/head path for this phone, and UserInfo keeps
		// the same url.
		assertTrue(head, head.contains("/timebox/files/head/" + phone));
		assertEquals(head, UserInfo.getIconUrl(app));
	}

	@Test
	public void registerRefusesAUsedNumberAndAWrongCode() throws Exception {
		// Registers the number first and keeps the code it was last sent.
		Session.register("13100000007", "Used");
		String sent = Session.verifyCode("13100000007");
		RegisterActivity register = (RegisterActivity) Host.launch(RegisterActivity.class,
				new Intent().putExtra("type", RegisterActivity.TYPE_REGISTER));
		TextView send = (TextView) register.findViewById(R.id.retrieve_password);
		((TextView) register.findViewById(R.id.phone)).setText("13100000007");
		send.performClick();
		// For a used number the screen shows the refusal toast, keeps the send button enabled, and
		// no new code is sent: the stored code is unchanged.
		Host.waitFor(() -> "手机号已被使用".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(send.isEnabled());
		assertEquals(sent, Session.verifyCode("13100000007"));

		String code = sendCode(register, "13100000008");
		((TextView) register.findViewById(R.id.password)).setText(code.equals("000000") ? "111111" : "000000");
		// The typed code always differs from the sent one: 111111 when the sent code is 000000,
		// otherwise 000000. The wrong-code toast follows and no password screen opens.
		register.findViewById(R.id.register).performClick();
		Host.waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(find(PassWordActivity.class));
	}

	@Test
	public void acceptTextOpensTheTerms() throws Exception {
		RegisterActivity register = (RegisterActivity) Host.launch(RegisterActivity.class, new Intent());
		TextView accept = (TextView) register.findViewById(R.id.accpet);
		Spanned text = (Spanned) accept.getText();
		// Looks only at spans from the bracketed terms title onward; exactly one clickable span
		// must cover it.
		ClickableSpan[] links = text.getSpans(text.toString().indexOf("《服务条款》"), text.length(), ClickableSpan.class);
		assertEquals(1, links.length);
		links[0].onClick(accept);
		ProtocolActivity terms = screen(ProtocolActivity.class);
		// The terms screen shows more than one text.
		assertTrue(Host.texts(terms.getWindow().getDecorView()).size() > 1);
	}

	@Test
	public void logInRefusesAWrongPasswordThenStoresTheSessionAndTheAccount() throws Exception {
		String phone = "13100000009";
		Session.register(phone, "Login");
		// signed out, the where tab's locked message icon leads to the login
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		Host.idle();
		// Signed out, the message button shows the locked drawable, and pressing it opens the
		// login.
		assertEquals(R.drawable.ic_locked, messageIcon(main));
		main.findViewById(R.id.action_message).performClick();
		LoginActivity login = screen(LoginActivity.class);
		// The tabs are paused and stopped as they would be behind the login screen.
		controller.pause().stop();
		((TextView) login.findViewById(R.id.phone)).setText(phone);
		((TextView) login.findViewById(R.id.password)).setText("wrong-password");
		login.findViewById(R.id.login).performClick();
		// A wrong password gives the refusal toast and the login screen stays open.
		Host.waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());

		((TextView) login.findViewById(R.id.password)).setText(Session.PASSWORD);
		login.findViewById(R.id.login).performClick();
		// The correct password finishes the login, starts the tabs, stores the nickname and a
		// token the backend accepts.
		Intent back = screen(MainActivity.class).getIntent();
		assertTrue(login.isFinishing());
		assertEquals("Login", UserInfo.getNickName(app));
		assertEquals("0", Session.app("getselfinfo", "token", UserInfo.getToken(app)).getString("status"));

		// the living tabs get the intent: the where tab is open to the user, whose chat service starts
		shadowOf(app).clearStartedServices();
		// The intent the login started is delivered to the existing tabs, which are restarted and
		// resumed.
		controller.newIntent(back).restart().resume();
		Host.idle();
		// Signed in now: the message icon is no longer locked and the chat service starts.
		assertFalse(messageIcon(main) == R.drawable.ic_locked);
		assertTrue(services(false).contains(CHAT));

		// the next login screen offers the number
		LoginActivity again = (LoginActivity) Host.launch(LoginActivity.class, new Intent());
		AutoCompleteTextView field = (AutoCompleteTextView) again.findViewById(R.id.phone);
		// A new login screen is already filled with the last number.
		assertEquals(phone, field.getText().toString());
	}

	@Test
	public void resetAForgottenPassword() throws Exception {
		String phone = "13100000010";
		Session.register(phone, "Reset");
		LoginActivity login = (LoginActivity) Host.launch(LoginActivity.class, new Intent());
		login.findViewById(R.id.forget_password).performClick();
		RegisterActivity register = screen(RegisterActivity.class);
		// Opened from forgot-password, the register screen carries the retrieve-password title.
		assertEquals(app.getString(R.string.retrieve_password),
				((TextView) register.findViewById(R.id.title)).getText().toString());
		((TextView) register.findViewById(R.id.phone)).setText("13100000011");
		register.findViewById(R.id.retrieve_password).performClick();
		// A number with no account is refused with a toast.
		Host.waitFor(() -> "未注册的账号".equals(ShadowToast.getTextOfLatestToast()));

		String code = sendCode(register, phone);
		((TextView) register.findViewById(R.id.password)).setText(code);
		register.findViewById(R.id.register).performClick();
		PassWordActivity password = screen(PassWordActivity.class);
		((TextView) password.findViewById(R.id.password)).setText("newpass");
		((TextView) password.findViewById(R.id.repeat_password)).setText("newpass");
		password.findViewById(R.id.submit).performClick();
		// The password screen finishes on its own after a successful submit.
		Host.waitFor(() -> password.isFinishing());
		passResult(password, register);
		// Passing results back finishes the register screen but leaves the login open.
		assertTrue(register.isFinishing());
		passResult(register, login);
		assertFalse(login.isFinishing());
		// The new password logs in with status "0" and the old one is refused with "1".
		assertEquals("0", Session.app("userlogin", "mobile", phone, "password", MD5Util.getMD5Str("newpass")).getString("status"));
		assertEquals("1", Session.app("userlogin", "mobile", phone, "password", MD5Util.getMD5Str(Session.PASSWORD)).getString("status"));
	}

	@Test
	public void deadTokenInTheHeartbeatLeadsToTheLogin() throws Exception {
		Session.signIn(app, "13100000012", "Beat");
		HeartbeatManager.getInstance(app).cancel(); // a heartbeat left running by an earlier test's app
		Host.launch(MainActivity.class, new Intent());
		Host.follow();
		// With the stored token replaced, the heartbeat is expected to open TokenInvalidDialog,
		// which has already cleared the token.
		UserInfo.setToken(app, "expired-token");
		TokenInvalidDialog dialog = screen(TokenInvalidDialog.class);
		assertEquals("", UserInfo.getToken(app));
		dialog.findViewById(R.id.token_invalid_ok_btn).performClick();
		assertTrue(dialog.isFinishing());
		// Confirming the dialog closes it and opens the login.
		screen(LoginActivity.class);
	}

	@Test
	public void logOutFromTheMineTabEndsTheSession() throws Exception {
		Session.signIn(app, "13100000013", "Out");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		main.findViewById(R.id.action_holder).performClick();
		Host.idle();
		// The mine tab shows the signed-in nickname.
		assertTrue(Host.texts(body(main).getView()).contains("Out"));
		// Drops queued started activities so the next one read is the one the logout starts.
		shadowOf(app).clearNextStartedActivities();
		body(main).getView().findViewById(R.id.holder_profile).performClick();
		ChangeUserActivity profile = screen(ChangeUserActivity.class);
		controller.pause().stop();
		shadowOf(app).clearStartedServices();

		profile.findViewById(R.id.exit).performClick();
		// Confirms the exit question in the latest dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.confirmBtn).performClick();
		Intent back = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		// Logging out restarts the tabs with FLAG_ACTIVITY_CLEAR_TOP, clears the token, starts the
		// GPS-stop intent and stops the chat service.
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertEquals("", UserInfo.getToken(app));
		assertTrue(services(false).contains(TimeBoxService.STOP_RECORDER_GPS));
		assertTrue(services(true).contains(CHAT));

		// back on the tabs, where the message icon is locked again and asks to log in
		controller.newIntent(back).restart().resume();
		Host.idle();
		assertTrue(body(main) instanceof WhereFragment);
		assertEquals(R.drawable.ic_locked, messageIcon(main));
		main.findViewById(R.id.action_message).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void crashHandlerWritesTheReport() throws Exception {
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// The app installs CrashHandler as the default handler when it starts.
		assertTrue(handler instanceof CrashHandler);
		handler.uncaughtException(new Thread("worker"), new IllegalStateException("boom"));
		File[] reports = new File(app.getFilesDir(), "crash").listFiles();
		// Exactly one report file lands in files/crash, naming the thread and the exception with
		// its message.
		assertEquals(1, reports.length);
		String report = new String(java.nio.file.Files.readAllBytes(reports[0].toPath()), "UTF-8");
		assertTrue(report.contains("worker"));
		assertTrue(report.contains("IllegalStateException: boom"));
	}

	/** A request the app encrypts (with Chinese text) is answered by the stand-in and decrypted. */
	@Test
	public void encryptedRequestIsAnsweredAndDecrypted() throws Exception {
		Session.signIn(app, "13100000014", "Des");
		final AtomicReference<String> reply = new AtomicReference<String>();
		// Chinese text, a space and characters with meaning in a query string, so the round trip
		// must keep every one of them.
		RequestHelper.submitnickname("旅行者 a&b?=", new SimpleHttpCallback() {
			@Override
			public void onSuccess(String result) {
				reply.set(result);
			}
		});
		Host.waitFor(() -> reply.get() != null);
		// Both the decrypted reply and what the backend stored hold the exact nickname.
		assertEquals("旅行者 a&b?=", JSONObject.parseObject(reply.get()).getString("nickname"));
		assertEquals("旅行者 a&b?=", Session.app("getselfinfo", "token", UserInfo.getToken(app)).getString("nickname"));
	}

	// ---- helpers ----

	/** The guide was seen on an earlier run. */
	private void seenGuide() {
		// The string "false" under guide_activity in my_pref is what this test writes to mark the
		// guide as seen.
		app.getSharedPreferences("my_pref", Context.MODE_PRIVATE).edit().putString("guide_activity", "false").commit();
	}

	private static Fragment body(MainActivity main) {
		// The tab body is a child fragment of the fragment in R.id.container, held in
		// R.id.view_body.
		return main.getSupportFragmentManager().findFragmentById(R.id.container).getChildFragmentManager()
				.findFragmentById(R.id.view_body);
	}

	private static int messageIcon(MainActivity main) {
		// The resource id Robolectric records for the message button's drawable, compared with
		// R.drawable.ic_locked.
		return shadowOf(((ImageView) main.findViewById(R.id.action_message)).getDrawable()).getCreatedFromResId();
	}

	/** The services that the app started (or stopped) since the last look: their actions, else their classes. */
	private List<String> services(boolean stopped) {
		List<String> out = new ArrayList<String>();
		Intent i;
		// Each read removes the intent from the shadow's queue, so a second call sees only later
		// ones.
		while ((i = stopped ? shadowOf(app).getNextStoppedService() : shadowOf(app).getNextStartedService()) != null) {
			out.add(i.getAction() != null ? i.getAction() : i.getComponent().getClassName());
		}
		return out;
	}

	/** Asks the register screen for a verify code to the phone; returns the code the backend sent. */
	private static String sendCode(RegisterActivity register, final String phone) throws Exception {
		((TextView) register.findViewById(R.id.phone)).setText(phone);
		register.findViewById(R.id.retrieve_password).performClick();
		// Waits both for a code recorded for this phone and for the success toast, so the code
		// returned is the one just sent.
		Host.waitFor(() -> Session.verifyCode(phone) != null && "发送成功".equals(ShadowToast.getTextOfLatestToast()));
		return Session.verifyCode(phone);
	}


	/**
	 * The device's media store as far as the picture screens use it: a picked picture's file path, and the
	 * scan that the system runs on the camera's output file of an app built for API 23.
	 */
	public static class Media extends Host.QueryProvider {
		/**
		 * Set by pick; query returns this path for every uri, so query before pick has no file to
		 * report.
		 */
		private static File picture;

		/** Puts a picture in the album; returns its uri, as the gallery would pick it. */
		static Uri pick(Context context) throws Exception {
			// Registers this provider under the media-store authority, so the app's lookups on the
			// returned uri reach it.
			Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
			picture = new File(context.getCacheDir(), "album.png");
			// A 400×300 RGB image, all black because it is never painted.
			ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", picture);
			// The row id is never read: query answers every uri with the same single row.
			return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
		}

		/** The camera app writes its picture to the output it was given. */
		static void takePicture(Uri output) throws Exception {
			// Uses output.getPath(), so the uri must be a file uri.
			ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", new File(output.getPath()));
		}

		/** Storage is mounted and the media store answers. */
		static void install() {
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// One row with only the DATA column, whatever projection, selection or order is asked
			// for.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { picture.getPath() });
			return cursor;
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// Any method gets back arg wrapped as a file uri under EXTRA_STREAM.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}
	}

	/** Hands the finished screen's result to the screen that started it, as the system does. */
	private static void passResult(Activity finished, Activity caller) {
		// The finished screen must already be finishing.
		assertTrue(finished.isFinishing());
		// Robolectric matches the finished screen's own intent against the caller's
		// startActivityForResult to find the request code, then delivers the result code and data
		// it set.
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
	}

	/** Waits until the app has started a screen of the type (since the test or the last mark); returns it. */
	private <T extends Activity> T screen(final Class<T> type) throws Exception {
		Host.waitFor(() -> find(type) != null);
		return find(type);
	}

	private <T extends Activity> T find(Class<T> type) {
		// Walks from newest back to mark, so the latest screen of that type in this phase wins,
		// and null means none was started.
		for (int i = Host.launched.size() - 1; i >= mark; i--) {
			if (type.isInstance(Host.launched.get(i))) {
				return type.cast(Host.launched.get(i));
			}
		}
		return null;
	}
}
