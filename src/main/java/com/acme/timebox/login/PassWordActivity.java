/*
 * Takes a password typed twice, checks it with isValid, and then either submits it as a reset or
 * hands it on to the icon step of registration. The "type" extra is read once in onCreate. It sets
 * the title and decides which branch onClick takes. Any value other than TYPE_RESET_PASSWORD
 * counts as registration. The reset path sets RESULT_OK and finishes in the request's onSuccess;
 * the register path does the same in onActivityResult, once UserIconActivity reports RESULT_OK.
 */
package com.acme.timebox.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.acme.timebox.R;
import com.acme.timebox.net.http.HttpUtil;
import com.acme.timebox.net.http.RequestHelper;
import com.acme.timebox.net.http.WaitHttpCallBack;

/**
 * Sets the password after the SMS check of RegisterActivity (extras phone, token, type). Register
 * goes on to UserIconActivity; reset sends setpassword. Both end with RESULT_OK, which
 * RegisterActivity passes up.
 */
public class PassWordActivity extends Activity implements OnClickListener {

	/**
	 * Request code matched in onActivityResult; it is the only request this screen starts.
	 */
	private static final int REQUEST_USER_ICON = 0;

	private EditText mPasswordView;
	private EditText mRepeatView;
	private int type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password);
		// A missing extra falls back to TYPE_REGISTER, so the register branch runs.
		type = getIntent().getIntExtra("type", RegisterActivity.TYPE_REGISTER);
		((TextView) findViewById(R.id.title)).setText(type == RegisterActivity.TYPE_RESET_PASSWORD
				? R.string.retrieve_password : R.string.register);
		mPasswordView = (EditText) findViewById(R.id.password);
		mRepeatView = (EditText) findViewById(R.id.repeat_password);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.submit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			// Leaves without calling setResult, so the caller gets the Activity default,
			// RESULT_CANCELED.
			finish();
		} else if (isValid()) {
			// The phone is read from the launching intent at click time rather than kept in a
			// field.
			String phone = getIntent().getStringExtra("phone");
			String password = mPasswordView.getText().toString();
			if (type == RegisterActivity.TYPE_RESET_PASSWORD) {
				// The gettoken token identifies the request, as in UserIconActivity.
				HttpUtil.token = getIntent().getStringExtra("token");
				RequestHelper.setPassword(phone, password, new WaitHttpCallBack(this, "正在提交请求...") {

					@Override
					public void onSuccess(String result) {
						super.onSuccess(result);
						// onSuccess is the only callback overridden here, so this is the only
						// place the reset path sets a result.
						setResult(RESULT_OK);
						finish();
					}
				});
			} else {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), UserIconActivity.class);
				intent.putExtra("phone", phone);
				intent.putExtra("password", password);
				intent.putExtra("token", getIntent().getStringExtra("token"));
				// Started for a result so that its RESULT_OK can be passed up in onActivityResult.
				startActivityForResult(intent, REQUEST_USER_ICON);
			}
		}
	}

	/**
	 * The same rules as PwdChangeActivity: at least 6 characters, both entries equal.
	 */
	private boolean isValid() {
		boolean b = false;
		// Length is counted in chars: "123456" passes and "12345" fails.
		if (mPasswordView.getText().length() < 6) {
			mPasswordView.setError("密码长度需大于6");
		} else if (!mPasswordView.getText().toString().equals(mRepeatView.getText().toString())) {
			mRepeatView.setError("2次输入不一致");
		} else {
			b = true;
		}
		return b;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other outcome from UserIconActivity keeps this screen open with the typed fields
		// intact.
		if (requestCode == REQUEST_USER_ICON && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}
}
