package com.pridavo.lagunike.ardila.offline;

/**
 * Shows the track info dialog with only title and description; all other fields are blanked so
 * values from an earlier track do not remain.
 */
final class AudioActivityTrackLoadedTask implements Runnable {
	AudioActivityTrackLoadedTask(Audio348169 audio,AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// dialog 3: getting track info
		audio.removeDialog(3);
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
		// dialog 2: track info
		audio.showDialog(2);	
    }
	
	final Audio348169 audio;
	final AudioItem item;
}
