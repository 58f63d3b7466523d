/*
 * Keeps recently used bitmaps by URL and evicts the least recently used once their byte total
 * passes the capacity.
 */
package de.lorvitro.android.ics.commons.cache;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * Memory cache of downloaded images by URL, limited to an eighth of the memory the app may use.
 */
public class BitmapLruCache extends LruCache<String, Bitmap> {

	public BitmapLruCache() {
		// Example: a 64 MB heap limit gives a capacity of 8,388,608 bytes.
		super((int) (Runtime.getRuntime().maxMemory() / 8));
	}

	@Override
	protected int sizeOf(String key, Bitmap value) {
		// bytes, as the maximum size above
		return value.getRowBytes() * value.getHeight();
	}
}
