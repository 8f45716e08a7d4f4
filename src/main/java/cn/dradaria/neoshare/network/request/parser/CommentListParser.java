/*
 * Parses a JSON array of comments into Comment objects. parseData walks the array and calls
 * parseComment for each entry. parseComment copies the fields, decodes emoji in the text, formats
 * the creation time and collects mentioned users. getComments and getParsedResult return the
 * resulting list.
 */
package cn.dradaria.neoshare.network.request.parser;

import cn.dradaria.neoshare.feed.model.AtUser;
import cn.dradaria.neoshare.feed.model.Comment;
import cn.dradaria.neoshare.network.request.JsonBaseParser;
import cn.dradaria.neoshare.utils.EmojiUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CommentListParser.
 * 用于解析评论列表
 */
public class CommentListParser  extends JsonBaseParser {

    //评论列表
    List<Comment> comments;

    @Override
    public Object getParsedResult() {
        return getComments();
    }

    @Override
    public void parseData(String data) {
        // The list is created before parsing, so bad data leaves an empty or partial list rather
        // than null; a JSONException stops the loop and is only printed.
        comments = new ArrayList<Comment>();
        try {
            JSONArray jsonArray = new JSONArray(data);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Comment comment = parseComment(jsonObject);
                comments.add(comment);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private Comment parseComment(JSONObject jsonObject) {
        Comment comment = new Comment();
        try {
            // optString and optInt give an empty string or 0 for missing keys, so absent fields
            // never throw here.
            comment.setCommentId(jsonObject.optString("id"));
            comment.setUserAvatar(jsonObject.optString("user_name"));
            comment.setUserAlias(jsonObject.optString("user_nickname"));
            comment.setUserContact(jsonObject.optString("user_image"));
            comment.setUserName(jsonObject.optString("user_id"));
            comment.setUserLevel(jsonObject.optInt("is_v"));
            String content = jsonObject.optString("comment_content");
            content = EmojiUtils.decodeEmoji(content);
            comment.setContent(content);
            if(jsonObject.has("comment_createtime")) {
                // The timestamp is in seconds, and multiplying by 1000 gives the milliseconds Date
                // expects, e.g. 60 becomes 60000. It is formatted as yyyy-MM-dd HH:mm:ss in the
                // default time zone.
                long commentCreatetime = jsonObject.getLong("comment_createtime");
                commentCreatetime = commentCreatetime * 1000;
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = new Date(commentCreatetime);
                comment.setTime(sdf.format(date));
            }
            comment.setThumbUrls(jsonObject.optString("thumb_urls"));
            comment.setOriginUrls(jsonObject.optString("origin_urls"));
            comment.setReplyUserName(jsonObject.optString("replay_user_name"));
            // Each atinfos entry becomes an AtUser from userId and nickName; without the key, no
            // mentioned users are set.
            if(jsonObject.has("atinfos")) {
                JSONArray jsonArray = jsonObject.getJSONArray("atinfos");
                ArrayList<AtUser> atUsers = new ArrayList<AtUser>();
                for(int i = 0; i < jsonArray.length(); ++i) {
                    JSONObject jo = jsonArray.getJSONObject(i);
                    AtUser atUser = new AtUser(jo.optString("userId"), jo.optString("nickName"));
                    atUsers.add(atUser);
                }
                comment.setAtUsers(atUsers);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return comment;
    }

    public List<Comment> getComments() {
        return comments;
    }
}
