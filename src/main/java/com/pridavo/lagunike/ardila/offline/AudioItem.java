package com.pridavo.lagunike.ardila.offline;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a {@link Playlist}: its url (an asset file name relative to the playlist's folder,
 * or a network address), its texts and tags, and where its audio comes from.
 */
public class AudioItem implements Parcelable {

	/** Where a track's audio comes from; named after the track-type strings of the track arrays. */
	enum Source {
		ASSET, REMOTE, LIVE, PLAYLIST;

		boolean isLive() {
			return this == LIVE;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

	String title;
	String description;
	String url;
	String artist;
	String album;
	String year;
	Source source;

	AudioItem(String url, String title, String description, Source source) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	/** "asset", "remote", "live" or "playlist" (a remote M3U playlist). */
	static Source sourceOf(String trackType) {
		return Source.valueOf(trackType.toUpperCase(Locale.US));
	}

	static AudioItem empty() {
		return EMPTY;
	}

	static boolean areSameTrack(AudioItem a, AudioItem b) {
		return (a != null) && a.isSameTrack(b);
	}

	boolean isAsset() {
		return source == Source.ASSET;
	}

	/** True for every track fetched over the network. */
	boolean isRemote() {
		return source != Source.ASSET;
	}

	boolean isCacheable() {
		return source == Source.REMOTE;
	}

	boolean isSameTrack(AudioItem other) {
		return (other != null) && url.equals(other.url) && (source == other.source);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(source.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Source.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
