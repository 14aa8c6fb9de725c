/*
 * Surface view that owns the camera for the lifetime of its surface. surfaceCreated opens the
 * camera, surfaceChanged configures it and starts the preview, and surfaceDestroyed stops and
 * releases it. Zoom and flash are kept in fields, so values set while no camera is open are
 * applied at the next surfaceChanged. Every operation returns or does nothing while mCamera is
 * null, as after a failed open. The preview size is chosen by aspect ratio against the view, and
 * the picture size is the largest by area.
 */
package com.acme.timebox.ab.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;

/*
 * 相机预览: the back camera is opened while the surface exists and released with it. Pictures are
 * taken at the largest size, with the JPEG rotation set to match the screen.
 */
public class CameraView extends SurfaceView implements CameraOperation, SurfaceHolder.Callback {

	private static final String TAG = "CameraView";

	/* 闪光灯模式 */
	public enum FlashMode {
		ON, OFF, AUTO, TORCH
	}

	private Camera mCamera;
	private FlashMode mFlashMode = FlashMode.OFF;
	private int mZoom;

	public CameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			mCamera = Camera.open();
		} catch (RuntimeException e) {
			// camera in use by another app, or the CAMERA permission is missing
			Log.e(TAG, "open camera failed", e);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (mCamera == null) {
			return;
		}
		// surfaceChanged can run more than once, and the preview must be stopped before its size
		// and orientation are changed.
		mCamera.stopPreview();
		int rotation = getRotation(0);
		mCamera.setDisplayOrientation(rotation);
		Camera.Parameters params = mCamera.getParameters();
		// the preview is rotated on screen, so it is matched against the rotated view size
		boolean swap = rotation % 180 != 0;
		// A rotation of 90 on a 1080x1920 portrait view is matched against 1920x1080, the shape
		// the sensor delivers.
		Camera.Size preview = bestSize(params.getSupportedPreviewSizes(), swap ? height : width, swap ? width : height);
		params.setPreviewSize(preview.width, preview.height);
		// Starts from the first listed size and keeps any strictly larger area, so on equal areas
		// the earlier size stays.
		Camera.Size picture = params.getSupportedPictureSizes().get(0);
		for (Camera.Size size : params.getSupportedPictureSizes()) {
			if (size.width * size.height > picture.width * picture.height) {
				picture = size;
			}
		}
		params.setPictureSize(picture.width, picture.height);
		// Depending on the driver, this rotates the JPEG pixels or only sets its EXIF orientation,
		// which CameraContainer.rotate reads.
		params.setRotation(rotation);
		if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		}
		mCamera.setParameters(params);
		// Re-applied after setParameters so the stored flash and zoom reach a freshly opened
		// camera.
		setFlashMode(mFlashMode);
		setZoom(mZoom);
		try {
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (IOException e) {
			Log.e(TAG, "start preview failed", e);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera != null) {
			mCamera.stopPreview();
			// Nulling the field after release makes every later call a no-op until the surface is
			// created again.
			mCamera.release();
			mCamera = null;
		}
	}

	/** Degrees the camera image is turned against the current screen orientation. */
	private int getRotation(int cameraId) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int screen = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
				.getRotation();
		int degrees = screen == Surface.ROTATION_90 ? 90
				: screen == Surface.ROTATION_180 ? 180 : screen == Surface.ROTATION_270 ? 270 : 0;
		// A sensor mounted at 90 gives (90 - 0 + 360) % 360 = 90 at ROTATION_0, and 0 at
		// ROTATION_90; the +360 keeps the result non-negative.
		return (info.orientation - degrees + 360) % 360;
	}

	/** The largest size whose aspect ratio is closest to width:height. */
	private static Camera.Size bestSize(List<Camera.Size> sizes, int width, int height) {
		double target = ratio(width, height);
		Camera.Size best = null;
		for (Camera.Size size : sizes) {
			if (best == null) {
				best = size;
				continue;
			}
			double diff = Math.abs(ratio(size.width, size.height) - target);
			double bestDiff = Math.abs(ratio(best.width, best.height) - target);
			// Ratios within 0.01 of the best count as equal, and among those the larger area wins;
			// a clearly closer ratio wins whatever its size. Against 16:9 (1.778), 1280x720 beats
			// 640x480 (1.333), and 1920x1080 then beats 1280x720.
			if (diff < bestDiff - 0.01 || (diff <= bestDiff + 0.01 && size.width * size.height > best.width * best.height)) {
				best = size;
			}
		}
		return best;
	}

	private static double ratio(int width, int height) {
		// Divides the long side by the short side, so orientation doesn't matter; max(1, ...)
		// keeps a zero side from dividing by zero.
		return (double) Math.max(width, height) / Math.max(1, Math.min(width, height));
	}

	@Override
	public void takePicture(Camera.PictureCallback callback, CameraContainer.TakePictureListener listener) {
		if (mCamera == null) {
			return;
		}
		final Camera.PictureCallback pictureCallback = callback;
		// Only the JPEG callback is requested; the shutter and raw callbacks are null.
		mCamera.takePicture(null, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				// taking a picture stops the preview
				camera.startPreview();
				// The preview is restarted before the caller gets the bytes, so saving doesn't
				// leave the screen frozen.
				pictureCallback.onPictureTaken(data, camera);
			}
		});
	}

	@Override
	public int getMaxZoom() {
		if (mCamera == null) {
			return 0;
		}
		Camera.Parameters params = mCamera.getParameters();
		// Returns 0 when the camera has no zoom, the same as when there is no camera.
		return params.isZoomSupported() ? params.getMaxZoom() : 0;
	}

	@Override
	public int getZoom() {
		return mZoom;
	}

	@Override
	public void setZoom(int zoom) {
		mZoom = zoom;
		if (mCamera == null) {
			return;
		}
		Camera.Parameters params = mCamera.getParameters();
		if (params.isZoomSupported()) {
			// Values above the maximum are clamped for the camera, but mZoom keeps the requested
			// value.
			params.setZoom(Math.min(zoom, params.getMaxZoom()));
			mCamera.setParameters(params);
		}
	}

	@Override
	public FlashMode getFlashMode() {
		return mFlashMode;
	}

	@Override
	public void setFlashMode(FlashMode mode) {
		mFlashMode = mode;
		if (mCamera == null) {
			return;
		}
		String value = mode == FlashMode.ON ? Camera.Parameters.FLASH_MODE_ON
				: mode == FlashMode.AUTO ? Camera.Parameters.FLASH_MODE_AUTO
						: mode == FlashMode.TORCH ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
		Camera.Parameters params = mCamera.getParameters();
		List<String> supported = params.getSupportedFlashModes();
		// A mode the camera doesn't support, or no flash at all (a null list), leaves the camera
		// unchanged, while mFlashMode still records the request.
		if (supported != null && supported.contains(value)) {
			params.setFlashMode(value);
			mCamera.setParameters(params);
		}
	}
}
