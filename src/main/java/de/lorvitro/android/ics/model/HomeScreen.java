/*
 * Bundles the home screen's categories and per-category film lists into one Parcelable. The two
 * lists are written in a fixed order, and readFromParcel reads them back in that same order.
 */
package de.lorvitro.android.ics.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class HomeScreen implements Parcelable {

	public List<Category> mCategories = new ArrayList<Category>();
	public List<CategoryFilms> mFilmLists = new ArrayList<CategoryFilms>();

	public HomeScreen(Parcel in) {
		this.readFromParcel(in);
	}

	public HomeScreen(List<Category> cats, List<CategoryFilms> categoryFilms) {
		this.mCategories = cats;
		this.mFilmLists = categoryFilms;
	}

	@Override
	public String toString() {
		// A fixed label, whatever the lists contain.
		return "Homescreen";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(mCategories);
		dest.writeList(mFilmLists);
	}

	private void readFromParcel(Parcel in) {
		// Appends into the empty lists created by the field initializers; the class loader is
		// needed to rebuild the elements.
		in.readList(mCategories, HomeScreen.class.getClassLoader());
		in.readList(mFilmLists, HomeScreen.class.getClassLoader());
	}

	public static final Parcelable.Creator<HomeScreen> CREATOR = new Parcelable.Creator<HomeScreen>() {
		@Override
		public HomeScreen createFromParcel(Parcel source) {
			return new HomeScreen(source);
		}

		@Override
		public HomeScreen[] newArray(int size) {
			return new HomeScreen[size];
		}
	};

}
