/*
 * Draws a scrim drawable over a RelativeLayout's children, covering the edge strips that the
 * system window insets reserve. It reads its drawable from the ScrimInsetsFrameLayout styleable
 * and begins with drawing disabled. When fitSystemWindows delivers insets, it copies them, enables
 * drawing only if a drawable was set, and posts a redraw. draw paints four strips, and the attach
 * and detach hooks set and clear the drawable's callback.
 */
package com.mivorio.dev847738.app989449;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/** Layout that draws a scrim drawable over the areas covered by the system window insets */
public class ScrimInsetsRelativeLayout  extends RelativeLayout {
    private Drawable scrimDrawable;
    private InsetsCallback insetsCallback;
    private Rect insets;
    private Rect scrimBounds = new Rect();

    public ScrimInsetsRelativeLayout(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        initAttributes(context, attributeSet, 0);
    }

    public ScrimInsetsRelativeLayout(final Context context, final AttributeSet attributeSet, final int index) {
        super(context, attributeSet, index);
        initAttributes(context, attributeSet, index);
    }

    private void initAttributes(final Context context,
                                final AttributeSet attributeSet,
                                final int defStyle){
        // The drawable is the first attribute, index 0, of the ScrimInsetsFrameLayout styleable,
        // which is shared with the other two scrim layouts.
        TypedArray attributes = context.obtainStyledAttributes(
                attributeSet,
                R.styleable.ScrimInsetsFrameLayout,
                defStyle,
                0);
        if(attributes == null){
            return;
        }
        scrimDrawable = attributes.getDrawable(0);
        attributes.recycle();
        setWillNotDraw(true);
    }

    @Override
    protected boolean fitSystemWindows(final Rect insets) {
        // The insets are copied because the caller's Rect may be reused.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // By returning true the insets are consumed rather than dispatched to the children.
        return true;
    }

    @Override
    public void draw(final Canvas canvas) {
        super.draw(canvas);
        final int width = getWidth();
        final int height = getHeight();
        if((insets != null) && (scrimDrawable != null)) {
            final int savedCount = canvas.save();
            canvas.translate(getScrollX(), getScrollY());

            // Example: a 1080x1920 view with insets top 63 and bottom 126 gets a top strip of
            // (0,0,1080,63) and a bottom strip of (0,1794,1080,1920).
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // The side strips stop short of the top and bottom strips so no area is painted twice.
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(savedCount);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Lets the drawable's invalidations reach this view while it is attached; the callback is
        // cleared again on detach.
        if(scrimDrawable != null) {
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(final InsetsCallback insetsCallback){
        this.insetsCallback = insetsCallback;
    }

    public static interface InsetsCallback{
    }
}
