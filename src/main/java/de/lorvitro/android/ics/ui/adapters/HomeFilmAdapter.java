/*
 * Shows films as rows that hold only a cover image, which darkens while it is pressed. setData
 * replaces the adapter's contents. getView inflates or recycles a row and keeps its ImageView in a
 * ViewHolder stored in the row's tag.
 */
package de.lorvitro.android.ics.ui.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import de.lorvitro.android.ics.R;
import de.lorvitro.android.ics.app.ApplicationContextProvider;
import de.lorvitro.android.ics.model.Film;

import java.util.List;

public class HomeFilmAdapter extends ArrayAdapter<Film> {
	public final static String TAG = HomeFilmAdapter.class.getSimpleName();

	public final LayoutInflater mInflater;

	public HomeFilmAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);

		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}


	public void nullify() {

	}

	@SuppressLint("NewApi")
	public void setData(List<Film> mData) {
		clear();
		if(mData != null){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				Log.d(TAG, "Populate film list honeycomb stlye.");
				// ArrayAdapter.addAll needs Honeycomb, so older versions add the films one by one.
				addAll(mData);
			}
			else {
				Log.d(TAG, "Populate film list older stlye.");
				for (Film c : mData) {
					add(c);
				}
			}
		}
	}

	private static class ViewHolder {
		ImageView thumbnailView;

	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		ViewHolder holder = null;

		if (row == null) {
			row = mInflater.inflate(R.layout.home_film_list_row_layout, null);
			holder = new ViewHolder();
			row.setTag(holder);
			holder.thumbnailView = (ImageView) row.findViewById(R.id.film_thumb_icon);
			// The touch listener is attached only when the row is inflated, and recycled rows keep
			// it.
			holder.thumbnailView.setOnTouchListener(new ImageViewTouchOverlay());

		} else {
			// we reuse a view object!
			holder = (ViewHolder) row.getTag();
		}

		Film item = getItem(position);
		if (item != null) {

			// Resetting to the placeholder stops a recycled row from showing the previous film's
			// cover while the new one loads, or when the film has no cover URL.
			holder.thumbnailView.setImageResource(R.drawable.thumb_placeholder);
			if(item.getListCoverURL() != null && !item.getListCoverURL().isEmpty())
				ApplicationContextProvider.getImageLoader().DisplayImage(item.getListCoverURL(), holder.thumbnailView, false);

		}
		return row;
	}


}
