/*
 * Static helpers only; the private constructor prevents instances. resolveAttrResource finds a
 * style resource, getThemeFromResource builds a derived theme from such a style, and the colour
 * getters read one colour from either the context's theme or a derived one. Every colour read goes
 * through getColor, which pulls a single attribute into a TypedArray and recycles it.
 */
package com.belvodor.lagudidikempotlengkap;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Theme look-ups for the screens' colours. A colour attribute may name a colour state list; its
 * default colour is used then.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    // The resource an attribute of the context's theme points to, such as the toolbar_theme style,
    // or 0 when the attribute is missing or holds a plain value.
    public static int resolveAttrResource(Context context, int attr) {
        TypedValue value = new TypedValue();

        // resolveRefs is false so that a reference stays unresolved and its target id can be
        // returned below, rather than the value it leads to.
        if (!context.getTheme().resolveAttribute(attr, value, false)) {
            return 0;
        }

        return (value.type == TypedValue.TYPE_REFERENCE) ? value.data : value.resourceId;
    }

    // The context's theme with the style laid over it, as a view's android:theme does.
    public static Resources.Theme getThemeFromResource(Context context, int styleRes) {
        // A new theme is filled from the context's theme, so that theme itself is left unchanged.
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        // force is true, so the style's values override attributes the copied theme already sets.
        theme.applyStyle(styleRes, true);

        return theme;
    }

    // The theme's android:textColorPrimary, black when it has none.
    public static int getBaseColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, Color.BLACK);
    }

    // The theme's android:textColorSecondary, or the fallback when it has none.
    public static int getAlternateColor(Resources.Theme theme, int fallback) {
        return getColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    // The colour an attribute of the context's theme resolves to, 0 when it resolves to none.
    public static int getThemeColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, 0);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray attributes = theme.obtainStyledAttributes(new int[] { attr });

        // For a colour state list this yields the list's default colour; the fallback is returned
        // when the attribute is absent.
        int colour = attributes.getColor(0, fallback);
        // Recycled only after the colour has been read, because the array must not be used once
        // recycled.
        attributes.recycle();

        return colour;
    }
}
