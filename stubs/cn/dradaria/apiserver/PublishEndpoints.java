package cn.dradaria.apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

/**
 * Part of the stand-in for the app's content API server: publishing a new post. A signed-in
 * caller asks for an upload authentication ({@code auth/get_authentication.action}), sends its
 * photos to the upload server ({@code upload}: a whole file as a multipart form, or piece by
 * piece with a Content-Range header; {@code uploadrate}: how many bytes of a file the server
 * holds; {@code uploadcanceled}: drops them), posts the post's description
 * ({@code post/init_create_post.action}) and confirms it ({@code post/complete_create_post.action}),
 * which makes it a row of table "post" once every photo that it names has come whole (with a photoId
 * naming a post of the caller's, updates that post and keeps its photos). The
 * uploaded files are served back at {@code uploaded?name=...}. A user's posts are listed for reposting
 * ({@code v2/photo/get_history_photo.action}).
 * Tables: "auth" (authentication, user_id), "upload" (token, uuid, file_name, size, crc32,
 * complete), "pending_post" (authentication, user_id, post: the JSON that the app sent, post_id).
 * <p>
 * Albums: the album types ({@code album/album_type_list.action}, table "album_type": id, name,
 * sort), the albums of a type or of all ({@code album/list.action}, 15 a page) and the other albums of an album's type
 * ({@code album/recommend_albums.action}) from table "album" (id, name, cover, albumTypeId,
 * intro, album_link, epilogue, multi_list: the album's items as the app reads them), one album
 * ({@code album/get.action}), and its comments ({@code album/comment/list.action},
 * {@code create.action}, {@code count.action}; table "album_comment": album_id, user_id,
 * content, create_time in milliseconds, thumb_urls and origin_urls of a photo comment).
 * <p>
 * Labels for a new post: the offered ones by kind ({@code tag/get_tag_by_create_post.action}) and a
 * search by name ({@code tag/get_tag_by_like.action}), from table "tag". The state of the topics
 * that a post may join ({@code circle/subject/get_subject_status.action}, table "square_topic"). The authorization of the
 * caller's past photos ({@code user/get_user_unauth_posts.action}, {@code user/auth_posts.action},
 * {@code user/get_unauth_post_count.action}: an "authorized" field on the rows of table "post";
 * "is_auth" on the caller's row of table "user" when it signed the sale agreement).
 */
public class PublishEndpoints implements Endpoints {

    /** How long an authentication stays valid, in seconds. */
    static final long AUTH_SECONDS = 24 * 3600;
    /** The upload server's codes: pieces out of order, and a file that is already whole. */
    static final String DISORDER = "100003";
    static final String FILE_COMPLETE = "100022";
    static final String BAD_AUTH = "25013";

    /** The bytes of each upload, by token and file name. */
    static final Map<String, ByteArrayOutputStream> FILES = new ConcurrentHashMap<>();

    @Override
    public void install() {
        ApiServer.register("auth/get_authentication.action", PublishEndpoints::authenticate);
        ApiServer.register("upload", PublishEndpoints::upload);
        ApiServer.register("uploadrate", PublishEndpoints::uploadRate);
        ApiServer.register("uploadcanceled", PublishEndpoints::uploadCanceled);
        ApiServer.register("uploaded", PublishEndpoints::uploaded);
        ApiServer.register("post/init_create_post.action", PublishEndpoints::initPost);
        ApiServer.register("post/complete_create_post.action", PublishEndpoints::completePost);
        ApiServer.register("v2/photo/get_history_photo.action", PublishEndpoints::historyPosts);
        ApiServer.register("album/album_type_list.action", PublishEndpoints::albumTypes);
        ApiServer.register("album/list.action", PublishEndpoints::albumsOfType);
        ApiServer.register("album/recommend_albums.action", PublishEndpoints::recommendedAlbums);
        ApiServer.register("album/get.action", PublishEndpoints::album);
        ApiServer.register("album/comment/list.action", PublishEndpoints::albumComments);
        ApiServer.register("album/comment/create.action", PublishEndpoints::addAlbumComment);
        ApiServer.register("album/comment/count.action", PublishEndpoints::albumCommentCount);
        ApiServer.register("tag/get_tag_by_create_post.action", PublishEndpoints::postLabelGroups);
        ApiServer.register("tag/get_tag_by_like.action", PublishEndpoints::labelsLike);
        ApiServer.register("circle/subject/get_subject_status.action", PublishEndpoints::topicStatus);
        ApiServer.register("user/get_user_unauth_posts.action", PublishEndpoints::unauthorizedPosts);
        ApiServer.register("user/auth_posts.action", PublishEndpoints::authorizePosts);
        ApiServer.register("user/get_unauth_post_count.action", PublishEndpoints::unauthorizedCount);
    }

    /** A user's posts (table "post"), newest first, below threshold_id, page_size a page. */
    /**
     * The labels offered to a new post, by the kind of their group (table "tag": id, name,
     * group_type: hot_topic, hot_tag, activity or user_defined_tag), in the order the kinds first
     * appear.
     */
    static Object postLabelGroups(Call call) throws ApiError {
        SocialEndpoints.userOf(call);
        JsonArray groups = new JsonArray();
        Map<String, JsonArray> byKind = new java.util.LinkedHashMap<>();
        for (JsonObject tag : ApiServer.store().rows("tag")) {
            if (!tag.has("group_type")) {
                continue;
            }
            String kind = tag.get("group_type").getAsString();
            JsonArray tags = byKind.get(kind);
            if (tags == null) {
                tags = new JsonArray();
                byKind.put(kind, tags);
                JsonObject group = new JsonObject();
                group.addProperty("type", kind);
                group.add("tags", tags);
                groups.add(group);
            }
            tags.add(label(tag));
        }
        return groups;
    }

    /** The labels of table "tag" whose name holds tag_name, page_size a page (page_index from 1). */
    static Object labelsLike(Call call) throws ApiError {
        SocialEndpoints.userOf(call);
        String words = call.param("tag_name", "");
        int size = call.intParam("page_size", 20);
        int skip = (Math.max(call.intParam("page_index", 1), 1) - 1) * size;
        JsonArray found = new JsonArray();
        for (JsonObject tag : ApiServer.store().rows("tag")) {
            if (tag.has("name") && tag.get("name").getAsString().contains(words) && skip-- <= 0 && found.size() < size) {
                found.add(label(tag));
            }
        }
        return found;
    }

    /**
     * The state of each topic of ids (comma separated) that the square's table "square_topic"
     * holds (id, name, circle_id, circle_name, cover, subject_type: 0 normal, 1 award, 2 credit;
     * activity_status: 0 prepare, 1 hold, 2 review, 3 finish), as the composer's topic picker checks
     * it before using the topic.
     */
    static Object topicStatus(Call call) {
        JsonArray topics = new JsonArray();
        for (String id : call.param("ids", "").split(",")) {
            JsonObject row = ApiServer.store().first("square_topic", "id", id);
            if (row != null) {
                JsonObject topic = new JsonObject();
                topic.addProperty("subject_id", id);
                topic.addProperty("official_subject_name", row.has("name") ? row.get("name").getAsString() : "");
                for (String field : new String[] {"circle_id", "circle_name", "cover", "subject_type", "activity_status"}) {
                    if (row.has(field)) {
                        topic.add(field, row.get(field));
                    }
                }
                topics.add(topic);
            }
        }
        return topics;
    }

    /**
     * The caller's posts of table "post" whose photos it has not yet authorized (no "authorized"
     * field), newest first, page_size a page below the id since_id.
     */
    static Object unauthorizedPosts(Call call) throws ApiError {
        String user = SocialEndpoints.userOf(call);
        long below = call.longParam("since_id", Long.MAX_VALUE);
        java.util.List<JsonObject> posts = ApiServer.store().where("post", "user_id", user);
        posts.sort((a, b) -> Long.compare(b.get("id").getAsLong(), a.get("id").getAsLong()));
        JsonArray page = new JsonArray();
        for (JsonObject post : posts) {
            if (page.size() < call.intParam("page_size", 18) && !post.has("authorized") && post.get("id").getAsLong() < below) {
                JsonObject item = new JsonObject();
                item.addProperty("id", post.get("id").getAsLong());
                item.addProperty("type", post.has("type") ? post.get("type").getAsInt() : 1);
                if (post.has("photos") && post.getAsJsonArray("photos").size() > 0) {
                    String cover = post.getAsJsonArray("photos").get(0).getAsString();
                    item.addProperty("cover_thumbnail_url", cover);
                    item.addProperty("cover_detail_url", cover);
                }
                page.add(item);
            }
        }
        return page;
    }

    /**
     * Whether the caller signed the sale agreement ("is_auth" of its row in table "user", 0 when
     * absent) and how many of its posts of table "post" are not yet authorized.
     */
    static Object unauthorizedCount(Call call) throws ApiError {
        String user = SocialEndpoints.userOf(call);
        int count = 0;
        for (JsonObject post : ApiServer.store().where("post", "user_id", user)) {
            if (!post.has("authorized")) {
                count++;
            }
        }
        JsonObject row = ApiServer.store().first("user", "user_id", user);
        JsonObject answer = new JsonObject();
        answer.addProperty("is_auth", row != null && row.has("is_auth") ? row.get("is_auth").getAsInt() : 0);
        answer.addProperty("unsale_count", count);
        return answer;
    }

    /**
     * Authorizes the caller's posts of ids (comma separated), or all of them when auth_all is 1;
     * answers how many were authorized now.
     */
    static Object authorizePosts(Call call) throws ApiError {
        String user = SocialEndpoints.userOf(call);
        boolean all = call.intParam("auth_all", 0) == 1;
        java.util.List<String> ids = java.util.Arrays.asList(call.param("ids", "").split(","));
        int count = 0;
        for (JsonObject post : ApiServer.store().where("post", "user_id", user)) {
            if (!post.has("authorized") && (all || ids.contains(post.get("id").getAsString()))) {
                post.addProperty("authorized", true);
                count++;
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("auth_success_count", count);
        return answer;
    }

    private static JsonObject label(JsonObject tag) {
        JsonObject label = new JsonObject();
        label.addProperty("id", tag.get("id").getAsString());
        label.addProperty("name", tag.has("name") ? tag.get("name").getAsString() : "");
        label.addProperty("type", tag.has("type") ? tag.get("type").getAsString() : "");
        return label;
    }

    /** A stored post's photos, each in the form of the app's post list and detail (PostListParser, FeedParser). */
    static JsonArray postDetails(JsonObject post) {
        JsonArray details = new JsonArray();
        for (JsonElement url : post.has("photos") ? post.getAsJsonArray("photos") : new JsonArray()) {
            JsonObject detail = new JsonObject();
            detail.addProperty("originurl", url.getAsString());
            detail.addProperty("thumbnailUrl", url.getAsString());
            detail.addProperty("detailUrl", url.getAsString());
            details.add(detail);
        }
        return details;
    }

    static Object historyPosts(Call call) throws ApiError {
        SocialEndpoints.userOf(call);
        String user = call.required("user_id", "1001");
        long below = call.longParam("threshold_id", Long.MAX_VALUE);
        java.util.List<JsonObject> posts = ApiServer.store().where("post", "user_id", user);
        posts.sort((a, b) -> Long.compare(b.get("id").getAsLong(), a.get("id").getAsLong()));
        JsonArray photos = new JsonArray();
        for (JsonObject post : posts) {
            if (photos.size() < call.intParam("page_size", 18) && post.get("id").getAsLong() < below) {
                JsonObject photo = new JsonObject();
                photo.addProperty("photoid", post.get("id").getAsLong());
                photo.addProperty("type", post.has("type") ? post.get("type").getAsInt() : 1);
                photo.addProperty("postContent", post.has("title") ? post.get("title").getAsString() : "");
                if (post.has("photos") && post.getAsJsonArray("photos").size() > 0) {
                    String cover = post.getAsJsonArray("photos").get(0).getAsString();
                    photo.addProperty("firstthumburl", cover);
                    photo.addProperty("detailurl", cover);
                }
                photo.add("postDetails", postDetails(post));
                photos.add(photo);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("photos", photos);
        return answer;
    }

    /** How many albums a page of a list holds. */
    static final int ALBUM_PAGE = 15;

    /** The albums of a type (null: all), newest (highest id) first, below since_id when given. */
    static java.util.List<JsonObject> albumsOf(String typeId, long since) {
        java.util.List<JsonObject> albums = new java.util.ArrayList<>();
        for (JsonObject album : typeId == null ? ApiServer.store().rows("album")
                : ApiServer.store().where("album", "albumTypeId", typeId)) {
            if (album.get("id").getAsLong() < since) {
                albums.add(album);
            }
        }
        albums.sort((a, b) -> Long.compare(b.get("id").getAsLong(), a.get("id").getAsLong()));
        return albums;
    }

    /** What a list shows of an album. */
    static JsonObject summary(JsonObject album) {
        JsonObject summary = new JsonObject();
        for (String field : new String[] {"id", "name", "cover", "albumTypeId"}) {
            if (album.has(field)) {
                summary.add(field, album.get(field));
            }
        }
        return summary;
    }

    /** The types by their sort order, each with its newest album. */
    static Object albumTypes(Call call) {
        java.util.List<JsonObject> types = ApiServer.store().rows("album_type");
        types.sort((a, b) -> Integer.compare(a.get("sort").getAsInt(), b.get("sort").getAsInt()));
        JsonArray answer = new JsonArray();
        for (JsonObject type : types) {
            JsonObject item = type.deepCopy();
            java.util.List<JsonObject> albums = albumsOf(type.get("id").getAsString(), Long.MAX_VALUE);
            if (!albums.isEmpty()) {
                item.add("album", summary(albums.get(0)));
            }
            answer.add(item);
        }
        return answer;
    }

    static JsonArray summaries(java.util.List<JsonObject> albums, int size) {
        JsonArray answer = new JsonArray();
        for (JsonObject album : albums) {
            if (answer.size() < size) {
                answer.add(summary(album));
            }
        }
        return answer;
    }

    static Object albumsOfType(Call call) {
        return summaries(albumsOf(call.param("album_type_id"), call.longParam("since_id", Long.MAX_VALUE)), ALBUM_PAGE);
    }

    static Object recommendedAlbums(Call call) throws ApiError {
        String albumId = call.required("album_id", "1001");
        JsonObject album = ApiServer.store().first("album", "id", albumId);
        java.util.List<JsonObject> others = new java.util.ArrayList<>();
        if (album != null) {
            for (JsonObject other : albumsOf(album.get("albumTypeId").getAsString(), Long.MAX_VALUE)) {
                if (!albumId.equals(other.get("id").getAsString())) {
                    others.add(other);
                }
            }
        }
        return summaries(others, 6);
    }

    static JsonObject albumOf(String id) throws ApiError {
        JsonObject album = id == null ? null : ApiServer.store().first("album", "id", id);
        if (album == null) {
            throw new ApiError("900017", "no such album");
        }
        return album;
    }

    static Object album(Call call) throws ApiError {
        JsonObject album = albumOf(call.required("id", "1001")).deepCopy();
        album.addProperty("comment_count", ApiServer.store().where("album_comment", "album_id",
                album.get("id").getAsString()).size());
        return album;
    }

    /** The album's comments, newest first, below since_id, each with its writer. */
    static Object albumComments(Call call) throws ApiError {
        String albumId = albumOf(call.required("id", "1001")).get("id").getAsString();
        java.util.List<JsonObject> comments = ApiServer.store().where("album_comment", "album_id", albumId);
        comments.sort((a, b) -> Long.compare(b.get("id").getAsLong(), a.get("id").getAsLong()));
        long since = call.longParam("since_id", Long.MAX_VALUE);
        int size = call.intParam("page_size", 10);
        JsonArray answer = new JsonArray();
        for (JsonObject comment : comments) {
            if (answer.size() < size && comment.get("id").getAsLong() < since) {
                JsonObject item = comment.deepCopy();
                JsonObject user = ApiServer.store().first("user", "user_id", comment.get("user_id").getAsString());
                if (user == null) {
                    user = new JsonObject();
                    user.addProperty("user_id", comment.get("user_id").getAsString());
                }
                item.add("user", user);
                answer.add(item);
            }
        }
        return answer;
    }

    /** Keeps the caller's comment (with its photo, pic_refs: the address of its confirmed photo); answers its id. */
    static Object addAlbumComment(Call call) throws ApiError {
        String user = SocialEndpoints.userOf(call);
        String albumId = albumOf(call.required("album_id", "1001")).get("id").getAsString();
        JsonObject comment = new JsonObject();
        comment.addProperty("album_id", albumId);
        comment.addProperty("user_id", user);
        comment.addProperty("content", call.required("content", "1001"));
        comment.addProperty("create_time", System.currentTimeMillis());
        if (call.param("pic_refs") != null) {
            comment.addProperty("thumb_urls", call.param("pic_refs"));
            comment.addProperty("origin_urls", call.param("pic_refs"));
        }
        return Integer.parseInt(ApiServer.store().add("album_comment", comment).get("id").getAsString());
    }

    static Object albumCommentCount(Call call) throws ApiError {
        String albumId = albumOf(call.required("album_id", "1001")).get("id").getAsString();
        return ApiServer.store().where("album_comment", "album_id", albumId).size();
    }

    static Object authenticate(Call call) throws ApiError {
        String user = SocialEndpoints.userOf(call);
        JsonObject auth = new JsonObject();
        auth.addProperty("authentication", UUID.randomUUID().toString());
        auth.addProperty("user_id", user);
        ApiServer.store().add("auth", auth);
        JsonObject answer = new JsonObject();
        answer.addProperty("authentication", auth.get("authentication").getAsString());
        answer.addProperty("userfulTime", AUTH_SECONDS);
        return answer;
    }

    /** The authentication row of a token, else the error of an unknown one. */
    static JsonObject authOf(String token) throws ApiError {
        JsonObject auth = token == null ? null : ApiServer.store().first("auth", "authentication", token);
        if (auth == null) {
            throw new ApiError(BAD_AUTH, "unknown authentication");
        }
        return auth;
    }

    static String key(String token, String fileName) {
        return token + "/" + fileName;
    }

    /** The upload row of a file, made on its first bytes. */
    static JsonObject uploadOf(String token, String uuid, String fileName) {
        for (JsonObject row : ApiServer.store().where("upload", "token", token)) {
            if (fileName.equals(row.get("file_name").getAsString())) {
                return row;
            }
        }
        JsonObject row = new JsonObject();
        row.addProperty("token", token);
        row.addProperty("uuid", uuid);
        row.addProperty("file_name", fileName);
        row.addProperty("size", 0);
        row.addProperty("complete", false);
        return ApiServer.store().add("upload", row);
    }

    static Object upload(Call call) throws ApiError {
        String token = call.header("token");
        authOf(token);
        String range = call.header("Content-Range");
        if (range == null) {
            // the whole file: fields file_name and file_data
            String fileName = call.required("file_name", "25011");
            byte[] data = call.files().get("file_data");
            if (data == null) {
                throw new ApiError("25011", "missing file_data");
            }
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            file.write(data, 0, data.length);
            store(token, call.header("uuid"), fileName, file, call.header("crc32"));
            // a whole file is answered with 200, as code (the profile's upload task reads it)
            // and as message (the upload dispatcher reads it there)
            return new ApiServer.Raw("application/json",
                    "{\"code\":\"200\",\"message\":\"200\"}".getBytes(StandardCharsets.UTF_8));
        }
        // one piece: "bytes start-end/total", its bytes the one part of the multipart body
        String fileName = call.header("fileName");
        long start = Long.parseLong(range.substring(range.indexOf(' ') + 1, range.indexOf('-')));
        ByteArrayOutputStream file = FILES.computeIfAbsent(key(token, fileName), k -> new ByteArrayOutputStream());
        if (start != file.size()) {
            throw new ApiError(DISORDER, "expected offset " + file.size());
        }
        byte[] piece = pieceOf(call);
        if (!crc(piece).equals(call.header("pieceCRC"))) {
            throw new ApiError("25011", "piece damaged");
        }
        file.write(piece, 0, piece.length);
        if (Boolean.parseBoolean(call.header("pieceLast"))) {
            return store(token, call.header("uuid"), fileName, file, call.header("crc32"));
        }
        JsonObject row = uploadOf(token, call.header("uuid"), fileName);
        row.addProperty("size", file.size());
        return null;
    }

    /** Keeps a whole file, when its checksum (if sent) is right. */
    static Object store(String token, String uuid, String fileName, ByteArrayOutputStream file, String crc)
            throws ApiError {
        if (crc != null && !crc.equals(crc(file.toByteArray()))) {
            FILES.remove(key(token, fileName));
            throw new ApiError("25011", "file damaged");
        }
        FILES.put(key(token, fileName), file);
        JsonObject row = uploadOf(token, uuid, fileName);
        row.addProperty("size", file.size());
        row.addProperty("complete", true);
        return null;
    }

    /** The app's checksum form: CRC32 in decimal. */
    static String crc(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return Long.toString(crc.getValue());
    }

    /** The bytes between "--boundary\r\n\r\n" and "\r\n--boundary--". */
    static byte[] pieceOf(Call call) {
        String type = call.header("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        String body = new String(call.body(), StandardCharsets.ISO_8859_1);
        int start = body.indexOf(boundary) + boundary.length() + 4;
        int end = body.lastIndexOf("\r\n" + boundary + "--");
        return body.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
    }

    static Object uploadRate(Call call) throws ApiError {
        String token = call.required("token", BAD_AUTH);
        authOf(token);
        String fileName = call.required("filename", "25011");
        for (JsonObject row : ApiServer.store().where("upload", "token", token)) {
            if (fileName.equals(row.get("file_name").getAsString()) && row.get("complete").getAsBoolean()) {
                throw new ApiError(FILE_COMPLETE, "file complete");
            }
        }
        ByteArrayOutputStream file = FILES.get(key(token, fileName));
        JsonObject answer = new JsonObject();
        answer.addProperty("size", file == null ? 0 : file.size());
        return answer;
    }

    static Object uploadCanceled(Call call) throws ApiError {
        String token = call.required("token", BAD_AUTH);
        authOf(token);
        for (String fileName : call.required("filename", "25011").split(",")) {
            FILES.remove(key(token, fileName));
            for (JsonObject row : ApiServer.store().where("upload", "token", token)) {
                if (fileName.equals(row.get("file_name").getAsString())) {
                    ApiServer.store().remove("upload", "id", row.get("id").getAsString());
                }
            }
        }
        return null;
    }

    /** An uploaded file, by the name that uploaded?name= gives (token/file name). */
    static Object uploaded(Call call) throws ApiError {
        ByteArrayOutputStream file = FILES.get(call.required("name", "404"));
        if (file == null) {
            throw new ApiError("404", "no such file");
        }
        return new ApiServer.Raw("image/jpeg", file.toByteArray());
    }

    static Object initPost(Call call) throws ApiError {
        JsonObject auth = authOf(call.required("authentication", BAD_AUTH));
        JsonElement post = new JsonParser().parse(call.required("post", "25010"));
        if (!post.isJsonObject() || !post.getAsJsonObject().has("postDetails")) {
            throw new ApiError("25010", "no post");
        }
        ApiServer.store().remove("pending_post", "authentication", auth.get("authentication").getAsString());
        JsonObject row = new JsonObject();
        row.addProperty("authentication", auth.get("authentication").getAsString());
        row.addProperty("user_id", auth.get("user_id").getAsString());
        row.add("post", post);
        ApiServer.store().add("pending_post", row);
        return null;
    }

    /** The post of the authentication becomes a post of table "post" when all its photos are whole. */
    static Object completePost(Call call) throws ApiError {
        String token = call.required("authentication", BAD_AUTH);
        JsonObject auth = authOf(token);
        JsonObject row = ApiServer.store().first("pending_post", "authentication", token);
        if (row == null) {
            throw new ApiError("25004", "nothing posted");
        }
        JsonObject post = row.getAsJsonObject("post");
        JsonObject past = ApiServer.store().first("post", "id", call.param("photoId", ""));
        if (past != null && auth.get("user_id").getAsString().equals(past.get("user_id").getAsString())) {
            return updated(past, post);
        }
        JsonArray files = new JsonArray();
        for (JsonElement detail : post.getAsJsonArray("postDetails")) {
            String uuid = detail.getAsJsonObject().get("detailUuid").getAsString();
            JsonObject upload = null;
            for (JsonObject candidate : ApiServer.store().where("upload", "token", token)) {
                if (uuid.equals(candidate.get("uuid").getAsString()) && candidate.get("complete").getAsBoolean()) {
                    upload = candidate;
                }
            }
            if (upload == null) {
                throw new ApiError("25004", "photo " + uuid + " not uploaded");
            }
            files.add(System.getProperty("neoshare.api.base") + "uploaded?name="
                    + key(token, upload.get("file_name").getAsString()));
        }
        // a new post holds its photos and takes the sent JSON as a past post posted again does
        JsonObject feed = new JsonObject();
        feed.addProperty("user_id", auth.get("user_id").getAsString());
        feed.addProperty("create_time", System.currentTimeMillis() / 1000);
        feed.add("photos", files);
        ApiServer.store().add("post", feed);
        row.addProperty("post_id", feed.get("id").getAsString());
        return updated(feed, post);
    }

    /**
     * A past post of the caller posted again: it takes the sent JSON (its caption, its labels of
     * table "tag" by id as the post's tags, the rest as sent) and keeps the photos it holds.
     */
    static Object updated(JsonObject past, JsonObject post) {
        for (String field : post.keySet()) {
            if (!"postDetails".equals(field) && !"coverUuid".equals(field)) {
                past.add(field, post.get(field));
            }
        }
        past.addProperty("on_sale", post.has("sale") ? post.get("sale").getAsInt() : 0);
        JsonArray labels = new JsonArray();
        for (String id : (post.has("tag") ? post.get("tag").getAsString() : "").split(",")) {
            JsonObject tag = ApiServer.store().first("tag", "id", id);
            if (tag != null) {
                labels.add(label(tag));
            }
        }
        past.addProperty("tags", labels.toString());
        JsonArray photos = past.has("photos") ? past.getAsJsonArray("photos") : new JsonArray();
        String cover = photos.size() > 0 ? photos.get(0).getAsString() : "";
        JsonObject answer = new JsonObject();
        answer.addProperty("postId", past.get("id").getAsString());
        answer.addProperty("createTime", String.valueOf(ProfileEndpoints.time(past) * 1000));
        answer.addProperty("coverThumbnailUrl", cover);
        answer.addProperty("coverDetailUrl", cover);
        answer.addProperty("type", past.has("type") ? past.get("type").getAsInt() : 1);
        return answer;
    }
}
