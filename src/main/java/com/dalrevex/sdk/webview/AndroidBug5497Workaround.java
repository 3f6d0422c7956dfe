/*
 * Keeps a WebView's height matched to the visible part of its window. On every global layout pass
 * it reads the bottom of the visible display frame. If that value changed, a gap of more than a
 * quarter of the root view height shrinks the view to the visible bottom. Otherwise the view gets
 * back the height recorded at its first layout.
 */
package com.dalrevex.sdk.webview;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

public class AndroidBug5497Workaround {
	private boolean isFirst=true;
	private View mChildOfContent;
	/**
	 * usableHeightPrevious starts at 0, so the first layout pass always applies a height.
	 */
	private int usableHeightPrevious,contentHeight;
	private ViewGroup.LayoutParams frameLayoutParams;

	public static void assistWebView(WebView webView) {
		// The registered listener holds this instance, so the caller needs no reference to it.
		new AndroidBug5497Workaround(webView);
	}

	private  AndroidBug5497Workaround(WebView webView) {
		mChildOfContent = webView;
		mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(  //监听布局的变化
				new ViewTreeObserver.OnGlobalLayoutListener() {
					public void onGlobalLayout() {
						if(isFirst){ //第一次布局时记录原始高度
							contentHeight = mChildOfContent.getHeight();
							isFirst=false;
						}
						possiblyResizeChildOfContent();
					}
				});
		frameLayoutParams = mChildOfContent  //获取布局参数
                                .getLayoutParams();
	}

	/*
	 * 重新调整WebView的显示高度。
	 */
	private void possiblyResizeChildOfContent() {
		int usableHeightNow = computeUsableHeight();
		if (usableHeightNow != usableHeightPrevious) {
			int usableHeightSansKeyboard = mChildOfContent.getRootView()
					.getHeight();
			int heightDifference = usableHeightSansKeyboard - usableHeightNow;
			// Example: root height 2000 and visible bottom 1200 give a gap of 800, more than 500,
			// so the height becomes 1200. A gap of 400 restores contentHeight.
			if (heightDifference > (usableHeightSansKeyboard/4)) {
				// 键盘打开
				frameLayoutParams.height = usableHeightSansKeyboard
						- heightDifference;
			} else {
				// 键盘关闭
				frameLayoutParams.height=contentHeight;
			}
			mChildOfContent.requestLayout();
			// The height is applied only when the visible bottom changes, which stops the relayout
			// from triggering itself endlessly.
			usableHeightPrevious = usableHeightNow;
		}
	}

	/*
	 * 计算可见区域的底部坐标。
	 */
	private int computeUsableHeight() {
		Rect r = new Rect();
		mChildOfContent.getWindowVisibleDisplayFrame(r);
		return r.bottom;
	}
}
