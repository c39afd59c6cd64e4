package com.pridavo.lagunike.ardila.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/** Reads colours and resource ids from a context's theme. */
final class ThemeAttrs {
	private ThemeAttrs() {
	}

	/** The resource id the theme gives the attribute, 0 when it gives none. */
	static int getResourceId(Context context, int attr) {
		TypedArray array = context.obtainStyledAttributes(new int[]{attr});
		int id = array.getResourceId(0, 0);
		array.recycle();
		return id;
	}

	/** The colour the theme gives the attribute, 0 when it gives none. */
	static int getColor(Context context, int attr) {
		TypedArray array = context.obtainStyledAttributes(new int[]{attr});
		int color = array.getColor(0, 0);
		array.recycle();
		return color;
	}

	/** The context seen through the given theme overlay. */
	static Context wrap(Context context, int themeId) {
		return new ContextThemeWrapper(context, themeId);
	}

	/** The theme's primary text colour. */
	static int getTextColor(Context context) {
		return getColor(context, android.R.attr.textColorPrimary);
	}

	/** The active colour faded by the theme's disabled alpha. */
	static int getInactiveColor(Context context, int activeColor) {
		TypedArray array = context.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
		float alpha = array.getFloat(0, 0.5f);
		array.recycle();
		return Color.argb(Math.round(Color.alpha(activeColor) * alpha),
				Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
	}
}
