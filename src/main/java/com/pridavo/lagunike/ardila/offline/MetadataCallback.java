package com.pridavo.lagunike.ardila.offline;

/** Receives the {@link TrackMetadata} loaded for a stream. */
interface MetadataCallback {
	void onResult(TrackMetadata metadata);
}
