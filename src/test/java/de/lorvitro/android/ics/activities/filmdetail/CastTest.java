/*
 * Checks casting from a film detail using the application's VideoCastManager. Reporting a device
 * shows the route button. A film played while connected first plays its pre-rolls in
 * FilmPlayerActivity and is then handed to the device, and the mini controller names it. setUp and
 * tearDown reset the cast manager and the static playback location, since both outlive a test.
 * playAdsUntilFinished plays each URI the player's VideoView receives straight to its end, so the
 * ad chain moves on without the clock advancing.
 */
package de.lorvitro.android.ics.activities.filmdetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.AbsListView;
import android.widget.VideoView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.google.sample.castcompanionlibrary.widgets.MiniController;

import de.lorvitro.android.ics.Host;
import de.lorvitro.android.ics.R;
import de.lorvitro.android.ics.activities.categories.MainActivity;
import de.lorvitro.android.ics.activities.filmplayer.FilmPlayerActivity;
import de.lorvitro.android.ics.activities.films.FilmScreens;
import de.lorvitro.android.ics.app.ApplicationContextProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CastTest {

	private VideoCastManager mCast;

	@Before
	public void setUp() {
		VideoCastManager.resetForTest();
		mCast = ((ApplicationContextProvider) RuntimeEnvironment.getApplication()).getCastManager();
	}

	@After
	public void tearDown() {
		VideoCastManager.resetForTest();
		// mLocation is static and the test leaves it REMOTE, so it is put back to LOCAL for later
		// tests.
		FilmDetailFragment.mLocation = FilmDetailFragment.PlaybackLocation.LOCAL;
	}

	/**
	 * A found device shows the cast button; a film played from the detail while connected
	 * plays its pre-rolls here and is then handed to the device, whose media the mini controller
	 * names.
	 */
	@Test
	public void filmPlayedWhileConnectedIsHandedToDevice() {
		MainActivity main = Host.startMain().get();
		AbsListView list = FilmScreens.openCategory(main, "Krimi & Thriller");
		// With no device reported the route button is GONE; reportDevice makes it VISIBLE, both in
		// the list and in the detail.
		assertEquals(View.GONE, main.findViewById(R.id.media_route_button).getVisibility());
		mCast.reportDevice("Wohnzimmer");
		assertEquals(View.VISIBLE, main.findViewById(R.id.media_route_button).getVisibility());

		View detail = FilmScreens.openFilm(main, list, "Nebel über Hamburg").getView();
		assertEquals(View.VISIBLE, detail.findViewById(R.id.media_route_button).getVisibility());
		// Connecting before the play tap makes the detail set mLocation to REMOTE while it still
		// starts the local player, which plays the pre-rolls.
		mCast.connect();
		detail.findViewById(R.id.film_thumb_overlay).performClick();
		Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals(FilmPlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(FilmDetailFragment.PlaybackLocation.REMOTE, FilmDetailFragment.mLocation);

		List<String> ads = playAdsUntilFinished(Robolectric.buildActivity(FilmPlayerActivity.class, play).setup().get());
		// Exactly two pre-rolls play here before the film goes to the device.
		assertEquals(2, ads.size());

		MediaInfo cast = mCast.getRemoteMediaInfo();
		// The device receives the film_link string followed by the film's file name with its HD
		// suffix and .mp4, and the title as metadata.
		assertEquals(main.getString(R.string.film_link) + "nebel-ueber-hamburg-HD.mp4", cast.getContentId());
		assertEquals("Nebel über Hamburg", cast.getMetadata().getString(MediaMetadata.KEY_TITLE));
		MiniController mini = (MiniController) detail.findViewById(R.id.miniController1);
		assertEquals(View.VISIBLE, mini.getVisibility());
		assertEquals("Nebel über Hamburg", mini.getTitle().toString());
	}

	/** Plays every medium the player's VideoView is given to its end at once; returns them once the player finishes. */
	private static List<String> playAdsUntilFinished(FilmPlayerActivity player) {
		List<String> played = new ArrayList<>();
		Host.waitFor(() -> {
			VideoView view = (VideoView) player.findViewById(R.id.video_player);
			// The view can be missing while the player closes, and a missing view counts as no
			// URI.
			String uri = view == null ? null : shadowOf(view).getVideoURIString();
			// A URI is taken only when it differs from the last one taken, so each medium plays
			// once even though the condition is polled many times; nothing is taken once the
			// player is finishing.
			if (uri != null && !player.isFinishing() && (played.isEmpty() || !uri.equals(played.get(played.size() - 1)))) {
				played.add(uri);
				ShadowVideoView sv = shadowOf(view);
				// Registered before setDataSource because Robolectric's shadow MediaPlayer only
				// accepts data sources it has media info for; this one lasts 1000 ms with no
				// preparation delay.
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
				MediaPlayer mp = new MediaPlayer();
				try {
					mp.setDataSource(uri);
					mp.prepare();
				} catch (IOException e) {
					throw new AssertionError(e);
				}
				// Calling the view's own listeners with this player reports the medium as prepared
				// and then complete at once, so the player moves on to its next medium.
				sv.getOnPreparedListener().onPrepared(mp);
				sv.getOnCompletionListener().onCompletion(mp);
			}
			// The wait ends when the player activity finishes, which happens after the film has
			// been handed to the device.
			return player.isFinishing();
		});
		return played;
	}
}
