/*
 * Only shows the activity_changesex layout. No listeners or data handling are set up.
 */
package com.acme.timebox;

import android.app.Activity;
import android.os.Bundle;

public class SexChangeActivity extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_changesex);
	}
}
