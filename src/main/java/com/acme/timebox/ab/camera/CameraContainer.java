/*
 * Wraps a CameraView and forwards the CameraOperation calls to it, adding a save step for shots.
 * takePicture(listener) hands the JPEG bytes to a SaveTask. On a worker thread, SaveTask writes
 * the full picture, decodes a downsampled copy, rotates that copy upright from the EXIF
 * orientation and writes it as the thumbnail. It then builds the photo record, inserting it into
 * the photo table only when a day object is set. Back on the main thread the listener gets
 * onTakePictureEnd, then the shrink animation runs and ends with onAnimtionEnd; a failed save
 * calls neither.
 */
package com.acme.timebox.ab.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.acme.timebox.ab.global.AbConstant;
import com.acme.timebox.R;
import com.acme.timebox.ab.Object.BasePhotoObject;
import com.acme.timebox.ab.Object.DayObject;
import com.acme.timebox.ab.db.dao.PhotoDBDao;
import com.acme.timebox.db.PlanPicManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/*
 * 相机容器: the preview plus the shot animation. A picture is saved as
 * <camera path>/camera/<time>.jpg with a small copy in <camera path>/thumbnail/<time>.jpg (the
 * path CameraActivity derives for its thumbnail) and stored as a camera photo (camera_type 1,
 * not uploaded) of the day set by setDayObject.
 */
public class CameraContainer extends RelativeLayout implements CameraOperation {

	private static final String TAG = "CameraContainer";
	/**
	 * Sets inSampleSize as the shorter side divided by this, floored: a 3264x2448 shot gives 2448
	 * / 200 = 12. A picture whose shorter side is under 200 gives 0, which is raised to 1.
	 */
	private static final int THUMBNAIL_SIZE = 200;

	private CameraView mCameraView;
	private ImageView mAnimView;
	/**
	 * Day the saved photos belong to; while it is null, photos are written to disk and returned
	 * but not inserted into the database.
	 */
	private DayObject mDayObject;

	public CameraContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.view_camera_container, this);
		mCameraView = (CameraView) findViewById(R.id.camera_view);
		mAnimView = (ImageView) findViewById(R.id.camera_anim);
	}

	public void setDayObject(DayObject dayObject) {
		mDayObject = dayObject;
	}

	public void takePicture(final TakePictureListener listener) {
		// Saving runs in an AsyncTask, so file writing and decoding happen on a worker thread
		// rather than in the camera callback.
		takePicture(new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				new SaveTask(listener).execute(data);
			}
		}, listener);
	}

	@Override
	public void takePicture(Camera.PictureCallback callback, TakePictureListener listener) {
		mCameraView.takePicture(callback, listener);
	}

	@Override
	public int getMaxZoom() {
		return mCameraView.getMaxZoom();
	}

	@Override
	public int getZoom() {
		return mCameraView.getZoom();
	}

	@Override
	public void setZoom(int zoom) {
		mCameraView.setZoom(zoom);
	}

	@Override
	public CameraView.FlashMode getFlashMode() {
		return mCameraView.getFlashMode();
	}

	@Override
	public void setFlashMode(CameraView.FlashMode mode) {
		mCameraView.setFlashMode(mode);
	}

	/** Shrinks the thumbnail towards the lower left corner (where the thumbnail button is). */
	private void startAnimation(final Bitmap thumbnail, final TakePictureListener listener) {
		mAnimView.setImageBitmap(thumbnail);
		mAnimView.setVisibility(View.VISIBLE);
		ScaleAnimation animation = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 1f);
		animation.setDuration(500);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mAnimView.setVisibility(View.GONE);
				// Hides the overlay first, then hands the listener the same thumbnail bitmap that
				// was saved.
				listener.onAnimtionEnd(thumbnail);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		mAnimView.startAnimation(animation);
	}

	private class SaveTask extends AsyncTask<byte[], Void, BasePhotoObject> {
		private final TakePictureListener mListener;
		private Bitmap mThumbnail;

		SaveTask(TakePictureListener listener) {
			mListener = listener;
		}

		@Override
		protected BasePhotoObject doInBackground(byte[]... params) {
			// Both files get the same name, so a thumbnail is found from its photo by swapping the
			// camera directory for the thumbnail directory.
			String name = PlanPicManager.getInstance().newFileName();
			File photo = new File(PlanPicManager.getInstance().getCameraPath() + "/camera", name);
			File thumbnail = new File(PlanPicManager.getInstance().getCameraPath() + "/thumbnail", name);
			// If a directory can't be created, the FileOutputStream constructor below throws
			// FileNotFoundException, an IOException, and the task returns null.
			photo.getParentFile().mkdirs();
			thumbnail.getParentFile().mkdirs();
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(photo);
				out.write(params[0]);
				out.close();

				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first pass reads only the dimensions without allocating pixels, so the
				// sample size can be chosen before the real decode.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(params[0], 0, params[0].length, options);
				options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / THUMBNAIL_SIZE);
				options.inJustDecodeBounds = false;
				Bitmap bitmap = BitmapFactory.decodeByteArray(params[0], 0, params[0].length, options);
				// The orientation is read from the file just written, because the decoded bitmap
				// carries no EXIF data.
				mThumbnail = rotate(bitmap, photo.getPath());
				out = new FileOutputStream(thumbnail);
				mThumbnail.compress(Bitmap.CompressFormat.JPEG, 85, out);
				out.close();
			} catch (IOException e) {
				Log.e(TAG, "save picture failed", e);
				// out may refer to a stream that is already closed; closing a FileOutputStream
				// again has no effect.
				if (out != null) {
					try {
						out.close();
					} catch (IOException ignored) {
					}
				}
				return null;
			}

			BasePhotoObject obj = new BasePhotoObject();
			obj.setLocalPath(photo.getPath());
			obj.setFileName(name);
			// Capture time in device local time, formatted with Locale.US so the digits stay ASCII
			// whatever the device locale.
			obj.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
			obj.setCameraType(1);
			obj.setUploadCompleted(AbConstant.PHOTO_UNUPLOAD);
			if (mDayObject != null) {
				obj.setDayId(mDayObject.getDayId());
				// Opened without a transaction and closed right after the single insert.
				PhotoDBDao dao = new PhotoDBDao(getContext());
				dao.startWritableDatabase(false);
				dao.insert(obj);
				dao.closeDatabase();
			}
			return obj;
		}

		@Override
		protected void onPostExecute(BasePhotoObject obj) {
			// Null means saving failed; neither listener callback fires then.
			if (obj != null) {
				mListener.onTakePictureEnd(obj);
				// mThumbnail was assigned in doInBackground; AsyncTask makes that write visible in
				// onPostExecute.
				startAnimation(mThumbnail, mListener);
			}
		}
	}

	/** Turns the decoded picture upright according to the orientation the camera wrote. */
	private static Bitmap rotate(Bitmap bitmap, String path) throws IOException {
		int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
				ExifInterface.ORIENTATION_NORMAL);
		// Only the three right-angle rotations are handled; a missing tag, a mirrored orientation
		// or any other value leaves the bitmap as it is.
		int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
				: orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
						: orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
		if (degrees == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// Returns a new bitmap with width and height swapped for 90 and 270: a 200x150 input with
		// ROTATE_90 becomes 150x200.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * Both callbacks arrive on the main thread, onTakePictureEnd first and then onAnimtionEnd.
	 */
	public interface TakePictureListener {
		/* 拍照动画结束, bmp 是缩略图 */
		void onAnimtionEnd(Bitmap bmp);

		/* 照片已保存 */
		void onTakePictureEnd(BasePhotoObject obj);
	}
}
