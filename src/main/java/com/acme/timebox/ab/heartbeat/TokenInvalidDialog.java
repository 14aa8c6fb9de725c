/*
 * Activity shown as a dialog when the server reports an invalid token. Touching outside and the
 * back key are both blocked, so the OK button is the only way out. That button finishes this
 * screen, clears the stored token and opens LoginActivity in a new task.
 */
package com.acme.timebox.ab.heartbeat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.acme.timebox.R;
import com.acme.timebox.ab.util.AbLogUtil;
import com.acme.timebox.login.LoginActivity;
import com.acme.timebox.utils.UserInfo;

public class TokenInvalidDialog extends Activity{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.token_invalid_dialog);
		this.setFinishOnTouchOutside(false);
		
		LinearLayout tokenInvalidOkBtn = (LinearLayout)findViewById(R.id.token_invalid_ok_btn);
		tokenInvalidOkBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				TokenInvalidDialog.this.finish();
				startLoginActivity();
			}
			
		});
	}
	
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		switch (keyCode) {
			// Returning true consumes the back key, so the user cannot dismiss the dialog without
			// going on to log in again.
			case KeyEvent.KEYCODE_BACK:
	            // 屏蔽返回键
	            result = true;
	            break;
	        default:
	        	result = super.onKeyDown(keyCode, event);
			} 
	
	    return result;  
	}
	
	public void startLoginActivity(){
		AbLogUtil.e(this, "action=startLoginActivity");
		UserInfo.setToken(this, "");
		Intent loginIntent = new Intent(this, LoginActivity.class);
		loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.startActivity(loginIntent);
	}
	
}
