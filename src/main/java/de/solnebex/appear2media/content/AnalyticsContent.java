/*
 * Content element of the analytics type that keeps the raw URL it was built from.
 */
package de.solnebex.appear2media.content;

public class AnalyticsContent extends Content {

	private static final long serialVersionUID = 6070003327273905392L;

	private String url;

	public AnalyticsContent() {
		super(TYPE_ANALYTICS);
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
