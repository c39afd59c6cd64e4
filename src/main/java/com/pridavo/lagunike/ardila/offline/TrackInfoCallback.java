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
	public final void onTrackInfo(TrackInfo result) {
		// The progress dialog is closed before the fields are filled and the track info dialog
		// is shown.
		this.audio.removeDialog(Audio348169.DIALOG_GET_TRACK_INFO);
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
		// Views are refreshed only after every field is set, and before the track info dialog opens.
		this.audio.refreshTrackInfoViews();
		this.audio.showingTrackInfo = true;
		this.audio.prepareTrackInfoDialog();
		this.audio.showDialog(Audio348169.DIALOG_TRACK_INFO);
	}
}
