package com.dalrevex.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.os.Looper;
import android.webkit.WebView;

/**
 * Plays the device's part: it takes the size and frame its parent gives, as a device's web
 * view does (Robolectric's has no renderer, so it measures 0 and keeps no frame), and while
 * the soft keyboard is open, the window's visible area ends at the keyboard's top.
 */
public class KeyboardWebView extends WebView {
    private Integer keyboardTop;

    public KeyboardWebView(Context context) {
        super(context);
    }

    /** Opens the soft keyboard with its top at keyboardTop (null closes it) and lays out again. */
    public void setKeyboardTop(Integer keyboardTop) {
        this.keyboardTop = keyboardTop;
        requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
    }

    @Override
    protected boolean setFrame(int left, int top, int right, int bottom) {
        boolean changed = mLeft != left || mTop != top || mRight != right || mBottom != bottom;
        mLeft = left;
        mTop = top;
        mRight = right;
        mBottom = bottom;
        return changed;
    }

    @Override
    public void getWindowVisibleDisplayFrame(Rect outRect) {
        super.getWindowVisibleDisplayFrame(outRect);
        if (keyboardTop != null) {
            outRect.bottom = keyboardTop;
        }
    }
}
