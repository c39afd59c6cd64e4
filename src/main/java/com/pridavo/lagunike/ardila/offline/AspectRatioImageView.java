/*
 * Sizes an image view from its drawable's proportions, so one or both sides follow the image's
 * aspect ratio instead of the plain measure specs. The constructor reads the ratio flags, an
 * optional ancestor id and two scale factors from XML attributes into final fields. onMeasure
 * first finds the space the specs allow minus padding, and may shrink it to a fraction of that
 * ancestor's size. It then rebuilds EXACTLY specs from the drawable's intrinsic size. It falls
 * back to default ImageView measuring when there is no drawable, no usable intrinsic size or no
 * flag set.
 */
package com.pridavo.lagunike.ardila.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	/**
	 * With only one flag set, that side's incoming spec is kept and the other side is derived from
	 * the drawable's proportions; with both, the whole drawable is scaled to fit the available
	 * box.
	 */
	private final boolean useWidthRatio;
	private final boolean useHeightRatio;

	private final int parentViewId;
	/**
	 * Multiplies the ancestor's width when limiting available width; 0.5 means half of the
	 * ancestor's width, padding excluded.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
	    // applyRatio is a bit mask: 1 sets useWidthRatio, 2 sets useHeightRatio, and 3 sets both.
	    useWidthRatio = ((array.getInt(R.styleable.AspectRatioImageView_applyRatio, 0) & APPLY_WIDTH_RATIO) 
	    			== APPLY_WIDTH_RATIO);
	    useHeightRatio = ((array.getInt(R.styleable.AspectRatioImageView_applyRatio, 0) & APPLY_HEIGHT_RATIO) 
	    			== APPLY_HEIGHT_RATIO);
	    // NO_ID means no ancestor limit; with both ratios left at 1.0 the ancestor lookup is skipped
	    // even when an id is given.
	    parentViewId = array.getResourceId(R.styleable.AspectRatioImageView_parentView, View.NO_ID);
	    widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
	    heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
	    // Recycled only after every attribute has been read, since the TypedArray must not be used
	    // after recycle.
	    array.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int wMode = MeasureSpec.getMode(widthMeasureSpec);
		int hMode = MeasureSpec.getMode(heightMeasureSpec);

		int wSize = MeasureSpec.getSize(widthMeasureSpec);
		int hSize = MeasureSpec.getSize(heightMeasureSpec);
		int wPadding = getPaddingLeft() + getPaddingRight();
		int hPadding = getPaddingTop() + getPaddingBottom();
		
		// calculate the available space
        double availableWidth = wSize - wPadding;
        double availableHeight = hSize - hPadding;
        
        // 'parentView' (if specified) limits the dimensions calculated above
        if (parentViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// Walks up the hierarchy one ancestor at a time; if no ancestor has the id, the
			// available sizes stay as computed from the specs.
			View parentView = (View) getParent();
			
			while (parentView != null) {
				if (parentView.getId() == parentViewId) {
					// found it. Use parent view's layout dimensions if set, its measured ones otherwise.
					ViewGroup.LayoutParams params = parentView.getLayoutParams();
					if (params != null) {
						// Positive layout sizes are fixed pixel values; MATCH_PARENT (-1) and
						// WRAP_CONTENT (-2) fall through to the measured size, which may still be
						// 0 if that ancestor has not been measured yet.
						double parentWidth = params.width > 0 ? params.width : parentView.getMeasuredWidth();
						double parentHeight = params.height > 0 ? params.height : parentView.getMeasuredHeight();
						
						// Example: ancestor 400 wide, widthRatio 0.5, 20 px of own padding gives
						// 400 * 0.5 - 20 = 180 available pixels.
						double parentAvailableWidth = parentWidth * widthRatio - wPadding;
						double parentAvailableHeight = parentHeight * heightRatio - hPadding;
						
						// The ancestor limit can only shrink the space, never enlarge it, and a
						// non-positive limit is ignored.
						if (parentAvailableWidth > 0 && availableWidth > parentAvailableWidth)
							// the calculated width will still maintain the aspect ratio
							availableWidth = parentAvailableWidth;
						
						if (parentAvailableHeight > 0 && availableHeight > parentAvailableHeight)
							// the calculated height will still maintain the aspect ratio
							availableHeight = parentAvailableHeight;
					}
					
					break;
				}			

				parentView = (View)parentView.getParent();
			}
		}
				
		Drawable d = getDrawable();

		if (d != null) {
		    int w;
		    int h;
		    
		    if (useWidthRatio && useHeightRatio) {
		    	double desiredWidth = d.getIntrinsicWidth();
		    	double desiredHeight = d.getIntrinsicHeight();		    	

		    	// Drawables with no intrinsic size report -1 here, so scaling would make no sense.
		    	if (desiredWidth <= 0.0 || desiredHeight <= 0.0) { 
		    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		    		return;
		    	}

		    	// calculate the appropriate scaling factor to maintain the image's aspect ratio. An
		    	// unspecified dimension (as in a scrolling container) sets no limit; with neither
		    	// limited, default measuring is used.
		    	double scale = Math.min(
		    			wMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : Math.abs(availableWidth / desiredWidth),
		    			hMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : Math.abs(availableHeight / desiredHeight));
		    	if (Double.isInfinite(scale)) {
		    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		    		return;
		    	}
		    	
		    	// Adding 0.5 before the int cast rounds the positive product to the nearest pixel.
		    	w = (int)(desiredWidth * scale + 0.5);
		    	h = (int)(desiredHeight * scale + 0.5);
		    	
		    	super.onMeasure(
		    			MeasureSpec.makeMeasureSpec(w + wPadding, MeasureSpec.EXACTLY), 
		    			MeasureSpec.makeMeasureSpec(h + hPadding, MeasureSpec.EXACTLY));
		    } else if (useWidthRatio) {
		    	double desiredWidth = d.getIntrinsicWidth();
		    	
		    	if (desiredWidth <= 0.0) { 
		    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		    		return;
		    	}

		    	double desiredHeight = d.getIntrinsicHeight();
		    	
		    	// Width stays as given; for example, 300 available width and a 100x50 image give a
		    	// height of 300 * 50 / 100 = 150.
		    	h = (int)(availableWidth * desiredHeight / desiredWidth + 0.5);
		    	super.onMeasure(widthMeasureSpec, 
		    			MeasureSpec.makeMeasureSpec(h + hPadding, MeasureSpec.EXACTLY));
		    	return;
		    } else if (useHeightRatio) {
		    	double desiredHeight = d.getIntrinsicHeight();
		    	
		    	if (desiredHeight <= 0.0) { 
		    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		    		return;
		    	}

		    	double desiredWidth = d.getIntrinsicWidth();
		    	
		    	// Mirror of the width case: 400 available height and a 100x200 image give a width
		    	// of 400 * 100 / 200 = 200.
		    	w = (int)(availableHeight * desiredWidth / desiredHeight + 0.5);
		    	super.onMeasure(MeasureSpec.makeMeasureSpec(w + wPadding, MeasureSpec.EXACTLY), 
		    			heightMeasureSpec);
		    	return;		    	
		    } else {
		    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		    }
		}		
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}	

	
	private final static int APPLY_WIDTH_RATIO = 1;
	private final static int APPLY_HEIGHT_RATIO = 2;
}
