package com.acme.timebox.contacts;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.acme.timebox.R;
import com.acme.timebox.contacts.model.Friend;
import com.acme.timebox.net.http.RequestHelper;
import com.acme.timebox.net.http.SimpleHttpCallback;
import com.acme.timebox.utils.RoundImageLoaderListener;
import com.acme.timebox.utils.UserInfo;
import com.alibaba.fastjson.JSONObject;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Shows the friend of the "friend" extra at once, then the fresh data of getfrienddetail, whose
 * reply carries the Friend fields.
 */
public class FriendDetailActivity extends Activity {

	private ImageView icon;
	private TextView name, mobile, tag, desc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_detail);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		icon = (ImageView) findViewById(R.id.icon);
		name = (TextView) findViewById(R.id.name);
		mobile = (TextView) findViewById(R.id.mobile);
		tag = (TextView) findViewById(R.id.tag);
		desc = (TextView) findViewById(R.id.desc);
		Friend friend = getIntent().getParcelableExtra("friend");
		show(friend);
		// Like the other friend requests, "mobile" carries the user id.
		RequestHelper.getFriendDetail(UserInfo.getUserId(getApplicationContext()), friend.getId(),
				new SimpleHttpCallback() {
					@Override
					public void onSuccess(String result) {
						super.onSuccess(result);
						show(JSONObject.parseObject(result, Friend.class));
					}
				});
	}

	private void show(Friend friend) {
		icon.setTag(friend.getHeadimg());
		ImageLoader.getInstance().displayImage(friend.getHeadimg(), icon, RoundImageLoaderListener.getInstance());
		name.setText(friend.getNickname());
		mobile.setText(friend.getMobile());
		tag.setText(friend.getTag());
		desc.setText(friend.getFriendDesc());
	}
}
