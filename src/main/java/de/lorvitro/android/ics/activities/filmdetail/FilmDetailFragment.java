/*
 * Shows one film's detail screen. It reads the film from the fragment arguments or from saved
 * state, fills the text, banner and rating views, and wires buttons for playing, casting,
 * downloading, deleting, sharing and liking. Download state lives in static fields of MainActivity
 * and of this class, so onResume, the delete dialog and a broadcast receiver registered in
 * onActivityCreated all read and change the same flags and button visibility. The cast manager
 * comes from the application object, and the consumer built in onActivityCreated is added in
 * onResume and removed in onPause. Like counts arrive through onLikeUpdate while the fragment is
 * registered between onStart and onStop.
 */
package de.lorvitro.android.ics.activities.filmdetail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouter;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.images.WebImage;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.google.sample.castcompanionlibrary.cast.callbacks.IVideoCastConsumer;
import com.google.sample.castcompanionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.sample.castcompanionlibrary.cast.exceptions.CastException;
import com.google.sample.castcompanionlibrary.cast.exceptions.NoConnectionException;
import com.google.sample.castcompanionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.google.sample.castcompanionlibrary.widgets.MiniController;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import de.lorvitro.android.ics.R;
import de.lorvitro.android.ics.activities.categories.MainActivity;
import de.lorvitro.android.ics.activities.filmplayer.AdConfLoader;
import de.lorvitro.android.ics.activities.filmplayer.FilmPlayerActivity;
import de.lorvitro.android.ics.activities.filmplayer.FilmPlayerFragment;
import de.lorvitro.android.ics.app.ApplicationContextProvider;
import de.lorvitro.android.ics.app.FacebookListener;
import de.lorvitro.android.ics.cast.Utils;
import de.lorvitro.android.ics.commons.HasFacebookInteractions;
import de.lorvitro.android.ics.download.DownloadPlayActivity;
import de.lorvitro.android.ics.download.MemoryUtils;
import de.lorvitro.android.ics.model.Film;

import java.io.IOException;
import java.net.URL;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * Implements FacebookListener so ApplicationContextProvider can hand like counts to onLikeUpdate.
 * The host activity must also implement HasFacebookInteractions, which onAttach enforces.
 */
public class FilmDetailFragment extends Fragment implements
        FacebookListener {
    /**
     * Bundle key for the like count. onSaveInstanceState writes it and onActivityCreated reads it
     * back.
     */
    private static final String ARG_LIKECOUNT = "ARG_LIKECOUNT";
    /**
     * Key for the Film parcelable in the fragment arguments and in saved state. The same key is
     * the extra name when FilmPlayerActivity is started.
     */
    public static final String ARG_FILM = "film_object";
    public static final String TAG = FilmDetailFragment.class.getSimpleName();
    // film view
    private ImageView filmThumbView;
    /**
     * Null until a like update arrives or saved state restores it. setLikeCountText calls isEmpty
     * on it and is only reached from onLikeUpdate after a non-empty value is stored.
     */
    private String mLikeCount = null;
    private Film mFilm;
    /**
     * Starts as a placeholder string. onActivityCreated replaces it with the URL actually given to
     * the image loader for filmThumbView, and onDestroyView passes that same value back when
     * unbinding the view.
     */
    private String filmBannerUrl = "empty";
    private Button downloadButton;
    private Button downloadDeleteButton;
    /**
     * Obtained in onCreate. The download click handler uses it to require a Wi-Fi connection.
     */
    private ConnectivityManager manager;
    /**
     * Static request to start this film's download on the next onResume. onResume clears it after
     * starting, so each request starts one download.
     */
    public static boolean downloadFirstStart;
    /**
     * Static MP4 stream URL of the download most recently started from onResume.
     */
    public static String currentDownloadUrl;
    private TextView dayinfo;
    /**
     * Set when onResume starts a download and cleared by deleteFile.
     */
    private boolean downloadResumed = false;
    /**
     * True when checkDownload finds a stored copy with days remaining. It decides whether the play
     * overlay opens the offline player, and it keeps the delete button shown at the end of
     * onResume.
     */
    private boolean fileExists = false;
    private TextView df;
    /**
     * Host activity cast in onAttach and set to null in onDetach. The like and undo-share click
     * handlers and showFacebookControls call it.
     */
    private HasFacebookInteractions mFacebookListener;

    private View mView;
    private VideoCastManager mCastManager;
    /**
     * Built in onActivityCreated. onResume adds it to the cast manager and onPause removes it, so
     * cast callbacks reach this fragment only while it is resumed.
     */
    private IVideoCastConsumer mCastConsumer;
    /**
     * Registered with the cast manager in onActivityCreated and removed again in onDestroyView.
     */
    private MiniController mMini;
    /**
     * Shown or hidden according to the static showCastButton flag. onDestroyView sets it to null,
     * which also ends the route-button poller loop.
     */
    private MediaRouteButton mMediaRouteButton;
    // The one thread polling the route button; a later detection starts none while it runs.
    private Thread mRouteButtonPoller;
    /**
     * Looked up with the same view id as filmPlayOverlayView. Its image switches between the
     * cast-play and local-play selectors as the cast connection changes.
     */
    private ImageButton castPlayButton;
    private RemoteMediaPlayer mRemoteMediaPlayer;
    /**
     * Static and public. The play click handler sets it from the connection state at tap time, and
     * onDisconnected resets it to LOCAL.
     */
    public static PlaybackLocation mLocation = PlaybackLocation.LOCAL;
    /**
     * Static cast description of the current film. It is rebuilt on every onActivityCreated from
     * the MP4 stream URL and the metadata built there.
     */
    public static MediaInfo mSelectedMedia;
    private MediaMetadata mediaMetadata;
    /**
     * Stored in onAttach. It is used for dialogs, for receiver registration and unregistration,
     * and for the Google Play services check.
     */
    private Activity activity;
    /**
     * Registered at the end of onActivityCreated and unregistered in onDestroyView.
     */
    private FilmDetailDownloadReceiver mReceiver;

    /**
     * Where playback is directed: on this device, or to a connected cast receiver.
     */
    public enum PlaybackLocation {
        LOCAL,
        REMOTE
    }

    /**
     * Fails fast with IllegalStateException when the host does not implement
     * HasFacebookInteractions, because the like, undo-share and session checks later call it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        if (!(activity instanceof HasFacebookInteractions)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        try {
            mFacebookListener = (HasFacebookInteractions) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FacebookInteractions");
        }
    }

    /**
     * Drops the host reference. onLikeUpdate guards its view work with isAdded, so late like
     * updates after this point do not touch the view.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mFacebookListener = null;
    }

    /**
     * Precondition: getArguments is non-null, and the film comes either from the arguments or from
     * saved state. Arguments take precedence, and the rest of the lifecycle dereferences mFilm.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Get view specific intent parameters
        if (getArguments().containsKey(ARG_FILM)) {
            mFilm = getArguments().getParcelable(ARG_FILM);
        } else if (savedInstanceState != null) {
            mFilm = savedInstanceState.getParcelable(ARG_FILM);
        }
        manager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Only inflates and keeps the root view. All wiring happens in onActivityCreated, which runs
     * after this and reads mView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setting up the view
        mView = inflater.inflate(R.layout.film_detail_content, container, false);
        // return the view
        return mView;
    }

    /**
     * Runs after onActivityCreated, so the buttons, dayinfo and mCastConsumer used here already
     * exist. The order of steps matters: checkDownload first, then a requested download, then the
     * running download's state by title, and finally a stored copy forcing the delete button.
     */
    @Override
    public void onResume() {
        Log.d(TAG, "onResume() was called");
        // Fetched again because onDestroyView sets the field to null. The UI counter increment
        // here pairs with the decrement in onPause.
        mCastManager = ((ApplicationContextProvider) getActivity().getApplicationContext())
                .getCastManager();
        if (null != mCastManager) {
            mCastManager.addVideoCastConsumer(mCastConsumer);
            mCastManager.incrementUiCounter();
        }
		/*
		 * Checks how long a downloaded file is available and, if it is,
		 * shows the delete button and a notice.
		 */

        checkDownload();

        // Uses the MP4 stream URL, the same URL used for file names, deletion and broadcast matching
        // throughout this class. Clearing the flag keeps a later resume from starting the same
        // download again.
        if (downloadFirstStart) {

            currentDownloadUrl = mFilm.getStreamURL(Film.MP4);
            // MainActivity keeps the film being downloaded. Its title is what onResume and
            // deleteFile compare to tell this film's download apart from another film's.
            MainActivity.downloadingfilm = mFilm;
            Log.d("Download", "currentLink: " + currentDownloadUrl);
            MainActivity.mDownloadManager.startDownload(mFilm
                    .getStreamURL(Film.MP4));
            // Global flag. It makes the download button show a toast instead of starting a second
            // download, and the confirm dialog checks it again.
            MainActivity.downloadingFile = true;
            ((MainActivity) getActivity()).getDownloadList().setActiveDownload(mFilm);
            downloadFirstStart = false;
            downloadResumed = true;
            downloadButton.setVisibility(View.GONE);
            downloadDeleteButton.setVisibility(View.VISIBLE);
            ((SlidingFragmentActivity) getActivity()).toggle();
            ((MainActivity) getActivity()).getCategory().scrollOnTop();
            ((MainActivity) getActivity()).getCategory().showDownload(mFilm.title);

        }

        // Matches by title rather than by URL. When the running or last download is this film, the
        // buttons follow the global downloadingFile flag.
        if (MainActivity.downloadingfilm != null
                && MainActivity.downloadingfilm.title.equals(mFilm.title)) {

            if (MainActivity.downloadingFile) {
                downloadButton.setVisibility(View.GONE);
                downloadDeleteButton.setVisibility(View.VISIBLE);

            } else {
                downloadButton.setVisibility(View.VISIBLE);
                downloadDeleteButton.setVisibility(View.GONE);
            }

        }

        // Checked last so that a stored copy wins: with fileExists true the delete button shows
        // even if downloadingFile is false.
        if (fileExists) {
            downloadButton.setVisibility(View.GONE);
            downloadDeleteButton.setVisibility(View.VISIBLE);

        }

        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Facebook: sign up for updates on this film, again after each onStop
        ApplicationContextProvider.addFacebookListener(mFilm.getPermaLinkURL(), this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Uses the same permalink key as onStart, so the registration removed here is the one made
        // there.
        ApplicationContextProvider.removeFacebookListener(mFilm.getPermaLinkURL(), this);
    }

    /**
     * Undoes the cast registration from onResume, in reverse order.
     */
    @Override
    public void onPause() {
        mCastManager.decrementUiCounter();
        mCastManager.removeVideoCastConsumer(mCastConsumer);
        super.onPause();
    }

    /**
     * Releases everything tied to the view hierarchy: the receiver, the mini controller, the route
     * button reference and the image loader binding.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering a receiver that is not registered throws IllegalArgumentException, a
        // RuntimeException, so it is logged here and the teardown continues.
        try {
            activity.unregisterReceiver(mReceiver);
        } catch (RuntimeException e) {
            e.printStackTrace();
            Log.e(TAG, "Error: no receiver found");
        }
        // Clears the bitmap on the play overlay before the view is dropped.
        castPlayButton.setImageBitmap(null);
        if (null != mCastManager) {
            mCastManager.removeMiniController(mMini);
            mMini.removeOnMiniControllerChangedListener(mCastManager);
        }
        mCastManager = null;

        mMini = null;
        // Setting the button to null lets the route-button poller exit, because its loop runs only
        // while mMediaRouteButton is non-null.
        mMediaRouteButton = null;
        mView = null;
        // Passes the URL that DisplayImage was given for this view in onActivityCreated.
        ApplicationContextProvider.getImageLoader().removeImageView(filmThumbView, filmBannerUrl);
    }

    /**
     * Adds volumeIncrement to the cast volume through the manager, so 0.05 raises it and -0.05
     * lowers it. With no manager it does nothing, and failures are logged and handed to
     * Utils.handleException.
     */
    private void changeVolume(double volumeIncrement) {
        if (mCastManager == null) {
            return;
        }
        try {
            mCastManager.incrementVolume(volumeIncrement);
        } catch (Exception e) {
            Log.e(TAG, "onVolumeChange() Failed to change volume", e);
            Utils.handleException(activity, e);
        }
    }

    /**
     * Does the main setup once the host activity exists: cast objects, metadata, click handlers,
     * film text, banner, rating bar, Facebook controls and the download receiver. mCastManager
     * must be fetched before the mini controller and route button are bound, and mCastConsumer
     * must exist before onResume adds it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setupMenu reads mView, which onCreateView has already set.
        setupMenu(mView);
        if (savedInstanceState != null) {
            // Restores the count saved by onSaveInstanceState. The count view itself is only
            // filled on the next onLikeUpdate.
            if (savedInstanceState.containsKey(ARG_LIKECOUNT)) {
                mLikeCount = savedInstanceState.getString(ARG_LIKECOUNT);
            }
        }

        castPlayButton = (ImageButton) mView.findViewById(R.id.film_thumb_overlay);
        // Checks for Google Play services before any cast object is used.
        VideoCastManager.checkGooglePlaySevices(activity);
        // find the casting framework objects
        mCastManager = ((ApplicationContextProvider) getActivity().getApplicationContext())
                .getCastManager();

        mMini = (MiniController) mView.findViewById(R.id.miniController1);
        // Registered here and removed in onDestroyView.
        mCastManager.addMiniController(mMini);
        mMediaRouteButton = (MediaRouteButton) mView.findViewById(R.id.media_route_button);
        // Restricts the route button to routes that the cast manager's selector accepts.
        mMediaRouteButton.setRouteSelector(mCastManager.getMediaRouteSelector());
        mRemoteMediaPlayer = mCastManager.getRemoteMediaPlayer();


        // create the Metadata
        mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);

        if (null != mediaMetadata) {
            // The title goes through Html.fromHtml so that entities and markup in the stored title
            // become plain text for the receiver.
            mediaMetadata
                    .putString(MediaMetadata.KEY_TITLE, Html.fromHtml(mFilm.title).toString()); //title
            mediaMetadata.addImage(new WebImage(Uri.parse(mFilm.getListCoverURL())));   //list cover
            mediaMetadata.addImage(new WebImage(Uri.parse(mFilm.getListCoverURL())));   //list cover
            mediaMetadata.addImage(new WebImage(Uri.parse(mFilm.getFeaturedAllCoverURL())));   //feat cover 16 9

            // Defines the metadata as  a Movie and sets the image url and the stream url
            mSelectedMedia = new MediaInfo
                    .Builder(mFilm.getStreamURL(Film.MP4))
                    .setContentType("video/mp4")
                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED).setMetadata(mediaMetadata)
                    .build();

        }

        // update the icon if the device is already connected to get the Cast icon on the video
        if (mCastManager.isConnected()) {
            // Already connected when the view is built, so the cast variant of the play icon is
            // shown at once.
            castPlayButton.setImageResource(R.drawable.film_cast_play_selector);
        } else {
            castPlayButton.setImageResource(R.drawable.film_play_selector);
        }

        // react to cast connection changes and detected devices
        mCastConsumer = new VideoCastConsumerImpl() {

            @Override
            public void onConnected() {
                castPlayButton.setImageResource(R.drawable.film_cast_play_selector);
            }

            @Override
            public void onDisconnected() {
                // Any disconnect sends playback back to this device and stops remote media. Each
                // of the three stop failures is only printed.
                mLocation = PlaybackLocation.LOCAL;
                castPlayButton.setImageResource(R.drawable.film_play_selector);
                try {
                    mCastManager.stop();
                } catch (CastException e) {
                    e.printStackTrace();
                } catch (TransientNetworkDisconnectionException e) {
                    e.printStackTrace();
                } catch (NoConnectionException e) {
                    e.printStackTrace();

                }

            }

            // Shows the route button and starts at most one background poller. The static
            // showCastButton flag is shared with VideoCastManager, and the poller reads it to hide
            // the button later.
            public void onCastDeviceDetected(final MediaRouter.RouteInfo info) {
                VideoCastManager.showCastButton = true;
                mMediaRouteButton.setVisibility(View.VISIBLE);
                // periodically hide the route button once casting is no longer offered
                if (mRouteButtonPoller != null && mRouteButtonPoller.isAlive()) {
                    // A poller that is still alive already covers the newly detected device.
                    return;
                }
                mRouteButtonPoller = new Thread(new Runnable() {

                    // Created when the Runnable is constructed, that is, on the thread delivering
                    // onCastDeviceDetected. Posted work therefore runs on that thread's looper,
                    // and the button is touched only from there.
                    Handler mHandler = new Handler();

                    @Override
                    public void run() {

                        // The loop ends when onDestroyView sets the button to null, or when the
                        // flag is found false after a sleep. An interrupted sleep is swallowed and
                        // the loop checks again.
                        while (mMediaRouteButton != null) {
                            try {
                                // Sleeps 10000 ms, which is 10 seconds between checks.
                                Thread.sleep(10000);
                                mHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        // Re-checks the flag when the posted work runs, since the
                                        // flag may change between posting and running.
                                        if (!VideoCastManager.showCastButton) {
                                            try {
                                                mMediaRouteButton.setVisibility
                                                        (View.GONE);
                                            } catch (NullPointerException e) {
                                                e.printStackTrace();
                                                Log.e("Chromecast", "MediaRouteButton is null");
                                            }
                                        }

                                    }
                                });
                            } catch (Exception e) {
                            }
                            // Trace: after the sleep, a hide is posted and then the flag is read.
                            // If it is false, polling stops while the queued hide still runs.
                            if (!VideoCastManager.showCastButton) {
                                break;
                            }
                        }
                    }
                });
                mRouteButtonPoller.start();

            }

        };
        // Tries to resume an earlier cast session for this activity.
        mCastManager.reconnectSessionIfPossible(activity, false);

        // Initial visibility follows the shared flag, because a device may have been detected
        // before this view existed.
        if (VideoCastManager.showCastButton) {
            mMediaRouteButton.setVisibility(View.VISIBLE);

        } else {
            mMediaRouteButton.setVisibility(View.GONE);
        }


        downloadButton = (Button) mView.findViewById(R.id.downloadButton);
        downloadDeleteButton = (Button) mView.findViewById(R.id.deleteButton);
        // The delete button only opens a confirmation. deleteFile runs only when the user answers
        // yes.
        downloadDeleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                askDelete(R.string.download_note_head,getString(R.string.download_ask_delete));

            }
        });
        downloadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // check if already downloading
                if (!MainActivity.downloadingFile) {
                    // check if wlan is active
                    boolean isWifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                            .isConnectedOrConnecting();
                    // Only Wi-Fi counts, since getNetworkInfo is asked for TYPE_WIFI directly. On
                    // yes, a background space check follows before any dialog appears.
                    if (isWifi) {
                        // start calculating space usage
                        new performDownload().execute();

                    } else {
                        // Without Wi-Fi, an information dialog is shown and nothing is started.
                        inform(R.string.download_note_head,"Bitte schalten sie Ihr Wlan ein");
                    }

                } else {
                    // A running download of any film blocks a second one.
                    Toast.makeText(activity, "Sie laden bereits einen Film runter",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        // setting up the view
        TextView filmTitleView = (TextView) mView.findViewById(R.id.film_title);
        // download information
        dayinfo = (TextView) mView.findViewById(R.id.download_info);

        // download details information
        df = (TextView) mView.findViewById(R.id.df);

        // check if title is available, or hide it
        if (mFilm.title != null && !mFilm.title.isEmpty()) {
            filmTitleView.setText(Html.fromHtml(mFilm.title));
        } else {
            mView.findViewById(R.id.film_title).setVisibility(View.GONE);

            filmTitleView.setVisibility(View.GONE);

        }

        // Each optional field below follows the same pattern: the value is rendered as HTML when
        // it is non-empty, otherwise the value and its label view are both hidden.
        TextView filmFSKView = (TextView) mView.findViewById(R.id.film_fsk);
        // check if fsk is available, or hide it
        if (mFilm.mFSK != null && !mFilm.mFSK.isEmpty()) {
            filmFSKView.setText(Html.fromHtml(mFilm.mFSK));
        } else {

            mView.findViewById(R.id.fsk_label).setVisibility(View.GONE);

            filmFSKView.setVisibility(View.GONE);
        }

        TextView yearTextView = (TextView) mView.findViewById(R.id.film_year);
        // check if year is available, or hide it
        if (mFilm.mYear != null && !mFilm.mYear.isEmpty()) {
            yearTextView.setText(Html.fromHtml(mFilm.mYear));
        } else {

            mView.findViewById(R.id.year_label).setVisibility(View.GONE);

            yearTextView.setVisibility(View.GONE);
        }

        TextView starsTextView = (TextView) mView.findViewById(R.id.film_detail_actors);
        // check if stars are available, or hide it
        if (mFilm.mStars != null && !mFilm.mStars.isEmpty()) {
            starsTextView.setText(Html.fromHtml(mFilm.mStars));
        } else {

            mView.findViewById(R.id.film_detail_actors_label).setVisibility(View.GONE);

            starsTextView.setVisibility(View.GONE);
        }

        TextView regisseurTextView = (TextView) mView.findViewById(R.id.film_detail_makers);
        // check if regisseur is available, or hide it
        if (mFilm.mRegisseur != null && !mFilm.mRegisseur.isEmpty()) {

            regisseurTextView.setText(Html.fromHtml(mFilm.mRegisseur));

        } else {

            mView.findViewById(R.id.film_detail_makers_label).setVisibility(View.GONE);

            regisseurTextView.setVisibility(View.GONE);
        }


        // display the banner
        filmThumbView = (ImageView) mView.findViewById(R.id.banner_image);

        // Same id as castPlayButton, so this click handler and the cast icon set above belong to
        // one button.
        final ImageView filmPlayOverlayView = (ImageView) mView.findViewById(R.id.film_thumb_overlay);

        // Picks one of three paths. A stored copy with no cast connection opens the offline player
        // by file name. Otherwise the ad config URL is set and FilmPlayerActivity starts with the
        // share choice, unless casting is connected while metadata is missing, in which case an
        // alert is shown.
        filmPlayOverlayView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Setzt die downloadAd Variable auf false
                FilmPlayerFragment.downloadAd = false;

                // The downloadAd flag is false for playback started here, while informAndDownload
                // sets it true. A stored copy is played offline only without a cast connection;
                // while casting, the player path is taken instead.
                if (fileExists && !mCastManager.isConnected()) {

                    Intent intent = new Intent(getActivity(), DownloadPlayActivity.class);

                    // The download list derives the file name from the MP4 stream URL, the same
                    // mapping used when checking, downloading and deleting.
                    intent.putExtra("FileName", ((MainActivity) getActivity()).
                            getDownloadList().toFileName(mFilm.getStreamURL(Film.MP4)));
                    startActivity(intent);

                } else {
                    // load ad config url
                    String adConf = getActivity().getString(R.string.conf_url);
                    // Static config URL. The download dialog sets a different one, so each entry
                    // point sets it before starting the player.
                    AdConfLoader.CONF_URL = adConf;
                    boolean share = false;
                    // The share choice comes from the toggle's current state. A layout without the
                    // toggle shares nothing.
                    Switch tb = (Switch) mView.findViewById(R.id.fbShareToggle);
                    if (tb != null) {
                        share = tb.isChecked();
                    }

                    {
                        if (mediaMetadata == null && mCastManager.isConnected()) {
                            showAlert("Chromecastfunktion",
                                    "Ups! Der Film konnte nicht über den Chromecast abgespielt werden.");

                        } else {
                            Intent intent = new Intent(getActivity(),
                                    FilmPlayerActivity.class);
                            intent.putExtra(ARG_FILM, (Parcelable) mFilm);
                            intent.putExtra(FilmPlayerFragment.ARG_SHARE, share);
                            startActivity(intent);

                        }
                    }

                    // set the playback location depending on the cast connection
                    if (mCastManager.isConnected()) {
                        // Recorded on each play tap from the connection state at that moment.
                        mLocation = PlaybackLocation.REMOTE;

                    } else
                        mLocation = PlaybackLocation.LOCAL;
                }
            }
        });


        // build the overlay if url available
        if ((mFilm.getFeaturedSevenCoverURL() != null && !mFilm.getFeaturedSevenCoverURL().isEmpty())
                ||
                (mFilm.getFeaturedAllCoverURL() != null && !mFilm.getFeaturedAllCoverURL()
                        .isEmpty())) {
            // choose the banner size by the smallBanner resource
            filmBannerUrl = getResources().getBoolean(R.bool.smallBanner) ? mFilm
                    .getFeaturedSevenCoverURL() : mFilm.getFeaturedAllCoverURL();
            // The smallBanner boolean picks getFeaturedSevenCoverURL when true and
            // getFeaturedAllCoverURL otherwise. Because the condition is an OR, the chosen URL can
            // still be empty when only the other one is set.
            ApplicationContextProvider.getImageLoader().DisplayImage(
                    filmBannerUrl, filmThumbView, false);
        } else {
            // fall back to list cover...
            filmBannerUrl = mFilm.getListCoverURL();
            // and set scaletype to fit xy since fit center does not scale down
            // images
            filmThumbView.setScaleType(ImageView.ScaleType.FIT_XY);
            // The list cover is loaded with FIT_XY so that it fills the banner area.
            ApplicationContextProvider.getImageLoader().DisplayImage(filmBannerUrl, filmThumbView,
                    false);
        }

        // display notification box - show default text if no notification is set
        TextView filmNotificationView = (TextView) mView
                .findViewById(R.id.film_detail_notification);
        // An empty or missing notification falls back to the default_notification string, so the
        // box is never blank.
        if (mFilm.mNotification != null && !mFilm.mNotification.isEmpty()) {
            filmNotificationView.setText(Html.fromHtml(mFilm.mNotification));
        } else {
            filmNotificationView.setText(R.string.default_notification);
        }

        // display the summary
        TextView filmContentView = (TextView) mView.findViewById(R.id.film_detail_summary);
        if (mFilm.summary != null && !mFilm.summary.isEmpty()) {
            // Strips empty paragraph patterns and <br/> tags before rendering, so blank lines do
            // not pad the summary. The cleaned text is written back into mFilm, which is also what
            // onSaveInstanceState stores.
            mFilm.summary = mFilm.summary.replace("<p>&nbsp;</p>", "");
            mFilm.summary = mFilm.summary.replace("<p></p>", "");
            mFilm.summary = mFilm.summary.replace("<p><em> </em></p>", "");
            mFilm.summary = mFilm.summary.replace("<p><em></em></p>", "");
            // removes line breaks from the summary HTML
            mFilm.summary = mFilm.summary.replace("<br/>", "");
            filmContentView.setText(Html.fromHtml(mFilm.summary));
        } else {

            mView.findViewById(R.id.film_detail_summary_label).setVisibility(
                    View.GONE);

            filmContentView.setVisibility(View.GONE);
        }

        // Paints a hard-edged gradient behind the star image. Pixels left of x = green get the
        // star background colour and the rest get the detail background, so the stars appear
        // filled up to the rating.
        ImageView ratingView = (ImageView) mView.findViewById(R.id.film_rating_stars);
        try {
            // The image's intrinsic width stands for the full rating of 10. getDrawable must be
            // non-null here.
            int maxRating = ratingView.getDrawable().getIntrinsicWidth();
            ShapeDrawable coloredPart = new ShapeDrawable();
            // German format, so a comma is the decimal separator: "7,5" parses as 7.5.
            NumberFormat nf = NumberFormat.getInstance(Locale.GERMANY);
            String rating = mFilm.mImdb;
            if (rating != null && !rating.isEmpty()) {
                // Width scaled by the rating out of 10. For example, width 200 and rating "7,5"
                // give 200 × 7.5 / 10 = 150, so the first 150 pixels are coloured.
                int green = (int) ((double) maxRating * nf.parse(rating).doubleValue() / 10.0);
                Shader shader = new LinearGradient(green - 1, 0, green, 0, getResources().getColor(
                        R.color.film_star_background), getResources().getColor(R.color.film_detail_detail_background), Shader.TileMode.CLAMP);
                coloredPart.getPaint().setShader(shader);
                // setBackground exists from API 16 (JELLY_BEAN); older versions use
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    ratingView.setBackground(coloredPart);
                } else {
                    ratingView.setBackgroundDrawable(coloredPart);
                }
            }
        } catch (ParseException pe) {
            // A rating the German format cannot parse leaves the background unchanged and only
            // logs a warning.
            Log.w(TAG, "Error while converting mImdb rating to double for rating " + mFilm.mImdb);
        }

        // Registered in onStart and removed in onStop; like counts arrive through onLikeUpdate.
        ApplicationContextProvider.updateLikeCount(mFilm.getPermaLinkURL());
        // The label text is fixed. The number itself goes into the separate fbcount view through
        // setLikeCountText.
        TextView liketext = (TextView) mView.findViewById(R.id.liketext);
        if (liketext != null) {
            liketext.setText(R.string.fb_like_film);
        }
        // Tapping the banner container asks the host to like this film.
        View bannerContainer = mView.findViewById(R.id.overlay_container);
        if (bannerContainer != null) {
            bannerContainer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mFacebookListener.likeMovie(mFilm);

                }
            });
        }
        // init toggle for share setting
        Switch shareToggle = addToggleLogic((Switch) mView.findViewById(R.id.fbShareToggle), ApplicationContextProvider.PREF_SHARE_FILM);

        // init toggle for hd opt setting
        addToggleLogic((Switch) mView.findViewById(R.id.hdOptToggle), ApplicationContextProvider.PREF_HD_FILM);

        // add like button handlers
        View shareButton = mView.findViewById(R.id.fbLastShare);
        // The undo button asks the host to withdraw the last share.
        if (shareButton != null) {
            shareButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mFacebookListener.undoLastShare();
                }
            });
        }

        // Register filter for later calls
        mReceiver = new FilmDetailDownloadReceiver();
        // The receiver only listens for the app's download action string. handleIntent checks the
        // same string again.
        IntentFilter filter = new IntentFilter();
        filter.addAction(getString(R.string.action_filter));
        activity.registerReceiver(mReceiver, filter);

        // Runs after both controls exist. Their visibility reflects the host session state only at
        // this moment.
        showFacebookControls(shareToggle, shareButton);
    }

    /**
     * Shows the share toggle, the undo button and the optional label together when the host's
     * session is open, and hides all three otherwise. It does nothing if the host or either
     * control is missing.
     */
    private void showFacebookControls(Switch shareToggle, View shareButton) {
        if (mFacebookListener != null && shareToggle != null && shareButton != null) {
            View shareLabel = mView.findViewById(R.id.fbShareToggle_label);
            if (mFacebookListener.isSessionOpen()) {
                shareToggle.setVisibility(View.VISIBLE);
                shareButton.setVisibility(View.VISIBLE);
                if (shareLabel != null)
                    shareLabel.setVisibility(View.VISIBLE);
            } else {
                shareToggle.setVisibility(View.GONE);
                shareButton.setVisibility(View.GONE);
                if (shareLabel != null)
                    shareLabel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds a switch to a boolean app setting: its initial state comes from the preference, and
     * each click writes the new checked state back. A null switch or empty key leaves it
     * untouched, and the switch is returned as given so the caller can keep it even when null.
     */
    private Switch addToggleLogic(Switch switchView, final String pref) {
        if (switchView != null && pref != null && !pref.isEmpty()) {
            if (switchView != null) {
                switchView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (v != null) {
                            Switch thisSwitchView = (Switch) v;
                            ApplicationContextProvider.putBooleanAppSetting(pref,
                                    thisSwitchView.isChecked());
                        }
                    }
                });
                // An unset preference reads as true, so a new install starts with the switch on.
                final boolean isSet = ApplicationContextProvider.getBooleanAppSetting(pref, true);
                switchView.setChecked(isSet);
            }
        }
        return switchView;
    }

    /**
     * Sets up the sidebar toggle and share handlers.
     *
     * @param root
     */
    private void setupMenu(View root) {
        // set up toggle image handler

        View v = mView.findViewById(R.id.toggle_image);
        // The toggle view is optional in this layout. The share view below is assumed to be
        // present.
        if (v != null) {
            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // getActivity is null once the fragment is detached, so a late tap does
                    // nothing.
                    if (getActivity() != null) {
                        ((SlidingFragmentActivity) getActivity()).toggle();
                    }
                }
            });
        }
        // add share intent handler
        v = mView.findViewById(R.id.share_image);
        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                // Branches on the app_name string. A build with that name shares the film's
                // permalink, and any other build shares the app's own share link.
                if (ApplicationContextProvider.getContext().getString(R.string.app_name)
                        .equals("Lorvitro")) {
                    // Share the film link for lorvitro
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT,
                            Html.fromHtml(mFilm.title).toString());
                    intent.putExtra(Intent.EXTRA_TEXT, mFilm.getPermaLinkURL());
                    if (getActivity() != null) {
                        getActivity().startActivity(
                                Intent.createChooser(intent,

                                        "Share " + Html.fromHtml(mFilm.title).toString()));
                    }
                } else {
                    // Share the app link otherwise
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_link));
                    if (getActivity() != null) {
                        getActivity().startActivity(
                                Intent.createChooser(intent,
                                        ApplicationContextProvider.getContext().getString(
                                                R.string.share_text)));
                    }
                }
            }
        });
    }

    /*
     * sets the like count text
     */
    private void setLikeCountText() {
        // update like count text view
        TextView tv = (TextView) mView.findViewById(R.id.fbcount);
        // Hides the count when it is empty or "0". Otherwise it parses and reformats the count for
        // the device locale, e.g. "1234" becomes "1,234" in English locales. A value the locale
        // cannot parse leaves the view as it was.
        if (tv != null) {
            if (mLikeCount.isEmpty() || "0".equals(mLikeCount)) {
                tv.setVisibility(View.GONE);
            } else {
                // format and set string
                NumberFormat nf = NumberFormat.getInstance(getResources().getConfiguration().locale);
                try {
                    tv.setText(nf.format(nf.parse(mLikeCount)));
                    tv.setVisibility(View.VISIBLE);
                } catch (ParseException e) {
                    // do nothing here
                }
            }
        }
    }


    /**
     * Stores the film (including the cleaned summary) and the like count, which onCreate and
     * onActivityCreated read back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Put MovieObject to bundle if set.
        if (mFilm != null) {
            outState.putParcelable(ARG_FILM, mFilm);
        }
        // Stores the count even when it is still null, and the restore code then assigns null
        // back.
        outState.putString(ARG_LIKECOUNT, mLikeCount);
    }

    /**
     * Ignores null or empty counts so the last good value stays. It updates the view only while
     * added, because setLikeCountText needs resources and mView. The key is only logged.
     */
    @Override
    public void onLikeUpdate(String key, String likeCount) {
        Log.d(TAG, "Film like update received " + key + " " + likeCount);
        if (likeCount != null) {
            if (!likeCount.isEmpty()) {
                mLikeCount = likeCount;
                if (isAdded()) {
                    setLikeCountText();
                }
            }
        }
    }

    /**
     * Simple alert whose OK button just dismisses it.
     */
    private void showAlert(String title, String msg) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(msg)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * Cancels this film's running download first, then removes both the finished file and the
     * partial file carrying the ".download" suffix, and resets the download state. Another film's
     * running download (matched by title, as in onResume) is left running and recorded.
     */
    private void deleteFile() {
        // Example: with film A downloading, deleting film B gives otherDownload true. A keeps
        // running, the global flag, the category notice and the active entry stay, and only B's
        // files are removed.
        boolean otherDownload = MainActivity.downloadingFile && MainActivity.downloadingfilm != null
                && !MainActivity.downloadingfilm.title.equals(mFilm.title);

        // Cancels only when the running download is this film's, or when no film is recorded.
        if (MainActivity.downloadingFile && !otherDownload) {
            MainActivity.mDownloadManager.cancelDownload(mFilm.getStreamURL(Film.MP4));
        }
        // deletes the files if they exists
        ((MainActivity) getActivity()).getDownloadList().delete(
                ((MainActivity) getActivity()).getDownloadList().toFileName(
                        mFilm.getStreamURL(Film.MP4)));

        ((MainActivity) getActivity()).getDownloadList().delete(
                ((MainActivity) getActivity()).getDownloadList().toFileName(
                        mFilm.getStreamURL(Film.MP4)
                                + ".download"));

        // Resets the buttons and the notice to the state for a film that has not been downloaded.
        downloadButton.setVisibility(View.VISIBLE);
        downloadDeleteButton.setVisibility(View.GONE);
        dayinfo.setText("Dieser Film kann 31 Tage offline geschaut werden");

        if (!otherDownload) {
            MainActivity.downloadingFile = false;
        }
        downloadResumed = false;
        fileExists = false;
        if (!otherDownload) {
            ((MainActivity) getActivity()).getCategory().hideDownload();
        }
        ((MainActivity) getActivity()).getDownloadList().getMap();
        ((MainActivity) getActivity()).getCategory().updateDownloadCategory();
        if (!otherDownload) {
            ((MainActivity) getActivity()).getDownloadList().removeActiveDownload();
        }

        Log.d("Download: ", "deleted");
    }

    /**
     * Asks the download list how many days are left on the stored copy whose name comes from the
     * MP4 URL. Only a positive result counts as a usable copy; zero or a negative result clears
     * fileExists.
     */
    private void checkDownload() {
        int timeLeft = ((MainActivity) getActivity())
                .getDownloadList().getTimeLeft(
                        ((MainActivity) getActivity()).getDownloadList()
                                .toFileName(
                                        mFilm
                                                .getStreamURL(Film.MP4)));

        Log.v("Download", "left: " + timeLeft);
        // if the downloaded file is still available, set the file exists flag
        if (timeLeft > 0) {
            fileExists = true;
            downloadButton.setVisibility(View.GONE);
            downloadDeleteButton.setVisibility(View.VISIBLE);
            dayinfo.setText("Sie können den Film noch " + timeLeft
                    + " Tage offline genießen.");

        } else {
            fileExists = false;
        }
    }

    /**
     * Confirm dialog for a download. It first switches the ad config URL to the download variant.
     * On yes it opens FilmPlayerActivity with downloadAd true and the share choice. title is a
     * string resource id.
     */
    private void informAndDownload(int title) {
        TextView mess = new TextView(activity);
        mess.setText(R.string.download_note);
        mess.setPadding(10, 10, 10, 10);
        mess.setGravity(Gravity.CENTER);

        // load ad config url
        String adConf = getActivity().getString(
                R.string.conf_url_dl);
        AdConfLoader.CONF_URL = adConf;


        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(mess)
                .setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Checked again because another download can start while the
                                // dialog is open.
                                if (!MainActivity.downloadingFile) {
                                    FilmPlayerFragment.downloadAd = true;
                                    boolean share = false;
                                    Switch tb = (Switch) mView.findViewById(R.id.fbShareToggle);
                                    if (tb != null) {
                                        share = tb.isChecked();
                                    }
                                    Intent intent = new Intent(getActivity(),
                                            FilmPlayerActivity.class);
                                    intent.putExtra(ARG_FILM, (Parcelable) mFilm);
                                    intent.putExtra(FilmPlayerFragment.ARG_SHARE, share);
                                    startActivity(intent);


                                }
                            }
                        })
                .setNegativeButton(android.R.string.no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Do nothing
                                // Just let dialog finish
                            }
                        }).show();
    }

    /**
     * One-button information dialog with centred, padded text. The button only closes it.
     */
    private void inform(int title, String msg) {
        TextView mess = new TextView(activity);
        mess.setText(msg);
        mess.setPadding(10, 10, 10, 10);
        mess.setGravity(Gravity.CENTER);

        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(mess)
                .setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Do nothing
                            }
                        }).show();
    }

    /**
     * Confirm dialog for deletion. Only the positive button calls deleteFile.
     */
    private void askDelete(int title, String msg) {
        TextView mess = new TextView(activity);
        mess.setText(msg);
        mess.setPadding(10, 10, 10, 10);
        mess.setGravity(Gravity.CENTER);

        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(mess)
                .setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteFile();
                            }
                        })
                .setNegativeButton(android.R.string.no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Do nothing
                                // Just let dialog finish
                            }
                        }).show();
    }

    /**
     * Returns true as soon as any network reported by getAllNetworkInfo is in the CONNECTED state.
     * A missing service or a null list gives false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivity = (ConnectivityManager) activity
                .getSystemService(Context.CONNECTIVITY_SERVICE);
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

    /**
     * Checks in the background whether there is room for the MP4 file. onPostExecute then runs on
     * the UI thread and picks which dialog to show.
     */
    private class performDownload extends AsyncTask<URL, Integer, Long> {
        boolean enoughSpace = false;
        MemoryUtils space = new MemoryUtils();

        @Override
        protected Long doInBackground(URL... params) {
            try {
                // If checkSpace throws, enoughSpace stays false and the size is still returned.
                enoughSpace = space.checkSpace(((MainActivity) getActivity())
                        .getDownloadList().toFileName(
                                mFilm.getStreamURL(Film.MP4)), mFilm
                        .getStreamURL(Film.MP4));

            } catch (IOException e) {
                e.printStackTrace();
            }
            // The size reported by MemoryUtils is passed to onPostExecute as result.
            return space.getSize();
        }

        protected void onPostExecute(Long result) {
            if (isNetworkAvailable()) {
                // A size of zero or less shows nothing at all. With a positive size, the space
                // check chooses between the confirm dialog and a message quoting the size through
                // toGB.
                if (result > 0) {
                    if (enoughSpace) {
                        // download
                        informAndDownload(R.string.download_note_head);
                    } else {
                        // show info
                        String msg = getString(R.string.download_note_space_1)
                                + " " + space.toGB(result) + " "
                                + getString(R.string.download_note_space_2);
                        inform(R.string.download_note_head,msg);
                    }
                }
            } else {
                // No connected network at all, so only a notice is shown.
                inform(R.string.download_note_head,getString(R.string.network_not_available));
            }
        }
    }

    /**
     * Reacts to the app's download broadcast. Type 1 with this film's MP4 URL switches to the
     * delete button and a fixed offline notice; any other type or URL is ignored.
     */
    public class FilmDetailDownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context c, Intent i) {
            handleIntent(i);
        }

        private void handleIntent(Intent i) {
            // getString needs the fragment attached, and the receiver is unregistered in
            // onDestroyView.
            if (i != null && i.getAction().equals(
                    getString(R.string.action_filter))) {
                // A missing "type" extra yields -1 and falls to the default case.
                int type = i
                        .getIntExtra("type", -1);
                switch (type) {
                    case 1:
                        String url = i
                                .getStringExtra("url");
                        // Matches on the MP4 stream URL, the same value used to start and cancel
                        // downloads.
                        if (url.equals(mFilm.getStreamURL(Film.MP4))) {
                            // hide button
                            downloadButton.setVisibility(View.GONE);
                            downloadDeleteButton.setVisibility(View.VISIBLE);
                            // The notice uses a fixed day count rather than a value taken from
                            // checkDownload.
                            dayinfo.setText("Sie können den Film noch 30 Tage offline genießen.");
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
