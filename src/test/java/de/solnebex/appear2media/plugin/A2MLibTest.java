/*
 * Starts the library twice through TestSupport and checks what each start leaves in storage. The
 * first start unpacks the bundled "turnon" package into its package folder and moves its extras
 * file into the additional content folder. The bundled folder is then deleted and two previews are
 * stored, one backdated. The second start must not unpack the bundle again. It must delete the
 * folders and database row of the preview older than a week while keeping the newer one.
 */
package de.solnebex.appear2media.plugin;

import de.solnebex.appear2media.PluginConstants;
import de.solnebex.appear2media.TestSupport;
import de.solnebex.appear2media.content.ContentPackage;
import de.solnebex.appear2media.db.DbHelper;
import de.solnebex.utils.FileUtils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class A2MLibTest {

	@Test
	public void firstStartImportsTheBundledPackageOnceAndLaterStartsRemoveOldPreviews() throws Exception {
		TestSupport.resetSingletons();
		TestSupport.startLib();
		File bundled = PluginConstants.getContentPackageDir("turnon", "");
		assertTrue(new File(bundled, "ContentPackage.xml").exists());
		assertTrue(new File(bundled, "arelConfig.xml").exists());
		assertTrue(new File(A2MLib.getAdditionalContentFolder(), "turnon.txt").exists());
		// The extras file ends up only in the additional content folder; no copy stays under
		// extras in the package folder.
		assertFalse(new File(bundled, "extras/turnon.txt").exists());

		DbHelper dbHelper = new DbHelper(RuntimeEnvironment.getApplication());
		ContentPackage preview = new ContentPackage();
		preview.version = "1";
		// Both previews get a current timestamp plus a package folder and a preview folder.
		for (String key : new String[] { "old", "new" }) {
			dbHelper.insertOrUpdatePreviewContentPackage(key, "s", preview);
			dbHelper.updateContentPackageTimestamp(key, "s");
			PluginConstants.getContentPackageDir(key, "s").mkdirs();
			PluginConstants.getPreviewContentPackageDir(key, "s").mkdirs();
		}
		// Eight days back in epoch seconds, the unit the timestamp column holds. Direct SQL sets
		// it for the "old" row only.
		long eightDaysAgo = System.currentTimeMillis() / 1000 - 8 * 24 * 60 * 60;
		dbHelper.getWritableDatabase().execSQL("UPDATE PREVIEW_CONTENT_PACKAGE SET timestamp = ? WHERE content_package_key = ?",
				new Object[] { String.valueOf(eightDaysAgo), "old" });
		// With the bundled folder gone, the second start can show that it does not unpack the
		// bundle again.
		FileUtils.removeDir(bundled);

		// a later start imports nothing and removes the preview packages older than a week
		TestSupport.resetSingletons();
		TestSupport.startLib();
		assertFalse(bundled.exists());
		assertFalse(PluginConstants.getContentPackageDir("old", "s").exists());
		assertFalse(PluginConstants.getPreviewContentPackageDir("old", "s").exists());
		assertNull(dbHelper.getPreviewContentPackage("old", "s"));
		assertTrue(PluginConstants.getContentPackageDir("new", "s").exists());
		assertNotNull(dbHelper.getPreviewContentPackage("new", "s"));
	}
}
