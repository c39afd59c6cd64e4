package com.pridavo.lagunike.ardila.offline;

/** Callback to update the UI after retrieving a new {@link TrackInfo} instance for the track. */
final class TrackInfoCallback implements TrackInfoListener {
	final Audio348169 audio;
	final AudioItem item;

	TrackInfoCallback(Audio348169 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(com.pridavo.lagunike.ardila.offline.TrackInfo result) {
		// Dialog 3 is closed before the fields are filled and dialog 2 is shown.
		this.audio.removeDialog(3);
		this.audio.resetTrackInfo();
		this.audio.trackInfoTitle = this.item.title;
		if (result != null) {
			this.audio.trackInfoArtist = result.artist;
			this.audio.trackInfoAlbum = result.album;
			this.audio.trackInfoYear = result.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		// Views are refreshed only after every field is set, and before dialog 2 opens.
		this.audio.refreshTrackInfoViews();
		this.audio.showingTrackInfo = true;
		this.audio.prepareTrackInfoDialog();
		this.audio.showDialog(2);
	}
};
