/*
 * Draws a drawable over the edge strips covered by the system window insets, such as behind the
 * status and navigation bars, on top of a FrameLayout's children. The constructors read the
 * drawable from styled attributes and turn view drawing off. fitSystemWindows then stores the
 * insets, turns drawing back on only if a drawable exists, and schedules a redraw. draw paints the
 * four strips after the children, and the attach and detach hooks connect the drawable's callback
 * to this view.
 */
package com.mivorio.dev847738.app989449;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** Layout that draws a scrim drawable over the areas covered by the system window insets */
public class ScrimInsetsFrameLayout extends FrameLayout {

    private Drawable scrimDrawable;
    private InsetsCallback insetsCallback;
    private Rect insets;
    private Rect scrimBounds = new Rect();

    public ScrimInsetsFrameLayout(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        initAttributes(context, attributeSet, 0);
    }

    public ScrimInsetsFrameLayout(final Context context, final AttributeSet attributeSet, final int index) {
        super(context, attributeSet, index);
        initAttributes(context, attributeSet, index);
    }

    private void initAttributes(final Context context,
                                final AttributeSet attributeSet,
                                final int defStyle){
        // Index 0 is the first attribute in the ScrimInsetsFrameLayout styleable; the array is
        // recycled once the drawable has been read.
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
        // Drawing stays off until insets arrive, because there is nothing to paint before then.
        setWillNotDraw(true);
    }

    @Override
    protected boolean fitSystemWindows(final Rect insets) {
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true marks the insets as consumed, so they are not passed on to the children.
        return true;
    }

    @Override
    public void draw(final Canvas canvas) {
        super.draw(canvas);
        final int width = getWidth();
        final int height = getHeight();
        if((insets != null) && (scrimDrawable != null)) {
            final int savedCount = canvas.save();
            // Shifting by the scroll offset keeps the strips fixed to the visible area when the
            // view's content is scrolled.
            canvas.translate(getScrollX(), getScrollY());

                scrimBounds.set(0, 0, width, insets.top);
                scrimDrawable.setBounds(scrimBounds);
                scrimDrawable.draw(canvas);

                scrimBounds.set(0, height - insets.bottom, width, height);
                scrimDrawable.setBounds(scrimBounds);
                scrimDrawable.draw(canvas);

                // The side strips span only from insets.top to height - insets.bottom so they
                // don't overlap the top and bottom strips; for a 1080x1920 view with insets top
                // 63, bottom 126 and left 0, this strip is (0,63,0,1794), which is empty.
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
        if(scrimDrawable != null) {
            // With the callback set, invalidations from the drawable, such as animation frames,
            // redraw this view.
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
