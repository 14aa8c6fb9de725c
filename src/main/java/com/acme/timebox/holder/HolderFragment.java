package com.acme.timebox.holder;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.acme.timebox.ChangeUserActivity;
import com.acme.timebox.FootMarkActivity;
import com.acme.timebox.MainActivity;
import com.acme.timebox.MessageBoxActivity;
import com.acme.timebox.R;
import com.acme.timebox.contacts.ContactsListActivity;
import com.acme.timebox.login.LoginActivity;
import com.acme.timebox.myphoto.MyPhotoFragment;
import com.acme.timebox.utils.RoundImageLoaderListener;
import com.acme.timebox.utils.UserInfo;
import com.acme.timebox.where.MyTravelFragment;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * The "mine" tab of MainActivity: my profile, footprint, travel notes, photos, contacts and
 * message box. Travel notes and photos replace this tab's body through MainActivity.replace.
 * Without a stored token every entry opens LoginActivity, as the Where tab does.
 */
public class HolderFragment extends Fragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_holder, container, false);
		int[] rows = { R.id.holder_profile, R.id.holder_footmark, R.id.holder_travel,
				R.id.holder_photo, R.id.holder_contacts, R.id.holder_message };
		for (int id : rows) {
			view.findViewById(id).setOnClickListener(this);
		}
		return view;
	}

	/**
	 * The name and the head image are read again whenever the tab comes back, so that changes made
	 * in the profile screens show; after a logout (no token) they are empty.
	 */
	@Override
	public void onResume() {
		super.onResume();
		boolean loggedIn = !TextUtils.isEmpty(UserInfo.getToken(getActivity()));
		ImageView icon = (ImageView) getView().findViewById(R.id.holder_icon);
		String url = loggedIn ? UserInfo.getIconUrl(getActivity()) : "";
		icon.setTag(url);
		ImageLoader.getInstance().displayImage(url, icon, RoundImageLoaderListener.getInstance());
		((TextView) getView().findViewById(R.id.holder_name)).setText(loggedIn ? UserInfo.getNickName(getActivity()) : "");
	}

	@Override
	public void onClick(View v) {
		if (TextUtils.isEmpty(UserInfo.getToken(getActivity()))) {
			startActivity(new Intent(getActivity(), LoginActivity.class));
			return;
		}
		switch (v.getId()) {
		case R.id.holder_profile:
			startActivity(new Intent(getActivity(), ChangeUserActivity.class));
			break;
		case R.id.holder_footmark:
			startActivity(new Intent(getActivity(), FootMarkActivity.class));
			break;
		case R.id.holder_travel:
			((MainActivity) getActivity()).replace(new MyTravelFragment());
			break;
		case R.id.holder_photo:
			((MainActivity) getActivity()).replace(new MyPhotoFragment());
			break;
		case R.id.holder_contacts:
			startActivity(new Intent(getActivity(), ContactsListActivity.class));
			break;
		case R.id.holder_message:
			startActivity(new Intent(getActivity(), MessageBoxActivity.class));
			break;
		}
	}
}
