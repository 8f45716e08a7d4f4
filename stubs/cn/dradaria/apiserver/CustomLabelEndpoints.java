package cn.dradaria.apiserver;

import com.google.gson.JsonObject;

/**
 * Part of the stand-in for the app's content API server: the label screen of the composer
 * ({@code share.CustomLabelActivity}). Its search by name ({@code tag/search_tag.action}) is the
 * composer's label search of PublishEndpoints over table "tag"; a label of the user's own
 * ({@code tag/create_custom_tag.action}, tag_name) is a new row of table "tag" (id, name, type
 * "custom", user_id), or the row that already bears that name.
 */
public class CustomLabelEndpoints implements Endpoints {

    @Override
    public void install() {
        ApiServer.register("tag/search_tag.action", PublishEndpoints::labelsLike);
        ApiServer.register("tag/create_custom_tag.action", CustomLabelEndpoints::createLabel);
    }

    static Object createLabel(Call call) throws ApiError {
        String user = SocialEndpoints.userOf(call);
        String name = call.required("tag_name", "1101").trim();
        if (name.isEmpty()) {
            throw new ApiError("1101", "tag_name is empty");
        }
        JsonObject tag = ApiServer.store().first("tag", "name", name);
        if (tag == null) {
            tag = new JsonObject();
            tag.addProperty("id", ApiServer.store().nextId());
            tag.addProperty("name", name);
            tag.addProperty("type", "custom");
            tag.addProperty("user_id", user);
            ApiServer.store().add("tag", tag);
        }
        JsonObject label = new JsonObject();
        label.addProperty("id", tag.get("id").getAsLong());
        label.addProperty("name", tag.get("name").getAsString());
        return label;
    }
}
