/*
 * Keeps a device-side cache of content packages per stock (source key) in step with a server.
 * fetchContentPackageKeys downloads a comma-separated key list, caches it in shared preferences
 * and stamps unlisted local package folders. fetchContentPackageMetadata compares a remote package
 * config against the local and preview copies, and downloads a preview config and image when the
 * remote version differs. Both run as AsyncTasks kept in lists so cancel can stop them, and each
 * task removes itself when it finishes. getContentPackageImage and
 * removeContentPackagesWithRunoutTimestamp read and prune that preview data through DbHelper.
 */
package de.solnebex.appear2media.plugin;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;

import de.solnebex.appear2media.PluginConstants;
import de.solnebex.appear2media.ResponseCode;
import de.solnebex.appear2media.content.ContentPackage;
import de.solnebex.appear2media.content.ContentPackageConfigHttpReaderTask;
import de.solnebex.appear2media.content.ContentPackageConfigParser;
import de.solnebex.appear2media.db.DbHelper;
import de.solnebex.utils.FileUtils;
import de.solnebex.utils.FilesDownloaderTask;
import de.solnebex.utils.StringReaderTask;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public final class ContentPackageManager implements
	IContentPackageManager {

	private static final String LOG_TAG = "A2M_CONTENT_PACKAGE_MANAGER";
	
	/**
	 * Tasks that have been started but not yet finished; each task removes itself in
	 * onPostExecute, and cancel empties both lists.
	 */
	private List<ContentPackageKeyListReaderTask> contentPackageKeyListReaderTasks = new ArrayList<ContentPackageKeyListReaderTask>();
	private List<ContentPackageConfigReaderTask> contentPackageConfigReaderTasks = new ArrayList<ContentPackageConfigReaderTask>();
	/**
	 * Opened in the constructor on the same preferences file StockListManager uses; this is where
	 * the key lists are cached.
	 */
	private SharedPreferences settings = null;
	private DbHelper dbHelper = null;
	/**
	 * Shared singleton that supplies the stock URL for each source key.
	 */
	private StockListManager stockListManager = null;
	
	
	/*
	 *  AsyncTask-Class that is used for downloading a List with all allowed Content-package-keys of a stock
	 */
	private class ContentPackageKeyListReaderTask extends StringReaderTask {

		private IContentPackageManagerListener listener = null;
		private String sourceKey = null;
		
		/**
		 * sourceKey is never null here, because fetchContentPackageKeys turns null into an empty
		 * string.
		 */
		public ContentPackageKeyListReaderTask(IContentPackageManagerListener listener, String sourceKey) {
			super(null);
			this.listener = listener;
			this.sourceKey = sourceKey;
		}
		
		/**
		 * Builds the preference key from the source key: "abc" gives CONTENT_PACKAGE_KEYS_abc, and
		 * an empty key gives plain CONTENT_PACKAGE_KEYS. A successful online download overwrites
		 * that entry. When offline, or on any other response code, the last stored list is
		 * returned instead, which is null if none was ever stored.
		 */
		@Override
		protected String doInBackground(URL... urls) {
			
			boolean isOnline = A2MLib.isOnline();
			String key = "CONTENT_PACKAGE_KEYS";
			if (this.sourceKey != null && this.sourceKey.length() > 0) {
				key += "_" + this.sourceKey;
			}
			String stringList = null;
			
			if (isOnline) {
				stringList = super.doInBackground(urls);
			}
			
			// After the downloading we write the list to the preferences or read it from there
			if (isOnline && responseCode == ResponseCode.OK) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(key, stringList);
				editor.commit();
			} else {
				stringList = settings.getString(key, null);
				
				// The cached list is reported as a successful result
				responseCode = ResponseCode.OK;
			}
			
			return stringList;
		}
		
		/**
		 * Splits the text into keys, so "a,b,c" gives [a, b, c]. A null or empty string leaves the
		 * key list null, and then every local package folder counts as not listed. This runs on
		 * the main thread, so the listener is called there.
		 */
		@Override
		protected void onPostExecute(String contentPackageKeyListString) {
			if (!isCancelled()) {
		
				List<String> allowedContentPackageKeys = null;
		
				if (contentPackageKeyListString != null && !"".equals(contentPackageKeyListString)) {
					String[] contentPackageKeys = contentPackageKeyListString.split(",");
					allowedContentPackageKeys = Arrays.asList(contentPackageKeys);
				}
				
				// Update Timestamps; in case there are local content packages (in a local content package dir) which
				// are not included in downloaded key list 
				File rootDir = PluginConstants.getContentPackagesDir(this.sourceKey);
				
				// Only folders not named in the list are stamped, and only when they have no
				// usable timestamp yet. An existing stamp is therefore not moved forward on this
				// path, and the one-week expiry in removeContentPackagesWithRunoutTimestamp counts
				// from the first time a folder was seen unlisted.
				for (File child : rootDir.listFiles()) {
					if (child.isDirectory()) {
						String contentPackageKey = child.getName();
						if (allowedContentPackageKeys == null || !allowedContentPackageKeys.contains(contentPackageKey)) {
							String timeStamp = getTimestamp(contentPackageKey, this.sourceKey);
							if (timeStamp == null || timeStamp.equals("") || timeStamp.equals(String.valueOf(DbHelper.INVALID_TIMESTAMP))) {
								// Sets the timestamp in the preview package table to the timestamp now
								updateContentPackageTimestamp(contentPackageKey, this.sourceKey);
							}
						}
					}
				}
				
				listener.onFinishFetchContentPackageKeys(responseCode, allowedContentPackageKeys, this.sourceKey);
			}
			
			// Removes itself so the list holds only tasks that are still running.
			contentPackageKeyListReaderTasks.remove(this);
		}
	}	
	
	/*
	 *  AsyncTask-Class for Dowloading the Meta-Information Xml-file of a content-package and ask if an 
	 *  update is needed 
	 */
	private class ContentPackageConfigReaderTask extends ContentPackageConfigHttpReaderTask {

		private IContentPackageManagerListener listener = null;
		/**
		 * When false, no network request is made and only the stored preview metadata is reported.
		 */
		private boolean withUpdate = true;
		
		public ContentPackageConfigReaderTask(IContentPackageManagerListener listener, String contentPackageKey, String sourceKey, boolean withUpdate) {
			super(null, contentPackageKey, sourceKey);
			this.listener = listener;
			this.withUpdate = withUpdate;
		}
		
		/**
		 * Offline, the result is null with ERROR_NO_INTERNET. Online with withUpdate false, the
		 * result is null and the response code is left as it was. Otherwise the base class fetches
		 * and parses the remote config.
		 */
		@Override
		protected ContentPackage doInBackground(Void... params) {
			
			ContentPackage remoteCp = null;
			
			if (A2MLib.isOnline()) {
				if (withUpdate) {
					remoteCp = super.doInBackground(params);
				}	 			
			} else {
				this.responseCode = ResponseCode.ERROR_NO_INTERNET;
			}

			return remoteCp;
		}
		
		/**
		 * The remote config counts as new when isUpdateNeeded holds against the local copy. In
		 * that case a preview is downloaded only if the remote config is also new against the
		 * stored preview, and downloaded is reported true in both branches. A local config that
		 * cannot be read is treated as absent, so any remote config then counts as new.
		 */
		@Override
		protected void onPostExecute(ContentPackage remoteCp) {
			if (isCancelled()) {
				contentPackageConfigReaderTasks.remove(this);
				return;
			}
			// Read before the withUpdate check, because the no-update path reports this stored
			// preview directly.
			ContentPackage previewCp = dbHelper.getPreviewContentPackage(
					this.contentPackageKey, this.sourceKey);
			if (!this.withUpdate) {
				this.listener.onFinishFetchContentPackageMetadata(ResponseCode.OK, this.contentPackageKey, this.sourceKey, this.withUpdate, previewCp, false);
				contentPackageConfigReaderTasks.remove(this);
				return;
			}
			ContentPackage localCp = null;
			try {
				localCp = getLocalContentPackageConfig(this.contentPackageKey, this.sourceKey);
			} catch (Exception ex) {
			}

			try {
				if (isUpdateNeeded(localCp, remoteCp)) {
					if (isUpdateNeeded(previewCp, remoteCp)) {
						Map<String, URL> files = new HashMap<String, URL>();
						// Both names are resolved relative to keyResolverUrl; image.data is the
						// name getContentPackageImage reads from the preview folder.
						files.put("ContentPackage.xml", new URL(this.keyResolverUrl, "ContentPackage.xml"));
						files.put("image.data", new URL(this.keyResolverUrl, remoteCp.imagePath));

						FilesDownloaderTask previewImageReader = 
								new FilesDownloaderTask(new FilesDownloaderTask.FilesDownloaderTaskListener() {
									public void onProgressUpdateFilesDownloaderTask(ResponseCode responseCode, Integer currentLengthInBytes) {
									}

									// The listener call and the task's removal wait for the
									// download to end, and the download's own response code is the
									// one reported.
									public void onFinishFilesDownloaderTask(ResponseCode responseCode, List<File> resultFiles) {
										listener.onFinishFetchContentPackageMetadata(responseCode, contentPackageKey, sourceKey, withUpdate, remoteCp, true);
										contentPackageConfigReaderTasks.remove(ContentPackageConfigReaderTask.this);
									}
								}, PluginConstants.getPreviewContentPackageDir(this.contentPackageKey, this.sourceKey));
						previewImageReader.execute(files);

						// Runs right after the download is started, so the preview row holds the
						// remote metadata before the files have arrived.
						dbHelper.insertOrUpdatePreviewContentPackage(this.contentPackageKey, this.sourceKey, remoteCp);
					} else {
						// preview exists
						listener.onFinishFetchContentPackageMetadata(ResponseCode.OK, this.contentPackageKey, this.sourceKey, this.withUpdate, remoteCp, true);
						contentPackageConfigReaderTasks.remove(this);
					}
				} else {
					// content did not change, or could not be fetched (the response code tells)
					listener.onFinishFetchContentPackageMetadata(this.responseCode, this.contentPackageKey, this.sourceKey, this.withUpdate, localCp, false);
					contentPackageConfigReaderTasks.remove(this);
				}
			} catch (Exception ex) {
				// Any failure above, such as a preview URL that cannot be built, ends with ERROR
				// and no package.
				listener.onFinishFetchContentPackageMetadata(ResponseCode.ERROR, this.contentPackageKey, this.sourceKey, this.withUpdate, null, false);
				contentPackageConfigReaderTasks.remove(this);
			}
		}
	}

	
	/**
	 * The context is used only here, to get the preferences, the database helper and the stock
	 * list singleton.
	 */
	public ContentPackageManager(Context context) {
		
		this.settings = context
				.getSharedPreferences("A2M_PLUGIN_PROPERTIES", Context.MODE_PRIVATE);
		this.dbHelper = new DbHelper(context);
		this.stockListManager = StockListManager.instance(context);
	}
	
	/**
	 * A null source key is replaced by an empty string, so it maps to the default stock URL and
	 * the unsuffixed preference key. On a malformed URL the listener is told ERROR at once, with
	 * the sourceKey exactly as passed in.
	 */
	public void fetchContentPackageKeys(
			IContentPackageManagerListener listener, String sourceKey) {

		String contentPackageSourceKey = sourceKey;
		if (contentPackageSourceKey == null) {
			contentPackageSourceKey = "";
		}
		
		try {
			ContentPackageKeyListReaderTask task = new ContentPackageKeyListReaderTask(listener, contentPackageSourceKey);
			task.execute(new URL(this.stockListManager.getStockUrlForSourceKey(contentPackageSourceKey)));
			// Added after execute. Because onPostExecute is posted to the main thread, a call made
			// from that thread still adds the task before the task can remove itself.
			contentPackageKeyListReaderTasks.add(task);
		} catch (MalformedURLException e) {
			listener.onFinishFetchContentPackageKeys(ResponseCode.ERROR, null, sourceKey);
		}
	}
	
	public void fetchContentPackageMetadata(
			IContentPackageManagerListener listener, String contentPackageKey,
			String sourceKey, boolean withUpdate) {

		ContentPackageConfigReaderTask task = new ContentPackageConfigReaderTask(
				listener, contentPackageKey, sourceKey, withUpdate);
		task.execute();
		contentPackageConfigReaderTasks.add(task);
	}

	/**
	 * Tries the preview image first and falls back to the image named in the local package config.
	 * A missing or unreadable preview image also deletes the preview's database row. Returns null
	 * when neither source gives an image; the fallback parses XML on the calling thread.
	 */
	public Drawable getContentPackageImage(String contentPackageKey, String sourceKey) {

		Drawable image = null;

		try {
			// first we try to get the corresponding one from the preview-data 
			File file = new File(PluginConstants.getPreviewContentPackageDir(contentPackageKey, sourceKey), "image.data");
			if(file.exists()) {
				image = Drawable.createFromPath(file.getAbsolutePath());
			} else {
				dbHelper.deletePreviewContentPackage(contentPackageKey, sourceKey);
			}
		} catch (Exception ex) {
			image = null;
			dbHelper.deletePreviewContentPackage(contentPackageKey, sourceKey);
		}
		
		if (image == null) {
			try {
				// as fallback we try to retrieve the image from local content data
				ContentPackage localCP = this.getLocalContentPackageConfig(contentPackageKey, sourceKey);
				// The config's imagePath is taken relative to the package's local folder.
				File file = new File(PluginConstants.getContentPackageDir(contentPackageKey, sourceKey), localCP.imagePath);
				
				if(file.exists()) {
					image = Drawable.createFromPath(file.getAbsolutePath());
				}
			} catch (Exception ex) {
				image = null;
			}
		}
		return image;
	}
	
	/**
	 * Cancels any tasks still listed when the object is finalized.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		
		this.cancel();
	}

	/**
	 * cancel(true) may interrupt a running download. The lists are cleared here because AsyncTask
	 * calls onCancelled instead of onPostExecute for a cancelled task, so such a task never
	 * removes itself.
	 */
	public void cancel() {
		for (ContentPackageKeyListReaderTask task : contentPackageKeyListReaderTasks) {
			task.cancel(true);
		}
		contentPackageKeyListReaderTasks.clear();
		
		for (ContentPackageConfigReaderTask task : contentPackageConfigReaderTasks) {
			task.cancel(true);
		}
		contentPackageConfigReaderTasks.clear();
	}
	
	/**
	 * Helper methods
	 */

	public static ContentPackage getLocalContentPackageConfig(String contentPackageKey, String sourceKey)
			throws XmlPullParserException, IOException {
		// DO NOT RUN IN UI THREAD. BLOCKING.
		
		ContentPackageConfigParser parser = new ContentPackageConfigParser();
		// Parse errors propagate to the caller; the callers in this class treat any exception as
		// meaning there is no local config.
		return parser.parse(new File(
						PluginConstants.getContentPackageDir(contentPackageKey, sourceKey),
						"ContentPackage.xml"));
		
	}

	/**
	 * Deletes both the content folder and the preview folder of one package, along with its
	 * preview row.
	 */
	private void removeLocalContentPackage(String contentPackageKey, String sourceKey) {
		FileUtils.removeDir(PluginConstants.getContentPackageDir(contentPackageKey, sourceKey));
		FileUtils.removeDir(PluginConstants.getPreviewContentPackageDir(contentPackageKey, sourceKey));
		dbHelper.deletePreviewContentPackage(contentPackageKey, sourceKey);
	}

	/**
	 * True only when a remote package exists and either no local package is given, the versions
	 * differ, or the remote version is TEST. For example, local 1.0 against remote 1.1 gives true,
	 * 1.1 against 1.1 gives false, TEST against TEST gives true, and a null remote always gives
	 * false. A non-null local package must have a non-null version, since equals is called on it.
	 */
	public static boolean isUpdateNeeded(ContentPackage localPackage,
			ContentPackage remotePackage) {
		return (
				(remotePackage != null) 
				&& (
						  (localPackage == null) 
						  || !localPackage.version.equals(remotePackage.version) 
						  || "TEST".equals(remotePackage.version)
				)
			);
	}
	
	// To renew the timestamps
	public boolean updateContentPackageTimestamp(String contentPackageKey, String sourceKey) {
		return dbHelper.updateContentPackageTimestamp(contentPackageKey, sourceKey);
	}
	
	// Retrieve the timestamps
	private String getTimestamp(String contentPackageKey, String sourceKey) {
		return dbHelper.getTimestamp(contentPackageKey, sourceKey);
	}
	
	// Removes preview packages whose timestamp is older than one week
	public void removeContentPackagesWithRunoutTimestamp() {
		// One week in seconds: 7*24*60*60 = 604800.
		long toleratedInterval = 7 * 24 * 60 * 60;
		
		// Stored timestamps are compared against this value in seconds, so they must be epoch
		// seconds.
		long nowInSeconds = System.currentTimeMillis()/1000;
		List<ContentValues> previewContentPackages = dbHelper.getAllPreviewContentPackages();
		
		for (ContentValues cvs : previewContentPackages) {
			String contentPackageKey = cvs.getAsString("content_package_key");
			String sourceKey = cvs.getAsString("source_key");
			String timeStamp = cvs.getAsString("timestamp");
			
			// Rows with no timestamp, an empty one or INVALID_TIMESTAMP are never removed here.
			// For example, a row stamped 604801 seconds ago is removed, while one stamped 604800
			// seconds ago is kept.
			if (timeStamp != null && !timeStamp.equals("") && !timeStamp.equals(String.valueOf(DbHelper.INVALID_TIMESTAMP))) 
			{
				if (nowInSeconds - Long.parseLong(timeStamp, 10) > toleratedInterval) {
					// Remove the local content package
					removeLocalContentPackage(contentPackageKey, sourceKey);
					dbHelper.deletePreviewContentPackage(contentPackageKey, sourceKey);
				}			
			}
			
		}
		
	}
	
}
