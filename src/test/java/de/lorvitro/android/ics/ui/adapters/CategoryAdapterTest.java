/*
 * Checks that CategoryAdapter.sortAndPruneCategories orders categories by the static resOrder
 * array, drops ids not in it and keeps only the first category of a repeated id. The array is
 * swapped for the test and restored afterwards.
 */
package de.lorvitro.android.ics.ui.adapters;

import static org.junit.Assert.assertEquals;

import de.lorvitro.android.ics.model.Category;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CategoryAdapterTest {

	/**
	 * Read when the test instance is built, before the test replaces the array, so restoreOrder
	 * can put back the original for other tests.
	 */
	private final int[] mSavedOrder = CategoryAdapter.resOrder;

	@After
	public void restoreOrder() {
		CategoryAdapter.resOrder = mSavedOrder;
	}

	@Test
	public void sortAndPruneFollowsResOrderAndKeepsTheFirstOfAnId() {
		CategoryAdapter.resOrder = new int[] {13, 11, 10};
		List<Category> data = Arrays.asList(new Category(10, "a", "A", 0, 1), new Category(11, "b", "B", 0, 1),
				new Category(12, "c", "C", 0, 1), new Category(13, "d", "D", 0, 1), new Category(11, "e", "E", 0, 1));
		List<String> slugs = new ArrayList<String>();
		for (Category c : CategoryAdapter.sortAndPruneCategories(data)) {
			slugs.add(c.slug);
		}
		// Id 12 is not in resOrder and is dropped, and the second category with id 11 ("e") loses
		// to "b", leaving 13, 11, 10.
		assertEquals(Arrays.asList("d", "b", "a"), slugs);
	}
}
