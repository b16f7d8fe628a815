package de.solnebex.utils;

import android.os.AsyncTask;
import android.os.Looper;

import de.solnebex.appear2media.ResponseCode;
import de.solnebex.appear2media.TestSupport;
import de.solnebex.appear2media.utils.CheckUrlConnectivityTask;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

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

	private ResponseCode responseCode;
	private Object result;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		TestSupport.startLib();
	}

	@SuppressWarnings("unchecked")
	private static List<File> download(boolean pluginDownloader, File targetDir, Map<String, URL> files, boolean... targetDirShouldBeEmptied) throws Exception {
		AsyncTask<Map<String, URL>, Integer, List<File>> task = pluginDownloader
				? new FilesDownloaderTask(null, targetDir, targetDirShouldBeEmptied)
				: new de.solnebex.appear2media.utils.FilesDownloaderTask(null, targetDir, targetDirShouldBeEmptied);
		return task.execute(files).get();
	}

	@Test
	public void bothFilesDownloadersReplaceOrMergeAndKeepPathsInsideTheTarget() throws Exception {
		Map<String, URL> files = new HashMap<String, URL>();
		files.put("sub", null);
		files.put("sub/info.txt", new URL(PACKAGE_URL + "sub/info.txt"));
		files.put("image.png", new URL(PACKAGE_URL + "image.png"));
		Map<String, URL> escaping = new HashMap<String, URL>();
		escaping.put("../outside.png", new URL(PACKAGE_URL + "image.png"));

		for (boolean pluginDownloader : new boolean[] { true, false }) {
			File target = new File(RuntimeEnvironment.getApplication().getFilesDir(), "target_" + pluginDownloader);
			new File(target, "sub").mkdirs();
			new FileWriter(new File(target, "sub/kept.txt")).close();

			download(pluginDownloader, target, files, false);
			assertTrue(new File(target, "sub/kept.txt").exists());
			assertEquals(new File(PACKAGE_DATA, "image.png").length(), new File(target, "image.png").length());

			download(pluginDownloader, target, files);
			assertFalse(new File(target, "sub/kept.txt").exists());
			assertTrue(new File(target, "sub/info.txt").exists());

			assertNull(download(pluginDownloader, target, escaping));
			assertFalse(new File(target.getParentFile(), "outside.png").exists());
		}
	}

	@SuppressWarnings("unchecked")
	@Test
	public void readersGetSizesStructureAndTextFromTheServer() throws Exception {
		Map<String, URL> files = new HashMap<String, URL>();
		files.put("sub", null);
		files.put("image.png", new URL(PACKAGE_URL + "image.png"));
		files.put("sub/info.txt", new URL(PACKAGE_URL + "sub/info.txt"));
		new FilesSizeReaderTask(this).execute(files);
		await();
		assertEquals(ResponseCode.OK, responseCode);
		assertEquals((int) (new File(PACKAGE_DATA, "image.png").length() + new File(PACKAGE_DATA, "sub/info.txt").length()), result);

		new FilesStructureReaderTask(this).execute(new URL(PACKAGE_URL));
		await();
		Map<String, URL> structure = (Map<String, URL>) result;
		assertEquals(new HashSet<String>(Arrays.asList("extras", "sub", "ContentPackage.xml", "arelConfig.xml", "extras/flyer.txt", "image.png", "sub/info.txt")), structure.keySet());
		assertNull(structure.get("sub"));
		assertEquals(new URL(PACKAGE_URL + "sub/info.txt"), structure.get("sub/info.txt"));

		new StringReaderTask(this).execute(new URL("http://content-two.example/prod/app/stock.php"));
		await();
		assertEquals("flyer,poster", result);
		new StringReaderTask(this).execute(new URL("http://content-two.example/prod/app/resolve_key.php?key=unknown"));
		await();
		assertEquals(ResponseCode.ERROR, responseCode);
		assertNull(result);

		assertTrue(new CheckUrlConnectivityTask().execute(PACKAGE_URL + "image.png").get());
		assertFalse(new CheckUrlConnectivityTask().execute("http://unknown-host.example/").get());
		assertFalse(new CheckUrlConnectivityTask().execute("no url").get());
	}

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
