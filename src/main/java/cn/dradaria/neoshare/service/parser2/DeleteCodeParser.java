/*
 * Reads only the code and errorcode elements of an XML pull stream into the base result fields and
 * keeps no other state. parseXml runs the walk and logs any failure instead of throwing.
 */
package cn.dradaria.neoshare.service.parser2;

import cn.dradaria.neoshare.LogUtil2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DeleteCodeParser extends PullXmlBaseParser {

    private void readDeleteCode(XmlPullParser parser) throws XmlPullParserException, IOException {
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
            case XmlPullParser.START_TAG:
                if ("code".equals(parser.getName())) {
                    // A code that is not a number raises NumberFormatException, which the last
                    // catch in parseXml logs.
                    setResultCode(Integer.valueOf(parser.nextText()));
                }

                if ("errorcode".equals(parser.getName())) {
                    setErrorCode(parser.nextText());
                }

            // START_TAG has no break and falls into default, which only breaks, so every event
            // still reaches parser.next() below.
            default:
                break;
            }

            eventType = parser.next();
        }
    }

    @Override
    public void parseXml(XmlPullParser parser) {

        LogUtil2.logErrorTag("abc", "parseDeleteCode parse");
        try {
            readDeleteCode(parser);
        } catch (XmlPullParserException ex) {
            LogUtil2.logErrorTag("abc", "parseDeleteCode XmlPullParserException:" + ex.toString());
            ex.printStackTrace();
        } catch (IOException ex) {
            LogUtil2.logErrorTag("abc", "parseDeleteCode IOException:" + ex.toString());
            ex.printStackTrace();
        } catch (Exception ex) {
            LogUtil2.logErrorTag("abc", "parseDeleteCode Exception:" + ex.toString());
            ex.printStackTrace();
        }
    }
}
