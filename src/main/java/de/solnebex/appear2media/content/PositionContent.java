package de.solnebex.appear2media.content;

/**
 * Content of type MapPrint: a position to show on a map.
 */
public class PositionContent extends Content {

	private static final long serialVersionUID = -8100915437402207931L;

	/**
	 * Kept as strings and joined unchanged into a geo URI, e.g. 48.1 and 11.6 give "48.1,11.6".
	 */
	private String latitude;
	private String longitude;

	public PositionContent() {
		super(TYPE_MAP);
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

}
