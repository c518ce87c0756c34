/*
 * Draws a scrim drawable on top of a LinearLayout's children, over the strips along the edges that
 * the system window insets cover. The drawable comes from the same styleable that
 * ScrimInsetsFrameLayout uses, so the same XML attribute applies. Drawing starts out disabled;
 * fitSystemWindows stores the insets, enables drawing when a drawable is present and requests a
 * redraw. draw then paints the top, bottom, left and right strips.
 */
package com.mivorio.dev847738.app989449;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** Layout that draws a scrim drawable over the areas covered by the system window insets */
public class ScrimInsetsLinearLayout  extends LinearLayout {
    private Drawable scrimDrawable;
    private InsetsCallback insetsCallback;
    private Rect insets;
    private Rect scrimBounds = new Rect();

    public ScrimInsetsLinearLayout(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        initAttributes(context, attributeSet, 0);
    }

    public ScrimInsetsLinearLayout(final Context context, final AttributeSet attributeSet, final int index) {
        super(context, attributeSet, index);
        initAttributes(context, attributeSet, index);
    }

    private void initAttributes(final Context context,
                                final AttributeSet attributeSet,
                                final int defStyle){
        // Reads attribute index 0, the first entry of the shared ScrimInsetsFrameLayout styleable.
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
        // Nothing is drawn until fitSystemWindows supplies the insets.
        setWillNotDraw(true);
    }

    @Override
    protected boolean fitSystemWindows(final Rect insets) {
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // True consumes the insets, so child views are not given them.
        return true;
    }

    @Override
    public void draw(final Canvas canvas) {
        super.draw(canvas);
        final int width = getWidth();
        final int height = getHeight();
        if((insets != null) && (scrimDrawable != null)) {
            final int savedCount = canvas.save();
            // Translating by the scroll offset pins the strips to the visible edges.
            canvas.translate(getScrollX(), getScrollY());

            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Left and right strips run between the top and bottom strips, so each corner is
            // painted only once; with a translucent scrim an overlap would make the corners
            // darker.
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
            // Ties the drawable's invalidation requests to this view while it is attached;
            // detaching removes the link.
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
