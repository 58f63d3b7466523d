/*
 * Robolectric tests of the application's start-up and event tracking. The first test checks that
 * the static URLs and the storage root are in place once the test application exists; they come
 * from resources and the app's external files directory. The second sends events through
 * trackEvent and reads back the tracker's last hit.
 */
package de.lorvitro.android.ics.app;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.galdetec.download.utils.StorageUtils;
import com.google.analytics.tracking.android.EasyTracker;

import de.lorvitro.android.ics.R;
import de.lorvitro.android.ics.activities.filmplayer.AdConfLoader;
import de.lorvitro.android.ics.model.Category;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationContextProviderTest {

	@Test
	public void startPushesUrlsAndStorageRoot() {
		Application app = RuntimeEnvironment.getApplication();
		assertEquals(app.getString(R.string.conf_url), AdConfLoader.CONF_URL);
		assertEquals(app.getString(R.string.cat_pic_url), Category.IMG_BASE_URL);
		// The storage root is the external files path with a trailing slash, so file names can be
		// appended to it directly.
		assertEquals(app.getExternalFilesDir(null).getAbsolutePath() + "/", StorageUtils.FILE_ROOT);
	}

	@Test
	public void trackEventSendsTheEventWithItsInfoInTheLabel() {
		EasyTracker tracker = EasyTracker.getInstance(RuntimeEnvironment.getApplication());
		ApplicationContextProvider.trackEvent(TrackingEvent.INFO_FILM_STARTED, "42");
		Map<String, String> hit = tracker.getLastHit();
		assertEquals("Info", hit.get("category"));
		assertEquals("Play film", hit.get("action"));
		assertEquals("Film started, INFO: 42", hit.get("label"));
		assertEquals("4010", hit.get("value"));
		// With empty or null info, the label is the bare event text without the ", INFO: " suffix.
		ApplicationContextProvider.trackEvent(TrackingEvent.INFO_FILM_STARTED, "");
		assertEquals("Film started", tracker.getLastHit().get("label"));
		ApplicationContextProvider.trackEvent(TrackingEvent.ERROR_AD_CONF_NULL, null);
		assertEquals("The ad configuration is null.", tracker.getLastHit().get("label"));
	}
}
