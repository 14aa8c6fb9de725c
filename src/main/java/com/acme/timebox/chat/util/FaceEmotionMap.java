/*
 * Maps each of twelve bracketed emotion codes to its drawable, in a fixed order. The map is built
 * once when the class loads and is shared read-only by every caller.
 */
package com.acme.timebox.chat.util;

import com.acme.timebox.R;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Emotion codes, as they travel in message text, and their pictures, in the order the emotion
 * panel shows them.
 */
public class FaceEmotionMap {

	private static final Map<String, Integer> sFaceMap;

	static {
		// LinkedHashMap keeps the insertion order, which is the order the panel shows.
		Map<String, Integer> map = new LinkedHashMap<String, Integer>();
		map.put("[微笑]", R.drawable.emotion_01);
		map.put("[大笑]", R.drawable.emotion_02);
		map.put("[害羞]", R.drawable.emotion_03);
		map.put("[得意]", R.drawable.emotion_04);
		map.put("[流泪]", R.drawable.emotion_05);
		map.put("[发怒]", R.drawable.emotion_06);
		map.put("[惊讶]", R.drawable.emotion_07);
		map.put("[睡觉]", R.drawable.emotion_08);
		map.put("[酷]", R.drawable.emotion_09);
		map.put("[爱心]", R.drawable.emotion_10);
		map.put("[强]", R.drawable.emotion_11);
		map.put("[握手]", R.drawable.emotion_12);
		// Wrapped so that callers of getFaceMap cannot change the shared map.
		sFaceMap = Collections.unmodifiableMap(map);
	}

	public static Map<String, Integer> getFaceMap() {
		return sFaceMap;
	}
}
