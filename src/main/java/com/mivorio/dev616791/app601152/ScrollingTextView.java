/*
 * A TextView that always reports itself as focused, and that passes view and window focus changes
 * on to TextView only when focus is gained, so every loss of focus is ignored.
 */
package com.mivorio.dev616791.app601152;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

    public ScrollingTextView(final Context context) {
        super(context);
    }

    public ScrollingTextView(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public ScrollingTextView(final Context context, final AttributeSet attributeSet, final int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    // Always reports focus so the view keeps behaving as focused
    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(final boolean focused, final int direction, final Rect previouslyFocusedRect) {
        // A loss of view focus never reaches TextView, so TextView's own handling of losing focus
        // does not run for this view.
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(final boolean hasWindowFocus) {
        // A loss of window focus is dropped in the same way, and only gaining window focus is
        // passed on to TextView.
        if (hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
        }
    }
}
