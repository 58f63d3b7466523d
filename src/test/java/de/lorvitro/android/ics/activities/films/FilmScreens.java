/*
 * Shared helpers that perform user steps through the menu, film lists and film details, and wait
 * until each step's result is on screen. openCategory and openFilm both go through tap. tap finds
 * an item by its toString title in the adapter, scrolls it into view and clicks the laid-out row.
 * shownList and openFilm then poll with Host.waitFor on the fragment in content_container. row
 * searches only laid-out children, while position searches the whole adapter.
 */
package de.lorvitro.android.ics.activities.films;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import de.lorvitro.android.ics.Host;
import de.lorvitro.android.ics.R;
import de.lorvitro.android.ics.activities.categories.MainActivity;
import de.lorvitro.android.ics.activities.filmdetail.FilmDetailFragment;

/** Steps a user takes through the menu, film lists and details, shared by the film tests. */
public final class FilmScreens {

	private FilmScreens() {
	}

	/** Opens the menu and taps the category with this title; returns the shown film list. */
	public static AbsListView openCategory(MainActivity main, String title) {
		main.showMenu();
		ListView menu = (ListView) main.findViewById(R.id.category_list);
		tap(menu, title);
		return shownList(main);
	}

	/** The film list in front once its rows are laid out. */
	public static AbsListView shownList(MainActivity main) {
		// Both conditions are needed: the fragment can be in place before its list has laid out
		// any rows, and callers read rows right away.
		Host.waitFor(() -> main.getFragmentManager().findFragmentById(R.id.content_container) instanceof FilmListFragment
				&& ((AbsListView) main.findViewById(R.id.film_list)).getChildCount() > 0);
		return (AbsListView) main.findViewById(R.id.film_list);
	}

	/** Taps the film with this title in a list and returns its detail once shown. */
	public static FilmDetailFragment openFilm(MainActivity main, AbsListView list, String title) {
		tap(list, title);
		Host.waitFor(() -> main.getFragmentManager().findFragmentById(R.id.content_container) instanceof FilmDetailFragment
				&& main.getFragmentManager().findFragmentById(R.id.content_container).getView() != null);
		return (FilmDetailFragment) main.getFragmentManager().findFragmentById(R.id.content_container);
	}

	/** Scrolls the row whose item shows as title into view and taps it. */
	public static void tap(AbsListView list, String title) {
		// Waits until the adapter holds the title, since items may still be loading; position
		// gives -1 until then.
		Host.waitFor(() -> position(list, title) >= 0);
		int p = position(list, title);
		list.setSelection(p);
		// setSelection only requests a scroll, so the test waits for the layout that puts p
		// between the first and last visible positions.
		Host.waitFor(() -> p >= list.getFirstVisiblePosition() && p <= list.getLastVisiblePosition());
		// Children are indexed from the first visible row, so with first visible position 5 and p
		// 7 the row is child 2.
		View row = list.getChildAt(p - list.getFirstVisiblePosition());
		list.performItemClick(row, p, list.getItemIdAtPosition(p));
		// Idles so fragment transactions and other work posted by the click have run before the
		// caller checks the screen.
		Host.idle();
	}

	/** The laid-out row showing this film title, or null. */
	public static View row(AbsListView list, String title) {
		// Rows scrolled out of view are not children, so a title that is only in the adapter gives
		// null here.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(R.id.film_title);
			if (t != null && title.equals(t.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	private static int position(AbsListView list, String title) {
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item != null && title.equals(item.toString())) {
				return i;
			}
		}
		return -1;
	}

	/** The rating bar's background drawn as wide as its 100 px stars image (needs native graphics). */
	public static Bitmap drawStars(Drawable background) {
		// The background is stretched to exactly 100 × 20, so one column stands for a tenth of a
		// rating point and 6.9 fills up to column 69.
		Bitmap b = Bitmap.createBitmap(100, 20, Bitmap.Config.ARGB_8888);
		background.setBounds(0, 0, 100, 20);
		background.draw(new Canvas(b));
		return b;
	}
}
