/*
 * Accepts only email content. handleContent checks both the type string and the MailContent class,
 * then handleMailContent starts a mail app with a mailto intent. A false result leaves the content
 * to the next handler or to the caller's fallback.
 */
package de.solnebex.appear2media.content.handler;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import de.solnebex.appear2media.content.Content;
import de.solnebex.appear2media.content.MailContent;

/**
 * Handles content of the type "EmailPrint"
 *
 */
public class MailContentHandler extends BaseContentHandler {
	// Log tag
	protected static final String LOG_TAG = "CONTENT_HANDLER_MAIL";
	
	// Key to identify this class
	protected static final String KEY = "CONTENT_HANDLER_MAIL";
	
	/**
	 * (non-Javadoc)
	 * @see BaseContentHandler#BaseContentHandler(String, Activity, WebView)
	 */
	public MailContentHandler(Activity activity, WebView webView) {
		super(KEY, activity, webView);
	}

	/**
	 * (non-Javadoc)
	 * @see BaseContentHandler#handleContent(Content, boolean)
	 */
	@Override
	public boolean handleContent(Content content, boolean forceOpenExtern) {
		boolean handled = false;
		
		// Both checks are needed: the type string alone does not guarantee the class, and the cast
		// below requires MailContent.
		if(Content.TYPE_EMAIL.equals(content.getType()) &&
		   content instanceof MailContent) {
			handled = handleMailContent((MailContent)content);
		}

		return handled;
	}
	
	/**
	 * Opens the mail app with the mail of the content
	 */
	protected boolean handleMailContent(MailContent content) {
		// A null recipient gives a bare "mailto:" URI, so the mail app opens with no address
		// filled in.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + (content.getMailto() == null ? "" : content.getMailto())));
		// cc and bcc are passed as one-element arrays, the form these extras take; a null value
		// leaves the extra out.
		if(content.getCc() != null)
			intent.putExtra(Intent.EXTRA_CC, new String[] { content.getCc() });
		if(content.getBcc() != null)
			intent.putExtra(Intent.EXTRA_BCC, new String[] { content.getBcc() });
		intent.putExtra(Intent.EXTRA_SUBJECT, content.getSubject());
		intent.putExtra(Intent.EXTRA_TEXT, content.getBody());
		
		getActivity().startActivity(intent);
		
		// Reports success once the mail app is started, whether or not a mail is sent.
		return true;
	}
}
