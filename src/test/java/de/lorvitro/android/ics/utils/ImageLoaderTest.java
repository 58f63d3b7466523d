/*
 * Checks that a reused ImageView ends up showing the image of the URL it was given last. It first
 * asks for an image the backend must serve, then for one already in the LRU bitmap cache. The test
 * waits until the older URL's request has finished, so a late result from that request would have
 * had its chance to overwrite the view.
 */
package de.lorvitro.android.ics.utils;

import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.android.volley.RequestQueue;

import de.lorvitro.android.ics.Host;
import de.lorvitro.android.ics.app.ApplicationContextProvider;
import de.lorvitro.android.ics.model.Category;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

	@Test
	public void aReusedViewKeepsTheImageOfItsNewestUrl() {
		Backend.start();
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		String older = Category.IMG_BASE_URL + "11.png";
		String newest = Category.IMG_BASE_URL + "12.png";
		Bitmap newestImage = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		// Putting the newest image in the cache first means only the older URL needs a request.
		ApplicationContextProvider.mBitmapLruCache.put(newest, newestImage);
		AtomicBoolean olderDone = new AtomicBoolean();
		// compareAndSet(false, match) turns the flag on only when the older URL's request
		// finishes, and never turns it off again.
		RequestQueue.RequestFinishedListener<Object> listener = request -> olderDone.compareAndSet(false, older.equals(request.getUrl()));
		RequestQueue queue = ApplicationContextProvider.getImageRequestQueue();
		queue.addRequestFinishedListener(listener);
		try {
			// the view asks for an image from the backend, then (reused) for one already cached
			ApplicationContextProvider.getImageLoader().DisplayImage(older, view, true);
			ApplicationContextProvider.getImageLoader().DisplayImage(newest, view, true);
			Host.waitFor(olderDone::get);
			assertSame(newestImage, ((BitmapDrawable) view.getDrawable()).getBitmap());
		} finally {
			// The listener is removed so the shared request queue does not keep it for later
			// tests.
			queue.removeRequestFinishedListener(listener);
		}
	}
}
