/*
 * Checks what a film detail opened from a category list through FilmScreens shows and passes on:
 * texts, banner width, star pixels, the share chooser, the film handed to the player, and the
 * share and HD switches. The switches are stored as app settings and read back by the player.
 * GraphicsMode NATIVE gives real bitmaps, so pixel colours and loaded image widths can be
 * measured. play starts the player from the intent the detail sent, reads its VIDEO_TYPE and
 * SHARED through onSaveInstanceState, and tears it down. setUp clears the static Facebook session
 * that a test may open.
 */
package de.lorvitro.android.ics.activities.filmdetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.facebook.Session;

import de.lorvitro.android.ics.Host;
import de.lorvitro.android.ics.R;
import de.lorvitro.android.ics.activities.categories.MainActivity;
import de.lorvitro.android.ics.activities.filmplayer.FilmPlayerActivity;
import de.lorvitro.android.ics.activities.filmplayer.FilmPlayerFragment;
import de.lorvitro.android.ics.activities.films.FilmScreens;
import de.lorvitro.android.ics.app.ApplicationContextProvider;
import de.lorvitro.android.ics.model.Film;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilmDetailFragmentTest {

	@Before
	public void setUp() {
		Session.resetForTest();
	}

	/**
	 * A film's detail from a list: texts, banner, rating bar, notification, summary, share; a film without
	 * notification and banner gets the default text and its cover in the banner's place.
	 */
	@Test
	public void detailFromListShowsFilm() {
		MainActivity main = Host.startMain().get();
		AbsListView list = FilmScreens.openCategory(main, "Krimi & Thriller");
		View v = FilmScreens.openFilm(main, list, "Nebel über Hamburg").getView();
		assertEquals("Nebel über Hamburg", text(v, R.id.film_title));
		assertEquals("16", text(v, R.id.film_fsk));
		assertEquals("2014", text(v, R.id.film_year));
		assertEquals("Jonas Reiter, Mira Falk", text(v, R.id.film_detail_actors));
		assertEquals("Tom Sander", text(v, R.id.film_detail_makers));
		assertEquals("Nur noch bis Monatsende verfügbar.", text(v, R.id.film_detail_notification));
		assertEquals("Eine Kommissarin jagt im Hafen einen Schmuggler, der keine Spuren hinterlässt.",
				text(v, R.id.film_detail_summary).trim());
		// The loaded banner bitmap is 640 px wide; the second film below has no banner and shows
		// its 172 px cover instead.
		assertEquals(640, loadedWidth((ImageView) v.findViewById(R.id.banner_image)));
		// IMDb 6.9 fills the 100 px stars image up to 69 px with the star colour.
		Bitmap bar = FilmScreens.drawStars(((ImageView) v.findViewById(R.id.film_rating_stars)).getBackground());
		// Sampled on either side of the 69 px boundary: x 66 falls in the filled part and x 72 in
		// the empty part.
		assertEquals(0xFFFFC107, bar.getPixel(66, 10));
		assertEquals(0xFF303030, bar.getPixel(72, 10));

		v.findViewById(R.id.share_image).performClick();
		// The chooser's inner send intent carries the film title as subject and the film's page
		// link as text.
		Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Nebel über Hamburg", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("http://www.lorvitro.de/krimi-thriller/nebel-ueber-hamburg.html", share.getStringExtra(Intent.EXTRA_TEXT));

		// The film handed on (to the player) carries the summary without its empty paragraph.
		v.findViewById(R.id.film_thumb_overlay).performClick();
		Film played = shadowOf(main).getNextStartedActivity().getParcelableExtra(FilmDetailFragment.ARG_FILM);
		// The summary is the failure message, so a failing run shows the HTML that was passed.
		assertFalse(played.summary, played.summary.contains("<p></p>"));

		// Back returns to the category list, so the next film is opened from the same list.
		main.onBackPressed();
		v = FilmScreens.openFilm(main, FilmScreens.shownList(main), "Kaltes Blut").getView();
		assertEquals(main.getString(R.string.default_notification), text(v, R.id.film_detail_notification));
		ImageView banner = (ImageView) v.findViewById(R.id.banner_image);
		// With no banner, the 172 px cover is loaded and stretched with FIT_XY to fill the
		// banner's place.
		assertEquals(172, loadedWidth(banner));
		assertEquals(ImageView.ScaleType.FIT_XY, banner.getScaleType());
	}

	/**
	 * Both switches start on, are stored when flipped and shown so on the next detail, and
	 * reach the player: share off marks the film as shared already, HD off starts an HD film with
	 * stream type 4 and leaves a film without HD at type 0.
	 */
	@Test
	public void shareAndHdSwitchesAreStoredAndUsedByPlayer() {
		// A session with publish_actions is opened before the start, and with it the share switch
		// is expected to be VISIBLE.
		Session.openForTest(Collections.singletonList("publish_actions"));
		MainActivity main = Host.startMain().get();
		AbsListView list = FilmScreens.openCategory(main, "Krimi & Thriller");
		View v = FilmScreens.openFilm(main, list, "Nebel über Hamburg").getView();
		Switch share = (Switch) v.findViewById(R.id.fbShareToggle);
		Switch hd = (Switch) v.findViewById(R.id.hdOptToggle);
		assertEquals(View.VISIBLE, share.getVisibility());
		assertTrue(share.isChecked() && hd.isChecked());
		// With both switches on, this film plays at VIDEO_TYPE 0 and SHARED is still false.
		Bundle player = play(main, v, true);
		assertEquals(0, player.getInt("VIDEO_TYPE"));
		assertFalse(player.getBoolean("SHARED"));

		// Each click flips its switch and stores it at once; the reads pass true as the default,
		// so a false result proves a value was written.
		share.performClick();
		hd.performClick();
		assertFalse(ApplicationContextProvider.getBooleanAppSetting("shareWatch", true));
		assertFalse(ApplicationContextProvider.getBooleanAppSetting("hdWatch", true));
		// With HD off this HD film starts at VIDEO_TYPE 4, and with sharing off the player treats
		// it as SHARED already.
		player = play(main, v, false);
		assertEquals(4, player.getInt("VIDEO_TYPE"));
		assertTrue(player.getBoolean("SHARED"));

		main.onBackPressed();
		v = FilmScreens.openFilm(main, FilmScreens.shownList(main), "Kaltes Blut").getView();
		// The stored false values show on the next film's switches; Kaltes Blut has no HD stream,
		// so it stays at type 0.
		assertFalse(((Switch) v.findViewById(R.id.fbShareToggle)).isChecked());
		assertFalse(((Switch) v.findViewById(R.id.hdOptToggle)).isChecked());
		assertEquals(0, play(main, v, false).getInt("VIDEO_TYPE"));
	}

	/** Taps play, starts the player with the intent it sent and returns the player's state once its configuration is in. */
	private static Bundle play(MainActivity main, View detail, boolean share) {
		detail.findViewById(R.id.film_thumb_overlay).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(FilmPlayerActivity.class.getName(), intent.getComponent().getClassName());
		// The default is the opposite of share, so a missing SHARE extra fails the check for
		// either value.
		assertEquals(share, intent.getBooleanExtra("SHARE", !share));
		ActivityController<FilmPlayerActivity> c = Robolectric.buildActivity(FilmPlayerActivity.class, intent).setup();
		// mPlayerState is static; the state is read only after the fragment has moved past
		// STATE_UNINITIALIZED.
		Host.waitFor(() -> FilmPlayerFragment.mPlayerState != FilmPlayerFragment.STATE_UNINITIALIZED);
		Fragment f = c.get().getFragmentManager().findFragmentByTag("playerfragment");
		Bundle state = new Bundle();
		// onSaveInstanceState is called directly to read the fragment's values, and the activity
		// is torn down afterwards so its player work stops before the next play.
		f.onSaveInstanceState(state);
		c.pause().stop().destroy();
		return state;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static int loadedWidth(ImageView view) {
		// Polls until the ImageView holds a BitmapDrawable, then returns that bitmap's width in
		// pixels.
		Host.waitFor(() -> view.getDrawable() instanceof BitmapDrawable);
		return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
	}
}
