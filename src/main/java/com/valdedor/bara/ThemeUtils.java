/*
 * Reads colours from the current theme and from a toolbar style. resolveColorAttribute and
 * resolveThemeId look attributes up in the context's theme. obtainTheme loads the two
 * TOOLBAR_ATTRS from a style id, and the two getters read that TypedArray by index, so the index
 * order of TOOLBAR_ATTRS and the getters must match.
 */
package com.valdedor.bara;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Colours read from the current theme and from the toolbar theme it names.
 */
class ThemeUtils {

    /** Attributes read from a toolbar theme by obtainTheme, in ascending id order as required. */
    private static final int[] TOOLBAR_ATTRS = {android.R.attr.disabledAlpha, android.R.attr.textColorPrimary};

    /** The colour a theme attribute points at, or -1 when the theme lacks it. */
    static int resolveColorAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return -1;
        }
        // A non-zero resourceId means the attribute refers to a colour resource, which
        // ContextCompat loads for the running API level. Otherwise the attribute held a literal
        // colour in data.
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }

    /** The style resource a theme attribute points at, or 0 when the theme lacks it. */
    static int resolveThemeId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, resourceId is the style the reference finally points at.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The toolbar theme's text colour and disabled alpha, for the two getters below. */
    static TypedArray obtainTheme(Context context, int themeId) {
        return context.obtainStyledAttributes(themeId, TOOLBAR_ATTRS);
    }

    /** The theme's text colour, the highlight of the player controls. */
    static int getColorFromTheme(TypedArray theme) {
        // Index 1 is textColorPrimary in TOOLBAR_ATTRS; black is used when the style lacks it.
        return theme.getColor(1, Color.BLACK);
    }

    /** The highlight dimmed to the theme's disabled alpha, for inactive indicators. */
    static int getInactiveColorFromTheme(TypedArray theme, int activeColor) {
        // Index 0 is disabledAlpha, 0.5 when absent. For 0xFF2196F3, 255 * 0.5 = 127.5 rounds to
        // 128, so the result is 0x802196F3.
        int alpha = Math.round(Color.alpha(activeColor) * theme.getFloat(0, 0.5f));
        // Keeps the RGB bits and replaces only the top alpha byte.
        return (alpha << 24) | (activeColor & 0x00ffffff);
    }
}
