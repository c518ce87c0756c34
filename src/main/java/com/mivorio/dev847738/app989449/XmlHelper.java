/*
 * Static helpers for reading from an XmlPullParser that sits on a start tag. One returns the tag's
 * text and moves the parser to its end tag. The other returns an attribute value, or an empty
 * string when the attribute is absent.
 */
package com.mivorio.dev847738.app989449;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** XML data-reading helper methods */
public final class XmlHelper {

	/** Reads text from single tag */
	public static String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
		String result = "";
		result = parser.nextText();
		// If nextText did not leave the parser on END_TAG, nextTag moves it on so the caller
		// continues after this element.
		if (parser.getEventType() != XmlPullParser.END_TAG) {
			parser.nextTag();
		}
		return result;
	}

	/** Reads text from attribute */
	public static String readAttribute(XmlPullParser parser, String attrName) {
		String result = "";
		if ("".equals(attrName)) {
			return result;
		}
		int count = parser.getAttributeCount();
		for (int i = 0; i < count; i++) {
			// Names match without regard to case, so "Href" finds "href"; the first match wins.
			if (attrName.equalsIgnoreCase(parser.getAttributeName(i))) {
				result = parser.getAttributeValue(i);
				break;
			}
		}
		return result;
	}
}
