/*
 * Configures the A2MArScreenActivity base for one content package. The keys come from the intent,
 * and the layout and web view come from activity_screen_ar. An ArListener reports the AR run and
 * drives two views: a progress bar while a package downloads and a scan hint while nothing is
 * tracked. Triggered content goes first to a ContentHandlerManager built on the AR web view. When
 * no handler takes it, openInBrowser runs. The listener's views and callback are set only in
 * onArStarting, so its other methods depend on that call coming first.
 */
package de.solnebex.appear2media;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.appear2media.turnon.R;
import de.solnebex.appear2media.content.Content;
import de.solnebex.appear2media.content.ContentPackage;
import de.solnebex.appear2media.content.handler.ContentHandlerManager;
import de.solnebex.appear2media.plugin.A2MArScreenActivity;
import de.solnebex.appear2media.plugin.A2MLib;
import de.solnebex.appear2media.plugin.IArCallback;
import de.solnebex.appear2media.plugin.IArListener;
import de.solnebex.appear2media.utils.AlertDialogUtil;

/**
 * The app's AR screen for the content package of EXTRA_CONTENT_PACKAGE_KEY and EXTRA_SOURCE_KEY.
 * It shows the download progress, a scan hint while no pattern is tracked, and hands the triggered
 * content to the content handlers.
 */
public class MetaioARScreenActivity extends A2MArScreenActivity {

	protected static final String LOG_TAG = "SCREEN_AR";

	private String contentPackageKey = null;
	private String sourceKey = null;

	protected ProgressBar progressBar = null;
	protected TextView scanHint = null;

	protected IArCallback arCallback = null;

	private ContentHandlerManager contentHandlerManager = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate, so getContentPackageKey and getContentPackageSourceKey
		// already return the intent values if they are called during it.
		contentPackageKey = getIntent().getStringExtra("EXTRA_CONTENT_PACKAGE_KEY");
		sourceKey = getIntent().getStringExtra("EXTRA_SOURCE_KEY");

		super.onCreate(savedInstanceState);

		// Built after super.onCreate, when getARWebView looks up asa_webview in the current view
		// tree; all handlers share that web view.
		contentHandlerManager = new ContentHandlerManager(this, getARWebView());
	}

	@Override
	protected void onDestroy() {
		// The null check covers an onDestroy that runs although onCreate never reached the line
		// that creates the manager.
		if (contentHandlerManager != null) {
			contentHandlerManager.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	protected String getContentPackageSourceKey() {
		return sourceKey;
	}

	@Override
	protected String getContentPackageKey() {
		return contentPackageKey;
	}

	@Override
	protected IArListener getListener() {
		// A new listener on each call; all state it changes lives in the activity's fields.
		return new ArListener();
	}

	@Override
	protected int getGUILayout() {
		return R.layout.activity_screen_ar;
	}

	@Override
	protected WebView getARWebView() {
		return (WebView) findViewById(R.id.asa_webview);
	}

	/**
	 * Shows the state of the AR screen. Tracking events come from the GL thread, so each view
	 * change runs on the UI thread.
	 */
	private class ArListener implements IArListener {

		@Override
		public void onArStarting(IArCallback callback) {
			// Stored in a protected field for subclasses; the listener itself does not call it.
			arCallback = callback;
			// Looked up here, not in onCreate. Every later listener method uses these views, so
			// onArStarting must run before them.
			progressBar = (ProgressBar) findViewById(R.id.asa_progress);
			scanHint = (TextView) findViewById(R.id.asa_scan_hint);

			// the first content package is downloaded as soon as the SDK is ready
			onRequestStartDownloadAnimation(getString(R.string.ar_download));
		}

		@Override
		public void onRequestStartScanAnimation(final String animationText) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The text is set before the hint becomes visible, so it never shows with the
					// previous text.
					scanHint.setText(animationText);
					scanHint.setVisibility(View.VISIBLE);
				}
			});
		}

		@Override
		public void onRequestStopScanAnimation() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					scanHint.setVisibility(View.GONE);
				}
			});
		}

		@Override
		public void onPatternTrackingStart(String name) {
			// Tracking a pattern hides the hint, and losing it shows ar_scan_hint again, so the
			// hint follows the tracking state.
			onRequestStopScanAnimation();
		}

		@Override
		public void onPatternTrackingEnd(String name) {
			onRequestStartScanAnimation(getString(R.string.ar_scan_hint));
		}

		@Override
		public void onContentTriggered(final Content content) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// false as the second argument lets link content open inside the app. A false
					// result means no handler took the content.
					if (!contentHandlerManager.handleContent(content, false)) {
						openInBrowser(content);
					}
				}
			});
		}

		@Override
		public void onRequestLoadContentPackage(String contentPackageKey) {
			// Switching packages hides the hint and resets the bar to 0 until
			// onFinishLoadContentPackage ends the download state.
			onRequestStopScanAnimation();
			onRequestStartDownloadAnimation(getString(R.string.ar_download));
		}

		@Override
		public void onRequestStartDownloadAnimation(final String animationText) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The text goes into the content description, not onto the screen. Progress
					// restarts at 0 for each download.
					progressBar.setContentDescription(animationText);
					progressBar.setProgress(0);
					progressBar.setVisibility(View.VISIBLE);
				}
			});
		}

		@Override
		public void onFinishDownloadContentPackage(ResponseCode responseCode, ContentPackage contentPackage) {
			// Only ERROR hides the bar and shows the no-internet dialog. Any other code leaves the
			// bar up until loading finishes.
			if (responseCode == ResponseCode.ERROR) {
				onRequestStopDownloadAnimation();
				new AlertDialogUtil(MetaioARScreenActivity.this, getString(R.string.no_internet_title),
						getString(R.string.no_internet_text));
			}
		}

		@Override
		public void onProgressUpdateDownloadContentPackage(final Integer currentLengthInBytes, final Integer totalLengthInBytes) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The maximum is set before the progress, so the value is not clamped to the
					// old maximum. For example, 512 of 2048 bytes fills a quarter of the bar.
					progressBar.setMax(totalLengthInBytes);
					progressBar.setProgress(currentLengthInBytes);
				}
			});
		}

		@Override
		public void onFinishLoadContentPackage(ResponseCode responseCode) {
			// Loading ends the download state and shows the scan hint, whatever the response code.
			onRequestStopDownloadAnimation();
			onRequestStartScanAnimation(getString(R.string.ar_scan_hint));
		}

		@Override
		public void onRequestStopDownloadAnimation() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressBar.setVisibility(View.GONE);
				}
			});
		}
	}

	/**
	 * Fallback for content that no handler took: the external browser.
	 */
	private void openInBrowser(Content content) {
		// When offline, a dialog replaces the intent.
		if (!A2MLib.isOnline()) {
			new AlertDialogUtil(this, getString(R.string.no_internet_title), getString(R.string.no_internet_text));
			return;
		}

		try {
			// The content value is used as the URI. If no app can open it, the
			// ActivityNotFoundException is shown as the malformed-URL dialog.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(content.getValue())));
			overridePendingTransition(R.anim.activity_slide_in_right, R.anim.activity_slide_out_left);
		} catch (ActivityNotFoundException e) {
			new AlertDialogUtil(this, getString(R.string.event_popup_malformed_url_title),
					getString(R.string.event_popup_malformed_url_message));
		}
	}
}
