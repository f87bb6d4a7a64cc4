package com.mivorio.dev616791.app601152;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: its uri (a URL, or an asset path relative to the playlist folder),
 * display tags and type.
 */
public class AudioItem implements Parcelable {

	public final String uri;
	public final String title;
	public final String description;
	public final String album;
	public final String artist;
	public final String year;
	public final TrackType type;

	public AudioItem(String uri, String title, String description, String album, String artist, String year,
			TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.album = album;
		this.artist = artist;
		this.year = year;
		this.type = type;
	}

	/** A sentinel that matches no track of a playlist; it has no type. */
	public static AudioItem empty() {
		return new AudioItem("", null, null, null, null, null, null);
	}

	/** Null-safe matches: two nulls are not the same track. */
	public static boolean areSame(AudioItem a, AudioItem b) {
		return a != null && a.matches(b);
	}

	/** True when other has the same uri, title and type. */
	public boolean matches(AudioItem other) {
		return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title)
				&& type == other.type;
	}

	/** An audio file in the app's assets. */
	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** An audio file URL that may be downloaded into the cache. */
	public boolean isDownloadable() {
		return type == TrackType.REMOTE;
	}

	/** True when the uri is a URL worth sharing (live and remote tracks). */
	public boolean hasUrl() {
		return type == TrackType.LIVE || type == TrackType.REMOTE;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(year);
		dest.writeString(type == null ? null : type.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String uri = in.readString();
			String title = in.readString();
			String description = in.readString();
			String album = in.readString();
			String artist = in.readString();
			String year = in.readString();
			String type = in.readString();
			return new AudioItem(uri, title, description, album, artist, year, type == null ? null : TrackType.valueOf(type));
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
