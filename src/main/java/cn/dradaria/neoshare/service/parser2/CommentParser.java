/*
 * Walks an XML pull stream for a posted comment. The code, errorcode and errormsg elements go to
 * the base result fields, and commentid and commenttime fill a Comment built in the constructor.
 * The more_url and bind_url elements are passed to CommonUtils.saveCertificationUrl under fixed
 * keys. getComment returns that Comment whether or not parsing found anything.
 */
package cn.dradaria.neoshare.service.parser2;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.feed.model.Comment;
import cn.dradaria.neoshare.utils.CommonUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CommentParser extends PullXmlBaseParser {
    /**
     * Created once per parser, so getComment never returns null, and repeated parses write into
     * the same object.
     */
    private Comment comment;

    public CommentParser() {
        super();
        comment = new Comment();
    }

    /**
     * Only START_TAG events are checked and every other event just advances. Each matching tag's
     * text is read with nextText, which leaves the parser on the end tag of that same name, so no
     * second check in the same pass fires.
     */
    private void readComment(XmlPullParser parser) throws XmlPullParserException, IOException {
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
            case XmlPullParser.START_TAG:
                if ("code".equals(parser.getName())) {
                    setResultCode(Integer.valueOf(parser.nextText()));
                }

                if ("errorcode".equals(parser.getName())) {
                    setErrorCode(parser.nextText());
                }

                if ("errormsg".equals(parser.getName())) {
                    setMessage(parser.nextText());
                }

                if ("commentid".equals(parser.getName())) {
                    comment.setCommentId(parser.nextText());
                }
                if ("commenttime".equals(parser.getName())) {
                    comment.setTime(parser.nextText());
                }
                // more_url text is stored under "key_certification_more" and bind_url text under
                // "key_certification_bind".
                if ("more_url".equals(parser.getName())) {
                    CommonUtils
                            .saveCertificationUrl("key_certification_more",
                                    parser.nextText());
                }
                if ("bind_url".equals(parser.getName())) {
                    CommonUtils.saveCertificationUrl("key_certification_bind",
                            parser.nextText());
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
        LogUtil2.logErrorTag("abc", "Comment parse");
        try {
            // Any exception is caught and logged below, including NumberFormatException from a
            // code that is not a number. Fields read before the failure keep their values.
            readComment(parser);
        } catch (XmlPullParserException ex) {
            LogUtil2.logErrorTag("abc", "Comment XmlPullParserException:" + ex.toString());
            ex.printStackTrace();
        } catch (IOException ex) {
            LogUtil2.logErrorTag("abc", "Comment IOException:" + ex.toString());
            ex.printStackTrace();
        } catch (Exception ex) {
            LogUtil2.logErrorTag("abc", "Comment Exception:" + ex.toString());
            ex.printStackTrace();
        }
    }

    public Comment getComment() {
        return comment;
    }
}
