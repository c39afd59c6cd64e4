package com.pridavo.lagunike.ardila.offline;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast that the track info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio348169 audio;

    TrackInfoErrorRunnable(Audio348169 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info , Toast.LENGTH_LONG).show();
    }
}
