/*
 * Robolectric tests of playing a downloaded film. A local HTTP server that DownloadPlayActivity
 * runs serves the stored file with byte ranges, and the activity's cipher undoes a shift-by-2
 * encoding. The first test downloads a film, opens its detail from the menu, taps play and builds
 * the started player activity from the captured intent. It then sends plain and ranged GET
 * requests to the loopback port and compares each body with the backend's original media bytes.
 */
package de.lorvitro.android.ics.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Intent;
import android.view.ViewGroup;

import de.lorvitro.android.ics.Host;
import de.lorvitro.android.ics.R;
import de.lorvitro.android.ics.activities.categories.MainActivity;
import de.lorvitro.android.ics.model.Film;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class DownloadPlayActivityTest {

	private ActivityController<MainActivity> controller;

	@Before
	public void setUp() throws Exception {
		DownloadRig.resetStatics();
	}

	@After
	public void tearDown() throws Exception {
		DownloadRig.tearDown(controller, null);
	}

	private static HttpURLConnection get(String range) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8089/").openConnection();
		if (range != null) {
			c.setRequestProperty("Range", range);
		}
		return c;
	}

	private static byte[] body(HttpURLConnection c) throws Exception {
		try (InputStream in = c.getInputStream()) {
			return in.readAllBytes();
		}
	}

	/** A downloaded film plays from the detail through the local server, which answers byte ranges. */
	@Test
	public void downloadedFilmIsServedLocallyWithRanges() throws Exception {
		controller = Host.startMain();
		MainActivity main = controller.get();
		Film film = DownloadRig.film(main, "Kaltes Blut");
		DownloadRig.download(main, film, true);
		// opened again from the menu's downloads
		((ViewGroup) main.getCategory().downloadHead.findViewById(R.id.download_category)).getChildAt(0).performClick();
		DownloadRig.detail(main, film.title).getView().findViewById(R.id.film_thumb_overlay).performClick();
		Intent play = DownloadRig.started(DownloadPlayActivity.class);
		// Robolectric records started activities instead of launching them, so the player is built
		// here from the intent the tap started.
		ActivityController<DownloadPlayActivity> player = Robolectric.buildActivity(DownloadPlayActivity.class, play).setup();
		try {
			byte[] all = Backend.media("kaltes-blut.mp4");
			HttpURLConnection part = get("bytes=1000-1999");
			assertEquals(206, part.getResponseCode());
			// bytes=1000-1999 is inclusive and yields 1000 bytes, matching copyOfRange(all, 1000,
			// 2000) whose end is exclusive; Content-Range names the same span plus the full
			// length.
			assertEquals("bytes 1000-1999/" + all.length, part.getHeaderField("Content-Range"));
			assertArrayEquals(Arrays.copyOfRange(all, 1000, 2000), body(part));
			// A suffix range of -100 asks for the last 100 bytes of the file.
			HttpURLConnection tail = get("bytes=-100");
			assertEquals(206, tail.getResponseCode());
			assertArrayEquals(Arrays.copyOfRange(all, all.length - 100, all.length), body(tail));
			// A range starting at the file length begins past the last byte, which is at index
			// length - 1, so the server answers 416.
			assertEquals(416, get("bytes=" + all.length + "-").getResponseCode());
			HttpURLConnection full = get(null);
			assertEquals(200, full.getResponseCode());
			assertArrayEquals(all, body(full));
			// served to this device only: another address of this machine is refused
			assertThrows(ConnectException.class, () -> new Socket("127.0.0.2", 8089).close());
		} finally {
			// Runs in finally so the player activity is paused, stopped and destroyed even when an
			// assertion above fails.
			player.pause().stop().destroy();
		}
	}

	/** The Caesar cipher that getCipher sets up decrypts what a shift-by-2 encryption made. */
	@Test
	public void getCipherDecryptsShiftByTwo() throws Exception {
		byte[] plain = "Film \u00fc\u00ff".getBytes(StandardCharsets.UTF_8);
		byte[] shifted = new byte[plain.length];
		// Each byte is raised by 2 as a Java byte; for example 'F' (0x46) becomes 0x48, and the
		// UTF-8 bytes of ü and ÿ bring in values above 0x7F, which are negative as bytes.
		for (int i = 0; i < plain.length; i++) {
			shifted[i] = (byte) (plain[i] + 2);
		}
		Cipher c = new DownloadPlayActivity().getCipher();
		// Decrypting the shifted bytes must give back the original UTF-8 bytes exactly.
		assertArrayEquals(plain, c.doFinal(shifted));
	}
}
