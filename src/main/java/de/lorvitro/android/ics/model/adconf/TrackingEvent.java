/*
 * Pairs the name of a VAST tracking event with its URL and parcels the two strings in the order
 * event then url, which readFromParcel must follow. VastObject.getCreative finds the URL by
 * comparing event with names such as VastObject.CREATIVE_START using String.equals, so the match
 * is exact and case-sensitive.
 */
package de.lorvitro.android.ics.model.adconf;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class represents a TrackingEvent element in a VAST xml file.
 */
public class TrackingEvent implements Parcelable {
	public String event;
	public String url;

	public TrackingEvent(String event, String url) {
		this.event = event;
		this.url = url;

	}

	public TrackingEvent(Parcel source) {
        this.readFromParcel(source);
    }

    public String toString() {
		return "Event: " + this.event + ", content: " + this.url;
	}

    // PARCELABLE //

    @Override
    public int describeContents() {
        return 0;
    }

    private void readFromParcel(Parcel in) {
        this.event = in.readString();
        this.url = in.readString();

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.event);
        dest.writeString(this.url);
    }

    public static final Parcelable.Creator<TrackingEvent> CREATOR = new Creator<TrackingEvent>() {

        @Override
        public TrackingEvent[] newArray(int size) {
            return new TrackingEvent[size];
        }

        @Override
        public TrackingEvent createFromParcel(Parcel source) {
            return new TrackingEvent(source);
        }
    };

}
