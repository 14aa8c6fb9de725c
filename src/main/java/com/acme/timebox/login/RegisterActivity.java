/*
 * Runs the phone-number verification step shared by registration and password reset, with the mode
 * read from the launching intent's "type" extra. Requesting a code first checks whether the number
 * is already used, then asks for an SMS code and starts a one-second Timer whose ticks go through
 * a main-thread Handler to count the button down. Submitting checks the typed code, then opens
 * PassWordActivity with the phone, the returned token and the mode. A successful result from that
 * screen closes this one with RESULT_OK.
 */
package com.acme.timebox.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.acme.timebox.R;
import com.acme.timebox.net.http.HttpResponse;
import com.acme.timebox.net.http.RequestHelper;
import com.acme.timebox.net.http.SimpleHttpCallback;
import com.acme.timebox.utils.ToastUtil;
import com.alibaba.fastjson.JSONObject;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

public class RegisterActivity extends Activity implements OnClickListener {

	private AutoCompleteTextView mPhoneView;
	private EditText mCodeView;
	private Button mSubmitBtn, mGetCodeBtn;
	private Handler handler;
	private Timer timer;
	/**
	 * Seconds left before another code can be requested; the handler lowers it on every tick and
	 * sets it back to 60 once it reaches zero.
	 */
	private int delay = 60;
	private int type;

	public static final int TYPE_REGISTER = 0;
	public static final int TYPE_RESET_PASSWORD = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		// A missing extra means registration mode.
		type = getIntent().getIntExtra("type", TYPE_REGISTER);
		mPhoneView = (AutoCompleteTextView) findViewById(R.id.phone);
		mPhoneView.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					isPhoneValid();
				}
			}
		});

		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();

			}
		});

		TextView title = (TextView) findViewById(R.id.title);
		final TextView accpet = (TextView) findViewById(R.id.accpet);
		// Reset mode hides the terms line; registration mode makes the bracketed terms title,
		// through to the end of the string, a link in an orange colour.
		if (type == TYPE_RESET_PASSWORD) {
			title.setText(R.string.retrieve_password);
			accpet.setVisibility(View.GONE);
		} else {
			String accStr = getString(R.string.register_accpet);
			title.setText(R.string.register);
			SpannableString accSpanbleStr = new SpannableString(accStr);
			accSpanbleStr.setSpan(new ClickableSpan() {

				@Override
				public void onClick(View widget) {
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(),
							ProtocolActivity.class);
					startActivity(intent);
				}

				// Keeps the link colour but drops the underline.
				public void updateDrawState(TextPaint ds) {
					ds.setColor(ds.linkColor);
					ds.setUnderlineText(false);
				}
			}, accStr.indexOf("《服务条款》"), accStr.length(),
					Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			accSpanbleStr.setSpan(new ForegroundColorSpan(Color
					.parseColor("#ff9021")), accStr.indexOf("《服务条款》"),
					accStr.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			accpet.setMovementMethod(LinkMovementMethod.getInstance());
			accpet.setText(accSpanbleStr);
		}

		mCodeView = (EditText) findViewById(R.id.password);
		// The watcher is on the code field, so the submit button follows the code's length, not
		// the phone's.
		mCodeView.addTextChangedListener(phoneTextWatcher);

		mGetCodeBtn = (Button) findViewById(R.id.retrieve_password);
		mGetCodeBtn.setOnClickListener(this);

		mSubmitBtn = (Button) findViewById(R.id.register);
		mSubmitBtn.setOnClickListener(this);
		// Starts disabled; only the watcher turns it on, once the code has exactly 6 characters.
		mSubmitBtn.setEnabled(false);

		// Must run before any code is sent, because the timer task in sendCode posts to this
		// handler.
		initHandler();
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("Register");
		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("Register");
		MobclickAgent.onPause(this);
	}

	public void onClick(View v) {
		if (v == mSubmitBtn) {
			if (!isPhoneValid()) {
				mPhoneView.setError("请输入正确的手机号");
				return;
			}

			// The server checks the phone and code together; on success its "token" is passed on
			// to the password screen.
			RequestHelper.checkVerifyCode(mPhoneView.getText().toString(), mCodeView.getText().toString(), new SimpleHttpCallback() {

				@Override
				public void onSuccess(String result) {
					JSONObject object = JSONObject.parseObject(result);
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(),
							PassWordActivity.class);
					intent.putExtra("phone",mPhoneView.getText().toString());
					intent.putExtra("token", object.getString("token"));
					intent.putExtra("type", type);
					// Request code 0 is the one onActivityResult waits for.
					startActivityForResult(intent, 0);

				}
			});

		} else if (v == mGetCodeBtn) {
			if (!isPhoneValid()) {
				mPhoneView.setError("请输入正确的手机号");
				return;
			}
			// Disabled while the request runs; each branch that stops early re-enables it and
			// resets its label.
			mGetCodeBtn.setText("正在发送");
			mGetCodeBtn.setEnabled(false);

			RequestHelper.checkMobileUsed(mPhoneView.getText().toString() , new SimpleHttpCallback () {
				@Override
				public void onSuccess(String result) {
					super.onSuccess(result);
					try {
						JSONObject obj = JSONObject.parseObject(result);
						// A code is sent only if the number is already used in reset mode, or not
						// used in register mode; the other two cases show a toast and stop.
						if (obj.getString("used").equals("1")) {
							if(type == TYPE_REGISTER){
								ToastUtil.show(getApplicationContext(), "手机号已被使用");
								mGetCodeBtn.setEnabled(true);
								mGetCodeBtn.setText("获取验证码");
								return ;
							}
						}else{
							if(type == TYPE_RESET_PASSWORD){
								ToastUtil.show(getApplicationContext(), "未注册的账号");
								mGetCodeBtn.setEnabled(true);
								mGetCodeBtn.setText("获取验证码");
								return ;
							}
						}
					} catch (Exception e) {
						ToastUtil.show(getApplicationContext(), "数据解析失败");
						mGetCodeBtn.setEnabled(true);
						mGetCodeBtn.setText("获取验证码");
						return;
					}
					sendCode();
				}

				public void onError(HttpResponse response) {
					super.onError(response);
					mGetCodeBtn.setEnabled(true);
					mGetCodeBtn.setText("重新发送");
				}

				public void onFailer(String failerMsg) {
					super.onFailer(failerMsg);
					mGetCodeBtn.setEnabled(true);
					mGetCodeBtn.setText("重新发送");
				}
			});

		}
	}

	private void sendCode() {
		RequestHelper.getVerifyCode(mPhoneView.getText().toString(), new SimpleHttpCallback() {
			public void onSuccess(String result) {
				ToastUtil.show(getApplicationContext(), "发送成功");
				// The timer fires at once and then every 1000 ms on its own thread, so it only
				// posts a message and the handler changes the button on the main thread.
				timer = new Timer();
				timer.schedule(new TimerTask() {
					public void run() {
						handler.sendMessage(new Message());
					}
				}, 0, 1000);
			}

			public void onError(HttpResponse response) {
				super.onError(response);
				mGetCodeBtn.setEnabled(true);
				mGetCodeBtn.setText("重新发送");
			}

			public void onFailer(String failerMsg) {
				super.onFailer("发送失败:" + failerMsg);
				mGetCodeBtn.setEnabled(true);
				mGetCodeBtn.setText("重新发送");
			}
		});
	}

	/**
	 * For example, "13800000000" has 11 characters and starts with "1", so it passes; a 10-digit
	 * number or one starting with "2" fails.
	 */
	private boolean isPhoneValid() {
		return mPhoneView.getText().length() == 11
				&& mPhoneView.getText().toString().startsWith("1");
	}

	private boolean isCodeValid() {
		return mCodeView.getText().length() == 6;
	}

	private void initHandler() {
		handler = new Handler() {

			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// The first tick at time 0 already shows "59s"; after 60 ticks delay is 0, so the
				// timer is cancelled and the button is enabled again with its default label.
				delay--;
				String amount = delay + "s后可再发送";
				mGetCodeBtn.setText(amount);
				if (delay <= 0) {
					timer.cancel();
					mGetCodeBtn.setText(RegisterActivity.this.getResources()
							.getString(R.string.action_send_vcode));
					mGetCodeBtn.setEnabled(true);
					delay = 60;
				} else {
					mGetCodeBtn.setEnabled(false);
				}
			}
		};
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the password screen's success back to the caller and closes, so both screens
		// leave the stack together.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	private TextWatcher phoneTextWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Runs after every edit of the code field, so deleting a character turns submit off
			// again.
			if (isCodeValid()) {
				mSubmitBtn.setEnabled(true);
			} else {
				mSubmitBtn.setEnabled(false);
			}

		}
	};

}
