/*
 * Binds an item view model to a card and its icon, rebinding only the parts whose inputs changed.
 * setVariable() and the field-change handlers OR bits into dirtyFlags: 1 for item, 2 for
 * parentItem, 4 for text, 16 for clickHandler, 32 and 64 for item fields 17 and 2, and 128 for a
 * full pass. executeBindings() takes and clears the flags under the lock, then tests them against
 * masks such as 193 for the icon style and 163 for the card color. Item and parentItem are
 * observed as fields 0 and 1, so their property changes come back through onFieldChange().
 */
package com.mivorio.dev847738.app989449.bindings;

import android.content.res.ColorStateList;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.CardView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;

import com.mivorio.dev847738.app989449.ClickHandler;
import com.mivorio.dev847738.app989449.ColorInfo;
import com.mivorio.dev847738.app989449.ItemViewModel;
import com.mivorio.dev847738.app989449.ViewAdapters;
import com.mivorio.dev847738.app989449.generated.callback.OnClickListener;

/**
 * Binds an ItemViewModel to a card and its icon. The card's click lands in _internalCallbackOnClick.
 */
public class ItemCardBinding extends ViewDataBinding implements OnClickListener.Listener {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    public final ImageView icon;
    public final CardView card;
    private final View.OnClickListener mCallback1;
    private ItemViewModel item;
    private String text;
    private int size;
    private ClickHandler clickHandler;
    /**
     * Another ItemCardBinding, observed so that a change reported with field id 0 marks the card
     * color dirty.
     */
    private ItemCardBinding parentItem;
    // Each bit marks a variable or observed field that needs to be rebound.
    private long dirtyFlags = -1;

    static {
        sIncludes = null;
        sViewsWithIds = null;
    }

    public ItemCardBinding(DataBindingComponent bindingComponent, View root) {
        // Two fields are observed, item as local field 0 and parentItem as 1, which matches the
        // switch in onFieldChange.
        super(bindingComponent, root, 2);
        // No id map is passed, so the array has only the two slots read below: 0 for the card and
        // 1 for the icon.
        Object[] objects = mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds);
        this.icon = (ImageView) objects[1];
        this.icon.setTag(null);
        this.card = (CardView) objects[0];
        this.card.setTag(null);
        setRootTag(root);
        // Created before invalidateAll(), so the first pass, which runs under bit 128, attaches a
        // non-null listener.
        this.mCallback1 = new OnClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public final void invalidateAll() {
        synchronized (this) {
            // Bit 128 alone is enough because every mask in executeBindings() includes it, so
            // every view is reapplied.
            this.dirtyFlags = 128;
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
            // Registers the new item as observed field 0, so its property changes reach
            // onChangeItem(). Example: passing a new item sets bit 1, which hits masks 193 and
            // 163, so the icon style and the card color are redone but the transition name (mask
            // 132) is not.
            updateRegistration(0, this.item);
            synchronized (this) {
                this.dirtyFlags |= 1;
            }
            notifyPropertyChanged(8);
            super.requestRebind();
        } else if (35 == variableId) {
            updateRegistration(1, (ItemCardBinding) variable);
            this.parentItem = (ItemCardBinding) variable;
            synchronized (this) {
                this.dirtyFlags |= 2;
            }
            notifyPropertyChanged(35);
            super.requestRebind();
        } else if (11 == variableId) {
            this.text = (String) variable;
            synchronized (this) {
                this.dirtyFlags |= 4;
            }
            notifyPropertyChanged(11);
            super.requestRebind();
        } else if (14 == variableId) {
            // No dirty bit is set for size. executeBindings() takes the icon size from item, not
            // from this field.
            this.size = (Integer) variable;
        } else if (48 == variableId) {
            this.clickHandler = (ClickHandler) variable;
            synchronized (this) {
                // Bit 16 appears in no mask in executeBindings(), because the handler is read
                // only when a click happens.
                this.dirtyFlags |= 16;
            }
            notifyPropertyChanged(48);
            super.requestRebind();
        } else {
            // Ids other than 8, 35, 11, 14 and 48 return false.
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
        // Field id 0 marks the whole item dirty (bit 1). Ids 17 and 2 mark only the card color
        // (bit 32, in mask 163) or only the icon style (bit 64, in mask 193). Any other id returns
        // false and schedules nothing.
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
        } else {
            return false;
        }
    }

    private boolean onChangeParentItem(int fieldId) {
        // Only field id 0 counts, and its bit 2 falls in mask 163 alone, so it reaches just the
        // card color.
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
            // The flags are copied and cleared under the lock, so a bit set while the views are
            // being updated survives for the next pass.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        ItemViewModel itemViewModel = this.item;
        ItemCardBinding itemCardBinding = this.parentItem;
        ItemViewModel.Icon.Style style = null;
        String str = this.text;
        ColorInfo colorInfo = null;
        ColorStateList colorStateList = null;
        // 227 is the union of masks 193 and 163, so the model is not read when neither the icon
        // nor the card color needs work.
        if ((227 & dirtyFlags) != 0) {
            android.support.v7.graphics.Palette palette;
            if ((193 & dirtyFlags) != 0) {
                int size = 0;
                if (itemViewModel != null) {
                    style = itemViewModel.style();
                    size = itemViewModel.size;
                }
                if (style != null) {
                    // item.size is written into the style object that item.style() returned. With
                    // a null item the style stays null and applyStyle() receives null.
                    style.size = size;
                }
            }
            if ((163 & dirtyFlags) != 0) {
                if (itemViewModel != null) {
                    palette = itemViewModel.palette();
                } else {
                    palette = null;
                }
                if (itemViewModel != null) {
                    // tintFor() receives the item's palette; colorInfo stays null when there is no
                    // item.
                    colorInfo = itemViewModel.tintFor(palette);
                }
            }
        }
        if ((163 & dirtyFlags) != 0) {
            if (itemViewModel != null) {
                // parentItem is passed as well, so a change on the parent binding recolors this
                // card. With no item the list stays null, and null is passed to
                // setCardBackgroundColor().
                colorStateList = itemViewModel.computeCardColor(colorInfo, this.card, itemCardBinding);
            }
        }
        if ((132 & dirtyFlags) != 0) {
            ViewAdapters.setTransitionName(this.icon, str);
        }
        if ((193 & dirtyFlags) != 0) {
            ItemViewModel.applyStyle(this.icon, style);
        }
        if ((128 & dirtyFlags) != 0) {
            // Set only on a full pass, because the listener does not change after construction.
            this.card.setOnClickListener(this.mCallback1);
        }
        if ((163 & dirtyFlags) != 0) {
            this.card.setCardBackgroundColor(colorStateList);
        }
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId, View view) {
        // The item and handler are read at click time, so the latest values are used. A null item
        // makes the click do nothing, while a null handler is passed on as it is.
        ItemViewModel viewModel = this.item;
        ClickHandler handler = this.clickHandler;
        if (viewModel != null) {
            viewModel.onItemClick(view, handler);
        }
    }
}
