package com.pridavo.lagunike.ardila.offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset track in the background and hands them to the listener on the main thread. */
final class AssetTrackInfoTask extends LoadingTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoListener listener;

	AssetTrackInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
		AssetFileDescriptor descriptor = descriptors[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			// Not a readable media file: no info.
			return null;
		} finally {
			try {
				retriever.release();
				descriptor.close();
			} catch (IOException ignored) {
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}
}
