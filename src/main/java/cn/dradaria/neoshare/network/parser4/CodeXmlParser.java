/*
 * Walks an XML response with a pull parser and keeps the numeric "code" element as the result
 * code. When that code is not 1, it also keeps the "errorcode" element's text. The value exposed
 * to callers is the code alone.
 */
package cn.dradaria.neoshare.network.parser4;

import cn.dradaria.neoshare.network.request.XmlResponseParser;
import cn.dradaria.neoshare.utils.NeoLog;

import org.xmlpull.v1.XmlPullParser;

public class CodeXmlParser extends XmlResponseParser {

	private static final String TAG = CodeXmlParser.class.getSimpleName();

	@Override
	public Object getParsedResult() {
		return getCode();
	}

	public Integer getCode() {
		return getResultCode();
	}

	@Override
	public void parseXml(XmlPullParser parser) {
		NeoLog.i(TAG, "parseData");
		try {
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if ("code".equals(parser.getName())) {
						String code = parser.nextText();
						// Integer.valueOf throws NumberFormatException on non-numeric text; the
						// outer catch then ends the walk with the code unchanged.
						setResultCode(Integer.valueOf(code));
					}
					// The check reads resultCode right after a possible update, so "errorcode" is
					// captured only while the last "code" seen earlier in the document is not 1.
					if (resultCode != 1) {
						if ("errorcode".equals(parser.getName())) {
							setErrorCode(parser.nextText());
						}
					}
					break;
				}
				eventType = parser.next();
			}
		} catch (Exception e) {

		}
	}

}
