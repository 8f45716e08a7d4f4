package cn.dradaria.apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Part of the stand-in for the app's content API server: the endpoints of the network and data
 * layer's jobs (followed users' posts, comments, following). A caller is known by its token, kept
 * in table "session" (token_id, user_id); an unknown token gets the app's expired-token code.
 * Users are table "user" (user_id, nickname, ...), posts table "post" (id, user_id, create_time
 * in seconds, on_sale, ...), follows table "follow" (user_id, follow_user_id), comments table
 * "comment", monthly sales income table "bill" (user_id, year, month, income) and withdrawals table
 * "withdraw" (user_id, amount). A user who may not comment with a photo is kept in table
 * "photo_comment_forbidden" (user_id).
 */
public class SocialEndpoints implements Endpoints {

    static final String TOKEN_EXPIRED = "900010";

    @Override
    public void install() {
        ApiServer.register("post/get_post_by_follow.action", SocialEndpoints::followedPosts);
        ApiServer.register("comment/addComment.action", SocialEndpoints::addComment);
        ApiServer.register("system/user/add_follow.action", SocialEndpoints::follow);
        ApiServer.register("fans/cancelFollow.action", SocialEndpoints::cancelFollow);
        ApiServer.register("user/bill/getMyIncome.action", SocialEndpoints::income);
        ApiServer.register("user/bill/getMyMonthBillList.action", SocialEndpoints::bills);
        ApiServer.register("v2/photo/repost.action", SocialEndpoints::repost);
        ApiServer.register("photo/delPhoto.action", SocialEndpoints::deletePhoto);
        ApiServer.register("userMsg/reply.action", SocialEndpoints::photoReply);
        ApiServer.register("user/get_user_list.action", SocialEndpoints::atUsers);
        ApiServer.register("tag/subscribe/get_user_subscription_extend.action", SocialEndpoints::subscribedTags);
        ApiServer.register("account/refresh_expire_time.action", SocialEndpoints::renewToken);
        ApiServer.register("post/is_post_qualification_with_url.action", SocialEndpoints::qualification);
        ApiServer.register("post/get_post_falls_by_tag.action", SocialEndpoints::newestLabelPosts);
        ApiServer.register("fans/getFollows.action", SocialEndpoints::followsXml);
        ApiServer.register("post/get_hot_post_falls_by_tag.action", SocialEndpoints::hottestLabelPosts);
    }

    /** The user whose token the call carries (token_id or tokenid). */
    static String userOf(Call call) throws ApiError {
        String token = call.param("token_id", call.param("tokenid"));
        JsonObject session = token == null ? null : ApiServer.store().first("session", "token_id", token);
        if (session == null) {
            throw new ApiError(TOKEN_EXPIRED, "token expired");
        }
        return session.get("user_id").getAsString();
    }

    /** The posts of the users the caller follows and the caller's own, newest first, paged. */
    static Object followedPosts(Call call) throws ApiError {
        String user = userOf(call);
        List<String> authors = new ArrayList<>();
        authors.add(user);
        for (JsonObject follow : ApiServer.store().where("follow", "user_id", user)) {
            authors.add(follow.get("follow_user_id").getAsString());
        }
        long since = call.longParam("since_time", Long.MAX_VALUE);
        int size = call.intParam("page_size", 20);
        List<JsonObject> posts = ApiServer.store().rows("post");
        posts.sort((a, b) -> Long.compare(b.get("create_time").getAsLong(), a.get("create_time").getAsLong()));
        JsonArray page = new JsonArray();
        for (JsonObject post : posts) {
            if (page.size() < size && authors.contains(post.get("user_id").getAsString())
                    && post.get("create_time").getAsLong() < since) {
                page.add(listForm(post, user));
            }
        }
        return page;
    }

    static JsonObject listForm(JsonObject post) {
        return listForm(post, null);
    }

    /**
     * A post in the form the feed list reads: a post kept by the publishing endpoint (its photos
     * as addresses, its caption as title) gets its author (table "user", else just the id), its
     * photos as details, its first photo as cover and its caption as content and tags; its likes
     * (table "favorite": how many, the users, whether the caller is one) and how many comments it
     * has (table "comment").
     */
    static JsonObject listForm(JsonObject post, String caller) {
        JsonObject feed = post.deepCopy();
        String id = post.get("id").getAsString();
        JsonArray likers = new JsonArray();
        boolean liked = false;
        for (JsonObject like : ApiServer.store().where("favorite", "photo_id", id)) {
            String liker = like.get("user_id").getAsString();
            JsonObject user = ApiServer.store().first("user", "user_id", liker);
            if (user == null) {
                user = new JsonObject();
                user.addProperty("user_id", liker);
            }
            likers.add(user);
            liked = liked || liker.equals(caller);
        }
        feed.addProperty("favorite_count", likers.size());
        feed.add("favorite_users", likers);
        feed.addProperty("is_favorite", liked);
        feed.addProperty("comment_count", ApiServer.store().where("comment", "photo_id", id).size());
        if (!feed.has("content") && post.has("title")) {
            feed.addProperty("content", post.get("title").getAsString());
        }
        // the text that the list's cards show (they read the feed's tags; the post's own tags are its labels)
        if (post.has("title")) {
            feed.addProperty("tags", post.get("title").getAsString());
        }
        if (!feed.has("user")) {
            String userId = post.get("user_id").getAsString();
            JsonObject author = ApiServer.store().first("user", "user_id", userId);
            if (author == null) {
                author = new JsonObject();
                author.addProperty("user_id", userId);
            }
            feed.add("user", author);
        }
        if (!feed.has("details") && feed.has("photos")) {
            JsonArray details = new JsonArray();
            int index = 0;
            for (JsonElement url : feed.getAsJsonArray("photos")) {
                JsonObject photo = new JsonObject();
                photo.addProperty("id", post.get("id").getAsString() + "-" + index++);
                photo.addProperty("thumbnail_url", url.getAsString());
                photo.addProperty("detail_url", url.getAsString());
                details.add(photo);
            }
            feed.add("details", details);
        }
        if (!feed.has("cover_detail_url")) {
            FeedEndpoints.addCover(feed, post);
        }
        if (!feed.has("selected")) {
            // What the post was chosen for (a topic's type, id, title, description, cover and
            // text), which the card lists read; a post chosen for no topic has an empty one.
            JsonObject selected = new JsonObject();
            selected.addProperty("type", 0);
            for (String field : new String[] {"sub_type", "title", "desc", "cover", "content"}) {
                selected.addProperty(field, "");
            }
            feed.add("selected", selected);
        }
        if (!feed.has("type")) {
            feed.addProperty("type", 1);
        }
        return feed;
    }

    /** Keeps a comment on a photo; answers in the XML the comment parser reads. */
    static Object addComment(Call call) throws ApiError {
        String user = userOf(call);
        String photo = call.required("photoid", "1101");
        if (ApiServer.store().first("post", "id", photo) == null) {
            return xml("<code>1101</code><errorcode>1101</errorcode>");
        }
        JsonObject comment = new JsonObject();
        comment.addProperty("photo_id", photo);
        comment.addProperty("user_id", user);
        comment.addProperty("content", call.param("commentcontent", ""));
        comment.addProperty("reply_id", call.param("replycommentid", ""));
        comment.addProperty("create_time", System.currentTimeMillis() / 1000);
        if (call.param("picrefs") != null) {
            // a photo comment: the address of its confirmed photo
            comment.addProperty("thumb_urls", call.param("picrefs"));
            comment.addProperty("origin_urls", call.param("picrefs"));
        }
        ApiServer.store().add("comment", comment);
        // the post's owner gets the comment (a reply: the replied comment's writer), each user it
        // names with "@nickname" an @ message
        JsonObject post = ApiServer.store().first("post", "id", photo);
        JsonObject replied = ApiServer.store().first("comment", "id", call.param("replycommentid", ""));
        String content = comment.get("content").getAsString();
        CircleEndpoints.userMessage("comment", comment.get("id").getAsString(),
                (replied != null ? replied : post).get("user_id").getAsString(), user, content, post);
        for (JsonObject named : ApiServer.store().rows("user")) {
            String nickname = named.has("nickname") ? named.get("nickname").getAsString() : "";
            if (!nickname.isEmpty() && (content + " ").contains("@" + nickname + " ")) {
                CircleEndpoints.userMessage("at", String.valueOf(ApiServer.store().nextId()),
                        named.get("user_id").getAsString(), user, content, post);
            }
        }
        return xml("<code>1</code><commentid>" + comment.get("id").getAsString() + "</commentid><commenttime>"
                + comment.get("create_time").getAsString() + "</commenttime>");
    }

    /** Follows a user kept in table "user" (user_id, ...); answers with that user and the relation. */
    static Object follow(Call call) throws ApiError {
        String user = userOf(call);
        String followed = call.required("user_id", "1101");
        JsonObject target = ApiServer.store().first("user", "user_id", followed);
        if (target == null) {
            throw new ApiError("1101", "no such user");
        }
        if (!followed.equals(user) && !follows(user, followed)) {
            JsonObject follow = new JsonObject();
            follow.addProperty("user_id", user);
            follow.addProperty("follow_user_id", followed);
            ApiServer.store().add("follow", follow);
            CircleEndpoints.userMessage("follow", follow.get("id").getAsString(), followed, user, "", null);
        }
        JsonObject followedUser = target.deepCopy();
        // the caller's relation to the user now: 1 following, 3 following each other
        followedUser.addProperty("relation", follows(followed, user) ? "3" : "1");
        JsonObject answer = new JsonObject();
        JsonArray users = new JsonArray();
        users.add(followedUser);
        answer.add("users", users);
        return answer;
    }

    /** Ends a follow; answers in the XML the unfollow request reads (code 1). */
    static Object cancelFollow(Call call) throws ApiError {
        String user = userOf(call);
        String followed = call.required("userid", "1101");
        for (JsonObject follow : ApiServer.store().where("follow", "user_id", user)) {
            if (followed.equals(follow.get("follow_user_id").getAsString())) {
                ApiServer.store().remove("follow", "id", follow.get("id").getAsString());
            }
        }
        return xml("<code>1</code>");
    }

    /** The caller's income: all of it, last month's, what is left after withdrawals, photos on sale. */
    static Object income(Call call) throws ApiError {
        String user = userOf(call);
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        double total = 0;
        double last = 0;
        for (JsonObject bill : ApiServer.store().where("bill", "user_id", user)) {
            double income = bill.get("income").getAsDouble();
            total += income;
            if (bill.get("year").getAsInt() == lastMonth.get(Calendar.YEAR)
                    && bill.get("month").getAsInt() == lastMonth.get(Calendar.MONTH) + 1) {
                last += income;
            }
        }
        double withdrawn = 0;
        for (JsonObject withdraw : ApiServer.store().where("withdraw", "user_id", user)) {
            withdrawn += withdraw.get("amount").getAsDouble();
        }
        int onSale = 0;
        for (JsonObject post : ApiServer.store().where("post", "user_id", user)) {
            if (post.has("on_sale") && post.get("on_sale").getAsInt() == 1) {
                onSale++;
            }
        }
        JsonObject owner = ApiServer.store().first("user", "user_id", user);
        JsonObject answer = new JsonObject();
        answer.addProperty("balance", money(total - withdrawn));
        answer.addProperty("sale_state", owner != null && owner.has("sale_state") ? owner.get("sale_state").getAsInt() : 0);
        answer.addProperty("num_on_sale", onSale);
        answer.addProperty("accumulated_income", money(total));
        answer.addProperty("last_month_income", money(last));
        return answer;
    }

    /** The caller's monthly bills, newest month first, after since_id when given, page_size a page. */
    static Object bills(Call call) throws ApiError {
        String user = userOf(call);
        List<JsonObject> bills = ApiServer.store().where("bill", "user_id", user);
        bills.sort((a, b) -> Integer.compare(b.get("year").getAsInt() * 12 + b.get("month").getAsInt(),
                a.get("year").getAsInt() * 12 + a.get("month").getAsInt()));
        String since = call.param("since_id");
        boolean past = since == null || since.isEmpty();
        int size = call.intParam("page_size", 20);
        JsonArray page = new JsonArray();
        for (JsonObject bill : bills) {
            if (past && page.size() < size) {
                JsonObject item = new JsonObject();
                item.addProperty("id", bill.get("id").getAsString());
                item.addProperty("year", bill.get("year").getAsInt());
                item.addProperty("month", bill.get("month").getAsInt());
                item.addProperty("income", money(bill.get("income").getAsDouble()));
                page.add(item);
            }
            past = past || bill.get("id").getAsString().equals(since);
        }
        return page;
    }

    private static String money(double amount) {
        return String.format(Locale.US, "%.2f", amount);
    }

    /**
     * Keeps a repost of a held photo with its text and target (table "repost"); handing it on to
     * the microblog service is outside this stand-in.
     */
    static Object repost(Call call) throws ApiError {
        String user = userOf(call);
        String photo = call.required("photo_id", "1101");
        if (ApiServer.store().first("post", "id", photo) == null) {
            throw new ApiError("1101", "no such photo");
        }
        JsonObject repost = new JsonObject();
        repost.addProperty("user_id", user);
        repost.addProperty("photo_id", photo);
        repost.addProperty("status", call.param("status", ""));
        repost.addProperty("repost_sina", call.intParam("repost_sina", 0));
        ApiServer.store().add("repost", repost);
        return null;
    }

    /** Deletes the caller's own photo (its post and the comments on it); answers in the XML delete code. */
    static Object deletePhoto(Call call) throws ApiError {
        String user = userOf(call);
        String photo = call.required("photoid", "1101");
        JsonObject post = ApiServer.store().first("post", "id", photo);
        if (post == null) {
            return xml("<code>0</code><errorcode>1101</errorcode>");
        }
        if (!user.equals(post.get("user_id").getAsString())) {
            return xml("<code>0</code><errorcode>1002</errorcode>");
        }
        ApiServer.store().remove("post", "id", photo);
        ApiServer.store().remove("comment", "photo_id", photo);
        return xml("<code>1</code>");
    }

    /** Whether the caller may comment with a photo: code 9020 for a user kept as forbidden. */
    static Object photoReply(Call call) throws ApiError {
        String user = userOf(call);
        if (ApiServer.store().first("photo_comment_forbidden", "user_id", user) != null) {
            throw new ApiError("9020", "photo comments need credit");
        }
        return null;
    }

    /** The users the caller follows, to be named with @ in a post, page_index (from 1) of page_size. */
    static Object atUsers(Call call) throws ApiError {
        String user = userOf(call);
        int size = call.intParam("page_size", 20);
        int first = (Math.max(call.intParam("page_index", 1), 1) - 1) * size;
        List<JsonObject> follows = ApiServer.store().where("follow", "user_id", user);
        JsonArray users = new JsonArray();
        for (int i = first; i < follows.size() && users.size() < size; i++) {
            JsonObject followed = ApiServer.store().first("user", "user_id",
                    follows.get(i).get("follow_user_id").getAsString());
            if (followed != null) {
                JsonObject item = new JsonObject();
                item.addProperty("id", followed.get("user_id").getAsString());
                item.addProperty("name", followed.has("nickname") ? followed.get("nickname").getAsString() : "");
                if (followed.has("avatar")) {
                    item.addProperty("avatar", followed.get("avatar").getAsString());
                }
                users.add(item);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("users", users);
        return answer;
    }

    /**
     * The labels that user_id (else the caller) subscribes to (table "tag_subscribe": user_id,
     * tag_id; their rows in "tag", with their counts and posts as FeedEndpoints.subscribedLabel gives them),
     * page_index (from 1) of page_size.
     */
    static Object subscribedTags(Call call) throws ApiError {
        String user = call.param("user_id", "");
        if (user.isEmpty()) {
            user = userOf(call);
        }
        String viewer = call.param("token_id", call.param("tokenid")) == null ? user : userOf(call);
        int size = Math.max(call.intParam("page_size", 10), 1);
        int first = (Math.max(call.intParam("page_index", 1), 1) - 1) * size;
        List<JsonObject> subscriptions = ApiServer.store().where("tag_subscribe", "user_id", user);
        JsonArray tags = new JsonArray();
        for (int i = first; i < subscriptions.size() && tags.size() < size; i++) {
            JsonObject tag = ApiServer.store().first("tag", "id", subscriptions.get(i).get("tag_id").getAsString());
            if (tag != null) {
                tags.add(FeedEndpoints.subscribedLabel(tag, viewer));
            }
        }
        return tags;
    }

    /** A month more for the caller's session (known by its token or its signed access key). */
    static Object renewToken(Call call) throws ApiError {
        String user = ProfileEndpoints.requiredCaller(call);
        long expires = System.currentTimeMillis() / 1000 + 30L * 24 * 3600;
        for (JsonObject session : ApiServer.store().where("session", "user_id", user)) {
            session.addProperty("expire_time", expires);
        }
        return null;
    }

    /**
     * Whether the caller may post to the contest tag_id ("contest": its "group" list, none
     * standing for group 0; "post_number_limit" works a user may post to a group, 0 for no limit;
     * "has_personal_info" 1 when an entrant gives personal information first, at
     * "qualification_url"). "qualify" lists the groups where the caller's works in
     * "contest_post" (megagame_id, group_id, user_id) are under the limit; code 8001 while the
     * personal information is missing (table "contest_info": megagame_id, user_id), 8002 when no
     * group is left.
     */
    static Object qualification(Call call) throws ApiError {
        String user = userOf(call);
        String contestId = call.required("tag_id", "8002");
        JsonObject contest = ApiServer.store().first("contest", "id", contestId);
        if (contest == null) {
            throw new ApiError("8002", "no such contest");
        }
        List<String> groups = new ArrayList<>();
        if (contest.has("group") && contest.get("group").getAsJsonArray().size() > 0) {
            for (JsonElement group : contest.get("group").getAsJsonArray()) {
                groups.add(group.getAsJsonObject().get("id").getAsString());
            }
        } else {
            groups.add("0");
        }
        int limit = contest.has("post_number_limit") ? contest.get("post_number_limit").getAsInt() : 0;
        StringBuilder qualify = new StringBuilder();
        for (String group : groups) {
            int works = 0;
            for (JsonObject post : ApiServer.store().where("contest_post", "megagame_id", contestId)) {
                if (post.has("user_id") && user.equals(post.get("user_id").getAsString())
                        && group.equals(post.has("group_id") ? post.get("group_id").getAsString() : "0")) {
                    works++;
                }
            }
            if (limit == 0 || works < limit) {
                qualify.append(qualify.length() == 0 ? "" : ",").append(group);
            }
        }
        if (qualify.length() == 0) {
            throw new ApiError("8002", "no group left to post to");
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("qualify", qualify.toString());
        boolean needsInfo = contest.has("has_personal_info") && contest.get("has_personal_info").getAsInt() == 1;
        if (needsInfo && !hasInfo(contestId, user)) {
            answer.addProperty("url", contest.has("qualification_url") ? contest.get("qualification_url").getAsString() : "");
            JsonObject envelope = new JsonObject();
            envelope.addProperty("code", "8001");
            envelope.addProperty("message", "personal information first");
            envelope.add("data", answer);
            return new ApiServer.Raw("application/json; charset=UTF-8", envelope.toString().getBytes(StandardCharsets.UTF_8));
        }
        return answer;
    }

    private static boolean hasInfo(String contestId, String user) {
        for (JsonObject info : ApiServer.store().where("contest_info", "megagame_id", contestId)) {
            if (user.equals(info.get("user_id").getAsString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A label's posts, newest first (the posts of table "post" whose tags name tag_id, as FeedEndpoints.namesLabel reads
     * them), page_size of them after the post since_id, of one group where internal_group_id names
     * one ("group_id"); each as a photo item.
     */
    static Object newestLabelPosts(Call call) {
        List<JsonObject> posts = labelPosts(call.param("tag_id", ""));
        posts.sort((a, b) -> Long.compare(time(b), time(a)));
        String group = call.param("internal_group_id", "");
        String since = call.param("since_id", "");
        int size = Math.max(call.intParam("page_size", 18), 1);
        String caller = ProfileEndpoints.callerOf(call);
        JsonArray page = new JsonArray();
        boolean started = since.isEmpty();
        for (JsonObject post : posts) {
            boolean inGroup = group.isEmpty() || (post.has("group_id") && group.equals(post.get("group_id").getAsString()));
            if (started && inGroup && page.size() < size) {
                page.add(photoItem(post, caller));
            }
            started |= since.equals(post.get("id").getAsString());
        }
        return page;
    }

    /** A label's posts, the most liked first (table "favorite"), page_index (from 1) of page_size. */
    static Object hottestLabelPosts(Call call) {
        List<JsonObject> posts = labelPosts(call.param("tag_id", ""));
        posts.sort((a, b) -> likes(b) != likes(a) ? Integer.compare(likes(b), likes(a)) : Long.compare(time(b), time(a)));
        int size = Math.max(call.intParam("page_size", 18), 1);
        int first = (Math.max(call.intParam("page_index", 1), 1) - 1) * size;
        String caller = ProfileEndpoints.callerOf(call);
        JsonArray page = new JsonArray();
        for (int i = first; i < posts.size() && page.size() < size; i++) {
            page.add(photoItem(posts.get(i), caller));
        }
        return page;
    }

    private static List<JsonObject> labelPosts(String tagId) {
        List<JsonObject> posts = new ArrayList<>();
        for (JsonObject post : ApiServer.store().rows("post")) {
            if (FeedEndpoints.namesLabel(post, tagId)) {
                posts.add(post);
            }
        }
        return posts;
    }

    private static long time(JsonObject post) {
        return post.has("create_time") ? post.get("create_time").getAsLong() : 0;
    }

    private static int likes(JsonObject post) {
        return ApiServer.store().where("favorite", "photo_id", post.get("id").getAsString()).size();
    }

    /** A post as a photo item: its id, type, first photo, photo count, author and the caller's like. */
    static JsonObject photoItem(JsonObject post, String caller) {
        JsonObject item = new JsonObject();
        String id = post.get("id").getAsString();
        item.addProperty("id", id);
        item.addProperty("type", post.has("type") ? post.get("type").getAsInt() : 1);
        JsonArray photos = post.has("photos") ? post.getAsJsonArray("photos") : new JsonArray();
        if (photos.size() > 0) {
            item.addProperty("cover", photos.get(0).getAsString());
        }
        FeedEndpoints.addCover(item, post);
        item.addProperty("photo_count", photos.size());
        boolean liked = false;
        for (JsonObject like : ApiServer.store().where("favorite", "photo_id", id)) {
            liked |= like.get("user_id").getAsString().equals(caller);
        }
        item.addProperty("is_favorite", liked);
        JsonObject author = post.has("user_id") ? ApiServer.store().first("user", "user_id", post.get("user_id").getAsString()) : null;
        if (author == null && post.has("user_id")) {
            author = new JsonObject();
            author.add("user_id", post.get("user_id"));
        }
        if (author != null) {
            item.add("user", author);
        }
        return item;
    }

    /**
     * The users that userid (else the caller) follows, pageindex (from 1) of pagesize, in the old
     * photo API's XML list (code 1, an item per user).
     */
    static Object followsXml(Call call) throws ApiError {
        String caller = userOf(call);
        String user = call.param("userid", caller);
        int size = Math.max(call.intParam("pagesize", 18), 1);
        int first = (Math.max(call.intParam("pageindex", 1), 1) - 1) * size;
        List<JsonObject> follows = ApiServer.store().where("follow", "user_id", user);
        StringBuilder items = new StringBuilder();
        for (int i = first; i < follows.size() && i < first + size; i++) {
            String id = follows.get(i).get("follow_user_id").getAsString();
            JsonObject followed = ApiServer.store().first("user", "user_id", id);
            items.append("<item><userid>").append(id).append("</userid>");
            if (followed != null) {
                items.append("<nickname>").append(xmlText(followed, "nickname")).append("</nickname>")
                        .append("<usersign>").append(xmlText(followed, "signature")).append("</usersign>")
                        .append("<userimage>").append(xmlText(followed, "avatar")).append("</userimage>");
            }
            items.append("<relation>").append(follows(caller, id) ? 1 : 0).append("</relation></item>");
        }
        return xml("<code>1</code><list>" + items + "</list>");
    }

    private static String xmlText(JsonObject row, String field) {
        String text = row.has(field) ? row.get(field).getAsString() : "";
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static boolean follows(String user, String followed) {
        for (JsonObject follow : ApiServer.store().where("follow", "user_id", user)) {
            if (followed.equals(follow.get("follow_user_id").getAsString())) {
                return true;
            }
        }
        return false;
    }

    static ApiServer.Raw xml(String body) {
        return new ApiServer.Raw("text/xml; charset=UTF-8",
                ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><result>" + body + "</result>").getBytes(StandardCharsets.UTF_8));
    }
}
