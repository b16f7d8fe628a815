package de.solnebex.appear2media.content.handler;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import de.solnebex.appear2media.content.Content;
import de.solnebex.appear2media.content.PositionContent;

/**
 * Handles content of the type "MapPrint"
 *
 */
public class PositionContentHandler extends BaseContentHandler {
	// Log tag
	protected static final String LOG_TAG = "CONTENT_HANDLER_POSITION";
	
	// Key to identify this class
	protected static final String KEY = "CONTENT_HANDLER_POSITION";
	
	/**
	 * (non-Javadoc)
	 * @see BaseContentHandler#BaseContentHandler(String, Activity, WebView)
	 */
	public PositionContentHandler(Activity activity, WebView webView) {
		super(KEY, activity, webView);
	}

	/**
	 * (non-Javadoc)
	 * @see BaseContentHandler#handleContent(Content, boolean)
	 */
	@Override
	public boolean handleContent(Content content, boolean forceOpenExtern) {
		boolean handled = false;
		
		// Both the type and the class have to match; otherwise the result is false and
		// forceOpenExtern is ignored.
		if(Content.TYPE_MAP.equals(content.getType()) &&
		   content instanceof PositionContent) {
			handled = handlePositionContent((PositionContent)content);
		}

		return handled;
	}
	
	/**
	 * Shows the position of the content on a map
	 */
	protected boolean handlePositionContent(PositionContent content) {
		// Latitude 48.1 and longitude 11.6 give "48.1,11.6".
		String position = content.getLatitude() + "," + content.getLongitude();
		// The position is both the point and the query, e.g. "geo:48.1,11.6?q=48.1,11.6".
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + position + "?q=" + position));
		
		getActivity().startActivity(intent);
		
		// Reports the content as handled once the map intent has been started.
		return true;
	}
}
