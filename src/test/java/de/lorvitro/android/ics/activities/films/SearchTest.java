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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	/**
	 * Job 5 and issue 11: the menu header's search field lists the films whose titles hold the
	 * words, for two words and for an umlaut alike (the query reaches the backend encoded once).
	 */
	@Test
	public void searchFromMenuListsMatchingFilms() {
		MainActivity main = Host.startMain().get();

		AbsListView results = search(main, "Kaltes Blut");
		assertEquals(main.getString(R.string.film_list_search_title),
				((TextView) main.findViewById(R.id.actionbar_title)).getText().toString());
		assertEquals(1, results.getCount());
		assertNotNull(FilmScreens.row(results, "Kaltes Blut"));

		results = search(main, "wölfe");
		assertEquals(1, results.getCount());
		assertNotNull(FilmScreens.row(results, "Wölfe im Harz"));
	}

	private static AbsListView search(MainActivity main, String query) {
		main.showMenu();
		Host.idle();
		EditText field = (EditText) main.findViewById(R.id.search);
		field.setText(query);
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		AbsListView before = (AbsListView) main.findViewById(R.id.film_list);
		Host.waitFor(() -> main.findViewById(R.id.film_list) != before
				&& ((AbsListView) main.findViewById(R.id.film_list)).getChildCount() > 0);
		return (AbsListView) main.findViewById(R.id.film_list);
	}
}
