package com.acme.timebox;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): the stand-ins, then TimeBoxApplication and SplashActivity under Robolectric; the app's
 * own navigation is followed (the guide's enter button on a first run) and the reached screen's texts printed.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeBoxStart {

	@Test
	public void start() throws Exception {
		Host.startBackend();
		Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
		long quiet = 0;
		while (quiet < 40) {
			Host.idle();
			Activity next = Host.follow();
			if (next != null) {
				screen = next;
				quiet = 0;
				View start = screen.findViewById(R.id.guide_start);
				if (start != null) {
					start.performClick();
				}
			} else {
				quiet++;
			}
			Thread.sleep(20);
		}
		System.out.println("== " + screen.getClass().getSimpleName());
		for (String text : Host.texts(screen.getWindow().getDecorView())) {
			System.out.println(text);
		}
	}
}
