package com.mivorio.dev847738.app989449;

import android.content.Context;
import android.content.res.ColorStateList;
import android.databinding.ViewDataBinding;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;
import android.widget.TextView;

import com.mivorio.dev847738.app989449.bindings.ItemRowBinding;

/** Colours and theme attributes read from the current theme. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The colour of a theme attribute. A value that names no attribute of the theme is a colour
     * already, and comes back as it is.
     */
    public static int resolveColor(Context context, int attrOrColor) {
        return resolve(context, attrOrColor, attrOrColor);
    }

    /**
     * Secondary text in a colour: the colour with the fraction of its opacity taken away, and the
     * theme's disabledAlpha of that while disabled. Null for no colour (0).
     */
    public static ColorStateList tintedTextColor(Context context, int color, float fraction) {
        if (color == 0) {
            return null;
        }
        int alpha = Math.round(Color.alpha(color) * (1 - fraction));
        TypedValue disabled = new TypedValue();
        float disabledAlpha = context.getTheme().resolveAttribute(android.R.attr.disabledAlpha,
                disabled, true) ? disabled.getFloat() : 0.5f;
        int rgb = color & 0x00ffffff;
        return new ColorStateList(new int[][] {{-android.R.attr.state_enabled}, {}}, new int[] {
                Math.round(alpha * disabledAlpha) << 24 | rgb, alpha << 24 | rgb});
    }

    /**
     * The text colours of a view whose own could not be chosen: those of the parent row's
     * subtitle, or the view's as its layout and theme gave them.
     */
    public static ColorStateList textColorFor(TextView view, ViewDataBinding parent) {
        if (parent instanceof ItemRowBinding) {
            return ((ItemRowBinding) parent).subtitleView.getTextColors();
        }
        return view.getTextColors();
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
