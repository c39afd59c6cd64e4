package com.pridavo.lagunike.ardila.offline;

import android.media.MediaMetadataRetriever;

/** Artist, album and year of a track, as its tags give them (null when a tag is missing). */
final class TrackInfo {
	final String artist;
	final String album;
	final String year;

	/** Reads the tags from a retriever whose data source is set. */
	TrackInfo(MediaMetadataRetriever retriever) {
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}
}
