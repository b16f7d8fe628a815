package de.solnebex.appear2media.plugin;

import android.app.Activity;
import android.webkit.JavascriptInterface;

/**
 * Added to the AR web view as "a2mLib": gives the page the library's state.
 */
public class WebAppLibraryInterface {

	/**
	 * The activity is not kept; the state comes from A2MLib's static methods.
	 */
	public WebAppLibraryInterface(Activity activity) {
	}

	@JavascriptInterface
	public boolean isOnline() {
		return A2MLib.isOnline();
	}
}
