/*
 * Changes the password. The save button checks the three fields and, if they pass, sends the old
 * and new password through RequestHelper.modifypwd. On success it asks the application to start
 * login.
 */
package com.acme.timebox;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.acme.timebox.net.http.RequestHelper;
import com.acme.timebox.net.http.WaitHttpCallBack;

public class PwdChangeActivity extends Activity{
	private ImageView back;
	private TextView cun;
	EditText mOldPas;
	EditText mNewPas;
	EditText mNewRePas;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_changepwd);
		// 找控件
		back = (ImageView) findViewById(R.id.back);
		cun = (TextView) findViewById(R.id.cun);
		mOldPas =(EditText)findViewById(R.id.old_pas);
		mNewPas = (EditText)findViewById(R.id.new_pas);
		mNewRePas=(EditText)findViewById(R.id.new_repas);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		cun.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(isValid()){
					save();
				}
			}
		});
	}
	/**
	 * WaitHttpCallBack gets the activity and a progress text. Only success is handled here, and
	 * only after its own onSuccess has run.
	 */
	private void save() {
		
		RequestHelper.modifypwd(mOldPas.getText().toString(), mNewPas.getText()
			.toString(), new WaitHttpCallBack(this, "正在提交请求...") {

		@Override
		public void onSuccess(String result) {
			super.onSuccess(result);
			((TimeBoxApplication) TimeBoxApplication
					.getInstance()).startLogin();
		}
	});
}
	
	/**
	 * Checks in order and stops at the first failure: old password shorter than 6 characters, new
	 * password shorter than 6, then a repeat that differs from the new one. Only that failure sets
	 * an error, and true is returned only when all checks pass.
	 */
	private boolean isValid() {
		boolean b = false;
		if (this.mOldPas.getText().length() < 6) {
			this.mOldPas.setError("密码长度需大于6");
		}else if(this.mNewPas.getText().length() < 6){
			this.mNewPas.setError("密码长度需大于6");
		}
		else if (!this.mNewPas.getText().toString().equals(this.mNewRePas.getText().toString())) {
			this.mNewPas.setError("2次输入不一致");
		} else {
			b = true;
		}
		return b;
	}
}
