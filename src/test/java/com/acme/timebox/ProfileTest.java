/*
 * Runs the mine tab and the profile screens against the backend Host starts, each test signing in
 * its own phone number through Session so no two tests share a user. A test clicks through the
 * real screens, hands a finished screen's result back to its caller with passResult, and checks
 * both the views and the backend's record read with self(). Activities the app starts are looked
 * up in Host.launched; mark keeps its size before the test, and find only looks at entries from
 * that index on, so screens from earlier tests are never returned. The app's network replies
 * arrive asynchronously, so checks on them wait through Host.waitFor.
 */
package com.acme.timebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.acme.timebox.contacts.ContactsListActivity;
import com.acme.timebox.holder.HolderFragment;
import com.acme.timebox.login.ClipImageActivity;
import com.acme.timebox.login.LoginActivity;
import com.acme.timebox.myphoto.MyPhotoFragment;
import com.acme.timebox.net.http.HttpUtil;
import com.acme.timebox.utils.MD5Util;
import com.acme.timebox.utils.UserInfo;
import com.acme.timebox.where.MyTravelFragment;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The "mine" tab: the tab's entries, the profile, the avatar, the nickname, the gender,
 * the password and the footprint with its share.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	/**
	 * The Robolectric application; its shadow records the activities, popups and toasts the
	 * screens start.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Index into Host.launched below which find never looks; set before each test and moved
	 * forward again in the password test.
	 */
	private int mark;

	@Before
	public void freshProcess() {
		// Every test needs the backend; signIn also starts it, but the no-session test calls
		// nothing else that would.
		Host.startBackend();
		// HttpUtil.token is static and would otherwise carry an earlier test's session into this
		// one, which matters for the test that expects no session at all.
		HttpUtil.token = "";
		// Screens launched before this point belong to earlier tests and must not satisfy
		// screen().
		mark = Host.launched.size();
	}

	@Test
	public void mineTabOpensTheScreensOnlyItReaches() throws Exception {
		// The nickname "Mine" is what the assertion on the holder fragment's texts below looks
		// for.
		Session.signIn(app, "13100010001", "Mine");
		MainActivity main = (MainActivity) Host.launch(MainActivity.class, new Intent());
		Host.idle();
		main.findViewById(R.id.action_holder).performClick();
		Host.idle();
		assertTrue(body(main) instanceof HolderFragment);
		assertTrue(Host.texts(body(main).getView()).contains("Mine"));
		// Clears the intents queued by the launch so each assertOpens call reads the intent its
		// own row click started, not an older one.
		shadowOf(app).clearNextStartedActivities();

		// Each of these rows starts an activity; getNextStartedActivity consumes one intent per
		// call, so the four checks stay in step with the four clicks.
		assertOpens(main, R.id.holder_profile, ChangeUserActivity.class);
		assertOpens(main, R.id.holder_footmark, FootMarkActivity.class);
		assertOpens(main, R.id.holder_contacts, ContactsListActivity.class);
		assertOpens(main, R.id.holder_message, MessageBoxActivity.class);
		// The travel row starts no activity: it swaps the tab's body fragment, so the check is on
		// the fragment type instead.
		body(main).getView().findViewById(R.id.holder_travel).performClick();
		Host.idle();
		assertTrue(body(main) instanceof MyTravelFragment);
		// The travel fragment now fills the body and has no photo row, so the mine tab is clicked
		// again to bring HolderFragment back first.
		main.findViewById(R.id.action_holder).performClick();
		Host.idle();
		body(main).getView().findViewById(R.id.holder_photo).performClick();
		Host.idle();
		assertTrue(body(main) instanceof MyPhotoFragment);
	}

	/** After the tabs are recreated (rotation), the mine tab's entries still replace the body. */
	@Test
	public void mineTabEntriesWorkAfterRecreation() throws Exception {
		Session.signIn(app, "13100010009", "Turn");
		// A controller is built here instead of Host.launch because recreate needs it; recreate
		// tears the activity down and builds a new one, as a rotation would.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.recreate();
		MainActivity main = controller.get();
		Host.idle();
		// Clicks go to the recreated activity; the entries must still replace the body of this new
		// instance's container.
		main.findViewById(R.id.action_holder).performClick();
		Host.idle();
		body(main).getView().findViewById(R.id.holder_travel).performClick();
		Host.idle();
		assertTrue(body(main) instanceof MyTravelFragment);
	}

	@Test
	public void mineTabWithoutSessionAsksToLogIn() throws Exception {
		// No signIn, so the app holds no token and the profile row is expected to lead to the
		// login screen.
		MainActivity main = (MainActivity) Host.launch(MainActivity.class, new Intent());
		Host.idle();
		main.findViewById(R.id.action_holder).performClick();
		Host.idle();
		shadowOf(app).clearNextStartedActivities();
		assertOpens(main, R.id.holder_profile, LoginActivity.class);
	}

	@Test
	public void profileShowsNameAndGender() throws Exception {
		String token = Session.signIn(app, "13100010002", "Prof").getString("token");
		// Gender 1 is set on the backend before the screen opens, so the text can only come from
		// the screen's own load, which is why the next check waits.
		Session.app("submitgender", "token", token, "gender", 1);
		ChangeUserActivity profile = (ChangeUserActivity) Host.launch(ChangeUserActivity.class, new Intent());
		final TextView gender = (TextView) profile.findViewById(R.id.sex);
		Host.waitFor(() -> "美女".equals(gender.getText().toString()));
		assertEquals("Prof", ((TextView) profile.findViewById(R.id.name)).getText().toString());
	}

	@Test
	public void avatarFromTheCameraIsClippedAndUploaded() throws Exception {
		Session.signIn(app, "13100010003", "Cam");
		// Installs AccountTest's media store so the camera's output Uri can receive a picture
		// written by takePicture.
		AccountTest.Media.install();
		ChangeUserActivity profile = (ChangeUserActivity) Host.launch(ChangeUserActivity.class, new Intent());
		profile.findViewById(R.id.photo).performClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.camera).performClick();
		Intent camera = shadowOf(app).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		AccountTest.Media.takePicture((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// Delivers the camera's result by hand, with no data intent, as a capture into
		// EXTRA_OUTPUT returns none.
		shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);

		ClipImageActivity clip = screen(ClipImageActivity.class);
		clip.findViewById(R.id.action_save).performClick();
		// The clip screen's result reaches the profile only through this call; the profile then
		// uploads and stores the new icon URL.
		passResult(clip, profile);
		// The stored icon URL holds the phone number under the head path once the upload finishes;
		// it must then match the headimg the backend keeps.
		Host.waitFor(() -> UserInfo.getIconUrl(app).contains("/timebox/files/head/13100010003"));
		assertEquals(UserInfo.getIconUrl(app), self().getString("headimg"));
	}

	@Test
	public void changeHeadimgUploadsAnAlbumPicture() throws Exception {
		String token = Session.signIn(app, "13100010004", "Album").getString("token");
		ChangeHeadimgActivity screen = (ChangeHeadimgActivity) Host.launch(ChangeHeadimgActivity.class,
				new Intent().putExtra("token", token));
		// Submitting before any picture is chosen must stop at the empty-avatar toast.
		screen.findViewById(R.id.submit_button).performClick();
		assertEquals("头像不能为空", ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.user_icon_preview).performClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.album).performClick();
		Intent pick = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(AccountTest.Media.pick(app)));

		ClipImageActivity clip = screen(ClipImageActivity.class);
		clip.findViewById(R.id.action_save).performClick();
		passResult(clip, screen);
		screen.findViewById(R.id.submit_button).performClick();
		// The screen finishes only after the upload reply, so the wait covers the network round
		// trip.
		Host.waitFor(() -> screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(self().getString("headimg").contains("/timebox/files/head/13100010004"));
	}

	@Test
	public void nicknameIsSubmittedAndShownOnTheMineTab() throws Exception {
		Session.signIn(app, "13100010005", "Old");
		// The controller lets the test pause and stop MainActivity while the profile is on top and
		// bring it back later, as Android does for a covered screen.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		main.findViewById(R.id.action_holder).performClick();
		Host.idle();
		shadowOf(app).clearNextStartedActivities();
		body(main).getView().findViewById(R.id.holder_profile).performClick();
		ChangeUserActivity profile = screen(ChangeUserActivity.class);
		controller.pause().stop();

		profile.findViewById(R.id.nicheng).performClick();
		ChangeNameActivity name = screen(ChangeNameActivity.class);
		TextView field = (TextView) name.findViewById(R.id.name);
		// The name screen opens with the current nickname already filled in.
		assertEquals("Old", field.getText().toString());
		field.setText("新名字");
		name.findViewById(R.id.cun).performClick();
		// The screen finishes only after the backend accepted the name; passResult then hands its
		// result to the profile.
		Host.waitFor(() -> name.isFinishing());
		passResult(name, profile);
		assertEquals("新名字", ((TextView) profile.findViewById(R.id.name)).getText().toString());
		assertEquals("新名字", self().getString("nickname"));

		// back on the mine tab
		profile.findViewById(R.id.back).performClick();
		// MainActivity comes back through onRestart and onResume; the mine tab's text must then
		// show the new name, so the tab has to reread it on return.
		controller.restart().resume();
		Host.idle();
		assertTrue(Host.texts(body(main).getView()).contains("新名字"));
	}

	@Test
	public void genderIsSubmittedAndShown() throws Exception {
		Session.signIn(app, "13100010006", "Sex");
		ChangeUserActivity profile = (ChangeUserActivity) Host.launch(ChangeUserActivity.class, new Intent());
		final TextView gender = (TextView) profile.findViewById(R.id.sex);
		// A new user with no gender submitted is shown this text, the one other than gender 1's.
		Host.waitFor(() -> "帅哥".equals(gender.getText().toString()));
		profile.findViewById(R.id.xingbie).performClick();
		ChangeSexActivity sex = screen(ChangeSexActivity.class);
		// The gender extra must be present and false: with a missing extra the default true would
		// be returned and the check would fail.
		assertFalse(sex.getIntent().getBooleanExtra("gender", true));
		sex.findViewById(R.id.nvren).performClick();
		Host.waitFor(() -> sex.isFinishing());
		passResult(sex, profile);
		assertEquals("美女", gender.getText().toString());
		// Choosing the nvren option stores gender "1" on the backend, which the profile shows with
		// the same text as the earlier profile test.
		assertEquals("1", self().getString("gender"));
	}

	@Test
	public void passwordChangeRefusesAWrongOldOneThenAsksToLogInAgain() throws Exception {
		String phone = "13100010007";
		Session.signIn(app, phone, "Pwd");
		ChangeUserActivity profile = (ChangeUserActivity) Host.launch(ChangeUserActivity.class, new Intent());
		profile.findViewById(R.id.mima).performClick();
		PwdChangeActivity pwd = screen(PwdChangeActivity.class);
		((TextView) pwd.findViewById(R.id.old_pas)).setText("not-mine");
		((TextView) pwd.findViewById(R.id.new_pas)).setText("changed1");
		((TextView) pwd.findViewById(R.id.new_repas)).setText("changed1");
		pwd.findViewById(R.id.cun).performClick();
		// The backend rejects the wrong old password, and the screen only reports it with a toast;
		// the wait covers the reply.
		Host.waitFor(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));

		// Moves mark past every screen so far, so the next screen(LoginActivity) only accepts a
		// login screen started by the second submit.
		mark = Host.launched.size();
		((TextView) pwd.findViewById(R.id.old_pas)).setText(Session.PASSWORD);
		pwd.findViewById(R.id.cun).performClick();
		screen(LoginActivity.class);
		// After the change, logins with the new and with the old password give these two status
		// codes.
		assertEquals("0", Session.app("userlogin", "mobile", phone, "password", MD5Util.getMD5Str("changed1"))
				.getString("status"));
		assertEquals("1", Session.app("userlogin", "mobile", phone, "password", MD5Util.getMD5Str(Session.PASSWORD))
				.getString("status"));
	}

	@Test
	public void footprintShowsTheCountsAndSharesThem() throws Exception {
		Session.signIn(app, "13100010008", "Foot");
		FootMarkActivity foot = (FootMarkActivity) Host.launch(FootMarkActivity.class, new Intent());
		// Read after the screen is launched, so both see the same footprint counts for this fresh
		// user.
		JSONObject expected = Session.app("myfootmark", "token", UserInfo.getToken(app));
		final TextView distance = (TextView) foot.findViewById(R.id.textView1);
		// The distance text is set from the backend reply; once it matches, the remaining counts
		// are assumed loaded as well.
		Host.waitFor(() -> expected.getString("distinces").equals(distance.getText().toString()));
		TextView days = (TextView) foot.findViewById(R.id.day);
		assertEquals(expected.getString("points"), ((TextView) foot.findViewById(R.id.textview2)).getText().toString());
		assertEquals(expected.getString("partners"), ((TextView) foot.findViewById(R.id.textView3)).getText().toString());
		assertEquals(expected.getString("days"), days.getText().toString());
		assertEquals("Foot", ((TextView) foot.findViewById(R.id.name)).getText().toString());

		foot.findViewById(R.id.share_container).performClick();
		// Share wraps a send intent in a chooser; the footmark page link with this user's id must
		// be in its text.
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("/timebox/page/cn/travel/myfootmark.html?userid=" + UserInfo.getUserId(app)));
	}

	// ---- helpers ----

	private JSONObject self() throws Exception {
		// The backend's record of the signed-in user, read with the token the app stored, so it
		// reflects what the screens submitted.
		return Session.app("getselfinfo", "token", UserInfo.getToken(app));
	}

	private static Fragment body(MainActivity main) {
		// MainActivity's container holds a fragment whose child manager shows the current tab
		// content in view_body; the mine tab's rows replace that child.
		return main.getSupportFragmentManager().findFragmentById(R.id.container).getChildFragmentManager()
				.findFragmentById(R.id.view_body);
	}

	/** Clicking the mine tab's row starts the screen. */
	private void assertOpens(MainActivity main, int row, Class<? extends Activity> type) {
		body(main).getView().findViewById(row).performClick();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertNotNull(next);
		// Compares class names because the intent's component is all that identifies the started
		// screen.
		assertEquals(type.getName(), next.getComponent().getClassName());
	}

	private <T extends Activity> T screen(final Class<T> type) throws Exception {
		// Waits until a matching screen has been launched since mark, then looks it up again to
		// return it.
		Host.waitFor(() -> find(type) != null);
		return find(type);
	}

	private <T extends Activity> T find(Class<T> type) {
		List<Activity> list = Host.launched;
		// Walks from the newest entry down to mark, so the latest matching screen wins; null if
		// none was launched since mark.
		for (int i = list.size() - 1; i >= mark; i--) {
			if (type.isInstance(list.get(i))) {
				return type.cast(list.get(i));
			}
		}
		return null;
	}

	private static void passResult(Activity finished, Activity caller) {
		// Fails here when the screen never called finish, instead of passing a result code it
		// never set.
		assertTrue(finished.isFinishing());
		// The finished screen's own intent stands in as the request intent, and its result code
		// and data are given to the caller as onActivityResult would receive them.
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
	}
}
