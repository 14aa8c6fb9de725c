/*
 * Lays out one stop per label on a horizontal line, with the labels underneath and a larger thumb
 * circle drawn either at the selected stop or under the finger. stopX spreads the stops evenly
 * between two inset ends, and onDraw, onTouchEvent and nearest all call it, so positions always
 * follow the current width and labels. A drag keeps the clamped finger x in mDragX. Release turns
 * that x into the nearest stop and calls the listener only if it differs from mPosition.
 */
package com.acme.timebox.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal track with one stop per label (setString). The thumb is dragged or tapped to a stop;
 * on release it snaps to the nearest one and a changed index is reported to the listener.
 * setPosition only moves the thumb and does not report.
 */
public class SlideSelectView extends View {

	private String[] mStrings = new String[0];
	/**
	 * Selected stop; setString resets it to 0 when the new labels no longer reach it.
	 */
	private int mPosition;
	/** x of the thumb while it is being dragged, -1 otherwise. */
	private float mDragX = -1;
	private onSelectListener mListener;

	private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Thumb radius and the gap between line and labels, fixed at 10 dp and 8 dp when constructed.
	 */
	private final float mRadius;
	private final float mGap;

	public SlideSelectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		mRadius = 10 * density;
		mGap = 8 * density;
		mLinePaint.setStrokeWidth(3 * density);
		// scaledDensity makes the label size follow the user's font scale, unlike the dp sizes
		// above.
		mTextPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setString(String[] strings) {
		// The caller's array is kept as given, not copied.
		mStrings = strings;
		if (mPosition >= strings.length) {
			mPosition = 0;
		}
		requestLayout();
		invalidate();
	}

	public int getCount() {
		return mStrings.length;
	}

	public void setPosition(int position) {
		mPosition = position;
		invalidate();
	}

	public void setOnSelectListener(onSelectListener listener) {
		mListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Height is the thumb diameter, the gap and one line of text plus vertical padding. Width
		// takes what the parent offers, with the suggested minimum used only for an unspecified
		// spec.
		int h = (int) (mRadius * 2 + mGap + mTextPaint.getFontSpacing()) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(h, heightMeasureSpec));
	}

	private float left() {
		float max = 0;
		for (String s : mStrings) {
			max = Math.max(max, mTextPaint.measureText(s));
		}
		// Inset of the first stop from the padding: half the widest label or the thumb radius,
		// whichever is larger, so neither the first label nor the thumb is clipped at the edge.
		return getPaddingLeft() + Math.max(mRadius, max / 2);
	}

	private float stopX(int index) {
		float left = left();
		// The right end uses the same inset mirrored from the right padding.
		float right = getWidth() - (left - getPaddingLeft()) - getPaddingRight();
		// One label or none sits in the middle. Otherwise the stops are even: left 30, right 330
		// and 4 labels give 30, 130, 230, 330.
		return mStrings.length < 2 ? (left + right) / 2 : left + (right - left) * index / (mStrings.length - 1);
	}

	private int nearest(float x) {
		int best = 0;
		// Keeps a stop only when it is strictly closer, so a tie goes to the lower index; with no
		// labels the result is 0.
		for (int i = 1; i < mStrings.length; i++) {
			if (Math.abs(stopX(i) - x) < Math.abs(stopX(best) - x)) {
				best = i;
			}
		}
		return best;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// With no labels nothing is drawn, not even the thumb.
		if (mStrings.length == 0) {
			return;
		}
		float cy = getPaddingTop() + mRadius;
		mLinePaint.setColor(0xffdddddd);
		canvas.drawLine(stopX(0), cy, stopX(mStrings.length - 1), cy, mLinePaint);
		// Below the thumb's bottom edge plus the gap; ascent is negative, so subtracting it puts
		// the top of the text just under the gap.
		float textY = cy + mRadius + mGap - mTextPaint.ascent();
		for (int i = 0; i < mStrings.length; i++) {
			// Small dots, a third of the thumb radius, drawn with the line paint before its colour
			// is switched for the thumb.
			canvas.drawCircle(stopX(i), cy, mRadius / 3, mLinePaint);
			mTextPaint.setColor(i == mPosition ? 0xffff9021 : 0xff706b63);
			canvas.drawText(mStrings[i], stopX(i), textY, mTextPaint);
		}
		mLinePaint.setColor(0xffff9021);
		// While dragging, the thumb follows the finger; otherwise it sits on the selected stop.
		canvas.drawCircle(mDragX >= 0 ? mDragX : stopX(mPosition), cy, mRadius, mLinePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false when disabled or empty leaves the gesture to the parent.
		if (!isEnabled() || mStrings.length == 0) {
			return false;
		}
		// Clamped between the first and last stop, so the thumb never leaves the line.
		float x = Math.max(stopX(0), Math.min(stopX(mStrings.length - 1), event.getX()));
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Asks the parents not to intercept the rest of this gesture, so a scrolling parent
			// cannot take over the drag.
			getParent().requestDisallowInterceptTouchEvent(true);
			mDragX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			mDragX = x;
			break;
		case MotionEvent.ACTION_UP:
			mDragX = -1;
			// Snap on release: with stops at 30, 130, 230, 330, letting go at x = 170 is 40 from
			// 130 and 60 from 230, so index 1.
			int index = nearest(x);
			if (index != mPosition) {
				mPosition = index;
				if (mListener != null) {
					mListener.onSelect(index);
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			// Cancel ends the drag without changing the selection or reporting.
			mDragX = -1;
			break;
		}
		// Redraws after every event so the thumb tracks the finger and snaps back on release.
		invalidate();
		return true;
	}

	public interface onSelectListener {
		void onSelect(int index);
	}
}
