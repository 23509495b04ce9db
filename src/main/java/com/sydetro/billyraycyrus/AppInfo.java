/*
 * Static helpers that give the theme's primary colour and the application label; the class has no
 * instances.
 */
package com.sydetro.billyraycyrus;

import android.content.Context;

/**
 * The app's own identity as the screens show and share it: its colour and its name.
 */
public final class AppInfo {
    /**
     * Private, so only the static methods are used.
     */
    private AppInfo() {
    }

    /** The theme's colorPrimary. */
    public static int getThemeColor(Context context) {
        return ThemeUtils.getAttrColor(context, R.attr.colorPrimary);
    }

    /**
     * The application's label, which the share text names when no track is playing. The screens
     * pass their theme colour along; the label is the same whatever the colour.
     */
    public static String getAppName(Context context, int themeColor) {
        // loadLabel returns a CharSequence, so it is turned into a String here.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
