package de.solnebex.utils;

import android.net.Uri;

import java.util.Vector;
import java.util.regex.Pattern;

/**
 * URL utils for different purposes.
 * 
 */
public class UrlUtils {
	private static final String LOG_TAG = "URL_UTILS";

	/**
	 * This method returns a String of the extras in the url and adds the
	 * parsed query tags to a list to allow it deleting them from query string.
	 * 
	 * @param url
	 *            The URL whose query param are read.
	 * @param extraTag
	 *            The tag to read from the query param list.
	 * @param extrasTagsInUrlQueryString
	 *            A vector collecting the found tags as "tag=encodedValue";
	 *            may be null.
	 * 
	 * @return Returns the found query value or null if not found.
	 */
	public static String handleQueryParameter(Uri url, String extraTag,
			Vector<String> extrasTagsInUrlQueryString) {
		// this gives the decoded value, so it is encoded again for the tag list
		String value = url.getQueryParameter(extraTag);

		// Tags that are absent are not recorded, so only present ones are later stripped.
		if ((extrasTagsInUrlQueryString != null) && (value != null)) {
			extrasTagsInUrlQueryString.add(extraTag + "="
					+ Uri.encode(value));
		}

		return value;
	}

	/**
	 * Returns the query string without the defined tags provided in the list.
	 * These tags are usually tags which has been read and applied by this
	 * plugin and which should not be part of the query string anymore.
	 * 
	 * @param url
	 *            The Url to be cleaned from the defined query tags.
	 * @param extrasTagsInUrlQueryString
	 *            The list of the query tags which should be deleted.
	 * @return The query part of the stripped url.
	 */
	public static String deleteTagsInQueryString(String url,
			Vector<String> extrasTagsInUrlQueryString) {
		String queryReducedStrippedUrl = url;

		// The list must not be null; an empty list leaves the url unchanged.
		if (extrasTagsInUrlQueryString.size() > 0) {
			String regex = "";

			// Delete all usedTags[] from the queryReducedStrippedUrl (regular
			// expression...)
			for (String usedTag : extrasTagsInUrlQueryString) {
				// If there is a tag -> REGEX: either &usedTag at any place in the
				// query string or usedTag as its first part right after "?"
				// can be removed...note, that the (extra) tag may not be a
				// single tag (and one extra tag is a part of another tag
				// name)...take care here.
				regex = "(\\&" + Pattern.quote(usedTag) + "|(?<=\\?)"
						+ Pattern.quote(usedTag) + ")";
				// Only the first match of each tag is removed, and "&" is removed with it where it
				// precedes the tag. A tag at the start keeps the "&" that follows it, e.g.
				// "?a=1&b=2" becomes "?&b=2".
				queryReducedStrippedUrl = queryReducedStrippedUrl.replaceFirst(
						regex, "");
			}
		}

		// Empty query
		if (queryReducedStrippedUrl.equals("?")) {
			// When every tag is removed, a lone "?" is dropped so no empty query remains.
			queryReducedStrippedUrl = "";
		}

		return queryReducedStrippedUrl;
	}
}
