/*
 * Turns the data of a comment-list response, a JSON array, into a list of NeoAlbumComment. Each
 * element is filled by the model's own parseJson.
 */
package cn.dradaria.neoshare.network.request.album.parser;

import cn.dradaria.neoshare.album.model.NeoAlbumComment;
import cn.dradaria.neoshare.network.request.JsonBaseParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class AlbumCommentParser extends JsonBaseParser {

    /**
     * Null until parseData has run, so getComments returns null before a parse.
     */
    private List<NeoAlbumComment> comments;

    @Override
    public Object getParsedResult() {
        return getComments();
    }

    public List<NeoAlbumComment> getComments() {
        return comments;
    }

    @Override
    protected void parseData(String data) throws JSONException {
        // A fresh list on each parse, so a parser reused for a second response does not keep the
        // first one's comments.
        comments = new ArrayList<NeoAlbumComment>();
        JSONArray itemsArray = new JSONArray(data);

        for (int i = 0; i < itemsArray.length(); i++) {
            NeoAlbumComment comment = new NeoAlbumComment();
            // getJSONObject throws JSONException for an element that is not an object, and
            // parseData passes it on to the caller.
            comment.parseJson(itemsArray.getJSONObject(i));
            comments.add(comment);
        }
    }
}
