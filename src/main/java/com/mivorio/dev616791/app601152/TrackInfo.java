package com.mivorio.dev616791.app601152;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file; a tag the file lacks is null.
 */
public class TrackInfo {

	public final String title;
	public final String album;
	public final String artist;
	public final String year;
	/** No tag that the device reads holds a description, so it is null and callers use the item's. */
	public final String description = null;

	/** Reads the tags from a retriever whose data source is set. */
	TrackInfo(MediaMetadataRetriever retriever) {
		title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}
}
