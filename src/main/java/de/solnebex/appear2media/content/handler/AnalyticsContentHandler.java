package de.solnebex.appear2media.content.handler;

import android.app.Activity;
import android.webkit.WebView;

import com.google.analytics.tracking.android.GoogleAnalytics;

import de.solnebex.appear2media.content.AnalyticsContent;
import de.solnebex.appear2media.content.Content;
import de.solnebex.appear2media.utils.AnalyticsUtils;

/**
 * Handles content of the type "Analytics"
 *
 */
public class AnalyticsContentHandler extends BaseContentHandler {
	// Log tag
	protected static final String LOG_TAG = "CONTENT_HANDLER_ANALYTICS";
	
	// Key to identify this class
	protected static final String KEY = "CONTENT_HANDLER_ANALYTICS";

	/**
	 * Obtained once per handler in the constructor.
	 */
	private GoogleAnalytics googleAnalytics;
	
	/**
	 * (non-Javadoc)
	 * @see BaseContentHandler#BaseContentHandler(String, Activity, WebView)
	 */
	public AnalyticsContentHandler(Activity activity, WebView webView) {
		super(KEY, activity, webView);
		
		this.googleAnalytics = GoogleAnalytics.getInstance(activity);
	}

	/**
	 * (non-Javadoc)
	 * @see de.solnebex.appear2media.content.handler.BaseContentHandler#handleContent(de.solnebex.appear2media.content.Content, boolean)
	 */
	@Override
	public boolean handleContent(Content content, boolean forceOpenExtern) {
		boolean handled = false;
		
		// The type string and the runtime class must both match before the cast. Otherwise false
		// lets other handlers try.
		if(Content.TYPE_ANALYTICS.equals(content.getType()) &&
		   content instanceof AnalyticsContent) {
			handled = handleAnalyticsContent((AnalyticsContent)content);
		}

		return handled;
	}
	
	/**
	 * Handles the Analytics content
	 * @param content The Analytics content to send to google analytics
	 * @return true = content handled, false = content not handled.
	 */
	protected boolean handleAnalyticsContent(AnalyticsContent content) {
		// The content URL is passed as is to AnalyticsUtils.
		AnalyticsUtils.handleGoogleAnalytics(this.googleAnalytics, content.getUrl());
		
		// Always true once the type matches, so no other handler or fallback sees this content.
		return true;
	}
	
	@Override
	public void onDestroy() {
		if(this.googleAnalytics != null) {
			this.googleAnalytics.getDefaultTracker();
		}
		
    	super.onDestroy(); 
	}
}
