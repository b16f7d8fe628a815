package de.solnebex.appear2media.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import de.solnebex.appear2media.PluginConstants;
import de.solnebex.utils.AssetUtils;
import de.solnebex.utils.FileUtils;

import java.io.File;

/**
 * Process-wide singleton. It holds the application context and the content managers in static
 * fields, which the static getters read.
 */
public final class A2MLib {
	
	private static final String LOG_TAG_IMPORT = "INITIAL_CONTENT_IMPORT";
	
	private static A2MLib _instance = null;
	private static Context context = null;
	private static File additionalContentFolder = null;
	private static IStockListManager stockListManager = null;
	private static IContentPackageManager contentPackageManager = null;
	
	/**
	 * When an import path is given and this is the first start, bundled assets are copied into the
	 * content package directory. The first-start flag is then cleared whether or not an import
	 * happened, so a later start never imports.
	 */
	private A2MLib(final Context context, final File additionalContentFolder, final String initialImportPath) {
		A2MLib.context = context;
		A2MLib.additionalContentFolder = additionalContentFolder;
		
		PluginConstants.instance(context);
		contentPackageManager = new ContentPackageManager(context);
		stockListManager = StockListManager.instance(context);
		
		// Pre conditions check
		SharedPreferences settings = context.getSharedPreferences("A2M_PLUGIN_PROPERTIES", Context.MODE_PRIVATE);
		boolean isFirstStart = settings.getBoolean("IS_FIRST_START", true);

		if (initialImportPath != null && isFirstStart) {
			// ... and proceed
			AssetUtils.copyAssetFolder(context, initialImportPath, PluginConstants.getContentPackagesDir(""));

			// ... also grab additional content
			if (additionalContentFolder != null && PluginConstants.getContentPackagesDir("") != null) {
				copyExtraContent(PluginConstants.getContentPackagesDir(""));
			}
		}

		// Post condition
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("IS_FIRST_START", false);
		editor.commit();
		
		((ContentPackageManager) contentPackageManager).removeContentPackagesWithRunoutTimestamp();
	}

	public static A2MLib instance(final Context context, final File additionalContentFolder, final String initialImportPath) {
		// Only the first call's arguments take effect. Later calls return the existing instance
		// and ignore their parameters.
		if (_instance == null) {
			_instance = new A2MLib(context, additionalContentFolder, initialImportPath);
		}
		return _instance;
	}

	/**
	 * Checks if device is connected either to a mobile network or a wireless network. So it may do not guarantees a
	 * internet connection.
	 * 
	 * @return True when device is connected to a network otherwise false.
	 */
	public static boolean isOnline() {
		// This requires instance() to have been called first, so that context is set.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}
	
	/**
	 * Returns the folder where additional content is placed.
	 * 
	 * @return Folder where additional content is placed.
	 */
	public static File getAdditionalContentFolder() {
		return additionalContentFolder;
	}
	
	/**
	 * Returns the class that manages the stock lists.
	 * 
	 * @return The stock list manager.
	 */
	public static IStockListManager getStockListManager() {
		return stockListManager;
	}
	
	/**
	 * Returns the class that manages content packages.
	 * 
	 * @return The content package manager
	 */
	public static IContentPackageManager getContentPackageManager() {
		return contentPackageManager;
	}
	
	private static void copyExtraContent(File contentPackagesDir) {
		// Each package directory is scanned for a non-empty "extras" subfolder. Its files are
		// moved into the additional content folder, and failed moves are ignored so that the
		// remaining packages are still processed.
		for (File contentPackage : contentPackagesDir.listFiles()) {
			if (contentPackage.isDirectory()) {
				// Check for extras folder
				for (File subDirectoryOfContentPackage : contentPackage.listFiles()) {
					if (subDirectoryOfContentPackage.isDirectory() && "extras".equals(subDirectoryOfContentPackage.getName())
							&& subDirectoryOfContentPackage.listFiles().length > 0) {
						// Relocate contents of subDirectoryOfContentPackage to the additional content folder
						try {
							FileUtils.moveDirFiles(subDirectoryOfContentPackage, additionalContentFolder);
						} catch (Exception e) {
						}
					}
				}
			}
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		if (stockListManager != null) {
			stockListManager.cancel();
		}
		super.finalize();
	}
}
