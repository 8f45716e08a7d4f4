package cn.dradaria.apiserver;

import cn.dradaria.accountsdk.stub.AccountServer;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.UUID;

/**
 * Part of the stand-in for the app's content API server: the login and friend endpoints.
 * The account server vouches for an account with its unique code; the app server keeps one user
 * row for it in table "user" (user_id, unique_code, name, nickname, ...), made on the first
 * login, and hands out a token and a fresh key pair on each, kept in the "session" table
 * (token_id, access_key, user_id) by which the other endpoints know the caller. The token is the
 * account's session at the account server when that server knows it (so the account calls that
 * the app makes with its one token are accepted there), else a new one. A login with an account's name
 * and password is checked at the running account server. Recommended users are the users
 * that the caller neither is nor follows (table "follow": user_id, follow_user_id), with their
 * newest posts (table "post"). A first login picks labels: the labels of table "tag" (id, name,
 * group_id, group_name) by group, the picked ones kept in table "tag_subscribe" (user_id, tag_id).
 * A user's friends on the forum who use the app: table "bbs_friend" (user_id, friend_user_id).
 */
public final class AccountEndpoints implements Endpoints {

    @Override
    public void install() {
        ApiServer.register("account/fetch_user_info.action", new ApiServer.Handler() {
            @Override
            public Object handle(Call call) throws ApiError {
                return fetchUserInfo(call.required("unique_code", "100"));
            }
        });
        ApiServer.register("v2/user/login_nubia_bbs.action", new ApiServer.Handler() {
            @Override
            public Object handle(Call call) throws ApiError {
                String uniqueCode = AccountServer.uniqueCodeOf(call.param("account"), call.param("password"));
                if (uniqueCode == null) {
                    throw new ApiError("10006", "wrong account or password");
                }
                return fetchUserInfo(uniqueCode);
            }
        });
        ApiServer.register("recommend/get_recommend_user.action", new ApiServer.Handler() {
            @Override
            public Object handle(Call call) throws ApiError {
                return recommendedUsers(SocialEndpoints.userOf(call), call.intParam("page_index", 1),
                        call.intParam("page_size", 30));
            }
        });
        ApiServer.register("tag/get_tag_by_recommend.action", call -> {
            SocialEndpoints.userOf(call);
            return labelGroups();
        });
        ApiServer.register("tag/subscribe/subscribe_recommend_tag.action", AccountEndpoints::subscribeLabels);
        ApiServer.register("v2/user/get_bbs_friends.action", call -> forumFriends(SocialEndpoints.userOf(call)));
    }

    /** The app's users who are the caller's friends on the forum (table "bbs_friend"), in that order. */
    static JsonArray forumFriends(String caller) {
        Store store = ApiServer.store();
        JsonArray answer = new JsonArray();
        for (JsonObject friendship : store.where("bbs_friend", "user_id", caller)) {
            JsonObject user = store.first("user", "user_id", friendship.get("friend_user_id").getAsString());
            if (user != null) {
                JsonObject friend = new JsonObject();
                friend.addProperty("userid", user.get("user_id").getAsString());
                friend.addProperty("nickname", text(user, "nickname"));
                friend.addProperty("userimage", text(user, "avatar"));
                friend.addProperty("usersign", text(user, "signature"));
                answer.add(friend);
            }
        }
        return answer;
    }

    /** The labels by group, in the order the groups first appear. */
    static JsonArray labelGroups() {
        JsonArray groups = new JsonArray();
        java.util.Map<String, JsonArray> byGroup = new java.util.HashMap<String, JsonArray>();
        for (JsonObject tag : ApiServer.store().rows("tag")) {
            String group = text(tag, "group_id");
            JsonArray tags = byGroup.get(group);
            if (tags == null) {
                tags = new JsonArray();
                byGroup.put(group, tags);
                JsonObject entry = new JsonObject();
                entry.addProperty("id", group);
                entry.addProperty("name", text(tag, "group_name"));
                entry.add("tags", tags);
                groups.add(entry);
            }
            JsonObject label = new JsonObject();
            label.addProperty("id", tag.get("id").getAsString());
            label.addProperty("name", text(tag, "name"));
            tags.add(label);
        }
        return groups;
    }

    /** Keeps the caller's subscription to each label of tag_ids (comma separated). */
    static Object subscribeLabels(Call call) throws ApiError {
        String caller = SocialEndpoints.userOf(call);
        Store store = ApiServer.store();
        for (String id : call.required("tag_ids", "100").split(",")) {
            if (store.first("tag", "id", id) == null) {
                throw new ApiError("1101", "no such label");
            }
            boolean kept = store.where("tag_subscribe", "user_id", caller).stream()
                    .anyMatch(s -> id.equals(s.get("tag_id").getAsString()));
            if (!kept) {
                JsonObject subscription = new JsonObject();
                subscription.addProperty("user_id", caller);
                subscription.addProperty("tag_id", id);
                store.add("tag_subscribe", subscription);
            }
        }
        return null;
    }

    static JsonObject fetchUserInfo(String uniqueCode) {
        Store store = ApiServer.store();
        synchronized (store) {
            JsonObject user = store.first("user", "unique_code", uniqueCode);
            if (user == null) {
                user = new JsonObject();
                user.addProperty("unique_code", uniqueCode);
                user.addProperty("name", "user" + uniqueCode);
                user.addProperty("nickname", "");
                user.addProperty("signature", "");
                user.addProperty("avatar", "");
                store.add("user", user);
                user.addProperty("user_id", user.get("id").getAsString());
            }
            // an account that has bound neither a mobile nor an e-mail goes through the binding step
            user.addProperty("is_bind", AccountServer.mobileOf(uniqueCode) != null
                    || AccountServer.emailOf(uniqueCode) != null);
            String token = AccountServer.sessionOf(uniqueCode);
            if (token == null) {
                token = token();
            }
            String userId = user.get("user_id").getAsString();
            // the access key is the account's token at the account server, which the account
            // screens hand to it (a new one without an account login)
            String accessKey = AccountServer.sessionOf(uniqueCode) == null ? token() : token;
            store.remove("session", "user_id", userId);
            JsonObject session = new JsonObject();
            session.addProperty("token_id", token);
            session.addProperty("access_key", accessKey);
            session.addProperty("user_id", userId);
            store.add("session", session);
            user.addProperty("token_id", token);
            user.addProperty("access_key", accessKey);
            user.addProperty("secret_key", token());
            return user;
        }
    }

    /** One page (from 1) of the users to recommend, in the form of the app's friend list. */
    static JsonArray recommendedUsers(String caller, int page, int size) {
        Store store = ApiServer.store();
        JsonArray answer = new JsonArray();
        int skip = (Math.max(page, 1) - 1) * size;
        for (JsonObject user : store.rows("user")) {
            String id = user.get("user_id").getAsString();
            boolean followed = store.where("follow", "user_id", caller).stream()
                    .anyMatch(f -> id.equals(f.get("follow_user_id").getAsString()));
            if (id.equals(caller) || followed) {
                continue;
            }
            if (skip-- > 0) {
                continue;
            }
            if (answer.size() == size) {
                break;
            }
            JsonObject friend = new JsonObject();
            friend.addProperty("userid", id);
            friend.addProperty("username", text(user, "name"));
            friend.addProperty("nickname", text(user, "nickname"));
            friend.addProperty("userimage", text(user, "avatar"));
            friend.addProperty("usersign", text(user, "signature"));
            friend.addProperty("relation", "0");
            JsonArray posts = new JsonArray();
            List<JsonObject> own = store.where("post", "user_id", id);
            for (int i = own.size() - 1; i >= 0 && posts.size() < 3; i--) {
                JsonObject post = new JsonObject();
                post.addProperty("postId", own.get(i).get("id").getAsString());
                posts.add(post);
            }
            friend.add("posts", posts);
            answer.add(friend);
        }
        return answer;
    }

    private static String text(JsonObject row, String field) {
        return row.has(field) ? row.get(field).getAsString() : "";
    }

    private static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
