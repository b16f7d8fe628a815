/*
 * Turns a URL string into a Content object whose class and type depend on the URL's form.
 * extractContentFromUrl checks raw string prefixes first: "analytics" keeps the whole URL, and
 * "appear" becomes a command named by the host. Otherwise it hands hierarchical URIs to
 * buildContentObject and wraps opaque ones as external links. buildContentObject reads the a2mtype
 * query parameter to choose calendar, share, email, map, video or generic content. It then applies
 * the common title, tags, acceleration, orientation and callback parameters, and stores the URL
 * minus the consumed parameters as the value.
 */
package de.solnebex.appear2media.content;

import android.net.Uri;

import de.solnebex.utils.UrlUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

public class ContentManager {

	private static final String LOG_TAG = "CONTENT_MANAGER";

	/**
	 * Calendar start and end values must match this pattern: date and time joined by an
	 * underscore, for example yyyy-MM-dd_HH:mm:ss with real digits.
	 */
	public static final SimpleDateFormat CALENDAR_CONTENT_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss",
																								Locale.getDefault());

	/**
	 * Only hierarchical URLs get the package key, source key and a creation timestamp. Analytics,
	 * command and opaque results leave them null.
	 */
	public static Content extractContentFromUrl(String contentPackageKey, String sourceKey, String url) {
		Content content = null;
		Uri uri = Uri.parse(url);
		// Case-sensitive prefix test on the raw string, so anything beginning with these letters
		// matches, whatever follows.
		if (url.startsWith("analytics")) {
			AnalyticsContent con = new AnalyticsContent();
			con.setUrl(url);
			content = con;
		} else if (url.startsWith("appear")) {
			// Example:
			// appear://test?param1=value1&param2=value2
			CommandContent con = new CommandContent();
			con.setCommand(uri.getHost());
			// Every query parameter is copied into the parameter map, including the a2m attributes
			// read again below. A repeated key yields its first value.
			for (String key : uri.getQueryParameterNames()) {
				con.getParameters().put(key, uri.getQueryParameter(key));
			}
			Vector<String> tags = new Vector<String>();
			con.setTitle(UrlUtils.handleQueryParameter(uri, Content.ATTR_TITLE, tags));
			con.setTags(UrlUtils.handleQueryParameter(uri, Content.ATTR_TAGS, tags));

			// PlayVideo Settings
			String param = UrlUtils.handleQueryParameter(uri, Content.ATTR_HARDWARE_ACCELERATION, tags);
			// Absent means null (unspecified). Any present value other than "true", ignoring case,
			// becomes false.
			if (param != null) {
				con.setEnableHardwareAcceleration("true".equalsIgnoreCase(param));
			}

			// Orientation
			param = UrlUtils.handleQueryParameter(uri, Content.ATTR_ORIENTATION, tags);
			con.setOrientationType(param);

			// Callback
			param = UrlUtils.handleQueryParameter(uri, Content.ATTR_CALLBACK, tags);
			con.setCallback(param);

			content = con;
		} else if (uri.isHierarchical()) {
			try {
				content = buildContentObject(uri);
			} catch (ParseException | NullPointerException e) {
				// Only date parsing errors in calendar content get here, a missing date included;
				// the malformed content still gets keys and a timestamp.
				content = new Content(Content.TYPE_MALFORMED_URL);
			}
			content.setParentKey(contentPackageKey);
			content.setSourceKey(sourceKey);
			content.setTimestamp(new Date());
		} else if (uri.isOpaque()) {
			content = new Content(Content.TYPE_LINK_EXT);
			content.setValue(uri.toString());
		} else {
			content = new Content(Content.TYPE_MALFORMED_URL);
		}
		return content;
	}

	private static Content buildContentObject(Uri uri) throws ParseException {
		Content content = null;

		// split query from url-type-string
		String[] splittedUrl = uri.toString().split("\\?");

		// validate url path
		String urlPath = splittedUrl[0];
		// split never yields null here. An empty first piece comes from an empty string or one
		// starting with "?", and that is treated as malformed.
		if (urlPath != null && !urlPath.equals("")) {
			// parse content values from get values, if present
			if (splittedUrl.length > 1) {
				Vector<String> tags = new Vector<String>();

				final String type = UrlUtils.handleQueryParameter(uri, Content.ATTR_TYPE, tags);

				// Without a2mtype the result is a plain link even for .mp4 paths. The extension
				// check below only runs when a type is given.
				if (type == null) {
					content = new Content(Content.TYPE_LINK);
				} else {
					if (Content.TYPE_CALENDAR.equals(type)) {
						CalendarContent con = new CalendarContent();
						// A bad or absent start or end date leaves this method as an exception,
						// and the caller replaces the whole object with malformed content.
						con.setEventStart(CALENDAR_CONTENT_DATE_FORMAT.parse(UrlUtils.handleQueryParameter(uri,
																											"a2meventstart",
																											tags)));
						con.setEventEnd(CALENDAR_CONTENT_DATE_FORMAT.parse(UrlUtils.handleQueryParameter(uri,
																											"a2meventend",
																											tags)));
						con.setEventTitle(UrlUtils.handleQueryParameter(uri, "a2meventtitle", tags));
						con.setEventDescr(UrlUtils.handleQueryParameter(uri, "a2meventdesc", tags));
						con.setEventReminder(UrlUtils.handleQueryParameter(uri, "a2meventreminder", tags));
						con.setEventPlace(UrlUtils.handleQueryParameter(uri, "a2meventplace", tags));
						content = con;

					} else if (Content.TYPE_SHARE.equals(type)) {

						ShareContent con = new ShareContent();
						con.setDialogTitle(UrlUtils.handleQueryParameter(uri, "a2mdialog", tags));
						con.setMessage(UrlUtils.handleQueryParameter(uri, "a2mmessage", tags));
						con.setUrl(UrlUtils.handleQueryParameter(uri, "a2murl", tags));
						content = con;

					} else if (Content.TYPE_EMAIL.equals(type)) {

						MailContent con = new MailContent();
						con.setMailto(UrlUtils.handleQueryParameter(uri, "mailto", tags));
						con.setCc(UrlUtils.handleQueryParameter(uri, "cc", tags));
						con.setBcc(UrlUtils.handleQueryParameter(uri, "bcc", tags));
						con.setSubject(UrlUtils.handleQueryParameter(uri, "subject", tags));
						con.setBody(UrlUtils.handleQueryParameter(uri, "body", tags));
						// Clearing the path and the Uri makes the common lookups below read an
						// empty Uri. The stored value is then only the remaining query string.
						splittedUrl[0] = "";
						uri = Uri.parse("");
						content = con;

					} else if (Content.TYPE_MAP.equals(type)) {

						PositionContent con = new PositionContent();
						// These lookups pass null instead of the shared tags vector, so they add
						// nothing to what deleteTagsInQueryString receives.
						con.setLatitude(UrlUtils.handleQueryParameter(uri, "latitude", null));
						con.setLongitude(UrlUtils.handleQueryParameter(uri, "longitude", null));
						content = con;

					} else if (urlPath.endsWith(".mp4") || urlPath.endsWith(".m4v")) {
						// other types on video files are handled as video content
						content = new Content(Content.TYPE_VIDEO);
					} else {
						// An unrecognised type string is kept verbatim as the content type.
						content = new Content(type);
					}
				}

				// These common attributes are applied to whichever object the type branch
				// produced.
				content.setTitle(UrlUtils.handleQueryParameter(uri, Content.ATTR_TITLE, tags));
				content.setTags(UrlUtils.handleQueryParameter(uri, Content.ATTR_TAGS, tags));

				String param = UrlUtils.handleQueryParameter(uri, Content.ATTR_HARDWARE_ACCELERATION, tags);
				if (param != null) {
					content.setEnableHardwareAcceleration("true".equalsIgnoreCase(param));
				}

				param = UrlUtils.handleQueryParameter(uri, Content.ATTR_ORIENTATION, tags);
				content.setOrientationType(param);

				param = UrlUtils.handleQueryParameter(uri, Content.ATTR_CALLBACK, tags);
				content.setCallback(param);

				// The value is the path plus the query with the collected tag names handed to
				// deleteTagsInQueryString. Any text after a second "?" is dropped.
				String value = splittedUrl[0] + UrlUtils.deleteTagsInQueryString("?" + splittedUrl[1], tags);
				content.setValue(value);
			} else {
				// no query given, so derive the type from the file extension
				if (urlPath.endsWith(".mp4") || urlPath.endsWith(".m4v")) {
					content = new Content(Content.TYPE_VIDEO);
				} else {
					content = new Content(Content.TYPE_LINK);
				}
				content.setValue(splittedUrl[0]);
			}
		} else {
			// url path is not present, so the url is malformed
			content = new Content(Content.TYPE_MALFORMED_URL);
		}
		return content;
	}
}
