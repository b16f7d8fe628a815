/*
 * Shows the stock list titles in a plain ListView. onCreate starts an asynchronous fetch through
 * the stock list manager, and onFinishFetchStockListItems stores the items and fills the adapter.
 * A tap takes the stored item at the same position and opens FancyCoverFlowScannerActivity for its
 * source key. The titles are built from the stored list in its own order, which keeps adapter
 * positions and items aligned.
 */
package de.solnebex.appear2media;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.appear2media.turnon.R;
import de.solnebex.appear2media.plugin.A2MLib;
import de.solnebex.appear2media.plugin.IStockListManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the stock lists; choosing one opens the cover selection of its source.
 */
public class StockListChoiceActivity extends Activity implements IStockListManager.IStockListManagerListener {

	protected static final String LOG_TAG = "SCREEN_STOCK_LIST_CHOICE";

	protected ListView listView = null;

	/**
	 * Starts empty, so the field is non-null before the fetch returns. Until then the list has no
	 * adapter and no row can be tapped.
	 */
	private List<StockListItem> stockListItems = new ArrayList<StockListItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		listView = new ListView(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(StockListChoiceActivity.this, FancyCoverFlowScannerActivity.class);
				// The position indexes the stored items, because the titles were built from them
				// one by one in the same order.
				intent.putExtra("EXTRA_LIST_KEY", stockListItems.get(position).getSourceKey());
				startActivity(intent);
				overridePendingTransition(R.anim.activity_slide_in_right, R.anim.activity_slide_out_left);
			}
		});
		setContentView(listView);

		A2MLib.getStockListManager().fetchStockListItems(this);
	}

	@Override
	protected void onDestroy() {
		// Cancels the fetch started in onCreate when the screen closes.
		A2MLib.getStockListManager().cancel();
		super.onDestroy();
	}

	@Override
	public void onFinishFetchStockListItems(ResponseCode responseCode, List<StockListItem> stockListItems) {
		// Replaces the list read by the click listener, so later taps use the fetched items.
		this.stockListItems = stockListItems;

		List<String> titles = new ArrayList<String>();
		for (StockListItem stockListItem : stockListItems) {
			titles.add(stockListItem.getTitle());
		}
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}
}
