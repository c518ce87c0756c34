/*
 * Binds an item view model to a row card, redrawing each view only when one of its inputs has
 * changed. Inputs set through setVariable(), and item field changes reported to onChangeItem(),
 * each OR a bit into dirtyFlags, with 16384 standing for a full pass. executeBindings() takes and
 * clears the flags under the lock, computes each value whose mask is hit, and then applies each
 * value under that same mask, so the default 0 or null chosen for an unhit mask is never written
 * to a view. Clicks and long clicks are forwarded to the current item together with clickHandler.
 */
package com.mivorio.dev847738.app989449.bindings;

import android.content.Context;
import android.content.res.ColorStateList;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.CardView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivorio.dev847738.app989449.ClickHandler;
import com.mivorio.dev847738.app989449.ColorInfo;
import com.mivorio.dev847738.app989449.ColorUtils;
import com.mivorio.dev847738.app989449.DateParser;
import com.mivorio.dev847738.app989449.DimenUtils;
import com.mivorio.dev847738.app989449.ItemViewModel;
import com.mivorio.dev847738.app989449.ThemeUtils;
import com.mivorio.dev847738.app989449.ViewAdapters;
import com.mivorio.dev847738.app989449.generated.callback.OnClickListener;
import com.mivorio.dev847738.app989449.generated.callback.OnLongClickListener;

import java.util.Date;

/**
 * Binds an ItemViewModel to a row card with icon, divider, title, subtitle and time views. The
 * click target is _internalCallbackOnClick and the long-click target _internalCallbackOnLongClick.
 */
public final class ItemRowBinding extends ViewDataBinding implements OnClickListener.Listener, OnLongClickListener.Listener {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    public final TextView titleView;
    public final TextView subtitleView;
    public final ImageView iconView;
    public final CardView cardView;
    public final View divider;
    public final TextView timeView;
    private final View.OnLongClickListener mCallback4;
    private final View.OnClickListener mCallback3;
    private ItemViewModel item;
    private String subtitle;
    private int size;
    private ClickHandler clickHandler;
    /**
     * Another ItemRowBinding, observed as field 1; it feeds the card color and serves as the
     * fallback source for the text color.
     */
    private ItemRowBinding parentItem;
    // Each bit marks a variable or observed field that needs to be rebound.
    private long dirtyFlags = -1;

    static {
        sIncludes = null;
        sViewsWithIds = null;
    }

    public ItemRowBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 2);
        // Six slots: 0 card, 1 icon, 2 divider, 3 time, 4 title, 5 subtitle.
        Object[] objects = mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds);
        this.titleView = (TextView) objects[4];
        this.titleView.setTag(null);
        this.subtitleView = (TextView) objects[5];
        this.subtitleView.setTag(null);
        this.iconView = (ImageView) objects[1];
        this.iconView.setTag(null);
        this.cardView = (CardView) objects[0];
        this.cardView.setTag(null);
        this.divider = (View) objects[2];
        this.divider.setTag(null);
        this.timeView = (TextView) objects[3];
        this.timeView.setTag(null);
        setRootTag(root);
        this.mCallback4 = new OnLongClickListener(this, 4);
        this.mCallback3 = new OnClickListener(this, 3);
        // Runs after both callbacks exist, because the first full pass attaches them to the card.
        invalidateAll();
    }

    @Override
    public final void invalidateAll() {
        synchronized (this) {
            // Bit 16384 alone is enough because every mask in executeBindings() includes it, so a
            // full pass reapplies every view.
            this.dirtyFlags = 16384;
        }
        requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            if (this.dirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }

    @Override
    public final boolean setVariable(int variableId, Object variable) {
        boolean z = false;
        if (8 == variableId) {
            this.item = (ItemViewModel) variable;
            // Registers the item as observed field 0, so its property changes reach
            // onChangeItem().
            updateRegistration(0, this.item);
            synchronized (this) {
                this.dirtyFlags |= 1;
            }
            notifyPropertyChanged(8);
            super.requestRebind();
        } else if (35 == variableId) {
            updateRegistration(1, (ItemRowBinding) variable);
            this.parentItem = (ItemRowBinding) variable;
            synchronized (this) {
                this.dirtyFlags |= 2;
            }
            notifyPropertyChanged(35);
            super.requestRebind();
        } else if (11 == variableId) {
            // This string feeds only the transition names of the icon and the divider (mask
            // 16388); the subtitle text comes from item.subtitle().
            this.subtitle = (String) variable;
            synchronized (this) {
                this.dirtyFlags |= 4;
            }
            notifyPropertyChanged(11);
            super.requestRebind();
        } else if (14 == variableId) {
            // No dirty bit is set for size. executeBindings() reads item.size instead.
            this.size = (Integer) variable;
        } else if (48 == variableId) {
            // Bit 16 is in no mask in executeBindings(), because the handler is read at click time.
            this.clickHandler = (ClickHandler) variable;
            synchronized (this) {
                this.dirtyFlags |= 16;
            }
            notifyPropertyChanged(48);
            super.requestRebind();
        } else {
            // Any id other than the five handled here returns false.
            return z;
        }
        return true;
    }

    @Override
    protected final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                return onChangeItem(fieldId);
            case 1:
                return onChangeParentItem(fieldId);
            default:
                return false;
        }
    }

    private boolean onChangeItem(int fieldId) {
        // Each item field id maps to one bit: 17 to 32 (card color), 2 to 64 (icon style), 54 to
        // 128 (icon background), 27 to 256 (title), 37 to 512 (time visibility), 3 to 1024 (time
        // text), 51 to 2048 (text color), 10 to 4096 (subtitle visibility) and 22 to 8192
        // (subtitle text). Id 0 sets bit 1, which is in every mask that reads the item, so all of
        // those values are recomputed.
        if (fieldId == 0) {
            synchronized (this) {
                this.dirtyFlags |= 1;
            }
            return true;
        } else if (fieldId == 17) {
            synchronized (this) {
                this.dirtyFlags |= 32;
            }
            return true;
        } else if (fieldId == 2) {
            synchronized (this) {
                this.dirtyFlags |= 64;
            }
            return true;
        } else if (fieldId == 54) {
            synchronized (this) {
                this.dirtyFlags |= 128;
            }
            return true;
        } else if (fieldId == 27) {
            synchronized (this) {
                this.dirtyFlags |= 256;
            }
            return true;
        } else if (fieldId == 37) {
            synchronized (this) {
                this.dirtyFlags |= 512;
            }
            return true;
        } else if (fieldId == 3) {
            synchronized (this) {
                this.dirtyFlags |= 1024;
            }
            return true;
        } else if (fieldId == 51) {
            synchronized (this) {
                this.dirtyFlags |= 2048;
            }
            return true;
        } else if (fieldId == 10) {
            synchronized (this) {
                this.dirtyFlags |= 4096;
            }
            return true;
        } else if (fieldId != 22) {
            return false;
        } else {
            synchronized (this) {
                this.dirtyFlags |= 8192;
            }
            return true;
        }
    }

    private boolean onChangeParentItem(int fieldId) {
        // Bit 2 is in masks 18435 and 16419, so a change on the parent binding redoes only the
        // text color and the card color.
        if (fieldId == 0) {
            synchronized (this) {
                this.dirtyFlags |= 2;
            }
            return true;
        }
        return false;
    }

    @Override
    protected final void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            // The flags are copied and cleared in one locked step, so a bit set during the pass is
            // kept for the next pass.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        ItemViewModel itemViewModel = this.item;
        ItemRowBinding itemRowBinding = this.parentItem;
        String str = this.subtitle;
        int subtitleVisibility;
        ItemViewModel.Icon.Style style;
        ColorInfo textColorInfo;
        ColorInfo cardColorInfo;
        CharSequence titleText;
        int timeVisibility;
        String dateText;
        ColorInfo iconBackgroundInfo;
        CharSequence subtitleText;
        // 32739 covers every bit from 1 to 16384 except 4 and 16, so a pass caused only by the
        // transition-name string or the click handler skips all model reads. Example: item field 3
        // changes, so dirtyFlags is 1024; both 32739 & 1024 and 17409 & 1024 are non-zero, so only
        // dateText is computed, and only the time text is set below.
        if ((32739 & dirtyFlags) != 0) {
            // Mask 16513 holds bit 128 from field 54; the rgb of this info later decides the icon
            // background.
            iconBackgroundInfo = (16513 & dirtyFlags) != 0 && itemViewModel != null ? itemViewModel.tint(1) : null;
            Date date;
            if ((17409 & dirtyFlags) != 0 && itemViewModel != null && (date = itemViewModel.date()) != null) {
                // The date is formatted against the clock at bind time, so the text only changes
                // on a later pass that hits mask 17409.
                dateText = DateParser.formatRelative(date, new Date());
            } else {
                dateText = null;
            }
            long subtitleFlags = 20481 & dirtyFlags;
            if (subtitleFlags != 0) {
                CharSequence subtitleValue;
                // A null item, a null subtitle or a subtitle whose string is empty all count as no
                // subtitle, which gives visibility 8 (View.GONE) instead of 0 (View.VISIBLE).
                boolean hasSubtitle = itemViewModel != null && (subtitleValue = itemViewModel.subtitle()) != null && !"".equals(subtitleValue.toString());
                if (subtitleFlags != 0) {
                    if (hasSubtitle) {
                        dirtyFlags |= 262144;
                    } else {
                        dirtyFlags |= 131072;
                    }
                }
                subtitleVisibility = hasSubtitle ? 0 : 8;
            } else {
                subtitleVisibility = 0;
            }
            long dateFlags = 16897 & dirtyFlags;
            if (dateFlags != 0) {
                boolean hasDate = itemViewModel != null && itemViewModel.date() != null;
                if (dateFlags != 0) {
                    if (hasDate) {
                        dirtyFlags |= 65536;
                    } else {
                        dirtyFlags |= 32768;
                    }
                }
                // The time view is hidden whenever the item has no date, under mask 16897 (field
                // 37).
                timeVisibility = hasDate ? 0 : 8;
            } else {
                timeVisibility = 0;
            }
            if ((16641 & dirtyFlags) != 0 && itemViewModel != null) {
                titleText = itemViewModel.title();
            } else {
                titleText = null;
            }
            // subtitle() is read again here, under its own mask 24577 (bit 8192, field 22).
            subtitleText = (24577 & dirtyFlags) != 0 && itemViewModel != null ? itemViewModel.subtitle() : null;
            if ((16449 & dirtyFlags) != 0) {
                int size;
                ItemViewModel.Icon.Style iconStyle;
                if (itemViewModel != null) {
                    iconStyle = itemViewModel.style();
                    // item.size is both written into iconStyle.color and tested with
                    // ColorUtils.isLight() to choose between -1 and -16777216 as the base of the
                    // contrast color.
                    size = itemViewModel.size;
                } else {
                    iconStyle = null;
                    size = 0;
                }
                if (iconStyle != null) {
                    // The style object returned by item.style() is changed in place before
                    // withTint() derives the final style from it.
                    iconStyle.mode = 1;
                }
                ColorStateList tint;
                if (itemViewModel != null) {
                    Context context = getRoot().getContext();
                    int contrastColor = ColorUtils.contrastColor(ColorUtils.isLight(size) ? -1 : -16777216);
                    // A tint is built only when there is an item, using the root view's context to
                    // resolve the theme color.
                    tint = ColorUtils.colorStateList(contrastColor, ThemeUtils.resolveColor(context, contrastColor));
                } else {
                    tint = null;
                }
                if (iconStyle != null) {
                    iconStyle.color = size;
                }
                if (iconStyle != null) {
                    style = iconStyle.withTint(tint);
                } else {
                    style = null;
                }
            } else {
                style = null;
            }
            if ((18435 & dirtyFlags) != 0 && itemViewModel != null) {
                // tint(0) feeds the text color, while tint(1) above feeds the icon background.
                textColorInfo = itemViewModel.tint(0);
            } else {
                textColorInfo = null;
            }
            if ((16419 & dirtyFlags) != 0) {
                // The item's palette goes into tintFor(), and the result goes into
                // computeCardColor() below, together with the card view and the parent binding.
                android.support.v7.graphics.Palette palette = itemViewModel != null ? itemViewModel.palette() : null;
                if (itemViewModel != null) {
                    cardColorInfo = itemViewModel.tintFor(palette);
                } else {
                    cardColorInfo = null;
                }
            } else {
                cardColorInfo = null;
            }
        } else {
            timeVisibility = 0;
            subtitleText = null;
            iconBackgroundInfo = null;
            subtitleVisibility = 0;
            dateText = null;
            style = null;
            textColorInfo = null;
            cardColorInfo = null;
            titleText = null;
        }
        ColorStateList textColor;
        ColorStateList cardColor;
        // 18467 joins the card color mask 16419 with the text color mask 18435.
        if ((18467 & dirtyFlags) != 0) {
            if ((16419 & dirtyFlags) != 0 && itemViewModel != null) {
                cardColor = itemViewModel.computeCardColor(cardColorInfo, this.cardView, itemRowBinding);
            } else {
                cardColor = null;
            }
            if ((18435 & dirtyFlags) != 0 && itemViewModel != null) {
                TextView subtitleView = this.subtitleView;
                Context context = subtitleView != null ? subtitleView.getContext() : null;
                int bodyTextColor;
                if (textColorInfo != null) {
                    // The info's colors are generated before textColor is read; without any info
                    // the base color is 0.
                    textColorInfo.generateTextColors();
                    bodyTextColor = textColorInfo.textColor;
                } else {
                    bodyTextColor = 0;
                }
                // The last argument is 0.3f when the info's rgb counts as light, and 0.26f
                // otherwise.
                textColor = ThemeUtils.tintedTextColor(context, bodyTextColor, textColorInfo != null && ColorUtils.isLight(textColorInfo.rgb) ? 0.3f : 0.26f);
                // When no tinted color results, the color comes from the parent binding if one is
                // set, and otherwise from item.parent.
                if (textColor == null) {
                    if (itemRowBinding != null) {
                        textColor = ThemeUtils.textColorFor(subtitleView, itemRowBinding);
                    } else {
                        textColor = ThemeUtils.textColorFor(subtitleView, itemViewModel.parent);
                    }
                }
            } else {
                textColor = null;
            }
        } else {
            textColor = null;
            cardColor = null;
        }
        if ((16897 & dirtyFlags) != 0) {
            this.timeView.setVisibility(timeVisibility);
        }
        if ((17409 & dirtyFlags) != 0) {
            TextViewBindingAdapter.setText(this.timeView, dateText);
        }
        if ((16384 & dirtyFlags) != 0) {
            // Sizes and listeners do not depend on the model, so they are applied only on a full
            // pass.
            ViewAdapters.setDimension(this.titleView, DimenUtils.dpToPx(getRoot().getContext(), 16.0f));
            ViewAdapters.setDimension(this.subtitleView, DimenUtils.dpToPxOffset(getRoot().getContext(), 16.0f));
            this.cardView.setOnClickListener(this.mCallback3);
            this.cardView.setOnLongClickListener(this.mCallback4);
            ViewAdapters.setDimension(this.timeView, DimenUtils.dpToPx(getRoot().getContext(), 12.0f));
        }
        if ((18435 & dirtyFlags) != 0) {
            TextView subtitleView = this.subtitleView;
            // The view keeps its current color when no color was produced.
            if (subtitleView != null && textColor != null) {
                subtitleView.setTextColor(textColor);
            }
        }
        if ((20481 & dirtyFlags) != 0) {
            this.subtitleView.setVisibility(subtitleVisibility);
        }
        if ((24577 & dirtyFlags) != 0) {
            TextViewBindingAdapter.setText(this.subtitleView, subtitleText);
        }
        if ((16388 & dirtyFlags) != 0) {
            ViewAdapters.setTransitionName(this.iconView, str);
            ViewAdapters.setTransitionName(this.divider, str);
        }
        if ((16449 & dirtyFlags) != 0) {
            ItemViewModel.applyStyle(this.iconView, style);
        }
        if ((16513 & dirtyFlags) != 0) {
            ImageView imageView = this.iconView;
            // An rgb of 0 is treated as no color, and the background is cleared.
            if (iconBackgroundInfo != null && iconBackgroundInfo.rgb != 0) {
                ViewAdapters.setBackground(imageView, new ColorDrawable(iconBackgroundInfo.rgb));
            } else {
                ViewAdapters.setBackground(imageView, (Drawable) null);
            }
        }
        if ((16419 & dirtyFlags) != 0) {
            this.cardView.setCardBackgroundColor(cardColor);
        }
        if ((16641 & dirtyFlags) != 0) {
            TextViewBindingAdapter.setText(this.titleView, titleText);
        }
    }

    @Override
    public final boolean _internalCallbackOnLongClick(int sourceId, View view) {
        ItemViewModel viewModel = this.item;
        ClickHandler handler = this.clickHandler;
        // Returns true, consuming the long click, only when an item with a long-click handler
        // exists and that handler returns true; in every other case it returns false.
        return (viewModel != null) && viewModel.longClickHandler != null && viewModel.longClickHandler.onLongClick(view, handler);
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId, View view) {
        // sourceId is ignored, and a null item makes the click do nothing.
        ItemViewModel viewModel = this.item;
        ClickHandler handler = this.clickHandler;
        if (viewModel != null) {
            viewModel.onItemClick(view, handler);
        }
    }
}
