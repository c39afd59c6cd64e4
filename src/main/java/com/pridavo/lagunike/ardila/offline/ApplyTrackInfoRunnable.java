/*
 * Closes the track-info progress dialog and opens the track info dialog filled only from the audio
 * item, with its title and description set and artist, album, year and shoutcast set to empty
 * strings.
 */
package com.pridavo.lagunike.ardila.offline;

final class ApplyTrackInfoRunnable implements Runnable {
	final Audio348169 audio;
	final AudioItem item;

	ApplyTrackInfoRunnable(Audio348169 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(Audio348169.DIALOG_GET_TRACK_INFO);
		this.audio.resetTrackInfo();
		this.audio.prepareTrackInfoDialog();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		// Views are refreshed after every field is set and before the dialog is shown.
		this.audio.refreshTrackInfoViews();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(Audio348169.DIALOG_TRACK_INFO);
	}
}
