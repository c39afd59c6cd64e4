package com.pridavo.lagunike.ardila.offline;

/** Holds the listener of the stream metadata loaders. */
final class TrackMetadataLoader {

	/** A {@link MetadataCallback} that also hears which stream url failed, and with which code. */
	interface PlaylistListener extends MetadataCallback {
		/** Codes: -1 the status page could not be read, -3 it could not be parsed. */
		void onError(String url, int error);
	}
}
