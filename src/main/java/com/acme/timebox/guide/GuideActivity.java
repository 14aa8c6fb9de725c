/*
 * Runs the first-run guide: a ViewPager shows one centered text page for each entry of the
 * guide_pages string array, and the start button marks the guide as seen and opens MainActivity.
 * Each page is a plain TextView that is built when the pager asks for it and removed when the
 * pager drops it.
 */
package com.acme.timebox.guide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.acme.timebox.MainActivity;
import com.acme.timebox.R;

/**
 * First-run guide: a few swipeable pages and an enter button. Entering stores "guide_activity" =
 * "false" in "my_pref", which SplashActivity reads as "already seen".
 */
public class GuideActivity extends Activity {

	private static final String SHAREDPREFERENCES_NAME = "my_pref";
	private static final String KEY_GUIDE_ACTIVITY = "guide_activity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		final String[] pages = getResources().getStringArray(R.array.guide_pages);
		ViewPager pager = (ViewPager) findViewById(R.id.guide_pager);
		pager.setAdapter(new PagerAdapter() {

			@Override
			public int getCount() {
				return pages.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the page view itself as its key, so an identity check is
				// enough here.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				TextView page = new TextView(GuideActivity.this);
				page.setGravity(Gravity.CENTER);
				page.setTextSize(22);
				page.setText(pages[position]);
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// This removes the view that instantiateItem added, for pages the pager no longer
				// keeps.
				container.removeView((View) object);
			}
		});
		findViewById(R.id.guide_start).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// commit() writes the flag synchronously, before the next screen starts.
				getSharedPreferences(SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE).edit()
						.putString(KEY_GUIDE_ACTIVITY, "false").commit();
				Intent intent = new Intent();
				intent.setClass(GuideActivity.this, MainActivity.class);
				startActivity(intent);
				// finish() takes the guide off the back stack, so back from MainActivity does not
				// return to it.
				finish();
			}
		});
	}
}
