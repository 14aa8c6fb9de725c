package com.acme.timebox.ab.camera;

import android.hardware.Camera;

/*
 * 相机接口
 */
public interface CameraOperation {

	/* 拍照 */
	public void takePicture(Camera.PictureCallback callback, CameraContainer.TakePictureListener listener);

	/* 最大的拉伸值 */
	public int getMaxZoom();
	
	/* 获取当前拉伸值 */
	public int getZoom();
	
	/* 设置当前的拉伸值 */
	public void setZoom(int zoom);
	
	/* 获取当前的闪光灯模式 */
	public CameraView.FlashMode getFlashMode();
	
	/* 设置当前的闪光灯模式 */
	public void setFlashMode(CameraView.FlashMode mode);
	
}
