package de.lorvitro.android.ics.activities.categories;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.google.sample.castcompanionlibrary.cast.callbacks.IVideoCastConsumer;
import com.google.sample.castcompanionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.sample.castcompanionlibrary.cast.exceptions.CastException;
import com.google.sample.castcompanionlibrary.cast.exceptions.NoConnectionException;
import com.google.sample.castcompanionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.google.sample.castcompanionlibrary.widgets.MiniController;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import de.lorvitro.android.ics.R;
import de.lorvitro.android.ics.activities.films.FilmListFragment;
import de.lorvitro.android.ics.app.ApplicationContextProvider;
import de.lorvitro.android.ics.app.FacebookListener;
import de.lorvitro.android.ics.cast.Utils;
import de.lorvitro.android.ics.commons.HasFacebookInteractions;
import de.lorvitro.android.ics.commons.HasHomeScreenData;
import de.lorvitro.android.ics.model.CategoryFilms;
import de.lorvitro.android.ics.model.Film;
import de.lorvitro.android.ics.model.HomeScreen;
import de.lorvitro.android.ics.ui.HorizontalListView;
import de.lorvitro.android.ics.ui.adapters.HomeFilmAdapter;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Class HomeFragment
 * 
 * Shows the home screen with the featured banner, one film row per category
 * and the cast controls.
 * 
 */
public class HomeFragment extends Fragment implements FacebookListener {
    private final static String ARG_HOMESCREEN = "ARG_HOMESCREEN";
    private final static String ARG_LIKECOUNT = "ARG_LIKECOUNT";
    public final static String TAG = HomeFragment.class.getSimpleName();
    public static boolean onLaunched= true; 

    private HomeScreen mHomeScreen;
    private List<List<Film>> mFilmLists;
  
    private String mLikeCount = null;
   
    private FilmListFragment.OnFilmSelectedListener mOnFilmSelectedListener;
    private HasHomeScreenData mHomeScreenDataFetcher;
    private List<HorizontalListView> mFilmListViews;
    private List<String> mFilmListTitles;
    private List<String> mFilmListSlugs;
    private List<HomeFilmAdapter> mHomeFilmAdapters;
    private ImageView mBannerImageView;
    private HasFacebookInteractions mFacebookListener;
    private View mView;
    
    private VideoCastManager mCastManager;
    private MiniController mMini;
    private IVideoCastConsumer mCastConsumer;
    
    private Activity activity;
    
  //Chromecast additions
    private MediaRouteButton mMediaRouteButton;
    // The one thread polling the route button; a later detection starts none while it runs.
    private Thread mRouteButtonPoller;
    private RemoteMediaPlayer mRemoteMediaPlayer;
	private MediaInfo mSelectedMedia;
	
	
	
    
    //Logo view
    private RelativeLayout logo;
    
    float startX,startY;
    private boolean firstCreate = true;
    
    /**
     * 
     * @param activity
     * 
     * This function is called when the fragment is attached to an activity 
     * 
     * */
    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		
		// The activity must implement HasFacebookInteractions, OnFilmSelectedListener and
		// HasHomeScreenData. Otherwise attaching fails with an IllegalStateException.
		if (!(activity instanceof HasFacebookInteractions)) {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}

		// Holds the reference to the interface which communicates with the activity
		try {
		    mFacebookListener = (HasFacebookInteractions) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
                + " must implement FacebookInteractions");
		}

		
		if (!(activity instanceof FilmListFragment.OnFilmSelectedListener)) {
		    throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}
		// Holds the reference to the interface which communicates with the activity
		try {
		    mOnFilmSelectedListener = (FilmListFragment.OnFilmSelectedListener) activity;
		} catch (ClassCastException e) {
		    throw new ClassCastException(activity.toString()
		            + " must implement OnFilmSelectedListener");
		}
		
		
		if (!(activity instanceof HasHomeScreenData)) {
		    throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}
		try {
			mHomeScreenDataFetcher = (HasHomeScreenData) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
                + " must implement HasHomeScreenData");
		}
	}
	
	/**
	 * 
	 * This function is called when a fragment is detached from the activity  
	 * 
	 * */
    @Override
	public void onDetach() {
        super.onDetach();
        ApplicationContextProvider.removeFacebookListener("", this);
        mOnFilmSelectedListener = null;
        mFacebookListener = null;
        mHomeScreenDataFetcher = null;
        if (mHomeFilmAdapters != null) {
        	for(HomeFilmAdapter adapter : mHomeFilmAdapters) {
        		adapter.nullify();
        	}
        }
	}
    
    /**
     * 
     * This function is called when the fragment's view is destroyed 
     * 
     * */
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
   	// This drops the banner's touch listener, which holds the featured film and this fragment,
   	// together with its image, before the view reference is released.
   	if (mBannerImageView != null) {
    		mBannerImageView.setOnTouchListener(null);
    		mBannerImageView.setImageBitmap(null);
    		mBannerImageView = null;
    	}
        mHomeFilmAdapters = null;
        if (mFilmLists != null) {
        	mFilmLists = null;
        }
        if (mFilmListViews != null) {
        	for(HorizontalListView lv : mFilmListViews) {
        		lv.setOnItemClickListener(null);
        	}
        }
        mFilmListViews = null;
        mFilmListTitles = null;
        mFilmListSlugs = null;
        ApplicationContextProvider.removeFacebookListener("", this);

        // This undoes the addMiniController call made in onActivityCreated.
        if (null != mCastManager) {
            mCastManager.removeMiniController(mMini);
            mMini.removeOnMiniControllerChangedListener(mCastManager);
        }
        mCastManager = null;
        mMini = null;

        mMediaRouteButton = null;
        mView = null;
    }

	/**
	 * 
	 * @param savedInstanceState
	 * 
	 * This function is called when a fragment is created 
	 * 
	 * */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	   }
	
	/**
	 * 
	 * @param inflater
	 * @param container
	 * @param savedInstanceState
	 * This function is called when a fragment's view has to be created 
	 * @return the view associated with the fragment 
	 * 
	 * */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The instance survives configuration changes, so mHomeScreen is still set when
		// onActivityCreated runs again and the saved bundle is not needed.
		setRetainInstance(true);

		mView = inflater.inflate(R.layout.home_content, null);
		return mView;
	}

	/**
	 * Setting up the menu items
	 */
	private void setupMenu() {
		View toggleSidebarImageView = mView.findViewById(R.id.toggle_image);
		if (toggleSidebarImageView != null) {
			toggleSidebarImageView
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							((SlidingFragmentActivity) getActivity()).toggle();
						}
					});
		}

		View shareSidebarImageView = mView.findViewById(R.id.share_image);
		shareSidebarImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_SUBJECT,
						getString(R.string.app_name));
				shareIntent.putExtra(Intent.EXTRA_TEXT,
						getString(R.string.share_link));
				getActivity().startActivity(
						Intent.createChooser(shareIntent, ApplicationContextProvider.getContext()
								.getString(R.string.share_text)));
			}
		});
	}
	
	/**
	 * @param savedInstanceState
	 * 
	 * Called once the activity is created; sets up the menu, the home screen
	 * data and the cast controls 
	 **/
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setupMenu();
		// Sources are tried in this order: retained data first, then the saved bundle, and only
		// when neither exists, a fresh fetch from the activity.
		if (mHomeScreen != null) {
			updateHomeScreen(mHomeScreen);
		} else {
			if (savedInstanceState != null) {
				if (savedInstanceState.containsKey(ARG_LIKECOUNT)) {
					mLikeCount = savedInstanceState.getString(ARG_LIKECOUNT);
				}
				if (savedInstanceState.containsKey(ARG_HOMESCREEN)) {
					HomeScreen hs = (HomeScreen) savedInstanceState
							.getParcelable(ARG_HOMESCREEN);

					updateHomeScreen(hs);
				} else {
					mHomeScreenDataFetcher.fetchHomeScreenData();
				}
			} else {
				mHomeScreenDataFetcher.fetchHomeScreenData();
			}
		}
		
		// This registers under the "" key that onDetach and onDestroyView use to remove the
		// listener again.
		ApplicationContextProvider.addFacebookListener("", this);
		// Fetches the last known like count
		ApplicationContextProvider.updateLikeCount("");
		
		// cast !!
		// -------
		VideoCastManager.checkGooglePlaySevices(activity);
		mCastManager = ((ApplicationContextProvider)getActivity().getApplicationContext()).getCastManager();

		mMini = (MiniController) mView.findViewById(R.id.miniController1);
		mCastManager.addMiniController(mMini);

		mCastConsumer = new VideoCastConsumerImpl() {
			@Override
			public void onDisconnected() {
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
			@Override
			public void onCastDeviceDetected(MediaRouter.RouteInfo info) {
				
				VideoCastManager.showCastButton = true;
				// The button is assigned further down in onActivityCreated. This consumer is only
				// registered in onResume, which runs after that.
				mMediaRouteButton.setVisibility(View.VISIBLE);
				if(mRouteButtonPoller != null && mRouteButtonPoller.isAlive())
					return;
				// Launch a thread to run in background
				mRouteButtonPoller = new Thread(
						new Runnable() {
							
							
							// This Handler is made when the Runnable is constructed, on the thread
							// that delivers onCastDeviceDetected. Its posts therefore run on that
							// thread, not on the sleeping background thread.
							Handler mHandler = new Handler();
				            @Override
				            public void run() {
				            	// This polls every ten seconds until onDestroyView clears the
				            	// button or the flag turns false. Each round first posts a hide,
				            	// which only acts when showCastButton is false.
				            	while(HomeFragment.this.mMediaRouteButton != null)
				            	{
					                try {
					                    // Wait for 10 seconds
					                    Thread.sleep(10000);

					                    // Hides the Chromecast button once it should no longer be shown
					                    mHandler.post(new Runnable() {

											@Override
											public void run() {
												if(!VideoCastManager.showCastButton)
												{
												    try {
														mMediaRouteButton.setVisibility(View.GONE);
											        } catch (NullPointerException e) {
											            e.printStackTrace();
											            Log.e("Chromecast","MediaRouteButton is null");
											        }
												}
											}
										});

					                } catch (Exception e) {

					                }
					                
					                // The hide for a false flag has already been posted above, so
					                // stopping here still removes the button.
					                if(!VideoCastManager.showCastButton)
					                	break;
				            	}
				            }
				        });
				mRouteButtonPoller.start();
				
			}
		};
		mCastManager.reconnectSessionIfPossible(activity, false);
		
		mMediaRouteButton = (MediaRouteButton) mView.findViewById(R.id.media_route_button);
    	mMediaRouteButton.setRouteSelector(mCastManager.getMediaRouteSelector());
    	
    	// showCastButton is static, so a recreated view shows the button again if a device was
    	// detected earlier.
    	if(VideoCastManager.showCastButton)
    		mMediaRouteButton.setVisibility(View.VISIBLE);
    	else
    		mMediaRouteButton.setVisibility(View.GONE);
    	
    	
    	
		
			
		mRemoteMediaPlayer = mCastManager.getRemoteMediaPlayer();

		
	}
	
	/**
	 * @param position
	 * @param listview
	 * 
	 * this function is called when a film image is clicked on the home screen 
	 **/
	public void onFilmItemClick(int position, HorizontalListView listview) { 
		if (listview != null) {			
			onItemClick((Film) listview.getItemAtPosition(position)); 
		}
	}

	/**
	 * @param film
	 * called when an item film is clicked in the home screen
	 */
	public void onItemClick(Film film) { 
		// A null film is logged and ignored instead of being passed to the listener.
		if (film != null) {			
			mOnFilmSelectedListener.onFilmSelected(film);
		} else {
			Log.e(TAG, "Cannot open film if its object is null.");
		}
	}

	/**
	 * @param outState
	 * This function save the activity instance state for an easy restore 
	 **/
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (mHomeScreen != null) {
			outState.putParcelable(ARG_HOMESCREEN, mHomeScreen);
		}

		outState.putString(ARG_LIKECOUNT, mLikeCount);
	}

	/**
	 * @param homescreen
	 * 
	 * This function get the films data  
	 */
	public void updateHomeScreen(
			HomeScreen homescreen) {
		//Received new feed. Drop the old one.
		mHomeScreen = new HomeScreen(new ArrayList<>(homescreen.mCategories), new ArrayList<CategoryFilms>(homescreen.mFilmLists));
		mFilmLists = new ArrayList<List<Film>>();
		mHomeFilmAdapters = new ArrayList<HomeFilmAdapter>();
		mFilmListViews = new ArrayList<HorizontalListView>();
		mFilmListTitles = new ArrayList<String>();
		mFilmListSlugs = new ArrayList<String>();
		// The title, slug, film, adapter and list view lists stay index-aligned. Entry k of each
		// belongs to category k, and presentScreen reads them all by one shared index.
		for (CategoryFilms catFilmList : homescreen.mFilmLists) {
			mFilmListTitles.add(catFilmList.categoryTitle);
			mFilmListSlugs.add(catFilmList.categorySlug);

			ArrayList<Film> localFilmList = new ArrayList<Film>(catFilmList.films);
			mFilmLists.add(localFilmList);

			HomeFilmAdapter homeFilmAdapter = new HomeFilmAdapter(
					ApplicationContextProvider.getContext(),
					R.layout.home_film_list_row_layout);
			homeFilmAdapter.setData(localFilmList);
			mHomeFilmAdapters.add(homeFilmAdapter);

			// A list view is made for every category, including the featured one, so the indices
			// stay aligned even though that view is never added.
			mFilmListViews.add(new HorizontalListView(
					ApplicationContextProvider.getContext(), null));
		}
		presentScreen();
	}

	/**
	 *Presents the screen on the main view
	 */
	private void presentScreen() {
		// Data can arrive before the view exists. In that case nothing is drawn here, and
		// onActivityCreated draws it later from mHomeScreen.
		if (mView != null) {  // Makes sure that the view exists
			presentFeaturedBanner();  // Presents the banner		
			RelativeLayout filmsContainer = (RelativeLayout) mView
					.findViewById(R.id.films_container);
			// Puts a placeholder as the first view inside the layout
			View dummyView = new View(ApplicationContextProvider.getContext());
			// The placeholder takes id 0 so the first divider has a view to sit below.
			filmsContainer.addView(dummyView);

			// Integer for keeping track of UI element Ids
			int i = 0;
			dummyView.setId(i++);
			
			// For each film list (the idea of film list is similar to
			// the idea of category) a horizontal list is created
			int index = 0;
			for (HorizontalListView listView : mFilmListViews) {
				// The featured category fills the banner instead of a row
				if (getString(R.string.featured).equals(mFilmListSlugs.get(index))) {
					if(mFilmLists != null)
					{
						int featureIndex = 0;
						Film featuredFilm = null;
						if(mFilmLists.get(0) != null)
						{
							// Uses the first featured film that has a banner image
							while(featureIndex < mFilmLists.get(index).size() && featuredFilm == null)
							{
								featuredFilm = mFilmLists.get(index).get(featureIndex);
								featureIndex++;
								if(featuredFilm != null)
								{
									// This is a final copy for the touch listener, since
									// featuredFilm is reassigned while searching.
									final Film bannerFilm = featuredFilm;
									mBannerImageView = (ImageView) mView.findViewById(R.id.banner_image);
									// The smallBanner resource picks which cover URL is used.
									// isAdded() is checked first because getResources() needs an
									// attached fragment.
									if (isAdded()
											&& getResources().getBoolean(R.bool.smallBanner)) {
										if (featuredFilm.getFeaturedSevenCoverURL() == null
												|| featuredFilm.getFeaturedSevenCoverURL()
												.isEmpty()) {
											featuredFilm = null;
											continue;
										}
										ApplicationContextProvider
												.getImageLoader()
												.DisplayImage(
														featuredFilm
																.getFeaturedSevenCoverURL(),
														mBannerImageView, false);
									} else {
										if (featuredFilm.getFeaturedAllCoverURL() == null
												|| featuredFilm.getFeaturedAllCoverURL()
												.isEmpty()) {
											featuredFilm = null;
											continue;
										}
										ApplicationContextProvider
												.getImageLoader()
												.DisplayImage(
														featuredFilm
																.getFeaturedAllCoverURL(),
														mBannerImageView, false);
									}
									mBannerImageView
									.setOnTouchListener(new ImageView.OnTouchListener() {
										@Override
										public boolean onTouch(View v, MotionEvent event) {
											boolean result = false;

											switch (event.getAction()) {
											case MotionEvent.ACTION_DOWN: {
												ImageView view = (ImageView) v;
												// semi-transparent black overlay
												view.getDrawable()
														.setColorFilter(0x77000000,
																PorterDuff.Mode.SRC_ATOP);
												view.invalidate();
												// Returning true for ACTION_DOWN is what makes the
												// view receive the later ACTION_UP or ACTION_CANCEL
												// of the same gesture.
												result = true;
											}
											break;
											// There is no break here. After opening the film,
											// control falls through to ACTION_CANCEL, so the dark
											// overlay is cleared on release as well as on cancel.
											case MotionEvent.ACTION_UP: {
												onItemClick(bannerFilm);
											}
											case MotionEvent.ACTION_CANCEL: {
												ImageView view = (ImageView) v;
												view.getDrawable().clearColorFilter();
												view.invalidate();
											}
											break;
											}
											return result;
										}
									});
									// This leaves the while loop once a film with a usable cover
									// has been shown. Films without one set featuredFilm back to
									// null and continue with the next film.
									break;
								}
							}
						}
					}
				} else {
					RelativeLayout dividerLayout = (RelativeLayout) View.inflate(
							ApplicationContextProvider.getContext(),
							R.layout.home_film_list_divider_template, null);
					TextView textView = (TextView) dividerLayout
							.findViewById(R.id.category_label);
					textView.setText(mFilmListTitles.get(index).toUpperCase());
					dividerLayout.setId(i++);

					RelativeLayout.LayoutParams dividerlp = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					// Ids are handed out as 0, 1, 2, ... in the order views are added, and each
					// one is taken by setId(i++), so i - 2 is always the view added just before.
					// For example, the placeholder gets 0. The first divider gets 1 and sits below
					// 0. Its row gets 2 and sits below 1. The next divider gets 3 and sits below
					// 2.
					dividerlp.addRule(RelativeLayout.BELOW, i - 2);
					filmsContainer.addView(dividerLayout, dividerlp);

					listView.setAdapter(mHomeFilmAdapters.get(index));
					listView.setId(i++);
					// Rows are only added while attached, since their height comes from
					// getResources(). A detached call adds the titles without their rows.
					if (isAdded()) {  // Adds the rows to the relative layout
						RelativeLayout.LayoutParams listviewlp = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT,
								getResources().getDimensionPixelSize(
										R.dimen.homeFilmListHeight));
						// Here i - 2 is the divider added just above, so each row hangs under its
						// own title.
						listviewlp.addRule(RelativeLayout.BELOW, i - 2);
						listviewlp.setMargins(20, 0, 0, 0);
						listView.setOnItemClickListener(new HomeFilmItemClickListener(
										listView, this));

						filmsContainer.addView(listView, listviewlp);
					}
				}
				index++;
			}
		}
	}

	/**
	 * Class HomeFilmItemClickListener
	 *  Handles clicks on the film items in the home screen rows 
	 * 
	 * */
	private class HomeFilmItemClickListener implements AdapterView.OnItemClickListener {
		private HorizontalListView lv;
		private HomeFragment fragment;

		public HomeFilmItemClickListener(HorizontalListView lv, HomeFragment fragment) {
			this.lv = lv;
			this.fragment = fragment;
		}

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {
			// Clicks that arrive after the fragment has lost its activity are dropped.
			if(fragment != null && lv != null && HomeFragment.this.getActivity() != null)
				fragment.onFilmItemClick(position, lv);
		}
	}

	/**
	 * @param dp 
	 * @return coverted dp to int 
	 * 
	 * call this function to convert dp to int 
	 * */
	private int dpToInt(float dp) {
		if (isAdded()) {
			DisplayMetrics dm = ApplicationContextProvider.getContext()
					.getResources().getDisplayMetrics();
			// This rounds to the nearest pixel: 33 at density 1.5 gives 49.5, and adding 0.5 makes
			// 50. Outside an attached fragment the method returns 1.
			return (int) (dp * dm.density + 0.5f);
		} else {
			return 1;
		}
	}

	/**
	 * Prepares the featured banner at the top of the home screen
	 */
	private void presentFeaturedBanner() {
		if (mView != null) {  // Makes sure that the view is set up

			View bannerContainer = mView.findViewById(R.id.overlay_container);
			if (bannerContainer != null) {
				bannerContainer.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
									mFacebookListener.likeLorvitro();
					}
				});
			}
		}
	}

	/**
	 * Handles on resume event
	 * 
	 * add video cast consumer and increment UI counter 
	 */
	@Override
	public void onResume() {
		Log.d(TAG, "onResume() was called");

		// The cast manager is read again here, since onDestroyView sets mCastManager to null.
		mCastManager = ((ApplicationContextProvider)getActivity().getApplicationContext()).getCastManager();

		if (null != mCastManager) {
			mCastManager.addVideoCastConsumer(mCastConsumer);
			// This is paired with decrementUiCounter in onPause.
			mCastManager.incrementUiCounter();
		}

		super.onResume();
	}

	/**
	 * decrement UI counter and remove video cast consumer
	 */
	@Override
	public void onPause() {
		mCastManager.decrementUiCounter();
        mCastManager.removeVideoCastConsumer(mCastConsumer);
		super.onPause();
	}

	/**
	 * removes the mini controller changed listener and
	 * set mini to null
	 */
	@Override
	public void onDestroy() {
		// This is skipped when onDestroyView has already cleared mCastManager and mMini.
		if (null != mCastManager) {
			mMini.removeOnMiniControllerChangedListener(mCastManager);
		}
		
		mMini = null;
		
		super.onDestroy();
	}

	/**
	 * @param volumeIncrement
	 * 
	 * increment volume 
	 *
	 */
	private void changeVolume(double volumeIncrement) {
		// Without a cast manager the call does nothing. Failures are logged and handed to
		// Utils.handleException.
		if (mCastManager == null) {
			return;
		}
		try {
			mCastManager.incrementVolume(volumeIncrement);
		} catch (Exception e) {
			Log.e(TAG, "onVolumeChange() Failed to change volume", e);
			Utils.handleException(activity, e);
		}

		return;
	}

	/**
	 * Sets the text of the text view displaying the like count
	 */
	private void setLikeCountText() {
		// The only caller stores a non-empty like count first, so mLikeCount is not null here.
		if (mView != null && this.getActivity() != null) {
			TextView tv = (TextView) mView.findViewById(R.id.fbcount);
			if (tv != null) {
				if (isAdded() && !mLikeCount.isEmpty()
						&& !"0".equals(mLikeCount)) {
					NumberFormat nf = NumberFormat.getInstance(getResources()
							.getConfiguration().locale);
					try {
						// The count is parsed and reformatted with the device locale, so "1234"
						// shows as "1,234" in English and "1.234" in German. A parse failure
						// leaves the view as it was.
						tv.setText(nf.format(nf.parse(mLikeCount)));
						tv.setVisibility(View.VISIBLE);
					} catch (ParseException e) {
						Log.w(TAG, "FB like parse exception");
					}
				} else {
					tv.setVisibility(View.GONE);
				}
			}
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		//Resuming the most recent download
		if(onLaunched)
		{
			// Asked once per launch only: later home views (e.g. after Back) must not restart a running download.
			onLaunched = false;
			// Any failure while reading the active download, including there being none, is only
			// logged and the prompt is skipped.
			try {
				Film  tempFilm = ((MainActivity)getActivity()).getDownloadList().getActiveDownload();
				Log.d("Last Download", " : " + tempFilm.title);
				if(tempFilm != null)
				{
					askConDownload(R.string.download_note_head, getString(R.string.download_continue), tempFilm);
				}
			}
			catch(Exception e)
			{
				Log.v(TAG,"There is no download to continue");
			}
		 }
	}
	
	/**
	 * @param key
	 * @param likeCount
	 * 
	 *  this function updates the likes from the facebook 
	 */
	@Override
	public void onLikeUpdate(String key, String likeCount) {
		Log.d(TAG, "App like update received" + key + " " + likeCount);
	
    	// Making sure that there was a like count in the callback.
    	if (likeCount != null && !likeCount.isEmpty()) {
    		mLikeCount = likeCount;
			if (isAdded()) {
    			setLikeCountText();
			}
    	}
	}
	
	/**
	 * for network availability 
	 * */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivity = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				// A single connected network is enough to return true.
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
	 * @param title
	 * @param msg
	 * @param film
	 * 
	 * asks whether the unfinished download of the film should be continued 
	 */
		private void askConDownload(int title, String msg, final Film film){
			// alert dialog for download
			final TextView mess = new TextView(activity);
	        mess.setText(msg);
	        mess.setPadding(10,10,10,10);
	        mess.setGravity(Gravity.CENTER);

			new AlertDialog.Builder(activity).setTitle(title)
			.setView(mess)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	 MainActivity.mDownloadManager.startDownload(film.getStreamURL(Film.MP4));
		        	 //Setting the download to active and setting the film
	      			 MainActivity.downloadingFile = true;
	      			 MainActivity.downloadingfilm = film;
	      			 ((MainActivity)HomeFragment.this.getActivity()).getDownloadList().getMap();
	      			 ((MainActivity)HomeFragment.this.getActivity()).getCategory().updateDownloadCategory();
	      			 ((MainActivity)HomeFragment.this.getActivity()).getDownloadList().setActiveDownload(film);
		        }
		    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	((MainActivity)HomeFragment.this.getActivity()).getDownloadList().removeActiveDownload();
		        }
		    }).show();
		}
    
    
    
}
