package com.acme.timebox.login;

import android.graphics.Bitmap;

import com.acme.timebox.image.crop.CropActivity;

/**
 * Square head-image clip of the picture given as intent data (the crop screen with a 1:1 frame).
 * The result is not written anywhere: on RESULT_OK the caller takes it from getClipBitmap() and
 * frees it with destoryClipBitMap() when done.
 */
public class ClipImageActivity extends CropActivity {

	/** Longest side of the clipped head image. */
	private static final int CLIP_SIZE = 300;

	private static Bitmap sClipBitmap;

	public static Bitmap getClipBitmap() {
		return sClipBitmap;
	}

	public static void destoryClipBitMap() {
		if (sClipBitmap != null) {
			sClipBitmap.recycle();
			sClipBitmap = null;
		}
	}

	@Override
	protected void onCropped(Bitmap bitmap) {
		// The previous clip may still be on screen in the caller, so it is only dropped, not recycled.
		sClipBitmap = bitmap.getWidth() > CLIP_SIZE ? Bitmap.createScaledBitmap(bitmap, CLIP_SIZE, CLIP_SIZE, true)
				: bitmap;
		setResult(RESULT_OK);
		finish();
	}
}
