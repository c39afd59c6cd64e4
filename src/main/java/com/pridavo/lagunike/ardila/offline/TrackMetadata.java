package com.pridavo.lagunike.ardila.offline;

/** The status of a Shoutcast stream, as its server's "7.html" page gives it. */
final class TrackMetadata {
	private static final TrackMetadata EMPTY = new TrackMetadata(new String[] {"0", "0", "0", "0", "0", "0", ""});

	final int currentListeners;
	final int online;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String streamName;

	/** Fields in the page's order: currentListeners,status,peak,max,unique,bitrate,songTitle. */
	private TrackMetadata(String[] fields) {
		currentListeners = Integer.parseInt(fields[0].trim());
		online = Integer.parseInt(fields[1].trim());
		peakListeners = Integer.parseInt(fields[2].trim());
		maxListeners = Integer.parseInt(fields[3].trim());
		uniqueListeners = Integer.parseInt(fields[4].trim());
		bitrate = Integer.parseInt(fields[5].trim());
		streamName = fields[6].trim();
	}

	/** The shared "no metadata" instance. */
	static TrackMetadata empty() {
		return EMPTY;
	}

	/** The song title the server reports. */
	String getStreamName() {
		return streamName;
	}

	/** Parses the line inside the page's body; throws a RuntimeException when the page has no such line. */
	static TrackMetadata parse(String html) {
		int start = html.indexOf("<body>") + "<body>".length();
		return new TrackMetadata(html.substring(start, html.indexOf("</body>", start)).split(",", 7));
	}
}
