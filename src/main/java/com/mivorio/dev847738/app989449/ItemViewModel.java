package com.mivorio.dev847738.app989449;

import android.content.Context;
import android.content.res.ColorStateList;
import android.databinding.BaseObservable;
import android.databinding.ViewDataBinding;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Date;

/**
 * An item of a bound list (bindings/ItemRowBinding, ItemCardBinding): its title, subtitle, date and
 * icon, the colours taken from the icon's palette, and where its taps go.
 */
public class ItemViewModel extends BaseObservable {

    /** Handles a long press on an item. */
    public interface LongClickHandler {
        boolean onLongClick(View view, ClickHandler handler);
    }

    public static final class Icon {
        private Icon() {
        }

        /**
         * How an icon is drawn: its size in pixels (0 keeps the laid-out size), and its mode: 0 as
         * the image is, 1 tinted (multiplied) with the tint over a backdrop of the colour.
         */
        public static final class Style {
            final int drawable;
            public int size;
            public int mode;
            public int color;
            ColorStateList tint;

            Style(int drawable) {
                this.drawable = drawable;
            }

            public Style withTint(ColorStateList tint) {
                this.tint = tint;
                return this;
            }
        }
    }

    /** The position of the item in its list. */
    public final int index;
    /** The icon's size in pixels; 0 keeps the laid-out size. */
    public int size;
    public LongClickHandler longClickHandler;
    /** The row this item is listed under, whose text colours it falls back on; null for none. */
    public ViewDataBinding parent;

    private final Context context;
    private final CharSequence title;
    private final CharSequence subtitle;
    private final Date date;
    private final int icon;
    private Palette palette;

    /** An item with these texts and icon (a drawable resource, 0 for none); date may be null. */
    public ItemViewModel(Context context, int index, CharSequence title, CharSequence subtitle,
            Date date, int icon) {
        this.context = context;
        this.index = index;
        this.title = title;
        this.subtitle = subtitle;
        this.date = date;
        this.icon = icon;
    }

    public CharSequence title() {
        return title;
    }

    public CharSequence subtitle() {
        return subtitle;
    }

    public Date date() {
        return date;
    }

    /** A new style for the item's icon, for a binding to adjust. */
    public Icon.Style style() {
        return new Icon.Style(icon);
    }

    /** The colours of the item's icon, found once; null when it has no icon. */
    public Palette palette() {
        if (palette == null && icon != 0) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), icon);
            if (bitmap != null) {
                palette = Palette.from(bitmap).generate();
            }
        }
        return palette;
    }

    /** The item's colour: the main colour of the palette, else the theme's colorPrimary. */
    public ColorInfo tintFor(Palette palette) {
        int rgb = palette != null ? palette.getDominantColor(0) : 0;
        return new ColorInfo(rgb != 0 ? rgb
                : ThemeUtils.resolveColor(context, android.support.v7.appcompat.R.attr.colorPrimary));
    }

    /** The item's colour (level 0), or a shade of it darker by a fifth at each level. */
    public ColorInfo tint(int level) {
        return new ColorInfo(shade(tintFor(palette()).rgb, level));
    }

    /** A card's colour: the item's colour, a shade darker while pressed. */
    public ColorStateList computeCardColor(ColorInfo info, CardView card, ViewDataBinding parent) {
        return ColorUtils.colorStateList(info.rgb, shade(info.rgb, 1));
    }

    /** A tap on the item goes to the handler, if there is one. */
    public void onItemClick(View view, ClickHandler handler) {
        if (handler != null) {
            handler.onClick(view, this);
        }
    }

    /** Draws the icon of a style into a view; no style clears it. */
    public static void applyStyle(ImageView view, Icon.Style style) {
        if (style == null || style.drawable == 0) {
            view.setImageDrawable(null);
            return;
        }
        Drawable drawable = ContextCompat.getDrawable(view.getContext(), style.drawable);
        if (style.mode == 1) {
            drawable = DrawableCompat.wrap(drawable.mutate());
            DrawableCompat.setTintList(drawable, style.tint);
            DrawableCompat.setTintMode(drawable, PorterDuff.Mode.MULTIPLY);
            drawable = new LayerDrawable(new Drawable[] {new ColorDrawable(style.color), drawable});
        }
        view.setImageDrawable(drawable);
        if (style.size > 0) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = style.size;
            params.height = style.size;
            view.setLayoutParams(params);
        }
    }

    private static int shade(int rgb, int level) {
        float keep = (float) Math.pow(0.8, level);
        return Color.argb(Color.alpha(rgb), Math.round(Color.red(rgb) * keep),
                Math.round(Color.green(rgb) * keep), Math.round(Color.blue(rgb) * keep));
    }
}
