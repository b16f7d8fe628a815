/*
 * Holds the app's typefaces and two directories, one under private files and one under the cache.
 * instance() must run before either directory getter, because only its constructor sets the static
 * fields.
 */
package de.solnebex.appear2media;

import android.content.Context;
import android.graphics.Typeface;

import java.io.File;

/**
 * The app's own constants: its typefaces and directories. Set up by the splash screen before its
 * views.
 */
public final class AppConstants {

	private static AppConstants _instance = null;
	private static File dynamicGalleryDir = null;
	private static File tempDir = null;

	private AppConstants(Context context) {
		dynamicGalleryDir = new File(context.getFilesDir(), "dynamic_gallery");
		tempDir = new File(context.getCacheDir(), "app_temp");
	}

	/**
	 * The first call fixes both directories from the application context. Later calls return the
	 * same object and ignore their argument.
	 */
	public static AppConstants instance(Context context) {
		if (_instance == null) {
			_instance = new AppConstants(context.getApplicationContext());
		}
		return _instance;
	}

	public static Typeface getTypefaceRegular() {
		return Typeface.DEFAULT;
	}

	public static Typeface getTypefaceBold() {
		return Typeface.DEFAULT_BOLD;
	}

	public static File getDynamicGalleryDir() {
		// mkdirs runs on every call, so the folder is recreated if it was removed since the last
		// call; its result is ignored.
		dynamicGalleryDir.mkdirs();
		return dynamicGalleryDir;
	}

	public static File getTempDir() {
		tempDir.mkdirs();
		return tempDir;
	}
}
