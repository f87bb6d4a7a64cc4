package com.mivorio.dev616791.app601152;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Linear layout that paints scrimDrawable over the inset strips recorded by fitSystemWindows, on
 * top of its children.
 */
public class ScrimInsetsLinearLayout extends LinearLayout {

    /**
     * {@code Drawable} used to paint the scrim over the insets
     */
    private Drawable scrimDrawable;

    /**
     * {@code Rect} to hold the insets dispatched to the view
     *
     * @see #fitSystemWindows(android.graphics.Rect)
     */
    private Rect insets;

    /**
     * {@code Rect} reused to hold {@code Drawable} bounds to avoid reallocation
     *
     * @see #draw(android.graphics.Canvas)
     */
    private Rect tempBounds = new Rect();

    /**
     * Callback registered for inset notifications
     *
     * @see #setOnInsetsCallback(ScrimInsetsLinearLayout.OnInsetsCallback)
     */
    private OnInsetsCallback insetsCallback;

    /**
     * Constructs a {@code ScrimInsetsLinearLayout}
     */
    public ScrimInsetsLinearLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    /**
     * Constructs a {@code ScrimInsetsLinearLayout}
     */
    public ScrimInsetsLinearLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    /**
     * Initialize {@code ScrimInsetsLinearLayout}
     *
     * @param defStyle defStyle
     */
    private void initAttributes(final Context context, final AttributeSet attrs, final int defStyle) {
        // Uses the ScrimInsetsFrameLayout styleable, so the same attribute configures this layout;
        // index 0 is its first attribute.
        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (attributes == null) {
            return;
        }
        scrimDrawable = attributes.getDrawable(
                0
        );
        attributes.recycle();
        // Drawing stays off until insets arrive and a scrim drawable is set.
        setWillNotDraw(true);
    }

    /**
     * Draws any scrim insets using the current scrimDrawable
     *
     * @see #scrimDrawable
     */
    @Override
    public void draw(final Canvas canvas) {
        // Children are drawn first so the scrim lies over them.
        super.draw(canvas);
        final int width = getWidth();
        final int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            final int safeCount = canvas.save();
            // Offsets by the scroll amount so the strips stay on the visible edges while content
            // scrolls.
            canvas.translate(getScrollX(), getScrollY());
            // Top strip spans the full width. With width 1080 and a top inset of 63, it covers (0,
            // 0, 1080, 63).
            tempBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);
            // Bottom strip, e.g. height 1920 and bottom inset 126 give (0, 1794, 1080, 1920). The
            // side strips below span only between these two, so the corners are not painted twice.
            tempBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);
            // Cover all of the left layout inset
            tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);
            // Cover all of the right layout inset
            tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);
            // Undoes the translate so later drawing is not offset.
            canvas.restoreToCount(safeCount);
        }
    }

    /**
     * Captures the insets dispatched to this layout and enables drawing if a scrim drawable is set
     */
    @Override
    protected boolean fitSystemWindows(final Rect insets) {
        // Copied so later changes to the caller's Rect do not alter the stored insets.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets, so children do not receive them.
        return true;
    }

    /**
     * Sets the scrimDrawable's callback to this layout view
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Lets the drawable ask this view to redraw while attached; cleared on detach so it
            // stops calling back into the detached view.
            scrimDrawable.setCallback(this);
        }
    }

    /**
     * Removes the scrimDrawable's callback to this layout view
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    /**
     * Sets the callback for inset notifications
     */
    public void setOnInsetsCallback(final OnInsetsCallback callback) {
        this.insetsCallback = callback;
    }

    /**
     * Simple callback to notify when Insets get passed to {@code ScrimInsetsLinearLayout}.
     */
    public interface OnInsetsCallback {
    }
}
