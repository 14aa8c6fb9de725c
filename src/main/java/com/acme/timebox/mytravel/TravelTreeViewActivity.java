/*
 * Hosts GoTravelFragment for the trip passed in the "plan" extra and connects it to the album
 * screen. On the first creation it adds the fragment to R.id.mytravel. After a recreation it finds
 * the existing fragment and sets the listener again, because the listener lives only in a field of
 * the fragment object. Every activity result is forwarded to the fragment. The back control
 * returns RESULT_OK, which makes PersonalGirdFragment reload its list.
 */
package com.acme.timebox.mytravel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import com.acme.timebox.R;
import com.acme.timebox.ab.activity.AlbumTreeViewActivity;
import com.acme.timebox.go.GoTravelFragment;
import com.acme.timebox.protocol.data.DataPlan;

/**
 * 旅行详情页面
 */
public class TravelTreeViewActivity extends FragmentActivity {
	private ImageView back;
	private GoTravelFragment mGoTravelFragment;


	/**
	 * Opens AlbumTreeViewActivity for the current trip when the fragment asks to add images.
	 */
	private GoTravelFragment.OnGoTravelFragmentListener mOnGoTravelFragmentListener = new GoTravelFragment
			.OnGoTravelFragmentListener() {
		@Override
		public void onAddImageClick() {
			//跳转到相册页面
			DataPlan mDataPlan = (DataPlan) getIntent().getSerializableExtra("plan");
			Intent intent = new Intent(TravelTreeViewActivity.this,AlbumTreeViewActivity.class);
			intent.putExtra("album_gong_id",mDataPlan.getGoingid());
			// The activity starts the album screen, so its result arrives in this activity's
			// onActivityResult and is passed on to the fragment below.
			startActivityForResult(intent, GoTravelFragment.REQUEST_CODE_ADD_PHOTO);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personaltravel);
		// A null savedInstanceState means a first launch, so the fragment is created and added
		// here.
		if (savedInstanceState == null) {
			mGoTravelFragment = new GoTravelFragment();
			mGoTravelFragment.setListener(mOnGoTravelFragmentListener);
			getSupportFragmentManager().beginTransaction().add(R.id.mytravel, mGoTravelFragment).commit();
		} else {
			// After a recreation the fragment manager has already restored the fragment, so it is
			// looked up instead of added a second time.
			mGoTravelFragment = (GoTravelFragment) getSupportFragmentManager().findFragmentById(R.id.mytravel);
			if (mGoTravelFragment != null) {
				mGoTravelFragment.setListener(mOnGoTravelFragmentListener);
			}
		}
		back = (ImageView) this.findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 调用setResult()
				setResult(Activity.RESULT_OK, getIntent());
				finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode,resultCode,data);
		if (mGoTravelFragment != null)
		{
			// Forwards every result, so the add-photo result started above reaches
			// GoTravelFragment.
			mGoTravelFragment.onActivityResult(requestCode, resultCode, data);
		}
	}
}
