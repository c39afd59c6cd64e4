/*
 * Runnable that closes the progress dialog, saves playlist state, fills the track-info fields from
 * the item alone with artist, album, year and shoutcast left blank, then refreshes the list and
 * opens the track-info dialog.
 */
package com.pridavo.lagunike.ardila.offline;

final class AudioActivityTrackLoadedTask implements Runnable {
	AudioActivityTrackLoadedTask(Audio348169 audio,AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(Audio348169.DIALOG_GET_TRACK_INFO);
		audio.savePlaylistState(); 		  
		audio.startRefreshAnimation();
		
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		audio.refreshList();
		audio.showingTrackInfo = true;
		audio.showDialog(Audio348169.DIALOG_TRACK_INFO);	
    }
	
	final Audio348169 audio;
	final AudioItem item;
}
