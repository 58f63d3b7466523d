/*
 * Keeps one mPending entry per view. Each call first settles that view's older request, then
 * serves the URL from the bitmap cache or queues a Volley request. mPending is a plain HashMap, so
 * calls and Volley's callbacks, which arrive on the main thread by default, must share one thread.
 */
package de.lorvitro.android.ics.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import de.lorvitro.android.ics.app.ApplicationContextProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads images by URL into ImageViews through the image request queue and the bitmap cache of
 * ApplicationContextProvider. Each view shows only the image of the URL it was given last: a
 * newer call cancels the view's pending load, and late answers for other requests are dropped.
 * Placeholders are left to the callers.
 */
public class ImageLoader {

	public static final String TAG = ImageLoader.class.getSimpleName();

	// The pending request of each view; an entry leaves when its answer arrives or it is cancelled.
	private final Map<ImageView, Request<Bitmap>> mPending = new HashMap<ImageView, Request<Bitmap>>();

	/**
	 * The context argument is not used.
	 */
	public ImageLoader(Context context) {
	}

	/**
	 * isIcon is true for the menu's category icons: they are decoded as ARGB_8888 to keep their
	 * transparency, while covers and banners are opaque and decoded as RGB_565 at half the
	 * memory.
	 */
	public void DisplayImage(String url, ImageView view, boolean isIcon) {
		Request<Bitmap> pending = mPending.get(view);
		if (pending != null) {
			if (pending.getUrl().equals(url)) {
				// already loading this URL for this view
				return;
			}
			pending.cancel();
			mPending.remove(view);
		}
		// A null or empty url stops here, after any older load has been cancelled, and leaves the
		// view's current image as it is.
		if (url == null || url.isEmpty()) {
			return;
		}
		Bitmap cached = ApplicationContextProvider.mBitmapLruCache.get(url);
		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}
		// One object serves as both success and error listener. It learns its request afterwards,
		// because the request needs the listener first, and mRequest is set before add so no
		// callback finds it null.
		BitmapListener listener = new BitmapListener(view);
		// A maximum width and height of zero make ImageRequest decode at full size.
		ImageRequest request = new ImageRequest(url, listener, 0, 0, ImageView.ScaleType.CENTER_INSIDE,
				isIcon ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565, listener);
		listener.mRequest = request;
		mPending.put(view, request);
		ApplicationContextProvider.getImageRequestQueue().add(request);
	}

	/**
	 * Drops the view's pending load of the given URL, e.g. when the view goes away.
	 */
	public void removeImageView(ImageView view, String url) {
		Request<Bitmap> pending = mPending.get(view);
		// A call for an older URL leaves a newer load for the same view running.
		if (pending != null && pending.getUrl().equals(url)) {
			pending.cancel();
			mPending.remove(view);
		}
	}

	private class BitmapListener implements Response.Listener<Bitmap>, Response.ErrorListener {
		private final ImageView mView;
		private Request<Bitmap> mRequest;

		BitmapListener(ImageView view) {
			mView = view;
		}

		@Override
		public void onResponse(Bitmap bitmap) {
			// The bitmap is cached even when the view has moved on, so a later request for the
			// same URL is served at once.
			ApplicationContextProvider.mBitmapLruCache.put(mRequest.getUrl(), bitmap);
			// Only the view's latest request may set its image.
			if (mPending.get(mView) == mRequest) {
				mPending.remove(mView);
				mView.setImageBitmap(bitmap);
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			Log.w(TAG, "Image not loaded: " + mRequest.getUrl() + " " + error);
			// On failure only the bookkeeping changes; the view keeps whatever it showed.
			if (mPending.get(mView) == mRequest) {
				mPending.remove(mView);
			}
		}
	}
}
