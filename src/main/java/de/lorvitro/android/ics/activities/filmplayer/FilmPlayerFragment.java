/*
 * Plays a film inside a sequence of ads in one VideoView: pre-rolls from a loaded ad
 * configuration, then the film, then a post-roll. A fresh view starts AdConfLoader. Its success
 * callback sets STATE_INITIALIZED and calls changeVideoState, and each clip's completion calls
 * changeVideoState again, so the static mPlayerState and the switch's fall-through decide what
 * plays next. A runnable on a private HandlerThread polls the position each second to fire VAST
 * tracking at quartiles, and the social watch event after 20 seconds of film. Playback errors step
 * mVideoType down a list of stream types and restart the film, and saved instance state lets a
 * recreated view pick up the sequence.
 */
package de.lorvitro.android.ics.activities.filmplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.sample.castcompanionlibrary.cast.VideoCastManager;

import de.lorvitro.android.ics.R;
import de.lorvitro.android.ics.activities.filmdetail.FilmDetailFragment;
import de.lorvitro.android.ics.app.ApplicationContextProvider;
import de.lorvitro.android.ics.app.TrackingEvent;
import de.lorvitro.android.ics.commons.HasFacebookInteractions;
import de.lorvitro.android.ics.model.Film;
import de.lorvitro.android.ics.model.adconf.AndroidAdConf;
import de.lorvitro.android.ics.model.adconf.MediaFile;
import de.lorvitro.android.ics.model.adconf.VastObject;

import java.util.ArrayList;
import java.util.List;

/**
 * On a fresh start the sequence begins only through the AdConfListener callbacks below. Success
 * leads to onConfigComplete; a null configuration or a failure leads to an alert that closes the
 * activity.
 */
public class FilmPlayerFragment extends Fragment implements AdConfLoader.AdConfListener {

    /**
     * Bundle key for mShared, which is saved so the watch event is not sent again after
     * recreation.
     */
    private static final String ARG_SHARED = "SHARED";
    public static final String ARG_SHARE = "SHARE";
    /**
     * Stores mPreRollCount minus one; onCreateView adds one back on restore.
     */
    private static final String STATE_PRE_ROLL_COUNT = "STATE_PRE_ROLL_COUNT";
    private static final String STATE_FILM = "STATE_FILM";
    private static final String STATE_CURRENT_POSITION = "CURRENT_POSITION";
    private static final String STATE_VIDEO_TYPE = "VIDEO_TYPE";
    private static final String STATE_PLAYER_STATE = "STATE_PLAYER_STATE";
    /**
     * Keys for the parcelled ad configuration and the two VAST objects in use, so a restored view
     * needs no reload.
     */
    private static final String AD_CONF = "AD_CONF";
    private static final String AD_CONF_PRE_ROLL = "AD_CONF_PRE_ROLL";
    private static final String AD_CONF_POST_ROLL = "AD_CONF_POST_ROLL";
    /**
     * Playback states in the order the sequence passes through them. The cases in changeVideoState
     * fall through in this same order, so a case that ends without break runs the next stage at
     * once.
     */
    public static final int STATE_UNINITIALIZED = -1;
    public static final int STATE_INITIALIZED = 1;
    public static final int STATE_PRE_ROLL_STARTED = 2;
    public static final int STATE_PRE_ROLL_COMPLETED = 3;
    public static final int STATE_FILM_STARTED = 4;
    public static final int STATE_FILM_COMPLETED = 5;
    public static final int STATE_MID_ROLL = 6;
    public static final int STATE_POST_ROLL_STARTED = 7;
    public static final int STATE_POST_ROLL_COMPLETED = 8;

    public final static String TAG = FilmPlayerFragment.class.getSimpleName();

    /**
     * Static, so one value is shared by every instance of this class and outlives any one
     * fragment. A fresh start resets it to STATE_UNINITIALIZED, and a restore reads it from the
     * bundle.
     */
    public static int mPlayerState = STATE_UNINITIALIZED;

    /**
     * The URI last passed to startFilm, whether ad or film.
     */
    private String mCurrentFilmURL = "";
    private Film mFilm = null;
    private AndroidAdConf mAdConf = null;

    private VideoView mPlayerView;
    private VastObject mVastForPreRoll;
    private VastObject mVastForPostRoll;
    private RunnablePollPlayerTime mPollPlayerTimerRunnable;
    private DismissProgessbarRunnable mDismissProgressDialog;
    private NavButtonHideRunnable mNavButtonHideRunnable;
    private AlertDialog mAlertDialog;
    private RelativeLayout mView;

    private boolean mPrepared = false;
    /**
     * Written by the polling runnable each second, so it can lag the player by up to one second,
     * and it stays 0 until the first poll. It is the seek target on save and restore.
     */
    private long mCurrentPosition;
    /**
     * Snapshot taken in onPause that onResume seeks to.
     */
    private long mPausedPosition;
    /**
     * One of the Film stream-type constants, passed to getStreamURL. The error listener lowers it
     * step by step.
     */
    private int mVideoType;

    private HasFacebookInteractions mFacebookListener;
    /**
     * True means the watch event must not be sent. setFilm stores the inverse of its share
     * argument, and polling sets it once the event is sent.
     */
    private boolean mShared = false;

    /**
     * Polling interval in milliseconds.
     */
    final long oneSecond = 1000;
    /**
     * Film position in milliseconds from which the watch event may fire.
     */
    final long facebookEvent = 20000;

    /**
     * Builds the pre-roll key: with 1 the key is AndroidAdConf.PRE_ROLL alone, and with n above 1
     * it is PRE_ROLL followed by "-n". onPrepared raises it each time a pre-roll starts, so it
     * names the next pre-roll.
     */
    private int mPreRollCount = 1;
    /**
     * Set by the error listener. While it is true, polling neither works nor reposts itself.
     * startFilm clears it after it replaces the VideoView.
     */
    private boolean mHasError = false;
    /**
     * Set when the first pre-roll posts the polling runnable, so PRE_ROLL_COMPLETED does not post
     * a second chain.
     */
    private boolean mPollingStarted = false;
    private TextView mInfoView;
    private AdConfLoader mConfLoader;

    /**
     * Clip duration in milliseconds from onPrepared. It is -1 until the first clip is prepared,
     * and getPlayerFraction treats a negative value as unknown.
     */
    protected int mDuration = -1;

    private ProgressDialog progressDialog;

    /**
     * Read from the HD setting (default true) on a fresh start only. The error fallback uses it to
     * choose between MP4 and MP4_LOW.
     */
    private boolean mPlayInHD;

    private static final int NAV_BUTTON_HIDE_DELAY = 2000;
    /**
     * When closeAd sees it set, it marks the detail screen's download for its first start and
     * finishes the activity.
     */
    public static boolean downloadAd = false;

    /**
     * Background looper for mTimeHandler. Polling and the timed dismissal of the progress dialog
     * run on this thread, not the UI thread.
     */
    private HandlerThread mHThread;
    private Handler mTimeHandler;
    private boolean fileExists = true;
    
    private Activity activity;
    
    private VideoCastManager mCastManager;
    /**
     * Created in onCreateView, so it posts to the UI thread. It drives the delayed hiding of the
     * navigation bar.
     */
    Handler mNavButtonTimerHandler;

    /**
     * Keeps the activity as the target of the watch event. An activity that does not implement
     * HasFacebookInteractions fails at once with IllegalStateException.
     */
    public void onAttach(Activity activity){
       super.onAttach(activity); 
       if(!(activity instanceof HasFacebookInteractions)){
           throw new IllegalStateException("Activity must implement fragment's callbacks.");
       }
       try {
           mFacebookListener = (HasFacebookInteractions) activity;
       } catch (ClassCastException e) {
           throw new ClassCastException(activity.toString() + " must implement FacebookInteractions");
       }
       this.activity = activity;
    }

    @Override
    public void onStop(){
        super.onStop();
        if(progressDialog != null){
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onDestroy(){
        dismissAlert();

        if(mPlayerView != null){
            mPlayerView.stopPlayback();
        }

        if(progressDialog != null){
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDetach(){
        Log.d(TAG, "On detach called.");
        mFacebookListener = null;

        if(progressDialog != null){
            progressDialog.dismiss();
            progressDialog = null;
        }

        dismissAlert();

        mPlayerView = null;

        // Quit before the field is cleared, otherwise the thread could not be reached again.
        if(mHThread != null){
            mHThread.quit();
        }
        mHThread = null;
        mNavButtonTimerHandler = null;
        // A configuration still loading must not call back into the detached fragment.
        if(mConfLoader != null){
            mConfLoader.cancel(true);
        }
        mConfLoader = null;
        mInfoView = null;
        mNavButtonHideRunnable = null;

        super.onDetach();
    }

    /**
     * Fires one VAST tracking event. It looks up the creative URL for the event type and hands the
     * loader a one-element list. A null argument, or a type the VAST object has no creative for,
     * only logs.
     */
    private void loadCreative(VastObject vast, TrackingGifLoader loader, String type) {

        if(type == null || loader == null || vast == null){
            Log.w(TAG, "type or loader or vast null");
            return;
        }

        List<String> creativeOneObjectList = new ArrayList<String>();

        String creative = vast.getCreative(type) ;

        if(creative != null){
            Log.d(TAG, "Load creative for type " + type);
            creativeOneObjectList.add(creative);
            loader.execute(creativeOneObjectList);
        }else{
            Log.w(TAG, "Creative for type " + type + " not found and thus not loaded.");
        }
    }


    /**
     * Returns playback progress as a whole percentage, position times 100 divided by duration.
     * Example: 30000 ms into a 120000 ms clip gives 25. It returns 1 while the duration is unknown
     * and -1 when there is no player view. A zero duration or a player in an invalid state is
     * caught and also gives 1.
     */
    protected int getPlayerFraction(){
        int fraction = 1;

        if(mDuration < 0){
            fraction = 1;
        }

        if(mPlayerView != null){
            try {
                if(mDuration >= 0){
                    // Integer division truncates, so 59999 ms of 120000 ms gives 49, not 50.
                    fraction = mPlayerView.getCurrentPosition() * 100 / mDuration;
                }
            } catch (ArithmeticException e) {
                Log.d(TAG, "Caught divide by zero while get current position.");
            } catch (IllegalStateException e) {
                Log.d(TAG, "Caught divide by zero while getting current position");
            }
        }else{
            fraction = -1;
        }

        return fraction;
    }

    /**
     * Must be called before the view is created on a fresh start, because onCreateView reads
     * mFilm.isHD(). With share false the watch event is never sent.
     */
    public void setFilm(Film film, boolean share){
        mFilm = film;
        mShared = !share;
    }

    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Log.d(TAG, "On create called.");
    }

    /**
     * The application context must be ApplicationContextProvider. The cast manager fetched here is
     * used only by closeAd.
     */
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "FilmPlayerActivity created");

        mCastManager = ((ApplicationContextProvider) getActivity().getApplicationContext()).getCastManager();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflated without a parent, so the layout's own layout_ attributes on its root are not
        // applied.
        mView = (RelativeLayout) inflater.inflate(R.layout.film_player_content,null);

        mPlayerView = (VideoView) mView.findViewById(R.id.video_player);
        mInfoView = (TextView) mView.findViewById(R.id.infoView);
        // The notice shows for 2000 ms; the posted action checks for null because onDetach may
        // clear mInfoView first.
        mInfoView.setText(R.string.max_prerolls);
        mInfoView.setVisibility(View.VISIBLE);
        mPlayerView.setOnErrorListener(new OnErrorListenerImplementation());

        Runnable hideAction = new Runnable() {
            @Override
            public void run() {
                if(mInfoView != null){
                    mInfoView.setVisibility(View.GONE);
                }

            }
        };

        mInfoView.postDelayed(hideAction, 2000);

        mDismissProgressDialog = new DismissProgessbarRunnable();

        mNavButtonTimerHandler = new Handler();
        mNavButtonHideRunnable = new NavButtonHideRunnable();
        // First hide of the navigation bar, 2 s after the view is built.
        mNavButtonTimerHandler.postDelayed(mNavButtonHideRunnable, NAV_BUTTON_HIDE_DELAY);

        mView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The system clears the hide-navigation flag on user interaction, so each touch
                // queues another hide 2 s later. Earlier posts are not removed. Returning false
                // leaves the touch to the view.
                mNavButtonTimerHandler.postDelayed(mNavButtonHideRunnable, NAV_BUTTON_HIDE_DELAY);
                return false;
            }
        });

        // Must run before the restore path below, which posts to mTimeHandler right away.
        initTimerCallback();

        // If this instance already holds a configuration, neither branch runs and only the new
        // view is returned.
        if (mAdConf == null) {
            // A fresh start: no bundle, or a bundle without a configuration.
            if (savedInstanceState == null || savedInstanceState.getParcelable(AD_CONF) == null) {
                // Default stream type. It switches to HLS_LOW only when HD viewing is turned off
                // and the film is HD. onError moves it along its fallback order.
                mVideoType = Film.HLS;

                // Setting defaults to true. With it off, only an HD film starts with HLS_LOW; a
                // non-HD film keeps HLS.
                mPlayInHD = ApplicationContextProvider.getBooleanAppSetting(ApplicationContextProvider.PREF_HD_FILM, true);
                if (!mPlayInHD) {
                    if (mFilm.isHD()) {
                        Log.i(TAG, "Start with HLS LQ");
                        mVideoType = Film.HLS_LOW;
                    }else{
                        Log.i(TAG, "No HD film. Start with HQ version");
                    }
                }else{
                    Log.i(TAG, "Start with HLS HQ");
                }

                // Clears a value a previous instance may have left in the static field. This state
                // makes changeVideoState do nothing until the configuration arrives.
                mPlayerState = STATE_UNINITIALIZED;

                mConfLoader = new AdConfLoader();
                mConfLoader.setAdConfListener(this);
                // Runs on the thread pool executor, so the load does not wait behind other
                // AsyncTasks on the default serial executor.
                mConfLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AdConfLoader.CONF_URL);
            } else {
                // Restore path: the sequence continues from the saved state without loading the
                // configuration again.
                Log.d(TAG, "Start where we left of");

                mPlayerView = (VideoView) mView.findViewById(R.id.video_player);
                mInfoView = (TextView) mView.findViewById(R.id.infoView);

                mAdConf = savedInstanceState.getParcelable(AD_CONF);
                mVastForPreRoll = savedInstanceState.getParcelable(AD_CONF_PRE_ROLL);
                mVastForPostRoll = savedInstanceState.getParcelable(AD_CONF_POST_ROLL);

                mPlayerState = savedInstanceState.getInt(STATE_PLAYER_STATE);

                // Saved as count minus one and raised by one here, so the count comes back
                // unchanged. Example: 3 is saved as 2 and restored as 3.
                mPreRollCount = savedInstanceState.getInt(STATE_PRE_ROLL_COUNT);
                mPreRollCount++;

                mFilm = savedInstanceState.getParcelable(STATE_FILM);

                mVideoType = savedInstanceState.getInt(STATE_VIDEO_TYPE);

                mShared = savedInstanceState.getBoolean(ARG_SHARED);

                mCurrentPosition =  savedInstanceState.getLong(STATE_CURRENT_POSITION);

                // The new player view gets the completion listener that INITIALIZED sets.
                mPlayerView.setOnCompletionListener(new OnCompletionListenerImplementation());

                // A film that was playing goes on at the restored position. Any other state
                // re-enters the state machine, with the restored position as the seek target.
                if(mPlayerState == STATE_FILM_STARTED){
                    // The film restarts at the last polled position. Polling is posted here
                    // because mPollingStarted is false in a restored instance.
                    startFilm(mFilm.getStreamURL(mVideoType, mAdConf), STATE_FILM_STARTED, new EmptyTouchListener(), mCurrentPosition);
                    mTimeHandler.postDelayed(mPollPlayerTimerRunnable, oneSecond);
                }else{
                    changeVideoState(mCurrentPosition);
                }
            }
        }

        return mView;
    }

    /**
     * Suspends the player and saves the whole sequence state. The position saved is the last
     * polled one, so it may be up to a second behind.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(mPlayerView != null){
            mPlayerView.suspend();
            outState.putLong(STATE_CURRENT_POSITION, mCurrentPosition);
            outState.putString("STATE_CURRENT_URL", mCurrentFilmURL);
        }

        if(progressDialog != null){
            progressDialog.dismiss();
            progressDialog = null;
        }

        outState.putInt(STATE_VIDEO_TYPE, mVideoType);
        outState.putBoolean(ARG_SHARED, mShared);
        outState.putInt(STATE_PLAYER_STATE, mPlayerState);

        // Floored at 0. Since the count starts at 1 and only grows, this never goes negative.
        outState.putInt(STATE_PRE_ROLL_COUNT, mPreRollCount > 0 ? mPreRollCount - 1 : 0);
        outState.putParcelable(AD_CONF, mAdConf);
        outState.putParcelable(AD_CONF_PRE_ROLL, mVastForPreRoll);
        outState.putParcelable(AD_CONF_POST_ROLL, mVastForPostRoll);
        outState.putParcelable(STATE_FILM,mFilm);
    }

    @SuppressLint("NewApi")
    private void hideNavigationBar() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            Log.d(TAG, "API level at least HC, hide navigation bars");
            if(this.getActivity() != null && this.getActivity().getWindow() != null && this.getActivity().getWindow().getDecorView() != null){
                this.getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        } else {
            Log.d(TAG, "Do not hide the navigation bar, because the API level is not advanced enough.");
        }
    }

    /**
     * Creates a new HandlerThread each time the view is built. The polling runnable is built once
     * here, and its quartile flags start in their reset state.
     */
    private void initTimerCallback(){
        mHThread = new HandlerThread("HandlerThread");
        mHThread.start();

        mTimeHandler = new Handler(mHThread.getLooper());
        mPollPlayerTimerRunnable = new RunnablePollPlayerTime();
    }

    /**
     * Plays one clip, ad or film. nextState and the pre-roll count take effect only in onPrepared,
     * so until the clip is prepared mPlayerState keeps its previous value. A seekPosition of
     * Long.MIN_VALUE means start from the beginning; any other value is cast to int milliseconds
     * and sought to first.
     */
    private void startFilm(String uri, final int nextState, View.OnTouchListener onTouchListener, final long seekPosition) {
        mPrepared = false;
        Log.d(TAG, "Start film called");
        // After an error the old VideoView is replaced by a new one with the same id, filling the
        // parent. Both listeners are set again, because the new view has none.
        if(mHasError){
            Log.d(TAG, "Some error occured. Instantiate new video view");
            mHasError = false;

            mView.removeView(mPlayerView);

            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(mPlayerView.getLayoutParams());

            mPlayerView = new VideoView(getActivity());
            mPlayerView.setLayoutParams(layoutParams);   
            mPlayerView.setId(R.id.video_player);

            RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            newParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            newParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            newParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            newParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            mView.addView(mPlayerView, newParams);

            mPlayerView.setOnCompletionListener(new OnCompletionListenerImplementation());
            mPlayerView.setOnErrorListener(new OnErrorListenerImplementation());
        }

        // Replaces any earlier buffering dialog so at most one is showing.
        if(progressDialog != null){
            progressDialog.dismiss();
            progressDialog = null;
        }
        if(this.getActivity() != null){
            // Indeterminate dialog. On API 17 and later the render-start info event dismisses it;
            // below that, a 3000 ms timer does.
            progressDialog = ProgressDialog.show(this.getActivity(), "", this.getActivity().getString(R.string.video_buffering), true);
        }
        startDismissProgressDialogTimer();

        mCurrentFilmURL = uri;

        mPlayerView.setOnTouchListener(onTouchListener);

        mPlayerView.requestFocus();
        mPlayerView.setVideoURI(Uri.parse(mCurrentFilmURL));
        mPlayerView.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {

            public void onPrepared(MediaPlayer mp) {
                mPrepared = true;
                // The clip's duration, used by getPlayerFraction for the quartile tracking.
                mDuration = mp.getDuration();
                Log.d(TAG, "OnPrepared called");
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                    Log.d(TAG, "Build level at least jelly bean, install info listener.");
                    mp.setOnInfoListener(new MediaPlayer.OnInfoListener(){

                        @Override
                        public boolean onInfo(MediaPlayer mp, int what, int extra) {
                            Log.d(TAG, "MediaPlayerinfo " + what + "  " + extra);
                            switch(what){
                            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                                if(progressDialog != null){
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                }
                                break;
                            }

                            return false;
                        }
                    });
                }

                // Long.MIN_VALUE is the sentinel for starting from the beginning.
                if (seekPosition != Long.MIN_VALUE) {
                    mPlayerView.seekTo((int) seekPosition);
                    mPlayerView.start();
                } else {
                    Log.d(TAG, "Start film " + mCurrentFilmURL);
                    mPlayerView.start();
                }

                // Applied only now, so a clip that never prepares leaves the previous state in
                // place.
                mPlayerState = nextState;

                // Raising the count here means it always names the pre-roll after the one now
                // playing. Example: the first pre-roll is prepared and the count goes from 1 to 2,
                // so on completion the PRE_ROLL-2 key is looked up.
                if(mPlayerState == STATE_PRE_ROLL_STARTED){
                    mPreRollCount++;
                }

                // Only the film gets playback controls; ads play with none.
                if (mPlayerState == STATE_FILM_STARTED) {
                    MediaController controller = new MediaController(getActivity());
                    mPlayerView.setMediaController(controller);
                } else {
                    mPlayerView.setMediaController(null);
                }
            }
        });

        hideNavigationBar();
    }

    private void startDismissProgressDialogTimer() {
        // Only needed below API 17, where onPrepared installs no info listener for render start.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1){
            Log.d(TAG, "Set time handler to dismiss progess dialog after 3000ms.");
            mTimeHandler.postDelayed(mDismissProgressDialog, 3000);
        }
    }

    /**
     * Reached only from a successful load. It enters the state machine with no seek target.
     */
    public void onConfigComplete() {
        if (mAdConf != null) {
            mPlayerState = STATE_INITIALIZED;
            changeVideoState(Long.MIN_VALUE);
        } else {
            this.onAdConfLoaderFailure();
        }
    }

    /**
     * Advances the sequence from mPlayerState. It is called when the configuration arrives, when a
     * clip completes, and on restore. Cases without break run on into the next stage. Example:
     * INITIALIZED with no playable pre-roll sets PRE_ROLL_COMPLETED, passes through the guarded
     * PRE_ROLL_STARTED case, and starts the film in the same call. seekPosition is used only where
     * the film or post-roll is started.
     */
    private void changeVideoState(long seekPosition) {
        // A new loader for each call; every path through the switch executes it at most once.
        TrackingGifLoader loader = new TrackingGifLoader();
        switch (mPlayerState) {

        // The configuration has not arrived yet, so there is nothing to play.
        case STATE_UNINITIALIZED:
            Log.d(TAG, "STATE_UNINIT");
            Log.d(TAG, "We should NOT try to start a film if the player is uninitialised");
            break;

        case STATE_INITIALIZED:
            Log.d(TAG, "STATE_INIT");
            if (mPlayerView != null) {
                mPlayerView.setOnCompletionListener(new OnCompletionListenerImplementation());
                // On a fresh start the count is 1, so this looks up the plain PRE_ROLL key.
                mVastForPreRoll = mAdConf.getVastForPosition(AndroidAdConf.PRE_ROLL + (mPreRollCount == 1 ? "" : "-" + String.valueOf(mPreRollCount)));

                if(mVastForPreRoll != null){

                    Log.d(TAG, "Starting first pre-roll.");
                    // An empty media list skips all pre-rolls and falls through to start the film.
                    if (!mVastForPreRoll.mediafiles.isEmpty()) {
                        String preRollMediaFileUrl = getPlayableMediaFileFromVast(mVastForPreRoll);
                        if(preRollMediaFileUrl == null){
                            Log.d(TAG, "No playable media file found, skip pre-rolls this time.");
                            mPlayerState = STATE_PRE_ROLL_COMPLETED;
                        } else {
                            ApplicationContextProvider.trackEvent(TrackingEvent.INFO_AD_STARTED, preRollMediaFileUrl);
                            // The pre-roll's impressions fire as it starts, and polling begins one
                            // second later. The break sits only on this path; every other branch
                            // falls through to the film.
                            startFilm(preRollMediaFileUrl, STATE_PRE_ROLL_STARTED, new OnAdTouchListener(mVastForPreRoll), Long.MIN_VALUE);
                            loader.execute(mVastForPreRoll.getImpressionUrls());
                            mTimeHandler.postDelayed(mPollPlayerTimerRunnable, oneSecond);
                            mPollingStarted = true;
                            break;
                        }
                    } else{
                        Log.d(TAG, "No pre-rolls. Skip them.");
                        mPlayerState = STATE_PRE_ROLL_COMPLETED;
                    }
                }else{
                    Log.e(TAG, "No pre-roll vast found");
                    mPlayerState = STATE_PRE_ROLL_COMPLETED;
                }
            }
        // The guard stops the INITIALIZED fall-through from entering here. This stage runs only
        // when a pre-roll completes, or on restore while a pre-roll was playing.
        case STATE_PRE_ROLL_STARTED:
            if (mPlayerState == STATE_PRE_ROLL_STARTED) {
                Log.d(TAG, "PRE_ROLL_STARTED");
                // Rebuilds the current pre-roll from the count when it is not held.
                if(mVastForPreRoll == null){
                    mVastForPreRoll = mAdConf.getVastForPosition(AndroidAdConf.PRE_ROLL + (mPreRollCount == 1 ? "" : "-" + String.valueOf(mPreRollCount)));
                }

                // hasNext marks that another pre-roll follows. The lookup uses the count
                // onPrepared already raised, so it fetches the next one, not the one that just
                // played.
                if(mVastForPreRoll != null && mVastForPreRoll.hasNext){
                    mVastForPreRoll = mAdConf.getVastForPosition(AndroidAdConf.PRE_ROLL + "-" + mPreRollCount);
                    Log.d(TAG, "Get pre-roll: pre-roll-" + mPreRollCount);
                    if (mVastForPreRoll != null) {
                        // Resets the quartile flags so the new ad fires its own start through
                        // third-quartile events.
                        mPollPlayerTimerRunnable.initPolling();
                        String preRollMediaFileUrl = getPlayableMediaFileFromVast(mVastForPreRoll) ;
                        if(preRollMediaFileUrl == null){
                            Log.d(TAG, "No playable media file found, skip pre-rolls this time.");
                            mPlayerState = STATE_PRE_ROLL_COMPLETED;
                        }else{
                            ApplicationContextProvider.trackEvent(TrackingEvent.INFO_AD_STARTED, preRollMediaFileUrl);
                            startFilm(preRollMediaFileUrl, STATE_PRE_ROLL_STARTED, new OnAdTouchListener(mVastForPreRoll), Long.MIN_VALUE);
                            loader.execute(mVastForPreRoll.getImpressionUrls());
                        }
                    } else {
                        // The successor is missing from the configuration: the pre-rolls end here,
                        // and PRE_ROLL_COMPLETED below closes the ad and starts the film.
                        mPlayerState = STATE_PRE_ROLL_COMPLETED;
                    }

                    // Breaks only when a new pre-roll started. Otherwise, and when hasNext is
                    // false, control falls through to the film.
                    if (mPlayerState != STATE_PRE_ROLL_COMPLETED) {
                        break;
                    }
                }

            }

        // Fires the complete event for the last pre-roll only if it had media files.
        case STATE_PRE_ROLL_COMPLETED:
            Log.d(TAG, "PRE_ROLL_COMPLETED");
            if(mVastForPreRoll != null && mVastForPreRoll.mediafiles != null && !mVastForPreRoll.mediafiles.isEmpty()) {
                loadCreative(mVastForPreRoll, loader, VastObject.CREATIVE_COMPLETE);
                Log.d(TAG, "Finished pre-roll. Start film.");
            } else {
                Log.d(TAG, "No pre-rolls. Start film.");
            }
            // closeAd runs first. It may hand the media to the cast manager or finish the
            // activity.
            closeAd();
            // seekPosition is Long.MIN_VALUE after a normal pre-roll sequence, and the saved
            // position on restore.
            startFilm(mFilm.getStreamURL(mVideoType, mAdConf), STATE_FILM_STARTED, new EmptyTouchListener(), seekPosition);
            // Tracked once startFilm has stored the film's URL, not the ad's before it.
            ApplicationContextProvider.trackEvent(TrackingEvent.INFO_FILM_STARTED, mCurrentFilmURL);
            // Polling is posted here only if no pre-roll started it. The pre-roll path already posted
            // it, and the runnable reposts itself, so a second post would run two polling chains.
            if(!mPollingStarted){
                // The first post of the polling chain when no pre-roll played.
                mTimeHandler.postDelayed(mPollPlayerTimerRunnable, oneSecond);
            }
            break;

        // Film completion arrives in this state, because onPrepared set it for the film. It falls
        // into FILM_COMPLETED to look up the post-roll.
        case STATE_FILM_STARTED:
            Log.d(TAG, "FILM_STARTED");
        case STATE_FILM_COMPLETED:
            Log.d(TAG, "FILM_COMPLETED");
            mVastForPostRoll = mAdConf.getVastForPosition(AndroidAdConf.POST_ROLL);
            if(mVastForPostRoll != null){
                if(!mVastForPostRoll.mediafiles.isEmpty()){
                    // Takes the first media file URL as it is, unlike pre-rolls, which go through
                    // getPlayableMediaFileFromVast. The polling chain from the film is still
                    // running; initPolling only re-arms its flags.
                    startFilm(mVastForPostRoll.mediafiles.get(0).url, STATE_POST_ROLL_STARTED, new OnAdTouchListener(mVastForPostRoll), seekPosition);
                    mPlayerView.requestFocus();
                    Log.d(TAG, "Start post-roll");
                    mPollPlayerTimerRunnable.initPolling();
                    loader.execute(mVastForPostRoll.getImpressionUrls());
                    break;
                }else{
                    // With no media to play, it jumps straight to the post-roll end handling by
                    // recursion. The position it passes is not used there.
                    mPlayerState = STATE_POST_ROLL_STARTED;
                    changeVideoState(mCurrentPosition);
                    break;
                }
            }else{
                // No post-roll: the state stays FILM_STARTED and the polling chain keeps running.
                break;
            }


        // Reached when the post-roll completes. The log text names that moment. It fires the
        // complete event, ends the sequence and removes the pending poll. No case handles
        // POST_ROLL_COMPLETED, so later calls do nothing.
        case STATE_POST_ROLL_STARTED:
            Log.d(TAG, "POST_ROLL_COMPLETED");
            if(!mVastForPostRoll.mediafiles.isEmpty()){
                loadCreative(mVastForPostRoll, loader, VastObject.CREATIVE_COMPLETE);
            }
            mPlayerState = STATE_POST_ROLL_COMPLETED;

            mTimeHandler.removeCallbacks(mPollPlayerTimerRunnable);
            break;

        }
    }

    /**
     * Returns the first media file URL that is non-null, non-empty and does not end in ".flv", so
     * the list order sets preference. Returns null when none qualifies, which makes the callers
     * skip the pre-rolls.
     */
    private String getPlayableMediaFileFromVast(VastObject vast) {
        for(MediaFile mf : vast.mediafiles){
            if(mf.url != null && !mf.url.isEmpty() && !mf.url.endsWith(".flv")){
                return mf.url;
            }
        }

        return null;
    }

    /**
     * Shows a non-dismissing alert whose OK button finishes the whole activity. mAlertDialog keeps
     * it so dismissAlert can close it on teardown.
     */
    public void alertAndClose(String title, String msg) {
        mAlertDialog = new AlertDialog.Builder(getActivity())
        .setTitle(title)
        .setMessage(msg)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setPositiveButton(
                android.R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(
                            DialogInterface dialog,
                            int which) {
                        if (mAlertDialog != null) {
                            Log.d(TAG, "Dismiss alert");
                            mAlertDialog.dismiss();
                        }
                        getActivity().finish();
                    }

                }).show();
    }

    /**
     * Can be called any number of times; the field is cleared after the first dismissal.
     */
    public void dismissAlert(){
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
    }

    @Override
    public void onPause() {
        // The last polled position, so resuming may go back by up to a second.
        mPausedPosition = mCurrentPosition;
        if(mPlayerView != null){
            mPlayerView.suspend();
        }

        if(progressDialog != null){
            progressDialog.dismiss();
            progressDialog = null;
        }

        super.onPause();
    }

    /**
     * Seeks to the paused position, then resumes the suspended player behind a new buffering
     * dialog. On the first resume after creation that position is 0. If there is no player view,
     * nothing happens.
     */
    @Override
    public void onResume() {
        if (mPlayerView != null) {
            if(progressDialog != null){
                progressDialog.dismiss();
                progressDialog = null;
            }
            progressDialog = ProgressDialog.show(this.getActivity(), "", this.getActivity().getString(R.string.video_buffering), true);
            startDismissProgressDialogTimer();

            mPlayerView.seekTo((int) mPausedPosition);
            mPlayerView.resume();
        }

        super.onResume();
    }

    /**
     * Handles playback errors by restarting the film with a lower stream type. An invalid location
     * instead closes with an alert.
     */
    private final class OnErrorListenerImplementation implements MediaPlayer.OnErrorListener{

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {

            // An invalid location needs no fallback; the alert closes the activity.
            if(ApplicationContextProvider.getBooleanAppSetting("locationInvalid", false)){
                alertAndClose(getString(R.string.video_error_location_title), getString(R.string.video_error_location_msg));
            } else {
                // Makes the next startFilm build a new VideoView.
                mHasError = true;

                TrackingEvent trackingEvent = TrackingEvent.ERROR_MEDIA_GENERAL;
                mPlayerView.setOnCompletionListener(new OnCompletionListenerImplementation());
                mPlayerView.setOnErrorListener(this);

                // The fallback order of mVideoType is HLS, then HLS_LOW, then MP4 or MP4_LOW, then
                // MP4_LOW, then give up. HLS and HLS_LOW change only when the error happens during
                // the film. An error during a pre-roll keeps the type and goes straight to the film
                // below, skipping the remaining pre-rolls; one during the post-roll ends the
                // sequence.
                switch(mVideoType){
                case Film.HLS:
                    if(mPlayerState == STATE_FILM_STARTED){
                        trackingEvent = TrackingEvent.INFO_MEDIA_FIRST_FALLBACK;
                        mVideoType = Film.HLS_LOW;
                        if(mFilm.isHD()){
                            Toast.makeText(ApplicationContextProvider.getContext(), R.string.filmplayer_non_hd, Toast.LENGTH_LONG).show();
                        }else{
                            Toast.makeText(ApplicationContextProvider.getContext(), R.string.filmplayer_change_source, Toast.LENGTH_LONG).show();
                        }
                    }else{
                        trackingEvent = TrackingEvent.ERROR_MEDIA_ADS;
                    }
                    break;

                // Example for an HD film with HD viewing on: film errors move HLS to HLS_LOW, then
                // to MP4, then to MP4_LOW, and a fourth error alerts and closes.
                case Film.HLS_LOW:
                    if(mPlayerState == STATE_FILM_STARTED){
                        trackingEvent = TrackingEvent.INFO_MEDIA_SECOND_FALLBACK;
                        if(mFilm.isHD()){
                            if(mPlayInHD){
                                mVideoType = Film.MP4;
                            }else {
                                mVideoType = Film.MP4_LOW;
                            }
                        }else{
                            mVideoType = Film.MP4;
                        }
                        Toast.makeText(ApplicationContextProvider.getContext(), R.string.filmplayer_change_source, Toast.LENGTH_LONG).show();
                    }else{
                        trackingEvent = TrackingEvent.ERROR_MEDIA_ADS;
                    }
                    break;

                case Film.MP4:
                    trackingEvent = TrackingEvent.INFO_MEDIA_THIRD_FALLBACK;
                    mVideoType = Film.MP4_LOW;
                    Toast.makeText(ApplicationContextProvider.getContext(), R.string.filmplayer_change_source, Toast.LENGTH_LONG).show();
                    break;

                // The last type: it alerts and sets POST_ROLL_COMPLETED, which no case in
                // changeVideoState handles, so the sequence stops.
                case Film.MP4_LOW:
                    ApplicationContextProvider.trackEvent(TrackingEvent.INFO_MEDIA_FOURTH_FALLBACK," what: " + what + ", extra: " + extra);
                    alertAndClose(getString(R.string.video_error_title), getString(R.string.video_error_msg));
                    mPlayerState = STATE_POST_ROLL_COMPLETED;
                    return true;
                }
                // Tracked with the player's what and extra codes for the step chosen above.
                ApplicationContextProvider.trackEvent(trackingEvent, " what: " + what + ", extra: " + extra);

                // A post-roll error ends the sequence; the film is not played again.
                if(mPlayerState == STATE_POST_ROLL_STARTED){
                    mPlayerState = STATE_POST_ROLL_COMPLETED;
                    return true;
                }

                // Forced so that a pre-roll error also continues with the film.
                mPlayerState = STATE_FILM_STARTED;

                startFilm(mFilm.getStreamURL(mVideoType, mAdConf), STATE_FILM_STARTED, null, Long.MIN_VALUE);
            }
            // Returning true tells MediaPlayer the error is handled, so the completion listener is
            // not called for it.
            return true;
        }
    }

    /**
     * Advances the sequence after each clip. The player is reset before changeVideoState starts
     * the next clip.
     */
    private final class OnCompletionListenerImplementation implements MediaPlayer.OnCompletionListener {

        public void onCompletion(MediaPlayer mp) {
            mp.setDisplay(null);
            mp.reset();
            Log.d(TAG, "Film completed.");
            changeVideoState(Long.MIN_VALUE);
        }
    }

    /**
     * Runs every second on the HandlerThread while a view exists and no error is set, and reposts
     * itself each time. Reading the position can fail; that skips the per-state work for the tick
     * but keeps the chain alive.
     */
    private final class RunnablePollPlayerTime implements Runnable {

        /**
         * Exactly one flag is armed at a time, so the tracking events fire in sequence.
         * initPolling arms start again for a new ad.
         */
        private boolean loadStart = true;
        private boolean loadFirstQuartile = false;
        private boolean loadMidpoint = false;
        private boolean loadThirdQuartile = false;

        public RunnablePollPlayerTime(){
            initPolling();
        }

        public void initPolling(){
            Log.d(TAG, "Init polling");
            loadStart = true;
            loadFirstQuartile = false;
            loadMidpoint = false;
            loadThirdQuartile = false;
        }

        public void run() {
            // A null view after onDetach, or a set error flag, ends the chain, because nothing is
            // reposted.
            if (mPlayerView != null && !mHasError) {
                boolean gotPos = false;
                try{
                    mCurrentPosition = mPlayerView.getCurrentPosition();
                    gotPos = true;
                }catch(IllegalStateException ise){
                    ise.printStackTrace();
                    Log.e(TAG, "Could not get current Position of PlayerView");
                }

                if(gotPos){
                    Log.d(TAG, "Current position is " + mCurrentPosition);

                    switch (mPlayerState) {
                    case FilmPlayerFragment.STATE_UNINITIALIZED:
                        Log.e(TAG, "Something wrent wrong. Player uninitialized.");
                        ApplicationContextProvider.trackEvent(TrackingEvent.ERROR_UNINITIALIZED, null);
                        break;
                    case FilmPlayerFragment.STATE_PRE_ROLL_STARTED:
                        Log.d(TAG, "Try to load creatives for pre roll");
                        loadAdCreatives(mVastForPreRoll, getPlayerFraction());
                        break;
                    case FilmPlayerFragment.STATE_POST_ROLL_STARTED:
                        Log.d(TAG, "Try to load creatives for post roll");
                        loadAdCreatives(mVastForPostRoll, getPlayerFraction());
                        break;
                    // While the film plays, the watch event is sent once when the position reaches
                    // 20000 ms. mShared then blocks it for the rest of the film.
                    case FilmPlayerFragment.STATE_FILM_STARTED:
                        // Check after 20 seconds
                        // Read once: onDetach may clear the listener on the UI thread meanwhile.
                        HasFacebookInteractions listener = mFacebookListener;
                        // Reads the position again instead of using the value just polled.
                        if(!mShared && listener != null &&
                        mPlayerView.getCurrentPosition() >= facebookEvent){
                            mShared = true;
                            listener.watchesMovie(mFilm);
                            Log.d(TAG, "Share film with facebook");
                        }
                        break;
                    }
                }

                // Reposted last, after the work for this tick.
                mTimeHandler.postDelayed(this, oneSecond);
            }
        }

        /**
         * Fires ad tracking events strictly in order: start, firstQuartile, midpoint,
         * thirdQuartile. Each stage arms the next, so at most one event fires per poll, one second
         * apart. The thresholds are fractions above 0, 32, 49 and 74. Because the fraction is 1
         * while the duration is unknown, start fires on the first poll. The later stages pass a
         * possibly null vast on to loadCreative, which logs and returns.
         */
        private void loadAdCreatives(VastObject vast, int frac){

            // A new loader for each call, since loadCreative executes it.
            TrackingGifLoader loader = new TrackingGifLoader();

            if(loadStart && frac > 0 && vast != null){
                Log.d(TAG, "Load creatives for start");
                loadStart = false;
                loadFirstQuartile = true;
                loadCreative(vast, loader, VastObject.CREATIVE_START);
            }else if(loadFirstQuartile && frac > 32 && vast != null){
                Log.d(TAG, "Load creatives for first quartile");
                loadFirstQuartile = false;
                loadMidpoint = true;
                loadCreative(vast, loader, VastObject.CREATIVE_FIRST_QUARTILE);
            }else if(loadMidpoint && frac > 49 ){
                Log.d(TAG, "Load creatives for mid point");
                loadMidpoint = false;
                loadThirdQuartile = true;
                loadCreative(vast, loader, VastObject.CREATIVE_MID_POINT);
            }else if(loadThirdQuartile && frac > 74){	
                Log.d(TAG, "Load creatives for third quartile");
                loadThirdQuartile = false;
                loadCreative(vast, loader, VastObject.CREATIVE_THIRD_QUARTILE);
            }
        }
    }

    /**
     * Runs on the timer thread. It dismisses the dialog but leaves the field set, so later code
     * dismisses it again and clears it.
     */
    private final class DismissProgessbarRunnable implements Runnable{

        @Override
        public void run() {
            if(progressDialog != null){
                progressDialog.dismiss();
            }
        }

    }

    /**
     * Posted on the UI handler after the delay, and again after each touch.
     */
    private final class NavButtonHideRunnable implements Runnable{
        @Override
        public void run() {
            hideNavigationBar();
        }
    }

    /**
     * Touch listener for the film. Returning false leaves the touch to the VideoView's own
     * handling, which controls its media controller.
     */
    private class EmptyTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Log.d(TAG, "Film touched");
            return false;
        }
    }

    /**
     * Touch listener for ads: it opens the VAST click-through in a browser.
     */
    private class OnAdTouchListener implements View.OnTouchListener {

        /**
         * Holds whichever VastObject it was built with, a pre-roll's or the post-roll's.
         */
        private final VastObject mVast;

        /**
         * The VAST object must have at least one click-through, since onTouch reads the first.
         */
        public OnAdTouchListener(VastObject vast) {
            this.mVast = vast;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Runs for every touch event it receives and starts the intent each time. Returning
            // false passes the event on.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mVast.getClickThroughs().get(0)));
            startActivity(browserIntent);
            return false;
        }
    }

    @Override
    public void onAdConfLoaderSucces(AndroidAdConf adConf) {
        if (adConf != null) {
            mAdConf = adConf;
            Log.d(TAG, "adconf complete " + mAdConf.getVastObjects());
            onConfigComplete();
        } else {
            onAdConfLoaderFailure();
        }
    }

    @Override
    public void onAdConfLoaderFailure() {
        mAdConf = null;
        ApplicationContextProvider.trackEvent(TrackingEvent.ERROR_AD_CONF_NULL,null);
        Log.d(TAG, "adconf null");
        alertAndClose(getString(R.string.video_error_title), getString(R.string.loading_error_msg));
    }

    /**
     * Called just before the film starts. With remote playback it casts the selected media and
     * finishes the activity. With the download flag set it marks the download, clears the flag and
     * finishes. Both checks run independently.
     */
    private void closeAd(){
        if(FilmDetailFragment.mLocation == FilmDetailFragment.PlaybackLocation.REMOTE)
        {
            mCastManager.castMediaInfo(FilmDetailFragment.mSelectedMedia);
            this.getActivity().finish();
        }
        if(downloadAd)
        {
            FilmDetailFragment.downloadFirstStart = true;
            downloadAd = false;
            this.getActivity().finish();

        }
    }

}
