package cn.dradaria.apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.UUID;

/**
 * Part of the stand-in for the app's content API server: what the start asks for besides sign-in
 * and the daily bonus. Tables: "flash" (the launch splash: code, begintime, endtime, url_nologo,
 * type, content; the last row added is the current one), "splash_ad" (the splash ad slots: adcode,
 * adtype) and "skin" (the holiday skin: skin_id, status_bar_color, title_bar_color,
 * bottom_bar_color, dot_font_color, dot_back_color, zip_url, skin_md5, title_other) and
 * "anonymous_key" (device_id, access_key, secret_key: the keys a visitor's device was given), and
 * the credit tasks that users did ("credit_log").
 */
public class LaunchEndpoints implements Endpoints {

    /** The code with which the app drops a holiday skin and goes back to its own. */
    static final String NO_SKIN = "9000600";

    @Override
    public void install() {
        ApiServer.register("v2/flash/get_flash_photo_with_ad.action", LaunchEndpoints::splash);
        ApiServer.register("skin/get_skin.action", LaunchEndpoints::skin);
        ApiServer.register("account/get_anonymous_key.action", LaunchEndpoints::anonymousKey);
        ApiServer.register("userCredit/send_log.action", LaunchEndpoints::creditTask);
    }

    /**
     * A credit task that the caller (by token) did, such as the day's first start (code 80001),
     * kept in table "credit_log" (user_id, code, uuid, time in seconds).
     */
    static Object creditTask(Call call) throws ApiError {
        JsonObject task = new JsonObject();
        task.addProperty("user_id", SocialEndpoints.userOf(call));
        task.addProperty("code", call.required("code", "1101"));
        task.addProperty("uuid", call.param("UUID", ""));
        task.addProperty("time", System.currentTimeMillis() / 1000);
        ApiServer.store().add("credit_log", task);
        return null;
    }

    /** A visitor's access and secret key: made at the device's first call, the same ones later. */
    static Object anonymousKey(Call call) throws ApiError {
        String device = call.required("device_id", "1101");
        JsonObject keys = ApiServer.store().first("anonymous_key", "device_id", device);
        if (keys == null) {
            keys = new JsonObject();
            keys.addProperty("device_id", device);
            keys.addProperty("access_key", UUID.randomUUID().toString());
            keys.addProperty("secret_key", UUID.randomUUID().toString());
            ApiServer.store().add("anonymous_key", keys);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("access_key", keys.get("access_key").getAsString());
        answer.addProperty("secret_key", keys.get("secret_key").getAsString());
        return answer;
    }

    /** The current splash under "flash" and the ad slots under "ads"; each only when there is one. */
    static Object splash(Call call) {
        JsonObject data = new JsonObject();
        List<JsonObject> flashes = ApiServer.store().rows("flash");
        if (!flashes.isEmpty()) {
            data.add("flash", flashes.get(flashes.size() - 1));
        }
        List<JsonObject> ads = ApiServer.store().rows("splash_ad");
        if (!ads.isEmpty()) {
            JsonArray array = new JsonArray();
            for (JsonObject ad : ads) {
                array.add(ad);
            }
            data.add("ads", array);
        }
        return data;
    }

    /** The last skin added, or the no-skin code while there is none. */
    static Object skin(Call call) throws ApiError {
        List<JsonObject> skins = ApiServer.store().rows("skin");
        if (skins.isEmpty()) {
            throw new ApiError(NO_SKIN, "no skin");
        }
        return skins.get(skins.size() - 1);
    }
}
