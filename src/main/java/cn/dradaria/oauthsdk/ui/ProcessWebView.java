/*
 * A WebView that draws its own loading indicator. A 20-pixel-high horizontal progress bar is added
 * as a child view and kept pinned to the visible top edge as the page scrolls. An inner
 * WebChromeClient shows the bar while a page loads and removes it at 100 percent.
 */
package cn.dradaria.oauthsdk.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.WebViewInstrumentation;

public class ProcessWebView extends WebView {

	private ProgressBar progressbar;

	@SuppressLint("RtlHardcoded")
	public ProcessWebView(Context context) {
		super(context);
		progressbar = new ProgressBar(context, null,
				android.R.attr.progressBarStyleHorizontal);
		// WebView lays out its children with AbsoluteLayout params, so x and y of 0 put the bar at
		// the top-left corner.
		progressbar.setLayoutParams(new AbsoluteLayout.LayoutParams(
				AbsoluteLayout.LayoutParams.MATCH_PARENT, 20, 0, 0));
		// The red fill is clipped from the left, so its visible width follows the bar's progress
		// level.
		Drawable drawable = new ClipDrawable(
				new ColorDrawable(Color.RED), Gravity.LEFT,
				ClipDrawable.HORIZONTAL);
		progressbar.setProgressDrawable(drawable);
		addView(progressbar);
		setWebChromeClient(new WebChromeClient());
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) progressbar
				.getLayoutParams();
		// Scrolling moves the content, so the bar is shifted by the same offsets to stay at the
		// top of the visible area.
		lp.x = l;
		lp.y = t;
		progressbar.setLayoutParams(lp);
		super.onScrollChanged(l, t, oldl, oldt);
	}

	@Instrumented
	public class WebChromeClient extends android.webkit.WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			WebViewInstrumentation.setProgressChanged(view, newProgress);
			// The bar is GONE at completion; any later progress below 100, such as a new page
			// load, makes it visible again.
			if (newProgress == 100) {
				progressbar.setVisibility(GONE);
			} else {
				if (progressbar.getVisibility() == GONE) {
					progressbar.setVisibility(VISIBLE);
				}
				progressbar.setProgress(newProgress);
			}
			super.onProgressChanged(view, newProgress);
		}

	}

}
