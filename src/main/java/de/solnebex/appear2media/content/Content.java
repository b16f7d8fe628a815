package de.solnebex.appear2media.content;

import java.io.Serializable;
import java.util.Date;

/**
 * Base content element built from a URL; subclasses fix the type in their constructor, while plain
 * instances carry any type string, including ones not listed below.
 */
public class Content implements Serializable {

	/**
	 * Query parameter names read by ContentManager; these parameters are removed from the stored
	 * value so that only foreign parameters remain.
	 */
	public static final String ATTR_TYPE = "a2mtype";
	public static final String ATTR_TAGS = "a2mtags";
	public static final String ATTR_TITLE = "a2mtitle";
	public static final String ATTR_HARDWARE_ACCELERATION = "a2mha";
	public static final String ATTR_ORIENTATION = "a2morientation";
	public static final String ATTR_CALLBACK = "a2mcallback";
	
	/**
	 * Type strings compared with the a2mtype parameter; an unknown value still yields a plain
	 * Content with that type.
	 */
	public static final String TYPE_DOCUMENT = "DocumentPrint";
	public static final String TYPE_VIDEO = "VideoPrint";
	public static final String TYPE_SOUND = "SoundPrint";
	public static final String TYPE_LINK = "LinkPrint";
	public static final String TYPE_SHARE = "SharePrint";
	public static final String TYPE_CALL = "CallPrint";
	public static final String TYPE_MAP = "MapPrint";
	public static final String TYPE_ROUTE = "RoutePrint";
	public static final String TYPE_CALENDAR = "CalendarPrint";
	public static final String TYPE_EMAIL = "EmailPrint";
	public static final String TYPE_TAG = "TagPrint";
	public static final String TYPE_COMMAND = "Command";
	public static final String TYPE_LINK_SINGLE = "SingleLinkPrint";
	public static final String TYPE_NAVIGATION_EXT = "ExternalNavigationPrint";
	public static final String TYPE_LINK_EXT = "ForceExternal";
	public static final String TYPE_MALFORMED_URL = "MalformedURL";
	public static final String TYPE_ANALYTICS = "Analytics";

	/**
	 * Allowed values for orientationType; the setter does not check them, so any string from the
	 * URL is kept.
	 */
	public static final String TYPE_ORIENTATION_BOTH = "both";
	public static final String TYPE_ORIENTATION_LANDSCAPE_LEFT = "landscapeLeft";
	public static final String TYPE_ORIENTATION_LANDSCAPE_RIGHT = "landscapeRight";
	public static final String TYPE_ORIENTATION_PORTRAIT = "portrait";
	
	private static final long serialVersionUID = -4571720264396905187L;

	public Content(String type) {
		this.type = type;
	}

	/**
	 * URL, which will be called before a content element starts.
	 */
	private String callback;

	/**
	 * The key of the content package
	 */
	private String parentKey;

	/**
	 * The key of the stock, where the content container belongs to
	 */
	private String sourceKey;

	/**
	 * 
	 * @return The type of the content element
	 */
	public String getType() {
		return type;
	}

	/**
	 * The type of the content element
	 */
	private String type;

	/**
	 * The title of the content element [optional] (used by URL coded content
	 * containers)
	 */
	private String title;

	/**
	 * The value of the content element [optional] (used by URL coded content
	 * containers)
	 * 
	 */
	private String value;

	/**
	 * The key value pairs of the content element [optional] (used by URL coded
	 * content containers)
	 */
	private String tags;

	/**
	 * Set only for hierarchical URLs in ContentManager; null for the other content kinds.
	 */
	private Date timestamp;

	/**
	 * Turns on or turns off hardware acceleration
	 */

	private Boolean enableHardwareAcceleration = null;
	
	/**
	 * Orientation type can be <code>both, portrait, landscapeLeft, landscapeRight</code> 
	 */
	private String orientationType;

	public String getCallback() {
		return callback;
	}

	public void setCallback(String callback) {
		this.callback = callback;
	}

	public String getParentKey() {
		return parentKey;
	}

	public void setParentKey(String parentKey) {
		this.parentKey = parentKey;
	}

	public String getSourceKey() {
		return sourceKey;
	}

	public void setSourceKey(String sourceKey) {
		this.sourceKey = sourceKey;
	}

	

	public void setType(String type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public Boolean isEnableHardwareAcceleration() {
		return enableHardwareAcceleration;
	}

	public void setEnableHardwareAcceleration(Boolean enableHardwareAcceleration) {
		this.enableHardwareAcceleration = enableHardwareAcceleration;
	}

	public String getOrientationType() {
		return orientationType;
	}

	public void setOrientationType(String orientationType) {
		this.orientationType = orientationType;
	}

}
