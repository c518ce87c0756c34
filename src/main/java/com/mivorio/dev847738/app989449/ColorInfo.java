package com.mivorio.dev847738.app989449;

/** A colour an item is drawn in (0 for none), and the colour of text that reads on it. */
public class ColorInfo {
    public final int rgb;
    public int textColor;

    public ColorInfo(int rgb) {
        this.rgb = rgb;
    }

    /** Chooses the text colour against rgb; with no colour there is none either. */
    public void generateTextColors() {
        textColor = rgb == 0 ? 0 : ColorUtils.contrastColor(rgb);
    }
}
