package cn.dradaria.neoshare.service.parser;

import cn.dradaria.neoshare.service.request.RequestResult;

/**
 * Reads an answer that carries a list of posts: its code and the posts, parsed as
 * {@link FeedListParser} reads a feed list.
 */
public class ResponseParser {

    private String source;

    public void setSource(String source) {
        this.source = source;
    }

    public RequestResult parse() {
        FeedListParser parser = new FeedListParser("");
        parser.onRawResponse(source);
        String code = parser.getErrorCode() == 1 ? "0" : parser.getMessage();
        return new RequestResult(code, parser.getFeeds());
    }
}
