package de.solnebex.appear2media.content;

import android.os.AsyncTask;

import de.solnebex.appear2media.PluginConstants;
import de.solnebex.appear2media.ResponseCode;
import de.solnebex.appear2media.plugin.A2MLib;
import de.solnebex.appear2media.plugin.ContentPackageManager;
import de.solnebex.appear2media.plugin.StockListManager;
import de.solnebex.utils.FileUtils;
import de.solnebex.utils.HttpUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
 * This class provides an single update process. It runs in an asynchronous thread. The caller can
 * get progress events as well as the result.
 */
public class ContentPackageUpdaterTask  extends AsyncTask<Void, Integer, ContentPackage> {
	// Log tag
	private static final String LOG_TAG = "CONTENT_PACKAGE_UPDATER";
	
	// Listener for the callbacks
	private ContentPackageUpdaterTaskListener listener = null;
	
	// The content package key
	private String contentPackageKey = null;
	
	// The content package source key
	private String sourceKey = null;
	
	/**
	 * Maximum for progress events: the total of reported byte lengths when
	 * computeContentPackageSize is set, otherwise the number of map entries (directories and
	 * files).
	 */
	private int remoteContentPackageSize = 0;
	
	/**
	 * Chooses the progress unit. When true, progress counts downloaded bytes after each chunk.
	 * When false, it counts finished entries, one step each.
	 */
	private boolean computeContentPackageSize = false;
	
	// Download temp directory
	private File tempDir = null;
	
	// Download target directory
	private File targetDir = null;
	
	/**
	 * Written on the background thread and handed to the listener in onPostExecute.
	 */
	private ResponseCode responseCode = ResponseCode.NOT_STARTED;
	
	private StockListManager stockListManager = null;
	
	/**
	 * Consturctor.
	 * @param listener
	 * @param contentPackageKey
	 * @param computeContentPackageSize
	 * @param sourceKey
	 */
	public ContentPackageUpdaterTask(ContentPackageUpdaterTaskListener listener, String contentPackageKey, boolean computeContentPackageSize, String sourceKey) {
		super();
		
		this.listener = listener;
		this.contentPackageKey = contentPackageKey;
		this.computeContentPackageSize = computeContentPackageSize;
		this.sourceKey = sourceKey;
		
		// Each package key gets its own temp directory. It is created even when no update turns
		// out to be needed.
		this.tempDir = new File(PluginConstants.getTempDir(), "update_" + this.contentPackageKey);
		this.tempDir.mkdirs();
		
		this.targetDir = PluginConstants.getContentPackageDir(this.contentPackageKey, this.sourceKey);
		
		this.stockListManager = (StockListManager)A2MLib.getStockListManager(); 
	}
	
	/**
	 * (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected ContentPackage doInBackground(Void... params) {
		this.responseCode = ResponseCode.NOT_STARTED;
		
		ContentPackage contentPackage = null;
		ContentPackage localContentPackageConfig = null;
		
		// If the local config cannot be read, the exception is swallowed and
		// localContentPackageConfig stays null. That null is then passed to isUpdateNeeded.
		try {
			localContentPackageConfig = ContentPackageManager.getLocalContentPackageConfig(this.contentPackageKey, this.sourceKey);
			contentPackage = localContentPackageConfig;
		} catch(Exception ex) {
			
		}
		
		try {
			// The resolve service answers with the package base URL as plain text, which becomes
			// the base for every later request.
			URL contentPackageConfigBaseUrl = new URL(HttpUtils.readString(new URL(this.stockListManager.getResolveKeyUrlForSourceKey(this.sourceKey) + "?key=" + this.contentPackageKey)));  
			URL contentPackageConfigUrl = new URL(contentPackageConfigBaseUrl, "ContentPackage.xml");
			
			ContentPackage remoteContentPackageConfig = getRemoteContentPackageConfig(contentPackageConfigUrl);
			
			// When no update is needed, the task ends with OK and returns the local config
			// unchanged.
			if(ContentPackageManager.isUpdateNeeded(localContentPackageConfig, remoteContentPackageConfig)) {
				// The update is really needed
				
				Map<String, URL> filesMap = getContentPackageFileStructure(contentPackageConfigBaseUrl);
				
				// Sizes are read before any download starts, so the byte total is known for
				// progress.
				if(this.computeContentPackageSize) {
					this.remoteContentPackageSize = getRemoteContentPackageSize(filesMap);
					
					if(this.listener != null)
						this.listener.onFinishFilesSizeReader(this.remoteContentPackageSize);
				} else {
					// Directories are counted too, matching the one step per entry published in
					// downloadFilesToDirectory.
					this.remoteContentPackageSize = filesMap.size();
				}
				
				// The returned list is not used here. Cancellation is detected through isCancelled
				// below.
				downloadFilesToDirectory(this.tempDir, filesMap);
				
				// When cancelled, AsyncTask calls onCancelled instead of onPostExecute. That
				// removes the temp directory, and the listener gets no finish callback.
				if(isCancelled()) {
					this.responseCode = ResponseCode.CANCELLED;
				} else {
					// Move files
					// Delete files in target dir
					// Copy new files in target dir
					FileUtils.moveDirFiles(this.tempDir, this.targetDir);
					
					// Copy extra files to a public directory in the external storage area
					File extrasDir = new File(this.targetDir, "extras");
					// Extras are taken from the target directory, so this must run after the move.
					// It is skipped when no additional content folder is set.
					if(extrasDir.exists() && A2MLib.getAdditionalContentFolder() != null) {
						FileUtils.copyFiles(extrasDir, A2MLib.getAdditionalContentFolder());
					} 
					
					// The remote config is returned only after its files were moved into place.
					// Otherwise the local one is kept.
					contentPackage = remoteContentPackageConfig;
				}
			}
			
			// OK covers both a completed install and the case where no update was needed.
			this.responseCode = ResponseCode.OK;
		} catch (Exception e) {
			// Any failure gives ERROR: resolving, parsing, downloading, moving, or a path outside
			// the temp directory. The result stays the local config, or null.
			this.responseCode = ResponseCode.ERROR;
		}
		
		return contentPackage;
	}

	/**
	 * (non-Javadoc)
	 * @see android.os.AsyncTask#onProgressUpdate(Progress[])
	 */
	@Override
	protected void onProgressUpdate(Integer... progress) {
		// progress[0] is the running total, in bytes or entries depending on
		// computeContentPackageSize.
		if(this.listener != null)
			this.listener.onProgressUpdateContentPackage(progress[0], this.remoteContentPackageSize);
	}
	
	/**
	 * (non-Javadoc)
	 * @see android.os.AsyncTask#onCancelled()
	 */
	@Override
	protected void onCancelled() {
		// Cleanup the temp directory
		FileUtils.removeDir(this.tempDir);
	}

	/**
	 * (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
    protected void onPostExecute(ContentPackage remoteContentPackageConfig) {
		// Runs on the UI thread, and only when the task was not cancelled.
		if(this.listener != null)
			this.listener.onFinishUpdateContentPackage(this.responseCode, this.contentPackageKey, this.sourceKey, remoteContentPackageConfig);
    }
	
	/**
	 * Gets the remote content package config file.
	 * @param contentPackageConfigUrl
	 * @return
	 */
	private ContentPackage getRemoteContentPackageConfig(URL contentPackageConfigUrl) throws IOException, XmlPullParserException {		
		InputStream inputStream = null;
        HttpURLConnection urlConnection = null;
        
		try {
			urlConnection = (HttpURLConnection) contentPackageConfigUrl.openConnection();
			
			// Ten-second limits for both connecting and each read.
			urlConnection.setReadTimeout(10000);
			urlConnection.setConnectTimeout(10000);
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoInput(true);
			urlConnection.connect();
			
			inputStream = urlConnection.getInputStream();
			
			ContentPackageConfigParser contentPackageConfigParser = new ContentPackageConfigParser();
			// The parser consumes the stream here, before the finally block closes it.
			return contentPackageConfigParser.parse(inputStream);
		} finally {
			// A failed close is ignored so that disconnect still runs.
			if(inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				
				}
			}
			
			if(urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}
	
	/**
	 * Gets a map containing all content package file locations
	 * @param contentPackageUrl The content package base url
	 * @return The map containing all content package file locations 
	 * @throws MalformedURLException
	 * @throws Exception
	 */
	private Map<String, URL> getContentPackageFileStructure(URL contentPackageUrl) throws MalformedURLException, Exception {
		// Keys are relative paths as listed by the server. Directories map to null. A path listed
		// both as a directory and as a file ends up as a file, because files are put second.
		Map<String, URL> result = new HashMap<String, URL>();	// <location, file download url or null if folder)
		
		// Get all directories
		String directoryList = HttpUtils.readString(new URL(contentPackageUrl, "get_files.php?type=dirs"));
		// A null or empty answer means no directories.
		if(directoryList != null && directoryList.length() > 0) {
			// Comma-separated. With "a,,b," the trailing empty part is dropped by split and the
			// inner one is skipped below.
			String[] directories = directoryList.split(",");
			for(String directory : directories) {
				if(directory != null && directory.length() != 0) {
					result.put(directory, null);
				}
			}
		}
		
		// Get all files
		String fileList = HttpUtils.readString(new URL(contentPackageUrl, "get_files.php?type=files"));
		if(fileList != null && fileList.length() > 0) {
			String[] files = fileList.split(",");
			for(String file : files) {
				if(file != null && file.length() != 0) {
					// Each file URL is resolved against the package base URL.
					result.put(file, new URL(contentPackageUrl, file));
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Gets the remote content package size in bytes. Caution: This requires that the files are available. So you are not able to determine the size
	 * with the order file structure only.
	 * @param filesMap The map of files
	 * @return The size in bytes as the sum of the reported content lengths.
	 * @throws IOException 
	 */
	private int getRemoteContentPackageSize(Map<String, URL> filesMap) throws IOException {
		// The sum is kept in an int, so it is only meaningful below 2,147,483,647 bytes.
		int result = 0;
		
		for(String key : filesMap.keySet()) {
			URL url = filesMap.get(key);
			
			// Directories add nothing to the size.
			if(url == null) {
				// This is a directory. Do nothing here because it is empty
		
			} else {
				int fileSize = 0;
				
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				try {
					urlConnection.setReadTimeout(10000);
					urlConnection.setConnectTimeout(10000);
					// Only the response headers are needed. The body is never read.
					urlConnection.connect();
					
					// This is -1 when the server sends no length, or when the length does not fit
					// in an int.
					fileSize = urlConnection.getContentLength();
				} finally {
					urlConnection.disconnect();
				}
	
				// -1: the server did not report the length
				if(fileSize > 0)
					result += fileSize;
			}
		}
	
		return result;
	}
	
	/**
     * Downloads all files from the webservice to the local directory.
     * @param rootDir The root directory below which all files and folders will be created.
     * @param filesMap The map of files (Map key = local file location, value = url, or null if its a folder) 
     * @return The list of downloaded files, or null if cancelled
     * @throws IOException 
     */
    private List<File> downloadFilesToDirectory(File rootDir, Map<String, URL> filesMap) throws IOException {
    	List<File> result = new ArrayList<File>();
    	
    	// Leftovers from an earlier attempt are removed so they are not moved into the target.
    	FileUtils.emptyDir(rootDir);	// Cleanup all files in the root dir
    	
        byte data[] = new byte[8192]; 
        int count;
        // Running progress value, either bytes or entries depending on computeContentPackageSize.
        int totalCount = 0;
        
        // HashMap order is arbitrary. A file can come before its directory entry, which is why
        // parents are created per file below.
        for(String locationKey : filesMap.keySet()) {
        	URL fileUrl = filesMap.get(locationKey);
        	
        	if(fileUrl == null) {
        		// This is a directory
        		File directory = resolveLocation(rootDir, locationKey);
        		if(! directory.exists())
        			directory.mkdirs();
        		
        		result.add(directory);
        	} else {
        		// This is a file download
            	File targetFile = resolveLocation(rootDir, locationKey);
            	
            	File targetFileDir = targetFile.getParentFile();
            	if(targetFileDir != null) {
            		if(! targetFileDir.exists())
            			targetFileDir.mkdirs();
            	}
            	
            	// The file is listed before its download, so a cancelled download still leaves it
            	// in the list.
            	result.add(targetFile);
            	
            	InputStream inputStream = null;
            	OutputStream outputStream = null;
            	HttpURLConnection urlConnection = null;
            	
            	try {
	            	urlConnection = (HttpURLConnection) fileUrl.openConnection();
	                urlConnection.setReadTimeout(10000);
	                urlConnection.setConnectTimeout(10000);
	                
	            	// Write to local file system
	                outputStream = new FileOutputStream(targetFile);
	                
	                // Read the binary data from the server
	                inputStream = new BufferedInputStream(urlConnection.getInputStream());
	                
	            	while((count = inputStream.read(data)) != -1) {
	            		// The check runs after a read and before the write, so the chunk just read
	            		// is dropped. The partial file stays until onCancelled removes the temp
	            		// directory.
	            		if(isCancelled()) 
	            			break;
	            		
	                	if(this.computeContentPackageSize) {
	                		// The exact size is known. Calculate the progress in bytes
	                		totalCount += count;
	                		// Published at most once per chunk of up to 8192 bytes.
	                		publishProgress(totalCount);
	                	}
	    				
	    				outputStream.write(data, 0, count);
		            }
            	} finally {
            		// Clean up
            		if (outputStream != null) {
            			outputStream.flush();
            		}
            		
            		if (outputStream != null) {
            			outputStream.close();
            		}
            		
            		if (inputStream != null) {
            			inputStream.close();
            		}
            		
            		if(urlConnection != null) {
            			urlConnection.disconnect();
            		}
            	}
        	}
        	
        	// Checked after every entry, so no further entry is started once cancelled.
        	if(isCancelled()) {
        		this.responseCode = ResponseCode.CANCELLED;
				result = null;
				break;
			}
        	
			// Example: 3 directories and 7 files publish 1 to 10, against the maximum of 10 set
			// from filesMap.size().
			if(! this.computeContentPackageSize) {
				totalCount++;
				publishProgress(totalCount);
			}
        }

        return result;
    }
    
    /**
     * Resolves a location below the given root directory.
     * @param rootDir The root directory
     * @param location The relative location
     * @return The file for the location
     * @throws IOException If the location does not lie below the root directory
     */
    private static File resolveLocation(File rootDir, String location) throws IOException {
    	File file = new File(rootDir, location);
    	// Canonical paths resolve ".." and symbolic links. With root "/tmp/update_k", the location
    	// "../x" becomes "/tmp/x" and is rejected.
    	String rootPath = rootDir.getCanonicalPath();
    	String filePath = file.getCanonicalPath();
    	// The separator keeps a sibling such as "/tmp/update_k2/f" from matching the root
    	// "/tmp/update_k".
    	String prefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
    	// A location that resolves to the root itself is accepted.
    	if(! filePath.equals(rootPath) && ! filePath.startsWith(prefix)) {
    		throw new IOException("Location outside of the content package: " + location);
    	}
    	return file;
    }
	
	/**
	 * Listener for the callbacks
	 */
	public static interface ContentPackageUpdaterTaskListener {
		/**
		 * Will get called when asynchronous get the remote content package size is finished
		 * @param size The size of the remote content package in bytes
		 */
		public void onFinishFilesSizeReader(Integer size);
		
		/**
		 * Will get called by when asynchronous update content package progress is updated
		 * @param currentSize
		 * @param maxSize
		 */
		public void onProgressUpdateContentPackage(Integer currentSize, Integer maxSize);
		
		/**
		 * Will get called by when asynchronous update content package is finished
		 * @param responseCode The response code
		 * @param keyName The key name
		 * @param sourceKey The source key
		 * @param remoteContentPackageConfig The remote content package config if it has been installed, the local one otherwise.
		 */
		public void onFinishUpdateContentPackage(ResponseCode responseCode, String keyName, String sourceKey, ContentPackage remoteContentPackageConfig);
	}
}
