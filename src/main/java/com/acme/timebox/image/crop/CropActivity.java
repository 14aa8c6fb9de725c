package com.acme.timebox.image.crop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import com.acme.timebox.R;
import com.acme.timebox.ab.view.TouchImageView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crops the picture given as intent data, like the system crop intent: a frame with the ratio
 * aspectX:aspectY (default 1:1) stays in the middle and the picture is moved and zoomed under it.
 * "确定" scales the framed part to outputX x outputY (default: its own size), writes it as JPEG to
 * the Uri in extra "output" and returns RESULT_OK with that Uri as data.
 */
public class CropActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "CropActivity";
	/** Longest side the picture is loaded with. */
	private static final int MAX_SIZE = 2048;

	private TouchImageView mImageView;
	private FrameView mFrameView;
	private Bitmap mBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop);
		findViewById(R.id.action_back).setOnClickListener(this);
		findViewById(R.id.action_save).setOnClickListener(this);

		mBitmap = loadBitmap(this, getIntent().getData(), MAX_SIZE);
		if (mBitmap == null) {
			Toast.makeText(this, R.string.view_crop_load_fail, Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		ViewGroup container = (ViewGroup) findViewById(R.id.crop_container);
		mImageView = new TouchImageView(this);
		mImageView.setImageBitmap(mBitmap);
		container.addView(mImageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mFrameView = new FrameView(this, getIntent().getIntExtra("aspectX", 1), getIntent().getIntExtra("aspectY", 1));
		container.addView(mFrameView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_back:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.action_save:
			onCropped(crop());
			break;
		}
	}

	/** Writes the cropped picture to the "output" Uri and finishes with RESULT_OK. */
	protected void onCropped(Bitmap bitmap) {
		Uri output = getIntent().getParcelableExtra("output");
		try {
			OutputStream out = getContentResolver().openOutputStream(output);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			Log.e(TAG, "write " + output + " failed", e);
			Toast.makeText(this, R.string.view_crop_save_fail, Toast.LENGTH_SHORT).show();
			return;
		}
		setResult(RESULT_OK, new Intent().setData(output));
		finish();
	}

	/** The part of the picture under the frame, scaled to outputX x outputY when both are given. */
	private Bitmap crop() {
		Matrix inverse = new Matrix();
		mImageView.getImageMatrix().invert(inverse);
		RectF area = new RectF(mFrameView.getFrame());
		inverse.mapRect(area);
		float scale = (float) mBitmap.getWidth() / mImageView.getDrawable().getIntrinsicWidth();
		Rect src = new Rect(Math.round(area.left * scale), Math.round(area.top * scale),
				Math.round(area.right * scale), Math.round(area.bottom * scale));
		src.intersect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());

		int outputX = getIntent().getIntExtra("outputX", 0);
		int outputY = getIntent().getIntExtra("outputY", 0);
		if (outputX <= 0 || outputY <= 0) {
			outputX = src.width();
			outputY = src.height();
		}
		Bitmap result = Bitmap.createBitmap(outputX, outputY, Bitmap.Config.ARGB_8888);
		new Canvas(result).drawBitmap(mBitmap, src, new Rect(0, 0, outputX, outputY),
				new Paint(Paint.FILTER_BITMAP_FLAG));
		return result;
	}

	/** Decodes the picture at most maxSize on its longest side and turns it upright; null if unreadable. */
	public static Bitmap loadBitmap(Context context, Uri uri, int maxSize) {
		if (uri == null) {
			return null;
		}
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			InputStream in = context.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			options.inSampleSize = 1;
			while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > maxSize) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			in = context.getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			int degrees = getRotation(context, uri);
			if (bitmap == null || degrees == 0) {
				return bitmap;
			}
			Matrix matrix = new Matrix();
			matrix.postRotate(degrees);
			return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		} catch (IOException e) {
			Log.e(TAG, "read " + uri + " failed", e);
			return null;
		}
	}

	/** Rotation of a file from its EXIF data, of a media store picture from its orientation column. */
	private static int getRotation(Context context, Uri uri) throws IOException {
		if ("file".equals(uri.getScheme())) {
			int orientation = new ExifInterface(uri.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			return orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
					: orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
							: orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
		}
		int degrees = 0;
		Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.ImageColumns.ORIENTATION },
				null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				degrees = cursor.getInt(0);
			}
			cursor.close();
		}
		return degrees;
	}

	/**
	 * Darkens everything outside the centered crop frame and outlines it. It takes no touches, so
	 * they reach the picture below.
	 */
	private class FrameView extends View {
		private final int mAspectX;
		private final int mAspectY;
		private final RectF mFrame = new RectF();
		private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		FrameView(Context context, int aspectX, int aspectY) {
			super(context);
			mAspectX = aspectX;
			mAspectY = aspectY;
		}

		RectF getFrame() {
			return mFrame;
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			float margin = 16 * getResources().getDisplayMetrics().density;
			float fw = w - 2 * margin;
			float fh = fw * mAspectY / mAspectX;
			if (fh > h - 2 * margin) {
				fh = h - 2 * margin;
				fw = fh * mAspectX / mAspectY;
			}
			mFrame.set((w - fw) / 2, (h - fh) / 2, (w + fw) / 2, (h + fh) / 2);
			mImageView.setFrame(new RectF(mFrame));
		}

		@Override
		protected void onDraw(Canvas canvas) {
			Path outside = new Path();
			outside.setFillType(Path.FillType.EVEN_ODD);
			outside.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
			outside.addRect(mFrame, Path.Direction.CW);
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(0x99000000);
			canvas.drawPath(outside, mPaint);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
			mPaint.setColor(0xffffffff);
			canvas.drawRect(mFrame, mPaint);
		}
	}
}
