package com.acme.timebox.ab.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that shows its picture fitted to the view and lets the user zoom it with two fingers
 * (or a double tap) and pan it while zoomed. A single tap is passed to the OnClickListener. While
 * zoomed it reports that it can scroll sideways, so a ViewPager only takes the swipe at an edge.
 * With setFrame the picture is fitted to cover the frame instead and can never leave it (used for
 * cropping).
 */
public class TouchImageView extends ImageView {

	private static final float MAX_SCALE = 4f;
	private static final float DOUBLE_TAP_SCALE = 2f;

	private final Matrix mMatrix = new Matrix();
	/** Zoom relative to the fitted picture, 1 = fitted. */
	private float mScale = 1f;
	private RectF mFrame;
	private final ScaleGestureDetector mScaleDetector;
	private final GestureDetector mGestureDetector;

	public TouchImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomTo(mScale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return performClick();
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				zoomTo(mScale > 1f ? 1f : DOUBLE_TAP_SCALE, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				mMatrix.postTranslate(-distanceX, -distanceY);
				fixTranslation();
				return true;
			}
		});
	}

	/**
	 * Picture must cover this rectangle (view coordinates); null (the default) fits it into the
	 * view.
	 */
	public void setFrame(RectF frame) {
		mFrame = frame;
		fitImage();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	private void fitImage() {
		Drawable d = getDrawable();
		if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0
				|| d.getIntrinsicHeight() <= 0) {
			return;
		}
		int dw = d.getIntrinsicWidth();
		int dh = d.getIntrinsicHeight();
		RectF bounds = bounds();
		float s = mFrame == null ? Math.min(bounds.width() / dw, bounds.height() / dh)
				: Math.max(bounds.width() / dw, bounds.height() / dh);
		mMatrix.setScale(s, s);
		mMatrix.postTranslate(bounds.centerX() - dw * s / 2f, bounds.centerY() - dh * s / 2f);
		mScale = 1f;
		setImageMatrix(mMatrix);
	}

	private RectF bounds() {
		return mFrame != null ? mFrame : new RectF(0, 0, getWidth(), getHeight());
	}

	private RectF imageRect() {
		Drawable d = getDrawable();
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		mMatrix.mapRect(rect);
		return rect;
	}

	private void zoomTo(float scale, float focusX, float focusY) {
		if (getDrawable() == null) {
			return;
		}
		scale = Math.max(1f, Math.min(MAX_SCALE, scale));
		float factor = scale / mScale;
		mScale = scale;
		mMatrix.postScale(factor, factor, focusX, focusY);
		fixTranslation();
	}

	/** Centers the picture on an axis where it is smaller than the bounds, else keeps the bounds covered. */
	private void fixTranslation() {
		if (getDrawable() == null) {
			return;
		}
		RectF rect = imageRect();
		RectF bounds = bounds();
		float dx = 0;
		float dy = 0;
		if (rect.width() <= bounds.width()) {
			dx = bounds.centerX() - rect.centerX();
		} else if (rect.left > bounds.left) {
			dx = bounds.left - rect.left;
		} else if (rect.right < bounds.right) {
			dx = bounds.right - rect.right;
		}
		if (rect.height() <= bounds.height()) {
			dy = bounds.centerY() - rect.centerY();
		} else if (rect.top > bounds.top) {
			dy = bounds.top - rect.top;
		} else if (rect.bottom < bounds.bottom) {
			dy = bounds.bottom - rect.bottom;
		}
		mMatrix.postTranslate(dx, dy);
		setImageMatrix(mMatrix);
	}

	@Override
	public boolean canScrollHorizontally(int direction) {
		if (getDrawable() == null) {
			return false;
		}
		RectF rect = imageRect();
		return direction < 0 ? rect.left < -0.5f : rect.right > getWidth() + 0.5f;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		if (!mScaleDetector.isInProgress()) {
			mGestureDetector.onTouchEvent(event);
		}
		return true;
	}
}
