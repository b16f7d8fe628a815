/*
 * Maps content type strings to screens. Video and sound open VideoActivity, and in-app links and
 * documents open a web content screen. External links, navigation and routes open the browser, and
 * malformed URLs show an error dialog. Any other type returns false so the caller's fallback runs.
 * Each launch goes through the private startActivity, which adds the slide transition.
 */
package de.solnebex.appear2media.content.handler;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import de.appear2media.turnon.R;
import de.solnebex.appear2media.HAWebContentActivity;
import de.solnebex.appear2media.VideoActivity;
import de.solnebex.appear2media.WebContentActivity;
import de.solnebex.appear2media.content.Content;
import de.solnebex.appear2media.utils.AlertDialogUtil;

/**
 * The last content handler: handles the videos, sounds and links that no other handler took.
 *
 */
public class StandardContentHandler extends BaseContentHandler {
	// Log tag
	protected static final String LOG_TAG = "CONTENT_HANDLER_STANDARD";
	
	// Key to identify this class
	protected static final String KEY = "CONTENT_HANDLER_STANDARD";
	
	/**
	 * (non-Javadoc)
	 * @see BaseContentHandler#BaseContentHandler(String, Activity, WebView)
	 */
	public StandardContentHandler(Activity activity, WebView webView) {
		super(KEY, activity, webView);
	}

	/**
	 * (non-Javadoc)
	 * @see BaseContentHandler#handleContent(Content, boolean)
	 */
	@Override
	public boolean handleContent(Content content, boolean forceOpenExtern) {
		String type = content.getType();
		
		// Sound content is played by the same video screen as video.
		if(Content.TYPE_VIDEO.equals(type) || Content.TYPE_SOUND.equals(type)) {
			Intent intent = new Intent(getActivity(), VideoActivity.class);
			intent.putExtra("EXTRA_VIDEO_URL", content.getValue());
			startActivity(intent);
			return true;
		}
		
		if(Content.TYPE_LINK.equals(type) || Content.TYPE_LINK_SINGLE.equals(type) || Content.TYPE_DOCUMENT.equals(type)) {
			// forceOpenExtern sends the in-app link types to the browser instead.
			if(forceOpenExtern)
				return openInBrowser(content);
			
			// Hardware acceleration only when the content asks for it
			Class<?> webContentActivity = Boolean.TRUE.equals(content.isEnableHardwareAcceleration()) ? HAWebContentActivity.class : WebContentActivity.class;
			Intent intent = new Intent(getActivity(), webContentActivity);
			// Navigation is on for links and documents and off only for TYPE_LINK_SINGLE. In that
			// case the view neither keeps clicked links nor goes back through its history.
			intent.putExtra("ENABLE_WEB_NAVIGATION", !Content.TYPE_LINK_SINGLE.equals(type));
			// The whole Content object travels as a serializable extra; WebContentActivity reads
			// its value and its orientation.
			intent.putExtra("EXTRA_CONTENT", content);
			startActivity(intent);
			return true;
		}
		
		if(Content.TYPE_LINK_EXT.equals(type) || Content.TYPE_NAVIGATION_EXT.equals(type) || Content.TYPE_ROUTE.equals(type)) {
			return openInBrowser(content);
		}
		
		if(Content.TYPE_MALFORMED_URL.equals(type)) {
			// Reports the malformed URL and counts as handled, so the caller's browser fallback
			// does not also run.
			new AlertDialogUtil(getActivity(), 
					getActivity().getString(R.string.event_popup_malformed_url_title), 
					getActivity().getString(R.string.event_popup_malformed_url_message));
			return true;
		}
		
		// Not handled, the caller's fallback runs
		return false;
	}
	
	/**
	 * Returns true, so each branch can return its result directly.
	 */
	private boolean openInBrowser(Content content) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(content.getValue())));
		return true;
	}
	
	private void startActivity(Intent intent) {
		getActivity().startActivity(intent);
		// overridePendingTransition comes right after startActivity, so the slide applies to that
		// launch.
		getActivity().overridePendingTransition(R.anim.activity_slide_in_right, R.anim.activity_slide_out_left);
	}
}
