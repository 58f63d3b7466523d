/*
 * Opens the side menu and checks each category row: its title, its film count, and an icon bitmap
 * that must be the very object in the bitmap cache. It then taps a category and expects that
 * category's film list in the content area, with the menu hidden.
 */
package de.lorvitro.android.ics.activities.categories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.lorvitro.android.ics.Host;
import de.lorvitro.android.ics.R;
import de.lorvitro.android.ics.activities.films.FilmListFragment;
import de.lorvitro.android.ics.app.ApplicationContextProvider;
import de.lorvitro.android.ics.model.Category;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CategoryListFragmentTest {

	@Test
	public void menuListsCategoriesWithCountAndThumbnailAndOpensTheirFilmList() {
		MainActivity main = Host.startMain().get();
		main.findViewById(R.id.toggle_image).performClick();
		ListView list = (ListView) main.findViewById(R.id.category_list);
		// the header (search, downloads), then the categories in the order of the answer
		String[] titles = {"Empfehlungen", "Drama", "Krimi & Thriller", "Dokumentation"};
		int[] ids = {10, 11, 12, 13};
		String[] counts = {"3", "3", "3", "2"};
		// The header is one list row, so four categories make five rows.
		assertEquals(1 + titles.length, list.getCount());
		// ListView creates children only for visible rows, so this wait assumes that all five rows
		// fit on the screen.
		Host.waitFor(() -> list.getChildCount() == list.getCount());
		for (int i = 0; i < titles.length; i++) {
			View row = list.getChildAt(1 + i);
			assertEquals(titles[i], ((TextView) row.findViewById(R.id.category_title)).getText().toString());
			assertEquals(counts[i], ((TextView) row.findViewById(R.id.category_film_count)).getText().toString());
			ImageView icon = (ImageView) row.findViewById(R.id.category_thumb_icon);
			String url = Category.IMG_BASE_URL + ids[i] + ".png";
			// The url is built the way retrieveThumbnailURL builds it, e.g. id 12 gives
			// IMG_BASE_URL + "12.png". Comparing with == demands the exact cached instance.
			Host.waitFor(() -> icon.getDrawable() instanceof BitmapDrawable
					&& ((BitmapDrawable) icon.getDrawable()).getBitmap() == ApplicationContextProvider.mBitmapLruCache.get(url));
		}

		// Position 2 is Drama, after the header and Empfehlungen, which is why id 11 is expected.
		list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
		// Runs the fragment transaction that the click posted.
		Host.idle();
		Fragment shown = main.getFragmentManager().findFragmentById(R.id.content_container);
		assertTrue(shown instanceof FilmListFragment);
		assertEquals(11, ((Category) shown.getArguments().getParcelable("category")).id);
		assertFalse(main.findViewById(R.id.menu_container).isShown());
	}
}
