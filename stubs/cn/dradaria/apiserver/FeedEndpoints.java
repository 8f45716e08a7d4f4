package cn.dradaria.apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Part of the stand-in for the app's content API server: the feed detail's requests. A post is a
 * row of table "post" (id, user_id, create_time, tags, user, ...), answered as the feed detail
 * parser reads it (its id as postId, its create_time as shareTime, with its comment count); its comments are the rows of table "comment" that the comment endpoint keeps
 * (photo_id, user_id, content, reply_id, create_time), answered newest first, page by page, under
 * the names the comment list parser reads, and counted. The profile's portrait and home cover:
 * the photo that the upload queue sent (PublishEndpoints' upload endpoint keeps it) becomes the user's. Likes of
 * a post (table "favorite") and the users who like it. A user's managed and joined circles from CircleEndpoints' circle tables.
 */
public class FeedEndpoints implements Endpoints {

    /** The app's code for a photo that is not (or no longer) there. */
    static final String NO_PHOTO = "1101";

    @Override
    public void install() {
        ApiServer.register("post/get_news.action", FeedEndpoints::post);
        ApiServer.register("comment/listCommentWithAtInfo.action", FeedEndpoints::comments);
        ApiServer.register("comment/get_comment_count.action", FeedEndpoints::commentCount);
        ApiServer.register("system/user/create_head_shot.action", FeedEndpoints::portrait);
        ApiServer.register("favorite/addFavorite.action", call -> favorite(call, true));
        ApiServer.register("circle/get_circle_timeline_v3.action", FeedEndpoints::circleTimeline);
        ApiServer.register("favorite/cancelFavorite.action", call -> favorite(call, false));
        ApiServer.register("system/user/get_favorite_user.action", FeedEndpoints::favoriteUsers);
        ApiServer.register("system/user/create_home_cover.action", FeedEndpoints::cover);
        ApiServer.register("tag/subscribe/subscribe_tag.action", FeedEndpoints::subscribeLabel);
        ApiServer.register("post/get_post_by_visitor.action", FeedEndpoints::visitorPosts);
        ApiServer.register("v2/report/report_photo.action", FeedEndpoints::reportPost);
        ApiServer.register("comment/create_photo_comment.action", FeedEndpoints::photoRemark);
        ApiServer.register("user/get_user_auth_posts.action", FeedEndpoints::authorizedPosts);
        ApiServer.register("v2/collection/add_collection.action", call -> store(call, true));
        ApiServer.register("v2/collection/cancel_collection.action", call -> store(call, false));
    }

    /**
     * The posts of user_id whose photos are authorized for sale (the "authorized" field on table
     * "post"), newest first, page_size a page below the id since_id.
     */
    static Object authorizedPosts(Call call) throws ApiError {
        SocialEndpoints.userOf(call);
        long below = call.longParam("since_id", Long.MAX_VALUE);
        List<JsonObject> posts = ApiServer.store().where("post", "user_id", call.required("user_id", "1002"));
        posts.sort((a, b) -> Long.compare(b.get("id").getAsLong(), a.get("id").getAsLong()));
        JsonArray page = new JsonArray();
        for (JsonObject post : posts) {
            if (page.size() < call.intParam("page_size", 18) && post.has("authorized") && post.get("id").getAsLong() < below) {
                JsonObject item = new JsonObject();
                item.addProperty("id", post.get("id").getAsLong());
                item.addProperty("type", post.has("type") ? post.get("type").getAsInt() : 1);
                addCover(item, post);
                page.add(item);
            }
        }
        return page;
    }

    /** A post's first photo as the cover of its item in a list answer, as the feed list parser reads it. */
    static void addCover(JsonObject item, JsonObject post) {
        if (post.has("photos") && post.getAsJsonArray("photos").size() > 0) {
            item.addProperty("cover_thumbnail_url", post.getAsJsonArray("photos").get(0).getAsString());
            item.addProperty("cover_detail_url", post.getAsJsonArray("photos").get(0).getAsString());
        }
    }

    /**
     * The caller reports a post for a reason (type): a row of table "report" (user_id, photo_id,
     * type); 1101 for a post not there, 4001 for a post the caller has reported already.
     */
    static Object reportPost(Call call) throws ApiError {
        String user = SocialEndpoints.userOf(call);
        String photo = call.required("photo_id", NO_PHOTO);
        if (ApiServer.store().first("post", "id", photo) == null) {
            throw new ApiError(NO_PHOTO, "no such post");
        }
        for (JsonObject report : ApiServer.store().where("report", "photo_id", photo)) {
            if (user.equals(report.get("user_id").getAsString())) {
                throw new ApiError("4001", "reported already");
            }
        }
        JsonObject report = new JsonObject();
        report.addProperty("user_id", user);
        report.addProperty("photo_id", photo);
        report.addProperty("type", call.param("type", "0"));
        ApiServer.store().add("report", report);
        return null;
    }

    /** What a visitor looks around: everyone's posts, newest first, a page (page_index from 1, page_size). */
    static Object visitorPosts(Call call) {
        int page = Math.max(1, call.intParam("page_index", 1));
        int size = call.intParam("page_size", 10);
        List<JsonObject> posts = ApiServer.store().rows("post");
        posts.sort((a, b) -> Long.compare(b.get("create_time").getAsLong(), a.get("create_time").getAsLong()));
        JsonArray answer = new JsonArray();
        for (int i = (page - 1) * size; i < posts.size() && i < page * size; i++) {
            answer.add(SocialEndpoints.listForm(posts.get(i)));
        }
        return answer;
    }

    /**
     * The caller subscribes to the label tag_id (subscribe_status 1) or no longer (0): table
     * "tag_subscribe" (user_id, tag_id); 1101 for a label not in table "tag".
     */
    static Object subscribeLabel(Call call) throws ApiError {
        String caller = SocialEndpoints.userOf(call);
        String id = call.required("tag_id", NO_PHOTO);
        if (ApiServer.store().first("tag", "id", id) == null) {
            throw new ApiError(NO_PHOTO, "no such label");
        }
        JsonObject kept = null;
        for (JsonObject row : ApiServer.store().where("tag_subscribe", "user_id", caller)) {
            if (id.equals(row.get("tag_id").getAsString())) {
                kept = row;
            }
        }
        if (call.intParam("subscribe_status", 1) == 1 && kept == null) {
            kept = new JsonObject();
            kept.addProperty("user_id", caller);
            kept.addProperty("tag_id", id);
            ApiServer.store().add("tag_subscribe", kept);
        } else if (call.intParam("subscribe_status", 1) == 0 && kept != null) {
            ApiServer.store().remove("tag_subscribe", "id", kept.get("id").getAsString());
        }
        return null;
    }

    /**
     * A subscribed label as the label lists read it (SocialEndpoints' subscribed labels answer with it): its
     * row of table "tag" with its counts, whether the viewer subscribes to it (table
     * "tag_subscribe") and its newest posts, the posts of table "post" whose tags (a JSON array
     * of labels) name its id.
     */
    static JsonObject subscribedLabel(JsonObject tag, String viewer) {
        String id = tag.get("id").getAsString();
        JsonObject label = tag.deepCopy();
        if (!label.has("type")) {
            label.addProperty("type", "hot_tag");
        }
        List<JsonObject> subscribers = ApiServer.store().where("tag_subscribe", "tag_id", id);
        label.addProperty("totalSubscribe", subscribers.size());
        label.addProperty("user_is_subscribe", subscribers.stream()
                .anyMatch(s -> viewer.equals(s.get("user_id").getAsString())));
        label.addProperty("is_subscribe", true);
        JsonArray posts = new JsonArray();
        for (JsonObject post : ApiServer.store().rows("post")) {
            if (namesLabel(post, id)) {
                JsonObject entry = new JsonObject();
                entry.addProperty("postId", post.get("id").getAsString());
                if (post.has("photos") && post.getAsJsonArray("photos").size() > 0) {
                    entry.addProperty("coverThumbnailUrl", post.getAsJsonArray("photos").get(0).getAsString());
                }
                entry.addProperty("type", post.has("type") ? post.get("type").getAsInt() : 1);
                posts.add(entry);
            }
        }
        label.addProperty("totalPost", posts.size());
        label.add("posts", posts);
        return label;
    }

    /** Whether a post's tags (a JSON array of labels) hold the label of the id. */
    static boolean namesLabel(JsonObject post, String id) {
        String tags = post.has("tags") ? post.get("tags").getAsString().trim() : "";
        if (!tags.startsWith("[")) {
            return false;
        }
        for (JsonElement tag : new JsonParser().parse(tags).getAsJsonArray()) {
            if (id.equals(tag.getAsJsonObject().get("id").getAsString())) {
                return true;
            }
        }
        return false;
    }

    static Object post(Call call) throws ApiError {
        JsonObject post = ApiServer.store().first("post", "id", call.required("post_id", NO_PHOTO));
        if (post == null) {
            throw new ApiError(NO_PHOTO, "no such post");
        }
        // The detail names the post's id postId, and counts its comments.
        JsonObject detail = post.deepCopy();
        detail.addProperty("postId", post.get("id").getAsString());
        // and its photos postDetails (a post kept by the publishing endpoint has them as addresses)
        if (!detail.has("postDetails")) {
            detail.add("postDetails", PublishEndpoints.postDetails(post));
        }
        // and its publish time shareTime, formatted as the app shows it, from create_time in seconds
        if (post.has("create_time")) {
            detail.addProperty("shareTime", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
                    .format(new java.util.Date(post.get("create_time").getAsLong() * 1000)));
        }
        detail.addProperty("totalComment", ApiServer.store().where("comment", "photo_id", post.get("id").getAsString()).size());
        JsonObject session = ApiServer.store().first("session", "token_id", call.param("token_id", call.param("tokenid", "")));
        if (session != null) {
            detail.addProperty("isCollect", stored(session.get("user_id").getAsString(), post.get("id").getAsString()) != null);
        }
        // and, as the list answers give them, its author, its likes, its type and its caption as tags
        JsonObject listed = SocialEndpoints.listForm(post, session == null ? null : session.get("user_id").getAsString());
        detail.add("user", listed.get("user"));
        detail.add("isFavorite", listed.get("is_favorite"));
        detail.add("totalFavorite", listed.get("favorite_count"));
        detail.add("favoriteUsers", listed.get("favorite_users"));
        detail.add("type", listed.get("type"));
        if (listed.has("tags")) {
            detail.add("tags", listed.get("tags"));
        }
        // and its cover coverDetailUrl (the feed parser's name for the list answers' cover_detail_url)
        if (!detail.has("coverDetailUrl") && listed.has("cover_detail_url")) {
            detail.add("coverDetailUrl", listed.get("cover_detail_url"));
        }
        return detail;
    }

    /**
     * The caller stores (or no longer stores) a post among its stored posts: table "collection"
     * (user_id, photo_id), which the profile's stored page lists; 1101 for a post not there.
     */
    static Object store(Call call, boolean add) throws ApiError {
        String user = SocialEndpoints.userOf(call);
        String photo = call.required("photo_id", NO_PHOTO);
        if (ApiServer.store().first("post", "id", photo) == null) {
            throw new ApiError(NO_PHOTO, "no such post");
        }
        JsonObject kept = stored(user, photo);
        if (add && kept == null) {
            kept = new JsonObject();
            kept.addProperty("user_id", user);
            kept.addProperty("photo_id", photo);
            ApiServer.store().add("collection", kept);
        } else if (!add && kept != null) {
            ApiServer.store().remove("collection", "id", kept.get("id").getAsString());
        }
        return null;
    }

    private static JsonObject stored(String user, String photo) {
        for (JsonObject row : ApiServer.store().where("collection", "photo_id", photo)) {
            if (user.equals(row.get("user_id").getAsString())) {
                return row;
            }
        }
        return null;
    }

    /**
     * The caller likes (or no longer likes) a post: table "favorite" (user_id, photo_id), one row
     * a like; answered in the XML that the result code parser reads, 1101 for a post not there.
     */
    static Object favorite(Call call, boolean add) throws ApiError {
        String user = SocialEndpoints.userOf(call);
        String photo = call.required("photoid", NO_PHOTO);
        JsonObject post = ApiServer.store().first("post", "id", photo);
        if (post == null) {
            return xml("<code>" + NO_PHOTO + "</code><errorcode>" + NO_PHOTO + "</errorcode>");
        }
        JsonObject like = null;
        for (JsonObject row : ApiServer.store().where("favorite", "photo_id", photo)) {
            if (user.equals(row.get("user_id").getAsString())) {
                like = row;
            }
        }
        if (add && like == null) {
            like = new JsonObject();
            like.addProperty("user_id", user);
            like.addProperty("photo_id", photo);
            ApiServer.store().add("favorite", like);
            CircleEndpoints.userMessage("favorite", like.get("id").getAsString(), post.get("user_id").getAsString(),
                    user, "", post);
        } else if (!add && like != null) {
            ApiServer.store().remove("favorite", "id", like.get("id").getAsString());
        }
        return xml("<code>1</code>");
    }

    /**
     * The users who like a post (post_id, else photo_id; table "favorite", their rows of table
     * "user"), a page at a time, each with the caller's relation to them (table "follow"): 0 none,
     * 1 the caller follows them, 2 they follow the caller, 3 both; with the total of its likes.
     */
    static Object favoriteUsers(Call call) throws ApiError {
        String caller = SocialEndpoints.userOf(call);
        String photo = call.param("post_id") != null ? call.param("post_id") : call.required("photo_id", NO_PHOTO);
        int page = Math.max(1, call.intParam("page_index", 1));
        int size = call.intParam("page_size", 18);
        List<JsonObject> likes = ApiServer.store().where("favorite", "photo_id", photo);
        JsonArray users = new JsonArray();
        JsonArray favorites = new JsonArray();
        for (int i = (page - 1) * size; i < likes.size() && i < page * size; i++) {
            String userId = likes.get(i).get("user_id").getAsString();
            JsonObject user = ApiServer.store().first("user", "user_id", userId);
            user = user == null ? new JsonObject() : user.deepCopy();
            user.addProperty("user_id", userId);
            int relation = (follows(caller, userId) ? 1 : 0) + (follows(userId, caller) ? 2 : 0);
            user.addProperty("relation", String.valueOf(relation));
            users.add(user);
            JsonObject favorite = new JsonObject();
            favorite.addProperty("userid", userId);
            favorite.addProperty("userimage", user.has("avatar") ? user.get("avatar").getAsString() : "");
            favorites.add(favorite);
        }
        JsonObject answer = new JsonObject();
        answer.add("users", users);
        // and as the feed detail's likers read them: the page of likers and how many like the post
        answer.add("favorites", favorites);
        answer.addProperty("totalFavorite", likes.size());
        return answer;
    }

    private static boolean follows(String user, String followed) {
        for (JsonObject follow : ApiServer.store().where("follow", "user_id", user)) {
            if (followed.equals(follow.get("follow_user_id").getAsString())) {
                return true;
            }
        }
        return false;
    }

    private static ApiServer.Raw xml(String body) {
        return new ApiServer.Raw("text/xml; charset=UTF-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><result>"
                + body + "</result>").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The circles of a user in a role (1 managed: the user created it or is its master, 2 joined as
     * a member), as CircleEndpoints' tables hold them (circle, circle_member; each answer with its member
     * and topic counts and the user's role), the latest updated first, a page older than
     * since_time; the user is dest_user_id, else user_id, else the caller (its token).
     */
    static Object circleTimeline(Call call) throws ApiError {
        String user = call.param("dest_user_id") != null ? call.param("dest_user_id")
                : call.param("user_id") != null ? call.param("user_id") : SocialEndpoints.userOf(call);
        String role = call.param("role", "1");
        long since = call.longParam("since_time", Long.MAX_VALUE);
        int size = call.intParam("page_size", 20);
        List<JsonObject> circles = new java.util.ArrayList<>();
        for (JsonObject member : ApiServer.store().where("circle_member", "user_id", user)) {
            JsonObject circle = ApiServer.store().first("circle", "id", member.get("circle_id").getAsString());
            int memberRole = member.get("role").getAsInt();
            if (circle != null && role.equals(memberRole == 3 ? "2" : "1")) {
                circles.add(CircleEndpoints.listed(circle, user));
            }
        }
        circles.sort((a, b) -> Long.compare(updated(b), updated(a)));
        JsonArray page = new JsonArray();
        for (JsonObject circle : circles) {
            if (page.size() < size && updated(circle) < since) {
                page.add(circle);
            }
        }
        return page;
    }

    private static long updated(JsonObject circle) {
        return circle.has("update_time") ? circle.get("update_time").getAsLong() : 0;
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
     * (PublishEndpoints' upload endpoint keeps it), set as the field of the caller's row in table "user".
     */
    static String uploadedPhoto(Call call, String field) throws ApiError {
        String url = uploadedUrl(call);
        String userId = PublishEndpoints.authOf(call.param("authentication")).get("user_id").getAsString();
        JsonObject user = ApiServer.store().first("user", "user_id", userId);
        if (user == null) {
            user = new JsonObject();
            user.addProperty("user_id", userId);
            ApiServer.store().add("user", user);
        }
        user.addProperty(field, url);
        return url;
    }

    /**
     * A comment's photo: the photo that the caller's authentication uploaded under photo_uuid
     * becomes a remark of the post post_id, or of no post for an album's comment (table
     * "photo_remark": user_id, post_id, url).
     */
    static Object photoRemark(Call call) throws ApiError {
        String url = uploadedUrl(call);
        String post = call.param("post_id", "");
        if (!post.isEmpty() && ApiServer.store().first("post", "id", post) == null) {
            throw new ApiError(NO_PHOTO, "no such post");
        }
        JsonObject remark = new JsonObject();
        remark.addProperty("user_id", PublishEndpoints.authOf(call.param("authentication")).get("user_id").getAsString());
        remark.addProperty("post_id", post);
        remark.addProperty("url", url);
        ApiServer.store().add("photo_remark", remark);
        JsonObject answer = new JsonObject();
        answer.addProperty("photoName", url);
        return answer;
    }

    /** The address of the whole photo that the caller's authentication uploaded under photo_uuid. */
    static String uploadedUrl(Call call) throws ApiError {
        String token = call.required("authentication", PublishEndpoints.BAD_AUTH);
        PublishEndpoints.authOf(token);
        String uuid = call.required("photo_uuid", NO_PHOTO);
        JsonObject upload = null;
        for (JsonObject row : ApiServer.store().where("upload", "token", token)) {
            if (uuid.equals(row.get("uuid").getAsString()) && row.has("complete")) {
                upload = row;
            }
        }
        if (upload == null) {
            throw new ApiError(NO_PHOTO, "photo " + uuid + " not uploaded");
        }
        return System.getProperty("neoshare.api.base") + "uploaded?name="
                + PublishEndpoints.key(token, upload.get("file_name").getAsString());
    }

    /** The number of comments on a photo, in the XML that the comment count parser reads. */
    static Object commentCount(Call call) {
        int count = ApiServer.store().where("comment", "photo_id", call.param("photo_id", "")).size();
        return xml("<code>1</code><count>" + count + "</count>");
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
            for (String urls : new String[] {"thumb_urls", "origin_urls"}) {
                if (row.has(urls)) {
                    comment.addProperty(urls, row.get(urls).getAsString());
                }
            }
            answer.add(comment);
        }
        return answer;
    }
}
