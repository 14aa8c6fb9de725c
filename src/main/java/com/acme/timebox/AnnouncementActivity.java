/*
 * Shows an announcement screen whose subtitle comes from the "title" intent extra and whose body
 * comes from the "content" extra, rendered as HTML; the back view just finishes the activity.
 */
package com.acme.timebox;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

public class AnnouncementActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_announcement);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView content = (TextView) findViewById(R.id.announcement_content);
		TextView sub_title = (TextView) findViewById(R.id.sub_title);

		String contentStr = getIntent().getStringExtra("content");
		String titleStr = getIntent().getStringExtra("title");
		// 内容以 HTML 形式显示
		if (contentStr != null) {
			// Runs only when the extra is present, so a missing body leaves the layout's own text
			// in place.
			content.setText(Html.fromHtml(contentStr));
		}

		// A missing "title" extra passes null, which TextView shows as empty text.
		sub_title.setText(titleStr);
	}
}
