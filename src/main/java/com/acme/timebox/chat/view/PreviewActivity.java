/*
 * Full-screen zoomable image preview: loads the image at the launching intent's data URI into a
 * TouchImageView over a translucent dark background, and any tap closes it.
 */
package com.acme.timebox.chat.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.acme.timebox.ab.view.TouchImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

public class PreviewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TouchImageView photoView = new TouchImageView(this);
		photoView.setBackgroundColor(0xdd000000);
		photoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
		setContentView(photoView, layoutParams);


		// The intent must carry a data URI; ImageLoader fetches it and shows it in the view.
		ImageLoader.getInstance().displayImage(getIntent().getData().toString(), photoView);

	}

}
