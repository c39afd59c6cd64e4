/*
 * Checks that AspectRatioImageView takes its flags, width ratio and named ancestor from XML
 * attributes and sizes itself from its drawable's aspect ratio. Each case builds a fresh view
 * inside a frame and compares the measured size, as "WIDTHxHEIGHT", with the expected one.
 */
package com.pridavo.lagunike.ardila.offline;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.UNSPECIFIED;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.drawable.ShapeDrawable;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

/** The view reads its attributes and measures from its drawable's aspect ratio. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	/** Measures a view with the flags (null: none) and a 200x100 drawable (unless plain) in a 400x400 frame. */
	private static String measure(String flags, String widthRatio, boolean drawable, int w, int wMode, int h, int hMode) {
		Application app = RuntimeEnvironment.getApplication();
		// The parentView attribute points at R.id.recycler, the id the frame gets below, so the
		// frame is the named ancestor.
		AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.parentView, "@id/recycler");
		if (flags != null) {
			attrs.addAttribute(R.attr.applyRatio, flags);
		}
		if (widthRatio != null) {
			attrs.addAttribute(R.attr.widthRatio, widthRatio);
		}
		FrameLayout frame = new FrameLayout(app);
		// This id has to match the parentView attribute, or the view finds no ancestor by that
		// name.
		frame.setId(R.id.recycler);
		frame.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		AspectRatioImageView view = new AspectRatioImageView(app, attrs.build());
		frame.addView(view);
		// A 200x100 drawable gives a 2:1 ratio; with no drawable there is no ratio to measure
		// from.
		if (drawable) {
			ShapeDrawable shape = new ShapeDrawable();
			shape.setIntrinsicWidth(200);
			shape.setIntrinsicHeight(100);
			view.setImageDrawable(shape);
		}
		view.measure(makeMeasureSpec(w, wMode), makeMeasureSpec(h, hMode));
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}

	@Test
	public void measuresFromTheDrawableRatioWithinTheNamedAncestor() {
		// With a 2:1 ratio, an exact width of 300 gives a height of 300 / 2 = 150, and an exact
		// height of 150 gives back 300.
		assertEquals("300x150", measure("width", null, true, 300, EXACTLY, 1000, AT_MOST));
		assertEquals("300x150", measure("height", null, true, 1000, AT_MOST, 150, EXACTLY));
		assertEquals("300x150", measure("width|height", null, true, 300, AT_MOST, 300, AT_MOST));
		// A scrolling container leaves the height unspecified
		assertEquals("300x150", measure("width|height", null, true, 300, EXACTLY, 0, UNSPECIFIED));
		assertEquals("300x100", measure("width", "0.5", true, 300, EXACTLY, 1000, AT_MOST));
		assertEquals("300x100", measure(null, null, true, 300, EXACTLY, 1000, AT_MOST));
		// With no drawable, the width still follows its exact spec but the height comes out as 0.
		assertEquals("300x0", measure("width", null, false, 300, EXACTLY, 1000, AT_MOST));
	}
}
