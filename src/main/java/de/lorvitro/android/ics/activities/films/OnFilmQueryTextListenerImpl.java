/*
 * Handles a film search submitted either from a SearchView or from an EditText's IME search
 * action, and both paths go through performSearch. A non-null query closes the sliding menu on
 * single-pane layouts and hides the soft keyboard. The query then goes to the FilmListFragment
 * already in the film list container, or to a new one created with the query as its argument and
 * switched in. The activity, menu helper and edit text are fixed at construction and used on every
 * search.
 */
package de.lorvitro.android.ics.activities.films;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import de.lorvitro.android.ics.R;
import de.lorvitro.android.ics.activities.categories.MainActivity;
import de.lorvitro.android.ics.commons.HasMenuToggle;

@SuppressLint("NewApi")
public class OnFilmQueryTextListenerImpl implements SearchView.OnQueryTextListener, TextView.OnEditorActionListener {

	public static final String TAG = OnFilmQueryTextListenerImpl.class.getSimpleName();

	private final EditText searchView;

	private final Activity mFragmentActivity;

	private HasMenuToggle mMenuHelper;

	public OnFilmQueryTextListenerImpl(Activity ctx, HasMenuToggle menuHelper, EditText searchView) {
		this.mFragmentActivity = ctx;
		this.mMenuHelper = menuHelper;
		this.searchView = searchView;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return performSearch(query);
	}

	/**
	 * Returns true once the query has been dispatched. A null query is only logged and returns
	 * false, leaving the menu, keyboard and fragments untouched.
	 */
	private boolean performSearch(String query) {
		boolean consumed = false;
		if (null != query) {
			boolean dualPane = mFragmentActivity.getResources().getBoolean(R.bool.dual_pane);
			// On dual-pane layouts the sliding menu is left as it is.
			if (!dualPane) {
				mMenuHelper.getSlidingMenu().toggle();
			}

			InputMethodManager imm = (InputMethodManager) mFragmentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Uses the edit text's window token, so that view must be attached when a search runs.
			imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

			FilmListFragment listFragment = ((FilmListFragment) mFragmentActivity.getFragmentManager().findFragmentById(R.id.film_list_container));
			// An existing list fragment is reused. Otherwise a new one receives the query under
			// "search_query" and is switched in. The query is handed on as typed; FilmListFragment
			// encodes it once for the URL.
			if (listFragment != null) {
				listFragment.initBySearch(query);
			} else {

				FilmListFragment filmListFragment = new FilmListFragment();
				Bundle b = new Bundle();
				b.putString(FilmListFragment.ARG_QUERY, query);
				filmListFragment.setArguments(b);
				MainActivity.switchFragment(mFragmentActivity.getFragmentManager(), filmListFragment, FilmListFragment.TAG);
			}
			consumed = true;
		}
		else {
			Log.w(TAG, "Search query null?!");
		}
		return consumed;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Returning false leaves each keystroke to the default handling; only a submit starts a
		// search.
		return false;
	}


	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean consumed = false;
		// Other editor actions, such as Done or Next, return false so their default handling still
		// applies.
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			// The performSearch result is ignored, and a search action is reported as consumed
			// either way.
			performSearch(v.getText().toString());
			consumed = true;
		}
		return consumed;
	}

}
