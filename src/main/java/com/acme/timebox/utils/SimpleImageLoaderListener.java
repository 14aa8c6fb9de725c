/*
 * One shared, stateless instance serves every load; the bitmap is set without any change.
 */
package com.acme.timebox.utils;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * 图片加载完成后, 若ImageView的tag仍是这张图片的地址, 把图片原样设给它.
 */
public class SimpleImageLoaderListener extends SimpleImageLoadingListener {
	private static final SimpleImageLoaderListener instance = new SimpleImageLoaderListener();

	public static SimpleImageLoaderListener getInstance() {
		return instance;
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		// The view must be an ImageView tagged with the uri before loading, or the image is not
		// shown.
		if (loadedImage != null && imageUri.equals(view.getTag())) {
			((ImageView) view).setImageBitmap(loadedImage);
		}
	}
}
