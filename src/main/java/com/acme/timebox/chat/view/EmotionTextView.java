package com.acme.timebox.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.acme.timebox.chat.util.TextSpannableUtils;

/**
 * TextView that shows emotion codes such as "[微笑]" as their pictures.
 */
public class EmotionTextView extends TextView {

	public EmotionTextView(Context context) {
		super(context);
	}

	public EmotionTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EmotionTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(text == null ? null : TextSpannableUtils.replace(text.toString(), getContext()), type);
	}
}
