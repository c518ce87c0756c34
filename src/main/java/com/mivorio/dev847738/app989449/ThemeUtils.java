package com.mivorio.dev847738.app989449;

/** Colours and theme attributes read from the current theme. */
public final class ThemeUtils {
    private ThemeUtils() {
    }
}
