/*
 * Two resolveColor overloads: one reads the theme's colorPrimary attribute through ThemeUtils, the
 * other ignores its colour argument and returns the app_name string.
 */
package com.valdedor.bara;

import android.content.Context;

/**
 * The theme colour, and the name that fills the share text when a track gives none.
 */
class ColorUtils {

    /** The theme's primary colour. */
    static int resolveColor(Context context) {
        return ThemeUtils.resolveColorAttribute(context, R.attr.colorPrimary);
    }

    /** The app's name, whatever the colour. */
    static String resolveColor(Context context, int color) {
        return context.getString(R.string.app_name);
    }
}
