package com.pridavo.lagunike.ardila.offline;

/** Passes the {@link TrackMetadata} loaded for the audio item on to the activity.
 * Also keeps the url of certain errors.
 */
final class AudioItemCallback implements TrackMetadataLoader.PlaylistListener {
	/**
	 * The result always goes to the item captured here, whatever was selected meanwhile.
	 */
	final Audio348169 audio;
	final AudioItem item;

	AudioItemCallback(Audio348169 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata result) {
		this.audio.applyTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String url, int error) {
		// Only the codes -3 and -1 keep the url; other codes leave lastBadHtml as it was.
		switch (error) {
			case -3:
			case -1: this.audio.lastBadHtml = url; break;
		}
	}
}
