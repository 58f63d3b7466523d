/*
 * Holds one category's id, title, slug and films, and can be passed between Android components as
 * a Parcelable. writeToParcel and readFromParcel must keep the same field order, because a Parcel
 * is read back by position.
 */
package de.lorvitro.android.ics.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class CategoryFilms implements Parcelable {

	public int categoryId;
	public String categoryTitle;
	public String categorySlug;
	public List<Film> films = new ArrayList<Film>();

	public CategoryFilms(int categoryId, String categoryTitle, String categorySlug, List<Film> films) {
		this.categoryTitle = categoryTitle;
		this.categorySlug = categorySlug;
		this.categoryId = categoryId;
		this.films = films;
	}

	/**
	 * Field initializers run before this body, so readList appends the films into a fresh empty
	 * list.
	 */
	public CategoryFilms(Parcel in) {
		this.readFromParcel(in);
	}

	@Override
	public String toString() {
		return categoryTitle;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(categoryId);
		dest.writeString(categoryTitle);
		dest.writeString(categorySlug);
		dest.writeList(films);
	}

	private void readFromParcel(Parcel in) {
		categoryId = in.readInt();
		categoryTitle = in.readString();
		categorySlug = in.readString();
		// The class loader lets readList recreate the app's Film elements.
		in.readList(films, CategoryFilms.class.getClassLoader());
	}

	public static final Parcelable.Creator<CategoryFilms> CREATOR = new Parcelable.Creator<CategoryFilms>() {
		@Override
		public CategoryFilms createFromParcel(Parcel source) {
			return new CategoryFilms(source);
		}

		@Override
		public CategoryFilms[] newArray(int size) {
			return new CategoryFilms[size];
		}
	};

}
