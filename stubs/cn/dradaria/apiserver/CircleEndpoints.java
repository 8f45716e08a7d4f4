package cn.dradaria.apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-in for the app's content API server: the message tab's endpoints.
 * <ul>
 * <li>Table "message" holds the pushed messages waiting for the app, each in the form a push
 * carries them (type, msg_id, sub_type, text, ...); the unread pull answers those of the system
 * types (6, 18) whose msg_id is above the caller's lastest_system_id, and the system message list
 * the same messages, newest first.</li>
 * <li>Table "user_message" holds the messages of the lists the message tab opens, each with its
 * "kind" (comment, at, favorite, follow, as the delete call names them), its receiver
 * "to_user_id", its writer "from_user_id" and the fields the list shows (msgId, type, content,
 * createTime, user, feed, relation ...). A list answers the caller's messages of its kind below
 * last_message_id, newest first, 18 a page; comments of type 1 are those the caller wrote. The like,
 * comment and follow handlers of FeedEndpoints and SocialEndpoints give them (userMessage).</li>
 * <li>Table "circle_message" holds the circle messages (msg_id, to_user_id, circle_id,
 * sub_type, status, content, user ...), paged the same way.</li>
 * </ul>
 * <li>Table "circle" holds the circles (id, name, intro, cover, create_time ...), table
 * "circle_member" their members (circle_id, user_id, role: 1 creator, 2 master, 3 member,
 * join_time), table "master_apply" the applications to be a circle's master (circle_id,
 * user_id, reason, msg_id, status: 0 waiting, 1 accepted, 2 refused; each sends the creator a
 * circle message of sub_type 1), table "circle_invite" the invitations (circle_id, user_id,
 * from_user_id), table "topic" the circles' topics (id, circle_id, name, intro, cover,
 * update_time, is_top for a pinned one ...; its posts are the rows of table "post" whose
 * subject_id names it, counted as its post_count, their likes the rows of table "favorite"), table "letter" the private letters (msg_id, session_id, sender_id,
 * receiver_id, type, content, authentication for a photo, create_time), table
 * "bulletin" the circles' notices (id, circleId, content, nickName, createTime), table
 * "active_topic" the official active topics (official_subject_id, official_subject_name,
 * subject_id, circle_id, circle_name, activi_start_time, activi_end_time, activity_status,
 * subject_type, count, create_time), table "circle_category" the circle categories (id, name, iconUrl, parent_id
 * for a second-level one); a user's nickname comes from table "user" (user_id, nickname; silence, white_user
 * and official for letters). Table "bulletin_read" keeps who read which notice, "clean_session" the
 * sessions the server cleaned, "letter_price" the price of letters to a stranger and "letter_pay"
 * who paid it for whom, "letter_report" the letters reported.</li>
 * A caller is known by its token (token_id, table "session") or, for the calls that the app signs
 * with its key pair, by its access_key (table "session", else the logged-in "users" of AccountEndpoints).
 */
public class CircleEndpoints implements Endpoints {

    static final int PAGE = 18;

    @Override
    public void install() {
        ApiServer.register("pull/get_unread_message.action", CircleEndpoints::unread);
        ApiServer.register("pull/get_system_message.action", CircleEndpoints::systemMessages);
        ApiServer.register("pull/resend_message.action", call -> {
            SocialEndpoints.userOf(call);
            return null;
        });
        ApiServer.register("userMsg/find_user_comments_v2.action", call -> userMessages(call,
                "comment", call.intParam("type", 0) == 1 ? "from_user_id" : "to_user_id"));
        ApiServer.register("userMsg/find_user_forwards_v2.action", call -> userMessages(call, "at", "to_user_id"));
        ApiServer.register("userMsg/find_user_favorites_v2.action",
                call -> userMessages(call, "favorite", "to_user_id"));
        ApiServer.register("userMsg/find_user_follows_v2.action", call -> userMessages(call, "follow", "to_user_id"));
        ApiServer.register("userMsg/delete_user_message.action", CircleEndpoints::deleteMessage);
        ApiServer.register("userMsg/get_circle_message_v2.action", CircleEndpoints::circleMessages);
        ApiServer.register("circle/get_circle_info.action", CircleEndpoints::circleInfo);
        ApiServer.register("circle/get_hot_circle.action", CircleEndpoints::hotCircles);
        ApiServer.register("circle/is_create_circle.action", CircleEndpoints::createStatus);
        ApiServer.register("circle/user/apply_master.action", CircleEndpoints::applyMaster);
        ApiServer.register("circle/user/is_apply_master.action", CircleEndpoints::mayApplyForMaster);
        ApiServer.register("circle/user/handle_apply_master.action", CircleEndpoints::handleApplyMaster);
        ApiServer.register("circle/user/set_master.action", call -> setRole(call, 3, 2));
        ApiServer.register("circle/user/revoke_master.action", call -> setRole(call, 2, 3));
        ApiServer.register("circle/user/transfer_circle.action", CircleEndpoints::transferCircle);
        ApiServer.register("circle/user/get_user_by_circle.action", CircleEndpoints::members);
        ApiServer.register("circle/user/search_user.action", CircleEndpoints::members);
        ApiServer.register("circle/user/get_user_friend.action", CircleEndpoints::friends);
        ApiServer.register("circle/user/search_user_friend.action", CircleEndpoints::friends);
        ApiServer.register("circle/user/invite_user.action", CircleEndpoints::invite);
        ApiServer.register("circle/subject/get_subject_info_v2.action", CircleEndpoints::topicInfo);
        ApiServer.register("v2/letter/send.action", CircleEndpoints::sendLetter);
        ApiServer.register("v2/letter/get_session_increment_message.action", CircleEndpoints::sessionLetters);
        ApiServer.register("v2/letter/get_session_message.action", CircleEndpoints::sessionLetters);
        ApiServer.register("v2/letter/report_letter.action", CircleEndpoints::reportLetter);
        ApiServer.register("letter/getUnreadSessions.action", CircleEndpoints::unreadSessions);
        ApiServer.register("circle/bulletin/get_circle_bulletin_list.action", CircleEndpoints::notices);
        ApiServer.register("circle/bulletin/publish_bulletin.action", CircleEndpoints::publishNotice);
        ApiServer.register("circle/bulletin/delete_bulletin.action", CircleEndpoints::deleteNotice);
        ApiServer.register("circle/user/join_circle.action", CircleEndpoints::join);
        ApiServer.register("circle/official/subject/get_official_active_subjects.action", CircleEndpoints::activeTopics);
        ApiServer.register("circle/get_dynamic_recommend_circle_v3.action", CircleEndpoints::recommendCircles);
        ApiServer.register("circle/is_same_subject.action", CircleEndpoints::sameTopicName);
        ApiServer.register("circle/subject/create_subject.action", CircleEndpoints::createTopic);
        ApiServer.register("circle/is_same_circle.action", CircleEndpoints::sameCircleName);
        ApiServer.register("circle/create_circle.action", CircleEndpoints::applyForCircle);
        ApiServer.register("circle/update_circle.action", CircleEndpoints::updateCircle);
        ApiServer.register("circle/user/quit_circle.action", CircleEndpoints::quitCircle);
        ApiServer.register("circle/subject/update_subject.action", CircleEndpoints::updateTopic);
        ApiServer.register("circle/subject/top_subject.action", CircleEndpoints::pinTopic);
        ApiServer.register("circle/subject/delete_subject.action", CircleEndpoints::deleteTopic);
        ApiServer.register("circle/official/subject/get_official_subject_list.action", CircleEndpoints::officialSubjects);
        ApiServer.register("circle/official/subject/get_official_subject_info.action", CircleEndpoints::officialSubject);
        ApiServer.register("circle/official/subject/receive_official_subject.action", CircleEndpoints::fetchOfficialSubject);
        ApiServer.register("circle/subject/get_join_subject.action", CircleEndpoints::joinedTopics);
        ApiServer.register("letter/get_clean_sessions.action", CircleEndpoints::cleanSessions);
        ApiServer.register("letter/updateStatus.action", CircleEndpoints::readLetters);
        ApiServer.register("letter/check_letter_is_permit.action", CircleEndpoints::letterPermit);
        ApiServer.register("letter/get_official.action", CircleEndpoints::officialAccount);
        ApiServer.register("letter/update_user_wealth.action", CircleEndpoints::payForLetters);
        ApiServer.register("circle/bulletin/read_bulletin.action", CircleEndpoints::readNotice);
        ApiServer.register("circle/user/get_manager_circle.action", CircleEndpoints::managedCircles);
        ApiServer.register("circle/get_all_circle_v2.action", call -> circlesOfType(call, null));
        ApiServer.register("circle/get_post_by_circle.action", CircleEndpoints::circlePosts);
        ApiServer.register("circle/get_circle_by_type.action", call -> circlesOfType(call, call.required("type_id", "1002")));
        ApiServer.register("circle/get_circle_by_name.action", call -> circlesOfType(call, null));
        ApiServer.register("circle/subject/get_subject_by_circle.action", CircleEndpoints::circleTopics);
        ApiServer.register("circle/subject/get_post_grid_by_subject_v2.action", call -> topicPosts(call, false));
        ApiServer.register("circle/subject/get_post_hot_by_subject_v2.action", call -> topicPosts(call, true));
        ApiServer.register("circle/subject/search_subject.action", CircleEndpoints::searchTopics);
        ApiServer.register("circle/subject/get_subject_award_publicity.action", CircleEndpoints::topicAwards);
        ApiServer.register("circle/subject/select_subject_photo.action", call -> pickPhoto(call, true));
        ApiServer.register("circle/subject/quit_subject_photo.action", call -> pickPhoto(call, false));
        ApiServer.register("circle/get_circle_type.action", call -> {
            JsonArray categories = new JsonArray();
            for (JsonObject category : ApiServer.store().rows("circle_category")) {
                if (!category.has("parent_id")) {
                    JsonObject item = category.deepCopy();
                    JsonArray children = new JsonArray();
                    ApiServer.store().where("circle_category", "parent_id", category.get("id").getAsString()).forEach(children::add);
                    item.add("children", children);
                    categories.add(item);
                }
            }
            return categories;
        });
        ApiServer.register("circle/get_circle_type_first.action", call -> {
            JsonArray categories = new JsonArray();
            for (JsonObject category : ApiServer.store().rows("circle_category")) {
                if (!category.has("parent_id")) {
                    categories.add(category);
                }
            }
            return categories;
        });
    }

    /**
     * The circles recommended to the caller: those it is not in, the most members first, ten at
     * most, each with its member and topic counts and the caller's role (4). The app asks without
     * a token_id; a caller without a session is answered as for the hot circles: a member of none.
     */
    static Object recommendCircles(Call call) throws ApiError {
        String user = ProfileEndpoints.callerOrVisitor(call);
        Store store = ApiServer.store();
        List<JsonObject> circles = new ArrayList<>();
        for (JsonObject circle : store.rows("circle")) {
            String id = circle.get("id").getAsString();
            if (roleOf(id, user) == 4) {
                JsonObject item = circle.deepCopy();
                item.addProperty("user_count", store.where("circle_member", "circle_id", id).size());
                item.addProperty("subject_count", store.where("topic", "circle_id", id).size());
                item.addProperty("role", 4);
                circles.add(item);
            }
        }
        circles.sort((a, b) -> b.get("user_count").getAsInt() - a.get("user_count").getAsInt());
        JsonArray answer = new JsonArray();
        for (int i = 0; i < circles.size() && i < 10; i++) {
            answer.add(circles.get(i));
        }
        return answer;
    }

    /**
     * The topics that the caller joined by posting to them (table "post", field subject_id), the
     * latest updated first, page_size of those updated before since_time; each with its circle's
     * name and the caller's role in that circle.
     */
    static Object joinedTopics(Call call) throws ApiError {
        String user = callerOf(call);
        Store store = ApiServer.store();
        long since = call.longParam("since_time", Long.MAX_VALUE);
        List<JsonObject> topics = new ArrayList<>();
        for (JsonObject topic : store.rows("topic")) {
            String id = topic.get("id").getAsString();
            boolean joined = false;
            for (JsonObject post : store.where("post", "subject_id", id)) {
                joined |= user.equals(post.get("user_id").getAsString());
            }
            long updated = topic.has("update_time") ? topic.get("update_time").getAsLong() : 0;
            if (joined && updated < since) {
                JsonObject item = topic.deepCopy();
                String circleId = topic.get("circle_id").getAsString();
                JsonObject circle = store.first("circle", "id", circleId);
                item.add("circle_name", circle == null ? null : circle.get("name"));
                item.addProperty("update_time", updated);
                item.addProperty("role", roleOf(circleId, user));
                item.addProperty("post_count", store.where("post", "subject_id", id).size());
                topics.add(item);
            }
        }
        topics.sort((a, b) -> Long.compare(b.get("update_time").getAsLong(), a.get("update_time").getAsLong()));
        JsonArray answer = new JsonArray();
        for (int i = 0; i < topics.size() && i < call.intParam("page_size", 10); i++) {
            answer.add(topics.get(i));
        }
        return answer;
    }

    /**
     * A circle's topics: its pinned ones (is_top 1) on every page, then page_size of the others
     * updated before since_time, the latest first; each with the caller's role in the circle as
     * "role" (a visitor, with no session, as a member of none, as circleInfo answers it) and its
     * newest posts (table "post", field subject_id) as "posts", four at most, each with its type,
     * its panorama flag ("is_pano") and its cover (else its first photo) as "post_cover".
     */
    static Object circleTopics(Call call) throws ApiError {
        String user = ProfileEndpoints.callerOrVisitor(call);
        Store store = ApiServer.store();
        String circleId = call.required("circle_id", "1002");
        long since = call.longParam("since_time", Long.MAX_VALUE);
        List<JsonObject> pinned = new ArrayList<>();
        List<JsonObject> others = new ArrayList<>();
        for (JsonObject topic : store.where("topic", "circle_id", circleId)) {
            JsonObject item = topic.deepCopy();
            long updated = topic.has("update_time") ? topic.get("update_time").getAsLong() : 0;
            item.addProperty("update_time", updated);
            item.addProperty("role", roleOf(circleId, user));
            List<JsonObject> posts = store.where("post", "subject_id", topic.get("id").getAsString());
            posts.sort((a, b) -> Long.compare(b.has("create_time") ? b.get("create_time").getAsLong() : 0,
                    a.has("create_time") ? a.get("create_time").getAsLong() : 0));
            JsonArray previews = new JsonArray();
            for (int i = 0; i < posts.size() && i < 4; i++) {
                JsonObject preview = new JsonObject();
                preview.add("post_id", posts.get(i).get("id"));
                if (posts.get(i).has("type")) {
                    preview.add("type", posts.get(i).get("type"));
                }
                if (posts.get(i).has("is_pano")) {
                    preview.add("is_pano", posts.get(i).get("is_pano"));
                }
                if (posts.get(i).has("cover")) {
                    preview.add("post_cover", posts.get(i).get("cover"));
                } else if (posts.get(i).has("photos") && posts.get(i).getAsJsonArray("photos").size() > 0) {
                    preview.add("post_cover", posts.get(i).getAsJsonArray("photos").get(0));
                }
                previews.add(preview);
            }
            item.add("posts", previews);
            item.addProperty("post_count", posts.size());
            if (topic.has("is_top") && topic.get("is_top").getAsInt() == 1) {
                pinned.add(item);
            } else if (updated < since) {
                others.add(item);
            }
        }
        others.sort((a, b) -> Long.compare(b.get("update_time").getAsLong(), a.get("update_time").getAsLong()));
        JsonArray answer = new JsonArray();
        pinned.forEach(answer::add);
        for (int i = 0; i < others.size() && i < call.intParam("page_size", 10); i++) {
            answer.add(others.get(i));
        }
        return answer;
    }

    /**
     * An active topic's awards (table "subject_award": subject_id, award_name, award_comments,
     * sort, post_id), by sort, page_size a page (page_index from 1), each with its post (table
     * "post") as a photo item (SocialEndpoints.photoItem) under "subjectPostVoV2".
     */
    static Object topicAwards(Call call) throws ApiError {
        String user = callerOf(call);
        Store store = ApiServer.store();
        List<JsonObject> awards = store.where("subject_award", "subject_id", call.required("subject_id", "1110"));
        awards.sort((a, b) -> a.get("sort").getAsInt() - b.get("sort").getAsInt());
        int size = call.intParam("page_size", 10);
        JsonArray answer = new JsonArray();
        for (int i = (Math.max(1, call.intParam("page_index", 1)) - 1) * size; i < awards.size() && answer.size() < size; i++) {
            JsonObject award = awards.get(i).deepCopy();
            JsonObject post = store.first("post", "id", award.get("post_id").getAsString());
            if (post != null) {
                award.add("subjectPostVoV2", SocialEndpoints.photoItem(post, user));
            }
            answer.add(award);
        }
        return answer;
    }

    /**
     * The topics that the composer's topic picker lists and checks (table "square_topic":
     * id, name, circle_id, circle_name, cover ...) whose name holds subject_name, ten a page
     * (page_index from 1).
     */
    static Object searchTopics(Call call) throws ApiError {
        String name = call.required("subject_name", "1002").toLowerCase();
        int page = Math.max(1, call.intParam("page_index", 1));
        JsonArray answer = new JsonArray();
        int skip = (page - 1) * 10;
        for (JsonObject topic : ApiServer.store().rows("square_topic")) {
            if (topic.has("name") && topic.get("name").getAsString().toLowerCase().contains(name)
                    && skip-- <= 0 && answer.size() < 10) {
                answer.add(topic);
            }
        }
        return answer;
    }

    /**
     * The creator or a master of a circle picks one of its topic's photos (table
     * "subject_pick": id "subject_id:photo_id", subject_id, photo_id) or takes the pick back. Refused: an unknown circle
     * 900009, an unknown topic or one of another circle 1110, any other caller 900005.
     */
    static Object pickPhoto(Call call, boolean pick) throws ApiError {
        String user = callerOf(call);
        Store store = ApiServer.store();
        String circleId = call.required("circle_id", "900009");
        if (store.first("circle", "id", circleId) == null) {
            throw error("900009");
        }
        JsonObject topic = store.first("topic", "id", call.required("subject_id", "1110"));
        if (topic == null || !circleId.equals(topic.get("circle_id").getAsString())) {
            throw error("1110");
        }
        int role = roleOf(circleId, user);
        if (role != 1 && role != 2) {
            throw error("900005");
        }
        String key = topic.get("id").getAsString() + ":" + call.required("photo_id", "1002");
        synchronized (store) {
            if (pick && !picked(key)) {
                JsonObject row = new JsonObject();
                row.addProperty("id", key);
                row.add("subject_id", topic.get("id"));
                row.addProperty("photo_id", call.param("photo_id", ""));
                store.add("subject_pick", row);
            } else if (!pick) {
                store.remove("subject_pick", "id", key);
            }
        }
        return null;
    }

    /** Whether a manager picked the photo for the topic: key "subject_id:photo_id". */
    private static boolean picked(String key) {
        return ApiServer.store().first("subject_pick", "id", key) != null;
    }

    /**
     * A topic's posts (table "post", field subject_id), the newest first, or for the hot list the
     * picked ones first (table "subject_pick"), then the most liked (table "favorite");
     * page_size of those after the post since_id, each as a photo item (SocialEndpoints.photoItem) with
     * "photo_status" 2 when a manager picked it, else 1.
     */
    static Object topicPosts(Call call, boolean hot) throws ApiError {
        String user = ProfileEndpoints.callerOrVisitor(call);
        Store store = ApiServer.store();
        List<JsonObject> posts = store.where("post", "subject_id", call.required("subject_id", "1110"));
        posts.sort((a, b) -> Long.compare(b.get("id").getAsLong(), a.get("id").getAsLong()));
        if (hot) {
            posts.sort((a, b) -> store.where("favorite", "photo_id", b.get("id").getAsString()).size()
                    - store.where("favorite", "photo_id", a.get("id").getAsString()).size());
            posts.sort((a, b) -> Boolean.compare(picked(b.get("subject_id").getAsString() + ":" + b.get("id").getAsString()),
                    picked(a.get("subject_id").getAsString() + ":" + a.get("id").getAsString())));
        }
        int from = 0;
        String since = call.param("since_id", "");
        for (int i = 0; i < posts.size(); i++) {
            if (posts.get(i).get("id").getAsString().equals(since)) {
                from = i + 1;
            }
        }
        JsonArray answer = new JsonArray();
        for (int i = from; i < posts.size() && answer.size() < call.intParam("page_size", 10); i++) {
            JsonObject item = SocialEndpoints.photoItem(posts.get(i), user);
            item.addProperty("photo_status", picked(posts.get(i).get("subject_id").getAsString() + ":" + item.get("id").getAsString()) ? 2 : 1);
            answer.add(item);
        }
        return answer;
    }

    /**
     * The caller's sessions that hold letters to it not marked "read" (table "letter"), the
     * latest first, page_size of them from page_index (0 the first): each with its unread count,
     * its last letter's id and that letter as the digest the message tab shows (sender, text, time).
     */
    static Object unreadSessions(Call call) throws ApiError {
        String user = callerOf(call);
        java.util.Map<String, JsonObject> sessions = new java.util.LinkedHashMap<>();
        List<JsonObject> letters = ApiServer.store().rows("letter");
        letters.sort((a, b) -> Long.compare(b.get("msg_id").getAsLong(), a.get("msg_id").getAsLong()));
        for (JsonObject letter : letters) {
            boolean unread = user.equals(letter.get("receiver_id").getAsString())
                    && !(letter.has("read") && letter.get("read").getAsBoolean());
            String id = letter.get("session_id").getAsString();
            JsonObject session = sessions.get(id);
            if (session == null && (user.equals(letter.get("receiver_id").getAsString())
                    || user.equals(letter.get("sender_id").getAsString()))) {
                session = new JsonObject();
                session.addProperty("sessionId", letter.get("session_id").getAsLong());
                session.addProperty("maxMsgId", letter.get("msg_id").getAsLong());
                session.addProperty("unreadMsgCount", 0);
                JsonObject digest = new JsonObject();
                JsonObject sender = new JsonObject();
                String from = letter.get("sender_id").getAsString();
                sender.addProperty("userId", from);
                sender.addProperty("userNickName", nickname(from));
                digest.addProperty("sender", sender.toString());
                digest.addProperty("content_link", letter.get("content").getAsString());
                digest.addProperty("msgId", letter.get("msg_id").getAsString());
                digest.addProperty("sendTime", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                        .format(new java.util.Date(letter.get("create_time").getAsLong())));
                session.addProperty("msgDigest", digest.toString());
                sessions.put(id, session);
            }
            if (session != null && unread) {
                session.addProperty("unreadMsgCount", session.get("unreadMsgCount").getAsInt() + 1);
            }
        }
        List<JsonObject> unread = new ArrayList<>();
        for (JsonObject session : sessions.values()) {
            if (session.get("unreadMsgCount").getAsInt() > 0) {
                unread.add(session);
            }
        }
        int size = call.intParam("page_size", 50);
        int from = Math.max(0, call.intParam("page_index", 0)) * size;
        JsonArray answer = new JsonArray();
        for (int i = from; i < unread.size() && i < from + size; i++) {
            answer.add(unread.get(i));
        }
        return answer;
    }

    /**
     * The caller's sessions that the server cleaned (table "clean_session": user_id, session_id,
     * clean_code 1 for its letters cleared, 2 for the whole session removed).
     */
    static Object cleanSessions(Call call) throws ApiError {
        JsonArray answer = new JsonArray();
        for (JsonObject clean : ApiServer.store().where("clean_session", "user_id", callerOf(call))) {
            JsonObject session = new JsonObject();
            session.add("sessionId", clean.get("session_id"));
            session.add("cleanCode", clean.get("clean_code"));
            answer.add(session);
        }
        return answer;
    }

    /** The caller has read the letters to it of session_id up to obtain_msg_id: they are marked "read". */
    static Object readLetters(Call call) throws ApiError {
        String user = callerOf(call);
        long upTo = call.longParam("obtain_msg_id", 0);
        for (JsonObject letter : ApiServer.store().where("letter", "session_id", call.required("session_id", "1002"))) {
            if (user.equals(letter.get("receiver_id").getAsString()) && letter.get("msg_id").getAsLong() <= upTo) {
                letter.addProperty("read", true);
            }
        }
        return null;
    }

    /**
     * Whether the caller may write to dest_user_id: each side's "silence" (its "user" row: 1 account
     * sealed, 2 silenced), each side's blacklist (table "blacklist"), the caller's "white_user"
     * (letters free), the follow relation (0 none, 1 the other follows the caller, 4 the caller
     * follows the other, 3 both), whether the caller paid for letters to it (table "letter_pay":
     * user_id, dest_user_id), the price (table "letter_price", field price) and the caller's coins
     * (table "wealth").
     */
    static Object letterPermit(Call call) throws ApiError {
        String user = callerOf(call);
        String dest = call.required("dest_user_id", "1002");
        Store store = ApiServer.store();
        JsonObject answer = new JsonObject();
        answer.addProperty("is_silence", flag(user, "silence"));
        answer.addProperty("is_silence_dest", flag(dest, "silence"));
        answer.addProperty("is_on_blacklist", ProfileEndpoints.blacklisted(user, dest) ? 1 : 0);
        answer.addProperty("is_on_blacklist_dest", ProfileEndpoints.blacklisted(dest, user) ? 1 : 0);
        answer.addProperty("is_white_user", flag(user, "white_user"));
        boolean follows = ProfileEndpoints.follows(user, dest);
        boolean followed = ProfileEndpoints.follows(dest, user);
        answer.addProperty("relation", follows ? (followed ? 3 : 4) : (followed ? 1 : 0));
        int deduct = 0;
        for (JsonObject paid : store.where("letter_pay", "user_id", user)) {
            deduct |= dest.equals(paid.get("dest_user_id").getAsString()) ? 1 : 0;
        }
        answer.addProperty("is_deduct", deduct);
        List<JsonObject> price = store.rows("letter_price");
        answer.addProperty("deduct_count", price.isEmpty() ? 0 : price.get(0).get("price").getAsInt());
        answer.addProperty("user_wealth", WalletEndpoints.coins(user));
        return answer;
    }

    /**
     * The caller pays the price of letters to dest_user_id once: its coins (table "wealth") less
     * the price, kept in "letter_pay"; with fewer coins than the price: 1002.
     */
    static Object payForLetters(Call call) throws ApiError {
        String user = callerOf(call);
        String dest = call.required("dest_user_id", "1002");
        Store store = ApiServer.store();
        synchronized (store) {
            JsonObject permit = (JsonObject) letterPermit(call);
            if (permit.get("is_deduct").getAsInt() == 1) {
                return null;
            }
            int price = permit.get("deduct_count").getAsInt();
            if (permit.get("user_wealth").getAsInt() < price) {
                throw error("1002");
            }
            JsonObject record = new JsonObject();
            record.addProperty("user_id", user);
            record.addProperty("creditTaskName", "letter");
            record.addProperty("wealthNumber", -price);
            record.addProperty("createTime", System.currentTimeMillis());
            store.add("wealth", record);
            JsonObject paid = new JsonObject();
            paid.addProperty("user_id", user);
            paid.addProperty("dest_user_id", dest);
            store.add("letter_pay", paid);
        }
        return null;
    }

    private static int flag(String user, String field) {
        JsonObject known = ApiServer.store().first("user", "user_id", user);
        return known != null && known.has(field) ? known.get(field).getAsInt() : 0;
    }

    /** The official (customer service) account: the "user" row marked official 1; none: no data. */
    static Object officialAccount(Call call) throws ApiError {
        callerOf(call);
        JsonObject official = ApiServer.store().first("user", "official", "1");
        if (official == null) {
            return null;
        }
        JsonObject answer = new JsonObject();
        answer.add("id", official.get("user_id"));
        answer.add("nickname", official.get("nickname"));
        answer.add("name", official.get("nickname"));
        if (official.has("avatar")) {
            answer.add("img", official.get("avatar"));
        }
        return answer;
    }

    /** The caller has read a circle's notice (table "bulletin_read": circle_id, bulletin_id, user_id). */
    static Object readNotice(Call call) throws ApiError {
        String user = callerOf(call);
        String circleId = call.required("circle_id", "900009");
        String noticeId = call.required("bulletin_id", "1002");
        JsonObject notice = ApiServer.store().first("bulletin", "id", noticeId);
        if (notice == null || !circleId.equals(notice.get("circleId").getAsString())) {
            throw error("1002");
        }
        if (!readBy(noticeId, user)) {
            JsonObject read = new JsonObject();
            read.addProperty("circle_id", circleId);
            read.addProperty("bulletin_id", noticeId);
            read.addProperty("user_id", user);
            ApiServer.store().add("bulletin_read", read);
        }
        return null;
    }

    private static boolean readBy(String noticeId, String user) {
        for (JsonObject read : ApiServer.store().where("bulletin_read", "bulletin_id", noticeId)) {
            if (user.equals(read.get("user_id").getAsString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A circle's posts: those of its topics (table "post", field subject_id), the newest first,
     * page_size of those after the post since_id, in the form the feed list reads.
     */
    static Object circlePosts(Call call) throws ApiError {
        callerOf(call);
        Store store = ApiServer.store();
        List<JsonObject> posts = new ArrayList<>();
        for (JsonObject topic : store.where("topic", "circle_id", call.required("circle_id", "900009"))) {
            posts.addAll(store.where("post", "subject_id", topic.get("id").getAsString()));
        }
        posts.sort((a, b) -> Long.compare(b.get("id").getAsLong(), a.get("id").getAsLong()));
        int from = 0;
        String since = call.param("since_id", "");
        for (int i = 0; i < posts.size(); i++) {
            if (posts.get(i).get("id").getAsString().equals(since)) {
                from = i + 1;
            }
        }
        JsonArray answer = new JsonArray();
        for (int i = from; i < posts.size() && answer.size() < call.intParam("page_size", 10); i++) {
            answer.add(SocialEndpoints.listForm(posts.get(i)));
        }
        return answer;
    }

    /** A circle as the circle lists read it: with its member and topic counts and the caller's role. */
    static JsonObject listed(JsonObject circle, String user) {
        Store store = ApiServer.store();
        String id = circle.get("id").getAsString();
        JsonObject item = circle.deepCopy();
        item.addProperty("user_count", store.where("circle_member", "circle_id", id).size());
        item.addProperty("subject_count", store.where("topic", "circle_id", id).size());
        item.addProperty("update_time", updated(circle));
        item.addProperty("role", roleOf(id, user));
        return item;
    }

    private static long updated(JsonObject circle) {
        return circle.has("update_time") ? circle.get("update_time").getAsLong()
                : circle.has("create_time") ? circle.get("create_time").getAsLong() : 0;
    }

    /** The circles that the caller created or is a master of (role 1 or 2). */
    static Object managedCircles(Call call) throws ApiError {
        String user = callerOf(call);
        JsonArray answer = new JsonArray();
        for (JsonObject member : ApiServer.store().where("circle_member", "user_id", user)) {
            int role = member.get("role").getAsInt();
            JsonObject circle = ApiServer.store().first("circle", "id", member.get("circle_id").getAsString());
            if (circle != null && (role == 1 || role == 2)) {
                answer.add(listed(circle, user));
            }
        }
        return answer;
    }

    /**
     * The circles (of a category: its "type_id" is the category or one of its second-level ones;
     * whose name holds "name" when it is sent), the latest updated first, page_size of those updated
     * before since_time.
     */
    static Object circlesOfType(Call call, String type) throws ApiError {
        String user = callerOf(call);
        Store store = ApiServer.store();
        long since = call.longParam("since_time", Long.MAX_VALUE);
        String words = call.param("name", "").trim().toLowerCase();
        List<JsonObject> circles = new ArrayList<>();
        for (JsonObject circle : store.rows("circle")) {
            String circleType = circle.has("type_id") ? circle.get("type_id").getAsString() : "";
            JsonObject category = store.first("circle_category", "id", circleType);
            boolean ofType = type == null || type.equals(circleType)
                    || category != null && category.has("parent_id") && type.equals(category.get("parent_id").getAsString());
            if (ofType && updated(circle) < since && circle.get("name").getAsString().toLowerCase().contains(words)) {
                circles.add(listed(circle, user));
            }
        }
        circles.sort((a, b) -> Long.compare(b.get("update_time").getAsLong(), a.get("update_time").getAsLong()));
        JsonArray answer = new JsonArray();
        for (int i = 0; i < circles.size() && i < call.intParam("page_size", 10); i++) {
            answer.add(circles.get(i));
        }
        return answer;
    }

    /** Whether the circle holds a topic of that name already (900001) or not. */
    static Object sameTopicName(Call call) throws ApiError {
        callerOf(call);
        String name = call.required("subject_name", "900002");
        for (JsonObject topic : ApiServer.store().where("topic", "circle_id", call.required("circle_id", "900009"))) {
            if (name.equals(topic.get("name").getAsString())) {
                throw error("900001");
            }
        }
        return null;
    }

    /**
     * The caller creates a topic in a circle (table "topic": circle_id, name, intro, cover,
     * user_id, update_time), its cover the photo that the caller's authentication uploaded under
     * cover_uuid (900003 when there is none); answers the new topic's id.
     */
    static Object createTopic(Call call) throws ApiError {
        String user = callerOf(call);
        String circleId = call.required("circle_id", "900009");
        if (ApiServer.store().first("circle", "id", circleId) == null) {
            throw error("900009");
        }
        JsonObject topic = new JsonObject();
        topic.addProperty("circle_id", circleId);
        topic.addProperty("name", call.required("subject_name", "900002"));
        topic.addProperty("intro", call.param("subject_intro", ""));
        topic.addProperty("cover", uploadedCover(call));
        topic.addProperty("user_id", user);
        topic.addProperty("update_time", System.currentTimeMillis());
        return ApiServer.store().add("topic", topic).get("id").getAsString();
    }

    /** Whether a circle of that name, or an application for one, exists already (900001). */
    static Object sameCircleName(Call call) throws ApiError {
        callerOf(call);
        String name = call.required("circle_name", "900002");
        List<JsonObject> taken = ApiServer.store().where("circle", "name", name);
        taken.addAll(ApiServer.store().where("circle_apply", "name", name));
        if (!taken.isEmpty()) {
            throw error("900001");
        }
        return null;
    }

    /**
     * The caller applies for a new circle (table "circle_apply": user_id, name, intro, type_id,
     * cover, status 0 while waiting), its cover uploaded as a topic's is.
     */
    static Object applyForCircle(Call call) throws ApiError {
        JsonObject apply = new JsonObject();
        apply.addProperty("user_id", callerOf(call));
        apply.addProperty("name", call.required("circle_name", "900002"));
        apply.addProperty("intro", call.param("circle_intro", ""));
        apply.addProperty("type_id", call.param("circle_type_id", ""));
        apply.addProperty("cover", uploadedCover(call));
        apply.addProperty("status", 0);
        ApiServer.store().add("circle_apply", apply);
        return null;
    }

    /**
     * The creator or a master of a circle changes its description (circle_intro) or its cover
     * (uploaded as a topic's is); answers the circle. Others: 1002.
     */
    static Object updateCircle(Call call) throws ApiError {
        String user = callerOf(call);
        String circleId = call.required("circle_id", "900009");
        JsonObject circle = ApiServer.store().first("circle", "id", circleId);
        if (circle == null) {
            throw error("900009");
        }
        int role = roleOf(circleId, user);
        if (role != 1 && role != 2) {
            throw error("1002");
        }
        if (call.param("circle_intro") != null) {
            circle.addProperty("intro", call.param("circle_intro"));
        }
        if (call.param("cover_uuid") != null) {
            circle.addProperty("cover", uploadedCover(call));
        }
        return circle;
    }

    /**
     * The topic's creator, or the creator or a master of its circle, changes its description
     * (subject_intro) or its cover (uploaded as a new topic's is). Others: 1002; an unknown
     * topic: 900009.
     */
    static Object updateTopic(Call call) throws ApiError {
        String user = callerOf(call);
        JsonObject topic = ApiServer.store().first("topic", "id", call.required("subject_id", "900009"));
        if (topic == null) {
            throw error("900009");
        }
        int role = roleOf(topic.get("circle_id").getAsString(), user);
        boolean author = topic.has("user_id") && user.equals(topic.get("user_id").getAsString());
        if (!author && role != 1 && role != 2) {
            throw error("1002");
        }
        if (call.param("subject_intro") != null) {
            topic.addProperty("intro", call.param("subject_intro"));
        }
        if (call.param("cover_uuid") != null) {
            topic.addProperty("cover", uploadedCover(call));
        }
        topic.addProperty("update_time", System.currentTimeMillis());
        return null;
    }

    /** The creator or a master of the topic's circle pins it (set_top 1) or unpins it (0); others: 1002. */
    static Object pinTopic(Call call) throws ApiError {
        String user = callerOf(call);
        JsonObject topic = ApiServer.store().first("topic", "id", call.required("subject_id", "900009"));
        if (topic == null) {
            throw error("900009");
        }
        int role = roleOf(topic.get("circle_id").getAsString(), user);
        if (role != 1 && role != 2) {
            throw error("1002");
        }
        topic.addProperty("is_top", call.intParam("set_top", 0) == 1 ? 1 : 0);
        return null;
    }

    /**
     * The topic's creator, or the creator or a master of its circle, deletes it; others: 1002. A
     * circle's default topic (is_default 1) stays: 900008.
     */
    static Object deleteTopic(Call call) throws ApiError {
        String user = callerOf(call);
        Store store = ApiServer.store();
        synchronized (store) {
            JsonObject topic = store.first("topic", "id", call.required("subject_id", "900009"));
            if (topic == null) {
                throw error("900009");
            }
            int role = roleOf(topic.get("circle_id").getAsString(), user);
            boolean author = topic.has("user_id") && user.equals(topic.get("user_id").getAsString());
            if (!author && role != 1 && role != 2) {
                throw error("1002");
            }
            if (topic.has("is_default") && topic.get("is_default").getAsInt() == 1) {
                throw error("900008");
            }
            store.remove("topic", "id", topic.get("id").getAsString());
        }
        return null;
    }

    /**
     * The official topics that circles may fetch (table "official_subject": official_subject_id,
     * official_subject_name, cover, intro, subject_type, receive_status, the fetch and activity
     * times, activi_required, awards, award_url ...), the latest activity first.
     */
    static Object officialSubjects(Call call) throws ApiError {
        callerOf(call);
        List<JsonObject> subjects = ApiServer.store().rows("official_subject");
        subjects.sort((a, b) -> Long.compare(startOf(b), startOf(a)));
        JsonArray answer = new JsonArray();
        subjects.forEach(answer::add);
        return answer;
    }

    private static long startOf(JsonObject subject) {
        return subject.has("activi_start_time") ? subject.get("activi_start_time").getAsLong() : 0;
    }

    /** One official topic by its official_subject_id (subject_id), else 900009. */
    static Object officialSubject(Call call) throws ApiError {
        callerOf(call);
        JsonObject subject = ApiServer.store().first("official_subject", "official_subject_id",
                call.required("subject_id", "900009"));
        if (subject == null) {
            throw error("900009");
        }
        return subject;
    }

    /**
     * The creator or a master of a circle fetches an official topic into it: the circle gets a
     * topic of its name, intro and cover (table "topic") and the active topic that ties the two
     * ("active_topic"); answers the circle and the caller. Refused: not the circle's manager
     * 900030, a topic of that name in the circle 900032, a topic that is not open for fetching
     * (receive_status other than 1) 900033, an unknown one 900009.
     */
    static Object fetchOfficialSubject(Call call) throws ApiError {
        String user = callerOf(call);
        String circleId = call.required("circle_id", "900009");
        Store store = ApiServer.store();
        JsonObject circle = store.first("circle", "id", circleId);
        JsonObject official = store.first("official_subject", "official_subject_id", call.required("subject_id", "900009"));
        if (circle == null || official == null) {
            throw error("900009");
        }
        int role = roleOf(circleId, user);
        if (role != 1 && role != 2) {
            throw error("900030");
        }
        if (!official.has("receive_status") || official.get("receive_status").getAsInt() != 1) {
            throw error("900033");
        }
        String name = official.get("official_subject_name").getAsString();
        synchronized (store) {
            for (JsonObject topic : store.where("topic", "circle_id", circleId)) {
                if (name.equals(topic.get("name").getAsString())) {
                    throw error("900032");
                }
            }
            JsonObject topic = new JsonObject();
            topic.addProperty("circle_id", circleId);
            topic.addProperty("name", name);
            topic.add("intro", official.get("intro"));
            topic.add("cover", official.get("cover"));
            topic.addProperty("user_id", user);
            topic.addProperty("update_time", System.currentTimeMillis());
            store.add("topic", topic);
            JsonObject active = new JsonObject();
            active.add("official_subject_id", official.get("official_subject_id"));
            active.addProperty("official_subject_name", name);
            active.add("subject_id", topic.get("id"));
            active.addProperty("circle_id", circleId);
            active.add("circle_name", circle.get("name"));
            active.add("subject_type", official.get("subject_type"));
            active.addProperty("count", 0);
            active.addProperty("create_time", System.currentTimeMillis());
            store.add("active_topic", active);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("circle_id", circleId);
        answer.add("circle_name", circle.get("name"));
        answer.addProperty("user_id", user);
        answer.addProperty("role", role);
        return answer;
    }

    /** A member leaves a circle (its row of "circle_member" goes); its creator cannot (1002). */
    static Object quitCircle(Call call) throws ApiError {
        String user = callerOf(call);
        String circleId = call.required("circle_id", "900009");
        Store store = ApiServer.store();
        synchronized (store) {
            for (JsonObject member : store.where("circle_member", "circle_id", circleId)) {
                if (user.equals(member.get("user_id").getAsString())) {
                    if (member.get("role").getAsInt() == 1) {
                        throw error("1002");
                    }
                    store.remove("circle_member", "id", member.get("id").getAsString());
                }
            }
        }
        return null;
    }

    /** The address of the photo that the call's authentication uploaded under cover_uuid, else 900003. */
    private static String uploadedCover(Call call) throws ApiError {
        String token = call.required("authentication", PublishEndpoints.BAD_AUTH);
        PublishEndpoints.authOf(token);
        String uuid = call.required("cover_uuid", "900003");
        for (JsonObject row : ApiServer.store().where("upload", "token", token)) {
            if (uuid.equals(row.get("uuid").getAsString()) && row.has("complete")) {
                return System.getProperty("neoshare.api.base") + "uploaded?name="
                        + PublishEndpoints.key(token, row.get("file_name").getAsString());
            }
        }
        throw error("900003");
    }

    /** The caller, by token_id, else by the access_key of its signed call. */
    static String callerOf(Call call) throws ApiError {
        String key = call.param("access_key");
        if (call.param("token_id", call.param("tokenid")) == null && key != null) {
            Store store = ApiServer.store();
            JsonObject session = store.first("session", "access_key", key);
            if (session != null) {
                return session.get("user_id").getAsString();
            }
            JsonObject user = store.first("users", "access_key", key);
            if (user != null) {
                return user.get("id").getAsString();
            }
        }
        return SocialEndpoints.userOf(call);
    }

    static Object unread(Call call) {
        long lastSystem = call.longParam("lastest_system_id", 0);
        JsonArray messages = new JsonArray();
        for (JsonObject message : ApiServer.store().rows("message")) {
            int type = message.get("type").getAsInt();
            long id = message.get("msg_id").getAsLong();
            if ((type == 6 || type == 18) && id > lastSystem) {
                messages.add(message);
            }
        }
        return messages;
    }

    /**
     * The system messages below system_message_id, newest first, each under "content"; the list
     * reads them from the top of the answer ({"code":"0","system_message":[...]}).
     */
    static Object systemMessages(Call call) throws ApiError {
        callerOf(call);
        long below = call.longParam("system_message_id", Long.MAX_VALUE);
        List<JsonObject> rows = ApiServer.store().rows("message");
        rows.sort((a, b) -> Long.compare(b.get("msg_id").getAsLong(), a.get("msg_id").getAsLong()));
        JsonArray page = new JsonArray();
        for (JsonObject message : rows) {
            int type = message.get("type").getAsInt();
            if ((type == 6 || type == 18) && message.get("msg_id").getAsLong() < below && page.size() < PAGE) {
                JsonObject item = new JsonObject();
                item.add("content", message);
                page.add(item);
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("code", "0");
        answer.addProperty("message", "");
        answer.add("system_message", page);
        return new ApiServer.Raw("application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Object userMessages(Call call, String kind, String owner) throws ApiError {
        String user = callerOf(call);
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject row : ApiServer.store().where("user_message", "kind", kind)) {
            if (row.has(owner) && user.equals(row.get(owner).getAsString())) {
                mine.add(row);
            }
        }
        return page(mine, "msgId", call.longParam("last_message_id", Long.MAX_VALUE));
    }

    /**
     * Gives user "to" a message of the kind from user "from" about the post (none for a follow), as
     * the like, comment and follow handlers do: a row of "user_message" in the lists' form, with
     * the writer, the post (a like also as its one liked photo), its time in milliseconds and the
     * receiver's relation to the writer. None to oneself.
     */
    static void userMessage(String kind, String msgId, String to, String from, String content, JsonObject post) {
        if (to.equals(from)) {
            return;
        }
        JsonObject message = new JsonObject();
        message.addProperty("kind", kind);
        message.addProperty("msgId", msgId);
        message.addProperty("to_user_id", to);
        message.addProperty("from_user_id", from);
        message.addProperty("type", "0");
        message.addProperty("content", content);
        message.addProperty("createTime", String.valueOf(System.currentTimeMillis()));
        message.addProperty("relation", ProfileEndpoints.relation(to, from));
        JsonObject writer = new JsonObject();
        writer.addProperty("userId", from);
        writer.addProperty("nickname", nickname(from));
        JsonObject known = ApiServer.store().first("user", "user_id", from);
        if (known != null && known.has("avatar")) {
            writer.add("userImage", known.get("avatar"));
        }
        message.add("user", writer);
        if (post != null) {
            JsonObject feed = new JsonObject();
            feed.addProperty("postId", post.get("id").getAsString());
            feed.addProperty("type", post.has("type") ? post.get("type").getAsInt() : 1);
            if (post.has("photos") && post.getAsJsonArray("photos").size() > 0) {
                feed.add("thumbnailUrl", post.getAsJsonArray("photos").get(0));
            }
            message.add("feed", feed);
            if ("favorite".equals(kind)) {
                // the like list reads the liked photos (a like without them reads as an unlike)
                JsonArray photos = new JsonArray();
                photos.add(feed);
                message.add("photos", photos);
            }
        }
        ApiServer.store().add("user_message", message);
    }

    static Object circleMessages(Call call) throws ApiError {
        String user = callerOf(call);
        return page(ApiServer.store().where("circle_message", "to_user_id", user), "msg_id",
                call.longParam("last_message_id", Long.MAX_VALUE));
    }

    /**
     * A circle with its member count, its members and the caller's role in it (4: none; a visitor,
     * with no session, is a member of none, as for the hot circles), and its newest notice
     * (bulletinId, bulletinContent) while the caller has not read it.
     */
    static Object circleInfo(Call call) throws ApiError {
        String user = ProfileEndpoints.callerOrVisitor(call);
        Store store = ApiServer.store();
        JsonObject circle = store.first("circle", "id", call.required("circle_id", "1002"));
        if (circle == null) {
            throw new ApiError("1002", "no such circle");
        }
        JsonObject answer = circle.deepCopy();
        JsonArray users = new JsonArray();
        answer.addProperty("role", 4);
        for (JsonObject member : store.where("circle_member", "circle_id", circle.get("id").getAsString())) {
            String id = member.get("user_id").getAsString();
            JsonObject entry = new JsonObject();
            entry.add("role", member.get("role"));
            entry.addProperty("join_time", member.has("join_time") ? member.get("join_time").getAsLong() : 0);
            JsonObject person = new JsonObject();
            person.addProperty("id", id);
            JsonObject known = store.first("user", "user_id", id);
            person.addProperty("nickname", known != null && known.has("nickname") ? known.get("nickname").getAsString() : "");
            entry.add("user", person);
            users.add(entry);
            if (id.equals(user)) {
                answer.add("role", member.get("role"));
            }
        }
        answer.addProperty("user_count", users.size());
        answer.add("users", users);
        JsonObject newest = null;
        for (JsonObject notice : store.where("bulletin", "circleId", circle.get("id").getAsString())) {
            if (newest == null || notice.get("id").getAsLong() > newest.get("id").getAsLong()) {
                newest = notice;
            }
        }
        if (newest != null && !readBy(newest.get("id").getAsString(), user)) {
            answer.add("bulletinId", newest.get("id"));
            answer.add("bulletinContent", newest.get("content"));
        }
        return answer;
    }

    /** The caller's role in a circle: its member row's, else 4 (not a member). */
    static int roleOf(String circle, String user) {
        for (JsonObject member : ApiServer.store().where("circle_member", "circle_id", circle)) {
            if (user.equals(member.get("user_id").getAsString())) {
                return member.get("role").getAsInt();
            }
        }
        return 4;
    }

    /** The circles with the most members first, page_index (from 1) of page_size, each with its creator's nickname. */
    static Object hotCircles(Call call) throws ApiError {
        // a visitor (no session) is answered as the square's topics are: a member of no circle
        String user = ProfileEndpoints.callerOrVisitor(call);
        Store store = ApiServer.store();
        List<JsonObject> circles = new ArrayList<>();
        for (JsonObject circle : store.rows("circle")) {
            JsonObject item = circle.deepCopy();
            String id = circle.get("id").getAsString();
            item.addProperty("user_count", store.where("circle_member", "circle_id", id).size());
            item.addProperty("subject_count", store.where("topic", "circle_id", id).size());
            item.addProperty("role", String.valueOf(roleOf(id, user)));
            String creator = "";
            for (JsonObject member : store.where("circle_member", "circle_id", id)) {
                if (member.get("role").getAsInt() == 1) {
                    creator = member.get("user_id").getAsString();
                }
            }
            item.addProperty("createer_nickname", nickname(creator));
            circles.add(item);
        }
        circles.sort((a, b) -> b.get("user_count").getAsInt() - a.get("user_count").getAsInt());
        int size = call.intParam("page_size", PAGE);
        int from = (Math.max(call.intParam("page_index", 1), 1) - 1) * size;
        JsonArray page = new JsonArray();
        for (int i = from; i < circles.size() && i < from + size; i++) {
            page.add(circles.get(i));
        }
        return page;
    }

    /**
     * Whether the caller may apply for a new circle: 2 with the circle it created, 1 with the
     * circle it applied for (table "circle_apply", status 0 while waiting), else 0.
     */
    static Object createStatus(Call call) throws ApiError {
        String user = callerOf(call);
        Store store = ApiServer.store();
        JsonObject answer = new JsonObject();
        answer.addProperty("status", 0);
        for (JsonObject member : store.where("circle_member", "user_id", user)) {
            if (member.get("role").getAsInt() == 1) {
                JsonObject circle = store.first("circle", "id", member.get("circle_id").getAsString());
                answer.addProperty("status", 2);
                answer.add("name", circle == null ? null : circle.get("name"));
                return answer;
            }
        }
        for (JsonObject apply : store.where("circle_apply", "user_id", user)) {
            if (apply.get("status").getAsInt() == 0) {
                answer.addProperty("status", 1);
                answer.add("name", apply.get("name"));
            }
        }
        return answer;
    }

    /** A topic with its circle's name and the caller's role in that circle. */
    static Object topicInfo(Call call) throws ApiError {
        String user = ProfileEndpoints.callerOrVisitor(call);
        JsonObject topic = ApiServer.store().first("topic", "id", call.required("subject_id", "1110"));
        if (topic == null) {
            throw error("1110");
        }
        JsonObject answer = withActivity(topic.deepCopy(), topic.get("id").getAsString());
        String circleId = topic.get("circle_id").getAsString();
        JsonObject circle = ApiServer.store().first("circle", "id", circleId);
        answer.add("circle_name", circle == null ? null : circle.get("name"));
        answer.addProperty("role", roleOf(circleId, user));
        answer.addProperty("post_count", ApiServer.store().where("post", "subject_id", topic.get("id").getAsString()).size());
        return answer;
    }

    /**
     * Keeps a letter from the caller to "receivers", in the session of the two (the first letter
     * between them opens one), and answers it as the chat reads it back.
     */
    static Object sendLetter(Call call) throws ApiError {
        String user = callerOf(call);
        String receiver = call.required("receivers", "1002");
        Store store = ApiServer.store();
        JsonObject letter = new JsonObject();
        synchronized (store) {
            long session = 0;
            for (JsonObject earlier : store.rows("letter")) {
                String from = earlier.get("sender_id").getAsString();
                String to = earlier.get("receiver_id").getAsString();
                if (from.equals(user) && to.equals(receiver) || from.equals(receiver) && to.equals(user)) {
                    session = earlier.get("session_id").getAsLong();
                }
            }
            letter.addProperty("msg_id", store.nextId());
            letter.addProperty("session_id", session > 0 ? session : store.nextId());
            letter.addProperty("sender_id", user);
            letter.addProperty("receiver_id", receiver);
            letter.addProperty("type", call.intParam("type", 0));
            letter.addProperty("content", call.param("content", ""));
            letter.addProperty("authentication", call.param("authentication", ""));
            letter.addProperty("create_time", System.currentTimeMillis());
            store.add("letter", letter);
        }
        return letterItem(letter);
    }

    /** A letter with its sender's id and nickname ("sender"), as the app reads a letter. */
    private static JsonObject letterItem(JsonObject letter) {
        JsonObject answer = letter.deepCopy();
        JsonObject sender = new JsonObject();
        String from = letter.get("sender_id").getAsString();
        sender.addProperty("userId", from);
        sender.addProperty("userNickName", nickname(from));
        answer.add("sender", sender);
        return answer;
    }

    /** The letters of the caller's session session_id after msg_id, oldest first, page_size of them. */
    static Object sessionLetters(Call call) throws ApiError {
        String user = callerOf(call);
        long after = call.longParam("msg_id", 0);
        List<JsonObject> letters = ApiServer.store().where("letter", "session_id", call.required("session_id", "1002"));
        letters.removeIf(letter -> letter.get("msg_id").getAsLong() <= after
                || !user.equals(letter.get("sender_id").getAsString()) && !user.equals(letter.get("receiver_id").getAsString()));
        letters.sort((a, b) -> Long.compare(a.get("msg_id").getAsLong(), b.get("msg_id").getAsLong()));
        JsonArray page = new JsonArray();
        for (int i = 0; i < letters.size() && i < call.intParam("page_size", 20); i++) {
            page.add(letterItem(letters.get(i)));
        }
        return page;
    }

    /**
     * The caller reports the letter msg_id of session_id from target_user_id: a row of table
     * "letter_report" (user_id, msg_id, session_id, target_user_id); 5101 for a letter the caller
     * has reported already.
     */
    static Object reportLetter(Call call) throws ApiError {
        String user = callerOf(call);
        String msg = call.required("msg_id", "1002");
        for (JsonObject report : ApiServer.store().where("letter_report", "msg_id", msg)) {
            if (user.equals(report.get("user_id").getAsString())) {
                throw new ApiError("5101", "reported already");
            }
        }
        JsonObject report = new JsonObject();
        report.addProperty("user_id", user);
        report.addProperty("msg_id", msg);
        report.addProperty("session_id", call.param("session_id", ""));
        report.addProperty("target_user_id", call.param("target_user_id", ""));
        ApiServer.store().add("letter_report", report);
        return null;
    }

    /** A circle's notices, newest first, page_size of those below the cursor "thince_id". */
    static Object notices(Call call) throws ApiError {
        callerOf(call);
        List<JsonObject> notices = ApiServer.store().where("bulletin", "circleId", call.required("circle_id", "900009"));
        long below = call.longParam("thince_id", Long.MAX_VALUE);
        notices.removeIf(notice -> notice.get("id").getAsLong() >= below);
        notices.sort((a, b) -> Long.compare(b.get("id").getAsLong(), a.get("id").getAsLong()));
        JsonArray page = new JsonArray();
        for (int i = 0; i < notices.size() && i < call.intParam("page_size", 10); i++) {
            page.add(notices.get(i));
        }
        return page;
    }

    /** The creator or a master (else 900004) publishes a notice of the circle. */
    static Object publishNotice(Call call) throws ApiError {
        String user = callerOf(call);
        String circleId = call.required("circle_id", "900009");
        if (ApiServer.store().first("circle", "id", circleId) == null) {
            throw error("900009");
        }
        int role = roleOf(circleId, user);
        if (role != 1 && role != 2) {
            throw error("900004");
        }
        JsonObject notice = new JsonObject();
        notice.addProperty("circleId", circleId);
        notice.addProperty("content", call.param("content", ""));
        notice.addProperty("nickName", nickname(user));
        notice.addProperty("createTime", System.currentTimeMillis());
        ApiServer.store().add("bulletin", notice);
        return null;
    }

    /** The creator or a master removes one of the circle's notices. */
    static Object deleteNotice(Call call) throws ApiError {
        String user = callerOf(call);
        String circleId = call.required("circle_id", "900009");
        int role = roleOf(circleId, user);
        if (role != 1 && role != 2) {
            throw error("900004");
        }
        Store store = ApiServer.store();
        synchronized (store) {
            JsonObject notice = store.first("bulletin", "id", call.required("bulletin_id", "1002"));
            if (notice == null || !circleId.equals(notice.get("circleId").getAsString())) {
                throw error("1002");
            }
            store.remove("bulletin", "id", notice.get("id").getAsString());
        }
        return null;
    }

    /** The caller joins a circle as a member (role 3); one already in it stays as it is. */
    static Object join(Call call) throws ApiError {
        String user = callerOf(call);
        String circleId = call.required("circle_id", "900009");
        Store store = ApiServer.store();
        synchronized (store) {
            if (store.first("circle", "id", circleId) == null) {
                throw error("900009");
            }
            if (roleOf(circleId, user) == 4) {
                JsonObject member = new JsonObject();
                member.addProperty("circle_id", circleId);
                member.addProperty("user_id", user);
                member.addProperty("role", 3);
                member.addProperty("join_time", System.currentTimeMillis());
                store.add("circle_member", member);
            }
        }
        return new JsonObject();
    }

    /**
     * The official active topics, the latest first, ten of those created before since_time;
     * subject_id keeps one topic's.
     */
    static Object activeTopics(Call call) {
        long since = call.longParam("since_time", Long.MAX_VALUE);
        String subject = call.param("subject_id", "");
        List<JsonObject> topics = new ArrayList<>();
        for (JsonObject topic : ApiServer.store().rows("active_topic")) {
            long created = topic.has("create_time") ? topic.get("create_time").getAsLong() : 0;
            if (created < since && (subject.isEmpty() || subject.equals(topic.get("subject_id").getAsString()))) {
                topics.add(topic);
            }
        }
        topics.sort((a, b) -> Long.compare(b.get("create_time").getAsLong(), a.get("create_time").getAsLong()));
        JsonArray page = new JsonArray();
        for (int i = 0; i < topics.size() && i < 10; i++) {
            page.add(withActivity(topics.get(i).deepCopy(), topics.get(i).get("subject_id").getAsString()));
        }
        return page;
    }

    /**
     * A circle's topic that an active topic ties to an official one ("active_topic",
     * "official_subject") gets that one's type, activity times, requirement and awards, and its
     * activity_status from the times: 0 before activi_start_time, 1 until activi_end_time, 2 until
     * check_end_time (the review), then 3; last_day and last_hours count down to the next of them.
     */
    static JsonObject withActivity(JsonObject topic, String subjectId) {
        Store store = ApiServer.store();
        JsonObject active = store.first("active_topic", "subject_id", subjectId);
        JsonObject official = active == null ? null
                : store.first("official_subject", "official_subject_id", active.get("official_subject_id").getAsString());
        if (official == null) {
            return topic;
        }
        for (String field : new String[] {"subject_type", "activi_start_time", "activi_end_time", "activi_required", "awards", "award_url"}) {
            if (official.has(field)) {
                topic.add(field, official.get(field));
            }
        }
        long now = System.currentTimeMillis();
        long[] ends = {timeOf(official, "activi_start_time", 0), timeOf(official, "activi_end_time", Long.MAX_VALUE),
                timeOf(official, "check_end_time", Long.MAX_VALUE)};
        int status = 0;
        while (status < ends.length && now >= ends[status]) {
            status++;
        }
        long left = status < ends.length && ends[status] != Long.MAX_VALUE ? ends[status] - now : 0;
        topic.addProperty("activity_status", status);
        topic.addProperty("last_day", left / 86400000L);
        topic.addProperty("last_hours", left / 3600000L);
        return topic;
    }

    private static long timeOf(JsonObject row, String field, long absent) {
        return row.has(field) ? row.get(field).getAsLong() : absent;
    }

    private static String nickname(String user) {
        JsonObject known = ApiServer.store().first("user", "user_id", user);
        return known != null && known.has("nickname") ? known.get("nickname").getAsString() : "";
    }

    /**
     * A circle's members, the latest to join first, page_size of those who joined before
     * since_time; "content" keeps those whose nickname holds it.
     */
    static Object members(Call call) throws ApiError {
        callerOf(call);
        long since = call.longParam("since_time", Long.MAX_VALUE);
        String content = call.param("content", "").toLowerCase();
        List<JsonObject> members = new ArrayList<>();
        for (JsonObject member : ApiServer.store().where("circle_member", "circle_id", call.required("circle_id", "900009"))) {
            long joined = member.has("join_time") ? member.get("join_time").getAsLong() : 0;
            String name = nickname(member.get("user_id").getAsString());
            if (joined < since && name.toLowerCase().contains(content)) {
                JsonObject entry = new JsonObject();
                entry.add("role", member.get("role"));
                entry.addProperty("join_time", joined);
                JsonObject person = new JsonObject();
                person.add("id", member.get("user_id"));
                person.addProperty("nickname", name);
                entry.add("user", person);
                members.add(entry);
            }
        }
        members.sort((a, b) -> Long.compare(b.get("join_time").getAsLong(), a.get("join_time").getAsLong()));
        JsonArray page = new JsonArray();
        for (int i = 0; i < members.size() && i < call.intParam("page_size", 20); i++) {
            page.add(members.get(i));
        }
        return page;
    }

    /**
     * The users the caller follows (table "follow"), page_index (from 1) of page_size, each with
     * whether it is in the circle already; "nickname" keeps those whose nickname holds it.
     */
    static Object friends(Call call) throws ApiError {
        String user = callerOf(call);
        String circleId = call.required("circle_id", "900009");
        String filter = call.param("nickname", "").toLowerCase();
        List<JsonObject> friends = new ArrayList<>();
        for (JsonObject follow : ApiServer.store().where("follow", "user_id", user)) {
            String id = follow.get("follow_user_id").getAsString();
            if (nickname(id).toLowerCase().contains(filter)) {
                JsonObject friend = new JsonObject();
                friend.addProperty("id", id);
                friend.addProperty("nickname", nickname(id));
                friend.addProperty("is_join", roleOf(circleId, id) != 4);
                friends.add(friend);
            }
        }
        int size = call.intParam("page_size", 20);
        int from = (Math.max(call.intParam("page_index", 1), 1) - 1) * size;
        JsonArray page = new JsonArray();
        for (int i = from; i < friends.size() && i < from + size; i++) {
            page.add(friends.get(i));
        }
        return page;
    }

    /**
     * A member invites a user who is not in the circle: kept in "circle_invite", with a circle
     * message to the invitee from the member, which opens the circle. Not for an
     * unknown circle (900009), by a non-member (900004), nor for a member (900005).
     */
    static Object invite(Call call) throws ApiError {
        String user = callerOf(call);
        String circleId = call.required("circle_id", "900009");
        String invitee = call.required("user_id", "1002");
        Store store = ApiServer.store();
        synchronized (store) {
            if (store.first("circle", "id", circleId) == null) {
                throw error("900009");
            }
            if (roleOf(circleId, user) == 4) {
                throw error("900004");
            }
            if (roleOf(circleId, invitee) != 4) {
                throw error("900005");
            }
            JsonObject invitation = new JsonObject();
            invitation.addProperty("circle_id", circleId);
            invitation.addProperty("user_id", invitee);
            invitation.addProperty("from_user_id", user);
            store.add("circle_invite", invitation);
            JsonObject message = new JsonObject();
            message.addProperty("msg_id", String.valueOf(store.nextId()));
            message.addProperty("to_user_id", invitee);
            message.addProperty("circle_id", circleId);
            message.addProperty("sub_type", 0);
            message.add("content", store.first("circle", "id", circleId).get("name"));
            message.addProperty("create_time", System.currentTimeMillis());
            JsonObject sender = new JsonObject();
            sender.addProperty("id", user);
            sender.addProperty("nickname", nickname(user));
            message.add("user", sender);
            store.add("circle_message", message);
        }
        return new JsonObject();
    }

    /** An error whose code the screens read from the message too. */
    private static ApiError error(String code) {
        return new ApiError(code, code);
    }

    /**
     * A member applies to be a master of its circle: not for an unknown circle (900009), a
     * non-member (900004), a master already (900014), one with a waiting application (900013), nor
     * one who is master of three circles (900012). The creator gets a circle message to handle it.
     */
    static Object applyMaster(Call call) throws ApiError {
        String user = callerOf(call);
        Store store = ApiServer.store();
        synchronized (store) {
            String circleId = call.required("circle_id", "900009");
            JsonObject circle = mayApplyForMaster(circleId, user);
            String msgId = String.valueOf(store.nextId());
            JsonObject apply = new JsonObject();
            apply.addProperty("circle_id", circleId);
            apply.addProperty("user_id", user);
            apply.addProperty("reason", call.param("reason", ""));
            apply.addProperty("msg_id", msgId);
            apply.addProperty("status", 0);
            store.add("master_apply", apply);
            JsonObject applicant = store.first("user", "user_id", user);
            for (JsonObject member : store.where("circle_member", "circle_id", circleId)) {
                if (member.get("role").getAsInt() == 1) {
                    JsonObject message = new JsonObject();
                    message.addProperty("msg_id", msgId);
                    message.addProperty("to_user_id", member.get("user_id").getAsString());
                    message.addProperty("circle_id", circleId);
                    message.addProperty("sub_type", 1);
                    message.addProperty("status", 0);
                    message.addProperty("is_manager", 1);
                    message.add("content", circle.get("name"));
                    message.addProperty("notification", call.param("reason", ""));
                    message.addProperty("create_time", System.currentTimeMillis());
                    JsonObject sender = new JsonObject();
                    sender.addProperty("id", user);
                    sender.addProperty("nickname", applicant != null && applicant.has("nickname")
                            ? applicant.get("nickname").getAsString() : "");
                    message.add("user", sender);
                    store.add("circle_message", message);
                }
            }
        }
        return null;
    }

    /**
     * The creator of circle_id changes user_id's role from one role to another (a member made a
     * master, a master a member again): only the creator (900004), only of one in that role (1002),
     * and no one becomes master of more than three circles (900012).
     */
    static Object setRole(Call call, int from, int to) throws ApiError {
        String user = callerOf(call);
        Store store = ApiServer.store();
        synchronized (store) {
            String circleId = call.required("circle_id", "900009");
            requireCreator(circleId, user);
            String member = call.required("user_id", "1002");
            if (roleOf(circleId, member) != from) {
                throw error("1002");
            }
            if (to == 2 && mastered(member) >= 3) {
                throw error("900012");
            }
            for (JsonObject row : store.where("circle_member", "circle_id", circleId)) {
                if (member.equals(row.get("user_id").getAsString())) {
                    row.addProperty("role", to);
                }
            }
        }
        return null;
    }

    /**
     * The creator hands its circle to new_owner_id, a member or master of it, and stays as a member;
     * not to one who created a circle of its own (900021).
     */
    static Object transferCircle(Call call) throws ApiError {
        String user = callerOf(call);
        Store store = ApiServer.store();
        synchronized (store) {
            String circleId = call.required("circle_id", "900009");
            requireCreator(circleId, user);
            String owner = call.required("new_owner_id", "1002");
            int role = roleOf(circleId, owner);
            if (role != 2 && role != 3) {
                throw error("1002");
            }
            for (JsonObject row : store.where("circle_member", "user_id", owner)) {
                if (row.get("role").getAsInt() == 1) {
                    throw error("900021");
                }
            }
            for (JsonObject row : store.where("circle_member", "circle_id", circleId)) {
                String id = row.get("user_id").getAsString();
                if (id.equals(owner)) {
                    row.addProperty("role", 1);
                } else if (id.equals(user)) {
                    row.addProperty("role", 3);
                }
            }
        }
        return null;
    }

    /** Whether the caller may apply to be a master of circle_id: no data, else the error that applyMaster gives. */
    static Object mayApplyForMaster(Call call) throws ApiError {
        mayApplyForMaster(call.required("circle_id", "900009"), callerOf(call));
        return null;
    }

    /** The circle that the user may apply to be a master of, else the error of applyMaster. */
    private static JsonObject mayApplyForMaster(String circleId, String user) throws ApiError {
        JsonObject circle = ApiServer.store().first("circle", "id", circleId);
        if (circle == null) {
            throw error("900009");
        }
        int role = roleOf(circleId, user);
        if (role == 4) {
            throw error("900004");
        }
        if (role == 1 || role == 2) {
            throw error("900014");
        }
        for (JsonObject apply : ApiServer.store().where("master_apply", "user_id", user)) {
            if (apply.get("status").getAsInt() == 0 && circleId.equals(apply.get("circle_id").getAsString())) {
                throw error("900013");
            }
        }
        if (mastered(user) >= 3) {
            throw error("900012");
        }
        return circle;
    }

    /** Circle circleId is there (else 900009) and the user created it (else 900004). */
    private static void requireCreator(String circleId, String user) throws ApiError {
        if (ApiServer.store().first("circle", "id", circleId) == null) {
            throw error("900009");
        }
        if (roleOf(circleId, user) != 1) {
            throw error("900004");
        }
    }

    private static int mastered(String user) {
        int count = 0;
        for (JsonObject member : ApiServer.store().where("circle_member", "user_id", user)) {
            count += member.get("role").getAsInt() == 2 ? 1 : 0;
        }
        return count;
    }

    /**
     * The creator accepts (result 1) or refuses (2) a waiting application: the applicant becomes a
     * master, or stays a member; the application's message is then handled (status 2). Only the
     * creator may (900004), only a waiting one (1002), and not for one who is master of three
     * circles already (900012).
     */
    static Object handleApplyMaster(Call call) throws ApiError {
        String user = callerOf(call);
        Store store = ApiServer.store();
        synchronized (store) {
            String circleId = call.required("circle_id", "900009");
            requireCreator(circleId, user);
            JsonObject apply = store.first("master_apply", "msg_id", call.required("msg_id", "1002"));
            if (apply == null || apply.get("status").getAsInt() != 0
                    || !circleId.equals(apply.get("circle_id").getAsString())) {
                throw error("1002");
            }
            String applicant = apply.get("user_id").getAsString();
            boolean accept = call.intParam("result", 0) == 1;
            if (accept && mastered(applicant) >= 3) {
                throw error("900012");
            }
            if (accept) {
                for (JsonObject member : store.where("circle_member", "circle_id", circleId)) {
                    if (applicant.equals(member.get("user_id").getAsString())) {
                        member.addProperty("role", 2);
                    }
                }
            }
            apply.addProperty("status", accept ? 1 : 2);
            for (JsonObject message : store.where("circle_message", "msg_id", apply.get("msg_id").getAsString())) {
                message.addProperty("status", 2);
            }
        }
        return null;
    }

    /** One page of the rows below the cursor, newest first; has_next_page 0 when more follow. */
    private static Object page(List<JsonObject> rows, String idField, long below) {
        rows.removeIf(row -> row.get(idField).getAsLong() >= below);
        rows.sort((a, b) -> Long.compare(b.get(idField).getAsLong(), a.get(idField).getAsLong()));
        JsonArray page = new JsonArray();
        for (int i = 0; i < rows.size() && i < PAGE; i++) {
            page.add(rows.get(i));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("code", "0");
        answer.addProperty("message", "");
        answer.addProperty("has_next_page", rows.size() > PAGE ? 0 : 1);
        answer.add("data", page);
        return new ApiServer.Raw("application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Removes one of the caller's messages of the kind that "type" names. */
    static Object deleteMessage(Call call) throws ApiError {
        String user = callerOf(call);
        String id = call.required("message_id", "1002");
        String kind = call.param("type", "");
        Store store = ApiServer.store();
        synchronized (store) {
            String table = "circle".equals(kind) ? "circle_message" : "system".equals(kind) ? "message" : "user_message";
            String idField = "user_message".equals(table) ? "msgId" : "msg_id";
            for (JsonObject row : store.where(table, idField, id)) {
                boolean owned = "system".equals(kind) || row.has("to_user_id") && user.equals(row.get("to_user_id").getAsString())
                        || row.has("from_user_id") && user.equals(row.get("from_user_id").getAsString());
                if (owned && (!row.has("kind") || kind.equals(row.get("kind").getAsString()))) {
                    store.remove(table, idField, id);
                    return null;
                }
            }
        }
        throw new ApiError("1002", "no such message");
    }
}
