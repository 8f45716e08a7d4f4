package cn.dradaria.apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Part of the stand-in for the app's content API server: the feed detail's requests. A post is a
 * row of table "post" (id, user_id, create_time, tags, user, ...), answered as the feed detail
 * parser reads it (its id as postId, with its comment count); its comments are the rows of table "comment" that the comment endpoint keeps
 * (photo_id, user_id, content, reply_id, create_time), answered newest first, page by page, under
 * the names the comment list parser reads, and counted. The profile's portrait and home cover:
 * the photo that the upload queue sent (P6's upload endpoint keeps it) becomes the user's.
 */
public class P2Endpoints implements Endpoints {

    /** The app's code for a photo that is not (or no longer) there. */
    static final String NO_PHOTO = "1101";

    @Override
    public void install() {
        ApiServer.register("post/get_news.action", P2Endpoints::post);
        ApiServer.register("comment/listCommentWithAtInfo.action", P2Endpoints::comments);
        ApiServer.register("comment/get_comment_count.action", P2Endpoints::commentCount);
        ApiServer.register("system/user/create_head_shot.action", P2Endpoints::portrait);
        ApiServer.register("system/user/create_home_cover.action", P2Endpoints::cover);
    }

    static Object post(Call call) throws ApiError {
        JsonObject post = ApiServer.store().first("post", "id", call.required("post_id", NO_PHOTO));
        if (post == null) {
            throw new ApiError(NO_PHOTO, "no such post");
        }
        // The detail names the post's id postId, and counts its comments.
        JsonObject detail = post.deepCopy();
        detail.addProperty("postId", post.get("id").getAsString());
        detail.addProperty("totalComment", ApiServer.store().where("comment", "photo_id", post.get("id").getAsString()).size());
        return detail;
    }

    /** The uploaded photo becomes the user's portrait: table "user", field avatar. */
    static Object portrait(Call call) throws ApiError {
        String url = uploadedPhoto(call, "avatar");
        JsonObject answer = new JsonObject();
        answer.addProperty("headShotThumbnailUrl", url);
        answer.addProperty("headShotOriginalUrl", url);
        return answer;
    }

    /** The uploaded photo becomes the user's home cover: table "user", field cover. */
    static Object cover(Call call) throws ApiError {
        return uploadedPhoto(call, "cover");
    }

    /**
     * The address of the whole photo that the caller's authentication uploaded under photo_uuid
     * (P6's upload endpoint keeps it), set as the field of the caller's row in table "user".
     */
    static String uploadedPhoto(Call call, String field) throws ApiError {
        String token = call.required("authentication", P6Endpoints.BAD_AUTH);
        JsonObject auth = P6Endpoints.authOf(token);
        String uuid = call.required("photo_uuid", NO_PHOTO);
        JsonObject upload = null;
        for (JsonObject row : ApiServer.store().where("p6_upload", "token", token)) {
            if (uuid.equals(row.get("uuid").getAsString()) && row.has("complete")) {
                upload = row;
            }
        }
        if (upload == null) {
            throw new ApiError(NO_PHOTO, "photo " + uuid + " not uploaded");
        }
        String url = System.getProperty("neoshare.api.base") + "uploaded?name="
                + P6Endpoints.key(token, upload.get("file_name").getAsString());
        String userId = auth.get("user_id").getAsString();
        JsonObject user = ApiServer.store().first("user", "user_id", userId);
        if (user == null) {
            user = new JsonObject();
            user.addProperty("user_id", userId);
            ApiServer.store().add("user", user);
        }
        user.addProperty(field, url);
        return url;
    }

    /** The number of comments on a photo, in the XML that the comment count parser reads. */
    static Object commentCount(Call call) {
        int count = ApiServer.store().where("comment", "photo_id", call.param("photo_id", "")).size();
        return new ApiServer.Raw("text/xml; charset=UTF-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><result><code>1</code><count>"
                + count + "</count></result>").getBytes(StandardCharsets.UTF_8));
    }

    static Object comments(Call call) throws ApiError {
        String photo = call.required("photoid", NO_PHOTO);
        int page = Math.max(1, call.intParam("pageindex", 1));
        int size = call.intParam("pagesize", 10);
        List<JsonObject> rows = ApiServer.store().where("comment", "photo_id", photo);
        rows.sort((a, b) -> Long.compare(b.get("create_time").getAsLong(), a.get("create_time").getAsLong()));
        JsonArray answer = new JsonArray();
        for (int i = (page - 1) * size; i < rows.size() && i < page * size; i++) {
            JsonObject row = rows.get(i);
            JsonObject comment = new JsonObject();
            comment.addProperty("id", row.get("id").getAsString());
            comment.addProperty("user_id", row.get("user_id").getAsString());
            JsonObject user = ApiServer.store().first("user", "user_id", row.get("user_id").getAsString());
            if (user != null && user.has("nickname")) {
                comment.addProperty("user_nickname", user.get("nickname").getAsString());
            }
            comment.addProperty("comment_content", row.get("content").getAsString());
            comment.addProperty("comment_createtime", row.get("create_time").getAsString());
            answer.add(comment);
        }
        return answer;
    }
}
