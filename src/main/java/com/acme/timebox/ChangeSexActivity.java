/*
 * Changes the user's gender. Tapping nvren submits true and tapping nanren submits false through
 * RequestHelper.submitgender. On success the chosen value is written back into the launching
 * intent as "gender" and returned with RESULT_OK.
 */
package com.acme.timebox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.acme.timebox.net.http.RequestHelper;
import com.acme.timebox.net.http.WaitHttpCallBack;

public class ChangeSexActivity extends Activity {

	private ImageView nanren, nvren, back;
	private boolean mIsFemale;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Defaults to false when the extra is absent.
		mIsFemale = getIntent().getBooleanExtra("gender", false);
		setContentView(R.layout.activity_changesex);
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		nanren = (ImageView) findViewById(R.id.nanren);
		nanren.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSexy(false);
			}
		});
		nvren = (ImageView) findViewById(R.id.nvren);
		nvren.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSexy(true);
			}
		});
	}
	
	private void setSexy(final boolean isfemale) {
		RequestHelper.submitgender(isfemale, new WaitHttpCallBack(this, "") {
			@Override
			public void onSuccess(String result) {
				super.onSuccess(result);
				// Reuses the launching intent, so every other extra it carried goes back to the
				// caller alongside the updated "gender".
				Intent intent = getIntent();
				intent.putExtra("gender", isfemale);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}
	
}
