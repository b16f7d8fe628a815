/*
 * Fetches and parses a content package's XML description off the main thread. doInBackground asks
 * the stock list manager for the resolver URL of the source key and appends the package key as the
 * "key" query parameter. It reads the response body as the package's base URL, downloads
 * ContentPackage.xml relative to it and parses it. The outcome code is kept in a field.
 * onPostExecute passes that code, both keys and the parsed package, or null, to the listener on
 * the UI thread.
 */
package de.solnebex.appear2media.content;

import android.os.AsyncTask;

import de.solnebex.appear2media.ResponseCode;
import de.solnebex.appear2media.plugin.A2MLib;
import de.solnebex.appear2media.plugin.StockListManager;
import de.solnebex.utils.HttpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParserException;

public class ContentPackageConfigHttpReaderTask extends AsyncTask<Void, Void, ContentPackage> {
	public interface ContentPackageConfigHttpReaderTaskListener {
		public void onFinishContentPackageConfigHttpReaderTask(ResponseCode responseCode,
																String contentPackageKey,
																String sourceKey,
																ContentPackage result);
	}

	private static final String LOG_TAG = "CONTENT_PACKAGE_CONFIG_READER";

	private ContentPackageConfigHttpReaderTaskListener listener = null;
	protected String contentPackageKey = null;
	protected String sourceKey = null;
	/**
	 * Set to OK only after parsing returns. Any exception sets ERROR and leaves the result null.
	 */
	protected ResponseCode responseCode = ResponseCode.NOT_STARTED;

	private StockListManager stockListManager = null;

	/**
	 * Resolved base URL, kept after the run. It stays null if resolution fails.
	 */
	protected URL keyResolverUrl = null;

	public ContentPackageConfigHttpReaderTask(ContentPackageConfigHttpReaderTaskListener listener,
												String contentPackageKey,
												String sourceKey) {
		this.listener = listener;
		this.contentPackageKey = contentPackageKey;
		this.sourceKey = sourceKey;

		// Looked up once when the task is created, not when it runs.
		stockListManager = (StockListManager) A2MLib.getStockListManager();
	}

	@Override
	protected ContentPackage doInBackground(Void... params) {

		ContentPackage contentPackage = null;
		InputStream input = null;
		HttpURLConnection conn = null;

		try {
			// resolve key with "key resolver"
			String urlString = HttpUtils.readString(new URL(stockListManager.getResolveKeyUrlForSourceKey(sourceKey)
					+ "?key=" + contentPackageKey));
			// create reference for easy subpath extension
			keyResolverUrl = new URL(urlString);
			// and create url to the content package description file
			URL contentPackageUrl = new URL(keyResolverUrl, "ContentPackage.xml");

			conn = (HttpURLConnection) contentPackageUrl.openConnection();
			// A timeout surfaces as an IOException and ends as ERROR.
			conn.setReadTimeout(10000 /* milliseconds */);
			conn.setConnectTimeout(10000 /* milliseconds */);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			// Starts the query
			conn.connect();
			input = conn.getInputStream();

			ContentPackageConfigParser configParser = new ContentPackageConfigParser();
			// parse closes the stream in its own finally block. The close in this method's finally
			// block then runs as well, and its IOException is ignored.
			contentPackage = configParser.parse(input);
			responseCode = ResponseCode.OK;

		} catch (IOException e) {
			responseCode = ResponseCode.ERROR;
		} catch (XmlPullParserException e) {
			responseCode = ResponseCode.ERROR;
		} catch (Exception e) {
			// Runtime exceptions are caught here too, so the task always reaches onPostExecute
			// with a code.
			responseCode = ResponseCode.ERROR;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					// ignore
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		return contentPackage;
	}

	@Override
	protected void onPostExecute(ContentPackage result) {
		// Without a listener the result is dropped.
		if (listener != null) {
			listener.onFinishContentPackageConfigHttpReaderTask(responseCode, contentPackageKey, sourceKey, result);
		}
	}
}
