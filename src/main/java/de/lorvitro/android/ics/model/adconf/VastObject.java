/*
 * Collects the data parsed for one VAST ad: its tag, title and duration, whether a further ad
 * follows, and lists of impressions, tracking events, media files and click-through URLs. Callers
 * fill it through the add methods, which turn null strings into empty ones or drop empty
 * click-throughs, so stored values can be used without null checks. Readers then get URLs by event
 * name or as lists. The whole object is parcelled field by field in a fixed order.
 */
package de.lorvitro.android.ics.model.adconf;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a vast object. It holds the impressions, tracking events, media files and
 * click-throughs of an ad, and whether another ad follows it.
 */
public class VastObject implements Parcelable {
    public String tag = "";
    public String adTitle = "";
    public String duration = "";
    public boolean hasNext = false;
    /**
     * The lists start empty and readFromParcel appends to them, so a parcelled copy holds exactly
     * the written elements.
     */
    public List<Impression> impressions = new ArrayList<Impression>();
    public List<TrackingEvent> trackingEvents = new ArrayList<TrackingEvent>();
    public List<MediaFile> mediafiles = new ArrayList<MediaFile>();
    public List<String> clickThroughs = new ArrayList<String>();

    public VastObject(Parcel source) {
        this.readFromParcel(source);
    }

    public VastObject(String tag, boolean hasNext) {
        this.tag = tag;
        this.hasNext = hasNext;
    }

    // ACCESSORS //

    public void addImpression(String id, String url) {
        // Nulls become empty strings, so an Impression created here never holds null.
        id = (id == null) ? "" : id;
        url = (url == null) ? "" : url;
        this.impressions.add(new Impression(id, url));
    }

    public void addTrackingEvent(String event, String url) {
        // The event name must not be null, because getCreative calls event.equals on each stored
        // event.
        event = (event == null) ? "" : event;
        url = (url == null) ? "" : url;
        this.trackingEvents.add(new TrackingEvent(event, url));
    }

    public void addClickThrough(String url) {
        // Null and empty URLs are skipped, so the list holds only non-empty strings.
        if (url != null && !url.isEmpty()) {
            this.clickThroughs.add(url);
        }
    }

    public void addMediaFile(String delivery, String bitrate, String width, String height, String url,
            String type) {
        delivery = (delivery == null) ? "" : delivery;
        bitrate = (bitrate == null) ? "" : bitrate;
        width = (width == null) ? "" : width;
        height = (height == null) ? "" : height;
        url = (url == null) ? "" : url;
        type = (type == null) ? "" : type;
        // MediaFile receives the values in the order delivery, bitrate, width, height, type, url.
        this.mediafiles
                .add(new MediaFile(delivery, bitrate, width, height, type, url));
    }

    public String toString() {
        return "Tag: "
                + this.tag
                + ", adTitle: "
                + this.adTitle
                + ", duration: "
                + this.duration
                + ", impressions: "
                + this.impressions.toString()
                + ", trackingevents: " + this.trackingEvents.toString()
                + ", mediafiles: " + this.mediafiles.toString();
    }

    public List<String> getImpressionUrls() {
        // Builds a new list on each call, in insertion order and with duplicates kept.
        List<String> urls = new ArrayList<String>();
        for (Impression impression : impressions) {
            urls.add(impression.url);
        }
        return urls;
    }

    public String getTrackingEvent() {
        return null;
    }

    public static final String CREATIVE_START = "start";
    public static final String CREATIVE_FIRST_QUARTILE = "firstQuartile";
    public static final String CREATIVE_MID_POINT = "midpoint";
    public static final String CREATIVE_THIRD_QUARTILE = "thirdQuartile";
    public static final String CREATIVE_COMPLETE = "complete";

    public String getCreative(String creative) {
        // Returns the URL of the first tracking event whose name equals creative. With events
        // start→A and start→B, getCreative("start") gives A, and an unknown or null name gives
        // null.
        for (TrackingEvent trackingEvent : trackingEvents) {
            if (trackingEvent.event.equals(creative)) {
                return trackingEvent.url;
            }
        }
        return null;
    }

    public List<String> getClickThroughs() {
        // Returns the internal list itself, so changes the caller makes also change this object.
        return this.clickThroughs;
    }

    // PARCELABLE //

    @Override
    public int describeContents() {
        return 0;
    }

    private void readFromParcel(Parcel in) {
        this.tag = in.readString();
        this.adTitle = in.readString();
        this.duration = in.readString();
        // hasNext travels as a one-element boolean array, and readBooleanArray needs an array of
        // the written length, here one.
        boolean[] hasNextArray = new boolean[1];
        in.readBooleanArray(hasNextArray);
        this.hasNext = hasNextArray[0];
        // VastObject's class loader resolves the Parcelable element classes. The lists must be
        // read in the same order writeToParcel writes them.
        in.readList(this.impressions, VastObject.class.getClassLoader());
        in.readList(this.trackingEvents, VastObject.class.getClassLoader());
        in.readList(this.mediafiles, VastObject.class.getClassLoader());
        in.readList(this.clickThroughs, VastObject.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.tag);
        dest.writeString(this.adTitle);
        dest.writeString(this.duration);
        boolean[] hasNextArr = new boolean[1];
        hasNextArr[0] = this.hasNext;
        dest.writeBooleanArray(hasNextArr);
        dest.writeList(this.impressions);
        dest.writeList(this.trackingEvents);
        dest.writeList(this.mediafiles);
        dest.writeList(this.clickThroughs);

    }

    public static final Parcelable.Creator<VastObject> CREATOR = new Parcelable.Creator<VastObject>() {

        @Override
        public VastObject[] newArray(int size) {
            return new VastObject[size];
        }

        @Override
        public VastObject createFromParcel(Parcel source) {
            return new VastObject(source);
        }
    };

}
