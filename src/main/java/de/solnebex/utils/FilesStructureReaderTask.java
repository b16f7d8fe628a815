package de.solnebex.utils;

import android.os.AsyncTask;

import de.solnebex.appear2media.ResponseCode;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * The FilesStructureReaderTask maps the structure of files behind the given
 * contentUrl. After the whole process has been finished, the listener which
 * implements the FilesStructureReaderTaskListener interface is called with the
 * responseCode and a Map of local file paths to their remote URLs
 * (directories map to null).
 * 
 */
public class FilesStructureReaderTask extends
		AsyncTask<URL, Integer, Map<String, URL>> {
	private static final String LOG_TAG = "STRUCTURE_READER";

	public interface FilesStructureReaderTaskListener {
		/**
		 * Called when the determination of the local structure and his target
		 * URL of a remotely hosted content package has been finished.
		 * 
		 * @param responseCode
		 *            The responseCode of the task.
		 * @param structure
		 *            The file structure with the URLs to the files.
		 */
		void onFinishFilesStructureReaderTask(ResponseCode responseCode,
				Map<String, URL> structure);
	}

	private FilesStructureReaderTaskListener listener = null;
	private ResponseCode responseCode = ResponseCode.NOT_STARTED;

	/**
	 * Constructs a new FilesStructureReaderTask.
	 * 
	 * @param listener
	 *            The FilesStructureReaderTaskListener of this task .
	 */
	public FilesStructureReaderTask(FilesStructureReaderTaskListener listener) {
		this.listener = listener;
	}

	/**
	 * Only the first URL is used; on error the map built so far is still passed on, with ERROR.
	 */
	@Override
	protected Map<String, URL> doInBackground(URL... contentPackageUrl) {
		return queryContentPackageFileStructure(contentPackageUrl[0]);
	}

	@Override
	protected void onPostExecute(Map<String, URL> result) {
		if (listener != null) {
			listener.onFinishFilesStructureReaderTask(responseCode, result);
		}
	}

	/**
	 * Querys the structure of files under the given contentUrl and returns it
	 * as a Map with local file entries and their full remote URL.
	 * 
	 * @param contentUrl
	 *            The content package URL pointing to the content for which the
	 *            file structure should be determined.
	 */
	private Map<String, URL> queryContentPackageFileStructure(URL contentUrl) {
		Map<String, URL> files = new HashMap<String, URL>();

		try {
			// Get all directories from the server
			String dirs = HttpUtils.readString(new URL(contentUrl,
					"get_files.php?type=dirs"));

			// Add all directories to the map
			if (dirs != null && dirs.length() > 0) {
				// The server sends a comma-separated list; empty parts are skipped, so a trailing
				// comma is harmless.
				String[] dirPaths = dirs.split(",");

				for (String dir : dirPaths) {
					if (dir != null && dir.length() != 0) {
						// A null value marks a directory; the downloader creates it instead of
						// fetching it.
						files.put(dir, null);
					}
				}
			}

			// Get all files from the server
			String filesString = HttpUtils.readString(new URL(contentUrl,
					"get_files.php?type=files"));

			// Add all file entries to the map list
			if (filesString != null && filesString.length() > 0) {
				String[] filePaths = filesString.split(",");

				for (String file : filePaths) {
					if (file != null && file.length() != 0) {
						// File paths resolve against contentUrl the same way, e.g. "img/a.png"
						// becomes contentUrl plus "img/a.png".
						files.put(file, new URL(contentUrl, file));
					}
				}
			}

			responseCode = ResponseCode.OK;
		} catch (Exception e) {
			responseCode = ResponseCode.ERROR;
		}

		return files;
	}
}
