/*
 * Drives the started MainActivity under Robolectric and checks the home screen: the menu toggle,
 * the banner and category rows filled from the test backend, taps on the banner and on row items,
 * the toast and tracking hit after a failed home request, and the share chooser. A tap on the
 * banner or a row item replaces the content container with a FilmDetailFragment, which shownFilm
 * reads back through its film_object argument. The static helpers tap and shownFilm are also used
 * by NavigationTest. tap sends a down/up pair and then calls Host.idle so that posted click
 * handling has run before the caller asserts.
 */
package de.lorvitro.android.ics.activities.categories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.lorvitro.android.ics.Host;
import de.lorvitro.android.ics.R;
import de.lorvitro.android.ics.activities.filmdetail.FilmDetailFragment;
import de.lorvitro.android.ics.app.ApplicationContextProvider;
import de.lorvitro.android.ics.app.TrackingEvent;
import de.lorvitro.android.ics.model.Film;
import de.lorvitro.android.ics.ui.HorizontalListView;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

	/** A tap (down and up) at x, y of the view. */
	static void tap(View v, float x, float y) {
		// Both events share the down time t, and the up event is stamped 50 ms later, so the pair
		// is a short tap rather than a long press.
		long t = SystemClock.uptimeMillis();
		// x and y are in v's own coordinates, because dispatchTouchEvent takes them as they are;
		// callers tapping inside a scrolled row must subtract the scroll offset themselves.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Clicks are delivered through the main looper, so idling here lets callers assert on the
		// result as soon as tap returns.
		Host.idle();
	}

	static Film shownFilm(MainActivity main) {
		Fragment f = main.getFragmentManager().findFragmentById(R.id.content_container);
		// Gives null whenever the content is not a film detail (home or a film list), so a caller
		// reading .id fails with a NullPointerException if the tap opened no detail.
		return f instanceof FilmDetailFragment ? (Film) f.getArguments().getParcelable("film_object") : null;
	}

	@Test
	public void toggleImageShowsAndHidesTheMenuBehindHome() {
		MainActivity main = Host.startMain().get();
		View menu = main.findViewById(R.id.menu_container);
		View toggle = main.findViewById(R.id.toggle_image);
		// The menu container starts hidden, and each toggle click flips it, so two clicks bring
		// back the start state.
		assertFalse(menu.isShown());
		toggle.performClick();
		assertTrue(menu.isShown());
		toggle.performClick();
		assertFalse(menu.isShown());
	}

	/** At xhdpi (density 2) each row is 150 dp = 300 px high (scaled once). */
	@Test
	@Config(qualifiers = "xhdpi")
	public void homeShowsFeaturedBannerAndOneRowPerCategory() {
		MainActivity main = Host.startMain().get();
		ViewGroup rows = (ViewGroup) main.findViewById(R.id.films_container);
		// placeholder, then title and row per home category; "featured" goes to the banner instead
		assertEquals(5, rows.getChildCount());
		// Category k's title sits at child 1 + 2k and its row at 2 + 2k; for k = 1 the title is
		// child 3 and the row child 4, listing films 102, 104, 107 in that order.
		String[] titles = {"DRAMA", "KRIMI & THRILLER"};
		int[][] ids = {{101, 103, 106}, {102, 104, 107}};
		for (int k = 0; k < 2; k++) {
			assertEquals(titles[k], ((TextView) rows.getChildAt(1 + 2 * k).findViewById(R.id.category_label)).getText().toString());
			HorizontalListView row = (HorizontalListView) rows.getChildAt(2 + 2 * k);
			assertEquals(ids[k].length, row.getChildCount());
			// Compared in pixels: the layout param must hold the converted 300, so a raw 150 or a
			// twice-scaled 600 both fail.
			assertEquals(300, row.getLayoutParams().height);
			for (int i = 0; i < ids[k].length; i++) {
				assertEquals(ids[k][i], ((Film) row.getItemAtPosition(i)).id);
			}
		}
		// the first featured film with a banner image; its image arrives through the ImageLoader
		ImageView banner = (ImageView) main.findViewById(R.id.banner_image);
		String url = Backend.BASE + "/img/banner/der-stille-fluss.png";
		// Passes only when the shown bitmap is the same instance mBitmapLruCache holds for the
		// banner URL, so another bitmap, or any non-bitmap drawable shown before the load, keeps
		// the wait going.
		Host.waitFor(() -> banner.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) banner.getDrawable()).getBitmap() == ApplicationContextProvider.mBitmapLruCache.get(url));

		// A tap anywhere on the banner opens film 101, the featured film whose banner was loaded.
		tap(banner, 10, 10);
		assertEquals(101, shownFilm(main).id);
	}

	@Test
	public void tapOnAFilmInARowOpensItsDetail() {
		MainActivity main = Host.startMain().get();
		// Child 4 is the second category's row (KRIMI & THRILLER), whose second item is film 104.
		HorizontalListView row = (HorizontalListView) ((ViewGroup) main.findViewById(R.id.films_container)).getChildAt(4);
		View second = row.getChildAt(1);
		// 5 px into the second child's left edge; subtracting getScrollX turns the child's layout
		// position into the row's visible coordinates, so the tap still lands if the row has
		// scrolled.
		tap(row, second.getLeft() + 5 - row.getScrollX(), 10);
		assertEquals(104, shownFilm(main).id);
	}

	@Test
	public void failedHomeLoadShowsToast() throws IOException {
		Backend.start();
		// The default selector is JVM-wide, so it is saved here and restored in finally; leaving
		// the failing one installed would reroute requests in later tests.
		ProxySelector old = ProxySelector.getDefault();
		// The home request is routed through a proxy that answers 500, as a failing backend would.
		try (ServerSocket failing = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			Thread answer = new Thread(() -> {
				try {
					while (true) {
						try (Socket s = failing.accept()) {
							// A single read of up to 8192 bytes takes the request, then the fixed
							// 500 reply with a 5-byte body is sent; Connection: close stops the
							// client from reusing the socket.
							s.getInputStream().read(new byte[8192]);
							s.getOutputStream().write(("HTTP/1.1 500 Internal Server Error\r\nContent-Length: 5\r\n"
									+ "Connection: close\r\n\r\nerror").getBytes(StandardCharsets.US_ASCII));
						}
					}
				} catch (IOException closed) {
					// test over
				}
			});
			// Daemon, so a thread still blocked in accept cannot keep the JVM alive.
			answer.setDaemon(true);
			answer.start();
			ProxySelector.setDefault(new ProxySelector() {
				@Override
				public List<Proxy> select(URI uri) {
					// Matches on the path only, so /api/home on any host goes through the HTTP
					// proxy at the failing socket and gets the 500; all other requests connect
					// directly.
					return Collections.singletonList("/api/home".equals(uri.getPath())
							? new Proxy(Proxy.Type.HTTP, failing.getLocalSocketAddress()) : Proxy.NO_PROXY);
				}

				// Nothing to do here: no other route is offered when the proxy cannot be reached.
				@Override
				public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
				}
			});
			Application app = RuntimeEnvironment.getApplication();
			// Built directly from the package's launch intent once the selector is installed, so
			// the home request of this start is the one that fails.
			MainActivity main = Robolectric.buildActivity(MainActivity.class,
					app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
			// The reply comes back on another thread, so the test polls for the error toast rather
			// than idling once.
			Host.waitFor(() -> "Es ist ein Fehler beim Laden aufgetreten.".equals(ShadowToast.getTextOfLatestToast()));
			// After the failure no rows are added, the progress container is GONE, and the last
			// analytics hit carries the home-fetch error label.
			assertEquals(0, ((ViewGroup) main.findViewById(R.id.films_container)).getChildCount());
			assertEquals(View.GONE, main.findViewById(R.id.progressContainer).getVisibility());
			assertEquals(TrackingEvent.ERROR_VOLLEY_FETCHING_HOMESCREEN.getLabel(),
					EasyTracker.getInstance(app).getLastHit().get("label"));
		} finally {
			ProxySelector.setDefault(old);
		}
	}

	@Test
	public void shareImageSendsTheShareLinkThroughAChooser() {
		MainActivity main = Host.startMain().get();
		// Each call removes one started intent, and the loop runs until null, so the first intent
		// read after the share click is the chooser.
		while (shadowOf(main).getNextStartedActivity() != null) {
			// drop what the start opened
		}
		main.findViewById(R.id.share_image).performClick();
		// The outer intent is ACTION_CHOOSER; the actual send intent, plain text carrying the
		// share_link string, is read from its EXTRA_INTENT.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(main.getString(R.string.share_link), send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
