/*
 * Contract for fetching a stock's content package keys, fetching one package's metadata with an
 * optional update check, and loading a package image. Results arrive asynchronously through
 * IContentPackageManagerListener, each carrying a ResponseCode and the source key that was asked
 * for.
 */
package de.solnebex.appear2media.plugin;

import android.graphics.drawable.Drawable;

import de.solnebex.appear2media.ResponseCode;
import de.solnebex.appear2media.content.ContentPackage;

import java.util.List;

public interface IContentPackageManager {
	
	public interface IContentPackageManagerListener {
		public void onFinishFetchContentPackageKeys(
				ResponseCode responseCode, List<String> contentPackageKeys, String sourceKey);
		/**
		 * In ContentPackageManager, downloaded is true when the reported package is newer than the
		 * local copy, whether its preview was just fetched or was already present.
		 */
		public void onFinishFetchContentPackageMetadata (
				ResponseCode responseCode, String contentPackageKey, String sourceKey, boolean withUpdate, ContentPackage contentPackage, boolean downloaded);
	}

	public void fetchContentPackageKeys(IContentPackageManagerListener listener, String sourceKey);
	
	public void fetchContentPackageMetadata(IContentPackageManagerListener listener, String cpKey, String sourceKey, boolean withUpdate);
	
	public Drawable getContentPackageImage(String cpKey, String sourceKey);
	
	/**
	 * Cancels every still not stopped task which can lead to a change of the content package manager components
	 */
	public void cancel();
}
