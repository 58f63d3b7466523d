/*
 * Robolectric tests that drive the main activity like a user to check a category's film list: rows
 * on a phone, a grid on a tablet, and a load that fails. Each test starts the main activity
 * through Host, reaches a list with FilmScreens.openCategory or a direct onCategorySelected call,
 * and then reads views, pixels, started intents and toasts. The phone test also checks that one
 * category opening makes exactly one backend request, and that a recycled row drops stale rating
 * stars. Native graphics mode is set on the class so the rating drawable can be painted into a
 * bitmap and its pixels read.
 */
package de.lorvitro.android.ics.activities.films;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.lorvitro.android.ics.Host;
import de.lorvitro.android.ics.R;
import de.lorvitro.android.ics.activities.categories.MainActivity;
import de.lorvitro.android.ics.activities.filmdetail.FilmDetailFragment;
import de.lorvitro.android.ics.model.Category;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilmListFragmentTest {

	/** On a phone, a category from the menu lists its films in rows; a row opens the film. */
	@Test
	public void categoryFromMenuListsFilmsInRowsAndOpensOne() {
		MainActivity main = Host.startMain().get();
		// The hit count is read before opening, so the difference counts only the requests this
		// opening made; 1 means the category was fetched exactly once.
		int before = Backend.hits("/api/category/12");
		AbsListView list = FilmScreens.openCategory(main, "Krimi & Thriller");
		assertTrue(list instanceof ListView);
		assertEquals(1, Backend.hits("/api/category/12") - before);
		assertEquals("Krimi & Thriller", ((TextView) main.findViewById(R.id.actionbar_title)).getText().toString());
		assertEquals(3, list.getCount());

		View row = FilmScreens.row(list, "Nebel über Hamburg");
		assertEquals("16", ((TextView) row.findViewById(R.id.film_fsk)).getText().toString());
		assertEquals("2014", ((TextView) row.findViewById(R.id.film_year)).getText().toString());
		// IMDb 6.9 fills the 100 px stars image up to 69 px with the star colour.
		Bitmap bar = FilmScreens.drawStars(((ImageView) row.findViewById(R.id.film_rating_stars)).getBackground());
		// Pixel 66 lies inside the 69 px filled part and pixel 72 just past it, so the two colours
		// bracket the boundary at 6.9 × 10.
		assertEquals(0xFFFFC107, bar.getPixel(66, 10));
		assertEquals(0xFF262626, bar.getPixel(72, 10));
		ImageView cover = (ImageView) row.findViewById(R.id.film_thumb_icon);
		// The cover arrives asynchronously, so the test waits until the image view holds a bitmap
		// drawable before reading its width.
		Host.waitFor(() -> cover.getDrawable() instanceof BitmapDrawable);
		assertEquals(172, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());

		main.findViewById(R.id.share_image).performClick();
		// The share tap starts a chooser; the share text sits on the inner intent carried in
		// EXTRA_INTENT, not on the chooser itself.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(main.getString(R.string.share_link), share.getStringExtra(Intent.EXTRA_TEXT));

		FilmDetailFragment detail = FilmScreens.openFilm(main, list, "Das letzte Signal");
		assertEquals("Das letzte Signal", ((TextView) detail.getView().findViewById(R.id.film_title)).getText().toString());

		// A row recycled from a rated film (Wölfe im Harz) for one without rating shows no stars.
		AbsListView docs = FilmScreens.openCategory(main, "Dokumentation");
		View rated = FilmScreens.row(docs, "Wölfe im Harz");
		assertNotNull(rated.findViewById(R.id.film_rating_stars).getBackground());
		assertEquals("Gletscher und Zeit", docs.getItemAtPosition(1).toString());
		// The rated row is passed to getView as the view to reuse for position 1, the unrated
		// film, so the adapter must clear the stars background it set before.
		assertNull(docs.getAdapter().getView(1, rated, docs).findViewById(R.id.film_rating_stars).getBackground());
	}

	/** Where dual_pane is set, the films come in a grid, and a cell opens its film. */
	@Test
	@Config(qualifiers = "sw600dp")
	public void tabletShowsCategoryAsGrid() {
		MainActivity main = Host.startMain().get();
		// The sw600dp qualifier makes Robolectric pick the large-screen resources, where the list
		// is a GridView rather than a ListView.
		AbsListView grid = FilmScreens.openCategory(main, "Drama");
		assertTrue(grid instanceof GridView);
		assertEquals(3, grid.getCount());
		assertNotNull(FilmScreens.row(grid, "Sommer in Ostende"));
		FilmDetailFragment detail = FilmScreens.openFilm(main, grid, "Sommer in Ostende");
		assertEquals("Sommer in Ostende", ((TextView) detail.getView().findViewById(R.id.film_title)).getText().toString());
	}

	/** A category the backend does not know: the load fails with the toast, the list stays empty and shows again. */
	@Test
	public void failedLoadShowsToast() {
		MainActivity main = Host.startMain().get();
		// Category id 99 has no backend data, so this call starts a load that fails.
		main.onCategorySelected(new Category(99, "weg", "Weg", 0, 0));
		Host.waitFor(() -> "Es ist ein Fehler beim Laden aufgetreten.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, ((AbsListView) main.findViewById(R.id.film_list)).getCount());
		View list = main.getFragmentManager().findFragmentById(R.id.content_container).getView();
		// After the failure the progress indicator must be hidden and the empty list container
		// shown again, not left in the loading state.
		assertEquals(View.GONE, list.findViewById(R.id.progressContainer).getVisibility());
		assertEquals(View.VISIBLE, list.findViewById(R.id.listContainer).getVisibility());
	}
}
