package com.pridavo.lagunike.ardila.offline;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's playback preferences. */
final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/** The chosen player type, streaming unless the "player_type" preference says otherwise. */
	static PlayerType getPlayerType(Context context) {
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("player_type", PlayerType.STREAM.name()));
	}
}
