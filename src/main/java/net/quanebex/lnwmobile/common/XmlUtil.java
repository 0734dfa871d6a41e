/*
 * Reads a named attribute from the parser's current tag, falling back to a default when it is
 * absent.
 */
package net.quanebex.lnwmobile.common;

import org.xmlpull.v1.XmlPullParser;

public class XmlUtil {
	public static String getAttributeString(XmlPullParser xml, String key, String defaultValue) {
		for (int i = 0, max = xml.getAttributeCount(); i < max; i++) {
			if (xml.getAttributeName(i).equals(key) && xml.getAttributeValue(i) != null) {
				return xml.getAttributeValue(i);
			}
		}
		return defaultValue;
	}
	
	/**
	 * The default is passed through string form, so a present but non-numeric attribute makes
	 * parseInt throw NumberFormatException.
	 */
	public static int getAttributeInt(XmlPullParser xml, String key, int defaultValue) {
		return Integer.parseInt(getAttributeString(xml, key, Integer.toString(defaultValue)));
	}
}
