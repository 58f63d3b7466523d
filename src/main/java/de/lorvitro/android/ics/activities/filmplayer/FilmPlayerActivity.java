/*
 * Keeps the screen on while hosting FilmPlayerFragment, and posts a Facebook "watches" action for
 * a film. onCreate adds the fragment once, fed from the film_object and share extras, and the
 * Facebook UiLifecycleHelper is given the activity's lifecycle calls so it can track the session.
 * When watchesMovie finds the publish_actions permission missing, it stores the film and a pending
 * flag and asks for the permission. onSessionStateChange then retries the share when the session
 * reports OPENED_TOKEN_UPDATED. The pending flag and film are saved in onSaveInstanceState and
 * read back in onCreate, so the retry survives recreation of the activity.
 */
package de.lorvitro.android.ics.activities.filmplayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;

import de.lorvitro.android.ics.R;
import de.lorvitro.android.ics.activities.filmdetail.FilmDetailFragment;
import de.lorvitro.android.ics.app.ApplicationContextProvider;
import de.lorvitro.android.ics.commons.HasFacebookInteractions;
import de.lorvitro.android.ics.model.Film;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FilmPlayerActivity extends Activity implements HasFacebookInteractions {

    private static final String PLAYERFRAGMENT = "playerfragment";
    private FilmPlayerFragment mCurrentContentFragment;

    public static final String TAG = FilmPlayerActivity.class.getSimpleName();

    private VideoCastManager mCastManager;

    private UiLifecycleHelper mFacebookUiHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Bundle bundle = getIntent().getExtras();

        // Restores the pending-share state saved in onSaveInstanceState; on a fresh start both
        // keep their defaults, false and null.
        if (savedInstanceState != null) {
            mPendingPublishReauthorization = savedInstanceState.getBoolean(PENDING_PUBLISH_KEY, false);
            mPendingShareFilm = savedInstanceState.getParcelable(PENDING_SHARE_FILM_KEY);
        }

        // mFacebookCallback is already set here although it is declared further down, because
        // field initializers run before onCreate.
        mFacebookUiHelper = new UiLifecycleHelper(this, mFacebookCallback); // manage facebook
        mFacebookUiHelper.onCreate(savedInstanceState);

        setContentView(R.layout.film_player_fragment);

        // After recreation the fragment manager has restored the fragment under this tag, so it is
        // reused instead of a second one being added.
        mCurrentContentFragment = (FilmPlayerFragment) getFragmentManager().findFragmentByTag(PLAYERFRAGMENT);

        if (mCurrentContentFragment == null) {

            Log.d(TAG, "Create new content fragment");
            mCurrentContentFragment = new FilmPlayerFragment();

            // Without extras no fragment is added, and the content container stays empty.
            if (bundle != null) {
                Film film = bundle.getParcelable("film_object");
                boolean share = bundle.getBoolean(FilmPlayerFragment.ARG_SHARE);
                mCurrentContentFragment.setFilm(film, share);

                getFragmentManager().beginTransaction()
                        .replace(R.id.content_container, mCurrentContentFragment, PLAYERFRAGMENT).commit();
            } else {
                Log.w(TAG, "Extras do not contain a film...");
            }
        }

        // This cast requires the application object to be an ApplicationContextProvider, otherwise
        // it throws ClassCastException.
        mCastManager = ((ApplicationContextProvider) getApplicationContext()).getCastManager();
    }

    @Override
    public void onBackPressed() {

        if (FilmDetailFragment.mLocation == FilmDetailFragment.PlaybackLocation.REMOTE
                && FilmPlayerFragment.mPlayerState <= FilmPlayerFragment.STATE_PRE_ROLL_STARTED) {
            finish();
        } else {
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // mIsResumed is true only between onResume and onPause.
        mIsResumed = true;
        mFacebookUiHelper.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        
        mIsResumed = false;
        mFacebookUiHelper.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so the helper can complete a Facebook login or permission request started from
        // this activity.
        mFacebookUiHelper.onActivityResult(requestCode, resultCode, data); // Facebook login
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mFacebookUiHelper.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the pending-reauthorization flag under PENDING_PUBLISH_KEY and the film it waits
        // for, next to the Facebook state; onCreate reads both back.
        outState.putBoolean(PENDING_PUBLISH_KEY, mPendingPublishReauthorization);
        outState.putParcelable(PENDING_SHARE_FILM_KEY, mPendingShareFilm);
        mFacebookUiHelper.onSaveInstanceState(outState);
    }

    // Google Analytics

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics counts the activity as visible from onStart to onStop.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    // Facebook Interactions
    
    private boolean mIsResumed;
    
    private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
    private static final String PENDING_SHARE_FILM_KEY = "pendingShareFilm";
    
    /**
     * Set while a publish-permission request is outstanding; onSessionStateChange clears it before
     * the retry.
     */
    private boolean mPendingPublishReauthorization = false;

    // The film whose share waits for the publish permission.
    private Film mPendingShareFilm;
    
    /**
     * The single permission that posting the watches action needs.
     */
    private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");

    @Override
    public void likeLorvitro() {
        
    }

    @Override
    public void watchesMovie(Film currentMovie) {
        Session session = Session.getActiveSession();
        // Without an open active session nothing is posted and nothing is queued for later.
        if(session != null && session.isOpened()) {
            List<String> permissions = session.getPermissions();
            if (!isSubsetOf(PERMISSIONS, permissions)) {
                mPendingPublishReauthorization = true;
                // The film is kept so that the retry after the token update posts this same film.
                mPendingShareFilm = currentMovie;
                Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this,
                        PERMISSIONS);
                session.requestNewPublishPermissions(newPermissionsRequest);
            } else
            {
                // Runs when the Graph request completes and stores a successful post's id under
                // PREF_LAST_SHARE_ID. If the response has no id, postId stays null and that null
                // is what gets stored.
                final Request.Callback cb = new Request.Callback() {

                    @Override
                    public void onCompleted(Response response) {
                        if (null != response.getGraphObject()) {
                            JSONObject res = response.getGraphObject().getInnerJSONObject();
                            String postId = null;
                            try {
                                postId = res.getString("id");
                            } catch (JSONException e) {
                                Log.i(TAG, "JSON error " + e.getMessage());
                            }
                            FacebookRequestError error = response.getError();
                            if (error != null) {
                                Log.d(TAG, "Facebook request error" + error.getErrorMessage());
                            } else {
                                Log.d(TAG, "Film shared" + postId);
                                ApplicationContextProvider.putStringAppSetting(ApplicationContextProvider.PREF_LAST_SHARE_ID, postId);
                            }
                        } else {
                            Log.d(TAG, "Facebook share response was null.");
                        }
                    }
                };
                
                Bundle postParams = new Bundle();

                // The title is HTML-escaped, for example "Tom & Jerry" is sent as "Tom &amp;
                // Jerry"; image and movie are URLs taken from the Film.
                postParams.putString("title", TextUtils.htmlEncode(currentMovie.title));
                postParams.putString("image", currentMovie.getListCoverURL());
                postParams.putString("movie", currentMovie.getPermaLinkURL());
                
                // Posts to the current user's video.watches action with the active session;
                // RequestAsyncTask runs the request off the UI thread.
                Request req = new Request(Session.getActiveSession(), "me/video.watches", postParams, HttpMethod.POST,
                        cb);

                RequestAsyncTask task = new RequestAsyncTask(req);
                task.execute();
            }
        }
    }

    @Override
    public void undoLastShare() {
        
    }

    @Override
    public boolean isSessionOpen() {
        // Returns false when there is no active session at all.
        return Session.getActiveSession() == null ? false : Session.getActiveSession().isOpened();
    }

    @Override
    public void likeMovie(Film currentMovie) {
    }

    /**
     * True when every element of subset is in superset, and always true for an empty subset. With
     * PERMISSIONS ["publish_actions"] and granted ["email"] it returns false, which triggers the
     * permission request.
     */
    private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }

    // Facebook

    private Session.StatusCallback mFacebookCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        if (mIsResumed) {
        }

        // Only a token update with a share pending triggers the retry. The flag is cleared first,
        // so later token updates do not repeat the post. If the permission is still missing,
        // watchesMovie sets the flag and asks again.
        if (mPendingPublishReauthorization && state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
            mPendingPublishReauthorization = false;
            watchesMovie(mPendingShareFilm);
        }
    }

}
