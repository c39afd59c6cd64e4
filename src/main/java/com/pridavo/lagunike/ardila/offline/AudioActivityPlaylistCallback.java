/*
 * Playlist metadata listener bound to one audio object and item: results are applied to that item,
 * and errors -1 and -3 store the failing URL in lastBadHtml.
 */
package com.pridavo.lagunike.ardila.offline;

final class AudioActivityPlaylistCallback implements TrackMetadataLoader.PlaylistListener {
	AudioActivityPlaylistCallback(Audio348169 audio,AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
  
	@Override
	public final void onResult(TrackMetadata metadata) {
		audio.applyTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int error) {
		// only these error codes record the failing URL
		switch (error) {
		case -3:
		case -1:
			audio.lastBadHtml = url;
			break;
		}
	}
	
	final Audio348169 audio;
	final AudioItem item;
}
