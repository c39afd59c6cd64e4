package com.pridavo.lagunike.ardila.offline;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this rebuild: it takes the ad container and
 * leaves it empty, so the screen shows no ads.
 */
final class AdManager {
	private AdManager() {
	}

	static void attach(Context context, LinearLayout adLayout) {
	}

	static void resume() {
	}
}
