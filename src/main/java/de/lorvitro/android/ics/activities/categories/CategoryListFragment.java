/*
 * Shows the category list as a ListView whose single header holds a current-download row, a table
 * of downloaded films and a search bar. Category data arrives through updateCategoryAdapter, which
 * copies the HomeScreen, sorts and prunes it through CategoryAdapter and hands the result to the
 * adapter; if the view does not exist yet, only the copy is kept and onActivityCreated applies it
 * later, or falls back to the saved Bundle. Download rows are driven from outside through
 * showDownload, updateDownload, hideDownload and updateDownloadCategory, and read shared static
 * state on MainActivity (downloadingFile, downloadingfilm, mDownloadManager). The host must
 * implement both callback interfaces and be a MainActivity, and onActivityCreated must run before
 * any download method, since it creates the header views they touch.
 */
package de.lorvitro.android.ics.activities.categories;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.example.android.swipedismiss.SwipeDismissTouchListener;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import de.lorvitro.android.ics.R;
import de.lorvitro.android.ics.activities.films.OnFilmQueryTextListenerImpl;
import de.lorvitro.android.ics.app.ApplicationContextProvider;
import de.lorvitro.android.ics.commons.HasMenuToggle;
import de.lorvitro.android.ics.commons.activites.BaseFragment;
import de.lorvitro.android.ics.download.BlankoActivity;
import de.lorvitro.android.ics.download.FromNoteActivity;
import de.lorvitro.android.ics.download.OfflineFilmListAdapter;
import de.lorvitro.android.ics.model.Category;
import de.lorvitro.android.ics.model.Film;
import de.lorvitro.android.ics.model.HomeScreen;
import de.lorvitro.android.ics.ui.adapters.CategoryAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A Fragment that shows a list of all available {@link de.lorvitro.android.ics.model.Category}s.
 */
public class CategoryListFragment extends BaseFragment {

    public static final String TAG = CategoryListFragment.class.getSimpleName();
    /**
     * If specified and value is a CharSequence, the data is used as category search string to
     * fill the initial search bar text.
     */
    private static final String ARG_QUERY = "ARG_QUERY";
    /**
     * If specified and value is Parcelable, the data is used to initialise
     * the {@link #mCategories}.
     */
    private static final String ARG_HOMESCREEN = "ARG_HOMESCREEN";
    /**
     * Written in onSaveInstanceState; restoring in onActivityCreated reads only ARG_QUERY and
     * ARG_HOMESCREEN.
     */
    private static final String ARG_SHOWLIST = "ARG_SHOWLIST";
    /**
     * Sorted and pruned copy last given to the adapter; null until the first update and again
     * after onDestroyView.
     */
    protected ArrayList<Category> mCategories = null;
    /**
     * These header views are found in onActivityCreated and stay null before that, so the download
     * methods must not run earlier.
     */
    public View currentDownload;
    public TextView currentDownloadText;
    public TextView currentDownloadStatus;
    public ProgressBar currentDownloadProgressBar;
    public View currentDownloadDevider;
    public View downloadHead;
    public ListView mListView;
    /**
     * A cache to hold the currently bound {@link de.lorvitro.android.ics.model.Category}s.
     */
    private HomeScreen mHomeScreen;
    /**
     * Root of the inflated category_list layout.
     */
    private View mView;
    /**
     * Search field in the list header; its editor-action listener is removed in onDestroyView.
     */
    private EditText mSearchView;
    /**
     * Adapter providing the category items to the {@link #mListView}
     */
    private CategoryAdapter mCategoryAdapter;
    /**
     * Passed to the search listener together with the host activity.
     */
    private HasMenuToggle mMenuHelper;
    /**
     * Host kept from onAttach and used as the Context for intents and the offline adapter.
     */
    private Activity activity;
    private OnCategorySelectedListener mListener;
    /**
     * Table of downloaded films, rebuilt from scratch by updateDownloadCategory.
     */
    private TableLayout downloadCategory;
    /**
     * Replaced on every updateDownloadCategory call and used only to build row views.
     */
    private OfflineFilmListAdapter adapter;


    /**
     * Rejects a host lacking either callback interface with IllegalStateException, so mListener
     * and mMenuHelper are set for the whole attached period.
     */
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        if (activity instanceof OnCategorySelectedListener) {
            try {
                mListener = (OnCategorySelectedListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnCategorySelectedListener");
            }
        } else {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        if (activity instanceof HasMenuToggle) {
            try {
                mMenuHelper = (HasMenuToggle) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement HasMenuToggle");
            }
        } else {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
    }

    /**
     * Clears the two callback references taken in onAttach.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mMenuHelper = null;
        mListener = null;
    }

    /**
     * Releases everything tied to the view; mHomeScreen is cleared too, so on the next
     * onActivityCreated the saved Bundle is the only data source.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mListView = null;
        mCategories = null;
        if (mCategoryAdapter != null) {
            mCategoryAdapter.nullify();
        }
        mCategoryAdapter = null;
        mHomeScreen = null;
        mView = null;
        mSearchView.setOnEditorActionListener(null);
        mSearchView = null;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * mItemsContainer, mProgressContainer and mItemsShown are not declared here and so come from
     * BaseFragment; the header and adapter are added later, in onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.category_list, container, false);
        mListView = (ListView) mView.findViewById(R.id.category_list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Passes the raw ListView position on, header included.
                CategoryListFragment.this.onItemClick(position);
            }
        });
        mItemsContainer 	= mView.findViewById(R.id.listContainer);
        mProgressContainer 	= mView.findViewById(R.id.progressContainer);
        mItemsShown = true;
        return mView;

    }

    /**
     * The ListView counts the header as position 0, and getItemAtPosition goes through its
     * header-wrapping adapter, so position 1 yields the first category.
     */
    protected void onItemClick(int position) {
        Category category = (Category) mListView.getItemAtPosition(position);
        mListener.onCategorySelected(category);

    }

    /**
     * Builds the header, wires its listeners, then adds it to the list before setAdapter, which
     * older platforms require for header views.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View header = inflater.inflate(R.layout.category_list_header, null);

        // Current download status views
        currentDownloadText = (TextView) header.findViewById(R.id.current_film_title);
        currentDownloadStatus = (TextView) header.findViewById(R.id.current_status_text);
        currentDownload = header.findViewById(R.id.current_download_status);
        currentDownloadDevider = header.findViewById(R.id.current_download_category_devider);
        downloadHead = header.findViewById(R.id.download_container);
        // Tapping the download section reports to the host via onDownloadCategorySelected.
        downloadHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onDownloadCategorySelected();
            }
        });
        currentDownloadProgressBar = (ProgressBar) header.findViewById(R.id.current_download_progress);
        // Max 100 matches the percentage values given to updateDownload; the bar stays
        // indeterminate until the first progress update.
        currentDownloadProgressBar.setMax(100);
        currentDownloadProgressBar.setIndeterminate(true);

        // Opens the current download
        currentDownload.setOnClickListener(new View.OnClickListener() {

            // Closes the sliding menu, which assumes the host is a SlidingFragmentActivity, and
            // then opens FromNoteActivity.
            @Override
            public void onClick(View v) {
                ((SlidingFragmentActivity) CategoryListFragment.this.getActivity()).toggle();
                Intent resultIntent = new Intent(activity, FromNoteActivity.class);
                activity.startActivity(resultIntent);
            }
        });

        // Activate Swipe to Dismiss
        currentDownload.setOnTouchListener(new SwipeDismissTouchListener(
                currentDownload,
                null,
                new SwipeDismissTouchListener.DismissCallbacks() {
                    @Override
                    public boolean canDismiss(Object token) {
                        // Every swipe on the current-download row is accepted.
                        return true;
                    }

                    @Override
                    public void onDismiss(View view, Object token) {
                        // Hides the row, then cancels the transfer and deletes its partial file
                        // before clearing the active entry and refreshing the download section.
                        view.setVisibility(View.GONE);
                        // The download is cancelled by the URL from getStreamURL(Film.MP4), and its
                        // partial file is found from that same URL plus ".download", so both calls
                        // must use the same type.
                        MainActivity.mDownloadManager.cancelDownload(MainActivity.downloadingfilm.getStreamURL(Film.MP4));
                        ((MainActivity) getActivity()).getDownloadList().delete(((MainActivity) getActivity()).getDownloadList().toFileName(MainActivity.downloadingfilm.getStreamURL(Film.MP4)) + ".download");
                        ((MainActivity) getActivity()).getDownloadList().removeActiveDownload();

                        // Resetting the static flag lets updateDownloadCategory hide downloadHead
                        // when no downloaded films remain, and stops onActivityCreated from
                        // showing the row again.
                        MainActivity.downloadingFile = false;
                        ((MainActivity) getActivity()).getDownloadList().getMap();
                        ((MainActivity) getActivity()).getCategory().updateDownloadCategory();
                    }
                }));

        //Activate downloaded section
        downloadCategory = (TableLayout) header.findViewById(R.id.download_category);
        // Needs downloadCategory, found just above, and a MainActivity host for the download list.
        updateDownloadCategory();

        // Search bar: only enabled from API level 11 on, hidden otherwise.
        mSearchView = (EditText) header.findViewById(R.id.search);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mSearchView.setOnEditorActionListener(new OnFilmQueryTextListenerImpl(
                    (MainActivity) getActivity(),
                    mMenuHelper,
                    mSearchView));
        } else {
            // disable search bar
            mSearchView.setVisibility(View.GONE);
        }

        // The header becomes list position 0, so list positions of categories are shifted by one.
        mListView.addHeaderView(header);
        mListView.setHeaderDividersEnabled(false);

        // Initialise the adapter
        mListView.setAdapter(mCategoryAdapter);
        // Single choice keeps the tapped category activated; setActivateOnCategoryClick can switch
        // this later.
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Use the data already set first
        if (mHomeScreen != null) {
            // mHomeScreen is set here when updateCategoryAdapter ran before the view existed, and
            // it takes priority over saved state.
            updateCategoryAdapter(mHomeScreen);
        }
        // Then retrieved data from savedInstanceState if any
        else {
            if (savedInstanceState != null) {
                if (savedInstanceState.containsKey(ARG_HOMESCREEN)) {
                    Log.d(TAG, "Restored instance bundle contains category list");

                    // The query is restored only when the bundle also holds a home screen.
                    CharSequence querySeq = savedInstanceState.getCharSequence(ARG_QUERY);
                    if (querySeq != null) {
                        mSearchView.setText(querySeq);
                    }

                    Log.d(TAG, "Restore saved instance state");

                    if (savedInstanceState.containsKey(ARG_HOMESCREEN)) {
                        Log.d(TAG, "Restored instance bundle contains category list");

                        // Restored data goes through the same copy, sort and prune path as live
                        // data.
                        HomeScreen hs = savedInstanceState.getParcelable(ARG_HOMESCREEN);
                        updateCategoryAdapter(hs);
                    }
                } else {
                    // A bundle without categories leaves the list empty; only an error is logged.
                    Log.e(TAG, "No data for Category list initialisation.");
                }
            }
        }
        // Shows the current-download row again after view recreation when the shared flag says a
        // download is running.
        if (MainActivity.downloadingFile) {
            showDownload(MainActivity.downloadingfilm.title);
        }
    }

    /**
     * The search field lives in the list header, so it is looked up through mListView; once the
     * view is destroyed, no query is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(ARG_SHOWLIST, mItemsShown);
        if (mListView != null) {
            EditText searchView = (EditText) mListView.findViewById(R.id.search);
            if (searchView != null) {
                outState.putCharSequence(ARG_QUERY, searchView.getText());
            }
        }
        if (mHomeScreen != null) {
            outState.putParcelable(ARG_HOMESCREEN, mHomeScreen);
        }
    }

    /**
     * Uses mListView, so it must be called after onCreateView and before onDestroyView.
     */
    public void setActivateOnCategoryClick(boolean activateOnCategoryClick) {
        // When setting CHOICE_MODE_SINGLE, ListView will automatically
        // give items the 'activated' state when touched.
        mListView.setChoiceMode(activateOnCategoryClick
                ? ListView.CHOICE_MODE_SINGLE
                : ListView.CHOICE_MODE_NONE);
    }

    /**
     * Method to initialise the adapter with data or to update the given data in the adapter if
     * it's already there.
     */
    public void updateCategoryAdapter(HomeScreen homescreen) {
        // Duplicate the list, otherwise the method will take the reference
        mHomeScreen = new HomeScreen(new ArrayList<Category>(homescreen.mCategories), new ArrayList(homescreen.mFilmLists));
        // Without a view, only the copy is kept; onActivityCreated applies it when the view is
        // built.
        if (mListView != null) {

            // Create the adapter and assign it to our ListView
            if (mCategoryAdapter == null && mHomeScreen.mCategories != null) {
                // The adapter is created once, lazily, and reused by later updates.
                Log.d(TAG, "Create new category adapter");
                mCategoryAdapter = new CategoryAdapter(ApplicationContextProvider.getContext(), R.layout.category_list_row_layout);
                mListView.setAdapter(mCategoryAdapter);
            }

            // Ordering and pruning are done by CategoryAdapter; a null result leaves the adapter's
            // current data in place.
            List<Category> orderedCategories = CategoryAdapter.sortAndPruneCategories(mHomeScreen.mCategories);
            if (orderedCategories != null) {

                mCategories = new ArrayList<Category>(orderedCategories);
                mCategoryAdapter.setData(mCategories);

                // Reveals the list if hidden: animated when resumed, without animation otherwise,
                // for example during a restore before onResume.
                if (!mListView.isShown()) {
                    if (isResumed()) {
                        setItemsShown(true);
                    } else {
                        setListShownNoAnimation(true);
                    }

                }
            }
        }


    }

    /**
     * Method to reset the data in the adapter.
     */
    public void resetAdapter() {
        // Clears only the adapter; mHomeScreen stays, so saved state still carries the categories.
        Log.d(TAG, "Category loader reset");
        if (mCategoryAdapter != null) {
            mCategoryAdapter.setData(null);
        }
    }

    /**
     * Resets the row to an indeterminate bar at 0%; the divider is hidden when there are no
     * downloaded films, as nothing follows it to separate.
     */
    public void showDownload(String name) {
        currentDownload.setVisibility(View.VISIBLE);
        currentDownloadDevider.setVisibility(View.VISIBLE);
        currentDownloadText.setText(name);
        currentDownloadProgressBar.setVisibility(View.VISIBLE);
        if (((MainActivity) getActivity()).getDownloadList().downloadedFilms.size() == 0) {
            currentDownloadDevider.setVisibility(View.GONE);
        }
        downloadHead.setVisibility(View.VISIBLE);
        currentDownloadStatus.setText("0%");
        currentDownloadProgressBar.setIndeterminate(true);
    }

    /**
     * Expects a percentage in 0 to 100; for example 42 shows "42%" and fills the bar to 42 of 100.
     */
    public void updateDownload(int progress) {
        currentDownloadProgressBar.setIndeterminate(false);
        currentDownloadStatus.setText(progress + "%");
        currentDownloadProgressBar.setProgress(progress);
    }

    /**
     * Hides only the row itself; downloadHead and the divider keep their visibility.
     */
    public void hideDownload() {
        currentDownload.setVisibility(View.GONE);
    }

    /**
     * Each call builds a new adapter over the host's downloaded films, hides downloadHead when
     * there are none and no download is running, and also starts BlankoActivity.
     */
    public void updateDownloadCategory() {
        adapter = new OfflineFilmListAdapter(activity, ((MainActivity) getActivity()).getDownloadList().downloadedFilms);
        downloadCategory.removeAllViews();
        Log.d("test", "updated");
        int count = adapter.getCount();
        if (count == 0 && !MainActivity.downloadingFile) {
            downloadHead.setVisibility(View.GONE);
        }
        for (int i = 0; i < count; i++) {
            // TableLayout is not an AdapterView, so each row is inflated with no view to reuse and
            // added by hand.
            downloadCategory.addView(adapter.getView(i, null, downloadCategory));
        }
        Intent resultIntent = new Intent(activity, BlankoActivity.class);
        activity.startActivity(resultIntent);


    }

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface OnCategorySelectedListener {
        /**
         * Callback for when an item has been selected.
         */
        public void onCategorySelected(Category category);

        /**
         * Called when the download section header is tapped.
         */
        public void onDownloadCategorySelected();
    }

    /**
     * Selects the first row after the header views, which scrolls the header out of view.
     */
    public void scrollOnTop() {
        mListView.setSelectionAfterHeaderView();
    }
}
