/*
 * Checks the phone and password locally, then calls RequestHelper.login with the push client id,
 * inside a WaitHttpCallBack that shows a progress text. On success it parses the JSON reply and
 * records the phone, password and head image in the user history, inserting a new entry or
 * updating an existing one. It then stores the token in HttpUtil and UserInfo along with the other
 * profile fields and opens MainActivity. Register and forgot-password both open RegisterActivity,
 * passing their type as the extra and as the request code.
 */
package com.acme.timebox.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.acme.timebox.MainActivity;
import com.acme.timebox.R;
import com.acme.timebox.login.modle.SimpleUserHistory;
import com.acme.timebox.login.provider.UserHistoryManager;
import com.acme.timebox.net.http.HttpUtil;
import com.acme.timebox.net.http.RequestHelper;
import com.acme.timebox.net.http.WaitHttpCallBack;
import com.acme.timebox.utils.UserInfo;
import com.alibaba.fastjson.JSONObject;
import com.igexin.sdk.PushManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Mobile + password login (APP userlogin). On success the session is stored like after
 * registration (UserIconActivity) and MainActivity opens (it sets up the user). The phone
 * field offers the phones of earlier logins.
 */
public class LoginActivity extends Activity implements OnClickListener {

	private AutoCompleteTextView mPhoneView;
	private EditText mPasswordView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		mPhoneView = (AutoCompleteTextView) findViewById(R.id.phone);
		mPasswordView = (EditText) findViewById(R.id.password);
		// Collects the phones of stored histories in the order getUsers returns them; the last one
		// prefills the field.
		List<String> phones = new ArrayList<String>();
		for (SimpleUserHistory history : UserHistoryManager.getInstance(getApplicationContext()).getUsers()) {
			phones.add(history.getPhone());
		}
		mPhoneView.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line, phones));
		// Suggestions appear after the first typed character.
		mPhoneView.setThreshold(1);
		if (!phones.isEmpty()) {
			mPhoneView.setText(phones.get(phones.size() - 1));
		}
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.login).setOnClickListener(this);
		findViewById(R.id.register).setOnClickListener(this);
		findViewById(R.id.forget_password).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.login:
			login();
			break;
		case R.id.register:
			startRegister(RegisterActivity.TYPE_REGISTER);
			break;
		case R.id.forget_password:
			startRegister(RegisterActivity.TYPE_RESET_PASSWORD);
			break;
		}
	}

	private void startRegister(int type) {
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), RegisterActivity.class);
		intent.putExtra("type", type);
		// The type doubles as the request code, which is how onActivityResult tells a registration
		// from a reset.
		startActivityForResult(intent, type);
	}

	/**
	 * A finished registration has already logged in and opened MainActivity, so this screen
	 * closes; after a reset the user logs in here with the new password.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == RegisterActivity.TYPE_REGISTER && resultCode == RESULT_OK) {
			finish();
		}
	}

	/**
	 * Same checks as RegisterActivity (11 digits starting with "1") and PwdChangeActivity (at
	 * least 6 characters).
	 */
	private void login() {
		final String phone = mPhoneView.getText().toString();
		final String password = mPasswordView.getText().toString();
		// A "1" followed by ten digits passes; a wrong length or another first digit sets an error
		// on the field and sends no request.
		if (phone.length() != 11 || !phone.startsWith("1")) {
			mPhoneView.setError("请输入正确的手机号");
			return;
		}
		if (password.length() < 6) {
			mPasswordView.setError("密码长度需大于6");
			return;
		}
		RequestHelper.login(phone, password, PushManager.getInstance().getClientid(this),
				new WaitHttpCallBack(this, "正在登录...") {

					@Override
					public void onSuccess(String result) {
						super.onSuccess(result);
						// The reply is expected to carry headimg, token, nickname, chatpwd and
						// userid, all read as strings.
						JSONObject object = JSONObject.parseObject(result);
						SimpleUserHistory history = new SimpleUserHistory();
						history.setPhone(phone);
						history.setPassword(password);
						history.setIconUrl(object.getString("headimg"));
						UserHistoryManager manager = UserHistoryManager.getInstance(getApplicationContext());
						// The history is keyed by phone, so logging in again updates the stored
						// password and head image instead of adding a second entry.
						if (manager.findHistoryById(phone) == null) {
							manager.insert(history);
						} else {
							manager.upDate(history);
						}
						// HttpUtil.token wins over the stored token, so it must not keep the token of
						// an earlier registration or password reset.
						HttpUtil.token = object.getString("token");
						UserInfo.setToken(getApplicationContext(), HttpUtil.token);
						UserInfo.setUserPhone(getApplicationContext(), phone);
						UserInfo.setIconUrl(getApplicationContext(), object.getString("headimg"));
						UserInfo.setNickName(getApplicationContext(), object.getString("nickname"));
						UserInfo.setChatPas(getApplicationContext(), object.getString("chatpwd"));
						UserInfo.setUserId(getApplicationContext(), object.getString("userid"));
						Intent intent = new Intent();
						intent.setClass(getApplicationContext(), MainActivity.class);
						// CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task and
						// removes the screens above it, so that instance receives the intent
						// instead of a new copy being created.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
						// Closes the login screen, so back from MainActivity does not return to
						// it.
						finish();
					}
				});
	}
}
