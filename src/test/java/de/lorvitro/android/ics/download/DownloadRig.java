/*
 * Helpers shared by the download tests. They find films in the home screen's rows, drive a
 * download through MainActivity and FilmDetailFragment, and wait on static flags and on the files
 * under StorageUtils.FILE_ROOT. They also clean up between tests. The tests share state with the
 * app only through static fields: MainActivity's download flags and manager, the detail and player
 * flags, NotificationCreator.downloadStatus and Film.STREAM_MP4_HIGH_BASE_URL. resetStatics
 * belongs before each test and tearDown after it. Gate is a local HTTP relay that stalls every
 * body after HOLD bytes until it is opened; Gate.use must come before a download starts for that
 * download to be held.
 */
package de.lorvitro.android.ics.download;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

import com.galdetec.download.utils.StorageUtils;

import de.lorvitro.android.ics.Host;
import de.lorvitro.android.ics.R;
import de.lorvitro.android.ics.activities.categories.HomeFragment;
import de.lorvitro.android.ics.activities.categories.MainActivity;
import de.lorvitro.android.ics.activities.filmdetail.FilmDetailFragment;
import de.lorvitro.android.ics.activities.filmplayer.FilmPlayerFragment;
import de.lorvitro.android.ics.model.Film;
import de.lorvitro.android.ics.ui.HorizontalListView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import backend.Backend;

/** Shared steps of the download tests: films of the home rows, a download through the app, a gate, cleanup. */
final class DownloadRig {

	private DownloadRig() {
	}

	/** The film with this title from the home screen's rows; with tap set, taps it there and waits for its detail. */
	static Film film(MainActivity main, String title, boolean tap) {
		// Only HorizontalListView children of the container are searched; any other child is
		// skipped. The first match, in row order and then item order, wins.
		ViewGroup rows = (ViewGroup) main.findViewById(R.id.films_container);
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (rows.getChildAt(i) instanceof HorizontalListView) {
				HorizontalListView row = (HorizontalListView) rows.getChildAt(i);
				for (int p = 0; p < row.getAdapter().getCount(); p++) {
					Film f = (Film) row.getAdapter().getItem(p);
					if (f.title.equals(title)) {
						if (tap) {
							// The view is passed as null and the id comes from the adapter, so the
							// click goes through the row's item-click listener as a real tap
							// would.
							row.performItemClick(null, p, row.getAdapter().getItemId(p));
							detail(main, title);
						}
						return f;
					}
				}
			}
		}
		// The missing title is reported as a test failure rather than as a null film.
		throw new AssertionError("no film " + title);
	}

	static Film film(MainActivity main, String title) {
		return film(main, title, false);
	}

	/** Waits until the content shows the detail of the film with this title. */
	static FilmDetailFragment detail(MainActivity main, String title) {
		// Both conditions are needed: right after switching films the previous FilmDetailFragment
		// is still in the container, so the fragment type alone would match the old film's detail.
		Host.waitFor(() -> main.getFragmentManager().findFragmentById(R.id.content_container) instanceof FilmDetailFragment
				&& title.equals(text(main.getFragmentManager().findFragmentById(R.id.content_container).getView(), R.id.film_title)));
		return (FilmDetailFragment) main.getFragmentManager().findFragmentById(R.id.content_container);
	}

	/**
	 * Starts the film's download the way its detail does once the download ad has played (that part is
	 * DownloadTest's), and with wait set waits until it is finished.
	 */
	static void download(MainActivity main, Film film, boolean wait) {
		// The flag is set ahead of openFilm, so it is already in place when this film's detail
		// comes up; resetStatics clears it again.
		FilmDetailFragment.downloadFirstStart = true;
		main.openFilm(film);
		detail(main, film.title);
		if (wait) {
			// The wait needs both the cleared flag and the finished file. A download that stops
			// without producing the .mp4 therefore keeps the wait going instead of passing it.
			Host.waitFor(() -> !MainActivity.downloadingFile && file(film).exists());
		}
	}

	static File file(Film film) {
		// For a streamURL s this is FILE_ROOT/s.mp4; part() names the file being written,
		// s.mp4.download, in the same folder.
		return new File(StorageUtils.FILE_ROOT, film.streamURL + ".mp4");
	}

	static File part(Film film) {
		return new File(StorageUtils.FILE_ROOT, film.streamURL + ".mp4.download");
	}

	static String text(View root, int id) {
		// A null root or a missing id gives null instead of throwing. A view that is found is
		// assumed to be a TextView.
		View v = root == null ? null : root.findViewById(id);
		return v == null ? null : ((android.widget.TextView) v).getText().toString();
	}

	static View row(Adapter adapter, ViewGroup parent, String title) {
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is built fresh through getView with no view to reuse. The first row whose
			// film_title text matches is returned.
			View v = adapter.getView(i, null, parent);
			if (title.equals(text(v, R.id.film_title))) {
				return v;
			}
		}
		throw new AssertionError("no row " + title);
	}

	/** A sideways drag across the view, as a finger swipes. */
	static void swipe(View v) {
		// Three events 50 ms apart move from x 10 to x 600 while y stays at 10 to 12, so the move
		// reads as horizontal.
		long t = android.os.SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 300, 12, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 600, 12, 0));
	}

	/** Resets the static state the download chain uses; ends MainActivity watchdogs that earlier tests left running. */
	static void resetStatics() throws InterruptedException {
		// Threads are recognised by a stack snapshot: any thread with a frame in a nested class of
		// MainActivity (a class name starting with "MainActivity$") is interrupted and joined for
		// up to 5 s. A thread not inside such a frame at that moment is missed.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t != Thread.currentThread() && runs(t, MainActivity.class.getName() + "$")) {
				t.interrupt();
				t.join(5000);
			}
		}
		// These are the values every test starts from; note that HomeFragment.onLaunched is set to
		// true, while every other flag here is cleared.
		MainActivity.downloadingFile = false;
		MainActivity.downloadingfilm = null;
		MainActivity.fromNote = false;
		HomeFragment.onLaunched = true;
		FilmDetailFragment.downloadFirstStart = false;
		FilmPlayerFragment.downloadAd = false;
	}

	/** Waits until no download thread runs. */
	static void awaitDownloads() throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Each thread with a DownloadService$Task frame in its snapshot is joined for up to 10
			// s. Threads started after the snapshot are not waited for.
			if (runs(t, "com.galdetec.download.services.DownloadService$Task")) {
				t.join(10000);
			}
		}
	}

	private static boolean runs(Thread t, String className) {
		for (StackTraceElement e : t.getStackTrace()) {
			// The check is a prefix match, so frames of classes nested further in (such as
			// $Task$1) also count.
			if (e.getClassName().startsWith(className)) {
				return true;
			}
		}
		return false;
	}

	/** The next started activity of this class; the ones before it (BlankoActivity) are dropped. */
	static Intent started(Class<?> cls) {
		Intent i;
		// This drains the queue of started activities: intents of other classes are consumed and
		// lost, so a later call cannot find them.
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) {
				return i;
			}
		}
		throw new AssertionError("not started: " + cls);
	}

	/** Destroys MainActivity, which ends its watchdog; receivers still registered for it are dropped, as Android does. */
	static void destroy(ActivityController<MainActivity> controller) {
		MainActivity main = controller.get();
		controller.pause().stop().destroy();
		// Receivers registered through either the activity or its base context are unregistered,
		// so they cannot receive broadcasts in later tests.
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			if (w.context == main || w.context == main.getBaseContext()) {
				RuntimeEnvironment.getApplication().unregisterReceiver(w.broadcastReceiver);
			}
		}
	}

	/** Ends the downloads, the notification threads and MainActivity (its watchdog), deletes the files. */
	static void tearDown(ActivityController<MainActivity> controller, Gate gate) throws Exception {
		MainActivity.downloadingFile = false;
		if (controller != null) {
			// The download manager is only touched when a MainActivity was started. Host.idle then
			// runs before the gate opens and any threads are joined.
			MainActivity.mDownloadManager.killDownloadTask();
			Host.idle();
		}
		if (gate != null) {
			// Closing the gate releases serve threads blocked in their wait, so held downloads can
			// end before awaitDownloads joins them.
			gate.close();
		}
		awaitDownloads();
		NotificationCreator.downloadStatus = 100;
		// Notification threads are found by stack frame, as above, after downloadStatus has been
		// set to 100, and each is joined for up to 10 s.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (runs(t, NotificationCreator.class.getName())) {
				t.interrupt();
				t.join(10000);
			}
		}
		if (controller != null) {
			destroy(controller);
		}
		// Finished and partial files are both deleted. listFiles gives null when the folder is
		// missing, which the loop guards against; a folder that still has content would not be
		// removed by File.delete.
		File[] files = new File(StorageUtils.FILE_ROOT).listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			files[i].delete();
		}
		// This runs last, after destroy, so any MainActivity thread still alive is ended by its
		// interrupt-and-join pass.
		resetStatics();
	}

	/**
	 * A pass-through to the backend's /media/ that sends the first HOLD bytes of each body and the rest only once
	 * opened, so a download stays running; it records each request's Range header ("" for none).
	 */
	static final class Gate implements AutoCloseable {
		/**
		 * 64 KiB, that is 65536 bytes. The tests wait for the partial file to reach this length
		 * and compute the expected progress from it.
		 */
		static final int HOLD = 64 * 1024;
		/**
		 * The list is synchronized because serve threads append to it while the test thread reads
		 * it. It holds one entry per request, in arrival order.
		 */
		final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
		/**
		 * One latch is shared by all connections. After open(), connections still send the first
		 * HOLD bytes first, but their wait returns at once.
		 */
		private final CountDownLatch open = new CountDownLatch(1);
		private final ServerSocket server;

		Gate() throws IOException {
			// Port 0 lets the system pick a free port, with a backlog of 50, listening on loopback
			// only.
			server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
			Thread accept = new Thread(() -> {
				try {
					// The loop ends only when close() closes the socket and accept throws.
					while (true) {
						Socket s = server.accept();
						// Each connection gets its own daemon thread, so a held response does not
						// block new requests or keep the JVM alive.
						Thread t = new Thread(() -> serve(s));
						t.setDaemon(true);
						t.start();
					}
				} catch (IOException e) {
					// closed
				}
			});
			accept.setDaemon(true);
			accept.start();
		}

		/** Points the app's film links at the gate. */
		void use() {
			// This replaces a static base URL, so it has to be called before the download's link
			// is built. Only links built from this base go through the gate.
			Film.STREAM_MP4_HIGH_BASE_URL = "http://127.0.0.1:" + server.getLocalPort() + "/media/";
		}

		void open() {
			open.countDown();
		}

		@Override
		public void close() throws IOException {
			// The latch is opened before the socket closes, so blocked serve threads finish
			// instead of waiting out their 20 s.
			open();
			server.close();
		}

		private void serve(Socket s) {
			try (Socket socket = s) {
				InputStream in = socket.getInputStream();
				String head = "";
				// The request is read one byte at a time up to the blank line that ends the
				// headers; each byte becomes one char. A stream ending before that line drops the
				// request unanswered and unrecorded.
				while (!head.endsWith("\r\n\r\n")) {
					int c = in.read();
					if (c < 0) {
						return;
					}
					head += (char) c;
				}
				String[] lines = head.split("\r\n");
				String range = "";
				for (String line : lines) {
					// The header name is matched regardless of case, and the last Range line wins.
					// For example, "Range: bytes=65536-" records "bytes=65536-".
					if (line.toLowerCase().startsWith("range:")) {
						range = line.substring(6).trim();
					}
				}
				ranges.add(range);
				// The target is the second word of the request line: "GET /media/x.mp4 HTTP/1.1"
				// becomes Backend.BASE + "/media/x.mp4". Of the client's headers, only Range is
				// forwarded.
				HttpURLConnection c = (HttpURLConnection) new URL(Backend.BASE + lines[0].split(" ")[1]).openConnection();
				if (!range.isEmpty()) {
					c.setRequestProperty("Range", range);
				}
				int code = c.getResponseCode();
				// For error statuses the error body is relayed. The whole body is read into memory
				// before anything is sent.
				InputStream body = code < 400 ? c.getInputStream() : c.getErrorStream();
				byte[] data = body.readAllBytes();
				String cr = c.getHeaderField("Content-Range");
				OutputStream out = socket.getOutputStream();
				// The response is rebuilt: the backend's status code, reason "X", a Content-Length
				// taken from the bytes actually read, and Content-Range copied when the backend
				// sent one, as for a 206. Connection: close ends the exchange after this body; all
				// other backend headers are dropped.
				out.write(("HTTP/1.1 " + code + " X\r\nContent-Length: " + data.length + "\r\n"
						+ (cr == null ? "" : "Content-Range: " + cr + "\r\n") + "Connection: close\r\n\r\n")
						.getBytes(StandardCharsets.US_ASCII));
				// For example, a 200000-byte body sends 65536 bytes now and 134464 after the gate
				// opens. A body of HOLD bytes or fewer goes out whole, and the later write has
				// length 0.
				int first = Math.min(HOLD, data.length);
				out.write(data, 0, first);
				out.flush();
				// The wait is capped at 20 s. Its result is ignored, so after a timeout the rest
				// of the body is sent anyway.
				open.await(20, TimeUnit.SECONDS);
				out.write(data, first, data.length - first);
				out.flush();
			} catch (IOException | InterruptedException e) {
				// the client went away
			}
		}
	}
}
