package com.mivorio.dev847738.app989449;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that keeps a marquee scrolling without real focus. Focus losses are not passed on, and
 * it always reports itself focused, which TextView requires before it runs a marquee.
 */
public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context) {
        super(context);
    }

    /*
        Only pass on gaining focus, so scrolling is not stopped.
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        if(focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    /*
        Only pass on gaining window focus, so scrolling is not stopped.
    */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if(hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
        }
    }

    /*
        Always report focus so the text keeps scrolling.
     */
     @Override
   public boolean isFocused() {
       return true;
   }
}
