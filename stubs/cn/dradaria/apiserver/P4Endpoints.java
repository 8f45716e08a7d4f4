package cn.dradaria.apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.UUID;

/**
 * Part of the stand-in for the app's content API server: the endpoints of the third-party mall
 * (P4). The caller is known by its token (P8Endpoints.userOf). Tables: "p4_mall_token" (user_id,
 * token: the mall token handed to each user at the first mall login and kept for the next ones)
 * and "p4_mall_goods" (id, goodsCode, goodsName, goodsPrice, goodsThumbUrl, goodsDetailUrl: the
 * products the mall lists, in their order).
 */
public class P4Endpoints implements Endpoints {

    /** The user's id is not the caller's. */
    static final String WRONG_USER = "1001";

    @Override
    public void install() {
        ApiServer.register("third/mall/thirdLogin.action", P4Endpoints::mallLogin);
        ApiServer.register("third/mall/list.action", P4Endpoints::mallGoods);
    }

    /** The caller's mall token: the one kept for it, else a new one that is kept. */
    static Object mallLogin(Call call) throws ApiError {
        String user = P8Endpoints.userOf(call);
        if (!user.equals(call.param("user_id", user))) {
            throw new ApiError(WRONG_USER, "user mismatch");
        }
        JsonObject row = ApiServer.store().first("p4_mall_token", "user_id", user);
        if (row == null) {
            row = new JsonObject();
            row.addProperty("user_id", user);
            row.addProperty("token", UUID.randomUUID().toString());
            ApiServer.store().add("p4_mall_token", row);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("yachangToken", row.get("token").getAsString());
        return answer;
    }

    /** One page (page_index from 1, page_size items) of the mall's products. */
    static Object mallGoods(Call call) throws ApiError {
        P8Endpoints.userOf(call);
        int page = Math.max(call.intParam("page_index", 1), 1);
        int size = Math.max(call.intParam("page_size", 20), 1);
        List<JsonObject> goods = ApiServer.store().rows("p4_mall_goods");
        JsonArray answer = new JsonArray();
        for (int i = (page - 1) * size; i < goods.size() && i < page * size; i++) {
            answer.add(goods.get(i));
        }
        return answer;
    }
}
