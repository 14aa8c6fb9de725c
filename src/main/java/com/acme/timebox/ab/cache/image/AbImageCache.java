/*
 * Caches bitmaps by URL; removal and cache-key lookup additionally take a maximum width and
 * height.
 */
package com.acme.timebox.ab.cache.image;

import android.graphics.Bitmap;

public interface AbImageCache {
    public Bitmap getBitmap(String url);
    public void putBitmap(String url, Bitmap bitmap);
    public void removeBitmap(String url, int maxWidth, int maxHeight);
    public String getCacheKey(String url, int maxWidth, int maxHeight);
}
