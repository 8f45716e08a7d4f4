/*
 * Static helpers that run a fresh parser over a raw response and return the HttpRequest its
 * getResult builds. parseFeedResult keeps only the code and error fields.
 */
package cn.dradaria.neoshare.service.parser2;

import cn.dradaria.neoshare.service.http.HttpRequest;

public class ResponseParsers {
    public static HttpRequest parseUserInfo(String response) {
        UserInfoParser userInfoParser = new UserInfoParser();
        userInfoParser.onRawResponse(response);
        return userInfoParser.getResult();
    }

    public static HttpRequest parseFeedResult(String response) {
        SaxXmlBaseParser parser = new SaxXmlBaseParser();
        parser.onRawResponse(response);
        return parser.getResult();
    }
}
