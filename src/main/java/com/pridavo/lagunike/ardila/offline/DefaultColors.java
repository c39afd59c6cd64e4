package com.pridavo.lagunike.ardila.offline;

import android.content.Context;

/** The screen's default colour, and the text shared when no track is known. */
final class DefaultColors {
	private DefaultColors() {
	}

	/** The theme's primary colour. */
	static int resolve(Context context) {
		return ThemeAttrs.getColor(context, R.attr.colorPrimary);
	}

	/** What is shared when nothing is playing: the app's own name (the colour adds no words). */
	static String describe(Context context, int color) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
