/*
 * Plain holder for one stock list's source key, title, description and cover URL, filled through
 * setters. StockListChoiceActivity shows the title and passes the source key as EXTRA_LIST_KEY to
 * the cover selection.
 */
package de.solnebex.appear2media;

/**
 * One stock list, as read from the stock list JSON by the StockListManager.
 */
public class StockListItem {

	private String sourceKey;
	private String title;
	private String description;
	private String coverUrl;

	public String getSourceKey() {
		return sourceKey;
	}

	public void setSourceKey(String sourceKey) {
		this.sourceKey = sourceKey;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}
}
