package de.solnebex.utils;

import android.os.AsyncTask;

import de.solnebex.appear2media.ResponseCode;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

/**
 * 
 * The FilesSizeReaderTask sums up the sizes of the files given in a Map of
 * file paths to URLs. After the whole process has been finished, the listener
 * which implements the FilesSizeReaderTaskListener interface is called with
 * the responseCode and the total size of all files.
 * 
 */
public class FilesSizeReaderTask extends
		AsyncTask<Map<String, URL>, Integer, Integer> {
	private static final String LOG_TAG = "FILES_SIZE_READER";

	public interface FilesSizeReaderTaskListener {
		/**
		 * Called when the determination of the total amount of all files to be
		 * downloaded has been finished.
		 * 
		 * @param responseCode
		 *            The responseCode of the task.
		 * @param totalSize
		 *            The total amount of content which has to be downloaded.
		 *            You can use this now to allow provide a progress which is
		 *            more or less exact for the whole content package download.
		 */
		void onFinishFilesSizeReaderTask(ResponseCode responseCode,
				Integer totalSize);
	}

	private FilesSizeReaderTaskListener listener = null;
	private ResponseCode responseCode = ResponseCode.NOT_STARTED;

	/**
	 * Constructs a new FilesSizeReaderTask.
	 * 
	 * @param listener
	 *            The FilesSizeReaderTaskListener of this task .
	 */
	public FilesSizeReaderTask(FilesSizeReaderTaskListener listener) {
		this.listener = listener;
	}

	/**
	 * Reads each length from the response headers of a GET request; null URLs (directories) count
	 * as zero.
	 */
	@Override
	protected Integer doInBackground(Map<String, URL>... filesToDownload) {
		int totalLength = 0;
		responseCode = ResponseCode.NOT_STARTED;

		try {
			// loop through all files in the filesToDownload Map, get their
			// length and sum up them.
			for (String fileEntryKey : filesToDownload[0].keySet()) {
				URL fileUrl = filesToDownload[0].get(fileEntryKey);

				if (fileUrl != null) {
					HttpURLConnection connection = (HttpURLConnection) fileUrl
							.openConnection();

					try {
						connection.setReadTimeout(10000);
						connection.setConnectTimeout(10000);
						// might be -1: server did not report the length
						connection.connect();
						// A server that sends no length returns -1, which is not counted; the
						// total is only an estimate.
						int fileLength = connection.getContentLength();
						// The int total can overflow once content passes about 2 GiB.
						if (fileLength > 0)
							totalLength += fileLength;
					} finally {
						connection.disconnect();
					}
				}
			}

			responseCode = ResponseCode.OK;
		} catch (Exception e) {
			// After an error, the partial sum up to the failing file is still returned with ERROR.
			responseCode = ResponseCode.ERROR;
		}

		return totalLength;
	}

	@Override
	protected void onPostExecute(Integer totalLength) {
		if (listener != null) {
			listener.onFinishFilesSizeReaderTask(responseCode, totalLength);
		}
	}
}
