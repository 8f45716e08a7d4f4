package cn.dradaria.apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;

import cn.dradaria.accountsdk.stub.AccountServer;

/**
 * Part of the stand-in for the app's content API server: the endpoints of the profile jobs.
 * Users are table "user" (user_id, nickname, avatar, signature, sex, area, the address fields
 * ...), their posts table "post" (id, user_id, create_time in seconds, mettle 1 for a chosen
 * post, ...), follows table "follow" (user_id, follow_user_id, special 1 for a special follow),
 * as SocialEndpoints keeps them. A profile's counts, the caller's relation to it and its months with
 * posts are worked out from those tables. Further tables: "favorite" and "collection" (user_id,
 * photo_id: liked and stored posts), "tag" (id, name, ...) with "tag_subscribe" (user_id,
 * tag_id), "award" (user_id, photo_id, award_type, activity_id, activity_name, award_name,
 * award_post_time), "blacklist" (user_id, black_user_id), "setting" (user_id, name, value: the
 * message reminders, switches and server configs a user sets), "feedback_type" (type, title,
 * sub_title, is_show_time) and "feedback" (what users send). The caller is known by its token
 * (table "session": token_id, user_id), or, for calls that carry none, by the access_key that
 * signs every request (a "session" row's access_key). A user's bound mobile and e-mail, its
 * password and the binding of a new one are the account server stand-in's, asked by the user row's
 * unique_code, as are the users whose accounts a platform's (Weibo's) ids are bound to. The level
 * page that the profile gives without a row's address is the stand-in's, from table "credit".
 */
public class ProfileEndpoints implements Endpoints {

    @Override
    public void install() {
        ApiServer.register("user/get_user_detail.action", ProfileEndpoints::userDetail);
        ApiServer.register("user/getUserInfoByNickName.action", ProfileEndpoints::userByNickname);
        ApiServer.register("user/get_user_month_photo.action", ProfileEndpoints::monthPosts);
        ApiServer.register("post/get_user_mettle_post.action", ProfileEndpoints::chosenPosts);
        ApiServer.register("user/get_user_award.action", ProfileEndpoints::awards);
        ApiServer.register("user/get_user_favorite.action", ProfileEndpoints::likes);
        ApiServer.register("favorite/get_favorites.action", ProfileEndpoints::likedPage);
        ApiServer.register("v2/collection/get_collections.action", ProfileEndpoints::storedPage);
        ApiServer.register("system/user/get_fans.action", call -> users(call, true, false));
        ApiServer.register("system/user/search_fans.action", call -> users(call, true, false));
        ApiServer.register("system/user/get_follows.action", call -> users(call, false, false));
        ApiServer.register("fans/get_my_follow.action", call -> users(call, false, false));
        ApiServer.register("fans/search_my_follow.action", call -> users(call, false, false));
        ApiServer.register("specialFans/get_my_special_follow.action", call -> users(call, false, true));
        ApiServer.register("specialFans/add_or_delete_special_follow.action", ProfileEndpoints::specialFollow);
        ApiServer.register("user/black_user_list.action", ProfileEndpoints::blacklist);
        ApiServer.register("user/add_or_remove_black.action", ProfileEndpoints::toggleBlacklist);
        ApiServer.register("user/get_user_info.action", ProfileEndpoints::userInfo);
        ApiServer.register("userCredit/level.html", ProfileEndpoints::levelPage);
        ApiServer.register("user/update_user_info.action", ProfileEndpoints::updateUserInfo);
        ApiServer.register("user/add_or_update_user_message.action", ProfileEndpoints::messageSettings);
        ApiServer.register("conf/handle_server_config.action",
                call -> setting(call, call.required("config_name", "1001"), call.required("state", "1001")));
        ApiServer.register("user/open_or_close_copyright.action", call -> setting(call, "copyright", call.param("is_cancel")));
        ApiServer.register("user/get_user_copyright.action", ProfileEndpoints::copyright);
        ApiServer.register("system/user/get_third_user_relate.action", ProfileEndpoints::thirdUsers);
        ApiServer.register("user/open_or_close_find_by_number.action", call -> setting(call, "find_by_number", call.param("is_cancel")));
        ApiServer.register("user/open_or_close_no_wifi_allow.action", call -> setting(call, "no_wifi_allow", call.param("is_cancel")));
        ApiServer.register("feedback/find_feedback_types.action", call -> array(ApiServer.store().rows("feedback_type")));
        ApiServer.register("feedback/save_feedback.action", ProfileEndpoints::saveFeedback);
        ApiServer.register("credit/get_month_sign_list.action", ProfileEndpoints::monthSigns);
        ApiServer.register("system/user/get_bind_info.action", ProfileEndpoints::bindInfo);
        ApiServer.register("v2/user/check_user_password.action", ProfileEndpoints::checkPassword);
        ApiServer.register("v2/user/is_mobile_used.action", call -> unused(call.required("mobile", "100"), MOBILE_USED));
        ApiServer.register("v2/user/check_email_bind.action", call -> unused(call.required("email", "100"), EMAIL_USED));
        ApiServer.register("user/getMobileCode.action", call -> SocialEndpoints.xml(
                AccountServer.sendCode(call.param("number", ""), call.intParam("type", 0)) ? "<code>1</code>"
                        : "<code>0</code><errorcode>404</errorcode>"));
        ApiServer.register("user/get_email_code.action", call -> {
            if (!AccountServer.sendCode(call.required("email", "100"), BIND_CODE)) {
                throw new ApiError("404", "no account server");
            }
            return null;
        });
        ApiServer.register("v2/user/bind_account_mobile.action", call -> bind(call, "number"));
        ApiServer.register("v2/user/bind_account_email.action", call -> bind(call, "email"));
        ApiServer.register("user/authenticate/check.action", ProfileEndpoints::certificateCheck);
        ApiServer.register("user/authenticate/real_name.html", call -> new ApiServer.Raw("text/html; charset=UTF-8",
                REAL_NAME_PAGE.getBytes(StandardCharsets.UTF_8)));
        ApiServer.register("user/authenticate/save_real_name.action", ProfileEndpoints::saveRealName);
        ApiServer.register("user/authenticate/get.action", ProfileEndpoints::certificate);
        ApiServer.register("user/authenticate/add.action", call -> applyCertificate(call, false));
        ApiServer.register("user/authenticate/edit.action", call -> applyCertificate(call, true));
        ApiServer.register("user/authenticate/delete.action", call -> {
            ApiServer.store().remove("certificate", "user_id", requiredCaller(call));
            return null;
        });
        ApiServer.register("expert/get_expert_info.action", ProfileEndpoints::expertInfo);
        ApiServer.register("expert/get_expert_reviews.action", ProfileEndpoints::expertReviews);
        ApiServer.register("rank/week.action", call -> rank(call, "week_rank", "week_data", 7));
        ApiServer.register("rank/month.action", call -> rank(call, "month_rank", "month_data", 30));
        ApiServer.register("rank/get_friend_credit_rank.action", call -> friendRank(call, 1));
        ApiServer.register("rank/get_friend_favorited_rank.action", call -> friendRank(call, 2));
    }

    /** The caller by token, else by the access key that signs the call, or null. */
    static String callerOf(Call call) {
        try {
            return SocialEndpoints.userOf(call);
        } catch (ApiError unknown) {
            String key = call.param("access_key");
            JsonObject session = key == null ? null : ApiServer.store().first("session", "access_key", key);
            return session == null ? null : session.get("user_id").getAsString();
        }
    }

    /** The caller's user id, or "" for a visitor (no session), whom the answers take as a member of nothing. */
    static String callerOrVisitor(Call call) {
        return Objects.toString(callerOf(call), "");
    }

    static String requiredCaller(Call call) throws ApiError {
        String caller = callerOf(call);
        if (caller == null) {
            throw new ApiError(SocialEndpoints.TOKEN_EXPIRED, "token expired");
        }
        return caller;
    }

    /** Rows as one JSON array. */
    static JsonArray array(List<JsonObject> rows) {
        JsonArray array = new JsonArray();
        for (JsonObject row : rows) {
            array.add(row);
        }
        return array;
    }

    static JsonObject user(String userId) throws ApiError {
        JsonObject user = userId == null ? null : ApiServer.store().first("user", "user_id", userId);
        if (user == null) {
            throw new ApiError("1101", "no such user");
        }
        return user;
    }

    static boolean follows(String user, String followed) {
        for (JsonObject follow : ApiServer.store().where("follow", "user_id", user)) {
            if (followed.equals(follow.get("follow_user_id").getAsString())) {
                return true;
            }
        }
        return false;
    }

    /** 0 not followed, 1 followed, 3 followed both ways (the app's relation codes). */
    static String relation(String caller, String other) {
        if (caller == null || caller.equals(other) || !follows(caller, other)) {
            return "0";
        }
        return follows(other, caller) ? "3" : "1";
    }

    static List<JsonObject> postsOf(String userId) {
        List<JsonObject> posts = ApiServer.store().where("post", "user_id", userId);
        posts.sort((a, b) -> Long.compare(time(b), time(a)));
        return posts;
    }

    static long time(JsonObject row) {
        JsonElement time = row.get("create_time");
        return time == null ? 0 : time.getAsLong();
    }

    static Calendar calendar(JsonObject post) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time(post) * 1000);
        return calendar;
    }

    /** A profile: the user's row with the counts, the relation and the months with posts. */
    static Object userDetail(Call call) throws ApiError {
        String caller = callerOf(call);
        String userId = call.param("dest_user_id", caller);
        JsonObject answer = user(userId).deepCopy();
        List<JsonObject> posts = postsOf(userId);
        answer.addProperty("photo_count", posts.size());
        answer.addProperty("follow_count", ApiServer.store().where("follow", "user_id", userId).size());
        answer.addProperty("fans_count", ApiServer.store().where("follow", "follow_user_id", userId).size());
        answer.addProperty("favorite_count", postsIn("favorite", userId).size());
        answer.addProperty("collection_count", postsIn("collection", userId).size());
        answer.addProperty("relation", relation(caller, userId));
        answer.addProperty("is_on_blacklist", blacklisted(caller, userId) ? 1 : 0);
        // the level, credits and level page's address of the user's row of table "credit"
        // (else the stand-in's level page) and the coins as the coins page counts them
        JsonObject level = ApiServer.store().first("credit", "user_id", userId);
        answer.addProperty("url", levelUrl(level, userId));
        addLevel(answer, level, "level", "credit");
        answer.addProperty("wealth", WalletEndpoints.coins(userId));
        Map<Integer, TreeSet<Integer>> months = new TreeMap<>((a, b) -> b - a);
        for (JsonObject post : posts) {
            Calendar calendar = calendar(post);
            months.computeIfAbsent(calendar.get(Calendar.YEAR), year -> new TreeSet<>((a, b) -> b - a))
                    .add(calendar.get(Calendar.MONTH) + 1);
        }
        JsonArray timeline = new JsonArray();
        for (Map.Entry<Integer, TreeSet<Integer>> year : months.entrySet()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("year", year.getKey());
            entry.addProperty("month", year.getValue().toString().replace(" ", ""));
            timeline.add(entry);
        }
        answer.add("timeline", timeline);
        answer.addProperty("homeLink", homeLink(answer));
        return answer;
    }

    /** The level page's address of the user's "credit" row (the row's, else the stand-in's level page). */
    static String levelUrl(JsonObject level, String userId) {
        return level != null && level.has("url") ? level.get("url").getAsString()
                : System.getProperty("neoshare.api.base") + "userCredit/level.html?user_id=" + userId;
    }

    /** The fields that the user's "credit" row (or null) has of those named, added to the answer. */
    static void addLevel(JsonObject answer, JsonObject level, String... fields) {
        for (String field : fields) {
            if (level != null && level.has(field)) {
                answer.add(field, level.get(field));
            }
        }
    }

    /** The stand-in's level page of user_id: a plain page with the level and credits of its "credit" row. */
    static Object levelPage(Call call) throws ApiError {
        // a user without a row has earned nothing yet: level 0, 0 credits
        JsonObject level = new JsonObject();
        level.addProperty("level", 0);
        level.addProperty("credit", 0);
        addLevel(level, ApiServer.store().first("credit", "user_id", call.required("user_id", "1101")), "level", "credit");
        String page = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>LV." + xmlText(text(level, "level"))
                + "</title></head><body><p>LV." + xmlText(text(level, "level")) + "</p><p>"
                + xmlText(text(level, "credit")) + " credits</p></body></html>";
        return new ApiServer.Raw("text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
    }

    /** The link of the user's page that the QR codes hold (the row's, else the app's own link). */
    static String homeLink(JsonObject user) {
        return user.has("homeLink") ? text(user, "homeLink")
                : "openshare://cn.dradaria.neoshare/profile?userId=" + text(user, "user_id");
    }

    /**
     * A user found by nickname, in the XML that the by-nickname request reads: code 1 with the
     * id, names, portrait, sign, sex and the counts of posts, follows, fans, liked and stored
     * posts; code 0 with error 1101 when no user has the nickname.
     */
    static Object userByNickname(Call call) throws ApiError {
        JsonObject user = ApiServer.store().first("user", "nickname", call.required("nickname", "1101"));
        if (user == null) {
            return SocialEndpoints.xml("<code>0</code><errorcode>1101</errorcode>");
        }
        String userId = user.get("user_id").getAsString();
        StringBuilder xml = new StringBuilder("<code>1</code>");
        xml.append("<userid>").append(xmlText(userId)).append("</userid>");
        String[][] fields = {{"nickname", "nickname"}, {"username", "name"}, {"userimage", "avatar"},
                {"usersign", "signature"}, {"usersex", "sex"}};
        for (String[] field : fields) {
            if (user.has(field[1])) {
                xml.append('<').append(field[0]).append('>').append(xmlText(user.get(field[1]).getAsString()))
                        .append("</").append(field[0]).append('>');
            }
        }
        xml.append("<photocount>").append(postsOf(userId).size()).append("</photocount>");
        xml.append("<follow>").append(ApiServer.store().where("follow", "user_id", userId).size()).append("</follow>");
        xml.append("<fans>").append(ApiServer.store().where("follow", "follow_user_id", userId).size()).append("</fans>");
        xml.append("<favorite>").append(postsIn("favorite", userId).size()).append("</favorite>");
        xml.append("<collection>").append(postsIn("collection", userId).size()).append("</collection>");
        return SocialEndpoints.xml(xml.toString());
    }

    static String xmlText(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** A user's posts of one month (all when none is given), newest first, page by page. */
    static Object monthPosts(Call call) throws ApiError {
        String userId = user(call.required("user_id", "1101")).get("user_id").getAsString();
        int year = call.intParam("year", 0);
        int month = call.intParam("month", 0);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject post : postsOf(userId)) {
            Calendar calendar = calendar(post);
            if (year == 0 || calendar.get(Calendar.YEAR) == year && calendar.get(Calendar.MONTH) + 1 == month) {
                found.add(covered(post));
            }
        }
        return page(found, call.intParam("pageindex", 1), call.intParam("pagesize", 18));
    }

    /** Page index (from 1) of the rows, size rows a page. */
    static JsonArray page(List<JsonObject> rows, int index, int size) {
        JsonArray page = new JsonArray();
        for (int i = (Math.max(index, 1) - 1) * size; i < rows.size() && page.size() < size; i++) {
            page.add(rows.get(i));
        }
        return page;
    }

    static boolean blacklisted(String user, String other) {
        if (user == null) {
            return false;
        }
        for (JsonObject row : ApiServer.store().where("blacklist", "user_id", user)) {
            if (other.equals(row.get("black_user_id").getAsString())) {
                return true;
            }
        }
        return false;
    }

    /** The posts of the ids that a user's rows of the table name, newest row first, each with its cover. */
    static List<JsonObject> postsIn(String table, String userId) {
        List<JsonObject> rows = ApiServer.store().where(table, "user_id", userId);
        List<JsonObject> posts = new ArrayList<>();
        for (int i = rows.size() - 1; i >= 0; i--) {
            JsonObject post = ApiServer.store().first("post", "id", rows.get(i).get("photo_id").getAsString());
            if (post != null) {
                posts.add(covered(post));
            }
        }
        return posts;
    }

    /** A copy of the post with its cover as the app's post lists read it (FeedEndpoints.addCover). */
    static JsonObject covered(JsonObject post) {
        JsonObject item = post.deepCopy();
        FeedEndpoints.addCover(item, post);
        return item;
    }

    static JsonObject section(int count, JsonArray list) {
        JsonObject section = new JsonObject();
        section.addProperty("dataCount", count);
        section.add("dataList", list);
        return section;
    }

    /** A user's chosen posts (mettle 1), newest first, below threshold_id when given. */
    static Object chosenPosts(Call call) throws ApiError {
        String userId = call.param("dest_user_id", callerOf(call));
        user(userId);
        long below = call.longParam("threshold_id", Long.MAX_VALUE);
        List<JsonObject> chosen = new ArrayList<>();
        for (JsonObject post : postsOf(userId)) {
            if (post.has("mettle") && post.get("mettle").getAsInt() == 1) {
                chosen.add(post);
            }
        }
        JsonArray photos = new JsonArray();
        for (JsonObject post : chosen) {
            if (photos.size() < call.intParam("page_size", 20) && post.get("id").getAsLong() < below) {
                photos.add(SocialEndpoints.listForm(post));
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("total", chosen.size());
        answer.add("photos", photos);
        return answer;
    }

    /** A user's awards with their posts, latest first, before last_award_post_time when given. */
    static Object awards(Call call) throws ApiError {
        String userId = call.param("dest_user_id", callerOf(call));
        user(userId);
        List<JsonObject> awards = ApiServer.store().where("award", "user_id", userId);
        awards.sort((a, b) -> Long.compare(b.get("award_post_time").getAsLong(), a.get("award_post_time").getAsLong()));
        long before = call.longParam("last_award_post_time", Long.MAX_VALUE);
        JsonArray page = new JsonArray();
        for (JsonObject award : awards) {
            if (page.size() < call.intParam("page_size", 10) && award.get("award_post_time").getAsLong() < before) {
                JsonObject item = award.deepCopy();
                JsonObject post = ApiServer.store().first("post", "id", award.get("photo_id").getAsString());
                if (post != null) {
                    item.add("post_detail", post);
                }
                page.add(item);
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("total", awards.size());
        answer.add("award_posts", page);
        return answer;
    }

    /** The liked and stored posts that the likes page previews (the newest; the count is of all). */
    static final int LIKES_PREVIEW = 4;

    /**
     * What a user likes: the newest liked and stored posts with the counts of all, and the
     * subscribed tags, each as FeedEndpoints.subscribedLabel answers it for the caller.
     */
    static Object likes(Call call) throws ApiError {
        String userId = user(call.required("user_id", "1101")).get("user_id").getAsString();
        JsonObject answer = new JsonObject();
        List<JsonObject> liked = postsIn("favorite", userId);
        answer.add("favorite", section(liked.size(), array(liked.subList(0, Math.min(LIKES_PREVIEW, liked.size())))));
        List<JsonObject> stored = postsIn("collection", userId);
        answer.add("collection", section(stored.size(), array(stored.subList(0, Math.min(LIKES_PREVIEW, stored.size())))));
        JsonArray tags = new JsonArray();
        for (JsonObject subscription : ApiServer.store().where("tag_subscribe", "user_id", userId)) {
            JsonObject tag = ApiServer.store().first("tag", "id", subscription.get("tag_id").getAsString());
            if (tag != null) {
                tags.add(FeedEndpoints.subscribedLabel(tag, callerOrVisitor(call)).toString());
            }
        }
        answer.add("subscribe", section(tags.size(), tags));
        return answer;
    }

    /** A page (page_index from 1, page_size) of a user's liked posts, newest first. */
    static Object likedPage(Call call) throws ApiError {
        String userId = user(call.required("user_id", "1101")).get("user_id").getAsString();
        return page(postsIn("favorite", userId), call.intParam("page_index", 1), call.intParam("page_size", 18));
    }

    /** A page (page_index from 1, page_size) of a user's stored posts, newest first, with the total. */
    static Object storedPage(Call call) throws ApiError {
        String userId = user(call.required("user_id", "1101")).get("user_id").getAsString();
        List<JsonObject> posts = postsIn("collection", userId);
        JsonArray photos = new JsonArray();
        for (JsonElement post : page(posts, call.intParam("page_index", 1), call.intParam("page_size", 18))) {
            JsonObject photo = post.getAsJsonObject().deepCopy();
            photo.addProperty("photoid", photo.get("id").getAsString());
            if (photo.has("cover_detail_url")) {
                photo.add("detailurl", photo.get("cover_detail_url"));
            }
            photos.add(photo);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("total", posts.size());
        answer.add("photos", photos);
        return answer;
    }

    /** A user row as the app's user lists read it, with the caller's relation to that user. */
    static JsonObject listed(String caller, JsonObject user) {
        JsonObject item = user.deepCopy();
        item.remove("id");
        item.addProperty("relation", relation(caller, user.get("user_id").getAsString()));
        return item;
    }

    static String text(JsonObject row, String field) {
        return row.has(field) && !row.get(field).isJsonNull() ? row.get(field).getAsString() : "";
    }

    /**
     * A user's fans (users following user_id) or follows (only the special ones when asked),
     * whose nickname holds content when it is given, page_index (from 1) of page_size.
     */
    static Object users(Call call, boolean fans, boolean special) throws ApiError {
        String userId = call.param("user_id", callerOf(call));
        user(userId);
        String content = call.param("content", "");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject follow : ApiServer.store().where("follow", fans ? "follow_user_id" : "user_id", userId)) {
            if (special && !"1".equals(text(follow, "special"))) {
                continue;
            }
            JsonObject other = ApiServer.store().first("user", "user_id",
                    follow.get(fans ? "user_id" : "follow_user_id").getAsString());
            if (other != null && text(other, "nickname").contains(content)) {
                found.add(listed(callerOf(call), other));
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("users", page(found, call.intParam("page_index", 1), call.intParam("page_size", 20)));
        return answer;
    }

    /** Marks the caller's follow of user_id special (is_cancel 0) or plain again (is_cancel 1). */
    static Object specialFollow(Call call) throws ApiError {
        String caller = requiredCaller(call);
        String other = call.required("user_id", "1101");
        for (JsonObject follow : ApiServer.store().where("follow", "user_id", caller)) {
            if (other.equals(follow.get("follow_user_id").getAsString())) {
                follow.addProperty("special", "1".equals(call.param("is_cancel")) ? 0 : 1);
                return null;
            }
        }
        throw new ApiError("1101", "not followed");
    }

    /** The users on the caller's blacklist, page_index (from 1) of page_size. */
    static Object blacklist(Call call) throws ApiError {
        String caller = requiredCaller(call);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject row : ApiServer.store().where("blacklist", "user_id", caller)) {
            JsonObject other = ApiServer.store().first("user", "user_id", row.get("black_user_id").getAsString());
            if (other != null) {
                found.add(listed(callerOf(call), other));
            }
        }
        return page(found, call.intParam("page_index", 1), call.intParam("page_size", 15));
    }

    /** Puts user_id on the caller's blacklist (is_remove 0) or takes it off (is_remove 1). */
    static Object toggleBlacklist(Call call) throws ApiError {
        String caller = requiredCaller(call);
        String other = user(call.required("user_id", "1101")).get("user_id").getAsString();
        synchronized (ApiServer.store()) {
            for (JsonObject row : ApiServer.store().where("blacklist", "user_id", caller)) {
                if (other.equals(row.get("black_user_id").getAsString())) {
                    ApiServer.store().remove("blacklist", "id", row.get("id").getAsString());
                }
            }
            if (!"1".equals(call.param("is_remove"))) {
                JsonObject row = new JsonObject();
                row.addProperty("user_id", caller);
                row.addProperty("black_user_id", other);
                ApiServer.store().add("blacklist", row);
            }
        }
        return null;
    }

    /** Address fields that a user's row keeps as they are sent. */
    static final String[] ADDRESS = {"consignee", "telephone", "provinceCode", "provinceName", "cityCode",
            "cityName", "areaCode", "areaName", "address"};

    /** A user's own information, as the profile settings show it. */
    static Object userInfo(Call call) throws ApiError {
        String caller = callerOf(call);
        JsonObject user = user(call.param("user_id", caller));
        JsonObject answer = new JsonObject();
        answer.addProperty("userid", user.get("user_id").getAsString());
        answer.addProperty("nickname", text(user, "nickname"));
        answer.addProperty("name", text(user, "name"));
        answer.addProperty("usersign", text(user, "signature"));
        // sex and area are indexes into the app's lists; 0 when the user set none
        answer.addProperty("usersex", user.has("sex") ? text(user, "sex") : "0");
        answer.addProperty("area", user.has("area") ? text(user, "area") : "0");
        answer.addProperty("userimage", text(user, "avatar"));
        answer.addProperty("backimage", text(user, "cover"));
        answer.addProperty("relation", relation(caller, user.get("user_id").getAsString()));
        answer.addProperty("homeLink", homeLink(user));
        // the level, credits and medal of the user's row of table "credit", as userDetail's
        addLevel(answer, ApiServer.store().first("credit", "user_id", user.get("user_id").getAsString()),
                "level", "credit", "medal_name");
        for (String field : ADDRESS) {
            answer.addProperty(field, text(user, field));
        }
        return answer;
    }

    /** Keeps the caller's signature, nickname, area, sex and address. */
    static Object updateUserInfo(Call call) throws ApiError {
        JsonObject user = user(requiredCaller(call));
        synchronized (ApiServer.store()) {
            // a nickname is one user's: another's is refused (the app's code 2010)
            for (JsonObject other : ApiServer.store().where("user", "nickname", call.param("user_nickname", ""))) {
                if (!other.equals(user)) {
                    throw new ApiError("2010", "nickname exists");
                }
            }
            user.addProperty("signature", call.param("user_sign", ""));
            String[][] fields = {{"user_nickname", "nickname"}, {"area", "area"}, {"sex", "sex"}};
            for (String[] field : fields) {
                if (call.param(field[0]) != null) {
                    user.addProperty(field[1], call.param(field[0]));
                }
            }
            if (call.param("consignee") != null) {
                for (String field : ADDRESS) {
                    user.addProperty(field, call.param(field, ""));
                }
            }
        }
        return null;
    }

    /** Keeps one setting of the caller (or of user_id when the call names one). */
    static Object setting(Call call, String name, String value) throws ApiError {
        String userId = call.param("user_id", callerOf(call));
        if (userId == null) {
            throw new ApiError(SocialEndpoints.TOKEN_EXPIRED, "token expired");
        }
        synchronized (ApiServer.store()) {
            for (JsonObject row : ApiServer.store().where("setting", "user_id", userId)) {
                if (name.equals(row.get("name").getAsString())) {
                    ApiServer.store().remove("setting", "id", row.get("id").getAsString());
                }
            }
            JsonObject row = new JsonObject();
            row.addProperty("user_id", userId);
            row.addProperty("name", name);
            row.addProperty("value", value);
            ApiServer.store().add("setting", row);
        }
        return null;
    }

    /** The value of one setting of the user (its row of "setting"), or null when it set none. */
    static String settingOf(String userId, String name) {
        for (JsonObject row : ApiServer.store().where("setting", "user_id", userId)) {
            if (name.equals(row.get("name").getAsString())) {
                return text(row, "value");
            }
        }
        return null;
    }

    /**
     * Whether user_id (else the caller) protects its photos: copyright 1 once it switched the
     * protection on (the preferences send is_cancel 1 for on, 0 for off), else 0.
     */
    static Object copyright(Call call) throws ApiError {
        JsonObject answer = new JsonObject();
        answer.addProperty("copyright", "1".equals(settingOf(call.param("user_id", callerOf(call)), "copyright")) ? 1 : 0);
        return answer;
    }

    /** The third-party platforms by the account server's type of their accounts (0 QQ, 1 Weibo, 2 WeChat). */
    static final List<String> PLATFORMS = Arrays.asList("qq", "sina_weibo", "wechat");

    /**
     * The app's users whose accounts at the account server are bound to the platform's (type)
     * accounts of ids (comma separated), as the app's third-party login and binding bind them,
     * each with that platform id (thirdId) and the caller's relation to the user.
     */
    static Object thirdUsers(Call call) throws ApiError {
        String caller = requiredCaller(call);
        int type = PLATFORMS.indexOf(call.param("type", ""));
        JsonArray users = new JsonArray();
        for (String id : call.param("ids", "").split(",")) {
            String account = AccountServer.uniqueCodeOfThird(type, id);
            JsonObject user = account == null ? null : ApiServer.store().first("user", "unique_code", account);
            if (user != null) {
                JsonObject found = new JsonObject();
                found.addProperty("userid", text(user, "user_id"));
                found.addProperty("nickname", text(user, "nickname"));
                found.addProperty("userimage", text(user, "avatar"));
                found.addProperty("thirdId", id);
                found.addProperty("relation", relation(caller, text(user, "user_id")));
                users.add(found);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("users", users);
        return answer;
    }

    /** Keeps each of the message reminder switches that the call sends. */
    static Object messageSettings(Call call) throws ApiError {
        for (String name : new String[] {"voiceSet", "shockSet", "letterMessageSet", "followMessageSet",
                "likedMessageSet", "commentsMessageSet", "atMessageSet", "circleMessageSet", "systemMessageSet",
                "noonNotDisturbSet"}) {
            if (call.param(name) != null) {
                setting(call, name, call.param(name));
            }
        }
        return null;
    }

    /** Keeps a user's feedback with what was sent alongside. */
    static Object saveFeedback(Call call) throws ApiError {
        JsonObject feedback = call.paramsAsJson();
        feedback.addProperty("user_id", String.valueOf(callerOf(call)));
        feedback.addProperty("create_time", System.currentTimeMillis() / 1000);
        ApiServer.store().add("feedback", feedback);
        return null;
    }

    /** The days of this month on which the user signed in (WalletEndpoints keeps them) and the streak tasks reached. */
    static Object monthSigns(Call call) throws ApiError {
        String userId = call.required("user_id", "1001");
        String month = new SimpleDateFormat("yyyy-MM-", Locale.US).format(new Date());
        JsonArray days = new JsonArray();
        for (JsonObject sign : ApiServer.store().where("sign", "user_id", userId)) {
            String date = sign.get("date").getAsString();
            if (date.startsWith(month)) {
                days.add(Integer.parseInt(date.substring(month.length())));
            }
        }
        JsonArray reached = new JsonArray();
        int streak = WalletEndpoints.streak(userId);
        for (int[] task : WalletEndpoints.STREAK_TASKS) {
            if (streak >= task[0]) {
                reached.add(task[1]);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("sign_list", days);
        answer.add("continuity_list", reached);
        answer.addProperty("current_time", System.currentTimeMillis());
        return answer;
    }


    /**
     * The mobile number and email that the caller's account has bound, as the account server has
     * them for the account (the user row's unique_code).
     */
    static Object bindInfo(Call call) throws ApiError {
        JsonObject user = user(requiredCaller(call));
        JsonObject answer = new JsonObject();
        String mobile = cn.dradaria.accountsdk.stub.AccountServer.mobileOf(text(user, "unique_code"));
        String email = cn.dradaria.accountsdk.stub.AccountServer.emailOf(text(user, "unique_code"));
        answer.addProperty("number", mobile == null ? "" : mobile);
        answer.addProperty("email", email == null ? "" : email);
        return answer;
    }

    /** The app server's codes for a mobile and an e-mail that an account already goes by. */
    static final String MOBILE_USED = "2008";
    static final String EMAIL_USED = "2007";

    /** The purpose (type) of the codes sent for a binding, as the app asks for a mobile's. */
    static final int BIND_CODE = 2;

    /** Nothing when no account goes by the mobile or e-mail, else the error of the code given. */
    static Object unused(String name, String code) throws ApiError {
        if (AccountServer.isUsed(name)) {
            throw new ApiError(code, "bound to an account");
        }
        return null;
    }

    /** The caller's account at the account server (the user row's unique_code) has this password. */
    static Object checkPassword(Call call) throws ApiError {
        String account = text(user(requiredCaller(call)), "unique_code");
        String password = call.param("password", "");
        if (!account.equals(AccountServer.uniqueCodeOf(AccountServer.mobileOf(account), password))
                && !account.equals(AccountServer.uniqueCodeOf(AccountServer.emailOf(account), password))) {
            throw new ApiError(String.valueOf(AccountServer.ERR_ACCOUNT), "wrong password");
        }
        return null;
    }

    /**
     * The mobile ("number") or e-mail bound (type 0; a password given for the account) or changed
     * to (type 1) for the caller's account at the account server, with the code (activecode) that
     * was sent to it for the binding; the account server's error code else (10010 for a wrong
     * code).
     */
    static Object bind(Call call, String field) throws ApiError {
        String account = text(user(requiredCaller(call)), "unique_code");
        int result = AccountServer.bind(account, call.required(field, "100"), BIND_CODE, call.param("activecode"),
                "0".equals(call.param("type")) ? call.param("password") : null);
        if (result != AccountServer.OK) {
            throw new ApiError(String.valueOf(result), "not bound");
        }
        return null;
    }

    /** What the certification asks of a user: at least this many posts and fans. */
    static final int CERTIFICATE_POSTS = 1;
    static final int CERTIFICATE_FANS = 1;

    /**
     * The certification's checks for the caller (1 passed, 0 not): a portrait, a nickname, a real
     * name (the user row's real_name), enough posts and fans; authState is the state of the
     * caller's application (table "certificate": 0 none, 2 submitted, 3 certified, 4 edit submitted).
     */
    static Object certificateCheck(Call call) throws ApiError {
        String caller = requiredCaller(call);
        JsonObject user = user(caller);
        JsonObject applied = ApiServer.store().first("certificate", "user_id", caller);
        JsonObject answer = new JsonObject();
        answer.addProperty("authState", applied == null ? 0 : applied.get("authState").getAsInt());
        answer.addProperty("image", text(user, "avatar").isEmpty() ? 0 : 1);
        answer.addProperty("nickName", text(user, "nickname").isEmpty() ? 0 : 1);
        answer.addProperty("certifyDescription", text(user, "real_name").isEmpty() ? 0 : 1);
        answer.addProperty("photo", postsOf(caller).size() >= CERTIFICATE_POSTS ? 1 : 0);
        answer.addProperty("fans", ApiServer.store().where("follow", "follow_user_id", caller).size()
                >= CERTIFICATE_FANS ? 1 : 0);
        // the page where the real name is given (the web page reads the caller by its access key)
        answer.addProperty("bind_url", System.getProperty("neoshare.api.base") + "user/authenticate/real_name.html");
        return answer;
    }

    /**
     * The page at the checks' bind_url: a field for the real name that its script sends with the access key of the
     * certification web view's androidJs.getTokenId() to saveRealName; once kept, it goes to an address ending in
     * bind_success, on which the web view closes.
     */
    static final String REAL_NAME_PAGE = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width\"><title>Real name</title></head><body>"
            + "<form id=\"form\"><input id=\"real_name\" placeholder=\"Real name\"><button type=\"submit\">Send</button></form>"
            + "<p id=\"error\"></p><script>document.getElementById('form').onsubmit = function () {"
            + " var request = new XMLHttpRequest(); request.open('POST', 'save_real_name.action');"
            + " request.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');"
            + " request.onload = function () { var answer = JSON.parse(request.responseText);"
            + " if (answer.code === '0') { location.href = 'real_name.html?bind_success'; }"
            + " else { document.getElementById('error').textContent = answer.message; } };"
            + " request.send('access_key=' + encodeURIComponent(androidJs.getTokenId())"
            + " + '&real_name=' + encodeURIComponent(document.getElementById('real_name').value)); return false; };"
            + "</script></body></html>";

    /** Keeps the name that the real-name page sends as the caller's real_name; a blank one is refused (1001). */
    static Object saveRealName(Call call) throws ApiError {
        JsonObject user = user(requiredCaller(call));
        String name = call.param("real_name", "").trim();
        if (name.isEmpty()) {
            throw new ApiError("1001", "missing real_name");
        }
        user.addProperty("real_name", name);
        return null;
    }

    /** A user's certification application with the user's name, signature and portrait. */
    static Object certificate(Call call) throws ApiError {
        String userId = call.param("user_id", callerOf(call));
        JsonObject user = user(userId);
        JsonObject applied = ApiServer.store().first("certificate", "user_id", userId);
        JsonObject answer = applied == null ? new JsonObject() : applied.deepCopy();
        answer.addProperty("user_id", userId);
        answer.addProperty("nickName", text(user, "nickname"));
        answer.addProperty("userSign", text(user, "signature"));
        answer.addProperty("userImage", text(user, "avatar"));
        return answer;
    }

    /**
     * The address of a photo that was uploaded under the authentication (PublishEndpoints' upload endpoint
     * keeps it), by its uuid; an address (an edit that keeps a photo) stays as it is.
     */
    static String uploadedPhoto(String authentication, String uuid) throws ApiError {
        if (uuid.startsWith("http://")) {
            return uuid;
        }
        for (JsonObject upload : ApiServer.store().where("upload", "token", String.valueOf(authentication))) {
            if (uuid.equals(upload.get("uuid").getAsString()) && upload.get("complete").getAsBoolean()) {
                return System.getProperty("neoshare.api.base") + "uploaded?name="
                        + PublishEndpoints.key(authentication, upload.get("file_name").getAsString());
            }
        }
        throw new ApiError("1101", "photo " + uuid + " not uploaded");
    }

    /**
     * Keeps the caller's certification application (an edit changes the one there is, keeping the
     * stored photos that it does not send) with its photos' addresses; it waits for a decision (authState 2, an edit 4).
     */
    static Object applyCertificate(Call call, boolean edit) throws ApiError {
        String caller = requiredCaller(call);
        JsonObject applied = ApiServer.store().first("certificate", "user_id", caller);
        if (edit && applied == null) {
            throw new ApiError("1101", "no application");
        }
        JsonObject row = new JsonObject();
        row.addProperty("user_id", caller);
        for (String field : new String[] {"realName", "phoneNumber", "credentialsNumber", "authenticateData"}) {
            row.addProperty(field, call.required(field, "1001"));
        }
        row.addProperty("credentialsType", call.intParam("credentialsType", 1));
        row.addProperty("isSale", call.intParam("isSale", 0));
        String authentication = call.param("authentication");
        row.addProperty("credentialsPhoto", call.param("credentialsPhoto", "").isEmpty() && applied != null
                ? applied.get("credentialsPhoto").getAsString()
                : uploadedPhoto(authentication, call.required("credentialsPhoto", "1001")));
        JsonArray photos = new JsonArray();
        for (String uuid : call.param("proveDataPhotos", "").split(",")) {
            if (!uuid.isEmpty()) {
                photos.add(uploadedPhoto(authentication, uuid));
            }
        }
        if (photos.size() == 0 && applied != null) {
            photos = applied.getAsJsonArray("proveDataPhotos");
        }
        row.add("proveDataPhotos", photos);
        row.addProperty("authState", edit ? 4 : 2);
        synchronized (ApiServer.store()) {
            ApiServer.store().remove("certificate", "user_id", caller);
            ApiServer.store().add("certificate", row);
        }
        return null;
    }

    /** The posts an expert's home shows a page at a time. */
    static final int EXPERT_REVIEW_PAGE = 8;

    /** An expert (table "expert": expert_id, name, title, avatar, introduction) with the count of its reviews. */
    static JsonObject expert(String expertId) throws ApiError {
        JsonObject expert = expertId == null ? null : ApiServer.store().first("expert", "expert_id", expertId);
        if (expert == null) {
            throw new ApiError("1101", "no such expert");
        }
        JsonObject answer = expert.deepCopy();
        answer.addProperty("reviewed_count", ApiServer.store().where("expert_review", "expert_id", expertId).size());
        return answer;
    }

    static Object expertInfo(Call call) throws ApiError {
        return expert(call.param("expert_id"));
    }

    /**
     * A page (page_index from 1) of an expert's reviews (table "expert_review": expert_id, post_id,
     * comment), newest first, each with the expert and the post with its author.
     */
    static Object expertReviews(Call call) throws ApiError {
        String expertId = call.param("expert_id");
        JsonObject expert = expert(expertId);
        List<JsonObject> rows = ApiServer.store().where("expert_review", "expert_id", expertId);
        List<JsonObject> reviews = new ArrayList<>();
        for (int i = rows.size() - 1; i >= 0; i--) {
            JsonObject item = review(rows.get(i), expert);
            if (item != null) {
                reviews.add(item);
            }
        }
        return page(reviews, call.intParam("page_index", 1), EXPERT_REVIEW_PAGE);
    }

    /** A review (a row of "expert_review") with its expert and its post with the post's author, or null when the post is gone. */
    static JsonObject review(JsonObject row, JsonObject expert) {
        JsonObject post = ApiServer.store().first("post", "id", row.get("post_id").getAsString());
        if (post == null) {
            return null;
        }
        JsonObject item = new JsonObject();
        item.addProperty("comment", text(row, "comment"));
        item.add("expert", expert);
        JsonObject shown = post.deepCopy();
        shown.addProperty("postId", post.get("id").getAsString());
        JsonObject author = ApiServer.store().first("user", "user_id", text(post, "user_id"));
        if (author != null) {
            shown.add("user", author);
        }
        item.add("post", shown);
        return item;
    }

    /**
     * What a user earned since a time (seconds, 0 for all time): for rank_type 2 the likes
     * (table "favorite") of the posts made since then, for rank_type 1 the coins of the records
     * ("wealth": wealthNumber, createTime in ms).
     */
    static long score(String userId, int type, long since) {
        long score = 0;
        if (type == 2) {
            for (JsonObject post : ApiServer.store().where("post", "user_id", userId)) {
                if (time(post) >= since) {
                    score += ApiServer.store().where("favorite", "photo_id", post.get("id").getAsString()).size();
                }
            }
        } else {
            for (JsonObject record : ApiServer.store().where("wealth", "user_id", userId)) {
                if (record.get("createTime").getAsLong() / 1000 >= since) {
                    score += record.get("wealthNumber").getAsLong();
                }
            }
        }
        return score;
    }

    /**
     * The users ranked by their score (highest first; those with none only when all are asked),
     * each row with its place "rank" (from 1), the score under field and the caller's relation.
     */
    static List<JsonObject> ranked(String caller, List<String> userIds, int type, long since, String field,
            boolean all) throws ApiError {
        List<JsonObject> rows = new ArrayList<>();
        for (String userId : userIds) {
            JsonObject row = listed(caller, user(userId));
            row.addProperty(field, score(userId, type, since));
            if (all || row.get(field).getAsLong() > 0) {
                rows.add(row);
            }
        }
        rows.sort((a, b) -> Long.compare(b.get(field).getAsLong(), a.get(field).getAsLong()));
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).addProperty("rank", i + 1);
        }
        return rows;
    }

    /** The caller's row among the ranked ones, else the caller unranked (rank 0, score 0). */
    static JsonObject self(String caller, List<JsonObject> ranked, String field) throws ApiError {
        for (JsonObject row : ranked) {
            if (row.get("user_id").getAsString().equals(caller)) {
                return row;
            }
        }
        JsonObject row = listed(caller, user(caller));
        row.addProperty("rank", 0);
        row.addProperty(field, 0);
        return row;
    }

    /** All users ranked by what they earned in the last days, with the caller's own place. */
    static Object rank(Call call, String list, String field, int days) throws ApiError {
        String caller = requiredCaller(call);
        List<String> userIds = new ArrayList<>();
        for (JsonObject user : ApiServer.store().rows("user")) {
            userIds.add(user.get("user_id").getAsString());
        }
        long since = System.currentTimeMillis() / 1000 - days * 86400L;
        List<JsonObject> ranked = ranked(caller, userIds, call.intParam("rank_type", 2), since, field, false);
        JsonObject answer = new JsonObject();
        answer.add(list, array(ranked));
        answer.add("self_rank", self(caller, ranked, field));
        return answer;
    }

    /** The caller and the users it follows ranked by all they earned, page_size after last_rank. */
    static Object friendRank(Call call, int type) throws ApiError {
        String caller = requiredCaller(call);
        List<String> userIds = new ArrayList<>();
        userIds.add(caller);
        for (JsonObject follow : ApiServer.store().where("follow", "user_id", caller)) {
            userIds.add(follow.get("follow_user_id").getAsString());
        }
        List<JsonObject> ranked = ranked(caller, userIds, type, 0, "total", true);
        JsonArray page = new JsonArray();
        for (JsonObject row : ranked) {
            if (row.get("rank").getAsInt() > call.intParam("last_rank", 0) && page.size() < call.intParam("page_size", 10)) {
                page.add(row);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("friend_rank", page);
        answer.add("self_rank", self(caller, ranked, "total"));
        return answer;
    }
}
