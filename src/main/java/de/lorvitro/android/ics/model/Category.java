/*
 * Plain data holder for one category that can be written to and rebuilt from a Parcel. A static
 * base URL, shared by all instances, is used to build icon addresses.
 */
package de.lorvitro.android.ics.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A category of films as listed in the home screen feed.
 */
public class Category implements Parcelable {

	/**
	 * Base URL of the category icons, set by ApplicationContextProvider from cat_pic_url.
	 */
	public static String IMG_BASE_URL = "";

	public int id;
	public String slug;
	public String title;
	public int parent;
	public int postCount;

	public Category(int id, String slug, String title, int parent, int postCount) {
		this.id = id;
		this.slug = slug;
		this.title = title;
		this.parent = parent;
		this.postCount = postCount;
	}

	/**
	 * Used by CREATOR; every field value comes from the parcel.
	 */
	public Category(Parcel in) {
		this.readFromParcel(in);
	}

	/**
	 * The icon of a category is named after its id, e.g. IMG_BASE_URL + "12.png".
	 */
	public String retrieveThumbnailURL() {
		return IMG_BASE_URL + id + ".png";
	}

	@Override
	public String toString() {
		// Adapters that display items through toString, such as ArrayAdapter, show the title.
		return title;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Same order as readFromParcel.
		dest.writeInt(id);
		dest.writeString(slug);
		dest.writeString(title);
		dest.writeInt(parent);
		dest.writeInt(postCount);
	}

	/**
	 * Reads the five values back in the order writeToParcel wrote them. A change in one method
	 * must be made in the other too, or fields would receive each other's values.
	 */
	private void readFromParcel(Parcel in) {
		id = in.readInt();
		slug = in.readString();
		title = in.readString();
		parent = in.readInt();
		postCount = in.readInt();
	}

	/**
	 * Android looks up this field by the name CREATOR to rebuild Category objects from a parcel.
	 */
	public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
		@Override
		public Category createFromParcel(Parcel source) {
			return new Category(source);
		}

		@Override
		public Category[] newArray(int size) {
			return new Category[size];
		}
	};

}
