/*
 * Reads a user profile from an XML pull stream into a User, along with the response code and error
 * code. getResult returns these as an HttpRequest together with the message.
 * ResponseParsers.parseUserInfo drives the parser through onRawResponse, which calls parseXml,
 * which walks the events in readUser.
 */
package cn.dradaria.neoshare.service.parser2;

import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.service.http.HttpRequest;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UserInfoParser extends PullXmlBaseParser {
    /**
     * Stays null until the first start tag is read, so getResult carries a null user when parseXml
     * never ran or found no elements.
     */
    private User user;

    @Override
    public void parseXml(XmlPullParser parser) {
        try {
            readUser(parser);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Each START_TAG name is matched against the known profile tags. A match reads the element's
     * text with nextText, which leaves the parser on the end tag of that same name, so no other
     * check in the same pass fires.
     */
    private void readUser(XmlPullParser parser) throws XmlPullParserException,
            IOException {
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
            case XmlPullParser.START_TAG:
                if (null == user) {
                    user = new User();
                }
                if ("code".equals(parser.getName())) {
                    setResultCode(Integer.valueOf(parser.nextText()));
                }

                // Element order matters here. If code 1 comes before errorcode, the errorcode text
                // is skipped; if errorcode comes first, it is stored whatever the code is.
                if (resultCode != 1
                        && "errorcode".equals(parser.getName())) {
                    setErrorCode(parser.nextText());
                }

                if ("photocount".equals(parser.getName())) {
                    // Integer.parseInt turns "42" into 42. Empty or non-numeric text throws
                    // NumberFormatException, which parseXml does not catch, so it propagates out
                    // of parseXml.
                    int pictureCount = Integer.parseInt(parser.nextText());
                    user.setPictures(pictureCount);
                }

                // Tag and setter names differ in places: follow fills followers, favorite fills
                // likes, collection fills stores, and isV fills level.
                if ("follow".equals(parser.getName())) {
                    int FollowerCount = Integer.parseInt(parser.nextText());
                    user.setFollowers(FollowerCount);
                }

                if ("fans".equals(parser.getName())) {
                    int fanCount = Integer.parseInt(parser.nextText());
                    user.setFans(fanCount);
                }

                if ("favorite".equals(parser.getName())) {
                    int FavoriteCount = Integer.parseInt(parser.nextText());
                    user.setLikes(FavoriteCount);
                }

                if ("username".equals(parser.getName())) {
                    String userName = parser.nextText();
                    user.setName(userName);
                }

                if ("nickname".equals(parser.getName())) {
                    String nickName = parser.nextText();
                    user.setNickname(nickName);
                }

                if ("userimage".equals(parser.getName())) {
                    String imgUrl = parser.nextText();
                    user.setAvatarUrl(imgUrl);
                }

                if ("usersign".equals(parser.getName())) {
                    String sign = parser.nextText();
                    user.setSign(sign);
                }

                if ("usersex".equals(parser.getName())) {
                    String sex = parser.nextText();
                    user.setSex(sex);
                }

                if ("userid".equals(parser.getName())) {
                    String userid = parser.nextText();
                    user.setUserId(userid);
                }

                if ("collection".equals(parser.getName())) {
                    int stores = Integer.parseInt(parser.nextText());
                    user.setStores(stores);
                }

                if ("isV".equals(parser.getName())) {
                    int level = Integer.parseInt(parser.nextText());
                    user.setLevel(level);
                }

                if ("usertitle".equals(parser.getName())) {
                    String title = parser.nextText();
                    user.setTitle(title);
                }

                if ("backimage".equals(parser.getName())) {
                    String coverURL = parser.nextText();
                    user.setCoverUrl(coverURL);
                }

                if ("circle".equals(parser.getName())) {
                    int circleNums = Integer.parseInt(parser.nextText());
                    user.setCircleNums(circleNums);
                }

                break;
            default:
                break;
            }

            eventType = parser.next();
        }
    }

    /**
     * Builds a new HttpRequest on each call from the current error code, user and message, so
     * calling it before parsing gives a null user.
     */
    public HttpRequest getResult() {
        return new HttpRequest(getErrorCode(), user, getMessage());
    }

}
