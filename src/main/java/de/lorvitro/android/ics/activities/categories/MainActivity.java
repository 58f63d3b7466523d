/*
 * Runs the app's main screen: a sliding side menu holding the category list, and a content area
 * whose fragment is swapped between a home screen, film lists, a download list and film details
 * through back-stack transactions. On creation it restores saved flags and fragments, registers a
 * broadcast receiver for download-manager status intents, and starts a thread that polls
 * connectivity once a second to restart a download cut off by network loss. Home-screen JSON is
 * fetched with Volley, parsed into categories and films, and pushed into the home and menu
 * fragments. Facebook likes of the app or a film pass through a session check and a
 * publish-permission request, and a pending flag lets onSessionStateChange retry the like once
 * authorization completes.
 */
package de.lorvitro.android.ics.activities.categories;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.google.analytics.tracking.android.EasyTracker;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.galdetec.download.services.DownloadManager;

import de.lorvitro.android.ics.R;
import de.lorvitro.android.ics.activities.filmdetail.FilmDetailFragment;
import de.lorvitro.android.ics.activities.films.FilmListFragment;
import de.lorvitro.android.ics.app.ApplicationContextProvider;
import de.lorvitro.android.ics.app.TrackingEvent;
import de.lorvitro.android.ics.commons.HasBackControl;
import de.lorvitro.android.ics.commons.HasFacebookInteractions;
import de.lorvitro.android.ics.commons.HasHomeScreenData;
import de.lorvitro.android.ics.commons.HasMenuToggle;
import de.lorvitro.android.ics.download.DownloadFilmListFragment;
import de.lorvitro.android.ics.download.DownloadList;
import de.lorvitro.android.ics.download.MyDownloadManager;
import de.lorvitro.android.ics.download.NotificationCreator;
import de.lorvitro.android.ics.model.Category;
import de.lorvitro.android.ics.model.CategoryFilms;
import de.lorvitro.android.ics.model.Film;
import de.lorvitro.android.ics.model.HomeScreen;
import de.lorvitro.android.ics.ui.adapters.CategoryAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragments reach this activity through the implemented interfaces. The selection callbacks swap
 * the content fragment, and the Facebook, home-screen, menu and back-control interfaces expose
 * likes, data fetching and the film-list-shown flag.
 */
public class MainActivity extends SlidingFragmentActivity implements CategoryListFragment.OnCategorySelectedListener, FilmListFragment.OnFilmSelectedListener, HasFacebookInteractions, HasHomeScreenData, HasMenuToggle, HasBackControl {

    /**
     * Tags under which the menu and content fragments are committed, so onCreate can find the
     * fragments the FragmentManager restored after recreation instead of adding duplicates.
     */
    private static final String MENUFRAGMENT = "menufragment";
    private static final String CONTENTFRAGMENT = "contentfragment";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; each key pairs with
     * the field of the same meaning below.
     */
    private static final String PENDING_LIKE_APP_KEY = "pendingLikeAppReauthorization";
    private static final String PENDING_LIKE_FILM_KEY = "pendingLikeFilmReauthorization";
    private static final String LIKED_FILM = "likedFilm";
    private static final String IS_FILM_LIST_SHOWN = "isFilmListShown";
    /**
     * The only permission a like needs; isSubsetOf checks the session's granted permissions
     * against this list before posting.
     */
    private final static List<String> PERMISSIONS = Arrays.asList("publish_actions");
    private final static String ARG_IS_HOMESCREEN_LOADED = "arg_homescreen";
    private final static String ARG_IS_CATEGORYLIST_LOADED = "arg_category";
    public final static String TAG = MainActivity.class.getSimpleName();
    /**
     * The fragment currently in content_container, reassigned on every switch; fetchHomeScreenData
     * checks its type before delivering data to it.
     */
    private Fragment mCurrentContentFragment;
    /**
     * The side-menu fragment; getCategory and the DownloadList constructor cast it to
     * CategoryListFragment.
     */
    public Fragment mMenuFragment;
    private UiLifecycleHelper mFacebookUiHelper;
    /**
     * Set true in onResume and false in onPause; onSessionStateChange changes views only while it
     * is true.
     */
    private boolean mIsResumed;
    private boolean mIsHomeScreenInitialized = false;
    private boolean mIsCategoryListInitialized = false;
    /**
     * Set when a like had to wait for login or for a permission grant; onSessionStateChange clears
     * it and retries the matching like once the session reports OPENED or OPENED_TOKEN_UPDATED.
     */
    private boolean mPendingLikeAppReauthorization = false;
    private boolean mPendingLikeFilmReauthorization = false;
    private boolean mDualFragments = false;
    /**
     * Progress overlay shown while the home screen loads; it may be null here, so the fetch code
     * looks it up again when needed.
     */
    private View mProgressContainer;
    private static final String OLD_APP_PACKAGE = "de.lorvitro.android";
    /**
     * Forwards every session change to onSessionStateChange; the same instance goes to
     * UiLifecycleHelper and to Session.openActiveSession.
     */
    private Session.StatusCallback mFacebookCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };
    /**
     * True right after a category's film list is opened; while true, onBackPressed clears the
     * whole back stack instead of popping one entry.
     */
    private boolean mIsFilmListShown = false;
    /**
     * Film whose like is waiting for authorization, kept so the retry can post it; it is saved in
     * the bundle only when non-null.
     */
    private Film mLikedFilm;
    public static final String LORVITRO_PLAY_URL = "";

    /**
     * Static so the restart thread can reach it; a new instance replaces it on each onCreate.
     */
    public static MyDownloadManager mDownloadManager;
    private Thread thread;
    /**
     * Static download state read by the restart thread, the receiver, onResume and onDestroy; in
     * this class downloadingFile is only cleared, when a download completes.
     */
    public static boolean downloadingFile = false;
    public static Film downloadingfilm;
    /**
     * Built at the end of onCreate from the menu fragment; the receiver saves completed downloads
     * through it.
     */
    private DownloadList downloadList;
    private MyReceiver myReceiver;

    /**
     * Pixel size of the default display, recorded in onCreate.
     */
    public static int Displaywidth;
    public static int Displayheight;
    private Handler handler;
    /**
     * When true, onResume pops one back-stack entry, opens the details of downloadingfilm and
     * resets the flag.
     */
    public static boolean fromNote = false;
    /**
     * Broadcast action read from resources. It is set as DownloadManager.ACTION_FILTER, added to
     * the receiver's IntentFilter, and compared again in MyReceiver.handleIntent.
     */
    private String actionFilter;

    /**
     * Mirrors the Facebook session in whatever views are currently inflated. An opened session
     * shows the login note and share controls and hides the login button; a closed one reverses
     * that. An opened session also replays any like that was waiting for authorization.
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        // State changes that arrive while the activity is paused leave the views unchanged.
        if (mIsResumed) {
            View loginnote = findViewById(R.id.loginnote);
            View loginButton = findViewById(R.id.fb_login_button);
            View sharetoggle = findViewById(R.id.fbShareToggle);
            View lastShare = findViewById(R.id.fbLastShare);

            if (state.isOpened()) {
                // findViewById returns null for views that are not in the current hierarchy, so
                // each pair changes only when both of its views exist.
                if (loginnote != null && loginButton != null) {
                    loginnote.setVisibility(View.VISIBLE);
                    loginButton.setVisibility(View.INVISIBLE);
                }
                if (sharetoggle != null && lastShare != null) {
                    sharetoggle.setVisibility(View.VISIBLE);
                    lastShare.setVisibility(View.VISIBLE);
                }
                // The flag is cleared before the retry, so likeLorvitro can set it again if the
                // session still lacks the publish permission and another round trip is needed.
                if (mPendingLikeAppReauthorization && (state.equals(SessionState.OPENED_TOKEN_UPDATED) || state.equals(SessionState.OPENED))) {
                    mPendingLikeAppReauthorization = false;
                    likeLorvitro();
                }
                // Same replay for a film like, using the film remembered in mLikedFilm when the
                // like was deferred.
                if (mPendingLikeFilmReauthorization && (state.equals(SessionState.OPENED_TOKEN_UPDATED) || state.equals(SessionState.OPENED))) {
                    mPendingLikeFilmReauthorization = false;
                    likeMovie(mLikedFilm);
                }
            } else if (state.isClosed()) {
                if (loginnote != null && loginButton != null) {
                    loginnote.setVisibility(View.INVISIBLE);
                    loginButton.setVisibility(View.VISIBLE);
                }
                if (sharetoggle != null && lastShare != null) {
                    sharetoggle.setVisibility(View.GONE);
                    lastShare.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.start(this);
        // The theme is applied before setContentView below, so the inflated layout uses it.
        setTheme(R.style.LorvitroThemeNoBG);

        // register a receiver
        myReceiver = new MyReceiver(this);
        // The receiver is registered before any fragment exists, so download broadcasts are
        // handled from the start; onDestroy unregisters it.
        IntentFilter intentFilter = new IntentFilter();

        Display display = getWindowManager().getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);

        Displaywidth = size.x;
        Displayheight = size.y;


        // Film's static base URL for the high MP4 stream is taken from resources before any stream
        // URL is built.
        Film.STREAM_MP4_HIGH_BASE_URL = getString(R.string.film_link);
        actionFilter = getString(R.string.action_filter);
        // setting the filter of the download manager
        DownloadManager.ACTION_FILTER = actionFilter;
        // registing a receiver for the download manager
        intentFilter.addAction(actionFilter);
        registerReceiver(myReceiver, intentFilter);

        // The liked film is absent from the bundle when none was pending, so getParcelable leaves
        // mLikedFilm null in that case.
        if (savedInstanceState != null) {
            mPendingLikeAppReauthorization = savedInstanceState.getBoolean(PENDING_LIKE_APP_KEY, false);
            mPendingLikeFilmReauthorization = savedInstanceState.getBoolean(PENDING_LIKE_FILM_KEY, false);
            mLikedFilm = savedInstanceState.getParcelable(LIKED_FILM);
            mIsFilmListShown = savedInstanceState.getBoolean(IS_FILM_LIST_SHOWN, false);
            mIsHomeScreenInitialized = savedInstanceState.getBoolean(ARG_IS_HOMESCREEN_LOADED, false);
            mIsCategoryListInitialized = savedInstanceState.getBoolean(ARG_IS_CATEGORYLIST_LOADED, false);
        }
        Log.d(TAG, "Try to fetch restored fragments");
        // After a configuration change the FragmentManager has already re-added the fragments
        // under these tags, so these lookups return them. New fragments are created below only
        // when a lookup gives null.
        mMenuFragment = getFragmentManager().findFragmentByTag(MENUFRAGMENT);
        mCurrentContentFragment = getFragmentManager().findFragmentByTag(CONTENTFRAGMENT);

        // starting a new download manager and a thread that restarts a download after a lost connection
        mDownloadManager = new MyDownloadManager();
        // Connectivity watchdog. Every second it marks a loss if no network is connected while a
        // file is downloading. On a later tick with the network back, it cancels and restarts the
        // same MP4 URL. Example: the network drops at 3 s, so downloadLost becomes true; it
        // returns at 10 s, so the download restarts on that tick and downloadLost is reset. The
        // loop ends only when sleep throws InterruptedException after onDestroy interrupts the
        // thread.
        thread = new Thread() {
            // Remembers a loss across ticks, so each drop causes one restart and not one on every
            // connected tick.
            boolean downloadLost = false;

            @Override
            public void run() {
                try {
                    while (true) {
                        sleep(1000);
                        if (!isNetworkAvailable() && downloadingFile) {
                            Log.d("Connection", "Lost Connection on Downloading File");
                            downloadLost = true;
                        }
                        if (isNetworkAvailable() && downloadLost && downloadingFile) {
                            Log.d("Connection", "Loosed Download restarted");
                            downloadLost = false;
                            // Cancelling first keeps the restart from running a second transfer of
                            // the same URL beside the stalled one.
                            mDownloadManager.cancelDownload(downloadingfilm.getStreamURL(Film.MP4));
                            mDownloadManager.startDownload(downloadingfilm.getStreamURL(Film.MP4));
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
        // The Volley cache is cleared only when a network is connected, so an offline start keeps
        // the cached responses.
        if (isNetworkAvailable()) {
            Log.d(TAG, "Network available.");
            clearRequestCache();
        }
        // The helper gets the saved state so the Facebook SDK can restore its session; it must
        // exist before onResume, onPause and onActivityResult forward to it.
        mFacebookUiHelper = new UiLifecycleHelper(this, mFacebookCallback);
        mFacebookUiHelper.onCreate(savedInstanceState);

        setContentView(R.layout.main);
        mProgressContainer = findViewById(R.id.progressContainer);
        if (mProgressContainer != null) {
            // The overlay is visible when the restored state says the home screen was loaded; it
            // is hidden on a fresh start.
            if (mIsHomeScreenInitialized) {
                mProgressContainer.setVisibility(View.VISIBLE);
            } else {
                mProgressContainer.setVisibility(View.GONE);
            }
        }

        SlidingMenu slidingMenu = getSlidingMenu();

        mDualFragments = getResources().getBoolean(R.bool.dual_pane);

        // Sets the sliding menu's behind layout, then enables sliding with touch accepted only at
        // the margin of the content.
        setBehindContentView(R.layout.menu_fragment);
        slidingMenu.setSlidingEnabled(true);
        getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);


        // Menu width comes from a dimension resource; the fade degree of 0.35 darkens the menu
        // partly while it slides.
        slidingMenu.setBehindWidthRes(R.dimen.slidingmenu_width);
        Log.d(TAG, "Offset " + getResources().getDimension(R.dimen.slidingmenu_width));
        slidingMenu.setFadeDegree(0.35f);

        // A new menu fragment is committed only when none was restored. This commit is not on the
        // back stack, so back presses cannot remove it.
        if (mMenuFragment == null) {
            Log.d(TAG, "Create new menu fragment");
            mMenuFragment = new CategoryListFragment();
            getFragmentManager().beginTransaction().replace(R.id.menu_container, mMenuFragment, MENUFRAGMENT).commit();
        }

        // HomeFragment is the first content and, like the menu, is committed without a back-stack
        // entry, so popping the whole stack returns to it.
        if (mCurrentContentFragment == null) {
            Log.d(TAG, "Create new content fragment");
            mCurrentContentFragment = new HomeFragment();
            getFragmentManager().beginTransaction().replace(R.id.content_container, mCurrentContentFragment, CONTENTFRAGMENT).commit();
        }

        // Created last, once mMenuFragment is set, because DownloadList takes it as a
        // CategoryListFragment.
        downloadList = new DownloadList(this, (CategoryListFragment) mMenuFragment);

    }

    /*
     * Clear the request cache on start up.
     */
    private void clearRequestCache() {
        // Empties the response cache of the loader request queue.
        ApplicationContextProvider.getLoaderRequestQueue().getCache().clear();
    }

    /**
     * Scans the installed applications (flags 0) for an exact package-name match. It returns false
     * when the package manager or the list is null. For example, "a.b" matches only an entry whose
     * packageName equals "a.b" exactly, not "a.b.c".
     */
    public boolean isPackageExists(String targetPackage) {
        boolean found = false;
        PackageManager pm = getPackageManager();
        if (pm != null) {
            List<ApplicationInfo> packages = pm.getInstalledApplications(0);
            if (packages != null) {
                for (ApplicationInfo packageInfo : packages) {
                    if (packageInfo.packageName.equals(targetPackage)) {
                        found = true;
                        break;
                    }
                }
            }
        }
        return found;
    }

    /**
     * Replaces the behind view with an empty View and turns off both sliding and touch on the
     * content, so the menu cannot be opened.
     */
    private void addDummySlidingMenu() {
        View v = new View(this);
        setBehindContentView(v);
        getSlidingMenu().setSlidingEnabled(false);
        getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
    }

    /**
     * The loader queue starts here and stops in onPause, so home-screen requests are dispatched
     * only while the activity is in the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        mIsResumed = true;
        ApplicationContextProvider.getLoaderRequestQueue().start();
        mFacebookUiHelper.onResume();
        Log.d("note", "fromNote" + fromNote);
        // Coming from the download notification, one back-stack entry is popped first, so the film
        // details replace the top screen rather than stacking on it.
        if (fromNote) {
            if (getFragmentManager().getBackStackEntryCount() >= 1)
                getFragmentManager().popBackStack();
            openFilm(downloadingfilm);
            fromNote = false;
        }
        // Without a network, the side menu is opened on every resume.
        if (!isNetworkAvailable())
            showMenu();
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsResumed = false;
        ApplicationContextProvider.getLoaderRequestQueue().stop();
        mFacebookUiHelper.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mFacebookUiHelper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * If a download is still running, the notification status is set to -1 and the notification is
     * removed. Interrupting the thread ends the watchdog loop, and the receiver registered in
     * onCreate is unregistered.
     */
    @Override
    public void onDestroy() {
        if (downloadingFile) {
            NotificationCreator.downloadStatus = -1;

            NotificationCreator.removeNote();
        }
        super.onDestroy();
        mFacebookUiHelper.onDestroy();
        thread.interrupt();
        unregisterReceiver(myReceiver);
    }

    /**
     * Saves the flags that onCreate restores, and lets the Facebook helper store its session state
     * in the same bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(PENDING_LIKE_APP_KEY, mPendingLikeAppReauthorization);
        outState.putBoolean(PENDING_LIKE_FILM_KEY, mPendingLikeFilmReauthorization);
        outState.putBoolean(IS_FILM_LIST_SHOWN, mIsFilmListShown);
        if (mLikedFilm != null) {
            outState.putParcelable(LIKED_FILM, mLikedFilm);
        }
        outState.putBoolean(ARG_IS_HOMESCREEN_LOADED, mIsHomeScreenInitialized);
        outState.putBoolean(ARG_IS_CATEGORYLIST_LOADED, mIsCategoryListInitialized);
        mFacebookUiHelper.onSaveInstanceState(outState);
    }

    /**
     * Returns true if any network reported by ConnectivityManager is CONNECTED. Example: Wi-Fi
     * DISCONNECTED and mobile CONNECTED gives true. It is called both on the UI thread and from
     * the watchdog thread.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivity = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onDownloadCategorySelected() {
        openDownloadCategory();
    }

    /*
     * Switch the current content fragment to the download category
     */
    private void openDownloadCategory() {
        Log.d(TAG, "Downloadcategory activate: ");
        ApplicationContextProvider.getImageRequestQueue().cancelAll(this);
        toggle();


        Fragment fragment = new DownloadFilmListFragment();

        switchFragment(getFragmentManager(), fragment, CONTENTFRAGMENT);

        mCurrentContentFragment = fragment;
    }

    /*
    * This will be called when an item in the side nav is clicked
      */
    @Override
    public void onCategorySelected(Category category) {
        Log.d(TAG, "Category activate: " + category);
        ApplicationContextProvider.getImageRequestQueue().cancelAll(this);
        toggle();

        // update the main content by replacing the fragment
        Fragment fragment = new FilmListFragment();
        Bundle args = new Bundle();
        args.putParcelable("category", category);
        fragment.setArguments(args);
        switchFragment(getFragmentManager(), fragment, CONTENTFRAGMENT);

        mCurrentContentFragment = fragment;
        mIsFilmListShown = true;
    }

    /**
     * Replaces the content fragment with an open transition and adds the transaction to the back
     * stack with a null name, so each switch is one back step. Being static, it needs only a
     * FragmentManager, and callers choose the tag.
     */
    public static void switchFragment(FragmentManager fm, Fragment fragment, String tag) {
        FragmentTransaction ft = fm.beginTransaction();
        ft = ft.replace(R.id.content_container, fragment, tag);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack(null).commit();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onFilmSelected(Film film) {
        openFilm(film);
    }

    /**
     * The film travels as the "film_object" argument, and the detail fragment is tagged with
     * FilmListFragment.TAG. Clearing mIsFilmListShown means back from details pops one entry,
     * returning to the list.
     */
    public void openFilm(Film film) {

        ApplicationContextProvider.getImageRequestQueue().cancelAll(this);

        Fragment fragment = new FilmDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable("film_object", film);
        fragment.setArguments(args);

        switchFragment(getFragmentManager(), fragment, FilmListFragment.TAG);
        mCurrentContentFragment = fragment;
        mIsFilmListShown = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    /**
     * Pending loader requests tagged with this activity are cancelled when it stops.
     */
    @Override
    protected void onStop() {
        super.onStop();

        ApplicationContextProvider.getLoaderRequestQueue().cancelAll(this);

        EasyTracker.getInstance(this).activityStop(this);
    }

    /**
     * There are three cases. If a category list was just opened, all entries are popped back to
     * HomeFragment; for example, choosing category A and then B gives two entries, and both are
     * removed. Otherwise one entry is popped when the stack is non-empty. With an empty stack, the
     * task moves to the background instead of finishing the activity.
     */
    @Override
    public void onBackPressed() {
        if (mIsFilmListShown) {
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            mIsFilmListShown = false;
        } else if (getFragmentManager().getBackStackEntryCount() >= 1)
            getFragmentManager().popBackStack();
        else
            moveTaskToBack(true);
    }


    /**
     * Returns false at the first subset element missing from superset, and true otherwise; an
     * empty subset gives true. Example: ["publish_actions"] against ["basic_info"] gives false.
     */
    private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        boolean result;
        for (String string : subset) {
            result = false;
            if (!superset.contains(string)) {
                return result;
            }
        }
        return true;
    }

    @Override
    public void likeLorvitro() {
        Session session = Session.getActiveSession();
        if (session != null) {
            if (!session.isOpened()) {
                mPendingLikeAppReauthorization = true;
                Session.openActiveSession(this, true, mFacebookCallback);
            } else {
                List<String> permissions = session.getPermissions();
                if (!isSubsetOf(PERMISSIONS, permissions)) {
                    mPendingLikeAppReauthorization = true;
                    Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this, PERMISSIONS);
                    session.requestNewPublishPermissions(newPermissionsRequest);
                } else {

                    Request.Callback callback = new Request.Callback() {

                        @Override
                        public void onCompleted(Response response) {
                            // A graph object in the response means the request reached the graph;
                            // an error there shows a failure toast, and otherwise the like count
                            // is refreshed.
                            if (response.getGraphObject() != null) {
                                FacebookRequestError error = response.getError();
                                if (error != null) {
                                    Toast.makeText(getApplicationContext(), "Der Like hat leider nicht geklappt.", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast toast = Toast.makeText(getApplicationContext(), "Danke für Deinen Like!", Toast.LENGTH_LONG);
                                    toast.show();
                                    ApplicationContextProvider.updateLikeCount("");
                                }
                            } else if (response.getError() != null && response.getError().getErrorCode() == 3501) {
                                String errorMessage = response.getError().getErrorMessage();
                                if (errorMessage != null && !errorMessage.isEmpty()) {

                                    // Example: a message containing "Action ID: 987" gives group 2
                                    // as "987". With no match, orgActionid stays null and no
                                    // dialog is shown.
                                    String pattern = "(Action\\sID:\\s)(\\d+)";
                                    Pattern p = Pattern.compile(pattern);
                                    Matcher mat = p.matcher(errorMessage);
                                    final String orgActionid = mat.find() ? mat.group(2) : null;
                                    if (orgActionid != null && !orgActionid.isEmpty()) {
                                        Log.d(TAG, "App already liked, take like back " + orgActionid);
                                        new AlertDialog.Builder(MainActivity.this)
                                                .setTitle("App bereits geliked")
                                                .setMessage("Like zurücknehmen?")
                                                .setIcon(android.R.drawable.ic_dialog_info)
                                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        // A DELETE request on the action ID removes the
                                                        // earlier like; on success the like count is
                                                        // refreshed, otherwise the response is only logged.
                                                        Request request = new Request(Session.getActiveSession(), orgActionid, null, HttpMethod.DELETE,
                                                                new Request.Callback() {
                                                                    @Override
                                                                    public void onCompleted(Response response) {
                                                                        if (response.getGraphObject() != null) {
                                                                            Toast toast = Toast.makeText(getApplicationContext(), "Like zurückgenommen", Toast.LENGTH_LONG);
                                                                            toast.show();
                                                                            ApplicationContextProvider.updateLikeCount("");
                                                                        } else {
                                                                            Log.d(TAG, "Error on deleting action " + response);
                                                                        }
                                                                    }
                                                                }
                                                        );
                                                        RequestAsyncTask unlikeTask = new RequestAsyncTask(request);
                                                        unlikeTask.execute();
                                                    }
                                                })
                                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                                                    // The negative button does nothing; the dialog
                                                    // closes by itself.
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                    }
                                                })
                                                .show();
                                    }
                                }
                            }
                            // The flag is cleared whatever the outcome, so a failed like is not
                            // replayed by a later session change.
                            mPendingLikeAppReauthorization = false;
                        }
                    };

                    // The same thumbnail is sent as both image and picture, and the object is
                    // LORVITRO_PLAY_URL.
                    Bundle postParams = new Bundle();
                    postParams.putString("image", "https://lh5.ggpht.com/ZyK9Ulym0QK0OeeZvncQ88ET1AShNTXxlPjmeI9LBWLAab1E4Dylpxg5sCMreiRCmno=w124");
                    postParams.putString("picture", "https://lh5.ggpht.com/ZyK9Ulym0QK0OeeZvncQ88ET1AShNTXxlPjmeI9LBWLAab1E4Dylpxg5sCMreiRCmno=w124");
                    postParams.putString("object", LORVITRO_PLAY_URL);

                    Request likeRequest = new Request(Session.getActiveSession(), "me/og.likes", postParams, HttpMethod.POST,
                            callback);

                    RequestAsyncTask likeTask = new RequestAsyncTask(likeRequest);
                    likeTask.execute();
                }
            }

        }

    }

    public void updateAppLikeCount(String url) {
    }

    @Override
    public void likeMovie(final Film film) {
        Session session = Session.getActiveSession();
        if (session != null) {
            if (!session.isOpened()) {
                mPendingLikeFilmReauthorization = true;
                Session.openActiveSession(this, true, mFacebookCallback);
                mLikedFilm = film;
            } else {
                List<String> permissions = session.getPermissions();
                if (!isSubsetOf(PERMISSIONS, permissions)) {
                    mPendingLikeFilmReauthorization = true;
                    mLikedFilm = film;
                    Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this, PERMISSIONS);
                    session.requestNewPublishPermissions(newPermissionsRequest);
                } else {

                    Request.Callback callback = new Request.Callback() {

                        @Override
                        public void onCompleted(Response response) {
                            // The remembered film is released as soon as any response arrives.
                            mLikedFilm = null;
                            if (response.getGraphObject() != null) {
                                JSONObject graphResponse = response.getGraphObject().getInnerJSONObject();

                                try {
                                    graphResponse.getString("id");
                                } catch (JSONException e) {
                                    Log.i(TAG, "JSON error " + e.getMessage());
                                }
                                FacebookRequestError error = response.getError();
                                if (error != null) {
                                    Toast.makeText(getApplicationContext(), "Der Like hat leider nicht geklappt.", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast toast = Toast.makeText(getApplicationContext(), "Danke für Deinen Like!", Toast.LENGTH_LONG);
                                    toast.show();
                                    // The film's permalink identifies which like count to refresh.
                                    ApplicationContextProvider.updateLikeCount(film.getPermaLinkURL());
                                }
                            } else if (response.getError() != null && response.getError().getErrorCode() == 3501) {
                                String errorMessage = response.getError().getErrorMessage();
                                if (errorMessage != null && !errorMessage.isEmpty()) {

                                    String pattern = "(Action\\sID:\\s)(\\d+)";
                                    Pattern p = Pattern.compile(pattern);
                                    Matcher mat = p.matcher(errorMessage);
                                    final String orgActionid = mat.find() ? mat.group(2) : null;

                                    if (orgActionid != null && !orgActionid.isEmpty()) {
                                        Log.d(TAG, "Film already liked, take like back " + orgActionid);

                                        new AlertDialog.Builder(MainActivity.this)
                                                .setTitle("Film bereits geliked")
                                                .setMessage("Like zurücknehmen?")
                                                .setIcon(android.R.drawable.ic_dialog_info)
                                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        Request request = new Request(Session.getActiveSession(), orgActionid, null, HttpMethod.DELETE,
                                                                new Request.Callback() {
                                                                    @Override
                                                                    public void onCompleted(Response response) {
                                                                        if (response.getGraphObject() != null) {
                                                                            Toast toast = Toast.makeText(getApplicationContext(), "Like zurückgenommen", Toast.LENGTH_LONG);
                                                                            toast.show();
                                                                            ApplicationContextProvider.updateLikeCount(film.getPermaLinkURL());
                                                                        } else {
                                                                            Log.d(TAG, "Error on deleting action " + response);
                                                                        }
                                                                    }
                                                                }
                                                        );
                                                        RequestAsyncTask unlikeTask = new RequestAsyncTask(request);
                                                        unlikeTask.execute();
                                                    }
                                                })
                                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                    }
                                                })
                                                .show();
                                    }
                                }
                            }
                            // Cleared on every completion, matching the app-like callback.
                            mPendingLikeFilmReauthorization = false;
                        }
                    };

                    Bundle postParams = new Bundle();

                    // The title is HTML-encoded before it is sent, and the list cover serves as
                    // both picture and image.
                    postParams.putString("title", TextUtils.htmlEncode(film.title));
                    postParams.putString("picture", film.getListCoverURL());
                    postParams.putString("image", film.getListCoverURL());
                    postParams.putString("object", film.getPermaLinkURL());

                    Request likeRequest = new Request(Session.getActiveSession(), "me/og.likes", postParams, HttpMethod.POST,
                            callback);

                    RequestAsyncTask likeTask = new RequestAsyncTask(likeRequest);
                    likeTask.execute();
                }
            }

        }
    }

    @Override
    public void watchesMovie(Film film) {
    }

    /**
     * Lets fragments set the flag that onBackPressed consults, after they change the content
     * themselves.
     */
    @Override
    public void setFilmListShown(boolean isFilmListShown) {
        mIsFilmListShown = isFilmListShown;
    }

    @Override
    public boolean getFilmListShown() {
        return mIsFilmListShown;
    }


    /*
     * Receiving downloadstatus and updating the downloadlist
     */
    public class MyReceiver extends BroadcastReceiver {

        Activity activity;

        public MyReceiver(Activity activity) {

            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            handleIntent(intent);
        }

        private void handleIntent(Intent intent) {

            // Null intents and broadcasts with any other action are ignored.
            if (intent == null || !intent.getAction().equals(actionFilter)) {
                return;
            }
            // A missing "type" extra yields -1, which falls to the default branch.
            int type = intent.getIntExtra("type", -1);
            switch (type) {
                // download paused
                case 6: {
                    break;
                }
                // download completed
                case 1: {
                    // Completion order: clear the downloading flag and set the notification to
                    // 100. Then save the file name, derived from the film's MP4 URL, with its
                    // title, hide the progress row, reload the map and refresh the download
                    // category, so the new file appears before the active entry is removed.
                    downloadingFile = false;
                    Log.v("Download", " completed");
                    NotificationCreator.setDownloadStatus(100);
                    getDownloadList().save(downloadList.toFileName(downloadingfilm.getStreamURL(Film.MP4)), downloadingfilm.title);
                    getCategory().hideDownload();
                    getDownloadList().getMap();
                    getCategory().updateDownloadCategory();
                    getDownloadList().removeActiveDownload();


                    break;
                }
                // download progress
                case 0: {
                    // Both extras arrive as strings. The progress is parsed to an int, so "42"
                    // becomes 42, and a non-numeric value throws NumberFormatException.
                    String speed = intent.getStringExtra("process_speed");
                    int value = Integer.parseInt(intent.getStringExtra("process_progress"));
                    Log.d("Speed: ", speed);

                    getCategory().showDownload(downloadingfilm.title);
                    getCategory().updateDownload(value);
                    NotificationCreator.setDownloadStatus(value);

                    break;
                }
                case 9: {
                    break;
                }
                default:
                    break;
            }
        }

        /**
         * Shows a dialog with the given title and message on the owning activity; its only button,
         * OK, dismisses it.
         */
        private void showAlert(String title, String msg) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    activity
            );
            builder.setTitle(title).setMessage(msg)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
        }
    }

    @Override
    public void fetchHomeScreenData() {
        if (mProgressContainer == null) {
            mProgressContainer = findViewById(R.id.progressContainer);
        }

        mProgressContainer.setVisibility(View.VISIBLE);
        String url = getString(R.string.api_url)
                + (getResources().getBoolean(R.bool.tablet) ? "android-tablet" : "android-phone")
                + "&l=de-DE&g=DE"
                + getString(R.string.api_url_append);
        Log.d("test", url);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(url, null,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonResponse) {
                        try {
                            // Each entry of homepage_categories supplies a slug, id, title and
                            // posts array, and is turned into one CategoryFilms.
                            JSONArray homepageCategories = jsonResponse.getJSONArray("homepage_categories");

                            List<CategoryFilms> filmLists = new ArrayList<CategoryFilms>();

                            for (int i = 0; i < homepageCategories.length(); i++) {
                                Log.d("link", "Size: " + homepageCategories.length());

                                JSONObject homeFilmsObject = (JSONObject) homepageCategories.get(i);

                                String catSlug = homeFilmsObject.getString("slug");
                                List<Film> filmList = parseFilmList(homeFilmsObject, catSlug);


                                CategoryFilms cf = new CategoryFilms(homeFilmsObject.getInt("id"), homeFilmsObject.getString("title"), catSlug, filmList);
                                filmLists.add(cf);
                            }

                            HomeScreen homeScreen = new HomeScreen(parseCategoryList(jsonResponse), filmLists);

                            // Data reaches the home screen only while it is the current content.
                            // If the user has navigated away, the flag stays false and the parsed
                            // data is not applied there.
                            if (mCurrentContentFragment instanceof HomeFragment) {
                                ((HomeFragment) mCurrentContentFragment).updateHomeScreen(homeScreen);
                                mIsHomeScreenInitialized = true;
                            }

                            // The menu receives the same HomeScreen, whose category list comes
                            // from the top-level "categories" array.
                            if (mMenuFragment instanceof CategoryListFragment) {
                                ((CategoryListFragment) mMenuFragment).updateCategoryAdapter(homeScreen);
                                mIsCategoryListInitialized = true;
                            }
                        } catch (Exception e) {
                            Log.d(TAG, "JSONException on fetching homescreen.", e);
                            ApplicationContextProvider.trackEvent(TrackingEvent.ERROR_PARSE_FETCHING_HOMESCREEN, e.getMessage());
                        } finally {
                            if (mProgressContainer == null) {
                                mProgressContainer = findViewById(R.id.progressContainer);
                            }
                            mProgressContainer.setVisibility(View.GONE);
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Error on fetching homescreen" + error);
                Toast.makeText(ApplicationContextProvider.getContext(), "Es ist ein Fehler beim Laden aufgetreten.", Toast.LENGTH_SHORT).show();
                ApplicationContextProvider.trackEvent(TrackingEvent.ERROR_VOLLEY_FETCHING_HOMESCREEN, error.getMessage());
                if (mProgressContainer == null) {
                    mProgressContainer = findViewById(R.id.progressContainer);
                }
                if (mProgressContainer != null) {
                    mProgressContainer.setVisibility(View.GONE);
                }
            }
        }

        );
        ApplicationContextProvider.getLoaderRequestQueue().add(jsObjRequest);

    }

    /**
     * Builds one Category per element of "categories", with its title HTML-decoded via
     * Html.fromHtml. Each id is also written into CategoryAdapter.resOrder at the same index. An
     * empty array gives an empty list, and a missing key throws JSONException to the caller.
     */
    private List<Category> parseCategoryList(JSONObject jsonResponse) throws JSONException {
        JSONArray jsonCategories = jsonResponse.getJSONArray("categories");
        List<Category> categories = new ArrayList<Category>();
        if (jsonCategories != null && jsonCategories.length() > 0) {
            for (int i = 0; i < jsonCategories.length(); i++) {
                JSONObject jsonCategory = jsonCategories.getJSONObject(i);

                Log.d("linK", "id: " + jsonCategory.getInt("id"));
                CategoryAdapter.resOrder[i] = jsonCategory.getInt("id");
                Category category = new Category(jsonCategory.getInt("id"), jsonCategory.getString("slug"), Html.fromHtml(jsonCategory.getString("title")).toString(), jsonCategory.getInt("parent"), jsonCategory.getInt("post_count"));
                categories.add(category);
            }
        }
        return categories;
    }

    /**
     * Each post becomes a Film. Optional values default to empty strings, and the category slug is
     * the post's first category, falling back to catSlug. A missing id, title, content or
     * custom_fields throws and aborts the whole parse.
     */
    protected List<Film> parseFilmList(JSONObject homeFilmList, String catSlug)
            throws ClientProtocolException, IOException, JSONException {
        List<Film> films = new ArrayList<Film>();

        JSONArray jsonFilms = homeFilmList.getJSONArray("posts");

        if (jsonFilms != null && jsonFilms.length() > 0) {
            for (int i = 0; i < jsonFilms.length(); i++) {
                JSONObject jsonFilm = jsonFilms.getJSONObject(i);
                JSONObject jsonCustomFields = jsonFilm.getJSONObject("custom_fields");

                String streamUrl = "";
                String iptvURL = "";
                String listCoverURL = "";
                String detailCoverURL = "";
                String filmFSK = "";
                String filmYear = "";
                String filmStars = "";
                String filmImdb = "";
                String filmNotification = "";
                String filmRegisseur = "";
                String filmFeaturedSevenURL = "";
                String filmFeaturedAllURL = "";


                int filmId = jsonFilm.getInt("id");
                String filmTitle = Html.fromHtml(jsonFilm.getString("title")).toString();
                String filmSummary = jsonFilm.getString("content");
                String categorySlug = catSlug;

                try {
                    // A missing or empty categories array leaves the home category's slug.
                    JSONObject jsonCategoriesFields = jsonFilm.getJSONArray("categories").getJSONObject(0);
                    categorySlug = jsonCategoriesFields.getString("slug");
                } catch (JSONException e) {
                    // keep the slug of the home category
                }

                String filmSlug = "";

                try {
                    filmSlug = jsonFilm.getString("slug");
                } catch (JSONException e) {
                    // film has no slug
                }
                try {
                    listCoverURL = jsonFilm.getString("thumbnail");
                } catch (Exception e) {
                    // film has no thumbnail
                }

                if (jsonCustomFields != null) {
                    streamUrl = findCustomField(jsonCustomFields, filmId, "Streaming");
                    filmFSK = findCustomField(jsonCustomFields, filmId, "FSK");
                    filmYear = findCustomField(jsonCustomFields, filmId, "Jahr");
                    filmStars = findCustomField(jsonCustomFields, filmId, "Stars");
                    filmRegisseur = findCustomField(jsonCustomFields, filmId, "Regisseur");

                    filmFeaturedSevenURL = findCustomField(jsonCustomFields, filmId, "featured_img_seven");
                    filmFeaturedAllURL = findCustomField(jsonCustomFields, filmId, "featured_img_all");

                    filmNotification = findCustomField(jsonCustomFields, filmId, "notification");

                    iptvURL = findCustomField(jsonCustomFields, filmId, "IPTV");
                    filmImdb = findCustomField(jsonCustomFields, filmId, "IMDb-Bewertung");
                    // The decimal point becomes a comma, so "7.5" is stored as "7,5".
                    if (filmImdb.contains("."))
                        filmImdb = filmImdb.replace(".", ",");
                }

                Film film = new Film(filmId,
                        filmTitle,
                        filmSummary,
                        categorySlug,
                        filmSlug,
                        filmFSK,
                        filmYear,
                        filmStars,
                        filmRegisseur,
                        filmImdb,
                        filmNotification,
                        listCoverURL,
                        detailCoverURL,
                        filmFeaturedSevenURL,
                        filmFeaturedAllURL,
                        streamUrl,
                        iptvURL);
                films.add(film);
            }
        }
        return films;
    }

    /**
     * Custom fields are arrays of strings, and the first element is used. A missing field or an
     * empty array leaves the result as "".
     */
    private String findCustomField(JSONObject jsonObj, int filmId, String fieldName) {
        String fieldValue = "";
        try {
            fieldValue = jsonObj.getJSONArray(fieldName).getString(0);
        } catch (JSONException e1) {
            // field not present, keep the empty value
        }
        return fieldValue;
    }

    /* (non-Javadoc)
     * @see de.lorvitro.android.ics.commons.HasFacebookInteractions#undoLastShare()
     */
    @Override
    public void undoLastShare() {
        String lastShareId = ApplicationContextProvider.getStringAppSetting(ApplicationContextProvider.PREF_LAST_SHARE_ID, "");
        if (lastShareId != null && !lastShareId.isEmpty()) {
            final Session activeSession = Session.getActiveSession();
            if (activeSession != null && !activeSession.isClosed()) {
                Request request = new Request(activeSession, lastShareId, null, HttpMethod.DELETE,
                        new Request.Callback() {
                            @Override
                            public void onCompleted(Response response) {
                                if (response.getGraphObject() != null) {
                                    Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.taken_back_last_share), Toast.LENGTH_LONG);
                                    toast.show();
                                    ApplicationContextProvider.putStringAppSetting(ApplicationContextProvider.PREF_LAST_SHARE_ID, "");
                                } else {
                                    Log.d(TAG, "Error on deleting last share" + response);
                                }
                            }
                        }
                );
                RequestAsyncTask unshareTask = new RequestAsyncTask(request);
                unshareTask.execute();
            }
        } else {
            Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_last_share), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /*
     *  (non-Javadoc)
     *  @see de.lorvitro.android.ics.commons.HasFacebookInteractions#isSessionOpen()
     */
    @Override
    public boolean isSessionOpen() {
        // False when there is no active session; otherwise whether that session is opened.
        return Session.getActiveSession() == null ? false : Session.getActiveSession().isOpened();
    }

    /*
     * Function to get access to the category view
     */
    public CategoryListFragment getCategory() {
        // The cast assumes the menu fragment is a CategoryListFragment, which onCreate creates
        // when none is restored.
        return (CategoryListFragment) mMenuFragment;
    }

    /*
    * Function to get access to the downloadIDs
    */
    public DownloadList getDownloadList() {
        return this.downloadList;
    }
}
