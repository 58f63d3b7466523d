/*
 * Robolectric tests of the downloaded-films lists: the table under the menu's downloads header and
 * the downloads screen opened from it. Each test starts the main activity, puts films in place
 * through DownloadRig, and then drives rows by clicks, delete buttons and swipes. It checks the
 * stored files and the app's download list after each step. setUp and tearDown reset and release
 * DownloadRig's shared state around every test, and the controller field carries the started
 * activity to tearDown. answer confirms or declines the latest dialog.
 */
package de.lorvitro.android.ics.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import de.lorvitro.android.ics.Host;
import de.lorvitro.android.ics.R;
import de.lorvitro.android.ics.activities.categories.CategoryListFragment;
import de.lorvitro.android.ics.activities.categories.MainActivity;
import de.lorvitro.android.ics.model.Film;

import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadListTest {

	/**
	 * Set by each test so tearDown can finish its activity; it stays null if a test fails before
	 * starting one.
	 */
	private ActivityController<MainActivity> controller;

	@Before
	public void setUp() throws Exception {
		// Statics are reset before each test so downloads from an earlier test do not show up in
		// this one's lists.
		DownloadRig.resetStatics();
	}

	@After
	public void tearDown() throws Exception {
		DownloadRig.tearDown(controller, null);
	}

	private static void answer(int button) {
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog must already be showing, so a missing confirmation fails here instead of
		// clicking a dialog from an earlier step.
		assertTrue(ask.isShowing());
		ask.getButton(button).performClick();
		// Idles so the work posted by the button has run before the caller checks files and rows.
		Host.idle();
	}

	/** Taps the menu's downloads header; returns the downloads screen's list. */
	private static ListAdapter openDownloads(MainActivity main) {
		main.getCategory().downloadHead.performClick();
		// The header click replaces the content through a fragment transaction, so the test waits
		// for the downloads fragment to be in content_container.
		Host.waitFor(() -> main.getFragmentManager().findFragmentById(R.id.content_container) instanceof DownloadFilmListFragment);
		return ((ListView) main.getFragmentManager().findFragmentById(R.id.content_container).getView()
				.findViewById(R.id.film_list)).getAdapter();
	}

	/** Downloaded films in the menu and on the downloads screen, with days left, open and delete. */
	@Test
	public void downloadsAreListedOpenedAndDeleted() throws Exception {
		controller = Host.startMain();
		MainActivity main = controller.get();
		Film a = DownloadRig.film(main, "Kaltes Blut");
		Film b = DownloadRig.film(main, "Sommer in Ostende");
		DownloadRig.download(main, a, true);
		DownloadRig.download(main, b, true);

		// the menu lists both with 30 days left
		CategoryListFragment menu = main.getCategory();
		ViewGroup table = (ViewGroup) menu.downloadHead.findViewById(R.id.download_category);
		assertEquals(2, table.getChildCount());
		View rowB = null;
		for (int i = 0; i < table.getChildCount(); i++) {
			// Each freshly downloaded film shows 30 days left; film b's menu row is kept for the
			// swipe steps at the end.
			assertEquals("30", DownloadRig.text(table.getChildAt(i), R.id.row_days_left));
			if (b.title.equals(DownloadRig.text(table.getChildAt(i), R.id.film_title))) {
				rowB = table.getChildAt(i);
			}
		}

		// the downloads header opens the downloads screen; a row there opens its film
		ListAdapter screen = openDownloads(main);
		assertEquals(2, screen.getCount());
		View screenRowA = DownloadRig.row(screen, table, a.title);
		assertEquals("30", DownloadRig.text(screenRowA, R.id.row_days_left));
		screenRowA.performClick();
		// Opened from a download, the detail hides its download button.
		assertEquals(View.GONE, DownloadRig.detail(main, a.title).getView().findViewById(R.id.downloadButton).getVisibility());

		// delete button on the screen's row; the screen lists the rest when shown again
		DownloadRig.row(openDownloads(main), table, a.title).findViewById(R.id.deleteButton).performClick();
		assertFalse(DownloadRig.file(a).exists());
		assertEquals(1, openDownloads(main).getCount());

		// The downloads screen's share link
		while (shadowOf(main).getNextStartedActivity() != null) {
			// drop what was opened before
		}
		main.getFragmentManager().findFragmentById(R.id.content_container).getView().findViewById(R.id.share_image).performClick();
		Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(main.getString(R.string.share_link), send.getStringExtra(Intent.EXTRA_TEXT));

		// swipe on the menu row and confirm; "no" keeps it
		DownloadRig.swipe(rowB);
		// The swiped row is hidden while the confirm dialog is open; declining shows it again and
		// keeps the file.
		assertEquals(View.GONE, rowB.getVisibility());
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(View.VISIBLE, rowB.getVisibility());
		assertTrue(DownloadRig.file(b).exists());
		DownloadRig.swipe(rowB);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(DownloadRig.file(b).exists());
		assertEquals(0, table.getChildCount());
		// After a confirmed delete, both the menu table and the download list map are empty.
		assertEquals(0, main.getDownloadList().getMap().size());
	}

	/**
	 * A downloaded film whose stored film data is empty (the app ended while writing it) or gone is still listed,
	 * and its row only says the file is missing; an active-download record like that offers nothing.
	 */
	@Test
	public void missingOrBrokenFilmDataDoesNotCrash() throws Exception {
		controller = Host.startMain();
		MainActivity main = controller.get();
		Film film = DownloadRig.film(main, "Kaltes Blut");
		DownloadRig.download(main, film, true);
		// Opening and closing a stream on the film's data file truncates it to zero bytes, as if
		// writing had been cut off.
		new FileOutputStream(main.getFileStreamPath(film.title + "file")).close();
		ListAdapter screen = openDownloads(main);
		ViewGroup table = (ViewGroup) main.getCategory().downloadHead.findViewById(R.id.download_category);
		DownloadRig.row(screen, table, film.title).performClick();
		Host.idle();
		assertEquals("Die Datei konnte nicht gefunden werden", ShadowToast.getTextOfLatestToast());
		// In the missing-file case the downloads screen stays in front and no detail opens.
		assertTrue(main.getFragmentManager().findFragmentById(R.id.content_container) instanceof DownloadFilmListFragment);
		main.deleteFile(film.title + "file");
		DownloadRig.row(screen, table, film.title);

		// The active-download record is then truncated and later deleted; in both states
		// getActiveDownload gives null instead of throwing.
		main.getDownloadList().setActiveDownload(film);
		new FileOutputStream(main.getFileStreamPath("downloadFilm")).close();
		assertNull(main.getDownloadList().getActiveDownload());
		main.deleteFile("downloadFilm");
		assertNull(main.getDownloadList().getActiveDownload());
	}
}
