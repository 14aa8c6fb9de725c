/*
 * Shows the user's footprint statistics: distance, points, partners, days, and a map image, along
 * with the stored nickname and avatar. FootmarkManager loads the data asynchronously. Its listener
 * fills the views and builds the share controller, which onClick and onActivityResult then pass to
 * ShareUtils.
 */
package com.acme.timebox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.acme.timebox.myfootmark.Foot;
import com.acme.timebox.myfootmark.FootmarkManager;
import com.acme.timebox.myfootmark.FootmarkManager.OnFootmarkListener;
import com.acme.timebox.utils.ShareUtils;
import com.acme.timebox.utils.UserInfo;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.controller.UMSocialService;

public class FootMarkActivity extends Activity implements OnClickListener {
	private ImageView back;
	private TextView mText1;
	private TextView mText2;
	private TextView mText3;
	private TextView mDay;
	private ImageView mapBg;
	private UMSocialService mShareControl;
	private ImageView mPhoto;
	private TextView mName;
	private Context context = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_footmark);
		back = (ImageView) findViewById(R.id.back);
		mText1 = (TextView) findViewById(R.id.textView1);
		mText2 = (TextView) findViewById(R.id.textview2);
		mText3 = (TextView) findViewById(R.id.textView3);
		mDay = (TextView) findViewById(R.id.day);
		mapBg = (ImageView) findViewById(R.id.foot_mark_map_bg);
		foot();
		back.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		mName = (TextView) findViewById(R.id.name);
		mName.setText(UserInfo.getNickName(this));
		mPhoto = (ImageView) findViewById(R.id.photo);
		ImageLoader.getInstance().displayImage(UserInfo.getIconUrl(this), mPhoto);
	}
	/**
	 * The listener is attached before start(), so the reply has somewhere to go.
	 */
	private void foot() {
		FootmarkManager manager=FootmarkManager.CreateInstance();
		manager.getRequest();
		manager.setListener(new OnFootmarkListener() {
			
			@Override
			public void onUpdate(int stateCode, Object... data) {
				// For any other status code, or a null Foot, the views stay empty and
				// mShareControl stays null.
				if (stateCode==200) {
					Foot foot = (Foot) data[0];
					if (foot!=null) {
						mText1.setText(foot.getDistinces());
						mText2.setText(foot.getPoints());
						mText3.setText(foot.getPartners());
						mDay.setText(foot.getDays());
						ImageLoader.getInstance().displayImage(foot.getPicurl(), mapBg);
						// The share text formats the points into a string resource. The link is
						// NetConfig.HOST plus the footmark page path, with the user id as a query
						// parameter, and the map picture is attached.
						mShareControl = ShareUtils.createInstance(FootMarkActivity.this,getResources().getString(R.string.share_foot, foot.getPoints()), com.acme.timebox.net.NetConfig.HOST + "/timebox/page/cn/travel/myfootmark.html?userid="
								+ UserInfo.getUserId(FootMarkActivity.this.getApplication()),foot.getPicurl());
					}
				}
			}
		});
		manager.start();
	}

	@Override
	public void onClick(View v) {
		// Only the share container is handled; tapping it before the data loads passes a null
		// controller.
		switch (v.getId()) {
		case R.id.share_container:
			MobclickAgent.onEvent(context, "ZuJiFenXiang");
			ShareUtils.showShare(this, mShareControl);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards every result to the share SDK so it can complete sharing flows it started.
		ShareUtils.onActivityResult(mShareControl, requestCode, resultCode, data);
	};

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("WoDeZuJi");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("WoDeZuJi");
		MobclickAgent.onPause(this);
	}
}
