package com.acme.timebox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	@Test
	public void probe() throws Exception {
		System.out.println("PROBE test " + System.currentTimeMillis() + " app " + com.acme.timebox.chat.util.SoundUtil.getInstance().getRecordFileName()
			+ " real " + java.time.Instant.now());
	}
}
