/*
 * Fills film list rows with the title, FSK and year text, a cover thumbnail and a star rating
 * drawn from the mImdb value. setData replaces the adapter's contents, and getView builds or
 * recycles a row. It resets every part that a recycled row could carry over from another film. The
 * two star colours are read from resources once in the constructor and drive the gradient that
 * marks how much of the star image is filled.
 */
package de.lorvitro.android.ics.ui.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.lorvitro.android.ics.R;
import de.lorvitro.android.ics.app.ApplicationContextProvider;
import de.lorvitro.android.ics.model.Film;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.List;
import java.util.Locale;

public class FilmAdapter extends ArrayAdapter<Film> {
	public final static String TAG = FilmAdapter.class.getSimpleName();

	public final LayoutInflater mInflater;

	private int mStarColor;
	private int mStarGradColor;

	public FilmAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		// mStarColor fills the stars up to the rating, and mStarGradColor fills the rest.
		mStarColor = context.getResources().getColor(R.color.film_star_background);
		mStarGradColor = context.getResources().getColor(R.color.film_list_item_background);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}


	public void nullify() {

	}

	@SuppressLint("NewApi")
	public void setData(List<Film> mData) {
		clear();
		if(mData != null){
			// ArrayAdapter.addAll needs Honeycomb, so older versions add the films one by one.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				Log.d(TAG, "Populate film list honeycomb stlye.");
				addAll(mData);
			} else {
				Log.d(TAG, "Populate film list older stlye.");
				for (Film c : mData) {
					add(c);
				}
			}
		}
	}

	private static class ViewHolder {
		TextView titleTextView;
		TextView fskTextView;
		TextView yearTextView;
		ImageView ratingView;
		ImageView thumbnailView;
		public ImageView thmubnailView;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		ViewHolder holder = null;

		if (row == null) {
			row = mInflater.inflate(R.layout.film_list_row_layout, null);
			holder = new ViewHolder();
			// The holder is kept in the row's tag so that recycled rows reuse the views already
			// looked up.
			row.setTag(holder);
			holder.titleTextView = (TextView) row.findViewById(R.id.film_title);
			holder.fskTextView = (TextView) row.findViewById(R.id.film_fsk);
			holder.yearTextView = (TextView) row.findViewById(R.id.film_year);
			holder.thumbnailView = (ImageView) row.findViewById(R.id.film_thumb_icon);
			holder.ratingView = (ImageView) row.findViewById(R.id.film_rating_stars);
		} else {
			holder = (ViewHolder) row.getTag();
		}

		Film item = getItem(position);
		if (item != null) {
			if (item.title != null && !item.title.isEmpty()) {
				row.findViewById(R.id.film_title).setVisibility(View.VISIBLE);
				holder.titleTextView.setText(Html.fromHtml(item.title));
			} else {
				// INVISIBLE keeps the title's space in the layout. Missing FSK or year values
				// instead collapse with GONE, together with their labels.
				row.findViewById(R.id.film_title).setVisibility(View.INVISIBLE);
			}
			if (item.mFSK != null && !item.mFSK.isEmpty()) {
				showViews(row, R.id.fsk_label, R.id.film_fsk);
				holder.fskTextView.setText(Html.fromHtml(item.mFSK));
			} else {
				hideViews(row, R.id.fsk_label, R.id.film_fsk);
			}
			if (item.mYear != null && !item.mYear.isEmpty()) {
				showViews(row, R.id.year_label, R.id.film_year);
				holder.yearTextView.setText(Html.fromHtml(item.mYear));
			} else {
				hideViews(row, R.id.year_label, R.id.film_year);
			}
			// The placeholder shows until the loader sets the cover, and it replaces a recycled
			// row's old cover. Films without a cover URL keep the placeholder.
			holder.thumbnailView.setImageResource(R.drawable.thumb_placeholder);
			if(item.getListCoverURL()!= null && !item.getListCoverURL().isEmpty()) {
				ApplicationContextProvider.getImageLoader().DisplayImage(item.getListCoverURL(), holder.thumbnailView, false);
			}

			// A recycled row drops the previous film's stars; only a positive rating sets them again.
			holder.ratingView.setBackgroundResource(0);
			String ratingStr = item.mImdb;
			if (ratingStr != null && !ratingStr.isEmpty()) {
					
				// ratingView must already hold a drawable, and that drawable's intrinsic width
				// stands for the full ten-point scale.
				int fullWidth = holder.ratingView.getDrawable().getIntrinsicWidth();
					ShapeDrawable drawable = new ShapeDrawable();
								
					// The German number format reads a comma as the decimal separator. With a
					// 100-pixel image, "7,5" parses to 7.5 and gives 75 pixels.
					NumberFormat nf = NumberFormat.getInstance(Locale.GERMANY);
					// Stays -1 when parsing fails, which skips drawing the stars below.
					int ratingInPixels = -1;
					
					// the rating is out of 10, scale it to the width of the stars image
					try {
						ratingInPixels = (int) (fullWidth * nf.parse(ratingStr).doubleValue() / 10.0);
						
					} catch (ParseException e) {
						Log.w(TAG, "Error while converting mImdb rating to double for rating " + item.mImdb);
					}
					
					if (ratingInPixels > 0) {
						// The gradient spans a single pixel and CLAMP extends both ends. The
						// background is therefore mStarColor left of ratingInPixels and
						// mStarGradColor right of it, with a hard edge at the rating.
						LinearGradient gradient = new LinearGradient(ratingInPixels-1, 0.f, ratingInPixels, 0.f, mStarColor, mStarGradColor, Shader.TileMode.CLAMP);
					drawable.getPaint().setShader(gradient);
	
					int sdk = Build.VERSION.SDK_INT;
					// setBackground exists from Jelly Bean on, so older versions use
					// setBackgroundDrawable.
					if (sdk >= Build.VERSION_CODES.JELLY_BEAN) {
						holder.ratingView.setBackground(drawable);
					} else {
						holder.ratingView.setBackgroundDrawable(drawable);
					}
				}
			}

		}
		return row;
	}

	private void hideViews(View row, int label, int value) {
		// Label and value are hidden or shown together, so no label stands without its value.
		row.findViewById(label).setVisibility(View.GONE);
		row.findViewById(value).setVisibility(View.GONE);
	}

	private void showViews(View row, int label, int value) {
		row.findViewById(label).setVisibility(View.VISIBLE);
		row.findViewById(value).setVisibility(View.VISIBLE);
	}


}
