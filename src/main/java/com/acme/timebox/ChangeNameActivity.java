/*
 * Edits the user's nickname. The field is prefilled from UserInfo; tapping cun validates the text
 * and submits it through RequestHelper.submitnickname while a wait callback shows a progress
 * message. On success the name is saved locally, RESULT_OK is set and the screen closes.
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
import com.acme.timebox.utils.UserInfo;

public class ChangeNameActivity extends Activity {

	private ImageView back;
	private TextView cun;
	EditText mName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_changename);
		back = (ImageView) findViewById(R.id.back);
		mName = (EditText) findViewById(R.id.name);
		cun = (TextView) findViewById(R.id.cun);
		mName.setText(UserInfo.getNickName(this));
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		cun.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isValid()) {
					save();
				}
			}
		});
	}
	
	private void save() {
		RequestHelper.submitnickname(mName.getText().toString(), new WaitHttpCallBack(this, "正在提交...") {
			@Override
			public void onSuccess(String result) {
				super.onSuccess(result);
				// The field is read again at success time, so the text stored locally is whatever
				// the field holds when the response arrives.
				UserInfo.setNickName(getApplicationContext(), mName.getText().toString());
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	private boolean isValid() {
		// Only length is checked: 21 characters fails with a field error, while 20 or an empty
		// name passes.
		if (mName.getText().length() > 20) {
			mName.setError("昵称长度不能大于20");
			return false;
		}
		return true;
	}
}
