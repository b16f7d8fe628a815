/*
 * Loads the list of stocks from a fixed URL as a JSON array, caches the raw text in shared
 * preferences, and keeps the parsed items plus per-source-key stock and resolve-key URLs in
 * memory. One shared instance is created lazily by instance, and ContentPackageManager asks it for
 * stock URLs. Until a list has been loaded, and for a null or empty source key, the URL getters
 * return fixed default URLs, while the title, description and cover getters return null.
 */
package de.solnebex.appear2media.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import de.solnebex.appear2media.ResponseCode;
import de.solnebex.appear2media.StockListItem;
import de.solnebex.utils.StringReaderTask;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StockListManager implements IStockListManager {
	
	private static final String LOG_TAG = "A2M_STOCK_LIST_MANAGER";
	
	/**
	 * Lazily created shared instance; calls to instance after the first ignore their context.
	 */
	private static StockListManager _instance = null;
	
	private List<StockListItemsReaderTask> stockListItemsReaderTasks = new ArrayList<StockListItemsReaderTask>();
	private SharedPreferences settings = null;
	
	/**
	 * All three are replaced together in onPostExecute and stay null until a list is first loaded;
	 * the URL getters test stockListItems before reading the maps.
	 */
	private List<StockListItem> stockListItems = null;
	private Map<String, String> stockUrls = null;
	private Map<String, String> resolveKeyUrls = null;
	
	private class StockListItemsReaderTask extends StringReaderTask {

		private IStockListManagerListener listener = null;
		
		public StockListItemsReaderTask(IStockListManagerListener listener) {
			super(null);
			this.listener = listener;
		}
		
		/**
		 * Falls back to the cached text when offline or when the download fails. With no cache,
		 * the code becomes ERROR_NO_INTERNET when offline, and keeps the download's own code when
		 * online.
		 */
		@Override
		protected String doInBackground(URL... urls) {
			boolean isOnline = A2MLib.isOnline();
			
			
			String key = "STOCK_LIST_ITEMS";
			String stringList = null;
			
			if (isOnline) {
				stringList = super.doInBackground(urls);	
			}

			if (isOnline && responseCode == ResponseCode.OK) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(key, stringList);
				editor.commit();
			} else {
				stringList = settings.getString(key, null);
				// only a stored list is a result
				if (stringList != null)
					responseCode = ResponseCode.OK;
				else if (!isOnline)
					responseCode = ResponseCode.ERROR_NO_INTERNET;
			}
			
			
			return stringList;
		}
		
		/**
		 * Each array element is an object. source_key, title, description and cover_url are
		 * optional and skipped when null or absent. stock_url and resolve_key_url are read with
		 * getString, so a missing one throws JSONException, stops the loop and sets ERROR.
		 * Whatever was built up to that point is still published, and a null text publishes empty
		 * collections.
		 */
		@Override
		protected void onPostExecute(String stringList) {
			
			if (!isCancelled()) {
				List<StockListItem> stockListItems = new ArrayList<StockListItem>();
				Map<String, String> stockUrls = new HashMap<String, String>();
				Map<String, String> resolveKeyUrls = new HashMap<String, String>();
				
				if (stringList != null) {
					try {
						JSONArray result = new JSONArray(stringList);
						
						for (int i = 0; i < result.length(); i++) {
							JSONObject entry = result.getJSONObject(i);
							
							StockListItem stockListItem = new StockListItem();
							if (!entry.isNull("source_key")) stockListItem.setSourceKey(entry.optString("source_key", null));
							if (!entry.isNull("title")) stockListItem.setTitle(entry.optString("title", null));
							if (!entry.isNull("description")) stockListItem.setDescription(entry.optString("description", null));
							if (!entry.isNull("cover_url")) stockListItem.setCoverUrl(entry.optString("cover_url", null));
							
							stockListItems.add(stockListItem);
							// Both maps are keyed by the item's source key, so a repeated key
							// keeps the URLs of its last entry.
							stockUrls.put(stockListItem.getSourceKey(), entry.getString("stock_url"));
							resolveKeyUrls.put(stockListItem.getSourceKey(), entry.getString("resolve_key_url"));
						}
					} catch (JSONException e) {
						this.responseCode = ResponseCode.ERROR;
					}
				}

				// New collections are assigned as a whole rather than the old ones being changed.
				StockListManager.this.stockListItems = stockListItems;
				StockListManager.this.stockUrls = stockUrls;
				StockListManager.this.resolveKeyUrls = resolveKeyUrls;
				
				if (!isCancelled() && this.listener != null) {
					this.listener.onFinishFetchStockListItems(this.responseCode, stockListItems);
				}
			}
			stockListItemsReaderTasks.remove(this);
		}
	}
	
	private StockListManager(Context context) {
		
		this.settings = context
				.getSharedPreferences("A2M_PLUGIN_PROPERTIES", Context.MODE_PRIVATE);
	}
	
	public static StockListManager instance(Context context) {
		
		if (_instance == null) {
			_instance = new StockListManager(context);
		}
		return _instance;
	}
	
	public void fetchStockListItems(IStockListManagerListener listener) {

		try {
			StockListItemsReaderTask task = new StockListItemsReaderTask(listener);
			task.execute(new URL("http://content-one.example/prod/app/stock_list.php"));

			stockListItemsReaderTasks.add(task);
		} catch (MalformedURLException e) {
			listener.onFinishFetchStockListItems(ResponseCode.ERROR, null);
		}
	}
	
	/**
	 * A null or empty key, or any key before a list has loaded, gives the fixed default URL.
	 * Otherwise the result is the URL read for that key from the stock list, which is null for a
	 * key the list did not contain.
	 */
	public String getStockUrlForSourceKey(String sourceKey) {
		String stockUrl = "http://content-two.example/prod/app/stock.php";
		
		if (sourceKey != null && !sourceKey.equals("")) {
			if (this.stockListItems != null) {
				stockUrl = this.stockUrls.get(sourceKey);
			}
		}
		
		return stockUrl;
	}
	
	/**
	 * Same rules as getStockUrlForSourceKey, applied to the resolve-key URLs.
	 */
	public String getResolveKeyUrlForSourceKey(String sourceKey) {
		String resolveKeyUrl = "http://content-two.example/prod/app/resolve_key.php";
		
		if (sourceKey != null && !sourceKey.equals("")) {
			if (this.stockListItems != null) {
				resolveKeyUrl = this.resolveKeyUrls.get(sourceKey);
			}
		}
		
		return resolveKeyUrl;
	}
	
	/**
	 * Linear search using TextUtils.equals, so a null key matches an item whose source key is
	 * null; the first match wins.
	 */
	public String getDescrForSourceKey(String sourceKey) {
		if (this.stockListItems != null) {
			for (StockListItem stockItem : this.stockListItems) {
				if (TextUtils.equals(stockItem.getSourceKey(), sourceKey)) 
					return stockItem.getDescription();
			}
		}
		return null;
	}
	
	public String getCoverImgForSourceKey(String sourceKey) {
		if (this.stockListItems != null) {
			for (StockListItem stockItem : this.stockListItems) {
				if (TextUtils.equals(stockItem.getSourceKey(), sourceKey)) 
					return stockItem.getCoverUrl();
			}
		}
		return null;
	}
	
	public String getTitleForSourceKey(String sourceKey) {
		if (this.stockListItems != null) {
			for (StockListItem stockItem : this.stockListItems) {
				if (TextUtils.equals(stockItem.getSourceKey(), sourceKey)) 
					return stockItem.getTitle();
			}
		}
		return null;
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		
		this.cancel();
	}

	/**
	 * The list is cleared here because a cancelled AsyncTask gets onCancelled instead of
	 * onPostExecute, and so never removes itself.
	 */
	public void cancel() {
		for (StockListItemsReaderTask task : stockListItemsReaderTasks) {
			task.cancel(true);
		}
		stockListItemsReaderTasks.clear();
	}
}
