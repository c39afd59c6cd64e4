package com.pridavo.lagunike.ardila.offline;

/** Attribute arrays that the app's custom views read. */
final class ViewAttrs {
	private ViewAttrs() {
	}

	static final class Styleable {
		/** applyRatio (flags: 1 width, 2 height), heightRatio, parentView, widthRatio: indices 0 to 3. */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
