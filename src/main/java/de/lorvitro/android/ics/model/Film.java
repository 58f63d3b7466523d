/*
 * Describes one film with its metadata, cover URLs and stream path, and builds playback URLs from
 * them. The int constants select a stream variant. getStreamURL joins a server base, streamURL and
 * suffixes, taking the base either from an AndroidAdConf or from the static
 * STREAM_MP4_HIGH_BASE_URL. An id of -1 or lower marks a film for which the cover and stream
 * getters return null. The object can be sent as a Parcelable, whose two parcel methods share one
 * field order, or as Serializable.
 */
package de.lorvitro.android.ics.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import de.lorvitro.android.ics.model.adconf.AndroidAdConf;

import java.io.Serializable;

public class Film implements Parcelable, Serializable {

	/**
	 * Type values for getStreamURL; 1 is not among them, so it falls to the default branch and
	 * yields null.
	 */
	public final static int HLS = 0;
	public final static int MP4 = 2;
	public final static int MP4_LOW = 3;
	public final static int HLS_LOW = 4;

	public final static String TAG = Film.class.getSimpleName();

	public int id = -1;
	public String title, summary, categorySlug, mSlug, mFSK, mYear, mStars,
			mRegisseur, mImdb, mNotification;
	public String detailCoverURL, listCoverURL;
	private String featuredSevenCoverURL, featuredAllCoverURL;
	public String streamURL;

	/**
	 * Set by the main constructor but neither written to nor read from a parcel, so it is null on
	 * a film rebuilt from one.
	 */
	public String iptv;

	/**
	 * Public, mutable and empty until assigned, so getStreamURL(int) returns only the path and
	 * suffixes until then.
	 */
	public static String STREAM_MP4_HIGH_BASE_URL = "";

	public final static String STREAM_HLS_PLAYLIST = "/master.m3u8";
	public final static String STREAM_MP4_HIGH_PLAYLIST = ".mp4";
	public final static String STREAM_MP4_LOW_PLAYLIST = "_low.mp4";

	public Film(int id, String title, String summary, String categorySlug,
			String slug, String fsk, String year, String stars,
			String regisseur, String imdb, String notification, String listCoverURL,
			String detailCoverURL, String featuredSevenCoverURL, String featuredAllCoverURL,
			String streamURL, String iptv) {
		this.id = id;
		this.title = title;
		this.summary = summary;
		this.categorySlug = categorySlug;
		this.mSlug = slug;
		this.mFSK = fsk;
		this.mYear = year;
		this.mStars = stars;
		this.mRegisseur = regisseur;
		this.mImdb = imdb;
		this.mNotification = notification;
		this.detailCoverURL = detailCoverURL;
		this.listCoverURL = listCoverURL;
		this.featuredSevenCoverURL = featuredSevenCoverURL;
		this.featuredAllCoverURL = featuredAllCoverURL;
		this.streamURL = streamURL;
		this.iptv = iptv;
	}

	public Film(Parcel in) {
		this.readFromParcel(in);
	}

	@Override
	public String toString() {
		return title;
	}

	/**
	 * Returns null when id is -1 or lower, even if a URL is stored; the other cover getters follow
	 * the same rule.
	 */
	public String getListCoverURL() {
		if (this.id <= -1)
			return null;
		return listCoverURL;
	}

	public String getDetailCoverURL() {
		if (this.id <= -1)
			return null;
		return detailCoverURL;
	}

	public String getFeaturedSevenCoverURL() {
		if (this.id <= -1)
			return null;
		return featuredSevenCoverURL;
	}

	public String getFeaturedAllCoverURL() {
		if (this.id <= -1)
			return null;
		return featuredAllCoverURL;
	}

	/**
	 * Returns the same constant for every film; no field is read.
	 */
	public String getYoutubeId() {
		return "avP5d16wEp0";
	}
	
	public String getStreamURL(int type, AndroidAdConf mAdConf) {
		String filmurl = null;
		// Example for streamURL "abc": HLS gives the streamer base followed by
		// "abc.mp4/master.m3u8", and MP4_LOW gives the HTML5 server base followed by
		// "abc_low.mp4".
		if(this.id > -1){
			switch(type){
			case HLS:
			    filmurl = mAdConf.getStreamer() + this.streamURL + STREAM_MP4_HIGH_PLAYLIST + STREAM_HLS_PLAYLIST;
				break;
			case MP4:
				filmurl = mAdConf.getHtml5Server() + this.streamURL + STREAM_MP4_HIGH_PLAYLIST;
				break;
			case MP4_LOW:
				filmurl = mAdConf.getHtml5Server() + this.streamURL + STREAM_MP4_LOW_PLAYLIST;
				break;
			case HLS_LOW:
				filmurl = mAdConf.getStreamer() +  this.streamURL + STREAM_MP4_LOW_PLAYLIST + STREAM_HLS_PLAYLIST;
				break;
			// An unknown type returns null at once and skips the log line.
			default:
				return filmurl;
			}
			Log.d(TAG, "FILMURL: " + filmurl);			
		}
		return filmurl;
	}
	
	/**
	 * Same variants as above, but every type, HLS included, uses STREAM_MP4_HIGH_BASE_URL as its
	 * base.
	 */
	public String getStreamURL(int type) {
		String filmurl = null;
		if(this.id > -1){
			switch(type){
			case HLS:
			    filmurl = STREAM_MP4_HIGH_BASE_URL + this.streamURL + STREAM_MP4_HIGH_PLAYLIST + STREAM_HLS_PLAYLIST;
				break;
			case MP4:
				filmurl = STREAM_MP4_HIGH_BASE_URL + this.streamURL + STREAM_MP4_HIGH_PLAYLIST;
				break;
			case MP4_LOW:
				filmurl = STREAM_MP4_HIGH_BASE_URL + this.streamURL + STREAM_MP4_LOW_PLAYLIST;
				break;
			case HLS_LOW:
				filmurl = STREAM_MP4_HIGH_BASE_URL +  this.streamURL + STREAM_MP4_LOW_PLAYLIST + STREAM_HLS_PLAYLIST;
				break;
			default:
				return filmurl;
			}
			Log.d(TAG, "FILMURL: " + filmurl);			
		}
		return filmurl;
	}
	
	public String getStreamURL() {
		return streamURL;
	}

	/**
	 * Joins the category slug and the film slug under a fixed site address; unlike the stream
	 * getters, it does not check id.
	 */
	public String getPermaLinkURL() {
		return "http://www.lorvitro.de/" + this.categorySlug + "/" + this.mSlug + ".html";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// readFromParcel must read these sixteen values in exactly this order.
		dest.writeInt(id);
		dest.writeString(title);
		dest.writeString(summary);
		dest.writeString(categorySlug);
		dest.writeString(mSlug);
		dest.writeString(mFSK);
		dest.writeString(mYear);
		dest.writeString(mStars);
		dest.writeString(mRegisseur);
		dest.writeString(mImdb);
		dest.writeString(mNotification);
		dest.writeString(listCoverURL);
		dest.writeString(detailCoverURL);
		dest.writeString(featuredSevenCoverURL);
		dest.writeString(featuredAllCoverURL);
		dest.writeString(streamURL);
	}

	private void readFromParcel(Parcel in) {
		id = in.readInt();
		title = in.readString();
		summary = in.readString();
		categorySlug = in.readString();
		mSlug = in.readString();
		mFSK = in.readString();
		mYear = in.readString();
		mStars = in.readString();
		mRegisseur = in.readString();
		mImdb = in.readString();
		mNotification = in.readString();
		listCoverURL = in.readString();
		detailCoverURL = in.readString();
		featuredSevenCoverURL = in.readString();
		featuredAllCoverURL = in.readString();
		streamURL = in.readString();
	}

	public static final Parcelable.Creator<Film> CREATOR = new Parcelable.Creator<Film>() {
		public Film createFromParcel(Parcel source) {
			return new Film(source);
		}

		@Override
		public Film[] newArray(int size) {
			return new Film[size];
		}
	};

	/**
	 * True when the stored stream path ends with "-HD", as in "abc-HD"; the match is
	 * case-sensitive.
	 */
	public boolean isHD () {
		return this.getStreamURL().endsWith("-HD");
	}
}
