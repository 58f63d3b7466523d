/*
 * Robolectric tests of the film download flow from start to finish: the checks and the ad before a
 * download, progress in the menu and the notification, deleting, cancelling, resuming after a
 * restart, restarting after a lost network, and reopening the running film. Each test starts
 * MainActivity through Host.startMain and, where a download must stay running, routes media
 * through a fresh DownloadRig.Gate, which stalls every body after HOLD bytes until it is opened.
 * Downloads and notification updates run on real threads, so results are polled with Host.waitFor
 * rather than read at once. setUp resets the shared statics, and tearDown ends downloads, threads
 * and the activity and deletes the files.
 */
package de.lorvitro.android.ics.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import de.lorvitro.android.ics.Host;
import de.lorvitro.android.ics.R;
import de.lorvitro.android.ics.activities.categories.CategoryListFragment;
import de.lorvitro.android.ics.activities.categories.MainActivity;
import de.lorvitro.android.ics.activities.filmdetail.FilmDetailFragment;
import de.lorvitro.android.ics.activities.filmplayer.FilmPlayerActivity;
import de.lorvitro.android.ics.activities.filmplayer.FilmPlayerFragment;
import de.lorvitro.android.ics.model.Film;

import java.nio.file.Files;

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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	/**
	 * The id under which the download notification is read by note().
	 */
	private static final int NOTE_ID = 45613;
	/**
	 * This is kept in a field so tearDown can end the downloads and destroy the activity; it stays
	 * null if a test never starts MainActivity.
	 */
	private ActivityController<MainActivity> controller;
	private DownloadRig.Gate gate;

	@Before
	public void setUp() throws Exception {
		DownloadRig.resetStatics();
		gate = new DownloadRig.Gate();
	}

	@After
	public void tearDown() throws Exception {
		DownloadRig.tearDown(controller, gate);
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static ConnectivityManager connectivity() {
		return (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	private static Notification note() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(NOTE_ID);
	}

	/**
	 * The dialog's custom view is assumed to be the TextView that carries its message.
	 */
	private static String dialogText(AlertDialog d) {
		return ((android.widget.TextView) shadowOf(d).getView()).getText().toString();
	}

	/** Wi-Fi check, space check, download ad, then the download with its progress, kept for 31 days. */
	@Test
	public void downloadFromDetailAfterChecksAndAdIsKept31Days() throws Exception {
		controller = Host.startMain();
		MainActivity main = controller.get();
		// The gate is installed before the film is tapped, so the size request and the download
		// both pass through it.
		gate.use();
		Film film = DownloadRig.film(main, "Kaltes Blut", true);
		FilmDetailFragment detail = DownloadRig.detail(main, film.title);
		View button = detail.getView().findViewById(R.id.downloadButton);

		// Wi-Fi off (Robolectric's default): asked to switch it on, nothing is fetched
		button.performClick();
		AlertDialog wifi = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Bitte schalten sie Ihr Wlan ein", dialogText(wifi));
		wifi.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// No entry means no request reached the gate, not even the size check.
		assertTrue(gate.ranges.isEmpty());

		// Wi-Fi on: the space check asks the film's size, then the download-ad dialog
		shadowOf(connectivity()).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		button.performClick();
		// The space check makes its size request first, so the test waits for a dialog other than
		// the Wi-Fi one before reading it.
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != wifi);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.download_note), dialogText(ask));
		// That size request is the only request through the gate so far.
		assertEquals(1, gate.ranges.size());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();

		// the download ad plays in the player, which then hands back to the detail
		Intent play = DownloadRig.started(FilmPlayerActivity.class);
		// MainActivity is paused as Android would when the player comes to the front; it is
		// resumed once the player is gone.
		controller.pause();
		ActivityController<FilmPlayerActivity> player = Robolectric.buildActivity(FilmPlayerActivity.class, play).setup();
		VideoView video = (VideoView) player.get().findViewById(R.id.video_player);
		Host.waitFor(() -> String.valueOf(shadowOf(video).getVideoURIString()).endsWith("/media/spot-speicher.mp4"));
		MediaPlayer mp = new MediaPlayer();
		DataSource ad = DataSource.toDataSource(shadowOf(video).getVideoURIString());
		// The ad's source is registered with an 8000 ms duration and no preparation delay before
		// it is set, so the shadow player knows it when preparing. The player's listeners are then
		// fed this player by hand.
		ShadowMediaPlayer.addMediaInfo(ad, new ShadowMediaPlayer.MediaInfo(8000, 0));
		mp.setDataSource(shadowOf(video).getVideoURIString());
		mp.prepare();
		shadowOf(video).getOnPreparedListener().onPrepared(mp);
		shadowOf(video).getOnCompletionListener().onCompletion(mp);
		assertTrue(player.get().isFinishing());
		// The ad's VAST file must have been fetched exactly once.
		assertEquals(1, Backend.hits("/vast/spot-speicher.xml"));
		assertFalse(FilmPlayerFragment.downloadAd);
		player.pause().stop().destroy();
		controller.resume();
		// After the player hands back, the resumed detail has started the download.
		assertTrue(MainActivity.downloadingFile);

		// running: progress in the menu and in the notification
		CategoryListFragment menu = main.getCategory();
		// Integer division: for a 200000-byte film, 65536 * 100 / 200000 gives 32, so the menu
		// must show "32%". The gate stalls the body exactly at HOLD bytes, so progress holds still
		// at that value.
		int percent = DownloadRig.Gate.HOLD * 100 / Backend.media("kaltes-blut.mp4").length;
		Host.waitFor(() -> menu.currentDownload.getVisibility() == View.VISIBLE
				&& menu.currentDownloadStatus.getText().toString().equals(percent + "%"));
		assertEquals("Kaltes Blut", menu.currentDownloadText.getText().toString());
		// the notification polls every 5 s
		Host.waitFor(() -> note().extras.getInt(Notification.EXTRA_PROGRESS) == percent);
		assertEquals(100, note().extras.getInt(Notification.EXTRA_PROGRESS_MAX));

		// Opening the gate releases the rest of the body, and the download runs to its end.
		gate.open();
		Host.waitFor(() -> !MainActivity.downloadingFile);
		assertEquals("100%", menu.currentDownloadStatus.getText().toString());
		assertEquals(View.GONE, menu.currentDownload.getVisibility());
		assertArrayEquals(Backend.media("kaltes-blut.mp4"), Files.readAllBytes(DownloadRig.file(film).toPath()));
		assertFalse(DownloadRig.part(film).exists());
		int days = main.getDownloadList().getTimeLeft("kaltes-blut.mp4");
		// Either 30 or 31 is accepted; the menu row must show the same number as the list.
		assertTrue("days " + days, days == 30 || days == 31);
		ViewGroup rows = (ViewGroup) menu.downloadHead.findViewById(R.id.download_category);
		assertEquals(1, rows.getChildCount());
		assertEquals(String.valueOf(days), DownloadRig.text(rows.getChildAt(0), R.id.row_days_left));
		assertEquals(View.VISIBLE, detail.getView().findViewById(R.id.deleteButton).getVisibility());
		assertEquals(View.GONE, button.getVisibility());
		// The final text only appears at a later notification poll, so it is waited for.
		Host.waitFor(() -> "Download abeschlossen".equals(String.valueOf(note().extras.getCharSequence(Notification.EXTRA_TEXT))));
	}

	/** Delete a downloaded film from its detail while another downloads; swiping the running download's menu row cancels it. */
	@Test
	public void deleteFromDetailAndCancelBySwipeLeaveNoFile() throws Exception {
		controller = Host.startMain();
		MainActivity main = controller.get();
		Film done = DownloadRig.film(main, "Sommer in Ostende");
		Film running = DownloadRig.film(main, "Kaltes Blut");
		// This download starts before gate.use, so it does not pass the gate and runs to
		// completion. The second download goes through the gate and stays held.
		DownloadRig.download(main, done, true);
		gate.use();
		DownloadRig.download(main, running, false);
		CategoryListFragment menu = main.getCategory();
		// A partial file of at least HOLD bytes together with a visible menu row shows the held
		// download is running.
		Host.waitFor(() -> DownloadRig.part(running).length() >= DownloadRig.Gate.HOLD
				&& menu.currentDownload.getVisibility() == View.VISIBLE);
		main.openFilm(done);
		FilmDetailFragment detail = DownloadRig.detail(main, done.title);
		View delete = detail.getView().findViewById(R.id.deleteButton);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		// Confirms the delete dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertFalse(DownloadRig.file(done).exists());
		assertEquals(View.VISIBLE, detail.getView().findViewById(R.id.downloadButton).getVisibility());
		// After the delete the list's map is empty even though the other download is running.
		assertEquals(0, main.getDownloadList().getMap().size());
		ViewGroup rows = (ViewGroup) main.getCategory().downloadHead.findViewById(R.id.download_category);
		assertEquals(0, rows.getChildCount());
		// The other film's download runs on and stays the one recorded and shown
		assertTrue(MainActivity.downloadingFile);
		assertEquals(running.title, main.getDownloadList().getActiveDownload().title);
		assertEquals(View.VISIBLE, menu.currentDownload.getVisibility());

		// The swipe takes effect at once: the row hides and the flag clears without any wait.
		DownloadRig.swipe(menu.currentDownload);
		assertEquals(View.GONE, menu.currentDownload.getVisibility());
		assertFalse(MainActivity.downloadingFile);
		assertNull("a cancelled download is not offered again", main.getDownloadList().getActiveDownload());
		Host.idle();
		// The download thread is joined first, so the checks below see the files after it has
		// finished.
		DownloadRig.awaitDownloads();
		assertFalse(DownloadRig.part(running).exists());
		assertFalse(DownloadRig.file(running).exists());
	}

	/**
	 * An unfinished download is offered at the next start and continues from its partial file (Range),
	 * also when its film was opened again from the notification while it ran.
	 */
	@Test
	public void unfinishedDownloadContinuesAtNextStart() throws Exception {
		controller = Host.startMain();
		gate.use();
		Film film = DownloadRig.film(controller.get(), "Kaltes Blut");
		DownloadRig.download(controller.get(), film, false);
		// The download is now held at HOLD bytes.
		Host.waitFor(() -> DownloadRig.part(film).length() >= DownloadRig.Gate.HOLD);
		// FromNoteActivity is created from the notification's saved intent. MainActivity is then
		// paused and resumed, and must show this film's detail.
		Robolectric.buildActivity(FromNoteActivity.class, shadowOf(note().contentIntent).getSavedIntent()).create();
		controller.pause().resume();
		DownloadRig.detail(controller.get(), film.title);
		// the app ends while downloading: its download stops, the partial file stays
		MainActivity.mDownloadManager.pauseDownload(film.getStreamURL(Film.MP4));
		Host.idle();
		DownloadRig.awaitDownloads();
		long have = DownloadRig.part(film).length();
		// At least the HOLD bytes the gate released, and below 200 KiB (204800 bytes) because the
		// rest is still held.
		assertTrue(have >= DownloadRig.Gate.HOLD && have < 200 * 1024);
		// Destroying the activity and resetting the statics stand for the app ending. tearDown has
		// not run, so the partial file remains.
		DownloadRig.destroy(controller);
		DownloadRig.resetStatics();

		controller = Host.startMain();
		gate.use();
		// The gate is opened before the offer is accepted, so the resumed request gets its whole
		// remainder at once.
		gate.open();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no offer to continue", ask);
		assertEquals(controller.get().getString(R.string.download_continue), dialogText(ask));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> !MainActivity.downloadingFile && DownloadRig.file(film).exists());
		// The resumed request must start at the partial file's length; with have = 65536 the Range
		// is "bytes=65536-". The complete file must still match the media, so the kept bytes and
		// the remainder join without a gap.
		assertEquals("bytes=" + have + "-", gate.ranges.get(gate.ranges.size() - 1));
		assertArrayEquals(Backend.media("kaltes-blut.mp4"), Files.readAllBytes(DownloadRig.file(film).toPath()));
		assertEquals(1, controller.get().getDownloadList().getMap().size());
	}

	/** MainActivity's watchdog restarts a download once a lost network is back. */
	@Test
	public void watchdogRestartsDownloadAfterLostNetwork() throws Exception {
		controller = Host.startMain();
		gate.use();
		Film film = DownloadRig.film(controller.get(), "Kaltes Blut");
		DownloadRig.download(controller.get(), film, false);
		Host.waitFor(() -> DownloadRig.part(film).length() >= DownloadRig.Gate.HOLD);
		// Only the first request has reached the gate.
		assertEquals(1, gate.ranges.size());

		shadowOf(connectivity()).setDefaultNetworkActive(false);
		// the watchdog looks once a second in real time
		long end = System.currentTimeMillis() + 3000;
		// The test waits 3 s of wall-clock time, enough for several watchdog looks. No new request
		// may appear while the network is down.
		Host.waitFor(() -> System.currentTimeMillis() > end);
		assertEquals(1, gate.ranges.size());
		shadowOf(connectivity()).setDefaultNetworkActive(true);
		// A second request through the gate shows the watchdog restarted the download once the
		// network was back.
		Host.waitFor(() -> gate.ranges.size() >= 2);
		gate.open();
		Host.waitFor(() -> !MainActivity.downloadingFile && DownloadRig.file(film).exists());
		assertArrayEquals(Backend.media("kaltes-blut.mp4"), Files.readAllBytes(DownloadRig.file(film).toPath()));
	}

	/** The notification and the menu's download row open the running download's film. */
	@Test
	public void notificationAndMenuRowOpenRunningDownload() throws Exception {
		controller = Host.startMain();
		MainActivity main = controller.get();
		gate.use();
		Film film = DownloadRig.film(main, "Kaltes Blut");
		Film other = DownloadRig.film(main, "Sommer in Ostende");
		DownloadRig.download(main, film, false);
		Host.waitFor(() -> main.getCategory().currentDownload.getVisibility() == View.VISIBLE);

		// Another film's detail is shown first, so reaching the running film's detail afterwards
		// proves the notification opened it.
		main.openFilm(other);
		DownloadRig.detail(main, other.title);
		// The notification's saved intent is fed to FromNoteActivity; MainActivity is then paused
		// and resumed to show the result.
		Intent fromNote = shadowOf(note().contentIntent).getSavedIntent();
		Robolectric.buildActivity(FromNoteActivity.class, fromNote).create();
		controller.pause().resume();
		DownloadRig.detail(main, film.title);

		main.openFilm(other);
		DownloadRig.detail(main, other.title);
		// Clicking the menu row starts FromNoteActivity, whose intent is taken from the started
		// queue and handled the same way.
		main.getCategory().currentDownload.performClick();
		Intent fromRow = DownloadRig.started(FromNoteActivity.class);
		Robolectric.buildActivity(FromNoteActivity.class, fromRow).create();
		controller.pause().resume();
		DownloadRig.detail(main, film.title);
	}
}
