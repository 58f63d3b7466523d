/*
 * Walks a VAST document once with a pull parser and fills the given VastObject in place. Each
 * recognised start tag is matched by name alone, at any depth; its attributes are read first, then
 * readText consumes its text. Single-value elements overwrite each other, so the last AdTitle or
 * Duration wins, while list elements add one entry per occurrence.
 */
package de.lorvitro.android.ics.commons;

import de.lorvitro.android.ics.model.adconf.VastObject;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Reads the InLine ad of a VAST 2.0 document into a VastObject: AdTitle, Duration, Impression,
 * Tracking, MediaFile and ClickThrough elements, wherever they are nested. Texts are trimmed; CDATA
 * sections count as text.
 */
public class VASTXmlParser {

	public void parseAndUpdateVast(InputStream in, VastObject vast) throws XmlPullParserException,
			IOException {
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		// A null encoding lets the parser detect it from the XML declaration or the stream.
		parser.setInput(in, null);

		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if ("AdTitle".equals(name)) {
					vast.adTitle = readText(parser);
				} else if ("Duration".equals(name)) {
					vast.duration = readText(parser);
				} else if ("Impression".equals(name)) {
					// Attributes must be read before readText, because nextText moves the parser
					// off the start tag that carries them. A missing attribute comes back as null.
					String id = parser.getAttributeValue(null, "id");
					vast.addImpression(id, readText(parser));
				} else if ("Tracking".equals(name)) {
					String event = parser.getAttributeValue(null, "event");
					vast.addTrackingEvent(event, readText(parser));
				} else if ("MediaFile".equals(name)) {
					String delivery = parser.getAttributeValue(null, "delivery");
					String bitrate = parser.getAttributeValue(null, "bitrate");
					String width = parser.getAttributeValue(null, "width");
					String height = parser.getAttributeValue(null, "height");
					String type = parser.getAttributeValue(null, "type");
					// addMediaFile takes the URL before the type.
					vast.addMediaFile(delivery, bitrate, width, height, readText(parser), type);
				} else if ("ClickThrough".equals(name)) {
					vast.addClickThrough(readText(parser));
				}
			}
			eventType = parser.next();
		}
	}

	/**
	 * Returns the trimmed text of the current element and leaves the parser on its end tag.
	 */
	private String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
		// nextText throws XmlPullParserException if the element has child elements, and that
		// aborts the whole parse.
		return parser.nextText().trim();
	}
}
