/*
 * Derives the plug-in's storage layout from one application context. instance() sets the three
 * root folders once, and the static getters build per-source and per-package paths below them. A
 * source folder is named "source_" plus the key, so each source lists only its own packages.
 * instance() must run before any getter.
 */
package de.solnebex.appear2media;

import android.content.Context;

import java.io.File;

/**
 * Directories of the plug-in, below the app's private storage. Each source key has its own folder
 * of content packages ("" is the default source), so that listing it yields only its packages.
 */
public final class PluginConstants {

	private static PluginConstants _instance = null;
	private static File contentPackagesRootDir = null;
	private static File previewContentPackagesRootDir = null;
	private static File tempDir = null;

	private PluginConstants(Context context) {
		contentPackagesRootDir = new File(context.getFilesDir(), "contentpackages");
		previewContentPackagesRootDir = new File(context.getFilesDir(), "previewcontentpackages");
		tempDir = new File(context.getCacheDir(), "a2m_temp");
	}

	public static PluginConstants instance(Context context) {
		if (_instance == null) {
			_instance = new PluginConstants(context.getApplicationContext());
		}
		return _instance;
	}

	private static String sourceDirName(String sourceKey) {
		// For example, key "shop" gives "source_shop". A null key maps to the same folder as an
		// empty one.
		return "source_" + (sourceKey == null ? "" : sourceKey);
	}

	public static File getContentPackagesDir(String sourceKey) {
		File dir = new File(contentPackagesRootDir, sourceDirName(sourceKey));
		// The source folder is created on every call, so callers can write into it straight away.
		dir.mkdirs();
		return dir;
	}

	public static File getContentPackageDir(String contentPackageKey, String sourceKey) {
		// Only the source folder is created; the package folder itself is not.
		return new File(getContentPackagesDir(sourceKey), contentPackageKey);
	}

	public static File getPreviewContentPackageDir(String contentPackageKey, String sourceKey) {
		// Unlike the content path, the preview path is built without creating any folder.
		return new File(new File(previewContentPackagesRootDir, sourceDirName(sourceKey)), contentPackageKey);
	}

	public static File getTempDir() {
		// Recreated on each call, in case the cache folder was cleared.
		tempDir.mkdirs();
		return tempDir;
	}
}
