/*
 * Parses a comment-list reply into a CommentSnippet that holds a version number and a list of
 * Snippet entries, one per array element, each built by CommentSnippet.Snippet.fromJson.
 */
package cn.dradaria.neoshare.network.settings.parser;

import cn.dradaria.neoshare.feed.model.CommentSnippet;
import cn.dradaria.neoshare.network.request.JsonBaseParser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedListParser extends JsonBaseParser {

    @Override
    public Object getParsedResult() {
        return getFeedList();
    }

    @Override
    protected void parseData(String data) throws JSONException {
        super.parseData(data);
        JSONObject bodyObject = new JSONObject(data);

        JSONObject jsonObject = null;
        feedList = new CommentSnippet();
        feedList.version = bodyObject.optInt("version");

        feedList.commentList = new ArrayList<CommentSnippet.Snippet>();
        JSONArray array = new JSONArray(bodyObject.optString("commentList"));
        int size = array.length();
        for (int i = 0; i < size; i++) {
            // An element that is not an object throws JSONException, and the snippets added before
            // it are kept.
            jsonObject = array.getJSONObject(i);
            feedList.commentList.add(CommentSnippet.Snippet.fromJson(jsonObject));
        }
    }

    private CommentSnippet feedList;

    /**
     * Null until parseData reaches its first assignment.
     */
    public CommentSnippet getFeedList() {
        return feedList;
    }

}
