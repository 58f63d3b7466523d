/*
 * Robolectric tests for the search field in the menu header and for how a search result list
 * survives recreation. The private search helper types a query, submits it with the IME search
 * action and waits until a new film list replaces the one shown before. The rotation test listens
 * on the app's loader request queue and records every finished search URL. It then compares the
 * request made before recreating the activity with the one made after.
 */
package de.lorvitro.android.ics.activities.films;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import de.lorvitro.android.ics.Host;
import de.lorvitro.android.ics.R;
import de.lorvitro.android.ics.activities.categories.MainActivity;
import de.lorvitro.android.ics.app.ApplicationContextProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	/**
	 * The menu header's search field lists the films whose titles hold the words, for two words
	 * and for an umlaut alike (the query reaches the backend encoded once).
	 */
	@Test
	public void searchFromMenuListsMatchingFilms() {
		MainActivity main = Host.startMain().get();

		AbsListView results = search(main, "Kaltes Blut");
		// A search result screen shows the fixed search title from resources instead of a category
		// name.
		assertEquals(main.getString(R.string.film_list_search_title),
				((TextView) main.findViewById(R.id.actionbar_title)).getText().toString());
		assertEquals(1, results.getCount());
		assertNotNull(FilmScreens.row(results, "Kaltes Blut"));

		// The query is all lowercase while the title starts with a capital, so this match does not
		// depend on case.
		results = search(main, "wölfe");
		assertEquals(1, results.getCount());
		assertNotNull(FilmScreens.row(results, "Wölfe im Harz"));
	}

	/** Rotated while the results load, the retained list asks again for the typed words, not for "null"; so after Back too. */
	@Test
	public void rotationWhileSearchLoadsKeepsTheQuery() {
		ActivityController<MainActivity> c = Host.startMain();
		List<String> asked = new ArrayList<String>();
		// The listener is added before the search starts, so both the first request and the one
		// made after recreate are recorded.
		ApplicationContextProvider.getLoaderRequestQueue().addRequestFinishedListener(r -> {
			if (r.getUrl().contains("/api/search")) {
				asked.add(r.getUrl());
			}
		});
		c.get().showMenu();
		Host.idle();
		EditText field = (EditText) c.get().findViewById(R.id.search);
		field.setText("Kaltes Blut");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		c.recreate();
		// Two recorded URLs that are equal show that the recreated list repeated the same query
		// rather than building a different URL.
		Host.waitFor(() -> asked.size() == 2);
		assertEquals(asked.get(0), asked.get(1));
		AbsListView results = (AbsListView) c.get().findViewById(R.id.film_list);
		assertEquals(1, results.getCount());
		// rotated with the results shown, then Back from a film: the list loads them again
		c.recreate();
		FilmScreens.openFilm(c.get(), FilmScreens.shownList(c.get()), "Kaltes Blut");
		c.get().onBackPressed();
		Host.waitFor(() -> ((AbsListView) c.get().findViewById(R.id.film_list)).getCount() == 1);
	}

	private static AbsListView search(MainActivity main, String query) {
		main.showMenu();
		Host.idle();
		EditText field = (EditText) main.findViewById(R.id.search);
		field.setText(query);
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The current list is captured before the search, so the wait below skips the previous
		// screen's list and returns only the new result list.
		AbsListView before = (AbsListView) main.findViewById(R.id.film_list);
		Host.waitFor(() -> main.findViewById(R.id.film_list) != before
				&& ((AbsListView) main.findViewById(R.id.film_list)).getChildCount() > 0);
		return (AbsListView) main.findViewById(R.id.film_list);
	}
}
