package cn.dradaria.apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Part of the stand-in for the app's content API server: the message pull behind the message tab's
 * unread counts. Table "p5_message" holds the messages waiting for the app, each in the form a
 * push carries them (type, msg_id, sub_type, text, ...); the pull answers those of the system
 * types (6, 18) whose msg_id is above the caller's lastest_system_id.
 */
public class P5Endpoints implements Endpoints {

    @Override
    public void install() {
        ApiServer.register("pull/get_unread_message.action", P5Endpoints::unread);
    }

    static Object unread(Call call) {
        long lastSystem = call.longParam("lastest_system_id", 0);
        JsonArray messages = new JsonArray();
        for (JsonObject message : ApiServer.store().rows("p5_message")) {
            int type = message.get("type").getAsInt();
            long id = message.get("msg_id").getAsLong();
            if ((type == 6 || type == 18) && id > lastSystem) {
                messages.add(message);
            }
        }
        return messages;
    }
}
