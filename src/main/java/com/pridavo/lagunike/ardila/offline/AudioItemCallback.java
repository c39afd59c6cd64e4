package com.pridavo.lagunike.ardila.offline;

/** Passes the {@link TrackMetadata} loaded for the audio item on to the activity.
 * Also keeps the message of certain errors.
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
	public final void onError(String badHtml, int trackType) {
		/// Only the codes -3 and -1 keep the message
		switch (trackType) {
			case -3:
			// Other codes leave lastBadHtml as it was.
			case -1: this.audio.lastBadHtml = badHtml; break;
		}
	}
}
