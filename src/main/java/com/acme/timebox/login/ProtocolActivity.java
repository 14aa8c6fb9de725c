/*
 * Shows a fixed layout whose only wired control is a back button that closes the screen.
 */
package com.acme.timebox.login;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.acme.timebox.R;

/**
 * Shows the terms of service linked from the register screen.
 */
public class ProtocolActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_protocol);
		// Back only finishes; no result is set.
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
