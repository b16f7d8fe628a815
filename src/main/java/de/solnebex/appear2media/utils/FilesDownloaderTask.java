package de.solnebex.appear2media.utils;

import android.os.AsyncTask;
import android.util.Log;

import de.solnebex.appear2media.AppConstants;
import de.solnebex.appear2media.ResponseCode;
import de.solnebex.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Downloads a map of relative path to URL into a temp dir, then replaces or merges the target dir
 * with it. A null URL marks a directory entry. Progress is the running byte total over all files.
 */
public class FilesDownloaderTask extends AsyncTask<Map<String, URL>, Integer, List<File>> {

	private final static String LOG_TAG = "FILES_DOWNLOADER";

	public interface FilesDownloaderTaskListener {

		void onProgressUpdateFilesDownloaderTask(ResponseCode responseCode, Integer progress);

		void onFinishFilesDownloaderTask(ResponseCode responseCode, List<File> files);
	}

	private FilesDownloaderTaskListener listener = null;

	// download dir
	private File tempDir  = null;

	// target
	private File targetDir = null;

	private ResponseCode responseCode = ResponseCode.NOT_STARTED;

	private boolean targetDirShouldBeEmptied = true;

	/**
	 * The temp dir is named "download_" plus the target's name, so tasks with equally named
	 * targets share it. It is created here, before execute.
	 */
	public FilesDownloaderTask(
			FilesDownloaderTaskListener listener,
			File targetDirCandidate,
			boolean... targetDirShouldBeEmptiedOnes)
	{
		// parent
		super();

		this.listener = listener;

		targetDir = targetDirCandidate;

		// will be replaced by target dir
		tempDir = new File(AppConstants.getTempDir(), "download_" + targetDirCandidate.getName());
		tempDir.mkdirs();

		// parameter
		assert targetDirShouldBeEmptiedOnes.length <= 1;
		// Only the first flag is read. With none, the target is replaced rather than merged.
		targetDirShouldBeEmptied = (targetDirShouldBeEmptiedOnes.length > 0) ? targetDirShouldBeEmptiedOnes[0] : true;
	}

	@Override
	protected List<File> doInBackground(Map<String, URL>... elements) {

		responseCode = ResponseCode.NOT_STARTED;

		try
		{
			// download to temp dir
			List<File> downloadedFiles = downloadFilesToDirectory(tempDir, elements[0]);

			// cancelled: the target stays as it is, onCancelled removes the temp dir
			if (downloadedFiles == null)
				return null;

			if (targetDirShouldBeEmptied)
			{
				// replace
				// target folder might not be empty
				if (targetDir.exists()) {
					// The target is removed first, so the whole temp dir can be renamed onto its
					// path in one step.
					FileUtils.emptyDir(targetDir);
					targetDir.delete();
				}

				// Rename can fail, e.g. across file systems, where moving each child fails as well.
				// The children are then copied.
				boolean movedWholeDir = tempDir.renameTo(targetDir);
				if (movedWholeDir == false)
				{
					FileUtils.copyFiles(tempDir, targetDir);

					// empty out the temp (all files have been copied)
					FileUtils.removeDir(tempDir);
				}
			}
			else {
				// merge

				// create if it does not exist
				Log.d(LOG_TAG, targetDir.toString());

				if (!targetDir.exists())
					targetDir.mkdirs();

				File[] children = tempDir.listFiles();
				for (File child : children) {

					File target = new File(targetDir, child.getName());
					Log.d(LOG_TAG, target.toString());

					// Directories are merged recursively, so files already in target subfolders
					// stay. Same-named files are overwritten.
					if (child.isDirectory())
					{
						// copy files
						target.mkdirs();
						this.copyFilesFromDirToDir(child, target);
						if (responseCode == ResponseCode.ERROR)
							throw new Exception("Failed to merge temp directory into target directory.");
					} else {

						// remove if already exists
						if (target.exists())
							target.delete();

						// move no matter where it has to go
						// by overwriting on the official location
						if (child.renameTo(target) == false)
							throw new Exception("Failed to rename temp directory to target directory.");
					}

				}

				// empty out the temp (all files have been moved)
				FileUtils.removeDir(tempDir);
			}

			responseCode = ResponseCode.OK;

			// the paths in the target dir
			return downloadedFiles;
		}
		catch(Exception ex)
		{
			// On any failure the temp dir is removed and null is returned. The target may already
			// have been emptied or partly merged.
			responseCode = ResponseCode.ERROR;
			Log.e(LOG_TAG, ex.getMessage(), ex);

			// undo
			FileUtils.removeDir(tempDir);
		}

		// nothing downloaded
		return null;
	}

	/**
	 * Moves files, not copies, recursing into subdirectories and overwriting same-named files.
	 * Errors are caught and logged here and set the ERROR response code, which the caller checks.
	 */
	boolean copyFilesFromDirToDir(File fromDir, File toDir) {

		Log.d(LOG_TAG, "called copyFilesFromDirToDir:" + fromDir.toString()+", "+toDir.toString());
		boolean movedFile = false;

		try {
			File[] children = fromDir.listFiles();

			for (File child : children) {

				File target = new File(toDir, child.getName());
				Log.d(LOG_TAG, "copyFiles destination:" + target.toString());

				if (child.isDirectory()) {
					Log.d(LOG_TAG, "file is a directory:" + target.toString());

					if (!target.exists())
						target.mkdirs();

					Log.d(LOG_TAG,target.toString());

					this.copyFilesFromDirToDir(child, target);

				} else {

					// remove if already exists
					if (target.exists())
						target.delete();

					// move no matter where it has to go
					// by overwriting on the official location
					movedFile = child.renameTo(target);
					if (movedFile == false)
						throw new Exception("Failed to rename temp directory to target directory.");
					else
						Log.d(LOG_TAG, target.toString());

				}

			}
		}
		catch (Exception ex)
		{
			responseCode = ResponseCode.ERROR;
			Log.e(LOG_TAG, ex.getMessage(), ex);
			// undo
			FileUtils.removeDir(tempDir);
		}

		return movedFile;
	}

	private List<File> downloadFilesToDirectory(File targetDir, Map<String, URL> elements) throws IOException
	{
		List<File> downloadedFiles = new ArrayList<File>();
		// clear out the target dir
		FileUtils.emptyDir(targetDir);

		byte[] databuffer = new byte[8192];
		// total bytes downloaded over all files
		int totalBytes = 0;

		for(String filePath : elements.keySet())
		{
			URL fileUrl = elements.get(filePath);
			Log.d(LOG_TAG, "Download file: "+fileUrl);

			if (fileUrl == null) {
				// it is a directory
				File dir = resolveInDirectory(targetDir, filePath);
				if (!dir.exists())
					dir.mkdirs();
				Log.d(LOG_TAG, "Created directory: "+dir);
				downloadedFiles.add(new File(this.targetDir, filePath));
			}
			else {
				File targetFile = resolveInDirectory(targetDir, filePath);

				// create the parent directories
				File parent = targetFile.getParentFile();
				if (parent != null && !parent.exists()) {
					parent.mkdirs();
				}

				Log.d(LOG_TAG, "Created file: "+targetFile);
				// listed where it is once moved into the target dir
				downloadedFiles.add(new File(this.targetDir, filePath));

				InputStream is = null;
				OutputStream os = null;
				HttpURLConnection urlConnection = null;

				try
				{
					urlConnection = (HttpURLConnection)fileUrl.openConnection();
					// 10 s limits for connect and each read. A timeout throws IOException, which
					// ends the whole task, not just this file.
					urlConnection.setReadTimeout(10 * 1000);
					urlConnection.setConnectTimeout(10 * 1000);
					is = new BufferedInputStream(urlConnection.getInputStream());
					os = new FileOutputStream(targetFile);
					int count;
					while ((count = is.read(databuffer)) != -1) {
						// Cancel is checked per 8 KB chunk. The partly written file stays until
						// onCancelled removes the temp dir.
						if (isCancelled()) {
							break;
						}
						// Cumulative over files, e.g. a 3000-byte file then a 5000-byte file ends
						// at 8000.
						totalBytes += count;
						this.publishProgress(totalBytes);
						os.write(databuffer, 0, count);
					}
				}
				finally
				{
					try
					{
						if (os != null)	os.flush();
						// Close streams
						if (os != null)	os.close();
					}
					finally
					{
						if (is != null) is.close();
						if (urlConnection != null)
							urlConnection.disconnect();
					}
				}
			}

			// Cancelling returns a null list and sets CANCELLED, stopping before the remaining
			// entries.
			if (isCancelled()) {
				responseCode = ResponseCode.CANCELLED;
				Log.d(LOG_TAG, "Cancelled download process.");
				downloadedFiles = null;
				break;
			}
		}
		return downloadedFiles;
	}

	/**
	 * Canonical paths resolve ".." and symlinks: with base /t, "../x" becomes /x and is rejected.
	 * The added separator stops /t2 from passing as inside /t.
	 */
	private static File resolveInDirectory(File baseDir, String relativePath) throws IOException
	{
		File resolved = new File(baseDir, relativePath);
		String basePath = baseDir.getCanonicalPath();
		String resolvedPath = resolved.getCanonicalPath();
		if (!resolvedPath.equals(basePath) && !resolvedPath.startsWith(basePath + File.separator))
			throw new IOException("Path outside of target directory: " + relativePath);
		return resolved;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		// Reports the responseCode current at the time of the update together with the byte total.
		if (this.listener != null)
			this.listener.onProgressUpdateFilesDownloaderTask(responseCode, progress[0]);
	}

	@Override
	protected void onCancelled() {
		// AsyncTask calls this instead of onPostExecute after cancel, so the listener gets no
		// finish callback then.
		FileUtils.removeDir(tempDir);
	}

	@Override
	protected void onPostExecute(List<File> downloadedFiles) {
		if (this.listener != null)
			this.listener.onFinishFilesDownloaderTask(responseCode, downloadedFiles);
	}
}
