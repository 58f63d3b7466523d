/*
 * Exercises like, unlike and like counts through the app's screens, using Session's test hooks,
 * Host's looper driving and Robolectric's toast and dialog shadows. Results are observed as toasts
 * and dialog titles. The recreation tests tap without a session, recreate the activity, then open
 * a session and expect the waiting like to finish by itself exactly once.
 */
package de.lorvitro.android.ics.activities.categories;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.Session;

import de.lorvitro.android.ics.Host;
import de.lorvitro.android.ics.R;
import de.lorvitro.android.ics.activities.filmdetail.FilmDetailFragment;
import de.lorvitro.android.ics.model.Film;
import de.lorvitro.android.ics.ui.HorizontalListView;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

	private static final String THANKS = "Danke für Deinen Like!";

	@Before
	public void setUp() {
		// Runs before each test, so every test starts from Session's reset state.
		Session.resetForTest();
	}

	/** Like the app, like it again → take it back, like it anew; like a film from its detail. */
	@Test
	public void likesAppAndFilmAndTakesLikeBack() {
		MainActivity main = Host.startMain().get();
		// The session is opened only after the home screen is up, with the publish_actions
		// permission.
		Session.openForTest(Arrays.asList("publish_actions"));
		View appLike = main.findViewById(R.id.overlay_container);
		tapAndWaitForToast(appLike, THANKS);

		// A second tap on an app already liked shows a dialog. Its positive button takes the like
		// back, and a further tap likes again.
		appLike.performClick();
		Host.waitFor(() -> dialogTitled("App bereits geliked"));
		tapAndWaitForToast(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE), "Like zurückgenommen");
		tapAndWaitForToast(appLike, THANKS);

		FilmDetailFragment detail = openFromHomeRow(main, "Kaltes Blut");
		tapAndWaitForToast(detail.getView().findViewById(R.id.overlay_container), THANKS);
	}

	/** The app's own count requests bring each screen its count, formatted for the locale, and no other. */
	@Test
	@Config(qualifiers = "de")
	public void likeCountsReachTheScreens() throws Exception {
		MainActivity main = Host.startMain().get();
		HomeFragment home = (HomeFragment) main.getFragmentManager().findFragmentById(R.id.content_container);
		Host.waitFor(() -> "1.234".equals(((TextView) main.findViewById(R.id.fbcount)).getText().toString()));

		FilmDetailFragment detail = openFromHomeRow(main, "Kaltes Blut");
		Host.waitFor(() -> "56.789".equals(((TextView) detail.getView().findViewById(R.id.fbcount)).getText().toString()));
		// Reads the private field by reflection. The home fragment still holds the raw "1234", so
		// the film's count reached only the detail screen.
		assertEquals("1234", field(home, "mLikeCount"));
	}

	/** An app like waiting for login survives recreation and completes alone. */
	@Test
	public void pendingAppLikeCompletesAfterRecreation() {
		ActivityController<MainActivity> c = Host.startMain();
		c.get().findViewById(R.id.overlay_container).performClick(); // no session: login fails, the like waits
		// Lets the failed login settle before the activity is destroyed and rebuilt.
		Host.idle();
		c.recreate();
		Session.openForTest(Arrays.asList("publish_actions"));
		Host.waitFor(() -> ShadowToast.shownToastCount() > 0);
		assertEquals(THANKS, ShadowToast.getTextOfLatestToast());

		// The rebuilt view is tapped only once it has its listener. Getting the dialog instead of
		// a second toast shows that the like ran exactly once.
		Host.waitFor(() -> c.get().findViewById(R.id.overlay_container).hasOnClickListeners());
		c.get().findViewById(R.id.overlay_container).performClick();
		Host.waitFor(() -> dialogTitled("App bereits geliked"));
		assertEquals(1, ShadowToast.shownToastCount());
	}

	/** A film like waiting for login survives recreation and completes alone, for that film. */
	@Test
	public void pendingFilmLikeCompletesAfterRecreation() {
		ActivityController<MainActivity> c = Host.startMain();
		openFromHomeRow(c.get(), "Kaltes Blut").getView().findViewById(R.id.overlay_container).performClick();
		Host.idle();
		c.recreate();
		Session.openForTest(Arrays.asList("publish_actions"));
		Host.waitFor(() -> ShadowToast.shownToastCount() > 0);
		assertEquals(THANKS, ShadowToast.getTextOfLatestToast());

		// Recreation brings a new detail fragment instance, so it is looked up again.
		Fragment detail = c.get().getFragmentManager().findFragmentById(R.id.content_container);
		detail.getView().findViewById(R.id.overlay_container).performClick();
		// The film dialog, not the app one, shows that the completed like belonged to this film.
		Host.waitFor(() -> dialogTitled("Film bereits geliked"));
		assertEquals(1, ShadowToast.shownToastCount());
	}

	/** Taps a film in the home screen's rows and returns its detail once shown. */
	public static FilmDetailFragment openFromHomeRow(MainActivity main, String title) {
		ViewGroup rows = (ViewGroup) main.findViewById(R.id.films_container);
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (rows.getChildAt(i) instanceof HorizontalListView) {
				HorizontalListView row = (HorizontalListView) rows.getChildAt(i);
				for (int p = 0; p < row.getAdapter().getCount(); p++) {
					if (title.equals(((Film) row.getAdapter().getItem(p)).title)) {
						// No view is passed, and the position doubles as the id.
						row.performItemClick(null, p, p);
						// Waits for the fragment's view as well, because callers search it right
						// after.
						Host.waitFor(() -> main.getFragmentManager().findFragmentById(R.id.content_container) instanceof FilmDetailFragment
								&& main.getFragmentManager().findFragmentById(R.id.content_container).getView() != null);
						return (FilmDetailFragment) main.getFragmentManager().findFragmentById(R.id.content_container);
					}
				}
			}
		}
		throw new AssertionError("no home row shows " + title);
	}

	private static void tapAndWaitForToast(View view, String text) {
		// Counts toasts before the tap, so an earlier toast cannot satisfy the wait.
		int shown = ShadowToast.shownToastCount();
		view.performClick();
		Host.waitFor(() -> ShadowToast.shownToastCount() > shown);
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	private static boolean dialogTitled(String title) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The latest dialog may be an older, dismissed one, hence the isShowing check.
		// String.valueOf turns a missing title into "null", which never matches.
		return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField finds only fields declared by the object's own class, not inherited
		// ones.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
