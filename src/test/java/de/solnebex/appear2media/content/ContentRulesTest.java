/*
 * Checks four rules that the content jobs depend on. The first is how
 * ContentManager.extractContentFromUrl turns a URL into a typed Content. The second is how
 * ContentPackageConfigParser reads a package XML or throws. The third is how DbHelper stores
 * preview packages under a key pair. The fourth is when ContentPackageManager.isUpdateNeeded asks
 * for an update. Each test builds its own inputs and reads back only what it wrote.
 */
package de.solnebex.appear2media.content;

import de.solnebex.appear2media.db.DbHelper;
import de.solnebex.appear2media.plugin.ContentPackageManager;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParserException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The rules that the content jobs rest on: URLs to contents, package configs, the preview
 * database and the update decision.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentRulesTest {

	/**
	 * Passes the fixed parent key "pk" and source key "sk", so the link case below can check that
	 * both are copied onto the content.
	 */
	private static Content extract(String url) {
		return ContentManager.extractContentFromUrl("pk", "sk", url);
	}

	@Test
	public void urlsBecomeTheirContents() throws Exception {
		// An analytics URL keeps its whole text, query included, as its url.
		assertEquals("analytics://_trackPageview?start", ((AnalyticsContent) extract("analytics://_trackPageview?start")).getUrl());

		// The a2m parameters are read into the title, hardware acceleration, orientation and
		// callback fields. Pattern stays among the command parameters. A command content gets no
		// parent key even though "pk" was passed.
		CommandContent command = (CommandContent) extract("appear://vibrate?pattern=1,2&a2mtitle=Buzz&a2mha=false&a2morientation=portrait&a2mcallback=done");
		assertEquals("vibrate", command.getCommand());
		assertEquals("1,2", command.getParameters().get("pattern"));
		assertEquals("Buzz", command.getTitle());
		assertEquals(Boolean.FALSE, command.isEnableHardwareAcceleration());
		assertEquals("portrait", command.getOrientationType());
		assertEquals("done", command.getCallback());
		assertNull(command.getParentKey());

		// The dates arrive with percent-encoded colons and must parse with
		// CALENDAR_CONTENT_DATE_FORMAT. The value is the URL with its whole query removed.
		CalendarContent calendar = (CalendarContent) extract("http://c.example/e?a2mtype=CalendarPrint&a2meventstart=2024-05-01_18%3A30%3A00"
				+ "&a2meventend=2024-05-01_20%3A00%3A00&a2meventtitle=Concert&a2meventplace=Hall");
		assertEquals(ContentManager.CALENDAR_CONTENT_DATE_FORMAT.parse("2024-05-01_20:00:00"), calendar.getEventEnd());
		assertEquals("Concert", calendar.getEventTitle());
		assertEquals("Hall", calendar.getEventPlace());
		assertEquals("http://c.example/e", calendar.getValue());

		ShareContent share = (ShareContent) extract("http://s.example/?a2mtype=SharePrint&a2mdialog=Tell&a2mmessage=Look&a2murl=http%3A%2F%2Fp.example");
		assertEquals("Tell", share.getDialogTitle());
		assertEquals("http://p.example", share.getUrl());

		MailContent mail = (MailContent) extract("http://m.example/?a2mtype=EmailPrint&mailto=a@m.example&subject=Hi&body=Text");
		assertEquals("a@m.example", mail.getMailto());
		assertEquals("Hi", mail.getSubject());

		PositionContent position = (PositionContent) extract("http://maps.example/?a2mtype=MapPrint&latitude=52.5&longitude=13.4");
		assertEquals("52.5", position.getLatitude());
		// the position parameters stay in the value
		assertEquals("http://maps.example/?&latitude=52.5&longitude=13.4", position.getValue());

		// A .m4v file marked DocumentPrint and a plain .mp4 URL both come out as videos.
		assertEquals(Content.TYPE_VIDEO, extract("http://v.example/clip.m4v?a2mtype=DocumentPrint").getType());
		assertEquals(Content.TYPE_VIDEO, extract("http://v.example/clip.mp4").getType());

		// Only the a2m tags are stripped from a plain link, so "?id=7&a2mtitle=Hello&a2mtags=x"
		// leaves "?id=7". The title comes from a2mtitle, and the content gets both keys and a
		// timestamp.
		Content link = extract("http://p.example/page?id=7&a2mtitle=Hello&a2mtags=x");
		assertEquals(Content.TYPE_LINK, link.getType());
		assertEquals("http://p.example/page?id=7", link.getValue());
		assertEquals("Hello", link.getTitle());
		assertEquals("pk", link.getParentKey());
		assertEquals("sk", link.getSourceKey());
		assertTrue(link.getTimestamp() != null);

		// A tel: URL becomes an external link whose value is the URL unchanged.
		Content external = extract("tel:123");
		assertEquals(Content.TYPE_LINK_EXT, external.getType());
		assertEquals("tel:123", external.getValue());

		// A calendar URL with a raw-colon start date and no end, title or place is typed as a
		// malformed URL, not as a calendar.
		assertEquals(Content.TYPE_MALFORMED_URL, extract("http://c.example/e?a2mtype=CalendarPrint&a2meventstart=2024-05-01_18:30:00").getType());
	}

	/**
	 * Gives each call a new parser over the UTF-8 bytes of the XML.
	 */
	private static ContentPackage parse(String xml) throws Exception {
		return new ContentPackageConfigParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void packageConfigsParseOrFailOnMissingParts() throws Exception {
		// The unknown element with its nested child and the empty note inside techtype are
		// skipped. The upper-case TRUE still reads as active, and the param's key and value go
		// into paramMap.
		ContentPackage full = parse("<ContentPackage><version>2</version><title>T</title><desc>D</desc><image>i.png</image>"
				+ "<unknown><deep>x</deep></unknown><active>TRUE</active>"
				+ "<techtype name=\"metaio\"><note/><param key=\"desc_file\" value=\"arel.xml\"/></techtype></ContentPackage>");
		assertEquals("2", full.version);
		assertEquals("T", full.title);
		assertEquals("D", full.descr);
		assertEquals("i.png", full.imagePath);
		assertTrue(full.active);
		assertEquals("metaio", full.techType.name);
		assertEquals("arel.xml", full.techType.paramMap.get("desc_file"));

		// The first config lacks a version, the second has a techtype without a name, and the
		// third has a param without a key; each must throw.
		String[] broken = {
				"<ContentPackage><title>T</title></ContentPackage>",
				"<ContentPackage><version>1</version><techtype><param key=\"a\" value=\"b\"/></techtype></ContentPackage>",
				"<ContentPackage><version>1</version><techtype name=\"metaio\"><param value=\"b\"/></techtype></ContentPackage>" };
		for (String xml : broken) {
			try {
				parse(xml);
				// Reached only if parse returned. The AssertionError from fail is not caught by
				// the XmlPullParserException clause, so the test stops with the offending XML as
				// its message.
				fail(xml);
			} catch (XmlPullParserException e) {
				// expected
			}
		}
	}

	@Test
	public void previewDatabaseKeepsOneRowPerKeyPair() {
		DbHelper dbHelper = new DbHelper(RuntimeEnvironment.getApplication());
		ContentPackage preview = new ContentPackage();
		preview.version = "1";
		// Before any row exists, getTimestamp gives an empty string and updating the timestamp
		// reports false.
		assertEquals("", dbHelper.getTimestamp("k", null));
		assertFalse(dbHelper.updateContentPackageTimestamp("k", null));

		// The row is inserted with a null second key and then found with "", so null and "" name
		// the same row. A newly inserted row reads back a timestamp of "-1".
		dbHelper.insertOrUpdatePreviewContentPackage("k", null, preview);
		assertEquals("-1", dbHelper.getTimestamp("k", ""));
		assertTrue(dbHelper.updateContentPackageTimestamp("k", ""));
		// After the update the stored timestamp is in epoch seconds. The check allows up to a
		// minute of drift from the clock.
		long timestamp = Long.parseLong(dbHelper.getTimestamp("k", null));
		assertTrue(Math.abs(System.currentTimeMillis() / 1000 - timestamp) < 60);

		preview.version = "2";
		// Inserting again under ("k", "") replaces the row instead of adding one. The count stays
		// 1, the version becomes 2, and the timestamp goes back to "-1".
		dbHelper.insertOrUpdatePreviewContentPackage("k", "", preview);
		assertEquals(1, dbHelper.getAllPreviewContentPackages().size());
		assertEquals("2", dbHelper.getPreviewContentPackage("k", null).version);
		assertEquals("-1", dbHelper.getTimestamp("k", null));

		// Deletes with a null second key and looks up with "", which again reach the same row.
		dbHelper.deletePreviewContentPackage("k", null);
		assertNull(dbHelper.getPreviewContentPackage("k", ""));
	}

	@Test
	public void anUpdateIsNeededForANewOrChangedOrTestPackage() {
		ContentPackage one = new ContentPackage();
		one.version = "1";
		ContentPackage two = new ContentPackage();
		two.version = "2";
		ContentPackage test = new ContentPackage();
		test.version = "TEST";
		// By argument position: a null second package needs no update and a null first one does.
		// Equal versions need none and different versions do. Version "TEST" needs an update even
		// against itself.
		assertFalse(ContentPackageManager.isUpdateNeeded(one, null));
		assertTrue(ContentPackageManager.isUpdateNeeded(null, one));
		assertFalse(ContentPackageManager.isUpdateNeeded(one, one));
		assertTrue(ContentPackageManager.isUpdateNeeded(one, two));
		assertTrue(ContentPackageManager.isUpdateNeeded(test, test));
	}
}
