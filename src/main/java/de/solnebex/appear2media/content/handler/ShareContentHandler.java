package de.solnebex.appear2media.content.handler;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import de.solnebex.appear2media.content.Content;
import de.solnebex.appear2media.content.ShareContent;

/**
 * Handles content of the type "SharePrint"
 *
 */
public class ShareContentHandler extends BaseContentHandler {
	// Log tag
	protected static final String LOG_TAG = "CONTENT_HANDLER_SHARE";
	
	// Key to identify this class
	protected static final String KEY = "CONTENT_HANDLER_SHARE";
	
	/**
	 * (non-Javadoc)
	 * @see BaseContentHandler#BaseContentHandler(String, Activity, WebView)
	 */
	public ShareContentHandler(Activity activity, WebView webView) {
		super(KEY, activity, webView);
	}

	/**
	 * (non-Javadoc)
	 * @see BaseContentHandler#handleContent(Content, boolean)
	 */
	@Override
	public boolean handleContent(Content content, boolean forceOpenExtern) {
		boolean handled = false;
		
		// Both the type and the class have to match; otherwise the result is false, meaning not
		// handled.
		if(Content.TYPE_SHARE.equals(content.getType()) &&
		   content instanceof ShareContent) {
			handled = handleShareContent((ShareContent)content);
		}

		return handled;
	}
	
	/**
	 * Shares the message and the url of the content in a chooser with the dialog title
	 */
	protected boolean handleShareContent(ShareContent content) {
		// A null message counts as empty, so a url alone can still be shared.
		String text = content.getMessage() == null ? "" : content.getMessage();
		if(content.getUrl() != null)
			text = text + " " + content.getUrl();
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		// The trim drops the leading space when there is no message: url "u" alone gives "u", and
		// message "Hi" with url "u" gives "Hi u".
		shareIntent.putExtra(Intent.EXTRA_TEXT, text.trim());
		
		// The chooser shows every time, titled with the content's dialog title.
		getActivity().startActivity(Intent.createChooser(shareIntent, content.getDialogTitle()));
		
		return true;
	}
}
