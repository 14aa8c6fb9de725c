package com.acme.timebox.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.acme.timebox.chat.util.TextSpannableUtils;

/**
 * Message input that shows emotion codes set as text, such as "[微笑]", as their pictures. The
 * text itself keeps the codes, so getText().toString() is what is sent.
 */
public class EmotionEditText extends EditText {

	public EmotionEditText(Context context) {
		super(context);
	}

	public EmotionEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EmotionEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(text == null ? null : TextSpannableUtils.replace(text.toString(), getContext()), type);
	}
}
