package com.acme.timebox.chat.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.TypedValue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextSpannableUtils {

	private static final Pattern EMOTION = Pattern.compile("\\[[^\\[\\]]+\\]");

	/**
	 * The text with each known emotion code, such as "[微笑]", drawn as its picture (20dp). The
	 * characters stay the codes; unknown bracketed text stays as it is.
	 */
	public static SpannableString replace(String text, Context context) {
		SpannableString spannable = new SpannableString(text);
		int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
				context.getResources().getDisplayMetrics());
		Matcher matcher = EMOTION.matcher(text);
		while (matcher.find()) {
			Integer resId = FaceEmotionMap.getFaceMap().get(matcher.group());
			if (resId != null) {
				Drawable drawable = context.getResources().getDrawable(resId);
				drawable.setBounds(0, 0, size, size);
				spannable.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), matcher.start(), matcher.end(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return spannable;
	}
}
