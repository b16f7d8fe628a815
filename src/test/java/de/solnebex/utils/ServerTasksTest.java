/*
 * Runs the download and reader tasks against HTTP content for the content-two.example host. Files
 * are compared with the local copies under stubs/data/sources/default/flyer. The plugin
 * FilesDownloaderTask and the appear2media.utils one get the same checks through downloader and
 * download: replacing or merging into a target, keeping paths inside it, copying across file
 * systems, and leaving the target alone on cancel. The reader tasks report through the three
 * listener methods this class implements. These store a response code and result in shared fields,
 * which await polls while running the main looper.
 */
package de.solnebex.utils;

import android.os.AsyncTask;
import android.os.Looper;

import de.solnebex.appear2media.ResponseCode;
import de.solnebex.appear2media.TestSupport;
import de.solnebex.appear2media.utils.CheckUrlConnectivityTask;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The download and reader tasks against the content servers' stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerTasksTest implements FilesSizeReaderTask.FilesSizeReaderTaskListener, FilesStructureReaderTask.FilesStructureReaderTaskListener, StringReaderTask.StringReaderTaskListener {

	private static final String PACKAGE_URL = "http://content-two.example/prod/app/packages/flyer/";
	private static final File PACKAGE_DATA = new File("stubs/data/sources/default/flyer");

	/**
	 * Written by the listener callbacks and read after await. await clears responseCode first, so
	 * a value left by an earlier task cannot end the wait early.
	 */
	private ResponseCode responseCode;
	private Object result;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		TestSupport.startLib();
	}

	/**
	 * The optional flag is passed through unchanged. With no flag the target is emptied before
	 * downloading, while false merges into what is there.
	 */
	private static AsyncTask<Map<String, URL>, Integer, List<File>> downloader(boolean pluginDownloader, File targetDir, boolean... targetDirShouldBeEmptied) {
		return pluginDownloader
				? new FilesDownloaderTask(null, targetDir, targetDirShouldBeEmptied)
				: new de.solnebex.appear2media.utils.FilesDownloaderTask(null, targetDir, targetDirShouldBeEmptied);
	}

	@SuppressWarnings("unchecked")
	private static List<File> download(boolean pluginDownloader, File targetDir, Map<String, URL> files, boolean... targetDirShouldBeEmptied) throws Exception {
		// get blocks until the task finishes. A null list means the download failed.
		return downloader(pluginDownloader, targetDir, targetDirShouldBeEmptied).execute(files).get();
	}

	@Test
	public void bothFilesDownloadersReplaceOrMergeAndKeepPathsInsideTheTarget() throws Exception {
		Map<String, URL> files = new HashMap<String, URL>();
		// Keys are paths relative to the target, and a null URL marks a folder to create.
		files.put("sub", null);
		files.put("sub/info.txt", new URL(PACKAGE_URL + "sub/info.txt"));
		files.put("image.png", new URL(PACKAGE_URL + "image.png"));
		Map<String, URL> escaping = new HashMap<String, URL>();
		// A key that climbs out with "../" must make the download return null and write nothing
		// beside the target.
		escaping.put("../outside.png", new URL(PACKAGE_URL + "image.png"));

		for (boolean pluginDownloader : new boolean[] { true, false }) {
			File target = new File(RuntimeEnvironment.getApplication().getFilesDir(), "target_" + pluginDownloader);
			new File(target, "sub").mkdirs();
			new FileWriter(new File(target, "sub/kept.txt")).close();

			// Merging keeps the existing sub/kept.txt and adds the downloaded files.
			download(pluginDownloader, target, files, false);
			assertTrue(new File(target, "sub/kept.txt").exists());
			assertEquals(new File(PACKAGE_DATA, "image.png").length(), new File(target, "image.png").length());

			// Without the flag the old contents are cleared, so kept.txt is gone and the returned
			// list names the downloaded files.
			assertTrue(download(pluginDownloader, target, files).contains(new File(target, "sub/info.txt")));
			assertFalse(new File(target, "sub/kept.txt").exists());
			assertTrue(new File(target, "sub/info.txt").exists());

			assertNull(download(pluginDownloader, target, escaping));
			assertFalse(new File(target.getParentFile(), "outside.png").exists());

			// a target on another file system gets copies
			File otherFileSystem = new File("/dev/shm", "target_" + pluginDownloader);
			// The result counts three entries, the folder and both files. The folder is removed
			// afterwards so the next downloader starts without it.
			assertEquals(3, download(pluginDownloader, otherFileSystem, files).size());
			assertTrue(new File(otherFileSystem, "sub/info.txt").exists());
			FileUtils.removeDir(otherFileSystem);
		}
	}

	@SuppressWarnings("unchecked")
	@Test
	public void aCancelledDownloadLeavesTheTargetAndAFailedMergeIsAnError() throws Exception {
		// A one-element array lets the anonymous handler reach the task, which is only created
		// later in the loop.
		final AsyncTask<?, ?, ?>[] task = new AsyncTask<?, ?, ?>[1];
		Map<String, URL> cancelling = new HashMap<String, URL>();
		// Opening the connection cancels the running task and then opens a normal connection to
		// the same URL, so the cancel lands mid-download.
		cancelling.put("image.png", new URL(null, PACKAGE_URL + "image.png", new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL url) throws IOException {
				task[0].cancel(false);
				return new URL(url.toExternalForm()).openConnection();
			}
		}));
		Map<String, URL> subFolder = new HashMap<String, URL>();
		subFolder.put("sub", null);
		subFolder.put("sub/info.txt", new URL(PACKAGE_URL + "sub/info.txt"));

		for (boolean pluginDownloader : new boolean[] { true, false }) {
			File target = new File(RuntimeEnvironment.getApplication().getFilesDir(), "target_" + pluginDownloader);
			new File(target, "sub").mkdirs();
			new FileWriter(new File(target, "sub/kept.txt")).close();
			task[0] = downloader(pluginDownloader, target);
			((AsyncTask<Map<String, URL>, Integer, List<File>>) task[0]).execute(cancelling);
			// Waits until the task's status is FINISHED before the target is checked.
			TestSupport.settle(new Callable<Boolean>() {
				public Boolean call() {
					return task[0].getStatus() == AsyncTask.Status.FINISHED;
				}
			});
			// After the cancel, the old file is still there and no image was written.
			assertTrue(new File(target, "sub/kept.txt").exists());
			assertFalse(new File(target, "image.png").exists());

			// merged into a target without the folder, and then where a folder stands in a file's way
			File fresh = new File(RuntimeEnvironment.getApplication().getFilesDir(), "fresh_" + pluginDownloader);
			// A merge into a target that does not exist yet creates it along with the sub folder.
			assertTrue(download(pluginDownloader, fresh, subFolder, false).contains(new File(fresh, "sub/info.txt")));
			assertTrue(new File(fresh, "sub/info.txt").delete());
			// A folder standing where sub/info.txt must be written makes the merge return null.
			new File(fresh, "sub/info.txt/inside").mkdirs();
			assertNull(download(pluginDownloader, fresh, subFolder, false));
		}
	}

	@SuppressWarnings("unchecked")
	@Test
	public void readersGetSizesStructureAndTextFromTheServer() throws Exception {
		Map<String, URL> files = new HashMap<String, URL>();
		files.put("sub", null);
		files.put("image.png", new URL(PACKAGE_URL + "image.png"));
		files.put("sub/info.txt", new URL(PACKAGE_URL + "sub/info.txt"));
		// The folder entry adds nothing to the size. The total is the sum of both file lengths,
		// reported as an Integer.
		new FilesSizeReaderTask(this).execute(files);
		await();
		assertEquals(ResponseCode.OK, responseCode);
		assertEquals((int) (new File(PACKAGE_DATA, "image.png").length() + new File(PACKAGE_DATA, "sub/info.txt").length()), result);

		// Folders map to null and files to their URLs under the package URL, with nested paths
		// such as "sub/info.txt" as keys.
		new FilesStructureReaderTask(this).execute(new URL(PACKAGE_URL));
		await();
		Map<String, URL> structure = (Map<String, URL>) result;
		assertEquals(new HashSet<String>(Arrays.asList("extras", "sub", "ContentPackage.xml", "arelConfig.xml", "extras/flyer.txt", "image.png", "sub/info.txt")), structure.keySet());
		assertNull(structure.get("sub"));
		assertEquals(new URL(PACKAGE_URL + "sub/info.txt"), structure.get("sub/info.txt"));

		// StringReaderTask returns the response body. An unknown key gives ERROR with a null body.
		new StringReaderTask(this).execute(new URL("http://content-two.example/prod/app/stock.php"));
		await();
		assertEquals("flyer,poster", result);
		new StringReaderTask(this).execute(new URL("http://content-two.example/prod/app/resolve_key.php?key=unknown"));
		await();
		assertEquals(ResponseCode.ERROR, responseCode);
		assertNull(result);

		// The connectivity task gives true for a reachable file and false for an unknown host or a
		// string that is not a URL.
		assertTrue(new CheckUrlConnectivityTask().execute(PACKAGE_URL + "image.png").get());
		assertFalse(new CheckUrlConnectivityTask().execute("http://unknown-host.example/").get());
		assertFalse(new CheckUrlConnectivityTask().execute("no url").get());
	}

	/**
	 * Polls every 20 ms for up to 20 seconds, idling the main looper so the task's finish callback
	 * can run. On timeout responseCode stays null, and the next assertion fails.
	 */
	private void await() throws Exception {
		responseCode = null;
		long end = System.currentTimeMillis() + 20000;
		while (responseCode == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Override
	public void onFinishFilesSizeReaderTask(ResponseCode responseCode, Integer totalSize) {
		// Each listener method stores its code and result the same way, so await works for all
		// three tasks.
		this.responseCode = responseCode;
		this.result = totalSize;
	}

	@Override
	public void onFinishFilesStructureReaderTask(ResponseCode responseCode, Map<String, URL> structure) {
		this.responseCode = responseCode;
		this.result = structure;
	}

	@Override
	public void onFinishStringReaderTask(ResponseCode responseCode, String responseBody) {
		this.responseCode = responseCode;
		this.result = responseBody;
	}
}
