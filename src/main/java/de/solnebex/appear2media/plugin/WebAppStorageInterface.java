package de.solnebex.appear2media.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

/**
 * Added to the AR web view as "a2mStorage": keeps string values by key for the page, across starts.
 */
public class WebAppStorageInterface {

	private SharedPreferences storage = null;

	public WebAppStorageInterface(Activity activity) {
		// One app-private preferences file is shared by every instance, so values outlive the
		// screen that set them.
		this.storage = activity.getSharedPreferences("A2M_WEB_APP_STORAGE", Context.MODE_PRIVATE);
	}

	@JavascriptInterface
	public String get(String key) {
		// Null for a key that was never set or was removed.
		return storage.getString(key, null);
	}

	@JavascriptInterface
	public void set(String key, String value) {
		// commit() writes before returning.
		storage.edit().putString(key, value).commit();
	}

	@JavascriptInterface
	public void remove(String key) {
		storage.edit().remove(key).commit();
	}
}
