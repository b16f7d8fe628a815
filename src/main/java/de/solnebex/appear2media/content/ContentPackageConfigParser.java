/*
 * Reads a content package XML description into a ContentPackage using an Android pull parser with
 * namespace processing off. parse(File) opens a buffered stream and delegates to
 * parse(InputStream), which moves to the root tag and calls readContentPackage. That loop copies
 * the text of known child elements into fields and sends techtype to readTechType for its name and
 * key/value params. Unknown elements, subtrees included, go through skipTag. A missing version,
 * techtype name or param attribute aborts with XmlPullParserException.
 */
package de.solnebex.appear2media.content;

import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ContentPackageConfigParser {
	// We don't use name spaces
	private static final String ns = null;

	/**
	 * Compared ignoring case, so "TRUE" counts; any other text, even empty, gives false.
	 */
	private static final String BOOL_TRUE = "true";

	// constants for tag and attribute names
	private static final String TAG_CONTENT_PACKAGE = "ContentPackage";
	private static final String TAG_VERSION = "version";
	private static final String TAG_TITLE = "title";
	private static final String TAG_DESCR = "desc";
	private static final String TAG_IMAGE = "image";
	private static final String TAG_KEY = "key";
	private static final String TAG_ACTIVE = "active";
	private static final String TAG_TECHTYPE = "techtype";
	private static final String ATTR_TECHTYPE_NAME = "name";
	private static final String TAG_TECHTYPE_PARAM = "param";
	private static final String ATTR_TECHTYPE_PARAM_KEY = "key";
	private static final String ATTR_TECHTYPE_PARAM_VALUE = "value";

	/**
	 * Exceptions from opening or parsing propagate. The stream is closed by the delegate and again
	 * here, with errors ignored.
	 */
	public ContentPackage parse(File contentPackageConfigFile) throws XmlPullParserException, IOException {
		ContentPackage contentPackageConfig = null;
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(contentPackageConfigFile));

			contentPackageConfig = parse(in);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}

		return contentPackageConfig;
	}

	public ContentPackage parse(InputStream stream) throws XmlPullParserException, IOException {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			// A null encoding lets the parser detect it from the document.
			parser.setInput(stream, null);
			// Skips the prolog and whitespace to the root start tag. It throws if other content
			// comes first.
			parser.nextTag();
			return readContentPackage(parser);
		} finally {
			// The caller's stream is always closed, even when parsing fails.
			stream.close();
		}
	}

	private ContentPackage readContentPackage(XmlPullParser parser) throws XmlPullParserException, IOException {

		// The root must be ContentPackage, otherwise require throws.
		parser.require(XmlPullParser.START_TAG, ns, TAG_CONTENT_PACKAGE);
		ContentPackage contentPackageConfig = new ContentPackage();
		// nextText and skipTag leave the parser on a child's end tag. The name test stops the loop
		// only at the ContentPackage end tag.
		while (parser.next() != XmlPullParser.END_TAG || !TAG_CONTENT_PACKAGE.equals(parser.getName()))
		{
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (TAG_VERSION.equals(name)) {
				// nextText throws if the element contains child tags instead of plain text.
				contentPackageConfig.version = parser.nextText();
			}
			else if (TAG_TITLE.equals(name)) {
				contentPackageConfig.title = parser.nextText();
			}
			else if (TAG_DESCR.equals(name)) {
				contentPackageConfig.descr = parser.nextText();
			}
			else if (TAG_IMAGE.equals(name)) {
				contentPackageConfig.imagePath = parser.nextText();
			}
			else if (TAG_ACTIVE.equals(name)) {
				// Without an active element the flag stays false. A repeated element overwrites
				// the earlier value.
				contentPackageConfig.active = BOOL_TRUE.equalsIgnoreCase(parser.nextText());
			}
			else if (TAG_TECHTYPE.equals(name)) {
				contentPackageConfig.techType = readTechType(parser);
			}
			else {
				skipTag(parser);
			}
		}

		// version is the only required element, so title, descr, imagePath and techType may be
		// null. next() moves past the closing root tag.
		if (contentPackageConfig.version != null) {
			parser.next();
		} else {
			throw new XmlPullParserException("Tags " + TAG_KEY + " or " + TAG_VERSION + " not found in "
													+ TAG_CONTENT_PACKAGE + ".");
		}

		return contentPackageConfig;
	}

	private ContentPackage.TechType readTechType(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, ns, TAG_TECHTYPE);
		ContentPackage.TechType result = new ContentPackage.TechType();
		// With namespaces off, a null namespace matches plain attribute names.
		result.name = parser.getAttributeValue(null, ATTR_TECHTYPE_NAME);
		if (result.name == null) {
			throw new XmlPullParserException("Attribute " + ATTR_TECHTYPE_NAME + " not found in " + TAG_TECHTYPE
													+ ".");
		}
		Map<String, String> params = new HashMap<String, String>();
		while (parser.next() != XmlPullParser.END_TAG || !TAG_TECHTYPE.equals(parser.getName())) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (TAG_TECHTYPE_PARAM.equals(name)) {
				String paramKey = parser.getAttributeValue(null, ATTR_TECHTYPE_PARAM_KEY);
				String paramValue = parser.getAttributeValue(null, ATTR_TECHTYPE_PARAM_VALUE);
				// Both attributes are required. A repeated key keeps the later value, e.g. key
				// desc_file with value a.xml becomes one map entry.
				if (paramKey != null && paramValue != null) {
					params.put(paramKey, paramValue);
				}
				else {
					throw new XmlPullParserException("Attributes " + ATTR_TECHTYPE_PARAM_KEY + " or "
															+ ATTR_TECHTYPE_PARAM_VALUE + " not found in "
															+ TAG_TECHTYPE_PARAM + ".");
				}
			}
			else {
				skipTag(parser);
			}
		}
		// With no param children the map is empty, not null.
		result.paramMap = params;
		return result;
	}

	/**
	 * Consumes an element and everything inside it by counting depth. For <a><b/></a>: <b> raises
	 * it to 2, </b> lowers it to 1 and </a> to 0. The parser is left on </a>, so the caller's loop
	 * continues there.
	 */
	private void skipTag(XmlPullParser parser) throws XmlPullParserException, IOException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			// Must be called while positioned on a start tag.
			throw new IllegalStateException();
		}
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
				case XmlPullParser.END_TAG:
					depth--;
					break;
				case XmlPullParser.START_TAG:
					depth++;
					break;
			}
		}
	}
}
