/*
 * Shows a SearchPublicFargment filling android.R.id.content, adding it only on a first creation
 * because the fragment manager restores it after recreation.
 */
package com.acme.timebox;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.acme.timebox.where.SearchPublicFargment;

public class PublicSearchActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_public_more);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new SearchPublicFargment())
					.commit();
		}
	}

}
