package android.support.v4.view;

import android.graphics.PorterDuff;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.belvodor.lagudidikempotlengkap.ThemeUtils;

/**
 * The refresh item's animation, which the screens call by this short name: b starts it and a
 * stops it. While it runs, the item's action view is a turning arrow icon.
 */
public final class g {
    private g() {
    }

    public static void b(MenuItem item) {
        if (!(item.getActionView() instanceof ImageView)) {
            // The item's menu inflates the view, so it takes the menu's context and theme.
            item.setActionView(android.support.v7.appcompat.R.layout.abc_list_menu_item_icon);
        }

        View view = item.getActionView();

        if (view instanceof ImageView) {
            ImageView image = (ImageView)view;
            image.setImageResource(android.R.drawable.ic_popup_sync);
            image.setColorFilter(ThemeUtils.getThemeColor(image.getContext(), android.R.attr.textColorPrimary), PorterDuff.Mode.SRC_IN);

            // One turn a second around the icon's centre, until a() clears it.
            RotateAnimation turn = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            turn.setDuration(1000);
            turn.setRepeatCount(Animation.INFINITE);
            turn.setInterpolator(new LinearInterpolator());
            image.startAnimation(turn);
        }
    }

    public static void a(MenuItem item) {
        View view = item.getActionView();

        if (view != null) {
            view.clearAnimation();
            item.setActionView(null);
        }
    }
}
