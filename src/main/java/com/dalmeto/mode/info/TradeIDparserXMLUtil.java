package com.dalmeto.mode.info;

import com.dalmeto.util.XMLManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/***
 * Reads trade ID, download URL and package size from an XML response.
 *
 */
public final class TradeIDparserXMLUtil {

	private TradeIDparserXMLUtil() {

	}

	/***
	 * Parses the XML data protocol to obtain data.
	 *
	 * @param mInputStream UTF-8 encoded XML
	 * @return map of the found tradeID, downloadURL and packageSize values
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public static Map<String, String> getTradeID(InputStream mInputStream)
			throws XmlPullParserException, IOException {
		XmlPullParser mParser = XMLManager.getInstance();
		mParser.setInput(mInputStream, "UTF-8");
		Map<String, String> tradeIDMap = new HashMap<String, String>();
		// Keys stay absent for tags that never appear. A repeated tag overwrites the earlier
		// value.
		while (mParser.getEventType() != XmlPullParser.END_DOCUMENT) {

			if (mParser.getEventType() == XmlPullParser.START_TAG) {
				// Tag names match in any case, but the map keys always use the fixed spelling
				// shown.
				if ("tradeID".equalsIgnoreCase(mParser.getName())) {
					String tradeID;
					// nextText leaves the parser on the matching end tag, so the next() below
					// moves past it.
					tradeID = mParser.nextText().trim();
					tradeIDMap.put("tradeID", tradeID);
				} else if ("downloadURL".equalsIgnoreCase(mParser.getName())) {
					String downloadUrl;
					downloadUrl = mParser.nextText().trim();
					tradeIDMap.put("downloadURL", downloadUrl);
				} else if ("packageSize".equalsIgnoreCase(mParser.getName())) {
					String packageSize;
					packageSize = mParser.nextText().trim();
					tradeIDMap.put("packageSize", packageSize);
				}
			}
			// Advances exactly one event per pass; tags that are not matched are stepped over.
			mParser.next();
		}
		return tradeIDMap;
	}
}
