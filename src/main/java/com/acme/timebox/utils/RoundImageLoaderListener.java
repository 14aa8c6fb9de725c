/*
 * One shared instance serves every load, which works because the callback keeps no state; each
 * result is wrapped in a new drawable before it is set.
 */
package com.acme.timebox.utils;

import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * 图片加载完成后, 若ImageView的tag仍是这张图片的地址, 把它换成圆形的(头像).
 */
public class RoundImageLoaderListener extends SimpleImageLoadingListener {
	private static final RoundImageLoaderListener instance = new RoundImageLoaderListener();

	public static RoundImageLoaderListener getInstance() {
		return instance;
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		// Views may be re-tagged while a load runs; a view not tagged with the uri before loading
		// never gets the image.
		if (loadedImage != null && imageUri.equals(view.getTag())) {
			RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(view.getResources(), loadedImage);
			// Clips the bitmap to a circle whose diameter is its shorter side.
			drawable.setCircular(true);
			((ImageView) view).setImageDrawable(drawable);
		}
	}
}
