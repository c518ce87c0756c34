/*
 * Wraps an inflated drawer layout, exposes its views as final fields, and reruns the bindings of
 * its two stub layouts once those stubs have been inflated. The constructor maps the view tree
 * into ten slots, casts each slot to its field, and ends with invalidateAll(), so a first pass is
 * scheduled straight away. executeBindings() clears the dirty flag and then forwards to each
 * stub's binding, but only if that stub has already produced one.
 */
package com.mivorio.dev847738.app989449.bindings;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.ViewStubProxy;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.Space;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mivorio.dev847738.app989449.R;

/**
 * Holds the views of a drawer layout that has no variables, so its only state is the single dirty
 * bit used by invalidateAll(), hasPendingBindings() and executeBindings().
 */
public final class DrawerHomeBinding extends ViewDataBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    public final ViewStubProxy bannerStub;
    public final ImageView backgroundImage;
    public final FrameLayout bannerAdContainer;
    public final View bannerDivider;
    public final View bannerScrim;
    public final Space bannerScrimStart;
    public final LinearLayout contentAdLayout;
    public final DrawerLayout drawerLayout;
    public final CoordinatorLayout coordinatorLayout;
    public final ViewStubProxy musicControlsStub;
    /**
     * Starts with every bit set, so hasPendingBindings() reports pending work until the first
     * executeBindings() clears it.
     */
    private long dirtyFlags = -1;

    static {
        sIncludes = null;
        // View ids mapped to their slot in the bound views array.
        sViewsWithIds = new SparseIntArray();
        // Slots 0 and 1 are not listed here; the constructor fills them with the drawer and
        // coordinator layouts. Changing a slot number here changes which cast below reads that
        // view.
        sViewsWithIds.put(R.id.background_image, 2);
        sViewsWithIds.put(R.id.app_bar, 3);
        sViewsWithIds.put(R.id.music_controls, 4);
        sViewsWithIds.put(R.id.bannerScrimStart, 5);
        sViewsWithIds.put(R.id.bannerScrim, 6);
        sViewsWithIds.put(R.id.bannerDivider, 7);
        sViewsWithIds.put(R.id.bannerAdStaticContainer, 8);
        sViewsWithIds.put(R.id.contentAdLayout, 9);
    }

    public DrawerHomeBinding(DataBindingComponent bindingComponent, View root) {
        // No fields are observed, which is why onFieldChange() has nothing to dispatch.
        super(bindingComponent, root, 0);
        Object[] objects = mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds);
        // Slot 3 holds the view with id app_bar, which must be a ViewStub for this cast to
        // succeed.
        this.bannerStub = new ViewStubProxy((ViewStub) objects[3]);
        this.bannerStub.setContainingBinding(this);
        this.backgroundImage = (ImageView) objects[2];
        this.bannerAdContainer = (FrameLayout) objects[8];
        this.bannerDivider = (View) objects[7];
        this.bannerScrim = (View) objects[6];
        this.bannerScrimStart = (Space) objects[5];
        this.contentAdLayout = (LinearLayout) objects[9];
        this.drawerLayout = (DrawerLayout) objects[0];
        this.drawerLayout.setTag(null);
        this.coordinatorLayout = (CoordinatorLayout) objects[1];
        this.coordinatorLayout.setTag(null);
        this.musicControlsStub = new ViewStubProxy((ViewStub) objects[4]);
        this.musicControlsStub.setContainingBinding(this);
        setRootTag(root);
        // Called last, after every field is assigned, because it schedules a pass that reads the
        // stub fields.
        invalidateAll();
    }

    @Override
    public final void invalidateAll() {
        synchronized (this) {
            // Bit 1 is the only flag this binding uses, so hasPendingBindings() and
            // executeBindings() test or clear the value as
            // a whole.
            this.dirtyFlags = 1;
        }
        requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            // Only this binding's own flag is checked; a stub binding's pending state is not
            // consulted.
            if (this.dirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }

    @Override
    public final boolean setVariable(int variableId, Object variable) {
        // Stores nothing and returns true for every id.
        return true;
    }

    @Override
    protected final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected final void executeBindings() {
        synchronized (this) {
            // Cleared before the stubs run, so an invalidateAll() that arrives during the pass
            // sets the flag again and is not lost.
            this.dirtyFlags = 0;
        }
        // getBinding() is null until the stub has inflated, so before that point a pass does
        // nothing beyond clearing the flag.
        if (this.bannerStub.getBinding() != null) {
            executeBindingsOn(this.bannerStub.getBinding());
        }
        if (this.musicControlsStub.getBinding() != null) {
            executeBindingsOn(this.musicControlsStub.getBinding());
        }
    }
}
