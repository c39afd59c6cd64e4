/*
 * Runnable that closes the track-info progress dialog and shows a long toast saying the track info
 * could not be fetched.
 */
package com.pridavo.lagunike.ardila.offline;

import android.widget.Toast;

final class AudioActivityTrackErrorTask implements Runnable {

	AudioActivityTrackErrorTask(Audio348169 audio) {
		this.audio = audio;
	}
  
	@Override
	public final void run() {
		audio.removeDialog(Audio348169.DIALOG_GET_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show(); 		
	}
	
	final Audio348169 audio;
}
