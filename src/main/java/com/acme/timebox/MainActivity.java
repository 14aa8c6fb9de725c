/*
 * Runs the app's main tabbed screen. onCreate stores the activity in a static field, sets up the
 * picture manager for the stored user, starts the chat service when a token exists, starts push
 * and the heartbeat service, and places a PlaceholderFragment in the container.
 * PlaceholderFragment swaps its tab fragments into its own view_body container as tabs are
 * clicked, and replace routes any other fragment to the same slot. onDestroy stops the chat
 * service and TimeBoxService, then calls the application's exit.
 */
package com.acme.timebox;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.acme.timebox.ab.util.AbLogUtil;
import com.acme.timebox.db.PlanPicManager;
import com.acme.timebox.depart.DepartFragment;
import com.acme.timebox.holder.HolderFragment;
import com.acme.timebox.plan.PlanFragment;
import com.acme.timebox.utils.UserInfo;
import com.acme.timebox.where.MyTravelFragment;
import com.acme.timebox.where.WhereFragment;
import com.igexin.sdk.PushManager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.utils.Log;

public class MainActivity extends FragmentActivity {

	public static String TAG = MainActivity.class.getSimpleName();

	private PlaceholderFragment mPlaceholderFragment;

	/**
	 * Time of the last back press that showed the exit toast. It starts at 0, so the first press
	 * always counts as more than 2000 ms ago.
	 */
	private long mExitTime;

	/**
	 * Set in onCreate and set back to null in onDestroy, so getInstance returns null when no
	 * MainActivity is alive. volatile makes the write visible to other threads.
	 */
	private static volatile MainActivity instance = null;
	/**
	 * Application context kept in a static field so the static PlaceholderFragment can pass it to
	 * MobclickAgent.onEvent.
	 */
	private static Context context = null;

	public static final MainActivity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 MobclickAgent.updateOnlineConfig(this);  //更新友盟
		instance = this;
		context = getApplicationContext();
		// The picture manager is set up for the stored user id before the layout and the fragments
		// are created.
		PlanPicManager.getInstance().init(UserInfo.getUserId(this));
		setContentView(R.layout.activity_main);
		// After recreation the fragment manager has already restored the fragment, so it is looked
		// up rather than added a second time.
		if (savedInstanceState == null) {
			mPlaceholderFragment = new PlaceholderFragment();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, mPlaceholderFragment).commit();
		} else {
			mPlaceholderFragment = (PlaceholderFragment) getSupportFragmentManager()
					.findFragmentById(R.id.container);
		}
		if (!TextUtils.isEmpty(UserInfo.getToken(getApplicationContext()))) {
			startChatService();
		}
		// Push and the heartbeat service start on every creation, whether or not a token is
		// stored.
		PushManager.getInstance().initialize(getApplicationContext());
		AbLogUtil.e(MainActivity.this, "getui has be inited!");
		TimeBoxApplication.getTimeBoxApplication().startHeartBeatService();
		AbLogUtil.e(MainActivity.this, "heartbeat be start!");

	}
	
	/**
	 * singleTask: a login, a registration or a logout hands its intent to this instance, which shows
	 * the tabs afresh for the session now stored and, with a token, does the per-user set-up of onCreate.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (!TextUtils.isEmpty(UserInfo.getToken(getApplicationContext()))) {
			PlanPicManager.getInstance().init(UserInfo.getUserId(this));
			startChatService();
		}
		// Replacing, rather than adding, drops the old PlaceholderFragment together with its tab
		// fragments, so the screen starts again on action_where.
		mPlaceholderFragment = new PlaceholderFragment();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.container, mPlaceholderFragment).commit();
	}

	/**
	 * Uses the same action-plus-package intent that onDestroy uses to stop the service, so both
	 * calls reach the same service.
	 */
	private void startChatService() {
		// 如果已经登录
		Intent i = new Intent();
		// 设置action
		i.setAction("com.acme.timebox.chat.service.internal");
		// android L  要设置packageName
		i.setPackage(getApplicationContext().getPackageName());
		getApplicationContext().startService(i);
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);      //友盟
    }
	
	@Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);    //友盟
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.e("progress","mainActivity destroy!");
		instance = null;
		{
			// 退出时也关闭消息服务
			Intent i = new Intent();
			// 设置action
			i.setAction("com.acme.timebox.chat.service.internal");
			// android L  要设置packageName
			i.setPackage(getApplicationContext().getPackageName());
			getApplicationContext().stopService(i);
		}
		// TimeBoxService, which PlaceholderFragment starts, is stopped here as well.
		Intent intent = new Intent(getApplicationContext(),
				TimeBoxService.class);
		getApplicationContext().stopService(intent);
		TimeBoxApplication.getTimeBoxApplication().exit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Example: a press at t=10000 with mExitTime=9000 gives 1000, which is not over 2000,
			// so the activity finishes. At t=12000 the gap is 3000, so the toast shows again and
			// mExitTime becomes 12000.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(this, R.string.exit_msg, Toast.LENGTH_SHORT)
						.show();
				mExitTime = System.currentTimeMillis();
			} else {
				this.finish();
			}
			// The back key is always consumed here, so the default back handling never runs.
			b = true;
		} else {
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}

	/**
	 * PersonalGirdFragment (inside MyTravelFragment, shown in the tab body) starts its activity
	 * through getActivity(), so its result arrives here and is passed on to MyTravelFragment.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Fragment body = getSupportFragmentManager().findFragmentById(R.id.container)
				.getChildFragmentManager().findFragmentById(R.id.view_body);
		// When view_body holds another tab, or nothing at all, instanceof is false and the result
		// goes no further.
		if (body instanceof MyTravelFragment) {
			body.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Delegates to whichever PlaceholderFragment onCreate or onNewIntent last stored.
	 */
	public void replace(Fragment fragment) {
		mPlaceholderFragment.replace(fragment);
	}

	/**
	 * Holds five tab buttons above a view_body container and listens for clicks on all of them.
	 */
	public static class PlaceholderFragment extends Fragment implements
			View.OnClickListener {

		/**
		 * Each tab fragment is created once per PlaceholderFragment and reused on every switch.
		 * action_go and action_project both show mProjectFragment.
		 */
		private WhereFragment mWhereFragment = new WhereFragment();
		private PlanFragment mProjectFragment = new PlanFragment();
		private DepartFragment mDepartFragment = new DepartFragment();
		private HolderFragment mHolderFragment = new HolderFragment();
		
		public PlaceholderFragment() {
			
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_main, container,
					false);
			// action_where starts selected to match the WhereFragment that onActivityCreated
			// shows.
			View where  =  rootView.findViewById(R.id.action_where);
			where.setSelected(true);
			where.setOnClickListener(this);
			View action  = rootView.findViewById(R.id.action_project);
			action.setSelected(false);
			action.setOnClickListener(this);
			View go = rootView.findViewById(R.id.action_go);
			go.setSelected(false);
			go.setOnClickListener(this);
			View depart  = rootView.findViewById(R.id.action_depart);
			depart.setSelected(false);
			depart.setOnClickListener(this);
			View holder  = rootView.findViewById(R.id.action_holder);
			holder.setSelected(false);
			holder.setOnClickListener(this);
			
			return rootView;
		}
		
		@Override
		public void onActivityCreated(@Nullable Bundle savedInstanceState) {
			// Each time the activity is created, the body is reset to mWhereFragment and
			// TimeBoxService is started. startService on a service that is already running does
			// not create a second one.
			super.onActivityCreated(savedInstanceState);
			//进入发现 界面
			getChildFragmentManager().beginTransaction()
					.replace(R.id.view_body, mWhereFragment).commit();
			//启动服务
			startTimeBoxService();
		}
		private void startTimeBoxService(){
			Intent intent = new Intent(getActivity(), TimeBoxService.class);
			getActivity().startService(intent);
		}
		
		/**
		 * Reads getView(), so it only works while the fragment's view exists.
		 */
		private final void clearSelected() {
			View where  =  getView().findViewById(R.id.action_where);
			where.setSelected(false);
			View action  = getView().findViewById(R.id.action_project);
			action.setSelected(false);
			View depart  = getView().findViewById(R.id.action_depart);
			depart.setSelected(false);
			View holder  =  getView().findViewById(R.id.action_holder);
			holder.setSelected(false);
			View go  =  getView().findViewById(R.id.action_go);
			go.setSelected(false);
			
		}
		
		public void replace(Fragment fragment) {
			getChildFragmentManager().beginTransaction().replace(R.id.view_body, fragment).commit();
		}

		@Override
		public void onClick(View v) {
			// Clearing all tabs first and then selecting v leaves exactly one tab marked as
			// selected.
			clearSelected();
			v.setSelected(true);
			switch (v.getId()) {

			case R.id.action_where:
				// 自定义当个事件事件
				MobclickAgent.onEvent(context, "faxianBnt");
				getChildFragmentManager().beginTransaction()
						.replace(R.id.view_body, mWhereFragment).commit();
				break;
			case R.id.action_go:
				// 自定义当个事件事件
				MobclickAgent.onEvent(context, "faqiBnt");
				getChildFragmentManager().beginTransaction()
						.replace(R.id.view_body, mProjectFragment).commit();
				break;
			// Shows the same fragment as action_go but sends no analytics event; action_depart
			// sends none either.
			case R.id.action_project:
				getChildFragmentManager().beginTransaction()
						.replace(R.id.view_body, mProjectFragment).commit();
				break;
			case R.id.action_depart:
				getChildFragmentManager().beginTransaction()
						.replace(R.id.view_body, mDepartFragment).commit();
				break;
			case R.id.action_holder:
				MobclickAgent.onEvent(context, "wodeBnt");
				getChildFragmentManager().beginTransaction()
						.replace(R.id.view_body, mHolderFragment).commit();
				break;

			}
		}
	}

}
