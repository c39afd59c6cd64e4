package com.pridavo.lagunike.ardila.offline;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page ("7.html") of a Shoutcast stream's server in the background and hands the
 * parsed {@link TrackMetadata} to the listener. A page that can't be read (-1) or parsed (-3) is
 * reported with the stream url, and the listener then gets {@link TrackMetadata#empty()}.
 */
final class ShoutcastMetadataTask extends LoadingTask<String, TrackMetadata> {
	private final TrackMetadataLoader.PlaylistListener listener;

	ShoutcastMetadataTask(TrackMetadataLoader.PlaylistListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(String... urls) {
		StringBuilder page = new StringBuilder();
		try {
			URL stream = new URL(urls[0]);
			URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) status.openConnection();
			// Shoutcast servers send the stream instead of the page to non-browser clients.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				for (String line; (line = reader.readLine()) != null; ) {
					page.append(line);
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			listener.onError(urls[0], -1);
			return TrackMetadata.empty();
		}
		try {
			return TrackMetadata.parse(page.toString());
		} catch (RuntimeException e) {
			listener.onError(urls[0], -3);
			return TrackMetadata.empty();
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		listener.onResult(metadata);
	}
}
