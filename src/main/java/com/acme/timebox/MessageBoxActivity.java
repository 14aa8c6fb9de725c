package com.acme.timebox;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.acme.timebox.msgcenter.MessageCenterFragment;

/**
 * The message box: hosts MessageCenterFragment, which has its own title bar and back button.
 */
public class MessageBoxActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Added only on first creation; after recreation the fragment manager restores it.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new MessageCenterFragment()).commit();
		}
	}
}
