/*
 * Track-info listener that closes the progress dialog, saves playlist state, copies the item's
 * title and description plus artist, album and year from the result into the audio object's
 * fields, then refreshes the list and opens the track-info dialog.
 */
package com.pridavo.lagunike.ardila.offline;

final class AudioActivityTrackInfoCallback implements TrackInfoListener {
	AudioActivityTrackInfoCallback(Audio348169 audio,AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
  
	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(Audio348169.DIALOG_GET_TRACK_INFO);
		audio.savePlaylistState();	
			
		audio.trackInfoTitle = item.title;
		
		// A null result blanks artist, album and year, so the dialog never shows values left from
		// an earlier track.
		if (info != null) {
		  audio.trackInfoArtist = info.artist;
		  audio.trackInfoAlbum = info.album;
		  audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";				
		}
		
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		audio.refreshList();
		audio.showingTrackInfo = true;
		audio.startRefreshAnimation();
		audio.showDialog(Audio348169.DIALOG_TRACK_INFO);	
	}
	  
	final Audio348169 audio;
	final AudioItem item;
}
