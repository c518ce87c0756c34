package com.mivorio.dev847738.app989449;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Colours and theme attributes read from the current theme. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id a theme attribute points at (e.g. R.attr.toolbar_theme), 0 when unset. */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context with a theme (overlay) applied on top of its own. */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The colour a theme gives to controls (colorControlNormal). */
    public static int getTintColor(Context themed) {
        return resolve(themed, android.support.v7.appcompat.R.attr.colorControlNormal, Color.DKGRAY);
    }

    /** The theme's colour for controls that stand out (colorControlActivated), else the given one. */
    public static int getControlColorVariant(Context themed, int color) {
        return resolve(themed, android.support.v7.appcompat.R.attr.colorControlActivated, color);
    }

    private static int resolve(Context context, int attr, int fallback) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return fallback;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        // a colour state list: its colour for the plain state
        return ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor();
    }
}
