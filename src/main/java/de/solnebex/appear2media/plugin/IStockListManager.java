package de.solnebex.appear2media.plugin;

import de.solnebex.appear2media.ResponseCode;
import de.solnebex.appear2media.StockListItem;

import java.util.List;

public interface IStockListManager {
	public interface IStockListManagerListener {
		/**
		 * stockListItems is null only when the request could not start. Otherwise it may be empty.
		 */
		public void onFinishFetchStockListItems(
				ResponseCode responseCode, List<StockListItem> stockListItems);
	}
	
	public void fetchStockListItems(IStockListManagerListener listener);
	
	public String getDescrForSourceKey(String sourceKey);
	public String getCoverImgForSourceKey(String sourceKey);
	public String getTitleForSourceKey(String sourceKey);
	
	/**
	 * Cancels every still not stopped task which can lead to a change of the stock list manager components
	 */
	public void cancel();
}
