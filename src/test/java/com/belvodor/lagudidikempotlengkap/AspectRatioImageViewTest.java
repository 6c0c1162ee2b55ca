/*
 * Each test builds an AspectRatioImageView from an attribute set, gives it a 200x100 drawable and
 * 10 px of padding on every side, and measures it with chosen specs. The expected sizes are the
 * drawable scaled to fit the space inside the padding, plus the 20 px of padding on each axis.
 */
package com.belvodor.lagudidikempotlengkap;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** AspectRatioImageView measured from the app's attributes, with a 200x100 drawable. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * JUnit creates a new test instance, and so a new activity, for every test method.
     */
    private final Activity context = Robolectric.setupActivity(Activity.class);

    private AspectRatioImageView view(String adjust, String ratio) {
        // targetViewId names the id searched for among the ancestors, and the same ratio is used
        // for width and height.
        AspectRatioImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust)
                .addAttribute(R.attr.targetViewId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, ratio)
                .addAttribute(R.attr.heightRatio, ratio)
                .build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        view.setPadding(10, 10, 10, 10);
        return view;
    }

    /**
     * Returns "WxH" so that one assertEquals checks both measured sizes.
     */
    private static String measure(AspectRatioImageView view, int width, int widthMode, int height, int heightMode) {
        view.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void sizesItselfFromItsAttributes() {
        // Both axes: the drawable fits 280x280 inside the padding, at scale 1.4.
        assertEquals("300x160", measure(view("width|height", "1.0"), 300, MeasureSpec.AT_MOST, 300, MeasureSpec.AT_MOST));
        // One axis follows the other.
        assertEquals("300x160", measure(view("width", "1.0"), 300, MeasureSpec.EXACTLY, 1000, MeasureSpec.AT_MOST));
        // The height is fixed at 300, so the inner height is 280, the scale is 2.8 and the width
        // is 200 × 2.8 + 20 = 580.
        assertEquals("580x300", measure(view("height", "1.0"), 1000, MeasureSpec.AT_MOST, 300, MeasureSpec.EXACTLY));

        // An ancestor with the target id, 400x400 by its layout, caps the size at half of it,
        // through a parent without the id.
        FrameLayout target = new FrameLayout(context);
        target.setId(R.id.recycler);
        target.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        LinearLayout parent = new LinearLayout(context);
        target.addView(parent);
        AspectRatioImageView capped = view("width|height", "0.5");
        parent.addView(capped);
        // Half of 400 gives a 200 cap, so the inner width is 180, the scale is 0.9 and the height
        // is 100 × 0.9 + 20 = 110.
        assertEquals("200x110", measure(capped, 1000, MeasureSpec.AT_MOST, 1000, MeasureSpec.AT_MOST));

        // In a window where no ancestor has the id, the search ends at the root and nothing caps.
        AspectRatioImageView shown = view("width|height", "0.5");
        context.setContentView(shown);
        // With no cap the inner width is 980, the scale is 4.9 and the height is 100 × 4.9 + 20 =
        // 510.
        assertEquals("1000x510", measure(shown, 1000, MeasureSpec.AT_MOST, 1000, MeasureSpec.AT_MOST));
    }
}
