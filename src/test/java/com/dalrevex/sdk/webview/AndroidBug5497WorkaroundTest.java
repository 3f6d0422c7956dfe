/*
 * Checks that the assisted web view takes the height of the visible area while the keyboard is
 * open, and returns to its own 300 once the keyboard closes.
 */
package com.dalrevex.sdk.webview;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ViewGroup;

import com.dalrevex.sdk.KeyboardWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidBug5497WorkaroundTest {
    @Test
    public void webViewFitsVisibleAreaWhileKeyboardIsOpen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        KeyboardWebView webView = new KeyboardWebView(activity);
        activity.setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
        AndroidBug5497Workaround.assistWebView(webView);
        // Lays out with the keyboard closed first so the root's height is known; with the
        // keyboard's top at half of it, a root of 800 gives a view of 400.
        webView.setKeyboardTop(null);
        int rootHeight = webView.getRootView().getHeight();

        webView.setKeyboardTop(rootHeight / 2);
        assertEquals(rootHeight / 2, webView.getHeight());

        webView.setKeyboardTop(null);
        assertEquals(300, webView.getHeight());
    }
}
