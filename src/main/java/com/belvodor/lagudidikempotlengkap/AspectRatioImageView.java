/*
 * An ImageView that sizes itself to keep its drawable's aspect ratio and can also be capped by an
 * ancestor's size. The constructor reads the adjust flags, an ancestor id and two ratios from XML
 * attributes. onMeasure first takes the offered size minus padding and, if an ancestor with the
 * given id exists and a ratio is not 1.0, caps it at that ancestor's size times the ratio. It then
 * passes exact measure specs, built from the drawable's intrinsic size, to ImageView's own
 * measuring.
 */
package com.belvodor.lagudidikempotlengkap;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int targetViewId;
    private final double widthRatio, heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
	this(context, attrs, 0);
    }
    
    /**
     * The attribute array is read with defaultStyleId as the default style and is recycled as soon
     * as every value is read, so it cannot be used later.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs, int defaultStyleId) {
	super(context, attrs, defaultStyleId);

        TypedArray attributes = context.obtainStyledAttributes(
	    attrs, R.styleable.AspectRatioImageView, defaultStyleId, 0);
	// adjust is a bit set: bit 1 adjusts width and bit 2 adjusts height, so a value of 3
	// adjusts both.
	adjustWidth = ((attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1);
	adjustHeight = ((attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2);
	// An id of View.NO_ID means no ancestor caps the size.
	targetViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_targetViewId, View.NO_ID);
	// Both ratios default to 1.0, and the ancestor cap applies only when at least one of them
	// differs from 1.0.
	widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
	heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
	attributes.recycle();
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	final int hPadding = getPaddingLeft() + getPaddingRight();
	final int vPadding = getPaddingTop() + getPaddingBottom();
	// The content size left after padding; in the adjust branches it is rounded and padding is
	// added back to each derived side.
	double targetWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
	double targetHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

	if ((targetViewId != View.NO_ID) &&
	    ((widthRatio != 1.0) || (heightRatio != 1.0))) {
	    ViewParent parent = getParent();
	    // Walks up the parents until the id matches; if it never matches, the loop ends at the
	    // first parent that is not a View and nothing is capped.
	    while (parent instanceof View) {
		View viewControlSize = (View) parent;
		if (viewControlSize.getId() == targetViewId) {
		    ViewGroup.LayoutParams params = viewControlSize.getLayoutParams();
		    if (params != null) {
			int desiredWidth;
			// A positive layout width is a fixed pixel size; MATCH_PARENT or WRAP_CONTENT are
			// negative, so the ancestor's last measured width is used instead.
			if (params.width > 0)
			    desiredWidth = params.width;
			else
			    desiredWidth = viewControlSize.getMeasuredWidth();
			// For example an ancestor 400 wide, widthRatio 0.5 and 20 of horizontal padding give
			// maxWidth 180, which caps a targetWidth of 300.
			double maxWidth = desiredWidth * widthRatio - hPadding;
			int desiredHeight;
			if (params.height > 0)
			    desiredHeight = params.height;
			else
			    desiredHeight = viewControlSize.getMeasuredHeight();
			double maxHeight = desiredHeight * heightRatio - vPadding;
			if ((maxWidth > 0) && (targetWidth > maxWidth))
			    targetWidth = maxWidth;
			if ((maxHeight > 0) && (targetHeight > maxHeight))
			    targetHeight = maxHeight;
		    }
		    break;
		} else {
		    parent = viewControlSize.getParent();
		}
	    }
	}

        Drawable drawable = getDrawable();
        if (drawable != null) {
	    if (adjustWidth && adjustHeight) {
		double intrinsicWidth = drawable.getIntrinsicWidth();
		double intrinsicHeight = drawable.getIntrinsicHeight();
		if ((intrinsicWidth > 0) && (intrinsicHeight > 0)) {
		    // The smaller scale makes the drawable fit both sides: with a 300x300 target and a
		    // 200x100 drawable, scale is min(1.5, 3) = 1.5, giving 300x150 before padding.
		    double scale = Math.min(Math.abs(targetWidth / intrinsicWidth),
					    Math.abs(targetHeight / intrinsicHeight));
		    // Adding 0.5 before the int cast rounds a non-negative value to the nearest pixel.
		    int width = (int) (intrinsicWidth * scale + 0.5) + hPadding;
		    int height = (int) (intrinsicHeight * scale + 0.5) + vPadding;
		    final int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		    final int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		    super.onMeasure(widthSpec, heightSpec);
		} else {
		    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	    } else if (adjustWidth) {
        	double ratio = drawable.getIntrinsicWidth();
                if (ratio > 0) {
		    // The width spec is kept and the height follows it: a 200x100 drawable gives ratio
		    // 0.5, so a target width of 300 gives height 150 plus vertical padding.
		    ratio = drawable.getIntrinsicHeight() / ratio;
		    int height = (int) (0.5 + targetWidth * ratio) + vPadding;
                    final int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		    super.onMeasure(widthMeasureSpec, heightSpec);
                } else {
		    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
        	double ratio = drawable.getIntrinsicHeight();
                if (ratio > 0) {
		    // The height spec is kept and the width follows it: a 200x100 drawable gives ratio 2,
		    // so a target height of 150 gives width 300 plus horizontal padding.
		    ratio = drawable.getIntrinsicWidth() / ratio;
		    int width = (int) (0.5 + targetHeight * ratio) + hPadding;
                    final int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		    super.onMeasure(widthSpec, heightMeasureSpec);
                } else {
		    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
