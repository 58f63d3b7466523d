/*
 * Shows categories in a list, one row per category with its title, post count and thumbnail.
 * setData replaces the adapter's contents, and getView builds or recycles rows using a ViewHolder
 * kept in the row's tag. The static sortAndPruneCategories filters and orders a category list by
 * the shared resOrder id array.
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
import android.widget.TextView;

import de.lorvitro.android.ics.R;
import de.lorvitro.android.ics.app.ApplicationContextProvider;
import de.lorvitro.android.ics.model.Category;

import java.util.ArrayList;
import java.util.List;

public class CategoryAdapter extends ArrayAdapter<Category> {
	public final static String TAG = CategoryAdapter.class.getSimpleName();
	private final LayoutInflater mInflater;
	/**
	 * The array is static, so every adapter and every caller shares one array of category ids.
	 */
	public static int[] resOrder = new int[256];
	
	public CategoryAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void nullify() {

	}

	@SuppressLint("NewApi")
	public void setData(List<Category> data) {

		// Clearing first means a null list leaves the adapter empty instead of keeping the old
		// rows.
		clear();
		if(data != null){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Log.d(TAG, "Populate list honeycomb stlye.");
			// ArrayAdapter.addAll exists from Honeycomb on, so older versions add the items one at
			// a time.
			addAll(data);
		} else {
			Log.d(TAG, "Populate list older stlye.");
			for (Category c : data) {
				add(c);
			}
		  }
		}else{
			Log.i(TAG, "Category list is null, adapter cleared.");
		}
	}
	
	/**
	 * Returns the categories in the order of resOrder, leaving out those not listed there.
	 */
	public static List<Category> sortAndPruneCategories(List<Category> data) {
		// data must not be null. If resOrder holds 5 then 2 and the categories have ids 2, 5 and
		// 7, the result is 5, 2, and 7 is dropped. An id listed twice in resOrder adds its
		// category twice.
		List<Category> result = new ArrayList<Category>(resOrder.length);
		for(int orderId : resOrder) {
			for(Category cat : data) {
				if(cat.id == orderId) {
					result.add(cat);
					break;
				}
			}
		}
		return result;
	}
	
	private static class ViewHolder {
		ImageView imageView;
		TextView titleTextView;
		TextView filmCountTextView;
	}
	

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		ViewHolder holder = null;

		if (row == null) {
			row = mInflater.inflate(R.layout.category_list_row_layout, null);
			holder = new ViewHolder();
			// The holder is stored in the row's tag so that recycled rows skip the findViewById
			// lookups.
			row.setTag(holder);
			holder.titleTextView = (TextView) row.findViewById(R.id.category_title);
			holder.filmCountTextView = (TextView) row.findViewById(R.id.category_film_count);
			holder.imageView = (ImageView) row.findViewById(R.id.category_thumb_icon);

		} else {
			// A recycled row would still show the previous bitmap until the loader delivers the
			// new one, so its image is cleared.
			holder = (ViewHolder) row.getTag();
			// we recycle a view object!
			holder.imageView.setImageBitmap(null);
		}

		Category item = getItem(position);
		if(item != null) {
			holder.titleTextView.setText(item.title);
			// String.valueOf is needed because TextView.setText(int) would treat the count as a
			// resource id.
			holder.filmCountTextView.setText(String.valueOf(item.postCount));
			ApplicationContextProvider.getImageLoader().DisplayImage(item.retrieveThumbnailURL(), holder.imageView, true);
		}

		return row;
	}

}
