package com.pridavo.lagunike.ardila.offline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote track from its URL in the background and hands them to the listener on the main thread. */
final class NetworkTrackInfoTask extends LoadingTask<String, TrackInfo> {
	private final TrackInfoListener listener;

	NetworkTrackInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			// Unreachable or not a media file: no info.
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException ignored) {
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}
}
