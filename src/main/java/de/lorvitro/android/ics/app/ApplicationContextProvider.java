/*
 * Sets up process-wide state at startup and exposes it through static accessors. That state covers
 * Volley request queues, an image loader, a bitmap cache, the private preferences file, and
 * configuration URLs pushed into other classes' static fields. The class also builds the cast
 * manager lazily and sends analytics events. It fetches a link's like count, parses the XML reply
 * and passes the count to the listeners registered for that link. The static accessors depend on
 * onCreate having run first, because the fields they read start out null.
 */
package de.lorvitro.android.ics.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.google.sample.castcompanionlibrary.utils.Utils;
import com.galdetec.download.utils.StorageUtils;

import de.lorvitro.android.ics.R;
import de.lorvitro.android.ics.activities.filmplayer.AdConfLoader;
import de.lorvitro.android.ics.commons.cache.BitmapLruCache;
import de.lorvitro.android.ics.model.Category;
import de.lorvitro.android.ics.utils.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ApplicationContextProvider extends Application {

	public static final String TAG = ApplicationContextProvider.class
			.getSimpleName();

	// Settings keys
	public static final String LORVITRO_PREFS = "LorvitroPrefs";
	public static final String PREF_LAST_SHARE_ID = "lastShare";
	public static final String PREF_SHARE_FILM = "shareWatch";
	public static final String PREF_HD_FILM = "hdWatch";
	public static final String PROP_LOCATION_INVALID = "locationInvalid";

	// Volume increment for changing volume
	public static final double VOLUME_INCREMENT = 0.05d;

	private static Context mAppContext;

	private static RequestQueue mImageRequestQueue;

	private static ImageLoader mImageLoader;

	private static RequestQueue mRequestQueue;

	private static Context mContext;

	/**
	 * Backing store for the get and put app setting helpers; it is null until onCreate opens it.
	 */
	private static SharedPreferences mSettings;

	private VideoCastManager mCastMgr = null;
	// chrome cast
	public static String APPLICATION_ID;

	@SuppressWarnings("unused")
	@Override
	public void onCreate() {
		super.onCreate();

		mBitmapLruCache = new BitmapLruCache();

		AdConfLoader.CONF_URL = getString(R.string.conf_url);
		Category.IMG_BASE_URL = getString(R.string.cat_pic_url);
		// getExternalFilesDir returns null when shared storage is unavailable, so
		// ext.getAbsolutePath() throws and the catch falls back to the internal files directory.
		// Both roots end with a slash so callers can append file names directly.
		try {
			File ext=getExternalFilesDir(null);
			StorageUtils.SDCARD_ROOT = ext.getAbsolutePath() + "/";
			StorageUtils.FILE_ROOT = StorageUtils.SDCARD_ROOT;
		}
		catch(Exception e) {
			Log.e(TAG, "Can't get external dir");
			try {
				File ext=getFilesDir();
				StorageUtils.SDCARD_ROOT = ext.getAbsolutePath() + "/";
				StorageUtils.FILE_ROOT = StorageUtils.SDCARD_ROOT;
			}
			catch(Exception ex) {
				Log.e(TAG, "Can't get internal dir");
			}
			
		}
		
		Log.d("path", StorageUtils.FILE_ROOT);

		// mContext must be assigned before the queues below are built, because they take their
		// context from getContext(), which returns this field.
		mContext = getApplicationContext();

		// Images and other loads use separate queues, so image downloads are not queued behind
		// data requests.
		mImageRequestQueue = Volley.newRequestQueue(getContext());
		mImageLoader = new ImageLoader(this);

		mRequestQueue = Volley.newRequestQueue(getContext());

		mSettings = this.getSharedPreferences(LORVITRO_PREFS, MODE_PRIVATE);

		mAppContext = getApplicationContext();
		
		
		APPLICATION_ID=getString(R.string.chrome_id);
		
		// Stores the volume step under the cast library's own preference key.
		Utils.saveFloatToPreference(getApplicationContext(), "volume-increment",
				(float) VOLUME_INCREMENT);
		
		
	}

	public static BitmapLruCache mBitmapLruCache;

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Creates the cast manager on the first call and reuses it afterwards. Each call rebinds it to
	 * this application and rereads the "termination_policy" preference. Stop-on-disconnect is on
	 * only when the stored value is exactly "1"; a missing or any other value turns it off.
	 */
	public VideoCastManager getCastManager() {
		if (null == mCastMgr) {
			mCastMgr = VideoCastManager.initialize(this,
					APPLICATION_ID, null, null);
			mCastMgr.enableFeatures(7);
		}
		mCastMgr.setContext(this);
		String destroyOnExitStr = Utils.getStringFromPreference(
				this, "termination_policy");
		mCastMgr.setStopOnDisconnect(destroyOnExitStr != null && "1".equals(destroyOnExitStr));

		return mCastMgr;
	}

	public static Context getContext() {
		return mContext;
	}

	/**
	 * Returns the request queue used by Android Volley for loading data.
	 * 
	 * @return RequestQueue
	 */
	public static RequestQueue getLoaderRequestQueue() {
		return mRequestQueue;
	}

	/**
	 * Returns the image loader.
	 */
	public static ImageLoader getImageLoader() {
		return mImageLoader;
	}

	/**
	 * Returns the request queue used by Android Volley for downloading raw
	 * images.
	 * 
	 * @return RequestQueue
	 */
	public static RequestQueue getImageRequestQueue() {
		return mImageRequestQueue;
	}

	/**
	 * Tracks an event to the backend.
	 * 
	 * @param trackingEvent
	 *            tracking descriptor.
	 * @param info
	 *            optional extra information appended to the label.
	 */
	public static void trackEvent(TrackingEvent trackingEvent, String info) {
		String category = trackingEvent.getCategory();
		String action = trackingEvent.getAction();
		String label = trackingEvent.getLabel();
		long value = trackingEvent.getValue();
		
		// Example: the label "Film started" with info "abc" becomes "Film started, INFO: abc".
		// Null or empty info leaves the label unchanged.
		if (null != info && !info.isEmpty()) {
			label = label + ", INFO: " + info;
		}

		EasyTracker easyTracker = EasyTracker.getInstance(ApplicationContextProvider.getContext());
		if (null != easyTracker) {
			easyTracker.send(MapBuilder.createEvent(
					category, 
					action, 
					label, 
					value).build());
		}
	}

	/**
	 * Puts a boolean value into the global preferences.
	 * 
	 * @param key
	 * @param value
	 */
	public static void putBooleanAppSetting(String key, boolean value) {
		// commit() writes synchronously, so the value is stored by the time the call returns.
		SharedPreferences.Editor editor = mSettings.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public static void putStringAppSetting(String key, String value) {
		SharedPreferences.Editor editor = mSettings.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public static boolean getBooleanAppSetting(String key, boolean standard) {
		return mSettings.getBoolean(key, standard);
	}

	public static String getStringAppSetting(String key, String standard) {
		return mSettings.getString(key, standard);
	}

	/**
	 * Updates the like count.
	 * 
	 * @param link
	 */
	public static void updateLikeCount(String link) {

		// The link is URL-encoded and wrapped in %22 quotes inside a query string that is already
		// escaped, and the whole query is appended to the fql_url resource.
		try {
			String url = getContext().getString(R.string.fql_url) +
						"select%20%20url,like_count%20from%20link_stat%20" +
						"where%20url%20=%20%22" + URLEncoder.encode(link, "utf-8") + "%22";
			
			// Volley keys GET responses by URL. Fully expiring this entry makes the request fetch
			// a fresh count instead of reusing a cached one.
			getLoaderRequestQueue().getCache().invalidate(url, true);
			
			StringRequest likeCountRequest = new StringRequest(
					url,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							String likeCount;
							try {
								// Listeners are notified even when parsing finds no count; they
								// then receive null as likeCount.
								likeCount = parseFacebookLikeResponse(response);
								onFacebookLikeCountUpdate(link, likeCount);
							} catch (XmlPullParserException e) {
								Log.w(TAG, "error on parsing fb input", e);
							} catch (IOException e) {
								Log.w(TAG, "error on parsing fb input", e);
							}
						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Log.w(TAG, "Error: " + error);
						}
					});
			getLoaderRequestQueue().add(likeCountRequest);
		} catch (UnsupportedEncodingException e1) {
			Log.e(TAG, "Unsupported encoding for link " + link);
		}

	}

	/**
	 * Walks the pull-parser events until the first like_count start tag and returns the text that
	 * directly follows it. Returns null when no like_count element exists or it has no text, for
	 * example an empty <like_count/>.
	 */
	private static String parseFacebookLikeResponse(String response) throws XmlPullParserException, IOException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();

		xpp.setInput( new StringReader ( response ) );
		String likeCount = null;

		int eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if(eventType == XmlPullParser.START_TAG && "like_count".equals(xpp.getName())) {
				// next() has already advanced the parser. If the element is empty, the loop's own
				// next() moves on past the END_TAG.
				if (xpp.next() == XmlPullParser.TEXT) {
					likeCount = xpp.getText();
					Log.d(TAG, "Likecount " + likeCount);
					break;
				}
			}
			eventType = xpp.next();
		}
		return likeCount;	
	}
	
	// Like count listeners, kept per link.
	private static final Map<String, List<FacebookListener>> mFacebookListeners = new HashMap<String, List<FacebookListener>>();

	/**
	 * Iterates over a copy, so a listener may add or remove itself inside onLikeUpdate without a
	 * ConcurrentModificationException. Links with no registered listeners are skipped.
	 */
	private static void onFacebookLikeCountUpdate(String key, String likeCount) {
		List<FacebookListener> listeners = mFacebookListeners.get(key);
		if (listeners != null) {
			for (FacebookListener listener : new ArrayList<FacebookListener>(listeners)) {
				listener.onLikeUpdate(key, likeCount);
			}
		}
	}

	/**
	 * The same listener may be added more than once for a link and is then notified once per
	 * registration. Each link's list is created on first use and stays in the map even after it
	 * becomes empty.
	 */
	public static void addFacebookListener(String link,
			FacebookListener listener) {
		if (!mFacebookListeners.containsKey(link)) {
			mFacebookListeners.put(link, new ArrayList<FacebookListener>());
		}
		mFacebookListeners.get(link).add(listener);
	}

	public static void removeFacebookListener(String link,
			FacebookListener listener) {
		List<FacebookListener> listeners = mFacebookListeners.get(link);
		if (listeners != null) {
			// List.remove drops only the first matching registration, so a listener added twice
			// stays registered once.
			listeners.remove(listener);
		}
	}

}
