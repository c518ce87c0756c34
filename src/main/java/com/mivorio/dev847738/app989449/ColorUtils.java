package com.mivorio.dev847738.app989449;

import android.content.res.ColorStateList;
import android.graphics.Color;

/** Colour rules shared by the toolbar and the home's rows. */
public final class ColorUtils {
    private ColorUtils() {
    }

    /** A colour is light when its perceived brightness (ITU-R BT.601 weights) is over half. */
    public static boolean isLight(int color) {
        double brightness = 0.299 * Color.red(color) + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color);
        return brightness > 127.5;
    }

    /** The text colour that reads on a background of the given colour. */
    public static int contrastColor(int color) {
        return isLight(color) ? Color.BLACK : Color.WHITE;
    }

    /** A colour that turns pressedColor while its view is pressed. */
    public static ColorStateList colorStateList(int color, int pressedColor) {
        return new ColorStateList(new int[][] {{android.R.attr.state_pressed}, {}},
                new int[] {pressedColor, color});
    }
}
