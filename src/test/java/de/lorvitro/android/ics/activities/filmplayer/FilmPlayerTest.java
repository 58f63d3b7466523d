/*
 * Drives FilmPlayerActivity through pre-rolls, film and post-roll against the test backend. Engine
 * plays the media behind the player's VideoView and advances Robolectric's clock in 100 ms steps.
 * The tests check the order of played URLs, the tracking pixel counts per ad and event, stream
 * fallbacks on errors, configuration failures and stalls, a restore after process death through a
 * parcelled Bundle, and that leaving ends the loads and the poll thread. setUp resets static
 * player state; tests that need another configuration assign AdConfLoader.CONF_URL. Every
 * controller created through start is destroyed in tearDown.
 */
package de.lorvitro.android.ics.activities.filmplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.VideoView;

import com.facebook.Session;
import com.sun.net.httpserver.HttpServer;

import de.lorvitro.android.ics.Host;
import de.lorvitro.android.ics.R;
import de.lorvitro.android.ics.activities.categories.FacebookTest;
import de.lorvitro.android.ics.activities.categories.MainActivity;
import de.lorvitro.android.ics.activities.filmdetail.FilmDetailFragment;
import de.lorvitro.android.ics.app.ApplicationContextProvider;
import de.lorvitro.android.ics.model.Film;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class FilmPlayerTest {

	/**
	 * The order fixes the layout of the counts: pixels() stores ad a's event e at index a * 6 + e,
	 * so spot-bahn's midpoint is 1 * 6 + 3 = 9.
	 */
	private static final String[] EVENTS = {"impression", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete"};

	/**
	 * A film built directly for the tests that start the player without going through a detail;
	 * OSTENDE_HLS is the stream URL it is expected to play.
	 */
	private static final Film OSTENDE = new Film(103, "Sommer in Ostende", "", "drama", "sommer-in-ostende", "6", "2019", "3",
			"", "6,8", "", "", "", "", "", "sommer-in-ostende", "");
	private static final String OSTENDE_HLS = Backend.BASE + "/hls/sommer-in-ostende.mp4/master.m3u8";

	/**
	 * Holds every controller created through start, plus the restored one, so tearDown can destroy
	 * them.
	 */
	private final List<ActivityController<?>> mStarted = new ArrayList<>();

	@Before
	public void setUp() {
		Backend.start();
		Session.resetForTest();
		FilmPlayerFragment.downloadAd = false;
		FilmDetailFragment.mLocation = FilmDetailFragment.PlaybackLocation.LOCAL;
	}

	@After
	public void tearDown() {
		// Ends the players' polling threads.
		for (ActivityController<?> c : mStarted) {
			c.pause().stop().destroy();
		}
	}

	/** Home row → detail → play: both pre-rolls, the film, the post-roll, pixels, ad tap, share after 20 s, undo. */
	@Test
	public void playsChainedPreRollsFilmAndPostRoll() {
		MainActivity main = Host.startMain().get();
		Session.openForTest(Collections.<String>emptyList()); // signed in; publish_actions is asked for when sharing
		FilmDetailFragment detail = FacebookTest.openFromHomeRow(main, "Der stille Fluss");
		detail.getView().findViewById(R.id.film_thumb_overlay).performClick();
		Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals(FilmPlayerActivity.class.getName(), play.getComponent().getClassName());
		// Pixel counts before playing; later checks compare differences, so hits left by earlier
		// tests do not count.
		int[] before = pixels();

		FilmPlayerActivity player = start(play);
		Engine engine = new Engine(player);
		// Waits until the first pre-roll is running before touching the view.
		engine.playUntil(() -> engine.played.size() == 1 && FilmPlayerFragment.mPlayerState == FilmPlayerFragment.STATE_PRE_ROLL_STARTED);
		// A touch on the video during an ad opens that ad's click URL as ACTION_VIEW.
		engine.view().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		Intent click = shadowOf(player).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, click.getAction());
		assertEquals(Backend.BASE + "/click/spot-kaffee", click.getDataString());

		// lastShare is still empty at 19 s of film and set by the end, which brackets the 20 s
		// share point.
		engine.playUntil(() -> FilmPlayerFragment.mPlayerState == FilmPlayerFragment.STATE_FILM_STARTED
				&& engine.view().getCurrentPosition() >= 19000);
		assertEquals("", ApplicationContextProvider.getStringAppSetting("lastShare", ""));
		engine.playUntil(() -> FilmPlayerFragment.mPlayerState == FilmPlayerFragment.STATE_POST_ROLL_COMPLETED);
		// Order: both pre-rolls, the film's HLS stream, then the post-roll.
		assertEquals(Arrays.asList(Backend.BASE + "/media/spot-kaffee.mp4", Backend.BASE + "/media/spot-bahn.mp4",
				Backend.BASE + "/hls/der-stille-fluss.mp4/master.m3u8", Backend.BASE + "/media/spot-buch.mp4"), engine.played);
		assertNotEquals("", ApplicationContextProvider.getStringAppSetting("lastShare", ""));

		// Each ad's impression, start, quartiles and complete once.
		int[] expected = {1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
		// Pixels arrive asynchronously, so the test waits until the totals match before comparing
		// each index; index 5 is always 0, because pixels() never counts it.
		Host.waitFor(() -> sum(delta(before)) >= sum(expected));
		assertEquals(Arrays.toString(expected), Arrays.toString(delta(before)));

		player.onBackPressed();
		assertTrue(player.isFinishing());
		// The detail's last-share button withdraws the share: a toast confirms it and lastShare is
		// empty again.
		detail.getView().findViewById(R.id.fbLastShare).performClick();
		Host.waitFor(() -> main.getString(R.string.taken_back_last_share).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", ApplicationContextProvider.getStringAppSetting("lastShare", ""));
	}

	/** Errors: an ad's goes on to the film; the film's go 0 → 4 → 2 (HD wanted) → 3 → alert; without HD 4 → 3. */
	@Test
	public void mediaErrorsFallBackThroughStreamTypes() {
		// The file name ends in -HD, and every URL below is built from it by adding a prefix and a
		// suffix.
		Film hd = new Film(102, "Nebel über Hamburg", "", "krimi-thriller", "nebel-ueber-hamburg", "12", "2021", "4",
				"", "7,1", "", "", "", "", "", "nebel-ueber-hamburg-HD", "");
		String ad = Backend.BASE + "/media/spot-kaffee.mp4";
		String hls = Backend.BASE + "/hls/nebel-ueber-hamburg-HD";
		String mp4 = Backend.BASE + "/media/nebel-ueber-hamburg-HD";
		// The broken ad leads straight to the film, which then tries HLS, HLS low, MP4 and MP4
		// low, each breaking 1 s in, before the error alert appears.
		assertEquals(Arrays.asList(ad, hls + ".mp4/master.m3u8", hls + "_low.mp4/master.m3u8", mp4 + ".mp4", mp4 + "_low.mp4"),
				playBroken(hd));
		// Falling back from the HD stream shows the non-HD toast.
		assertTrue(ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.filmplayer_non_hd)));

		// With hdWatch off the film starts on the low HLS stream and falls back only to the low
		// MP4.
		ApplicationContextProvider.putBooleanAppSetting("hdWatch", false);
		assertEquals(Arrays.asList(ad, hls + "_low.mp4/master.m3u8", mp4 + "_low.mp4"), playBroken(hd));
	}

	/** A configuration the backend does not have: alert, nothing played, OK closes the player. */
	@Test
	public void failedConfLoadAlertsAndCloses() {
		// missing.json is not served, so the configuration load fails before any medium is set.
		AdConfLoader.CONF_URL = Backend.BASE + "/adconf/missing.json";
		FilmPlayerActivity player = start(playIntent(OSTENDE));
		Host.waitFor(() -> alertWith(R.string.loading_error_msg));
		// The VideoView never received a URI.
		assertNull(shadowOf((VideoView) player.findViewById(R.id.video_player)).getVideoURIString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertTrue(player.isFinishing());
	}

	/** Pre-rolls that cannot go on: a successor the configuration lacks, an ad only in Flash. The film plays, polled. */
	@Test
	public void filmFollowsPreRollsThatCannotGoOn() {
		// In unfilled.json the first pre-roll names a successor the configuration lacks, so the
		// film's stream follows spot-kaffee.
		AdConfLoader.CONF_URL = Backend.BASE + "/adconf/unfilled.json";
		Engine engine = new Engine(start(playIntent(OSTENDE)));
		engine.playUntil(() -> FilmPlayerFragment.mPlayerState == FilmPlayerFragment.STATE_FILM_STARTED);
		assertEquals(Arrays.asList(Backend.BASE + "/media/spot-kaffee.mp4", OSTENDE_HLS), engine.played);

		AdConfLoader.CONF_URL = Backend.BASE + "/adconf/flash.json";
		Engine flash = new Engine(start(playIntent(OSTENDE)));
		// With only a Flash ad nothing plays before the film. Progress is read from the fragment's
		// private mCurrentPosition by reflection, and the run stops once it reaches 3000 ms.
		flash.playUntil(() -> Engine.<Long>field(flash.fragment(), "mCurrentPosition") >= 3000);
		assertEquals(Arrays.asList(OSTENDE_HLS), flash.played);
	}

	/**
	 * Home during the first pre-roll keeps the chain. The process ends during the film (its state goes
	 * through a parcel): the film goes on from the configuration's streamer, then the post-roll, whose
	 * error ends the sequence.
	 */
	@Test
	public void playerGoesOnAfterLeavingAndRestore() {
		ActivityController<FilmPlayerActivity> c = Robolectric.buildActivity(FilmPlayerActivity.class, playIntent(OSTENDE)).setup();
		Engine engine = new Engine(c.get());
		engine.playUntil(() -> FilmPlayerFragment.mPlayerState == FilmPlayerFragment.STATE_PRE_ROLL_STARTED);
		// Home and back on the same activity: pause, save, stop, start, resume; the chain must
		// then go on to the second pre-roll.
		c.pause().saveInstanceState(new Bundle()).stop().start().resume();
		engine.playUntil(() -> FilmPlayerFragment.mPlayerState == FilmPlayerFragment.STATE_FILM_STARTED
				&& engine.view().getCurrentPosition() >= 5000);
		// Index 1 shows that the second pre-roll followed the interruption.
		assertEquals(Backend.BASE + "/media/spot-bahn.mp4", engine.played.get(1));

		Bundle saved = new Bundle();
		// The state is saved, then the activity is destroyed, as when the process ends.
		c.pause().saveInstanceState(saved).stop().destroy();
		engine.mPlayer.release(); // the device's player ends with the process
		// Writing the Bundle to a Parcel and reading it back leaves only what was parcelled, so
		// the restore sees no live objects from the old activity.
		Parcel parcel = Parcel.obtain();
		parcel.writeBundle(saved);
		parcel.setDataPosition(0);
		ActivityController<FilmPlayerActivity> again = Robolectric.buildActivity(FilmPlayerActivity.class, playIntent(OSTENDE))
				.setup(parcel.readBundle(getClass().getClassLoader()));
		mStarted.add(again);
		Engine restored = new Engine(again.get());
		// Only the post-roll breaks; every other URL is served as usual.
		restored.media = url -> url.endsWith("spot-buch.mp4") ? broken(url) : Engine.served(url);
		// Either end state stops the run; a third URL would mean playback went on after the
		// post-roll's error.
		restored.playUntil(() -> FilmPlayerFragment.mPlayerState == FilmPlayerFragment.STATE_POST_ROLL_COMPLETED
				|| restored.played.size() > 2);
		// The restored player resumes the film, not the ads, and then reaches the post-roll.
		assertEquals(Arrays.asList(OSTENDE_HLS, Backend.BASE + "/media/spot-buch.mp4"), restored.played);
	}

	/** Leaving while the configuration loads: the load ends without calling back, and the poll thread ends. */
	@Test
	public void leavingWhileConfLoadsEndsLoadAndPolling() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		// /hold blocks until release is counted down, which keeps the configuration load in flight
		// while the activity is destroyed.
		HttpServer ads = adServer(release);
		try {
			AdConfLoader.CONF_URL = base(ads) + "/hold";
			ActivityController<FilmPlayerActivity> c = Robolectric.buildActivity(FilmPlayerActivity.class, playIntent(OSTENDE)).setup();
			FilmPlayerFragment fragment = new Engine(c.get()).fragment();
			AdConfLoader loader = Engine.field(fragment, "mConfLoader");
			HandlerThread poll = Engine.field(fragment, "mHThread");
			c.pause().stop().destroy();
			// Releasing the held request only after destroy lets the load run to FINISHED while
			// its fragment is already gone.
			release.countDown();
			Host.waitFor(() -> loader.getStatus() == AsyncTask.Status.FINISHED);
			// Waits up to 5 s for the poll thread to end on its own.
			poll.join(5000);
			assertFalse(poll.isAlive());
		} finally {
			// Counted down again in case the test failed before its own countDown, so no handler
			// thread is left waiting; a second countDown has no effect.
			release.countDown();
			ads.stop(0);
		}
	}

	/** An ad server that takes the request and never answers: the configuration and the VAST loads give up. */
	@Test
	public void stalledAdServerTimesOut() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		HttpServer ads = adServer(release);
		try {
			// Two loaders run on the thread pool: conf asks /hold directly, and vast asks /conf,
			// whose pre-roll VAST tag points at /hold.
			AdConfLoader conf = new AdConfLoader();
			conf.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base(ads) + "/hold");
			AdConfLoader vast = new AdConfLoader();
			vast.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base(ads) + "/conf");
			// Both must return within 30 s while /hold stays unreleased: the held configuration
			// gives null, and the other gives a configuration whose pre-roll has no media files.
			assertNull(conf.get(30, TimeUnit.SECONDS));
			assertTrue(vast.get(30, TimeUnit.SECONDS).getVastForPosition("pre-roll").mediafiles.isEmpty());
		} finally {
			release.countDown();
			ads.stop(0);
		}
	}

	/** One tracking loader with three pixels of one host, each answered with a body: all are sent. */
	@Test
	@SuppressWarnings("unchecked")
	public void trackingLoaderSendsEveryPixelOfAList() throws Exception {
		String pixel = "/pixel/spot-speicher/";
		// Hits are counted before and after, so earlier requests to this path do not count.
		int before = Backend.hits(pixel);
		TrackingGifLoader loader = new TrackingGifLoader();
		String base = Backend.BASE + pixel;
		loader.execute(Arrays.asList(base + "start", base + "firstQuartile", base + "midpoint"));
		// The loader's result must be true, and the backend must have received all three pixels.
		assertTrue(loader.get(10, TimeUnit.SECONDS));
		assertEquals(before + 3, Backend.hits(pixel));
	}

	// --- helpers ---

	/** An ad server on a free port: /conf names /hold as the pre-roll's VAST; /hold answers 404 once released. */
	private static HttpServer adServer(CountDownLatch release) throws IOException {
		// Port 0 takes a free port; a backlog of 0 uses the system default.
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/conf", ex -> {
			// Empty streamer and html5server; the only schedule entry is a pre-roll whose VAST tag
			// is this server's /hold.
			byte[] b = ("{\"streamer\":\"\",\"plugins\":{\"simpleVideo\":{\"html5server\":\"\"},\"ova-jw\":{\"ads\":{\"schedule\":"
					+ "[{\"position\":\"pre-roll\",\"server\":{\"tag\":\"" + base(s) + "/hold\"}}]}}}}").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		s.createContext("/hold", ex -> {
			try {
				release.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// A length of -1 sends the 404 with no body.
			ex.sendResponseHeaders(404, -1);
			ex.close();
		});
		// A cached pool, so a request blocked in /hold does not hold up /conf or later requests.
		s.setExecutor(Executors.newCachedThreadPool());
		s.start();
		return s;
	}

	private static String base(HttpServer s) {
		return "http://127.0.0.1:" + s.getAddress().getPort();
	}

	private FilmPlayerActivity start(Intent intent) {
		ActivityController<FilmPlayerActivity> c = Robolectric.buildActivity(FilmPlayerActivity.class, intent).setup();
		mStarted.add(c);
		return c.get();
	}

	private static Intent playIntent(Film film) {
		// The cast picks the Parcelable overload of putExtra; SHARE is false in every run started
		// this way.
		return new Intent(RuntimeEnvironment.getApplication(), FilmPlayerActivity.class).putExtra("film_object", (Parcelable) film)
				.putExtra("SHARE", false);
	}

	/** Plays the film where every medium breaks after 1 s; returns the URLs tried until the alert, then confirms it. */
	private List<String> playBroken(Film film) {
		Engine engine = new Engine(start(playIntent(film)));
		engine.media = FilmPlayerTest::broken;
		// Runs until the video error alert that follows the last fallback; confirming it must
		// finish the activity.
		engine.playUntil(() -> alertWith(R.string.video_error_msg));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertTrue(engine.activity.isFinishing());
		return engine.played;
	}

	/** What the backend serves for url, breaking 1 s in. */
	private static MediaInfo broken(String url) {
		MediaInfo info = Engine.served(url);
		// Unserved URLs stay null, and sync turns them into a failing data source; served ones get
		// an IO error scheduled 1000 ms into playback.
		if (info != null) {
			info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		}
		return info;
	}

	private static boolean alertWith(int message) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Looks only at the latest dialog and only while it is showing; String.valueOf turns a
		// null message into a string that never matches.
		return d != null && d.isShowing()
				&& RuntimeEnvironment.getApplication().getString(message).equals(String.valueOf(shadowOf(d).getMessage()));
	}

	/**
	 * Pixel requests per ad (kaffee, bahn, buch) and event so far. The first ad's "complete" is left
	 * out (kept 0): the chain goes on to the next ad without sending it.
	 */
	private static int[] pixels() {
		// 3 ads × 6 events.
		int[] n = new int[18];
		String[] ads = {"spot-kaffee", "spot-bahn", "spot-buch"};
		for (int a = 0; a < 3; a++) {
			for (int e = 0; e < EVENTS.length; e++) {
				n[a * 6 + e] = a * 6 + e == 5 ? 0 : Backend.hits("/pixel/" + ads[a] + "/" + EVENTS[e]);
			}
		}
		return n;
	}

	private static int[] delta(int[] before) {
		int[] now = pixels();
		for (int i = 0; i < now.length; i++) {
			now[i] -= before[i];
		}
		return now;
	}

	private static int sum(int[] a) {
		return Arrays.stream(a).sum();
	}

	/**
	 * The device's media player behind the player's VideoView (whose Robolectric shadow only records
	 * calls): a ShadowMediaPlayer per URL the view is given, playing what the backend serves on the
	 * clock and reporting back to the view's listeners and position. The clock moves in steps; in
	 * each, the poll thread runs before the main thread, so their order is fixed.
	 */
	static final class Engine {
		/**
		 * Each playUntil step advances the clock by this many milliseconds, so positions move in
		 * 100 ms steps.
		 */
		private static final long STEP = 100;

		final Activity activity;
		final List<String> played = new ArrayList<>();
		/**
		 * Supplies the MediaInfo for each URL the view receives; tests swap it to make media
		 * break.
		 */
		Function<String, MediaInfo> media = Engine::served;
		private VideoView mView;
		private MediaPlayer mPlayer;
		/**
		 * Whether mPlayer has been started for the current medium; reset for each new URL.
		 */
		private boolean mStarted;

		Engine(Activity activity) {
			this.activity = activity;
		}

		/** Ads are 10 s, films 30 s; null when the backend does not serve the URL. */
		static MediaInfo served(String url) {
			try {
				HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
				c.setRequestMethod("HEAD");
				// A HEAD request asks the backend without fetching the body; only a 200 gives
				// media, lasting 10000 ms for /media/spot- URLs and 30000 ms otherwise, with no
				// preparation delay.
				return c.getResponseCode() == 200 ? new MediaInfo(url.contains("/media/spot-") ? 10000 : 30000, 0) : null;
			} catch (IOException e) {
				return null;
			}
		}

		VideoView view() {
			return (VideoView) activity.findViewById(R.id.video_player);
		}

		void playUntil(BooleanSupplier cond) {
			// A limit of 180000 ms on the simulated clock; passing it fails with the URLs played
			// so far.
			long end = SystemClock.uptimeMillis() + 180000;
			// First waits, without moving the clock, until the player has set its first URL or the
			// condition already holds.
			Host.waitFor(() -> {
				sync();
				return played.size() > 0 || cond.getAsBoolean();
			});
			while (!cond.getAsBoolean()) {
				if (SystemClock.uptimeMillis() > end) {
					throw new AssertionError("not reached; played " + played);
				}
				// Within a step the poll thread's looper is idled before the main looper; the
				// thread is looked up anew each step, since the fragment may have none.
				ShadowSystemClock.advanceBy(Duration.ofMillis(STEP));
				HandlerThread poll = field(fragment(), "mHThread");
				if (poll != null) {
					shadowOf(poll.getLooper()).idle();
				}
				Host.idle();
				// sync after the idles picks up any new URL the step set and copies the player's
				// position into the view.
				sync();
			}
		}

		private FilmPlayerFragment fragment() {
			return (FilmPlayerFragment) activity.getFragmentManager().findFragmentByTag("playerfragment");
		}

		private void sync() {
			VideoView v = view();
			if (v == null) {
				return;
			}
			ShadowVideoView sv = shadowOf(v);
			String uri = sv.getVideoURIString();
			// A new medium is either a different VideoView (as after a restore) or a URI other
			// than the last one played; the same URI on the same view is the medium already
			// playing.
			if (uri != null && (v != mView || !uri.equals(played.get(played.size() - 1)))) {
				mView = v;
				mStarted = false;
				v.seekTo(0); // a VideoView reports 0 until its new media is prepared
				played.add(uri);
				mPlayer = new MediaPlayer();
				// The view's listeners are attached to the new player, so its prepared, completion
				// and error callbacks reach the player fragment as they would from a real
				// VideoView.
				mPlayer.setOnPreparedListener(sv.getOnPreparedListener());
				mPlayer.setOnCompletionListener(sv.getOnCompletionListener());
				mPlayer.setOnErrorListener(sv.getOnErrorListener());
				MediaInfo info = media.apply(uri);
				// An unserved URL is registered to throw on setDataSource; the catch below then
				// reports an IO error to the view's error listener.
				if (info == null) {
					ShadowMediaPlayer.addException(DataSource.toDataSource(uri), new IOException("not served"));
				} else {
					ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), info);
				}
				try {
					mPlayer.setDataSource(uri);
					// prepareAsync completes later as the clock and loopers move, and then calls
					// the view's prepared listener.
					mPlayer.prepareAsync();
				} catch (IOException e) {
					sv.getOnErrorListener().onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
					return;
				}
			}
			if (mPlayer == null || v != mView) {
				return;
			}
			ShadowMediaPlayer.State state = shadowOf(mPlayer).getState();
			// The player is started only after it is prepared and the view has been told to start;
			// after that, each step copies the player's position into the view with seekTo, which
			// is how the view's getCurrentPosition advances.
			if (!mStarted && state == ShadowMediaPlayer.State.PREPARED && sv.getCurrentVideoState() == ShadowVideoView.START) {
				mPlayer.start();
				mStarted = true;
			} else if (state == ShadowMediaPlayer.State.STARTED) {
				v.seekTo(mPlayer.getCurrentPosition());
			}
		}

		@SuppressWarnings("unchecked")
		private static <T> T field(Object o, String name) {
			if (o == null) {
				// A null object gives null, so callers can look up fields on a fragment that is
				// already gone.
				return null;
			}
			try {
				// Only fields declared on the object's own class are found, not inherited ones; a
				// missing name fails the test.
				Field f = o.getClass().getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(o);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}
	}
}
