/*
 * Holds an ad configuration as a map from ad position keys, such as PRE_ROLL and POST_ROLL, to the
 * VastObject describing the ad at that position, plus two server strings set through accessors.
 * Callers fill it with addVastObject and read it back by position or as a collection. It passes
 * between Android components as a Parcelable. writeToParcel and readFromParcel handle the map
 * first, then streamer, then html5Server.
 */
package de.lorvitro.android.ics.model.adconf;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class represents an adconf for the android app. It maps each ad position to its VAST
 * object.
 */
public class AndroidAdConf implements Parcelable {

    private String streamer;
    private String html5Server;

    private Map<String, VastObject> position2Vast = new ConcurrentHashMap<String, VastObject>();

    public AndroidAdConf() {
    }

    public AndroidAdConf(Parcel source) {
        readFromParcel(source);
    }

    public void addVastObject(String position, String tag, String next) {
        boolean hasNext = next != null && !next.isEmpty();
        // Map.put replaces any object already stored for the same position. hasNext is true only
        // for a non-null, non-empty next, so a next of null or "" gives false.
        this.position2Vast.put(position, new VastObject(tag, hasNext));
    }

    public VastObject getScheduleItem(String position) {
        // Returns null for a position that has no entry.
        return this.position2Vast.get(position);
    }

    @Override
    public String toString() {
        return "adconf";
    }

    public static final String PRE_ROLL = "pre-roll";
    public static final String POST_ROLL = "post-roll";

    // PARCELABLE //

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // readFromParcel must read in this same order, or each field is filled from the wrong
        // slot.
        dest.writeMap(this.position2Vast);
        dest.writeString(this.streamer);
        dest.writeString(this.html5Server);
    }

    private void readFromParcel(Parcel in) {
        this.position2Vast = in.readHashMap(AndroidAdConf.class.getClassLoader());
        this.streamer = in.readString();
        this.html5Server = in.readString();
    }

    public static final Parcelable.Creator<AndroidAdConf> CREATOR = new Creator<AndroidAdConf>() {

        @Override
        public AndroidAdConf[] newArray(int size) {
            return new AndroidAdConf[size];
        }

        @Override
        public AndroidAdConf createFromParcel(Parcel source) {
            return new AndroidAdConf(source);
        }
    };

    // ACCESSORS //

    public Collection<VastObject> getVastObjects() {
        // Map.values() is a view backed by the map, so entries added later show through the
        // returned collection.
        return this.position2Vast.values();
    }

    public VastObject getVastForPosition(String position) {
        return this.position2Vast.get(position);
    }

    public String getStreamer() {
        return streamer;
    }

    public void setStreamer(String streamer) {
        this.streamer = streamer;
    }

    public String getHtml5Server() {
        return html5Server;
    }

    public void setHtml5Server(String html5Server) {
        this.html5Server = html5Server;
    }
}
