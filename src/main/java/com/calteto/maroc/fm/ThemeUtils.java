package com.calteto.maroc.fm;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Colors and resources read from the current theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    public static int getAttrColor(Context context, int attr) {
        final TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        final int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /** The resource an attribute points at, 0 if none. */
    public static int getAttrResourceId(Context context, int attr) {
        final TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        final int id = a.getResourceId(0, 0);
        a.recycle();
        return id;
    }

    public static Context getThemedContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    public static int getPrimaryTextColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /** The primary text color at half its alpha. */
    public static int getSecondaryTextColor(Context context, int primary) {
        return (Color.alpha(primary) / 2 << 24) | (primary & 0xffffff);
    }

    /** The colorPrimary of a toolbar theme. */
    public static int getToolbarColor(Context context, int theme) {
        return getAttrColor(getThemedContext(context, theme), R.attr.colorPrimary);
    }

    /** Black or white, whichever reads better on the color. */
    public static int getContrastColor(int color) {
        final int luma = (299 * Color.red(color) + 587 * Color.green(color)
                + 114 * Color.blue(color)) / 1000;
        return luma > 150 ? Color.BLACK : Color.WHITE;
    }

    /** Half-way between the two colors. */
    public static int getMutedColor(int color, int tint) {
        return Color.argb((Color.alpha(color) + Color.alpha(tint)) / 2,
                (Color.red(color) + Color.red(tint)) / 2,
                (Color.green(color) + Color.green(tint)) / 2,
                (Color.blue(color) + Color.blue(tint)) / 2);
    }
}
