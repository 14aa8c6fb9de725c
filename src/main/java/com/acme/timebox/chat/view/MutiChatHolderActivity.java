package com.acme.timebox.chat.view;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.acme.timebox.R;

/**
 * Screen of a plan's group chat (extra "plan", a DataPlan), opened from the plan list and from a
 * chat notification. It hosts ChatHolderFragment, which sets up the chat and its notice board.
 */
public class MutiChatHolderActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_activity_holder);
		// After recreation the fragment manager brings the holder back by itself.
		if (savedInstanceState == null) {
			ChatHolderFragment fragment = new ChatHolderFragment();
			Bundle args = new Bundle();
			args.putSerializable("plan", getIntent().getSerializableExtra("plan"));
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(R.id.fl_chat_activity, fragment).commit();
		}
	}
}
