package com.acme.timebox.chat.util;

import java.util.Locale;

public class TimeUtil {

	/**
	 * Recording time as minutes and seconds: 75 gives "01:15".
	 */
	public static CharSequence getVoiceRecorderTime(int seconds) {
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}
}
