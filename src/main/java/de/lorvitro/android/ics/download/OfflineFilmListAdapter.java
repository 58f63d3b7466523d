/*
 * Lists downloaded films and lets the user open or delete them. Each entry of the given list is
 * itself a list: index 0 holds the key used for time left and deletion, and index 1 holds the name
 * shown as the title and used to look up the stored Film in MainActivity's download list. The
 * hosting Activity must implement the film-selected listener and be both a MainActivity and a
 * SlidingFragmentActivity, because rows cast it to each. Tapping a row opens the film and toggles
 * the sliding menu. Swiping a row asks before deleting, and the delete button deletes at once.
 */
package de.lorvitro.android.ics.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.example.android.swipedismiss.SwipeDismissTouchListener;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import de.lorvitro.android.ics.R;
import de.lorvitro.android.ics.activities.categories.MainActivity;
import de.lorvitro.android.ics.activities.films.FilmListFragment;
import de.lorvitro.android.ics.app.ApplicationContextProvider;
import de.lorvitro.android.ics.model.Film;

import java.io.FileNotFoundException;
import java.util.ArrayList;

public class OfflineFilmListAdapter extends BaseAdapter {
	private ArrayList<ArrayList<String>> downloadedFilms;
	/**
	 * Static, so each new adapter replaces the inflater that every instance uses.
	 */
	private static LayoutInflater inflater = null;
	private FilmListFragment.OnFilmSelectedListener mOnFilmSelectedListener;
	private Activity mActivity;

	public OfflineFilmListAdapter(Activity m,
			ArrayList<ArrayList<String>> downloads) {
		mActivity = m;
		downloadedFilms = downloads;
		inflater = (LayoutInflater) ApplicationContextProvider.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		try {
			// A host that does not implement the listener fails here, with its own name in the
			// message.
			mOnFilmSelectedListener = (FilmListFragment.OnFilmSelectedListener) m;
		} catch (final ClassCastException e) {
			throw new ClassCastException(
					m.toString()
							+ " must implement OnFilmSelectedListener");
		}

	}

	public int getCount() {
		return downloadedFilms.size();
	}

	/**
	 * Returns the position itself rather than the row data; callers read the entry from the list
	 * they passed in.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		// Looked up on every bind; null when no stored film matches the name, which the click
		// handler turns into a toast.
		final Film currentFilm = ((MainActivity) mActivity).getDownloadList()
				.getActiveFilmeFile(downloadedFilms.get(position).get(1));

		View vi = convertView;
		// Recycled rows are reused unchanged, so every listener and text below is set again for
		// the new position.
		if (convertView == null) {
			vi = inflater.inflate(R.layout.offline_film_list_row_layout, null);
		}

		vi.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Any exception here ends in the same file-not-found toast, including the
				// FileNotFoundException thrown for a missing film and a failed cast.
				try {
					if (currentFilm == null)
						throw new FileNotFoundException(downloadedFilms.get(position).get(1));
					// At most one back-stack entry is popped before the listener shows the
					// selected film.
					if (mActivity.getFragmentManager().getBackStackEntryCount() >= 1)
						mActivity.getFragmentManager().popBackStack();

					mOnFilmSelectedListener.onFilmSelected(currentFilm);
					((SlidingFragmentActivity) mActivity).toggle();
				} catch (Exception e) {
					Toast.makeText(mActivity,
							"Die Datei konnte nicht gefunden werden",
							Toast.LENGTH_LONG).show();
				}
			}

		});

		vi.setOnTouchListener(new SwipeDismissTouchListener(vi, null,
				new SwipeDismissTouchListener.DismissCallbacks() {

					@Override
					public boolean canDismiss(Object token) {
						return true;
					}

					@Override
					public void onDismiss(View view, Object token) {
						// Hidden first so the row looks removed while the dialog is open;
						// answering no makes it visible again.
						view.setVisibility(View.GONE);
						askDelete(
								R.string.download_note_head,
								ApplicationContextProvider.getContext()
										.getString(
												R.string.download_ask_delete),
								position, view);
					}

				}));

		TextView title = (TextView) vi.findViewById(R.id.film_title);
		title.setText(downloadedFilms.get(position).get(1));

		TextView daysLeft = (TextView) vi.findViewById(R.id.row_days_left);
		// String concatenation turns whatever getTimeLeft returns into text.
		daysLeft.setText(""
				+ ((MainActivity) mActivity).getDownloadList().getTimeLeft(
						downloadedFilms.get(position).get(0)));

		Button deleteButton = (Button) vi.findViewById(R.id.deleteButton);
		deleteButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				((MainActivity) mActivity).getDownloadList().delete(
						downloadedFilms.get(position).get(0));
			}
		});

		View devider = vi.findViewById(R.id.download_category_devider);
		// Only the last row hides its divider: with 3 entries, that is position 2.
		if (position == downloadedFilms.size() - 1)
			devider.setVisibility(View.GONE);
		else
			devider.setVisibility(View.VISIBLE);

		return vi;
	}

	/**
	 * On yes, deletes both the key and the key with ".download" appended, so finished and
	 * unfinished files are both covered, then calls getMap and refreshes the download category.
	 * The message sits in a padded, centred TextView.
	 */
	private void askDelete(int title, String msg, final int position, final View view) {
		TextView mess = new TextView(mActivity);
		mess.setText(msg);
		mess.setPadding(10, 10, 10, 10);
		mess.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		new AlertDialog.Builder(mActivity)
				.setTitle(title)
				.setView(mess)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								((MainActivity) mActivity).getDownloadList()
										.delete(downloadedFilms.get(position)
												.get(0));
								((MainActivity) mActivity).getDownloadList().delete(
										downloadedFilms.get(position).get(0)+".download");
								((MainActivity) mActivity).getDownloadList()
										.getMap();
								((MainActivity) mActivity).getCategory().updateDownloadCategory();
							}
						})
				.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								view.setVisibility(View.VISIBLE);
							}
						}).show();
	}

}
