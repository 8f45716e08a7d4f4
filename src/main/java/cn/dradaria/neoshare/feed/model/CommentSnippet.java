package cn.dradaria.neoshare.feed.model;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's list of ready-made comments and its version; the cache keeps the list as the JSON
 * array that toJsonString writes and Snippet.fromJson reads back.
 */
public class CommentSnippet {

    public int version;

    public List<Snippet> commentList;

    /** The snippets as a JSON array, or null when there are none or one fails to encode. */
    public String toJsonString() {
        if (commentList == null) {
            return null;
        }
        JSONArray array = new JSONArray();
        try {
            for (Snippet snippet : commentList) {
                array.put(new JSONObject().put("content", snippet.content));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return array.toString();
    }

    /** One ready-made comment. */
    public static class Snippet {

        public String content;

        public static Snippet fromJson(JSONObject json) {
            Snippet snippet = new Snippet();
            snippet.content = json.optString("content");
            return snippet;
        }
    }
}
