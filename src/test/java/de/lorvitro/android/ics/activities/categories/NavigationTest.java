/*
 * Walks MainActivity's back navigation between home, film detail and film list, checking the
 * fragment back stack after each step. It uses HomeFragmentTest's tap and shownFilm helpers. Each
 * action ends in Host.idle or Host.waitFor, so fragment transactions have been applied before the
 * stack count and the content are checked.
 */
package de.lorvitro.android.ics.activities.categories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.view.ViewGroup;
import android.widget.ListView;

import de.lorvitro.android.ics.Host;
import de.lorvitro.android.ics.R;
import de.lorvitro.android.ics.activities.films.FilmListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	@Before
	@After
	public void launchState() {
		// Set both before and after each test, because a static field outlives the test and would
		// otherwise carry its value into other tests in the same JVM.
		HomeFragment.onLaunched = true;
	}

	private static Fragment content(MainActivity main) {
		return main.getFragmentManager().findFragmentById(R.id.content_container);
	}

	/** Opens the film list of the menu's category at list position 2 (Drama). */
	private static void openDramaFromMenu(MainActivity main) {
		main.findViewById(R.id.toggle_image).performClick();
		ListView menu = (ListView) main.findViewById(R.id.category_list);
		// The menu list fills after the toggle opens it, so position 2 must exist before it can be
		// clicked.
		Host.waitFor(() -> menu.getChildCount() > 2);
		menu.performItemClick(menu.getChildAt(2), 2, menu.getItemIdAtPosition(2));
		Host.waitFor(() -> content(main) instanceof FilmListFragment);
	}

	private static void back(MainActivity main) {
		main.onBackPressed();
		Host.idle();
	}

	@Test
	public void backClearsTheStackFromAFilmListElseGoesOneStepElseToTheBackground() {
		MainActivity main = Host.startMain().get();
		ViewGroup rows = (ViewGroup) main.findViewById(R.id.films_container);
		HomeFragmentTest.tap(rows.getChildAt(2), 5, 10); // first film of the first row
		assertEquals(101, HomeFragmentTest.shownFilm(main).id);
		main.getDownloadList().setActiveDownload(HomeFragmentTest.shownFilm(main)); // as a running download does
		openDramaFromMenu(main);
		// Two entries: the detail opened from home, then the film list opened from the menu on top
		// of it.
		assertEquals(2, main.getFragmentManager().getBackStackEntryCount());

		back(main); // from the film list straight to the start, not to the film
		// The whole stack is popped, not one entry, and home is rebuilt with the same 5 children
		// as after start.
		assertEquals(0, main.getFragmentManager().getBackStackEntryCount());
		assertTrue(content(main) instanceof HomeFragment);
		assertEquals(5, ((ViewGroup) main.findViewById(R.id.films_container)).getChildCount());
		assertNull(ShadowAlertDialog.getLatestAlertDialog()); // continuing a download is asked at launch only

		openDramaFromMenu(main);
		ListView films = (ListView) main.findViewById(R.id.film_list);
		// The film list fills after it is shown; its position 0 is film 101.
		Host.waitFor(() -> films.getChildCount() > 0);
		films.performItemClick(films.getChildAt(0), 0, films.getItemIdAtPosition(0));
		Host.idle();
		assertEquals(101, HomeFragmentTest.shownFilm(main).id);

		back(main); // from the film one step back to its list
		assertTrue(content(main) instanceof FilmListFragment);
		assertEquals(1, main.getFragmentManager().getBackStackEntryCount());

		// One entry is left (the list); this back pops it to home, and only a back on home with an
		// empty stack moves the task to the background.
		back(main);
		assertTrue(content(main) instanceof HomeFragment);
		assertFalse(shadowOf(main).isTaskMovedToBack());
		back(main); // nothing left: the app goes to the background
		assertTrue(shadowOf(main).isTaskMovedToBack());
	}
}
