package com.pridavo.lagunike.ardila.offline;

import android.widget.Toast;

/**
 * Closes the "getting track info" progress dialog and shows a long toast that the track info
 * could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio348169 audio;

    TrackInfoErrorRunnable(Audio348169 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio348169.DIALOG_GET_TRACK_INFO);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info , Toast.LENGTH_LONG).show();
    }
}
