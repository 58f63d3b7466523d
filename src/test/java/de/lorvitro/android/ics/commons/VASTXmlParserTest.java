/*
 * Robolectric test that parses one inline VAST 2.0 ad from an in-memory UTF-8 stream into a
 * VastObject and checks each field the parser fills. The XML is built to hit edge cases: padded
 * text and an escaped ampersand in the title, CDATA with surrounding spaces, and an impression
 * without an id. It also holds a repeated tracking event, a blank click-through and a media file
 * without attributes.
 */
package de.lorvitro.android.ics.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.lorvitro.android.ics.model.adconf.MediaFile;
import de.lorvitro.android.ics.model.adconf.VastObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VASTXmlParserTest {

	/**
	 * The extra whitespace, the CDATA sections and the second copies of an impression, a start
	 * event and a click-through are all deliberate; each assertion below checks how one of them is
	 * handled.
	 */
	private static final String VAST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<VAST version=\"2.0\"><Ad id=\"a1\"><InLine>\n"
			+ "<AdSystem>x</AdSystem>\n"
			+ "<AdTitle>\n  Bäckerei &amp; Café  \n</AdTitle>\n"
			+ "<Impression id=\"imp-1\"><![CDATA[ http://h/pixel/a1/impression?did=7&x=1 ]]></Impression>\n"
			+ "<Impression>http://h/pixel/a1/impression-2</Impression>\n"
			+ "<Creatives><Creative><Linear>\n"
			+ "<Duration>00:00:15</Duration>\n"
			+ "<TrackingEvents>\n"
			+ "<Tracking event=\"start\"><![CDATA[http://h/pixel/a1/start]]></Tracking>\n"
			+ "<Tracking event=\"midpoint\">\n<![CDATA[http://h/pixel/a1/midpoint]]>\n</Tracking>\n"
			+ "<Tracking event=\"start\"><![CDATA[http://h/pixel/a1/start-2]]></Tracking>\n"
			+ "</TrackingEvents>\n"
			+ "<VideoClicks><ClickThrough><![CDATA[http://h/click/a1]]></ClickThrough><ClickThrough> </ClickThrough></VideoClicks>\n"
			+ "<MediaFiles>\n"
			+ "<MediaFile delivery=\"progressive\" bitrate=\"500\" width=\"640\" height=\"360\" type=\"video/x-flv\">"
			+ "<![CDATA[http://h/media/a1.flv]]></MediaFile>\n"
			+ "<MediaFile type=\"video/mp4\"> http://h/media/a1.mp4 </MediaFile>\n"
			+ "</MediaFiles>\n"
			+ "</Linear></Creative></Creatives>\n"
			+ "</InLine></Ad></VAST>\n";

	@Test
	public void fillsVastObjectFromInLineAd() throws Exception {
		VastObject vast = new VastObject("http://h/vast/a1.xml", true);
		new VASTXmlParser().parseAndUpdateVast(new ByteArrayInputStream(VAST.getBytes(StandardCharsets.UTF_8)), vast);

		// The title is trimmed and &amp; is decoded, so the padded text becomes the bare title
		// with a single ampersand.
		assertEquals("Bäckerei & Café", vast.adTitle);
		assertEquals("00:00:15", vast.duration);
		// CDATA content is trimmed too, and the &x=1 inside it stays a literal ampersand, because
		// CDATA is not entity-decoded.
		assertEquals(Arrays.asList("http://h/pixel/a1/impression?did=7&x=1", "http://h/pixel/a1/impression-2"),
				vast.getImpressionUrls());
		assertEquals("imp-1", vast.impressions.get(0).id);
		// An impression without an id attribute gets an empty string, not null.
		assertEquals("", vast.impressions.get(1).id);
		// The first tracking URL of an event counts; events the ad lacks have none.
		assertEquals("http://h/pixel/a1/start", vast.getCreative(VastObject.CREATIVE_START));
		assertEquals("http://h/pixel/a1/midpoint", vast.getCreative(VastObject.CREATIVE_MID_POINT));
		assertNull(vast.getCreative(VastObject.CREATIVE_COMPLETE));
		// The blank second ClickThrough is dropped, leaving only the one real URL.
		assertEquals(Arrays.asList("http://h/click/a1"), vast.getClickThroughs());

		assertEquals(2, vast.mediafiles.size());
		MediaFile flv = vast.mediafiles.get(0);
		assertEquals(Arrays.asList("progressive", "500", "640", "360", "video/x-flv", "http://h/media/a1.flv"),
				Arrays.asList(flv.delivery, flv.bitrate, flv.width, flv.height, flv.type, flv.url));
		MediaFile mp4 = vast.mediafiles.get(1);
		// Attributes the second media file lacks come back as empty strings, and its padded URL is
		// trimmed.
		assertEquals(Arrays.asList("", "", "", "", "video/mp4", "http://h/media/a1.mp4"),
				Arrays.asList(mp4.delivery, mp4.bitrate, mp4.width, mp4.height, mp4.type, mp4.url));
	}
}
