/*
 * Walks an XML pull stream for a comment count. The code and errorcode elements go to the base
 * result setters, and the count element goes into a field that getCount returns. parseXml only
 * wraps the walk and logs any failure.
 */
package cn.dradaria.neoshare.service.parser2;

import cn.dradaria.neoshare.LogUtil2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CommentCountParser extends PullXmlBaseParser {
    /**
     * Stays 0 when the response has no count element or parsing stops before reaching it.
     */
    int count = 0;

    private void readCount(XmlPullParser parser) throws XmlPullParserException, IOException {
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
            case XmlPullParser.START_TAG:
                // nextText leaves the parser on the end tag of the same element, so the later name
                // checks in this case cannot match a different element.
                if ("code".equals(parser.getName())) {
                    setResultCode(Integer.valueOf(parser.nextText()));
                    LogUtil2.logErrorTag("abc", "resultCode:" + resultCode);
                }

                if ("errorcode".equals(parser.getName())) {
                    setErrorCode(parser.nextText());
                }

                if ("count".equals(parser.getName())) {
                    // Integer.valueOf turns "12" into 12. Text that is not a number throws
                    // NumberFormatException, which the generic catch in parseXml logs, and that
                    // ends the walk.
                    count = Integer.valueOf(parser.nextText());
                    LogUtil2.logErrorTag("abc", "count:" + count);
                }

                break;

            default:
                break;
            }

            eventType = parser.next();
        }
    }

    @Override
    public void parseXml(XmlPullParser parser) {
        LogUtil2.logErrorTag("abc", "parseFavorite parse");
        try {
            readCount(parser);
        } catch (XmlPullParserException ex) {
            LogUtil2.logErrorTag("abc", "parseCommentCount XmlPullParserException:" + ex.toString());
            ex.printStackTrace();
        } catch (IOException ex) {
            LogUtil2.logErrorTag("abc", "parseCommentCount IOException:" + ex.toString());
            ex.printStackTrace();
        } catch (Exception ex) {
            LogUtil2.logErrorTag("abc", "parseCommentCount Exception:" + ex.toString());
            ex.printStackTrace();
        }
    }

    public Integer getCount() {
        return count;
    }
}
