/*
 * Draws a fixed column of 27 labels, each in an equal slice of the view's height, and turns
 * touches into a chosen row. onTouchEvent maps the touch y to a row. Only when the row changes
 * does it store the row in mChoose, report the letter to the listener, show it in the optional
 * TextView and invalidate. onDraw then paints that row in the highlight colour and bold. Lift or
 * cancel sets mChoose back to -1.
 */
package com.acme.timebox.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Vertical A–Z (+ "#") index. Touching or sliding over a letter reports it and shows it in the
 * TextView given by setTextView, which is hidden again when the finger lifts.
 */
public class SideBar extends View {

	private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
			"N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	private OnTouchingLetterChangedListener mListener;
	private TextView mTextView;
	/**
	 * -1 means no row is highlighted; onDraw compares every row index against it.
	 */
	private int mChoose = -1;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setTextView(TextView textView) {
		mTextView = textView;
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cell = (float) getHeight() / LETTERS.length;
		// Uses 80% of the smaller of cell height and view width, so letters fit both ways: a bar
		// 540 px high and 30 px wide gives 20 px cells and 16 px text.
		mPaint.setTextSize(Math.min(cell * 0.8f, getWidth() * 0.8f));
		for (int i = 0; i < LETTERS.length; i++) {
			mPaint.setColor(i == mChoose ? 0xffff9021 : 0xff706b63);
			mPaint.setFakeBoldText(i == mChoose);
			// Baseline for the middle of cell i: ascent is negative, so subtracting half of
			// descent plus ascent moves the baseline down until the glyph is centred.
			float y = cell * i + cell / 2 - (mPaint.descent() + mPaint.ascent()) / 2;
			canvas.drawText(LETTERS[i], getWidth() / 2f, y, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With a 540 px height and 27 rows, y = 100 gives 5.0, row F. The cast truncates toward
		// zero, so y = -5 still gives row 0, while y = -30 gives -1, which the range check below
		// drops.
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mChoose = -1;
			if (mTextView != null) {
				mTextView.setVisibility(View.INVISIBLE);
			}
			invalidate();
			break;
		default:
			// Down and move both land here, and repeats of the current row do nothing, so sliding
			// inside one letter reports it once.
			if (index != mChoose && index >= 0 && index < LETTERS.length) {
				mChoose = index;
				if (mListener != null) {
					mListener.onTouchingLetterChanged(LETTERS[index]);
				}
				if (mTextView != null) {
					mTextView.setText(LETTERS[index]);
					mTextView.setVisibility(View.VISIBLE);
				}
				invalidate();
			}
			break;
		}
		// Claiming every event, the first down included, keeps the rest of the gesture coming to
		// this view.
		return true;
	}

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}
}
