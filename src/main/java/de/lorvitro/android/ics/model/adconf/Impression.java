/*
 * Holds the id and URL of one VAST Impression element and lets it pass between Android components
 * as a Parcelable. It writes id then url, and readFromParcel reads them back in that same order.
 * VastObject.addImpression builds instances with null values already replaced by empty strings.
 */
package de.lorvitro.android.ics.model.adconf;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class represents an Impression element in a Vast xml file.
 */
public class Impression implements Parcelable {
	public String id;
	public String url;

	public Impression(String id, String url) {
		this.id = id;
		this.url = url;

	}

	public Impression(Parcel source) {
		this.readFromParcel(source);
	}

	public String toString() {
		return "Id: " + this.id + ", content: " + this.url;
	}

	// PARCELABLE //

	@Override
	public int describeContents() {
		return 0;
	}

	private void readFromParcel(Parcel in) {
		this.id = in.readString();
		this.url = in.readString();

	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.id);
		dest.writeString(this.url);
	}

	public static final Parcelable.Creator<Impression> CREATOR = new Creator<Impression>() {

		@Override
		public Impression[] newArray(int size) {
			return new Impression[size];
		}

		@Override
		public Impression createFromParcel(Parcel source) {
			return new Impression(source);
		}
	};

}
