package com.pridavo.lagunike.ardila.offline;

/** Formats a playback time in milliseconds as minutes and seconds, "m:ss". */
final class TimeFormatter {
	private TimeFormatter() {
	}

	static String format(int millis) {
		int seconds = millis / 1000 % 60;
		return (millis / 60000) + (seconds < 10 ? ":0" : ":") + seconds;
	}
}
