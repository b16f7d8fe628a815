/*
 * Locks the orientation the EXTRA_CONTENT content asks for, then loads its value as a URL in a
 * full-screen WebView with JavaScript on. ENABLE_WEB_NAVIGATION decides both whether links load in
 * this view and whether back walks the page history before closing the screen.
 */
package de.solnebex.appear2media;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.solnebex.appear2media.content.Content;

/**
 * Shows the page of the EXTRA_CONTENT content. With ENABLE_WEB_NAVIGATION links open in this view
 * and back goes back in its history.
 */
public class WebContentActivity extends Activity {

	protected WebView webView = null;

	private boolean enableWebNavigation = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Content content = (Content) getIntent().getSerializableExtra("EXTRA_CONTENT");
		enableWebNavigation = getIntent().getBooleanExtra("ENABLE_WEB_NAVIGATION", false);

		String orientationType = content.getOrientationType();
		// LANDSCAPE_LEFT maps to landscape and LANDSCAPE_RIGHT to reverse landscape. Any other or
		// missing value keeps the activity's default orientation.
		if (Content.TYPE_ORIENTATION_BOTH.equals(orientationType)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else if (Content.TYPE_ORIENTATION_PORTRAIT.equals(orientationType)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (Content.TYPE_ORIENTATION_LANDSCAPE_LEFT.equals(orientationType)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if (Content.TYPE_ORIENTATION_LANDSCAPE_RIGHT.equals(orientationType)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		}

		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// Without a WebViewClient, a clicked link is handed to another app instead of loading
		// here.
		if (enableWebNavigation) {
			// links stay in this view
			webView.setWebViewClient(new WebViewClient());
		}
		setContentView(webView);

		webView.loadUrl(content.getValue());
	}

	@Override
	public void onBackPressed() {
		// Back goes to the previous page only when navigation is on and there is history;
		// otherwise the screen closes.
		if (enableWebNavigation && webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
