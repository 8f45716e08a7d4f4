package cn.dradaria.apiserver;

import cn.dradaria.accountsdk.stub.AccountServer;

import com.google.gson.JsonObject;

import java.util.UUID;

/**
 * Part of the stand-in for the app's content API server: the login endpoint (P1). The account
 * server vouches for an account with its unique code; the app server keeps one user row for it
 * in the "users" table, made on the first login, and hands out a token and a fresh key pair on
 * each, kept in the "session" table (token_id, user_id) by which the other endpoints know the
 * caller. The token is the account's session at the account server when that server knows it (so
 * the account calls that the app makes with its one token are accepted there), else a new one.
 */
public final class P1Endpoints implements Endpoints {

    @Override
    public void install() {
        ApiServer.register("account/fetch_user_info.action", new ApiServer.Handler() {
            @Override
            public Object handle(Call call) throws ApiError {
                return fetchUserInfo(call.required("unique_code", "100"));
            }
        });
    }

    static JsonObject fetchUserInfo(String uniqueCode) {
        Store store = ApiServer.store();
        synchronized (store) {
            JsonObject user = store.first("users", "unique_code", uniqueCode);
            if (user == null) {
                user = new JsonObject();
                user.addProperty("unique_code", uniqueCode);
                user.addProperty("name", "user" + uniqueCode);
                user.addProperty("nickname", "");
                user.addProperty("signature", "");
                user.addProperty("avatar", "");
                user.addProperty("is_bind", true);
                store.add("users", user);
            }
            String token = AccountServer.sessionOf(uniqueCode);
            if (token == null) {
                token = token();
            }
            String userId = user.get("id").getAsString();
            store.remove("session", "user_id", userId);
            JsonObject session = new JsonObject();
            session.addProperty("token_id", token);
            session.addProperty("user_id", userId);
            store.add("session", session);
            user.addProperty("token_id", token);
            user.addProperty("access_key", token());
            user.addProperty("secret_key", token());
            return user;
        }
    }

    private static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
