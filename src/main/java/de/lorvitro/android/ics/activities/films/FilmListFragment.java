/*
 * Shows films as a list, or as a grid when the dual_pane resource is true, filled from a category
 * or a search query fetched as JSON through Volley, or from a list restored from saved state.
 * onCreate reads the category and query, onActivityCreated picks the source, sets the title and
 * starts the request, and the response listener parses posts into Film objects for updateFilmList,
 * which builds the adapter on first use and swaps the progress view for the items. Clicks go to
 * the host activity. A Cast mini controller and route button are wired in onActivityCreated, and
 * the cast consumer is registered in onResume and removed in onPause.
 */
package de.lorvitro.android.ics.activities.films;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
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
import de.lorvitro.android.ics.app.ApplicationContextProvider;
import de.lorvitro.android.ics.cast.Utils;
import de.lorvitro.android.ics.commons.HasBackControl;
import de.lorvitro.android.ics.commons.activites.BaseFragment;
import de.lorvitro.android.ics.model.Category;
import de.lorvitro.android.ics.model.Film;
import de.lorvitro.android.ics.ui.adapters.FilmAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment, welches Informationen als Liste von Filmen darstellt. Es unterstützt
 * drei Modi:
 * - Kategorie der Anzuzeigenden Filme als Objekt übergeben
 * - Suchanfrage als Querystring für das Laden der Filme übergeben
 * - Filmliste aus dem gespeicherten Zustand, als ArrayList<Film>
 *
 * Bei Smartphones wird eine Listenansicht verwendet, auf Tablets findet
 * man ein Grid vor. Diese unterscheidung wird aufgrund der Ressourcenverzeichnis-
 * Unterteilung vorgenommen.
 *
 * Additionally, this fragment supports Chromecast
 *
 */
public class FilmListFragment extends BaseFragment{
    /**
     * Host activity stored by onAttach, later passed to the cast calls checkGooglePlaySevices,
     * reconnectSessionIfPossible and Utils.handleException.
     */
    private Activity activity;
	public static final String ARG_FILMLIST = "filmlist";
    public static final String ARG_CATEGORY = "category";
    public static final String ARG_QUERY = "search_query";
	public static final String ARG_TITLE = "title";
    public static final String TAG = FilmListFragment.class.getSimpleName();

	/**
	 * Copy of the last list given to updateFilmList; written to the saved state bundle and read by
	 * onActivityCreated to show a list without a new request.
	 */
	protected ArrayList<Film> mFilmList = null;
    private Category mCategory = null;
    private String mQuery = null;
    /**
     * Created lazily by updateFilmList, so onActivityCreated may attach a null adapter at first;
     * updateFilmList attaches the one it creates.
     */
    private FilmAdapter mFilmAdapter = null;
    private TextView mTitleView = null;

    private VideoCastManager mCastManager;
    private MediaRouteButton mMediaRouteButton;
    // The one thread polling the route button; a later detection starts none while it runs.
    private Thread mRouteButtonPoller;
    private IVideoCastConsumer mCastConsumer;
    private MediaInfo mSelectedMedia;
    private RemoteMediaPlayer mRemoteMediaPlayer;
    private View mView;

	private HasBackControl mBackStackController;
	private GridView mGridView;
	private ListView mListView;

    private MiniController mMini;

	/**
	 * Implemented by the host activity; onItemClick passes the Film under the tapped position to
	 * it.
	 */
	public interface OnFilmSelectedListener {
		public void onFilmSelected(Film film);
	}

	private OnFilmSelectedListener mOnFilmSelectedListener;

	public FilmListFragment() {
		super();
		Log.d(TAG, "films fragment created");
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

        this.activity = activity;

		// The instanceof test runs before the cast, so a host that lacks the interface fails at
		// attach time with IllegalStateException instead of at the first click.
		if (!(activity instanceof OnFilmSelectedListener)) {
			throw new IllegalStateException("Activity must implement " + "fragment's OnFilmSelectedListener callbacks.");
		}

		try {
			mOnFilmSelectedListener = (OnFilmSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnFilmSelectedListener");
		}

		if (!(activity instanceof HasBackControl)) {
			throw new IllegalStateException("Activity must implement " + "fragment's HasBackControl callbacks.");
		}

		try {
			mBackStackController = (HasBackControl) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement HasBackControl");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// The listener and back control references point at the old host; onAttach sets them again
		// for the next one, and onActivityCreated reads mQuery back from the saved bundle.
		mQuery = null;
		mOnFilmSelectedListener = null;
		mBackStackController = null;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		mTitleView = null;

		if (mGridView != null) {
			mGridView.setOnItemClickListener(null);
		}

		mGridView = null;

		if (mListView != null) {
			mListView.setOnItemClickListener(null);
		}

		mListView = null;

		if (mFilmAdapter != null) {
			mFilmAdapter.nullify();
		}

		mFilmAdapter = null;

        // mMini is only set together with mCastManager in onActivityCreated, so the guard also
        // keeps the mini controller calls from running on a null mMini.
        if (mCastManager != null) {
            mCastManager.removeMiniController(mMini);

            mMini.removeOnMiniControllerChangedListener(mCastManager);
        }

        mCastManager = null;
        mMini = null;
        mMediaRouteButton = null;
        mView = null;
		mFilmList = null;
	}

	/**
	 * Called by the click listeners set in onCreateView; onCreateView sets only one of the list or
	 * grid, and the list is checked first. A null item at the position is ignored.
	 */
	public void onItemClick(int position) {
		Film clickedFilm = null;

		if (mListView != null) {
			clickedFilm = (Film) mListView.getItemAtPosition(position);
		} else if (mGridView != null) {
			clickedFilm = (Film) mGridView.getItemAtPosition(position);
		}

		if (clickedFilm != null) {
			mOnFilmSelectedListener.onFilmSelected(clickedFilm);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The title is only saved when non-empty, and onActivityCreated only restores the saved
		// film list when both the list and the title keys are present.
		if (mTitleView != null && mTitleView.getText().length() > 0) {
			outState.putCharSequence(ARG_TITLE, mTitleView.getText());
		}

		if (mFilmList != null) {
			outState.putParcelableArrayList(ARG_FILMLIST, mFilmList);
		}

        if (mQuery != null) {
            outState.putString(ARG_QUERY, mQuery);
        }

        if (mCategory != null) {
            outState.putParcelable(ARG_CATEGORY, mCategory);
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The instance survives configuration changes, so onCreate is not run again for them; the
		// fields it sets here stay in place.
		this.setRetainInstance(true);

		// Arguments win over the saved bundle: with a category in the arguments, a category in the
		// bundle is ignored. getArguments is dereferenced directly, so the fragment must be
		// created with an arguments Bundle.
		if (getArguments().containsKey(ARG_CATEGORY)) {
			this.mCategory = getArguments().getParcelable(ARG_CATEGORY);
		} else if (savedInstanceState != null) {
			this.mCategory = savedInstanceState.getParcelable(ARG_CATEGORY);
		}

		if (getArguments().containsKey(ARG_QUERY)) {
			this.mQuery = getArguments().getString(ARG_QUERY);
		} else if (savedInstanceState != null) {
			this.mQuery = savedInstanceState.getString(ARG_QUERY);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.film_list_content, container, false);

		// Tells the host that the film list is now on screen.
		mBackStackController.setFilmListShown(true);

		setupMenu(mView);

		// Both layouts use the id film_list, so the widget at that id must be a GridView when
		// dual_pane is true and a ListView otherwise, or the cast fails.
		if (getResources().getBoolean(R.bool.dual_pane)) {
			mGridView = (GridView) mView.findViewById(R.id.film_list);

			mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					FilmListFragment.this.onItemClick(position);
				}
			});
		} else {
			mListView = (ListView) mView.findViewById(R.id.film_list);

			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					FilmListFragment.this.onItemClick(position);
				}
			});
		}

        // These containers and the flag are inherited from BaseFragment; setItemsShown switches
        // between the list container and the progress container, and the items start as shown.
        mItemsContainer = mView.findViewById(R.id.listContainer);
        mProgressContainer = mView.findViewById(R.id.progressContainer);
        mItemsShown = true;

		return mView;
	}

	/**
	 * Reads views from mView rather than the root parameter, so it must run after mView is
	 * inflated. The toggle image is optional, but the share image must exist in the layout.
	 */
	private void setupMenu(View root) {
        View toggleSidebarImageView = mView.findViewById(R.id.toggle_image);
        if (toggleSidebarImageView != null) {
		toggleSidebarImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                    // Skips the toggle when the fragment is detached; the host is expected to be a
                    // SlidingFragmentActivity.
                    if (getActivity() != null) {
                        ((SlidingFragmentActivity) getActivity()).toggle();
                    }
			}
		});
        }

		View shareSidebarImageView = mView.findViewById(R.id.share_image);
		shareSidebarImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds a plain text share with the app name as subject and the share link string
				// as body, shown through a chooser titled with share_text.
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
				sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_link));

				getActivity().startActivity(Intent.createChooser(sharingIntent, ApplicationContextProvider.getContext().getString(R.string.share_text)));
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// On a first creation mFilmAdapter is still null here; the real adapter is attached later
		// by updateFilmList.
		if (!getResources().getBoolean(R.bool.dual_pane)) {
			mListView.setAdapter(mFilmAdapter);
			mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		} else {
			mGridView.setAdapter(mFilmAdapter);
		}

		if (mOnFilmSelectedListener == null) {
			Log.w(TAG, "OnFilmSelectedListener null in CategoryFilms fragment.");
		}

		mTitleView = (TextView) getView().findViewById(R.id.actionbar_title);

		if (savedInstanceState != null) {
			// onDetach cleared mQuery, and a retained instance does not run onCreate again.
			mQuery = savedInstanceState.getString(ARG_QUERY);

			// Order of choice: a saved list with title is shown without a request, then a saved
			// category reloads, then a saved query reloads. Example: a bundle with category and
			// list but an empty title had no title saved, so the category branch runs and fetches
			// again.
			if (savedInstanceState.containsKey(ARG_FILMLIST) && savedInstanceState.containsKey(ARG_TITLE)) {
				mTitleView.setText(savedInstanceState.getCharSequence(ARG_TITLE));

				Log.d(TAG, "Restored instance bundle contains film list");

				ArrayList<Film> filmList = savedInstanceState.getParcelableArrayList(ARG_FILMLIST);
				updateFilmList(filmList);
			} else if (savedInstanceState.containsKey(ARG_CATEGORY)) {
				mCategory = savedInstanceState.getParcelable(ARG_CATEGORY);

				// The title comes from the restored category before its films are fetched.
				mTitleView.setText(mCategory.title);

				initByCategory();
			} else if (savedInstanceState.containsKey(ARG_QUERY)) {
				mTitleView.setText(R.string.film_list_search_title);

				initBySearch();
			} else {
				Log.e(TAG, "No data for Film list initialisation.");
			}
		} else if (mFilmList == null) {
			if (mQuery == null) {
				if (mCategory == null) {
					Log.w(TAG, "Passed category is null.");
				} else {
					mTitleView.setText(mCategory.title);

					initByCategory();
				}
			} else {
				mTitleView.setText(R.string.film_list_search_title);

				initBySearch();
			}
		} else if (mFilmList != null) {
			if (mQuery != null) {
				mTitleView.setText(R.string.film_list_search_title);

				updateFilmList(mFilmList);
			} else if (mCategory != null) {
				mTitleView.setText(mCategory.title);

				updateFilmList(mFilmList);
			}
		}

        // Init ChromeCast Stuff
        VideoCastManager.checkGooglePlaySevices(activity);

        // The application context must be an ApplicationContextProvider, which owns the shared
        // cast manager.
        mCastManager = ((ApplicationContextProvider) getActivity().getApplicationContext()).getCastManager();

        mMini = (MiniController) mView.findViewById(R.id.miniController1);
        mCastManager.addMiniController(mMini);

        // Registered with the cast manager in onResume and removed in onPause, so its callbacks
        // only arrive while the fragment is resumed.
        mCastConsumer = new VideoCastConsumerImpl() {
            @Override
            public void onDisconnected() {
                try {
                    // Stops playback when the cast device disconnects; any of the three cast
                    // exceptions is only printed.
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
                // showCastButton is a static flag shared by every instance; setting it here makes
                // the button visible and keeps the poller below running.
                VideoCastManager.showCastButton = true;
                mMediaRouteButton.setVisibility(View.VISIBLE);
                // At most one poller runs at a time; a later detection while it is alive only
                // shows the button.
                if (mRouteButtonPoller != null && mRouteButtonPoller.isAlive()) {
                    return;
                }

                // Create thread that checks status on all 10 sec
                mRouteButtonPoller = new Thread(new Runnable() {
                    private Handler mHandler = new Handler();

                    public void run() {
                        while(mMediaRouteButton != null) {
                            try {
                                // Example: if the flag turns false 3 seconds into a sleep, the
                                // button is hidden after the sleep ends at 10 seconds and the loop
                                // then stops.
                                Thread.sleep(10000);

                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!VideoCastManager.showCastButton) {
                                            try {
                                                mMediaRouteButton.setVisibility(View.GONE);
                                            } catch (NullPointerException e) {
                                                e.printStackTrace();
                                                Log.e("Chromecast", "MediaRouteButton is null");
                                            }
                                        }
                                    }
                                });
                            } catch(Exception e) {}
                            // The check posted just before this test still runs, so the button is
                            // hidden before the thread exits.
                            if (!VideoCastManager.showCastButton) {
                                break;
                            }
                        }
                    }
                });
                mRouteButtonPoller.start();
            }
        };

        // Rejoins an earlier cast session when the cast manager can.
        mCastManager.reconnectSessionIfPossible(activity, false);

        mMediaRouteButton = (MediaRouteButton) mView.findViewById(R.id.media_route_button);
        // The button only offers routes that match the cast manager's selector.
        mMediaRouteButton.setRouteSelector(mCastManager.getMediaRouteSelector());

        // Check if should always be seen
        if (VideoCastManager.showCastButton) {
            mMediaRouteButton.setVisibility(View.VISIBLE);
        } else {
            mMediaRouteButton.setVisibility(View.GONE);
        }

        mRemoteMediaPlayer = mCastManager.getRemoteMediaPlayer();
	}

	/**
	 * Initialisiert die Filmliste anhand einer der vom Nutzer ausgewählten
	 * Kategorie. Die Kategorie liegt in Form des Category Objektes vor.
	 */
	private void initByCategory() {
		// Shows the progress view until updateFilmList or the error listener switches back to the
		// items.
		setItemsShown(false);

		fetchCategoryFilmsData();
	}

	private void fetchCategoryFilmsData() {
		// URL is cat_url, the category id, a device type taken from the tablet resource, fixed
		// locale and region parameters, then cat_url_append. Example: id 12 on a phone gives
		// cat_url + "12?d=android-phone&l=de-DE&g=DE" + cat_url_append.
		String query = getString(R.string.cat_url) + mCategory.id + "?d=" + (getResources().getBoolean(R.bool.tablet) ? "android-tablet" : "android-phone") + "&l=de-DE&g=DE" + getString(R.string.cat_url_append);

		Log.d("link", query);

		//add request to que
		ApplicationContextProvider.getLoaderRequestQueue().add(issueFilmRequest(query));
	}

	/**
	 * Bearbeitet eine Anfrage nach einer Filmliste. Übernimmt das parsen der JSON Datei.
	 *
	 * @param request Der URL Link zu den Daten
	 * @return Das JsonObjectRequest welches für die Bearbeitung der Daten zuständig ist
	 */
	private JsonObjectRequest issueFilmRequest(String request) {
		// Request a JSON response from the provided URL.
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(request, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// The capacity of 30 is only an initial size; any number of films can be added.
				List<Film> fetchedData = new ArrayList<Film>(30);

				try {
					// Without a posts array the outer catch runs and updateFilmList receives an
					// empty list, replacing the shown films with none.
					JSONArray filmJsonArray = response.getJSONArray("posts");
					// Shared by every film in this response: once filled from the response or from
					// one film's first category, all later films get the same slug.
					String catSlug = "";
					try {
						catSlug = response.getString("slug");
					} catch (JSONException e) {
						// Category slug is optional
					}

					if (filmJsonArray != null && filmJsonArray.length() > 0) {
						for (int i = 0; i < filmJsonArray.length(); i++) {
							JSONObject jsonObject = filmJsonArray.getJSONObject(i);
							// A film without custom_fields throws here, outside the inner try, so
							// the outer catch ends parsing and the films before it are kept.
							JSONObject customFieldsJsonObject = jsonObject.getJSONObject("custom_fields");
							JSONArray attachmentsJsonArray = null;
							try {
								attachmentsJsonArray = jsonObject.getJSONArray("attachments");
							} catch (JSONException e) {
								Log.d(TAG, "No value for attachments found, probably using new lorvitro api.");
							}

							// Set all jSon fields:
							int filmId;
                            String filmTitle;
                            String filmContent;
                            String filmSlug = "";
                            String filmCoverURL = "";

                            String streamingURL = "";
                            String filmFSK = "";
                            String filmYear = "";
                            String filmStars = "";
                            String filmImdb = "";
                            String filmNotification = "";
                            String filmRegisseur = "";
                            String filmFeaturedSevenURL = "";
                            String filmFeaturedAllURL = "";
                            String filmListCoverURL = "";
                            String filmDetailCoverURL = "";
                            String iptvAvailable = "";

							// Id, title and content are required; if one is missing the loop stops
							// at this film and only earlier films are listed.
							try {
								filmId = jsonObject.getInt("id");
								filmTitle = jsonObject.getString("title");
								filmContent = jsonObject.getString("content");

                                // Without a category slug in the response, take it from the film's first category
                                if (catSlug.isEmpty()) {
                                    try {
                                        JSONArray filmCategoryArray = jsonObject.getJSONArray("categories");
                                        JSONObject filmCategoryObj = filmCategoryArray.getJSONObject(0);
                                        catSlug = filmCategoryObj.getString("slug");
                                    } catch (JSONException e) {
                                        Log.d(TAG, "No categories found for " + filmId + ", " + filmTitle);
                                    }
                                }

								try {
									filmSlug = jsonObject.getString("slug");
								} catch (JSONException e) {
									Log.d(TAG, "no slug found for film " + filmId + ", " + filmTitle);
								}

								// Parse Cover Url
								if (attachmentsJsonArray != null) {
									// Attachments are scanned in order; the first whose full image
									// has width 172 sets the cover, list and detail URLs, and an
									// attachment missing a field is logged and skipped.
									int ind = 0;
									while(attachmentsJsonArray.length() >= ind+1) {
                                        try {
                                            JSONObject imageJObject = (JSONObject) attachmentsJsonArray.get(ind);
                                            JSONObject imageJObjectImages = imageJObject.getJSONObject("images");
                                            JSONObject imageJObjectFull = imageJObjectImages.getJSONObject("full");

                                            if (imageJObjectFull.getInt("width") == 172) {
                                                filmCoverURL = imageJObjectFull.getString("url");
                                                filmListCoverURL = filmCoverURL;
                                                filmDetailCoverURL = filmCoverURL;
                                                break;
                                            }
                                        } catch (JSONException e) {
                                            Log.w(TAG, "Some attachments field attributes not found for filmid: " + filmId);
                                        }
                                        ind = ind + 1;
									}
								}

								// Try to fetch thumbnail url (new lorvitro API)
								try {
                                    // A thumbnail, when present, replaces only the list cover; the
                                    // detail cover keeps the attachment URL or stays empty.
                                    filmListCoverURL = jsonObject.getString("thumbnail");
								} catch (JSONException e) {
									Log.d(TAG, "No value for thumbnail found. Probably using old lorvitro API");
								}


								// Parse Custom Fields
								if (customFieldsJsonObject != null) {
                                    // Each custom field is read as an array and its first element
                                    // is used; a missing field yields an empty string.
                                    streamingURL = findCustomField(customFieldsJsonObject, filmId, "Streaming");
                                    filmFSK = findCustomField(customFieldsJsonObject, filmId, "FSK");
                                    filmYear = findCustomField(customFieldsJsonObject, filmId, "Jahr");
                                    filmStars = findCustomField(customFieldsJsonObject, filmId, "Stars");
                                    filmRegisseur = findCustomField(customFieldsJsonObject, filmId, "Regisseur");
                                    filmFeaturedSevenURL= findCustomField(customFieldsJsonObject, filmId, "featured_img_seven");
                                    filmFeaturedAllURL = findCustomField(customFieldsJsonObject, filmId, "featured_img_all");
                                    filmNotification = findCustomField(customFieldsJsonObject, filmId, "notification");
                                    filmImdb = findCustomField(customFieldsJsonObject, filmId, "IMDb-Bewertung");
                                    iptvAvailable = findCustomField(customFieldsJsonObject, filmId, "IPTV");

                                    // Change to German decimal delimiter
                                    if (filmImdb.contains(".")) {
                                        // Every dot is replaced, so an IMDb value of 7.5 is stored
                                        // as 7,5.
                                        filmImdb = filmImdb.replace(".", ",");
                                    }
								}
								//save all set values for the film
								fetchedData.add(new Film(filmId, filmTitle, filmContent, catSlug, filmSlug, filmFSK, filmYear, filmStars, filmRegisseur, filmImdb, filmNotification, filmListCoverURL, filmDetailCoverURL, filmFeaturedSevenURL, filmFeaturedAllURL, streamingURL, iptvAvailable));

							} catch (JSONException e) {
								// Stop parsing further films on a malformed entry
								break;
							}
						}
					}

				} catch (JSONException e) {
					// Keep the films parsed so far
				}

				// fetching completed send data to update method
				updateFilmList(fetchedData);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// On a network or parse error from Volley a toast is shown, and the current list is
				// left unchanged and shown again in place of the progress view.
				Toast.makeText(ApplicationContextProvider.getContext(), "Es ist ein Fehler beim Laden aufgetreten.", Toast.LENGTH_SHORT).show();
				// The progress view is only swapped back when the container was found in
				// onCreateView.
				if (mItemsContainer != null) {
					setItemsShown(true);
				}
			}
		});

		return jsObjRequest;
	}

    /**
     * Returns the first string in the array stored under key, or an empty string when the key is
     * missing, not an array, or the array is empty; filmId is only used in the warning.
     */
    private String findCustomField(JSONObject customFieldsJsonObject, int filmId, String key) {
        String customFieldValue = "";
        try {
            JSONArray fieldJsonArray = customFieldsJsonObject.getJSONArray(key);
            customFieldValue = fieldJsonArray.getString(0);
        } catch (JSONException e) {
            Log.w(TAG, "Custom field attribute " + key + " not found for filmid: " + filmId);
        }

        return customFieldValue;
    }

	/**
	 * Initialisiert die Filmliste mit den Suchergebnissen anhand
	 * der übergebenen Suchanfrage.
	 *
	 * @param query Die Suchanfrage
	 */
	public void initBySearch(String query) {
		// A null query is ignored, leaving the previous query and list in place.
		if (query != null) {
			this.mQuery = query;

			initBySearch();
		}
	}

	/**
	 * Searches with the current mQuery, which must be set before, as by initBySearch(String) or
	 * onCreate.
	 */
	public void initBySearch() {
		setItemsShown(false);

		fetchCategoryFilmsDataByQuery();
	}

	private void fetchCategoryFilmsDataByQuery() {
		// The query is URL encoded with Uri.encode, so "star wars" becomes "star%20wars" between
		// search_link and search_link_append.
		String query = ApplicationContextProvider.getContext().getString(R.string.search_link) + Uri.encode(mQuery) + ApplicationContextProvider.getContext().getString(R.string.search_link_append);
		ApplicationContextProvider.getLoaderRequestQueue().add(issueFilmRequest(query));

		Log.d("search", query);
	}

	/**
	 * Wendet neue Datenlage auf das Adapter Objekt an.
	 *
	 * @param fetchedData Die zu adaptierende Liste
	 */
	private void updateFilmList(List<Film> fetchedData) {
		// A null list is only logged; the list on screen stays as it is.
		if (fetchedData != null) {
			// The data is copied into a new ArrayList, which is both what the adapter shows and
			// what onSaveInstanceState saves.
			mFilmList = new ArrayList<Film>(fetchedData);

			if (mFilmAdapter == null) {
				Log.d(TAG, "Create new filmlistadapter");

				// One row layout serves both list and grid; the adapter is attached to whichever
				// view exists.
				mFilmAdapter = new FilmAdapter(ApplicationContextProvider.getContext(), R.layout.film_list_row_layout);

				if (mListView != null) {
					mListView.setAdapter(mFilmAdapter);
				}

				if (mGridView != null) {
					mGridView.setAdapter(mFilmAdapter);
				}
			}

			mFilmAdapter.setData(mFilmList);

			if (mListView != null) {
				// Switches only when the items are hidden; a resumed fragment uses the animated
				// switch, otherwise setListShownNoAnimation from BaseFragment is used.
				if (!mListView.isShown()) {
					if (isResumed()) {
						setItemsShown(true);
					} else {
						setListShownNoAnimation(true);
					}
				}
			} else if (mGridView != null) {
				if (!mGridView.isShown()) {
					if (isResumed()) {
						setItemsShown(true);
					} else {
						setListShownNoAnimation(true);
					}
				}
			}
		} else {
			Log.d(TAG, "Filmlist null, something went wrong.");
		}
	}


	@Override
	public void onResume() {
        Log.d(TAG, "onResume() was called");

        // The manager is fetched again because onDestroyView clears it; adding the consumer and
        // incrementing the UI counter here are paired with the removal and decrement in onPause.
        mCastManager = ((ApplicationContextProvider) getActivity().getApplicationContext()).getCastManager();

        if (null != mCastManager) {
            mCastManager.addVideoCastConsumer(mCastConsumer);
            mCastManager.incrementUiCounter();
        }

        super.onResume();
    }

	@Override
	public void onPause() {
        // Relies on mCastManager having been set by onResume or onActivityCreated; it undoes what
        // onResume registered.
        mCastManager.decrementUiCounter();
        mCastManager.removeVideoCastConsumer(mCastConsumer);

        super.onPause();
    }

	@Override
	public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Changes the volume of the casting device.
     *
     * @param volumeIncrement
     */
    private void changeVolume(double volumeIncrement) {
        if (mCastManager != null) {
            try {
                mCastManager.incrementVolume(volumeIncrement);
            } catch (Exception e) {
                Log.e(TAG, "onVolumeChange() Failed to change volume", e);
                Utils.handleException(activity, e);
            }
        }
    }
}
