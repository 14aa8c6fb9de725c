package com.acme.timebox.contacts;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.acme.timebox.R;
import com.acme.timebox.TimeBoxApplication;
import com.acme.timebox.adapter.AddFriendFromAdapter;
import com.acme.timebox.adapter.LocalContactsAdapter;
import com.acme.timebox.contacts.model.Friend;
import com.acme.timebox.contacts.provider.ContactsProvider;
import com.acme.timebox.net.http.RequestHelper;
import com.acme.timebox.net.http.SimpleHttpCallback;
import com.acme.timebox.utils.UserInfo;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Body of AddFriendActivity: the "add from the phone contacts" row. Tapping it reads the phone
 * contacts into ContactsProvider, shows them in the same list (LocalContactsAdapter) and asks
 * contactfriend which of them are users: those get "add", the others "invite" (SMS).
 */
public class AddFriendFragment extends Fragment implements AdapterView.OnItemClickListener,
		LocalContactsAdapter.OnActionExecuteListener {

	private ListView mListView;
	private LocalContactsAdapter mContactsAdapter;
	private ContactsProvider provider;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		provider = new ContactsProvider(TimeBoxApplication.getInstance());
		mContactsAdapter = new LocalContactsAdapter();
		mContactsAdapter.setListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mListView = new ListView(getActivity());
		mListView.setAdapter(new AddFriendFromAdapter());
		mListView.setOnItemClickListener(this);
		return mListView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Contact rows act through their action button only.
		if (mListView.getAdapter() != mContactsAdapter) {
			new SyncContactsTask().execute();
		}
	}

	@Override
	public void onActionExecute(int action, Friend friend) {
		if (action == ACTION_ADD_FRIEND) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), AddFriendSubmitActivity.class);
			intent.putExtra("friend", friend);
			intent.putExtra("type", AddFriendSubmitActivity.TYPE_ADD);
			startActivity(intent);
		} else {
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + friend.getMobile()));
			intent.putExtra("sms_body", getString(R.string.invite_sms));
			startActivity(intent);
		}
	}

	/**
	 * LocalContactsAdapter needs the users first and the others grouped by initial.
	 */
	private void showContacts() {
		List<Friend> friends = provider.getFriends();
		Collections.sort(friends, new Comparator<Friend>() {
			@Override
			public int compare(Friend lhs, Friend rhs) {
				if (lhs.isSystemUser() != rhs.isSystemUser()) {
					return lhs.isSystemUser() ? -1 : 1;
				}
				return lhs.getPingyin().toUpperCase().compareTo(rhs.getPingyin().toUpperCase());
			}
		});
		mContactsAdapter.setData(friends);
		mListView.setAdapter(mContactsAdapter);
	}

	/**
	 * Reads the phone numbers of the phone book; numbers already stored keep their row (and
	 * their user state) in ContactsProvider.
	 */
	class SyncContactsTask extends AsyncTask<Void, Void, List<Friend>> {

		@Override
		protected List<Friend> doInBackground(Void... params) {
			List<Friend> contacts = new ArrayList<Friend>();
			Cursor c = TimeBoxApplication.getInstance().getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
							ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
			if (c != null) {
				while (c.moveToNext()) {
					String name = c.getString(0);
					// The list sorts and groups by the name's pinyin, so a contact without a name
					// goes by its number.
					Friend friend = new Friend(c.getString(1), TextUtils.isEmpty(name) ? c.getString(1) : name);
					provider.insert(friend);
					contacts.add(friend);
				}
				c.close();
			}
			return contacts;
		}

		@Override
		protected void onPostExecute(final List<Friend> contacts) {
			if (getView() == null) {
				return;
			}
			showContacts();
			StringBuilder mobiles = new StringBuilder();
			for (Friend friend : contacts) {
				mobiles.append(mobiles.length() == 0 ? "" : ",").append(friend.getMobile());
			}
			Context context = TimeBoxApplication.getInstance();
			RequestHelper.contactfriend(UserInfo.getUserPhone(context), mobiles.toString(),
					new SimpleHttpCallback() {
						@Override
						public void onSuccess(String result) {
							super.onSuccess(result);
							// The reply lists the users among the numbers, as Friend objects.
							List<Friend> users = JSONObject.parseArray(JSONObject.parseObject(result)
									.getJSONArray("friends").toJSONString(), Friend.class);
							for (Friend user : users) {
								int i = contacts.indexOf(user);
								if (i >= 0) {
									Friend contact = contacts.get(i);
									contact.setSystemUser(true);
									contact.setNickname(user.getNickname());
									contact.setHeadimg(user.getHeadimg());
									provider.update(contact);
								}
							}
							if (getView() != null) {
								showContacts();
							}
						}
					});
		}
	}
}
