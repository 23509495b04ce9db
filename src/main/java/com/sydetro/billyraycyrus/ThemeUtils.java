/*
 * Static helpers that resolve attributes of a context's theme, either to the resource they
 * reference or to a colour, with explicit fallbacks for attributes the theme leaves unset.
 */
package com.sydetro.billyraycyrus;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads values from a context's theme, such as the toolbar theme the player controls take their
 * colours from.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource an attribute of the theme points to, or 0 when the theme does not set it. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the end; resourceId is 0 when the
        // final value is a literal rather than a resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context with the given theme laid over its own. */
    public static Context getThemedContext(Context context, int theme) {
        // Pass the result to the colour helpers here to read the overlaid theme's values.
        return new ContextThemeWrapper(context, theme);
    }

    public static int getPrimaryTextColor(Context context) {
        // Returns 0, which is transparent, when the theme sets no primary text colour.
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or fallback when the theme has none. */
    public static int getSecondaryTextColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    /** The colour an attribute of the theme holds; 0 (transparent) when it is unset. */
    public static int getAttrColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    // A colour state list (as text colours usually are) gives its default colour.
    private static int getColor(Context context, int attr, int fallback) {
        // The array is read against the context's theme. The colour is copied out before recycle,
        // because a recycled array is reused.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
