package com.mivorio.dev847738.app989449;

import android.content.Context;
import android.util.TypedValue;

/** Density-independent sizes in pixels for the screen's density. */
public final class DimenUtils {
    private DimenUtils() {
    }

    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    /** dpToPx cut to whole pixels, as an offset is. */
    public static int dpToPxOffset(Context context, float dp) {
        return (int) dpToPx(context, dp);
    }
}
