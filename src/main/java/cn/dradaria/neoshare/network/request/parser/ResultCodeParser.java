/*
 * Reads an XML reply for its code and errorcode elements and reports one string. getMessage2
 * returns the errorcode text when it is non-empty and otherwise the numeric code, e.g. code 1 with
 * no errorcode gives "1".
 */
package cn.dradaria.neoshare.network.request.parser;

import android.text.TextUtils;

import cn.dradaria.neoshare.network.request.XmlResponseParser;

import org.xmlpull.v1.XmlPullParser;

public class ResultCodeParser extends XmlResponseParser {

    @Override
    public Object getParsedResult() {
        return getMessage2();
    }

    public String getMessage2() {
        if (TextUtils.isEmpty(getErrorCode())) {
            return getResultCode() + "";
        }
        return getErrorCode();
    }

    @Override
    protected void parseXml(XmlPullParser parser) {
        try {
            int eventType = parser.getEventType();
            // Walks every pull event to the end of the document; only start tags named code or
            // errorcode are acted on.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("code".equals(parser.getName())) {
                            String result = parser.nextText();
                            // Integer.valueOf throws on non-numeric text; the catch below swallows
                            // the exception and stops the walk, keeping any values already set.
                            setResultCode(Integer.valueOf(result));
                        }
                        if("errorcode".equals(parser.getName())) {
                            setErrorCode(parser.nextText());
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {

        }
    }
}
