/*
 * Checks the state right after MainActivity starts: HomeFragment in the content container,
 * CategoryListFragment in the menu container, and a home rows container already filled.
 */
package de.lorvitro.android.ics.activities.categories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import de.lorvitro.android.ics.Host;
import de.lorvitro.android.ics.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startShowsHomeInFrontAndMenuBehind() {
		MainActivity main = Host.startMain().get();
		assertTrue(main.getFragmentManager().findFragmentById(R.id.content_container) instanceof HomeFragment);
		assertTrue(main.getFragmentManager().findFragmentById(R.id.menu_container) instanceof CategoryListFragment);
		ViewGroup rows = (ViewGroup) main.findViewById(R.id.films_container);
		// More than one child is needed, because the container already holds a non-row first child
		// before any category is added.
		assertTrue(rows.getChildCount() > 1);
	}
}
