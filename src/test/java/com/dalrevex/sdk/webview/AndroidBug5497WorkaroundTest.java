package com.dalrevex.sdk.webview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidBug5497WorkaroundTest {
    /**
     * Plays the device's part: it takes the size and frame its parent gives, as a device's web
     * view does (Robolectric's has no renderer, so it measures 0 and keeps no frame), and while
     * the soft keyboard is open, the window's visible area ends at keyboardTop.
     */
    private static class KeyboardWebView extends WebView {
        Integer keyboardTop;

        KeyboardWebView(Context context) {
            super(context);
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

    private static void layout(KeyboardWebView webView, Integer keyboardTop) {
        webView.keyboardTop = keyboardTop;
        webView.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void webViewFitsVisibleAreaWhileKeyboardIsOpen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        KeyboardWebView webView = new KeyboardWebView(activity);
        activity.setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
        AndroidBug5497Workaround.assistWebView(webView);
        layout(webView, null);
        int rootHeight = webView.getRootView().getHeight();

        layout(webView, rootHeight / 2);
        assertEquals(rootHeight / 2, webView.getHeight());

        layout(webView, null);
        assertEquals(300, webView.getHeight());
    }
}
