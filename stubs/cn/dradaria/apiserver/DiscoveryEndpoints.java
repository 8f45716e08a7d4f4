package cn.dradaria.apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Part of the stand-in for the app's content API server: the endpoints of the third-party mall.
 * The caller is known by its token (SocialEndpoints.userOf). Tables: "mall_token" (user_id,
 * token: the mall token handed to each user at the first mall login and kept for the next ones)
 * and "mall_goods" (id, goodsCode, goodsName, goodsPrice, goodsThumbUrl, goodsDetailUrl: the
 * products the mall lists, in their order).
 * <p>
 * The explore tab's hot page: "recommend" (the recommended items of the hot list, each a photo,
 * album or user in the form the app reads, with its "sort") and "recommend_selected" (the
 * selected list), answered page by page in descending "sort"; "banner" and "banner_ad" (the
 * banners and the ad slots that replace some of them); "album_type" (album types, each with its
 * album); "global_config" (its first row is the app's global configuration).
 * <p>
 * Camera skills: "skill_type" (id, name: the categories) and "skill_feed" (type_id, feedurl,
 * coverurl, desc, photoOriginWidth, photoOriginHeight: the skills of each category, in order).
 * <p>
 * Nearby photos: "near_post" (postId, type, coverThumbnailUrl, user, ..., latitude, longitude,
 * time: where and when, in ms, each post was taken).
 * <p>
 * User and label search (on the search service's base): "search_user" (userid, nickname,
 * userimage, postcount, fancount, relation, isV) and the labels table "tag" (each with its counts
 * and whether user_id subscribes to it): the users and labels it knows, all of them recommended before a
 * search, those whose nickname or name holds the searched words after one. The circle tab's
 * recommendations are the circles ("circle"), the most members first, each with its member
 * and topic counts; a circle search finds those of them whose name holds the words. The photo
 * tab's recommendations are the posts (table "post", newest first, in the feed list's form) and a
 * photo search finds those whose title holds the words; the topic tab's are the topics
 * ("topic", each with its circle's name and the number of users who posted to it), and a topic
 * search finds those whose name holds the words.
 * <p>
 * Contests: "contest" (id, name, cover, state, begin_time, end_time, rewards_short_desc, ...: the
 * contests in the order they are listed); "contest_post" (id, megagame_id, group_id, cover, type,
 * user, ...: the works posted to a contest, in their order); "award_post" (id, obj_name,
 * prize_level, review_comment, postDetails, inner_group_id, ...: the award-winning posts, each of
 * its contest's inner group).
 * <p>
 * Labels: "hot_tag" (id, name, type, totalPost, totalSubscribe, posts: the hot labels in order)
 * and "recommend_tag" (the recommended labels); a label's detail is its row of the labels
 * table "tag" (id, name, type, description, ...), the table whose labels FeedEndpoints' subscribe endpoint
 * takes, with its counts and whether the caller subscribes to it ("tag_subscribe", the posts).
 * <p>
 * The explore square: "square_topic" (id, name, circle_id, circle_name, cover: the recommended
 * topics in order) and "circle_intro" (url: the page that tells what a circle is).
 * <p>
 * Photo contest entrants: "contest_user" (user_id, identity_code, name, email, qq, birthday,
 * address, zip_code, mobile, tel, gender, province: each entrant's registration, one an identity
 * code); "entrant_info" (user_id, info: the extra information forms sent); "contest_work"
 * (album_id, user_id, status: the works each entrant posted, each an album of table "album",
 * where the app reads a work's photos; a posted work's photos are those its entrant uploaded to
 * PublishEndpoints' upload endpoint, "upload").
 * <p>
 * Contest votes and awards: a contest's "vote_detail" (begin_time, end_time in milliseconds,
 * vote_limit: how often one user may vote for one work, 1 when absent; vote_wealth: the coins a
 * vote after the first costs) in its "contest" row; "vote_entry" (id, tag_id, vote_group_id,
 * cover_thumbnail_url, user, ...: the works put to the vote, in their order); "vote" (tag_id,
 * photo_id, user_id: each vote cast); the award-winning posts of a contest are the "award_post"
 * rows with its tag_id.
 * <p>
 * The experts' review home: the experts ("expert", page by page in their order) and the works
 * they reviewed ("expert_review", newest first), of one expert or of all.
 */
public class DiscoveryEndpoints implements Endpoints {

    /** The user's id is not the caller's. */
    static final String WRONG_USER = "1001";

    /** No award-winning post has the id asked for. */
    static final String NO_AWARD = "3003";

    /** No label has the id asked for. */
    static final String NO_LABEL = "3002";

    /** No contest has the id asked for. */
    static final String NO_CONTEST = "3001";

    @Override
    public void install() {
        ApiServer.register("megagame/get_post_by_megagame.action", DiscoveryEndpoints::contestPosts);
        ApiServer.register("third/mall/thirdLogin.action", DiscoveryEndpoints::mallLogin);
        ApiServer.register("third/mall/list.action", DiscoveryEndpoints::mallGoods);
        ApiServer.register("post/get_add_recommend_mettle_post_falls.action", call -> recommended(call, "recommend"));
        ApiServer.register("post/get_add_recommend_mettle_post_falls_v2.action",
                call -> recommended(call, "recommend_selected"));
        ApiServer.register("banner/get_banner_with_ad.action", DiscoveryEndpoints::banners);
        ApiServer.register("conf/global_config.action", DiscoveryEndpoints::globalConfig);
        ApiServer.register("v2/tips/get_skill_types.action", DiscoveryEndpoints::skillTypes);
        ApiServer.register("v2/tips/get_skill_list.action", DiscoveryEndpoints::skills);
        ApiServer.register("post/get_near_post.action", DiscoveryEndpoints::nearPosts);
        ApiServer.register("start/user_recommend", call -> users(all("search_user")));
        ApiServer.register("user_module", DiscoveryEndpoints::searchUsers);
        ApiServer.register("start/tag_recommend", call -> named("tags", labels(call, ApiServer.store().rows("tag"))));
        ApiServer.register("tag_module", call -> named("tags", labels(call, rows(found(call, "tag", "name")))));
        ApiServer.register("start/circle_recommend", call -> named("circles", recommendedCircles()));
        ApiServer.register("circle_module", call -> named("circles", found(call, rows(recommendedCircles()), "name")));
        ApiServer.register("start/photo_recommend", call -> named("photos", posts()));
        ApiServer.register("photo_module", call -> named("photos", found(call, rows(posts()), "title")));
        ApiServer.register("start/subject_recommend", call -> named("subjects", topics()));
        ApiServer.register("subject_module", call -> named("subjects", found(call, rows(topics()), "name")));
        ApiServer.register("megagame/get_megagame_list.action", DiscoveryEndpoints::contests);
        ApiServer.register("megagame/get_megagame_detail.action", DiscoveryEndpoints::contest);
        ApiServer.register("post/get_award_post_info.action", DiscoveryEndpoints::awardPost);
        ApiServer.register("tag/get_hot_tag.action", call -> page(call, "hot_tag", 10));
        ApiServer.register("tag/get_recommend_tag.action", call -> page(call, "recommend_tag", 12));
        ApiServer.register("tag/get_tag_detail.action", DiscoveryEndpoints::label);
        ApiServer.register("circle/subject/get_recommend_subject.action", call -> all("square_topic"));
        ApiServer.register("circle/get_circle_intro.action", DiscoveryEndpoints::circleIntro);
        ApiServer.register("megagame/user/check_identity_code.action", DiscoveryEndpoints::checkIdentityCode);
        ApiServer.register("megagame/user/register.action", DiscoveryEndpoints::registerEntrant);
        ApiServer.register("megagame/user/edit_user_info.action", DiscoveryEndpoints::editEntrant);
        ApiServer.register("megagame/user/get_user_info.action", DiscoveryEndpoints::entrant);
        ApiServer.register("megagame/user/submit_info.action", DiscoveryEndpoints::submitInfo);
        ApiServer.register("megagame/user/get_my_works.action", DiscoveryEndpoints::myWorks);
        ApiServer.register("megagame/user/upload_works.action", DiscoveryEndpoints::uploadWorks);
        ApiServer.register("post/get_post_award_by_tag.action", DiscoveryEndpoints::contestAwards);
        ApiServer.register("post/get_post_vote_by_tag.action", DiscoveryEndpoints::voteEntries);
        ApiServer.register("tag/megagame_vote.action", DiscoveryEndpoints::vote);
        ApiServer.register("expert/get_expert_list.action", DiscoveryEndpoints::experts);
        ApiServer.register("expert/get_reviewed_works.action", DiscoveryEndpoints::reviewedWorks);
    }

    /** The address of the page that tells what a circle is, or none. */
    static Object circleIntro(Call call) {
        List<JsonObject> rows = ApiServer.store().rows("circle_intro");
        return rows.isEmpty() ? null : rows.get(0).get("url").getAsString();
    }

    /**
     * The posts near the caller's latitude and longitude: range time_range (1 to 7) holds those
     * posted time_range - 1 to time_range days ago, nearest first, each with its distance in whole
     * metres; page_index and page_size page through one range.
     */
    static Object nearPosts(Call call) {
        double latitude = Double.parseDouble(call.param("latitude", "0"));
        double longitude = Double.parseDouble(call.param("longitude", "0"));
        int range = call.intParam("time_range", 1);
        long day = 24L * 3600 * 1000;
        long now = System.currentTimeMillis();
        List<JsonObject> posts = new ArrayList<>();
        for (JsonObject row : ApiServer.store().rows("near_post")) {
            long age = now - row.get("time").getAsLong();
            if (age >= (range - 1) * day && age < range * day) {
                JsonObject post = row.deepCopy();
                post.addProperty("distance", String.valueOf(Math.round(metres(latitude, longitude,
                        row.get("latitude").getAsDouble(), row.get("longitude").getAsDouble()))));
                posts.add(post);
            }
        }
        posts.sort(Comparator.comparingLong(post -> post.get("distance").getAsLong()));
        int page = Math.max(call.intParam("page_index", 1), 1);
        int size = Math.max(call.intParam("page_size", 10), 1);
        JsonArray answer = new JsonArray();
        for (int i = (page - 1) * size; i < posts.size() && i < page * size; i++) {
            answer.add(posts.get(i));
        }
        return answer;
    }

    /** The great-circle distance between two points, in metres. */
    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** One page (page_index from 1, page_size rows) of a table, in its order. */
    static JsonArray page(Call call, String table, int defaultSize) {
        int page = Math.max(call.intParam("page_index", 1), 1);
        int size = Math.max(call.intParam("page_size", defaultSize), 1);
        List<JsonObject> rows = ApiServer.store().rows(table);
        JsonArray answer = new JsonArray();
        for (int i = (page - 1) * size; i < rows.size() && i < page * size; i++) {
            answer.add(rows.get(i));
        }
        return answer;
    }

    /** One page (page_index from 1, page_size contests) of the contests, each with its post count. */
    static Object contests(Call call) {
        JsonArray answer = new JsonArray();
        for (JsonElement contest : page(call, "contest", 12)) {
            answer.add(counted(contest.getAsJsonObject()));
        }
        return answer;
    }

    /** A contest with its post count (total_post): the works posted to it. */
    private static JsonObject counted(JsonObject contest) {
        JsonObject answer = contest.deepCopy();
        answer.addProperty("total_post",
                ApiServer.store().where("contest_post", "megagame_id", contest.get("id").getAsString()).size());
        return answer;
    }

    /** The award-winning post that post_id names. */
    static Object awardPost(Call call) throws ApiError {
        JsonObject post = ApiServer.store().first("award_post", "id", call.param("post_id", ""));
        if (post == null) {
            throw new ApiError(NO_AWARD, "no such award");
        }
        return post;
    }

    /** The label that tag_id names, with the caller's subscription and its counts (FeedEndpoints.subscribedLabel). */
    static Object label(Call call) throws ApiError {
        JsonObject label = ApiServer.store().first("tag", "id", call.param("tag_id", ""));
        if (label == null) {
            throw new ApiError(NO_LABEL, "no such label");
        }
        return FeedEndpoints.subscribedLabel(label, ProfileEndpoints.callerOrVisitor(call));
    }

    /** Labels as the search reads them: each with its counts and whether user_id subscribes to it. */
    private static JsonArray labels(Call call, List<JsonObject> tags) {
        JsonArray answer = new JsonArray();
        for (JsonObject tag : tags) {
            JsonObject label = FeedEndpoints.subscribedLabel(tag, call.param("user_id", ""));
            label.add("userIsSubscribe", label.get("user_is_subscribe"));
            label.add("isSubscribe", label.get("is_subscribe"));
            answer.add(label);
        }
        return answer;
    }

    /** The contest that megagame_id names, with its post count. */
    static Object contest(Call call) throws ApiError {
        JsonObject contest = ApiServer.store().first("contest", "id", call.param("megagame_id", ""));
        if (contest == null) {
            throw new ApiError(NO_CONTEST, "no such contest");
        }
        return counted(contest);
    }

    /**
     * One page (page_size posts) of a contest's works, of one group where inner_group_id or
     * group_id names one: the first page without since_id, else the posts after that one.
     */
    static Object contestPosts(Call call) {
        String group = call.param("inner_group_id", call.param("group_id", ""));
        String since = call.param("since_id", "");
        int size = Math.max(call.intParam("page_size", 12), 1);
        JsonArray answer = new JsonArray();
        boolean started = since.isEmpty();
        for (JsonObject row : ApiServer.store().where("contest_post", "megagame_id", call.param("megagame_id", ""))) {
            if (!group.isEmpty() && !(row.has("group_id") && group.equals(row.get("group_id").getAsString()))) {
                continue;
            }
            if (started && answer.size() < size) {
                answer.add(row);
            }
            started |= since.equals(row.get("id").getAsString());
        }
        return answer;
    }

    private static JsonObject users(JsonArray users) {
        JsonObject answer = new JsonObject();
        answer.add("users", users);
        return answer;
    }

    /** One page (from: the page from 1, size users) of the users whose nickname holds q. */
    static Object searchUsers(Call call) {
        return users(found(call, "search_user", "nickname"));
    }

    /** The circles (table "circle"), the most members first, each with its member and topic counts. */
    static JsonArray recommendedCircles() {
        Store store = ApiServer.store();
        List<JsonObject> circles = new ArrayList<>();
        for (JsonObject circle : store.rows("circle")) {
            JsonObject item = circle.deepCopy();
            String id = circle.get("id").getAsString();
            item.addProperty("user_count", store.where("circle_member", "circle_id", id).size());
            item.addProperty("subject_count", store.where("topic", "circle_id", id).size());
            circles.add(item);
        }
        circles.sort((a, b) -> b.get("user_count").getAsInt() - a.get("user_count").getAsInt());
        JsonArray answer = new JsonArray();
        for (JsonObject circle : circles) {
            answer.add(circle);
        }
        return answer;
    }

    /** The posts (table "post"), newest first, in the form the feed list reads. */
    static JsonArray posts() {
        List<JsonObject> posts = ApiServer.store().rows("post");
        posts.sort((a, b) -> Long.compare(b.get("create_time").getAsLong(), a.get("create_time").getAsLong()));
        JsonArray answer = new JsonArray();
        for (JsonObject post : posts) {
            answer.add(SocialEndpoints.listForm(post));
        }
        return answer;
    }

    /** The topics (table "topic"), each with its circle's name and the number of users who posted to it. */
    static JsonArray topics() {
        Store store = ApiServer.store();
        JsonArray answer = new JsonArray();
        for (JsonObject topic : store.rows("topic")) {
            JsonObject item = topic.deepCopy();
            JsonObject circle = store.first("circle", "id", topic.get("circle_id").getAsString());
            item.add("circle_name", circle == null ? null : circle.get("name"));
            Set<String> users = new HashSet<>();
            for (JsonObject post : store.where("post", "subject_id", topic.get("id").getAsString())) {
                users.add(post.get("user_id").getAsString());
            }
            item.addProperty("user_count", users.size());
            answer.add(item);
        }
        return answer;
    }

    private static List<JsonObject> rows(JsonArray array) {
        List<JsonObject> rows = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            rows.add(array.get(i).getAsJsonObject());
        }
        return rows;
    }

    private static JsonObject named(String name, JsonArray rows) {
        JsonObject answer = new JsonObject();
        answer.add(name, rows);
        return answer;
    }

    /** One page (from: the page from 1, size rows) of a table's rows whose field holds q. */
    static JsonArray found(Call call, String table, String field) {
        return found(call, ApiServer.store().rows(table), field);
    }

    /** One page (from: the page from 1, size rows) of the rows whose field holds q. */
    static JsonArray found(Call call, List<JsonObject> rows, String field) {
        String q = call.param("q", "").toLowerCase(Locale.ROOT);
        int page = Math.max(call.intParam("from", 1), 1);
        int size = Math.max(call.intParam("size", 10), 1);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject row : rows) {
            if (row.has(field) && row.get(field).getAsString().toLowerCase(Locale.ROOT).contains(q)) {
                found.add(row);
            }
        }
        JsonArray answer = new JsonArray();
        for (int i = (page - 1) * size; i < found.size() && i < page * size; i++) {
            answer.add(found.get(i));
        }
        return answer;
    }

    static Object skillTypes(Call call) {
        JsonObject answer = new JsonObject();
        answer.add("types", all("skill_type"));
        return answer;
    }

    /** One page (page_index from 1, page_size items) of the skills of one category. */
    static Object skills(Call call) {
        int page = Math.max(call.intParam("page_index", 1), 1);
        int size = Math.max(call.intParam("page_size", 10), 1);
        List<JsonObject> rows = ApiServer.store().where("skill_feed", "type_id",
                call.param("camera_skill_type_id", ""));
        JsonArray feeds = new JsonArray();
        for (int i = (page - 1) * size; i < rows.size() && i < page * size; i++) {
            feeds.add(rows.get(i));
        }
        JsonObject answer = new JsonObject();
        answer.add("feeds", feeds);
        return answer;
    }

    /**
     * One page (page_size items) of a recommended list in descending "sort": the first page without
     * since_id, else the items whose sort is below since_id.
     */
    static Object recommended(Call call, String table) {
        int size = Math.max(call.intParam("page_size", 10), 1);
        long since = call.longParam("since_id", Long.MAX_VALUE);
        List<JsonObject> rows = new ArrayList<>(ApiServer.store().rows(table));
        rows.sort(Comparator.comparingLong((JsonObject row) -> sortOf(row)).reversed());
        JsonArray answer = new JsonArray();
        for (JsonObject row : rows) {
            if (sortOf(row) < since && answer.size() < size) {
                answer.add(row);
            }
        }
        return answer;
    }

    private static long sortOf(JsonObject row) {
        return row.has("sort") ? row.get("sort").getAsLong() : 0;
    }

    /** The banners and the ad slots among them. */
    static Object banners(Call call) {
        JsonObject answer = new JsonObject();
        answer.add("banners", all("banner"));
        answer.add("ads", all("banner_ad"));
        return answer;
    }

    static JsonArray all(String table) {
        JsonArray answer = new JsonArray();
        for (JsonObject row : ApiServer.store().rows(table)) {
            answer.add(row);
        }
        return answer;
    }

    /** The global configuration: the first row of "global_config", else none of its keys. */
    static Object globalConfig(Call call) {
        List<JsonObject> rows = ApiServer.store().rows("global_config");
        return rows.isEmpty() ? new JsonObject() : rows.get(0);
    }

    /** The caller's mall token: the one kept for it, else a new one that is kept. */
    static Object mallLogin(Call call) throws ApiError {
        String user = SocialEndpoints.userOf(call);
        if (!user.equals(call.param("user_id", user))) {
            throw new ApiError(WRONG_USER, "user mismatch");
        }
        JsonObject row = ApiServer.store().first("mall_token", "user_id", user);
        if (row == null) {
            row = new JsonObject();
            row.addProperty("user_id", user);
            row.addProperty("token", UUID.randomUUID().toString());
            ApiServer.store().add("mall_token", row);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("yachangToken", row.get("token").getAsString());
        return answer;
    }

    /** One page (page_index from 1, page_size items) of the mall's products. */
    static Object mallGoods(Call call) throws ApiError {
        SocialEndpoints.userOf(call);
        int page = Math.max(call.intParam("page_index", 1), 1);
        int size = Math.max(call.intParam("page_size", 20), 1);
        List<JsonObject> goods = ApiServer.store().rows("mall_goods");
        JsonArray answer = new JsonArray();
        for (int i = (page - 1) * size; i < goods.size() && i < page * size; i++) {
            answer.add(goods.get(i));
        }
        return answer;
    }

    /** The fields of an entrant's registration, as the app sends and reads them. */
    private static final String[] ENTRANT_FIELDS = {"name", "email", "qq", "birthday", "address",
        "zip_code", "mobile", "tel", "gender", "province"};

    /** An identity code that another entrant registered with (the app reads it as a number). */
    static final String CODE_TAKEN = "-20";

    /**
     * Whether an identity code is free: the id of the entrant who registered it, or -1 when none
     * did. The answer is the bare number, which the app reads as it is.
     */
    static Object checkIdentityCode(Call call) throws ApiError {
        SocialEndpoints.userOf(call);
        JsonObject entrant = ApiServer.store().first("contest_user", "identity_code",
                call.required("identity_code", "1001"));
        String answer = entrant == null ? "-1" : entrant.get("user_id").getAsString();
        return new ApiServer.Raw("text/plain", answer.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Registers the caller as an entrant with the identity code, unless another entrant holds it.
     * The answer names the user id, or -20 for a code already taken, in the user list that the
     * app reads: {"user":{"user_list":[{"UserId":...}]}}.
     */
    static Object registerEntrant(Call call) throws ApiError {
        String user = SocialEndpoints.userOf(call);
        String code = call.required("identity_code", "1001");
        String userId = user;
        if (ApiServer.store().first("contest_user", "identity_code", code) != null) {
            userId = CODE_TAKEN;
        } else {
            JsonObject entrant = new JsonObject();
            entrant.addProperty("user_id", user);
            entrant.addProperty("identity_code", code);
            copyEntrantFields(call, entrant);
            ApiServer.store().remove("contest_user", "user_id", user);
            ApiServer.store().add("contest_user", entrant);
        }
        JsonObject id = new JsonObject();
        id.addProperty("UserId", userId);
        JsonArray list = new JsonArray();
        list.add(id);
        JsonObject users = new JsonObject();
        users.add("user_list", list);
        JsonObject answer = new JsonObject();
        answer.add("user", users);
        return new ApiServer.Raw("application/json",
                answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void copyEntrantFields(Call call, JsonObject entrant) {
        for (String field : ENTRANT_FIELDS) {
            entrant.addProperty(field, call.param(field, ""));
        }
    }

    /** The caller's registration, as an entrant. */
    private static JsonObject entrantOf(Call call) throws ApiError {
        String user = SocialEndpoints.userOf(call);
        if (!user.equals(call.param("user_id", user))) {
            throw new ApiError(WRONG_USER, "user mismatch");
        }
        JsonObject entrant = ApiServer.store().first("contest_user", "user_id", user);
        if (entrant == null) {
            throw new ApiError(NO_ENTRANT, "not an entrant");
        }
        return entrant;
    }

    /** The user is not a registered entrant. */
    static final String NO_ENTRANT = "3004";

    /** Changes the caller's registration (its identity code stays). */
    static Object editEntrant(Call call) throws ApiError {
        copyEntrantFields(call, entrantOf(call));
        return null;
    }

    /** The caller's registration. */
    static Object entrant(Call call) throws ApiError {
        return entrantOf(call);
    }

    /** Keeps the caller's extra information form (a JSON object of label to answer). */
    static Object submitInfo(Call call) throws ApiError {
        JsonObject form = new JsonObject();
        form.addProperty("user_id", SocialEndpoints.userOf(call));
        form.add("info", new JsonParser().parse(call.required("info", "1001")));
        ApiServer.store().add("entrant_info", form);
        return null;
    }

    /** The caller's works: the album of each, with its review status. */
    static Object myWorks(Call call) throws ApiError {
        String user = SocialEndpoints.userOf(call);
        if (!user.equals(call.param("user_id", user))) {
            throw new ApiError(WRONG_USER, "user mismatch");
        }
        JsonArray answer = new JsonArray();
        for (JsonObject work : ApiServer.store().where("contest_work", "user_id", user)) {
            JsonObject album = ApiServer.store().first("album", "id", work.get("album_id").getAsString());
            if (album != null) {
                JsonObject item = album.deepCopy();
                item.add("status", work.get("status"));
                answer.add(item);
            }
        }
        return answer;
    }

    /** A photo that a work names was not uploaded whole by its entrant. */
    static final String NO_PHOTO = "3005";

    /**
     * Posts the caller's work (the caller an entrant): an album with its title, text, the entrant's
     * name and the photos that the caller uploaded under the upload ids given (in order, the first
     * its cover), and the work, waiting for review (status 80).
     */
    static Object uploadWorks(Call call) throws ApiError {
        JsonObject entrant = entrantOf(call);
        String user = entrant.get("user_id").getAsString();
        JsonArray photos = new JsonArray();
        for (String uuid : call.required("photo_uuids", NO_PHOTO).split(",")) {
            JsonObject photo = new JsonObject();
            photo.addProperty("url", uploadedBy(user, uuid));
            photos.add(photo);
        }
        JsonObject album = new JsonObject();
        album.addProperty("name", call.required("title", "1001"));
        album.addProperty("description", call.param("content", ""));
        album.add("cover", photos.get(0).getAsJsonObject().get("url"));
        album.add("real_name", entrant.get("name"));
        album.add("photos", photos);
        ApiServer.store().add("album", album);
        JsonObject work = new JsonObject();
        work.add("album_id", album.get("id"));
        work.addProperty("user_id", user);
        work.addProperty("status", 80);
        ApiServer.store().add("contest_work", work);
        return null;
    }

    /** The address, on the server's base, of a photo that the user uploaded whole under the upload id. */
    private static String uploadedBy(String user, String uuid) throws ApiError {
        for (JsonObject upload : ApiServer.store().where("upload", "uuid", uuid)) {
            String token = upload.get("token").getAsString();
            if (upload.get("complete").getAsBoolean()
                    && user.equals(PublishEndpoints.authOf(token).get("user_id").getAsString())) {
                return "uploaded?name=" + PublishEndpoints.key(token, upload.get("file_name").getAsString());
            }
        }
        throw new ApiError(NO_PHOTO, "photo " + uuid + " not uploaded");
    }

    /**
     * One page (page_index from 1, page_size posts) of a contest's award-winning posts, of the
     * inner group that internal_group_id names (all without one).
     */
    static Object contestAwards(Call call) {
        List<JsonObject> awards = ApiServer.store().where("award_post", "tag_id", call.param("tag_id", ""));
        String group = call.param("internal_group_id", "-1");
        awards.removeIf(award -> !"-1".equals(group)
                && !(award.has("inner_group_id") && group.equals(award.get("inner_group_id").getAsString())));
        int page = Math.max(call.intParam("page_index", 1), 1);
        int size = Math.max(call.intParam("page_size", 18), 1);
        JsonArray answer = new JsonArray();
        for (int i = (page - 1) * size; i < awards.size() && i < page * size; i++) {
            answer.add(awards.get(i));
        }
        return answer;
    }

    /** Voting is not open at this time. */
    static final String NOT_VOTE_TIME = "9001001";

    /** The caller may not vote for this work (again). */
    static final String CANNOT_VOTE = "9001003";

    private static JsonObject voteDetail(String tagId) throws ApiError {
        JsonObject contest = ApiServer.store().first("contest", "id", tagId);
        if (contest == null) {
            throw new ApiError(NO_CONTEST, "no such contest");
        }
        return contest.has("vote_detail") ? contest.getAsJsonObject("vote_detail") : new JsonObject();
    }

    private static int votesOf(String tagId, String photoId, String user) {
        int votes = 0;
        for (JsonObject vote : ApiServer.store().where("vote", "photo_id", photoId)) {
            if (vote.get("tag_id").getAsString().equals(tagId)
                    && (user == null || vote.get("user_id").getAsString().equals(user))) {
                votes++;
            }
        }
        return votes;
    }

    private static int limitOf(JsonObject detail) {
        return detail.has("vote_limit") ? detail.get("vote_limit").getAsInt() : 1;
    }

    /**
     * One page (page_index from 1, page_size works) of the works put to a contest's vote, of the
     * vote group that internal_group_id names (all without one), each with its votes and the
     * caller's (none for a visitor). The caller is known by the access key that signs the call.
     */
    static Object voteEntries(Call call) throws ApiError {
        String user;
        try {
            user = CircleEndpoints.callerOf(call);
        } catch (ApiError visitor) {
            user = "";
        }
        String tagId = call.param("tag_id", "");
        JsonObject detail = voteDetail(tagId);
        String group = call.param("internal_group_id", "-1");
        List<JsonObject> entries = new ArrayList<>();
        for (JsonObject entry : ApiServer.store().where("vote_entry", "tag_id", tagId)) {
            if ("-1".equals(group) || group.equals(entry.get("vote_group_id").getAsString())) {
                entries.add(entry);
            }
        }
        int page = Math.max(call.intParam("page_index", 1), 1);
        int size = Math.max(call.intParam("page_size", 16), 1);
        JsonArray answer = new JsonArray();
        for (int i = (page - 1) * size; i < entries.size() && i < page * size; i++) {
            JsonObject item = entries.get(i).deepCopy();
            String id = item.get("id").getAsString();
            int mine = votesOf(tagId, id, user);
            item.addProperty("number", votesOf(tagId, id, null));
            item.addProperty("vote_number", votesOf(tagId, id, null));
            item.addProperty("sort", i + 1);
            item.addProperty("user_vote_number", mine);
            item.addProperty("total_vote_nuber", limitOf(detail));
            item.addProperty("can_vote", mine < limitOf(detail));
            item.addProperty("wealth_number", mine == 0 ? 0 : wealthOf(detail));
            answer.add(item);
        }
        return answer;
    }

    private static int wealthOf(JsonObject detail) {
        return detail.has("vote_wealth") ? detail.get("vote_wealth").getAsInt() : 0;
    }

    /**
     * The caller's vote for the work that photo_id names, while the contest's vote is open and
     * the caller has votes left for it: answers the caller's votes for it, the limit, whether
     * another vote is possible and what it costs.
     */
    static Object vote(Call call) throws ApiError {
        String user = CircleEndpoints.callerOf(call);
        String tagId = call.required("tag_id", "1001");
        String photoId = call.required("photo_id", "1001");
        JsonObject detail = voteDetail(tagId);
        long now = System.currentTimeMillis();
        if (!detail.has("begin_time") || now < detail.get("begin_time").getAsLong()
                || now > detail.get("end_time").getAsLong()) {
            throw new ApiError(NOT_VOTE_TIME, "not in the voting time");
        }
        JsonObject entry = ApiServer.store().first("vote_entry", "id", photoId);
        int limit = limitOf(detail);
        if (entry == null || !tagId.equals(entry.get("tag_id").getAsString())
                || votesOf(tagId, photoId, user) >= limit) {
            throw new ApiError(CANNOT_VOTE, "cannot vote for this work");
        }
        JsonObject vote = new JsonObject();
        vote.addProperty("tag_id", tagId);
        vote.addProperty("photo_id", photoId);
        vote.addProperty("user_id", user);
        ApiServer.store().add("vote", vote);
        int mine = votesOf(tagId, photoId, user);
        JsonObject answer = new JsonObject();
        answer.addProperty("user_vote_number", mine);
        answer.addProperty("total_vote_number", limit);
        answer.addProperty("next_can_vote", mine < limit);
        answer.addProperty("next_wealth_number", wealthOf(detail));
        return answer;
    }

    /** The experts who review works a page holds. */
    static final int EXPERT_PAGE = 10;

    /** A page (page_index from 1) of the experts, each with the count of its reviews. */
    static Object experts(Call call) throws ApiError {
        List<JsonObject> experts = new ArrayList<>();
        for (JsonObject row : ApiServer.store().rows("expert")) {
            experts.add(ProfileEndpoints.expert(row.get("expert_id").getAsString()));
        }
        return ProfileEndpoints.page(experts, call.intParam("page_index", 1), EXPERT_PAGE);
    }

    /**
     * A page (page_index from 1, page_size works) of the works that experts reviewed, newest first:
     * those of the expert expert_id, or of every expert when it is 0, each with its expert and post.
     */
    static Object reviewedWorks(Call call) throws ApiError {
        String expertId = call.param("expert_id", "0");
        List<JsonObject> rows = "0".equals(expertId) ? ApiServer.store().rows("expert_review")
                : ApiServer.store().where("expert_review", "expert_id", expertId);
        List<JsonObject> works = new ArrayList<>();
        for (int i = rows.size() - 1; i >= 0; i--) {
            JsonObject work = ProfileEndpoints.review(rows.get(i), ProfileEndpoints.expert(rows.get(i).get("expert_id").getAsString()));
            if (work != null) {
                works.add(work);
            }
        }
        return ProfileEndpoints.page(works, call.intParam("page_index", 1), call.intParam("page_size", ProfileEndpoints.EXPERT_REVIEW_PAGE));
    }
}
