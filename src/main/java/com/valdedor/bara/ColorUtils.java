package com.valdedor.bara;

import android.content.Context;

/**
 * The theme colour that names the share text when a track gives none.
 */
class ColorUtils {

    /** The theme's primary colour. */
    static int resolveColor(Context context) {
        return ThemeUtils.resolveColorAttribute(context, R.attr.colorPrimary);
    }

    /** A colour written as #RRGGBB. */
    static String resolveColor(Context context, int color) {
        return String.format("#%06X", color & 0x00ffffff);
    }
}
