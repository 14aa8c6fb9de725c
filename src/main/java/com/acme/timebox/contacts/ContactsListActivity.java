package com.acme.timebox.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.acme.timebox.R;

/**
 * My contacts: FriendListFragment under a title bar whose "add" action opens AddFriendActivity.
 */
public class ContactsListActivity extends FragmentActivity implements
		FriendListFragment.OnFragmentInteractionListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contacts_list);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.action_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), AddFriendActivity.class));
			}
		});
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new FriendListFragment()).commit();
		}
	}

	/**
	 * FriendListFragment requires its host to implement the listener but never calls it.
	 */
	@Override
	public void onFragmentInteraction(String id) {
	}
}
