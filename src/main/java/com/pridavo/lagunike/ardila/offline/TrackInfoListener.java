package com.pridavo.lagunike.ardila.offline;

/** Receives the {@link TrackInfo} read for a track, or null when its tags could not be read. */
interface TrackInfoListener {
	void onTrackInfo(TrackInfo info);
}
