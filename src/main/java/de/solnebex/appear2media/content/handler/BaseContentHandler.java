package de.solnebex.appear2media.content.handler;

import android.app.Activity;
import android.webkit.WebView;

import de.solnebex.appear2media.content.Content;

/**
 * Base class for each content handler. Content handlers handle the content passed to them.
 *
 */
public abstract class BaseContentHandler {
	// The key to lookup the handler
	private String key = null;
	
	// The activity calling this handler
	private Activity activity = null;
	
	// The web view with all the content
	private WebView webView = null;
	
	/**
	 * Constructor. Creates the base content handler.
	 * @param key The content handlers key.
	 * @param activity The activity
	 * @param webView The web view which displays e.g. html content. Needed for javascript callbacks.
	 */
	public BaseContentHandler(String key, Activity activity, WebView webView) {
		// The key is the map key in ContentHandlerManager. A second handler with the same key
		// replaces the first, and StandardContentHandler's key fills the fallback slot instead.
		// Returning true from handleContent stops dispatch.
		this.key = key;
		this.activity = activity;
		this.webView = webView;
	}
	
	/**
	 * Gets the content handler key.
	 * @return The content handler key.
	 */
	public String getKey() {
		return this.key;
	}
	
	/**
	 * Gets the activity calling this handler.
	 */
	protected Activity getActivity() {
		return this.activity;
	}
	
	/**
	 * Gets the web view with the content.
	 */
	protected WebView getWebView() {
		return this.webView;
	}
	
	/**
	 * Implement this method in the inherited content handlers
	 * @param content The content to handle
	 * @param forceOpenExtern (true = force open in an external application)
	 * @return true = the content has been handled by this handler. false = content not handled by this handler.
	 */
	public abstract boolean handleContent(Content content, boolean forceOpenExtern);
	
	/**
	 * Called when the user leaves the a2m application. Use this to release resources.
	 */
	public void onDestroy() {
		
	}
}
