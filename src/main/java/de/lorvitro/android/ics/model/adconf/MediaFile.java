/*
 * Holds the attributes and URL of one VAST media file as strings and carries them through a
 * Parcel. The Parcel constructor and CREATOR are the reading side of writeToParcel.
 */
package de.lorvitro.android.ics.model.adconf;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class represents a MediaFile element in a VAST xml file.
 */
public class MediaFile implements Parcelable {
	public String delivery;
	/**
	 * bitrate, width and height stay as attribute text, e.g. "640", and are never parsed here.
	 */
	public String bitrate;
	public String width;
	public String height;
	public String type;
	public String url;

	/**
	 * Fields are stored as given; VastObject passes "" instead of null.
	 */
	public MediaFile(String delivery, String bitrate, String width, String height, String type,
			String url) {
		// The parameter order puts type before url, the reverse of VastObject.addMediaFile, so a
		// caller that passes them by position must swap them.
		this.delivery = delivery;
		this.bitrate = bitrate;
		this.width = width;
		this.height = height;
		this.type = type;
		this.url = url;
	}

	/**
	 * Used by CREATOR to rebuild an instance from a parcel.
	 */
	public MediaFile(Parcel source) {
		this.readFromParcel(source);
	}

	public String toString() {
		// Example output: "Type: video/mp4, 640x360, content: " followed by the url. Null fields
		// print as "null".
		return "Type: " + this.type + ", " + this.width + "x" + this.height + ", content: "
				+ this.url;
	}

	// PARCELABLE //

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Must read in the same order writeToParcel writes.
	 */
	private void readFromParcel(Parcel in) {
		this.delivery = in.readString();
		this.bitrate = in.readString();
		this.width = in.readString();
		this.height = in.readString();
		this.type = in.readString();
		this.url = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Parcel.writeString accepts null, so absent attributes survive the round trip as null.
		dest.writeString(this.delivery);
		dest.writeString(this.bitrate);
		dest.writeString(this.width);
		dest.writeString(this.height);
		dest.writeString(this.type);
		dest.writeString(this.url);
	}

	public static final Parcelable.Creator<MediaFile> CREATOR = new Creator<MediaFile>() {

		@Override
		public MediaFile[] newArray(int size) {
			return new MediaFile[size];
		}

		@Override
		public MediaFile createFromParcel(Parcel source) {
			return new MediaFile(source);
		}
	};

}
