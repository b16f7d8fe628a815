package de.solnebex.appear2media.content.handler;

import android.app.Activity;
import android.webkit.WebView;

import de.solnebex.appear2media.content.Content;

import java.util.HashMap;
import java.util.Map;

/**
 * Manages the content handlers. Pass the messages here. A suitable handler will handle them.
 *
 */
public class ContentHandlerManager {
	// Log tag
	protected static final String LOG_TAG = "MANAGER_CONTENT_HANDLER";
	
	// The suitable handlers are stored in this map. <handler key, handler>
	private Map<String, BaseContentHandler> contentHandlers = null;
	
	// The last content handler. Should be the handler that handles all not handled content types and falls back to the old handling.
	private BaseContentHandler lastContentHandler = null;
	
	/**
	 * Constructor.
	 * @param activity The current activity
	 * @param webView The web view with the dynamic content
	 */
	public ContentHandlerManager(Activity activity, WebView webView) {
		// HashMap order is unspecified. If two handlers accepted the same content, which one wins
		// would be arbitrary. Each handler checks its own content type, and StandardContentHandler
		// is kept out of the map as the fallback.
		this.contentHandlers = new HashMap<String, BaseContentHandler>();
		
		// Register handlers
		// -------------------------------
	
		// Content handlers
		addContentHandler(new AnalyticsContentHandler(activity, webView));
		addContentHandler(new CalendarContentHandler(activity, webView));
		addContentHandler(new CommandContentHandler(activity, webView));
		addContentHandler(new MailContentHandler(activity, webView));
		addContentHandler(new PositionContentHandler(activity, webView));
		addContentHandler(new ShareContentHandler(activity, webView));
		
		// The last handler in this queue. This one handles all content that nobody else has handled.
		this.lastContentHandler = new StandardContentHandler(activity, webView);
	}
	
	/**
	 * Adds a content handler to the map.
	 * @param contentHandler content handler for this particular content
	 */
	public void addContentHandler(BaseContentHandler contentHandler) {
		// Check if the current handler is the standard handler
		if(StandardContentHandler.KEY.equals(contentHandler.getKey())) {
			// Store the handler
			this.lastContentHandler = contentHandler;
		} else {
			// Store the handler using the key
			this.contentHandlers.put(contentHandler.getKey(), contentHandler);
		}
	}
	
	/**
	 * Try to get a suitable handler for the given content and handle it.
	 * @param content The content to handle.
	 * @param forceOpenExtern (true = force open in an external application)
	 * @return true = handled, false = not handled. Use a fallback in case the content isn't handled.
	 */
	public boolean handleContent(Content content, boolean forceOpenExtern) {
		boolean handled = false;
		
		// Enumerate the content handlers
		for(String contentTypeKey : this.contentHandlers.keySet()) {
			// Stops at the first handler that returns true.
			BaseContentHandler handler = this.contentHandlers.get(contentTypeKey);
			
			// Try to handle the content
			handled = handler.handleContent(content, forceOpenExtern);
			
			// Check if the content has been handled, otherwise let the next handler try
			if(handled)
				break;
		}
		
		// Check if handled
		if(! handled) {
			// The content wasn't handled. Send it to the last handler who handles everything
			handled = this.lastContentHandler.handleContent(content, forceOpenExtern);
		}
		
		// The fallback's result is returned when no registered handler took the content.
		return handled;
	}
	
	/**
	 * Called when the user leaves the a2m application
	 */
	public void onDestroy() {
		// Enumerate the content handlers
		for(String contentTypeKey : this.contentHandlers.keySet()) {
			BaseContentHandler handler = this.contentHandlers.get(contentTypeKey);
			
			// Allow to cleanup resources
			handler.onDestroy();
		}
		
		// After onDestroy the map is empty. handleContent then goes straight to
		// lastContentHandler.
		this.contentHandlers.clear();
		
		// The fallback handler is released last, after the map is cleared.
		this.lastContentHandler.onDestroy();
	}
}
